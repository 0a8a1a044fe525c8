/*
 * Covers two separate jobs, chosen by which constructor built the object, because `source` is cast
 * differently by each method. Built with a gate `Task`, `timestamp()` runs the gate, stores a
 * placeholder message for `key`, `tag` and `data`, and sets a timer on it. Built with a
 * `SessionKey`, `run()` restores that session, writes a timestamp taken from `data`, clears flags
 * 4 and 5, zeroes the counter and logs a local notice. Calling the method that belongs to the
 * other constructor throws `ClassCastException` when `source` is cast.
 */
package app.session;

import java.nio.ByteBuffer;

import app.features.MessageStore;
import app.features.SmsRepository;
import app.crypto.SessionKey;
import app.math.ResumeProtocol;

public final class EncryptionTask implements Task, TimestampSource {
    public final SecureMessenger owner;
    public final Object source;
    public final String key;
    public final String tag;
    public final byte[] data;

    /**
     * Used with `timestamp()`: `task.run()` must return a `Boolean`.
     */
    public EncryptionTask(SecureMessenger secureMessenger, Task task, String str, String str2, byte[] bArr) {
        this.owner = secureMessenger;
        this.source = task;
        this.key = str;
        this.tag = str2;
        this.data = bArr;
    }

    /**
     * Used with `run()`: `data` must be readable by `ResumeProtocol.timestampOf`.
     */
    public EncryptionTask(SecureMessenger secureMessenger, String str, SessionKey sessionKey, byte[] bArr, String str2) {
        this.owner = secureMessenger;
        this.key = str;
        this.source = sessionKey;
        this.data = bArr;
        this.tag = str2;
    }

    @Override
    public long timestamp() {
        long creationTime;
        // Nothing is stored unless the gate returns true; on false, `QuietException` aborts before
        // any write.
        if (!((Boolean) ((Task) this.source).run()).booleanValue()) {
            throw new QuietException();
        }
        SecureMessenger secureMessenger = this.owner;
        long storePlaceholder = secureMessenger.storePlaceholder(this.key, this.tag, null, this.data);
        // A negative id means no message was stored, so the timer step is skipped and the negative
        // value is returned as is.
        if (storePlaceholder >= 0) {
            MessageStore messageStore = secureMessenger.store;
            Long messageDate = SmsRepository.getMessageDate(secureMessenger.context.secondary.context, storePlaceholder);
            if (messageDate != null) {
                creationTime = messageDate.longValue();
            } else {
                // With no stored date, the timer is based on 0.
                creationTime = 0;
            }
            messageStore.setTimer(storePlaceholder, creationTime, -1);
        }
        return storePlaceholder;
    }

    @Override
    public Object run() {
        SecureMessenger secureMessenger = this.owner;
        SessionKey sessionKey = (SessionKey) this.source;
        String str = this.key;
        MessageStore messageStore = secureMessenger.store;
        messageStore.saveSession(str, sessionKey.session);
        // The timestamp is written to slot 6 as 8 big-endian bytes, the `ByteBuffer` default
        // order.
        messageStore.putBlob(str, 6, ByteBuffer.allocate(8).putLong(ResumeProtocol.timestampOf(this.data)).array());
        messageStore.clearFlag(str, 4);
        messageStore.clearFlag(str, 5);
        messageStore.setCounter(str, 0);
        secureMessenger.storeLocalMessage(new ContentIdSupplier(secureMessenger, this.tag, 2), "Encryption continued after a restore", new byte[]{-16});
        return null;
    }
}
