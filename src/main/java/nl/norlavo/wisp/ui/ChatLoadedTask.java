/*
 * Runs one of two jobs, picked by the constructor that built it, which also sets mode. Its fields
 * are untyped, and their meaning depends on mode. In mode 0, built from a CombinedChatActivity, it
 * does nothing if the activity is destroyed; otherwise it calls PhoneGameHelper.showSimChoice with
 * a load callback and a page callback built from the stored list, strings and map. In mode 1,
 * built from an Executor, it passes a SecretExpiryRunnable carrying the same arguments to that
 * executor.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.os.Handler;

import app.chat.ChatLoadCallback;
import app.chat.ChatPageCallback;
import app.chat.ChatSession;
import app.chat.ChatMessage;
import app.session.LabelSecret;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

public final class ChatLoadedTask implements Runnable {
    /**
     * Each field holds a different type per mode, so every read must cast to the type that the
     * matching constructor stored, or it throws ClassCastException.
     */
    public final Object aux;
    public final Object chatTarget;
    public final Object contacts;
    public final Object extras;
    public final Object host;
    public final Object messages;
    public final boolean flag;
    public final Object subtitle;
    public final int mode;

    public ChatLoadedTask(Executor executor, boolean flag, LabelSecret labelSecret, Context context, ChatMessage message, Handler handler, BaseWispActivity activity, Runnable runnable) {
        // Mode 1 stores the executor as host and the other arguments in fields whose names do not
        // describe their contents.
        this.mode = 1;
        this.host = executor;
        this.flag = flag;
        this.chatTarget = labelSecret;
        this.contacts = context;
        this.messages = message;
        this.aux = handler;
        this.subtitle = activity;
        this.extras = runnable;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Object extrasValue = this.extras;
                Object subtitleValue = this.subtitle;
                Object auxValue = this.aux;
                Object messagesValue = this.messages;
                Object contactsValue = this.contacts;
                Object chatTargetValue = this.chatTarget;
                Object hostValue = this.host;
                CombinedChatActivity combinedChatActivity = (CombinedChatActivity) hostValue;
                // This check keeps the task from touching an activity that was already destroyed
                // by the time the task runs.
                if (!combinedChatActivity.isDestroyed()) {
                    String ownerName = combinedChatActivity.ownerName;
                    PhoneGameHelper.showSimChoice(combinedChatActivity, 2, ownerName, (ChatSession) chatTargetValue, new ChatLoadCallback((List) contactsValue, (ArrayList) messagesValue, (String) auxValue, (String) subtitleValue, (HashMap) extrasValue), this.flag, new ChatPageCallback(combinedChatActivity, (List) contactsValue, (HashMap) extrasValue, 2));
                }
                return;
            default:
                ((Executor) this.host).execute(new SecretExpiryRunnable(this.flag, (LabelSecret) this.chatTarget, (Context) this.contacts, (ChatMessage) this.messages, (Handler) this.aux, (BaseWispActivity) this.subtitle, (Runnable) this.extras));
                return;
        }
    }

    /**
     * Mode 0 stores the list, message list, strings and map for the two callbacks built in run.
     */
    public ChatLoadedTask(CombinedChatActivity combinedChatActivity, ChatSession chatSession, List contacts, ArrayList messages, String aux, String subtitle, HashMap extras, boolean flag) {
        this.mode = 0;
        this.host = combinedChatActivity;
        this.chatTarget = chatSession;
        this.contacts = contacts;
        this.messages = messages;
        this.aux = aux;
        this.subtitle = subtitle;
        this.extras = extras;
        this.flag = flag;
    }
}
