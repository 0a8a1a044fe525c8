/*
 * Runs one of two store updates for a number, and the constructor used decides which. The
 * ActivityHost constructor sets mode 0, which encodes the activity into blob 0, then looks for
 * blob 0 data written within the last 15 minutes and either saves it as request 2 or resets flag
 * 2. The byte-array constructor sets mode 1, which stores an incoming message at the given time
 * and, when that yields an id, attaches a note and keeps the raw bytes through prefixFlag. run
 * returns null in mode 0 and the message id in mode 1.
 */
package app.session;

import app.features.MessageStore;
import app.handshake.ActivityHost;

/** Stores a session's setup data, or stores an incoming message this version can't show; the mode picks which. */
public final class MessageTask implements Task {
    public final int mode;

    public final Object data;
    public final SecureMessenger messenger;
    public final long time;
    public final String sessionId;

    public MessageTask(SecureMessenger messenger, String sessionId, long time, byte[] active) {
        this.mode = 1;
        this.messenger = messenger;
        this.sessionId = sessionId;
        this.time = time;
        this.data = active;
    }

    public MessageTask(SecureMessenger messenger, String sessionId, ActivityHost activity, long now) {
        this.mode = 0;
        this.messenger = messenger;
        this.sessionId = sessionId;
        this.data = activity;
        this.time = now;
    }

    @Override
    public final Object run() {
        switch (this.mode) {
            case 0: {
                ActivityHost myActivity = (ActivityHost) this.data;
                SecureMessenger manager = this.messenger;
                MessageStore chatMessageStore = manager.store;
                byte[] bytes = myActivity.encode();
                String number = this.sessionId;
                chatMessageStore.putBlob(number, 0, bytes);
                long now = this.time;
                // 900000 ms is 15 minutes; e.g. a time of 1,000,000 gives an expiry of 100,000.
                long expiry = now - 900000L;
                byte[] myActivityBytes = chatMessageStore.getBlobSince(0, expiry, number);
                // When no recent blob exists, request flag 2 is reset instead of saved.
                if (myActivityBytes == null) {
                    chatMessageStore.resetFlag(number, 2);
                    return null;
                }
                chatMessageStore.saveRequest(number, 2, chatMessageStore.findRecordTag(0, expiry, number), myActivityBytes, now);
                return null;
            }
            default: {
                byte[] bytes = (byte[]) this.data;
                SecureMessenger manager = this.messenger;
                MessageStore chatMessageStore2 = manager.store;
                long messageId = manager.storeIncoming(this.time, this.sessionId);
                // A negative id means nothing was stored, so no note is attached and that id is
                // returned as it is.
                if (messageId >= 0) {
                    chatMessageStore2.setNote(messageId, "This message needs a newer version of Hibbem. It's kept here and appears after you update.");
                    chatMessageStore2.setKeptBatch(messageId, SecureMessenger.prefixFlag(true, bytes));
                }
                return messageId;
            }
        }
    }
}
