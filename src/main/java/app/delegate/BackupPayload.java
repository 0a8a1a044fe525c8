/*
 * Reads the decrypted content of a backup, and encodes the setting values that go into it. parse
 * checks the version byte and then reads the creation time and four counted lists in a fixed
 * order, so every field must be read in exactly the order the writer wrote it. Each setting value
 * is stored as a type byte plus a length-prefixed blob, which encodeValue produces and decodeValue
 * turns back into an object. All strings are length-prefixed UTF-8 read through
 * WispHandshake.readBytes, and all counts pass through count.
 */
package app.delegate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.math.Envelope;
import app.math.Message;
import app.math.Setting;
import app.math.TimedBytes;
import app.math.WispHandshake;
import nl.norlavo.wisp.crypto.BackupException;

/**
 * The decrypted content of a backup file, as SmsBackupHelper.buildEncryptedBackup writes it:
 * version byte 3 and the time it was made, then counted lists of chats, messages, settings and
 * pending keys, in that order.
 */
public final class BackupPayload {
    /**
     * parse accepts only this exact value; a higher byte is a newer format, and a lower one is
     * treated as corrupt content.
     */
    static final int VERSION = 3;

    public final long createdAt;
    public final ArrayList<Envelope> envelopes;
    public final ArrayList<Message> messages;
    public final ArrayList<Setting> settings;
    public final ArrayList<TimedBytes> timedBytes;

    public BackupPayload(long createdAt, ArrayList<Envelope> envelopes, ArrayList<Message> messages,
            ArrayList<Setting> settings, ArrayList<TimedBytes> timedBytes) {
        this.createdAt = createdAt;
        this.envelopes = envelopes;
        this.messages = messages;
        this.settings = settings;
        this.timedBytes = timedBytes;
    }

    /** The bytes of a setting's value; the type byte written before them says how to read them. */
    public static byte[] encodeValue(Object value) throws IOException {
        // Encoded as one byte, 1 or 0; decodeValue type 1 turns it back into true only when it is
        // a single non-zero byte.
        if (value instanceof Boolean) {
            return new byte[] {(byte) ((Boolean) value ? 1 : 0)};
        }
        // Eight bytes in ByteBuffer's default big-endian order, so 1L becomes seven zero bytes
        // followed by 01; decodeValue rejects any other length.
        if (value instanceof Long) {
            return ByteBuffer.allocate(8).putLong((Long) value).array();
        }
        if (value instanceof String) {
            return ((String) value).getBytes(StandardCharsets.UTF_8);
        }
        // A set of strings: their count, then each string.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Any value that isn't one of the first three types must be a Set, or this cast throws
        // ClassCastException. Items pass through String.valueOf, so non-string items come back
        // from decodeValue as strings.
        Set<?> set = (Set<?>) value;
        out.writeInt(set.size());
        for (Object item : set) {
            WispHandshake.writeBytes(out, String.valueOf(item).getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    static Object decodeValue(int type, byte[] bytes) throws IOException {
        switch (type) {
            case 1:
                // A malformed boolean, such as an empty or two-byte value, decodes as false
                // instead of failing.
                return bytes.length == 1 && bytes[0] != 0;
            case 2:
                if (bytes.length != 8) {
                    throw new IOException("Bad long setting");
                }
                return ByteBuffer.wrap(bytes).getLong();
            case 3:
                return new String(bytes, StandardCharsets.UTF_8);
            // Every type byte other than 1 to 3, including 0, is read as a string set, and
            // duplicate strings collapse in the HashSet.
            default: {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
                int count = count(in);
                HashSet<String> set = new HashSet<>();
                for (int i = 0; i < count; i++) {
                    set.add(string(in));
                }
                return set;
            }
        }
    }

    /** Reads decrypted backup content; a newer format than this app knows is UNSUPPORTED_VERSION. */
    public static BackupPayload parse(byte[] plaintext) throws IOException, BackupException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(plaintext));
        int version = in.readUnsignedByte();
        // The newer-version check comes first, so a newer backup raises the dedicated
        // BackupException instead of the generic IOException below.
        if (version > VERSION) {
            throw new BackupException(2);
        }
        if (version != VERSION) {
            throw new IOException("Unknown backup content version " + version);
        }
        // Truncated content makes any of these DataInputStream reads throw EOFException.
        long createdAt = in.readLong();
        int chatCount = count(in);
        ArrayList<Envelope> envelopes = new ArrayList<>();
        for (int i = 0; i < chatCount; i++) {
            String sender = string(in);
            byte[] body = WispHandshake.readBytes(in);
            boolean encrypted = in.readBoolean();
            // The attachment is written with its length, and length 0 means none.
            byte[] attachment = WispHandshake.readBytes(in);
            long attachmentTime = in.readLong();
            envelopes.add(new Envelope(sender, body, encrypted, attachment.length == 0 ? null : attachment, attachmentTime));
        }
        int messageCount = count(in);
        ArrayList<Message> messages = new ArrayList<>();
        for (int i = 0; i < messageCount; i++) {
            String address = string(in);
            long timestamp = in.readLong();
            boolean outgoing = in.readBoolean();
            String text = string(in);
            int flags = in.readUnsignedByte();
            int type = in.readUnsignedByte();
            // Only a non-zero type has attachment bytes in the stream; for type 0 nothing is read,
            // and the next message starts right after the type byte.
            byte[] attachment = type != 0 ? WispHandshake.readBytes(in) : null;
            messages.add(new Message(address, timestamp, outgoing, text, type, attachment, flags));
        }
        int settingCount = count(in);
        ArrayList<Setting> settings = new ArrayList<>();
        for (int i = 0; i < settingCount; i++) {
            String key = string(in);
            int type = in.readUnsignedByte();
            settings.add(new Setting(decodeValue(type, WispHandshake.readBytes(in)), key));
        }
        int keyCount = count(in);
        ArrayList<TimedBytes> keys = new ArrayList<>();
        for (int i = 0; i < keyCount; i++) {
            byte[] data = WispHandshake.readBytes(in);
            // The key bytes precede their time in the stream, so data is read first even though
            // the constructor takes the time first.
            keys.add(new TimedBytes(in.readLong(), data));
        }
        return new BackupPayload(createdAt, envelopes, messages, settings, keys);
    }

    /**
     * Negative counts are rejected, but a large positive count isn't capped; the loops then read
     * until the stream runs out and throw EOFException.
     */
    private static int count(DataInputStream in) throws IOException {
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("Bad count");
        }
        return count;
    }

    private static String string(DataInputStream in) throws IOException {
        return new String(WispHandshake.readBytes(in), StandardCharsets.UTF_8);
    }
}
