/*
 * Runs chat list actions for MainActivity in steps that pass between the executor and the main
 * handler. Kind 0 gathers blocking support, block state and whether the chat is encrypted, then
 * posts a ChatSheetRunnable with the results; kind 1 only queues itself again as kind 2 on the
 * executor; any other kind unblocks the address and posts DispatchTask kind 8.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;

import app.chat.ChatInfo;
import app.features.SmsFacade;
import app.messaging.MessageUtils;

public final class MainActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Context context;
    public final ChatInfo entry;
    public final String text;

    public MainActivityTask(MainActivity mainActivity, Context context, ChatInfo chatInfo, String str, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.context = context;
        this.entry = chatInfo;
        this.text = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        ChatInfo chatInfo = this.entry;
        Context context = this.context;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                boolean canBlockNumbers = MessageUtils.canBlockNumbers(context);
                // isBlocked is asked only when the device can block numbers; otherwise blocked
                // stays false.
                boolean blocked = canBlockNumbers && MessageUtils.isBlocked(context, chatInfo.address);
                boolean active = SmsFacade.getStatus(context, chatInfo.address).isEncrypted();
                mainActivity.mainHandler.post(new ChatSheetRunnable(mainActivity, this.text, chatInfo, active, context, canBlockNumbers, blocked));
                return;
            case 1:
                mainActivity.executor.execute(new MainActivityTask(mainActivity, context, chatInfo, this.text, 2));
                return;
            default:
                MessageUtils.unblockNumber(context, chatInfo.address);
                mainActivity.mainHandler.post(new DispatchTask(mainActivity, context, this.text, 8));
                return;
        }
    }
}
