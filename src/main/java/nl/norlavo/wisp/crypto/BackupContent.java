/*
 * Converts a backup's contacts and messages to and from a flat byte layout written with
 * DataOutputStream. serialize writes a version byte, the creation time, then a count-prefixed list
 * of contacts and a count-prefixed list of messages. Strings and byte arrays use WispHandshake's
 * byte-array framing, with strings encoded as UTF-8. deserialize reads the same fields in the same
 * order. It accepts versions 1 and 2, bounds both counts, and rebuilds each Message through its
 * checking constructor.
 */
package nl.norlavo.wisp.crypto;

import app.math.WispHandshake;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The plaintext contents of a backup: contacts and messages.
 */
public final class BackupContent {
  /*
   * Version 1 had no attachment fields on messages; deserialize reads both
   * versions, serialize writes only the current one.
   */
  static final int VERSION = 2;

  /**
   * Stored as a single byte; on reading, any nonzero type byte is taken to be followed by
   * attachment bytes.
   */
  public static final int ATTACHMENT_NONE = 0;
  public static final int ATTACHMENT_VOICE = 1;
  public static final int ATTACHMENT_ITEM = 2;

  public static final class Contact {
    public final String address;
    public final byte[] identityKey;
    public final boolean verified;

    public Contact(String address, byte[] identityKey, boolean verified) {
      this.address = address;
      this.identityKey = identityKey;
      this.verified = verified;
    }
  }

  public static final class Message {
    public final String address;
    public final long date;
    public final boolean outgoing;
    public final String body;
    public final int attachmentType;
    /** Attachment bytes, or null exactly when the type is {@link #ATTACHMENT_NONE}. */
    public final byte[] attachment;

    public Message(String address, long date, boolean outgoing, String body) {
      this(address, date, outgoing, body, ATTACHMENT_NONE, null);
    }

    public Message(String address, long date, boolean outgoing, String body, int attachmentType, byte[] attachment) {
      // Rejects a mismatched pair, so (ATTACHMENT_VOICE, null) throws, and so does
      // (ATTACHMENT_NONE, someBytes).
      if ((attachmentType == ATTACHMENT_NONE) != (attachment == null)) {
        throw new IllegalArgumentException("An attachment needs a type, and a type needs an attachment");
      }
      this.address = address;
      this.date = date;
      this.outgoing = outgoing;
      this.body = body;
      this.attachmentType = attachmentType;
      this.attachment = attachment;
    }
  }

  public final long createdAt;
  public final List<Contact> contacts;
  public final List<Message> messages;

  /**
   * The lists are kept as given, so later changes to them show up in the next serialize.
   */
  public BackupContent(long createdAt, List<Contact> contacts, List<Message> messages) {
    this.createdAt = createdAt;
    this.contacts = contacts;
    this.messages = messages;
  }

  public byte[] serialize() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      // writeByte keeps only the low 8 bits, so VERSION and attachmentType must fit in one byte
      // for deserialize to read them back unchanged.
      data.writeByte(VERSION);
      data.writeLong(createdAt);
      data.writeInt(contacts.size());
      for (Contact c : contacts) {
        writeString(data, c.address);
        WispHandshake.writeBytes(data, c.identityKey);
        data.writeBoolean(c.verified);
      }
      data.writeInt(messages.size());
      for (Message m : messages) {
        writeString(data, m.address);
        data.writeLong(m.date);
        data.writeBoolean(m.outgoing);
        writeString(data, m.body);
        data.writeByte(m.attachmentType);
        // Must match the test in deserialize: attachment bytes are written only for a non-NONE
        // type, and read only then.
        if (m.attachmentType != ATTACHMENT_NONE) {
          WispHandshake.writeBytes(data, m.attachment);
        }
      }
      return bytes.toByteArray();
    } catch (IOException e) {
      // Writes go to an in-memory stream, so an IOException is not expected and is rethrown
      // unchecked.
      throw new IllegalStateException(e);
    }
  }

  public static BackupContent deserialize(byte[] plaintext) throws IOException, BackupException {
    DataInputStream data = new DataInputStream(new ByteArrayInputStream(plaintext));
    int version = data.readUnsignedByte();
    // Version 0 is malformed data, while a version above VERSION is reported as unsupported so
    // callers can tell the two apart.
    if (version < 1) {
      throw new IOException("Unknown backup content version");
    }
    if (version > VERSION) {
      // Written by a newer version of the app.
      throw new BackupException(BackupException.Reason.UNSUPPORTED_VERSION);
    }
    long createdAt = data.readLong();
    int contactCount = data.readInt();
    // Negative or very large counts are refused before any contact is read or any list is sized.
    if (contactCount < 0 || contactCount > 1_000_000) {
      throw new IOException("Bad contact count");
    }
    List<Contact> contacts = new ArrayList<>(contactCount);
    for (int i = 0; i < contactCount; i++) {
      contacts.add(new Contact(
          readString(data),
          WispHandshake.readBytes(data),
          data.readBoolean()
      ));
    }
    int messageCount = data.readInt();
    if (messageCount < 0 || messageCount > 10_000_000) {
      throw new IOException("Bad message count");
    }
    // A count of up to 10 million is accepted, but the starting capacity is capped at 10,000 and
    // the list grows only as messages are actually read. Truncated data ends in an EOFException
    // from the stream.
    List<Message> messages = new ArrayList<>(Math.min(messageCount, 10_000));
    for (int i = 0; i < messageCount; i++) {
      String address = readString(data);
      long date = data.readLong();
      boolean outgoing = data.readBoolean();
      String body = readString(data);
      // Version 1 messages have no type byte: they become ATTACHMENT_NONE and no attachment bytes
      // are read.
      int attachmentType = version >= 2 ? data.readUnsignedByte() : ATTACHMENT_NONE;
      byte[] attachment = attachmentType != ATTACHMENT_NONE ? WispHandshake.readBytes(data) : null;
      messages.add(new Message(address, date, outgoing, body, attachmentType, attachment));
    }
    return new BackupContent(createdAt, contacts, messages);
  }

  /**
   * Uses the same length framing as the byte arrays, so readString reverses it exactly.
   */
  private static void writeString(DataOutputStream data, String s) throws IOException {
    WispHandshake.writeBytes(data, s.getBytes(StandardCharsets.UTF_8));
  }

  private static String readString(DataInputStream data) throws IOException {
    return new String(WispHandshake.readBytes(data), StandardCharsets.UTF_8);
  }
}
