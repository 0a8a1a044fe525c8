package nl.norlavo.wisp.engine;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import nl.norlavo.wisp.compress.TextCompression;
import nl.norlavo.wisp.compress.TextModel;
import nl.norlavo.wisp.crypto.Frames;
import nl.norlavo.wisp.drawing.Drawing;
import nl.norlavo.wisp.music.Song;

/**
 * An attachment inside a message: a kind byte up front, followed by the
 * attachment's data. A kind this version can't read shows a notice instead.
 */
public final class Attachment {

  public static final int KIND_DRAWING = 1;
  public static final int KIND_SONG = 2;
  public static final int KIND_TIMER = 3;
  public static final int KIND_TEXT = 4;
  public static final int KIND_SECRET = 5;

  /** Shown for an attachment this version can't read. */
  public static final String NEWER_LABEL =
      "This message needs a newer version of Hibbem. It's kept here and appears after you update.";

  /** The same notice, for an attachment that wasn't kept. */
  public static final String NEWER_UNKEPT_LABEL =
      "Sent with a newer version of Hibbem. Update Hibbem, then ask them to send it again.";

  public final int kind;
  public final byte[] data;

  public Attachment(int kind, byte[] data) {
    // The kind is written as one byte and parse rejects a zero first byte, so only 1 to 255 can
    // round-trip.
    if (kind < 1 || kind > 0xff) throw new IllegalArgumentException("kind " + kind);
    this.kind = kind;
    // The array is cloned so later changes to the caller's array don't change this attachment.
    this.data = data.clone();
  }

  /** Kind byte, then data. */
  public byte[] serialize() {
    byte[] out = new byte[data.length + 1];
    out[0] = (byte) kind;
    System.arraycopy(data, 0, out, 1, data.length);
    return out;
  }

  public static Attachment parse(byte[] attached) {
    // The kind byte is read unsigned, so a first byte of 0xff gives kind 255, not -1.
    if (attached.length < 1 || attached[0] == 0) {
      throw new IllegalArgumentException("Not an attachment");
    }
    return new Attachment(attached[0] & 0xff,
        Arrays.copyOfRange(attached, 1, attached.length));
  }

  public Drawing drawing() {
    if (kind != KIND_DRAWING) return null;
    // A drawing that fails to parse gives null, so label falls through to the other kinds and
    // finally the newer notice.
    try { return Drawing.parse(data); } catch (IllegalArgumentException e) { return null; }
  }

  public Song song() {
    if (kind != KIND_SONG) return null;
    try {
      Song s = Song.parse(data);
      // A song that parses but isn't playable is treated the same as one that doesn't parse.
      return s.playable() ? s : null;
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  public Disappearing.Message timer() {
    return kind == KIND_TIMER ? Disappearing.parse(data) : null;
  }

  /** Null if this isn't a secret attachment. */
  public Secret secret() {
    return kind == KIND_SECRET ? Secret.parse(data) : null;
  }

  /** A secret whose data marks it as spent. */
  public boolean spentSecret() {
    return kind == KIND_SECRET && Secret.isSpent(data);
  }

  /** Whether serialized attachment bytes are a secret, without parsing them. */
  public static boolean isSecret(byte[] attachmentSerialised) {
    return attachmentSerialised != null && attachmentSerialised.length > 0
        && (attachmentSerialised[0] & 0xff) == KIND_SECRET;
  }

  /**
   * Whether serialized attachment bytes are a system line rather than a
   * conversation line: any timer message, or a two-byte secret with a zero
   * second byte when not from us.
   */
  public static boolean systemLine(byte[] attachmentSerialised, boolean fromMe) {
    if (attachmentSerialised == null || attachmentSerialised.length == 0) return false;
    int kind = attachmentSerialised[0] & 0xff;
    // A timer message of any length counts. A secret counts only as exactly two bytes with a zero
    // second byte that came from them.
    return kind == KIND_TIMER
        || (kind == KIND_SECRET && !fromMe
            && attachmentSerialised.length == 2 && attachmentSerialised[1] == 0);
  }

  /**
   * Text attachment, only when it actually needs fewer frames than sending
   * it as a plain message would; null otherwise.
   */
  public static Attachment compressedText(String body) {
    byte[] raw = body.getBytes(StandardCharsets.UTF_8);
    // Text that already fits one frame can't get shorter in frames. Text over MAX_TEXT_BYTES is
    // sent as is.
    if (Frames.smsCount(raw.length) == 1 || raw.length > MAX_TEXT_BYTES) return null;
    TextModel model = TextModel.getInstance();
    byte[] packed = TextCompression.compress(model, body);
    byte[] data = new byte[packed.length + 1];
    // The model number goes in front so the receiver can decompress with the same model.
    data[0] = (byte) model.order;
    System.arraycopy(packed, 0, data, 1, packed.length);
    // Both counts include the kind byte. Equal counts return null, so compression must save at
    // least one whole frame.
    return smsCount(data.length) < Frames.smsCount(raw.length) ? new Attachment(KIND_TEXT, data) : null;
  }

  /** How many frames attachment data of this length takes, counting the kind byte. */
  public static int smsCount(int compressedLength) {
    // The +1 is for the kind byte that serialize puts in front of the data.
    return Frames.smsCount(compressedLength + 1);
  }

  /** Text larger than this is not compressed. */
  private static final int MAX_TEXT_BYTES = 4096;

  /** A text we can decompress, so it shows like ordinary text. */
  public boolean textModelKnown() {
    // The model byte must be present and known. A text from an unknown model shows as the newer
    // notice instead.
    return kind == KIND_TEXT && data.length >= 1
        && (data[0] & 0xff) == TextModel.getInstance().order;
  }

  /** The message this carries, or null if it isn't one this version reads. */
  public String text() {
    if (!textModelKnown()) return null;
    try {
      TextModel model = TextModel.getInstance();
      return TextCompression.decompress(model, Arrays.copyOfRange(data, 1, data.length));
    } catch (CharacterCodingException e) {
      return null;
    }
  }

  /** The line shown inside a bubble. */
  public String label() {
    // Text is tried first, then drawing, song, secret and timer. Anything none of these reads
    // shows NEWER_LABEL.
    String text = text();
    if (text != null) return text;
    Drawing d = drawing();
    if (d != null) return d.label();
    Song s = song();
    if (s != null) return s.label();
    Secret secret = secret();
    if (secret != null) return secret.label();
    Disappearing.Message t = timer();
    if (t != null) return Disappearing.label(t);
    return NEWER_LABEL;
  }

}
