package nl.norlavo.wisp.ui;

import app.features.SmsFacade;
import app.runner.SoundLink;

/**
 * Sends an encrypted reply over the sound link to the phone beside this one (kind 7): the text
 * with the reference of the message it answers.
 */
public final class SoundSendTask implements Runnable {
    public final ThreadActivity activity;
    public final String address;
    public final String text;
    public final byte[] reference;
    public final SoundLink sound;
    public final int kind;

    public SoundSendTask(ThreadActivity activity, String address, String text, byte[] reference, SoundLink sound, int kind) {
        this.activity = activity;
        this.address = address;
        this.text = text;
        this.reference = reference;
        this.sound = sound;
        this.kind = kind;
    }

    @Override
    public final void run() {
        SmsFacade.sendWithReference(activity, address, text, reference, sound);
    }
}
