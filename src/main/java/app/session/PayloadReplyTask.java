package app.session;

import app.math.WireFrames;

/**
 * A control payload (type 8) that came sealed: a request for pieces of a message we sent, answered
 * the same sealed way within the limits on automatic texts.
 */
public final class PayloadReplyTask implements Runnable {
    public final SecureMessenger messenger;
    public final String address;
    public final String number;
    public final byte[] request;
    public final int kind;

    public PayloadReplyTask(SecureMessenger messenger, String address, String number, byte[] request, int kind) {
        this.messenger = messenger;
        this.address = address;
        this.number = number;
        this.request = request;
        this.kind = kind;
    }

    @Override
    public void run() {
        this.messenger.queueAutomaticSend(this.address, this.number, "resend-sealed", this.request,
                WireFrames.toIntList(this.request).size());
    }
}
