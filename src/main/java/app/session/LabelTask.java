package app.session;

import java.nio.ByteBuffer;

/**
 * Wipes a secret: its row keeps only a line saying what became of it (opened, or expired
 * unopened), and a marker (kind 5, then 0 and the time) that shows the line at that time.
 */
public final class LabelTask implements Task {
    public final SecureMessenger messenger;
    public final long smsId;
    public final long time;
    public final String text;

    public LabelTask(SecureMessenger messenger, long smsId, long time, String text) {
        this.messenger = messenger;
        this.smsId = smsId;
        this.time = time;
        this.text = text;
    }

    @Override
    public Object run() {
        this.messenger.store.setNote(this.smsId, this.text);
        this.messenger.store.setMarker(this.smsId, ByteBuffer.allocate(10).put((byte) 5).put((byte) 0).putLong(this.time).array());
        return null;
    }
}
