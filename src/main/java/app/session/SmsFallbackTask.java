package app.session;

/**
 * Stores a received message this version can't show: a row with a notice, the voice note or item
 * kept beside it, and the row kept for a newer version. Gives the row id, or -1.
 */
public final class SmsFallbackTask implements Task {
    public final SecureMessenger messenger;
    public final String number;
    public final long timestamp;
    public final byte[] voice;
    public final byte[] item;

    public SmsFallbackTask(SecureMessenger messenger, String number, long timestamp, byte[] voice, byte[] item) {
        this.messenger = messenger;
        this.number = number;
        this.timestamp = timestamp;
        this.voice = voice;
        this.item = item;
    }

    @Override
    public Object run() {
        long id = this.messenger.storeIncoming(this.timestamp, this.number);
        if (id >= 0) {
            this.messenger.store.setNote(id,
                    "This message needs a newer version of Hibbem. It's kept here and appears after you update.");
            if (this.voice != null) {
                this.messenger.store.setSealedPayload(id, this.voice);
            }
            if (this.item != null) {
                this.messenger.store.setMarker(id, this.item);
            }
            this.messenger.store.setKeptBatch(id, null);
        }
        return id;
    }
}
