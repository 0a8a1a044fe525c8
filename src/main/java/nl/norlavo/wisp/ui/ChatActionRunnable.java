/*
 * Carries one chat action's arguments into a Runnable and, when run, picks the SmsFacade call by
 * ActionKind.kindOf(action). Kinds 0 to 3 each send or share; any other kind does nothing.
 */
package nl.norlavo.wisp.ui;

import app.util.ActionKind;
import app.features.SmsFacade;

import java.util.ArrayList;

public final class ChatActionRunnable implements Runnable {

    public final CombinedChatActivity activity;
    public final int action;
    public final String peerName;
    public final String target;
    public final boolean includeAll;
    public final boolean encrypted;
    public final byte[] payload;


    public ChatActionRunnable(CombinedChatActivity activity, int action, String peerName, String target, boolean includeAll, boolean encrypted, byte[] payload) {
        this.activity = activity;
        this.action = action;
        this.peerName = peerName;
        this.target = target;
        this.includeAll = includeAll;
        this.encrypted = encrypted;
        this.payload = payload;
    }

    @Override
    public void run() {

        CombinedChatActivity act = activity;
        String peerName = this.peerName;
        String target = this.target;
        // Each kind maps to one SmsFacade call with the activity, peer name and target.
        switch (ActionKind.kindOf(action)) {
            case 0:
                SmsFacade.sendPlainCompressed(act, peerName, target);
                break;

            case 1:
                // The message list is built on whatever thread runs this, then a ShareTask
                // carrying it is posted to mainHandler2, so sharing runs on that handler's thread.
                ArrayList<String> messages = SmsFacade.buildMessages(act, peerName, target, includeAll);
                act.mainHandler2.post(new ShareTask(act, messages, target, 1));
                break;

            case 2:
                SmsFacade.sendMessage(act, peerName, target);
                break;

            case 3:
                // Only the encrypted path passes payload; the plain delivery ignores it.
                if (encrypted) {
                    SmsFacade.sendWithReference(act, peerName, target, this.payload, null);
                } else {
                    SmsFacade.deliverMessage(act, peerName, target, null);
                }
                break;
        }
        
    }
}
