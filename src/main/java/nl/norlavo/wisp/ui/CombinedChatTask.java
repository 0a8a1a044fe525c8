/*
 * Sends key information with an attached voice note to one address through SmsFacade.sendKeyInfo,
 * passing null as the last argument.
 */
package nl.norlavo.wisp.ui;

import app.features.SmsFacade;
import app.voice.VoiceNote;

public final class CombinedChatTask implements Runnable {
    public final int mode;
    public final CombinedChatActivity activity;
    public final String address;
    public final VoiceNote audio;

    public CombinedChatTask(CombinedChatActivity activity, String address, VoiceNote audio, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.address = address;
        this.audio = audio;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        VoiceNote audio = this.audio;
        String address = this.address;
        CombinedChatActivity activity = this.activity;
        // Mode 0 and every other mode take the same path, so the mode value does not change what
        // is sent.
        switch (mode) {
            case 0: {
                // getClass serves as a null check: a null activity throws NullPointerException
                // before anything is sent.
                activity.getClass();
                SmsFacade.sendKeyInfo(activity, address, audio, null);
                return;
            }
            default: {
                activity.getClass();
                SmsFacade.sendKeyInfo(activity, address, audio, null);
                return;
            }
        }
    }
}
