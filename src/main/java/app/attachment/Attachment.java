package app.attachment;

import app.session.ChunkHeader;
import app.session.DisappearUtil;
import app.session.LabelSecret;

import codec.Compressor;

import app.list.codec.ListChange;

import app.synth.Genre;
import app.synth.Song2;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.norlavo.wisp.compress.TextCompression;
import nl.norlavo.wisp.compress.TextModel;

/**
 * A small optional piece that rides along on a message: a kind byte (1 to 255) and its
 * payload. Kind 1 is a drawing, 2 a request, 3 a status, 4 compressed text, 5 a secret and
 * 10 a list change.
 *
 * <p>The same class also reads payloads field by field, byte-wise or bit-wise, from its
 * position.
 */
public final class Attachment {

    /**
     * For an attachment this holds the kind; for a reader it is the read position, counted in bits
     * by the bit reader and in bytes otherwise.
     */
    public int pos;
    public final byte[] data;

    /** A bit reader starting at the given byte. */
    public Attachment(int byteOffset, byte[] data) {
        // Byte offset 3 starts the bit reader at bit 24.
        this.pos = byteOffset * 8;
        this.data = data;
    }

    /** A byte reader starting at the first byte. */
    public Attachment(byte[] data) {
        this.data = data;
    }

    // Mode 2 keeps the array as given; any other mode checks the kind and copies the array.
    public Attachment(int kind, int mode, byte[] data) {
        switch (mode) {
            case 2: {
                // The kind is not range-checked here, and the caller's array is shared, not
                // copied.
                this.pos = kind;
                this.data = data;
                return;
            }
            default: {
                // Kind 0 is rejected, and so is anything above what the one kind byte in toBytes
                // can carry.
                if (kind < 1 || kind > 255) throw new IllegalArgumentException("kind " + kind);
                this.pos = kind;
                // Copied so that later changes to the caller's array don't alter this attachment.
                this.data = data.clone();
                return;
            }
        }
    }

    /** Frames needed for a payload of this many bytes plus the kind byte. */
    public static int estimateSize(int noteUtf8Bytes) {
        return app.math.WireFrames.frameCount(1 + noteUtf8Bytes);
    }

    /**
     * The text as a compressed-text attachment (kind 4), or null when it already fits one
     * frame, is over 4096 UTF-8 bytes, or compressing it saves no frame.
     */
    public static Attachment compressText(String text) {
        int length = text.getBytes(StandardCharsets.UTF_8).length;
        // The 4096 cap counts UTF-8 bytes, while the plain frame count uses TextEncoding's output.
        int plainFrames = app.math.WireFrames.frameCount(Compressor.plainBytes(text).length);
        if (plainFrames != 1 && length <= 4096) {
            TextModel model = TextModel.getInstance();
            byte[] packed = TextCompression.compress(model, text);
            int size = packed.length + 1;
            byte[] payload = new byte[size];
            // The first payload byte names the model; readText accepts only model 1.
            payload[0] = (byte) model.order;
            System.arraycopy(packed, 0, payload, 1, packed.length);
            // estimateSize adds the kind byte on top of the model byte, so 50 packed bytes are
            // priced as 52 bytes on the wire; the attachment is used only if that takes strictly
            // fewer frames.
            if (estimateSize(size) < plainFrames) {
                return new Attachment(4, 1, payload);
            }
        }
        return null;
    }

    /** Whether the bytes are exactly the reserved byte 240 followed by {@code tag}. */
    public static boolean isTagged(int tag, byte[] bytes) {
        // Bytes are signed, so without masking, 240 would read as -16.
        return bytes != null && bytes.length == 2 && (bytes[0] & 0xff) == 240 && (bytes[1] & 0xff) == tag;
    }

    // Kinds 3 and 240 always pass; a list change unless it parses as type 1 or carries a
    // detail; kind 5 only when allowed and its payload is one or nine bytes starting with 0.
    public static boolean isPassive(boolean excludeKindFive, byte[] frame) {
        if (frame != null && frame.length != 0) {
            // Here the kind byte comes first in the array, unlike data, which holds only the
            // payload.
            int kind = frame[0] & 0xff;
            if (kind != 3 && kind != 240) {
                if (kind == 10) {
                    byte[] payload = Arrays.copyOfRange(frame, 1, frame.length);
                    try {
                        // A list change that doesn't parse counts as passive; each check parses
                        // the payload on its own, so a failure in the first still runs the second.
                        if (ListChange.parse(payload).kind == 1) return false;
                    } catch (RuntimeException ignored) {
                    }
                    try {
                        if (ListChange.parse(payload).note != null) return false;
                    } catch (RuntimeException ignored) {
                    }
                } else {
                    if (kind != 5 || excludeKindFive) return false;
                    byte[] payload = Arrays.copyOfRange(frame, 1, frame.length);
                    // This reads as (length not 1 and not 9) or first byte not 0; an empty payload
                    // returns false before payload[0] is read.
                    if (payload.length != 1 && payload.length != 9 || payload[0] != 0) return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns this attachment as plain text for display, with a placeholder for kinds this
     * version can't read.
     */
    public String toDisplayText() {
        int kind = this.pos;
        // The readers are tried in turn and each returns null for other kinds, so the first match
        // wins.
        String note = this.readText();
        if (note != null) return note;
        Sketch sk = null;
        // A drawing that fails to decode falls through to the later readers and ends at the
        // placeholder.
        if (kind == 1) try {
            sk = Sketch.decode(this.data);
        } catch (IllegalArgumentException ignored) {
        }
        if (sk != null) {
            String title = sk.title;
            return title.isEmpty() ? "Drawing" : title;
        }
        Song2 request = this.readRequest();
        if (request != null) return request.generateName();
        LabelSecret secret = this.readSecret();
        if (secret != null) {
            String label = secret.label;
            return label.isEmpty() ? "\uD83D\uDD11 Secret" : "\uD83D\uDD11 Secret \u00B7 " + label;
        }
        if (kind == 10) {
            String change = null;
            try {
                // The payload is parsed without its kind byte, unlike in isPassive.
                change = ListChange.parse(this.data).describe();
            } catch (RuntimeException ignored) {
            }
            if (change != null) return change;
        }
        ChunkHeader mark = this.readStatus();
        // The placeholder also covers known kinds whose payload fails to read.
        if (mark == null) return "This message needs a newer version of Hibbem. It's kept here and appears after you update.";
        List durations = DisappearUtil.durations;

        // readStatus only gives kinds 1 to 3, so the default case covers kind 3.
        switch (mark.kind) {
            case 1: {
                return DisappearUtil.describePeerSetting(mark.start);
            }
            case 2: {
                return "\u23F1 They agreed to your request.";
            }
            default: {
                return "\u23F1 They withdrew their request.";
            }
        }
    }

    /** Reads the next {@code length} bytes. */
    public byte[] readBytes(int length) {
        if (length < 0 || this.pos + length > this.data.length) throw new IllegalArgumentException("Too short");
        byte[] out = Arrays.copyOfRange(this.data, this.pos, this.pos + length);
        this.pos += length;
        return out;
    }

    /** Reads a gamma-coded high part followed by {@code k} raw low bits. */
    public long readGamma(int k) {
        int high = 0;
        // Counts leading zero bits; more than 30 zeros is rejected, which keeps the marker small.
        while (this.readBits(1) == 0) {
            if (++high > 30) throw new IllegalArgumentException("Bad number");
        }
        long marker = 1L;
        for (int i = 0; i < high; ++i) marker = marker << 1 | (long)this.readBits(1);
        // With k = 2, the bits 0 1 1 1 1 give high 1 and marker 3; (3 - 1) shifted left by 2 is 8,
        // and the low bits 11 make 11.
        return this.readBits(k) | marker - 1L << k;
    }

    /** Reads four bytes as a big-endian int. */
    public int readInt32() {
        // Java evaluates the operands left to right, so bytes 00 00 01 02 read as 258; a first
        // byte of 0x80 or more gives a negative result.
        return this.readUnsignedByte() << 24 | this.readUnsignedByte() << 16 | this.readUnsignedByte() << 8 | this.readUnsignedByte();
    }

    public ChunkHeader readStatus() {
        // Layout: a version byte (1 or 2), a type byte, four bytes of seconds, four more bytes of
        // since for version 2, then per type four value bytes (type 1), one byte equal to 1 (type
        // 2) or nothing (type 3).
        if (this.pos != 3) return null;
        List durations = DisappearUtil.durations;
        if (this.data.length < 6) return null;
        int v = this.data[0];
        if (v != 1 && v != 2) return null;
        boolean withSince = v == 2;
        int sinceBytes = withSince ? 4 : 0;
        // So version 1 needs at least 6 bytes and version 2 at least 10; version 1 type 1 is
        // exactly 10 bytes.
        if (this.data.length < 6 + sinceBytes) return null;
        // ByteBuffer reads big-endian by default, starting after the two header bytes.
        ByteBuffer buf = ByteBuffer.wrap(this.data, 2, this.data.length - 2);
        int seconds = buf.getInt();
        // Masked to read as unsigned; a since of -1 means version 1, which carries none.
        long since = withSince ? ((long)buf.getInt() & 0xFFFFFFFFL) : -1L;
        switch (this.data[1]) {
            case 1: {
                if (this.data.length != 10 + sinceBytes) return null;
                return new ChunkHeader(1, seconds, (long)buf.getInt() & 0xFFFFFFFFL, since);
            }
            case 2: {
                if (this.data.length != 7 + sinceBytes || this.data[6 + sinceBytes] != 1) return null;
                return new ChunkHeader(2, seconds, 0L, since);
            }
            case 3: {
                if (this.data.length != 6 + sinceBytes) return null;
                return new ChunkHeader(3, seconds, 0L, since);
            }
        }
        return null;
    }

    /** The kind byte followed by the payload, as a new array. */
    public byte[] toBytes() {
        byte[] out = new byte[1 + this.data.length];
        // The cast keeps the low eight bits; kinds checked in the constructor run from 1 to 255
        // and fit.
        out[0] = (byte)this.pos;
        System.arraycopy(this.data, 0, out, 1, this.data.length);
        return out;
    }

    public Song2 readRequest() {
        // Only kind 2 is read; an unknown genre, a format other than 1, or a parse error all give
        // null.
        if (this.pos != 2) return null;
        try {
            Song2 r = Song2.fromBytes(this.data);
            Genre genre = Genre.fromCode(r.style);
            int format = r.generator;
            return genre != null && format == 1 ? r : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String readText() {
        // An empty payload or a model id other than 1 gives null, which leads to the placeholder
        // in toDisplayText.
        if (this.pos != 4 || this.data.length < 1) return null;
        TextModel model = (this.data[0] & 255) == 1 ? TextModel.getInstance() : null;
        if (model == null) return null;
        // The first byte names the compression model; the rest is the compressed text.
        try {
            return TextCompression.decompress(model, Arrays.copyOfRange(this.data, 1, this.data.length));
        } catch (CharacterCodingException ignored) {
            return null;
        }
    }

    public String readName(int maxUtf8Bytes) {
        // The length prefix is one byte, so at most 255 before the cap is checked.
        int length = this.readUnsignedByte();
        if (length > maxUtf8Bytes) throw new IllegalArgumentException("Text too long");
        String note = new String(this.readBytes(length), StandardCharsets.UTF_8);
        boolean any = false;
        int i = 0;
        while (i < note.length()) {
            int cp = note.codePointAt(i);
            // A name must hold at least one character that isn't whitespace.
            if (!Character.isWhitespace(cp)) {
                any = true;
                break;
            }
            i += Character.charCount(cp);
        }
        if (!any) throw new IllegalArgumentException("Empty name");
        return note;
    }

    /** Reads {@code n} bits, most significant first, from the bit position. */
    public int readBits(int n) {
        int value = 0;
        for (int i = 0; i < n; ++i) {
            // Checked per bit, so a read that runs past the end throws after pos has already moved
            // over the earlier bits.
            if (this.pos >= this.data.length * 8) throw new IllegalArgumentException("Truncated drawing");
            // Most significant bit first: position 10 is byte 1, shifted right by 5.
            int bit = this.data[this.pos >> 3] >> 7 - (this.pos & 7) & 1;
            value = value << 1 | bit;
            ++this.pos;
        }
        return value;
    }

    /** Reads a varint: seven bits a byte, low bits first, the top bit set while more follow. */
    public long readVarint() {
        long value = 0L;
        // Shifts 0 to 56 allow at most nine bytes; bytes AC 02 give 44 + (2 << 7) = 300.
        for (int shift = 0; shift < 63; shift += 7) {
            int b = this.readUnsignedByte();
            value |= (long)(b & 127) << shift;
            if ((b & 128) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("Varint too long");
    }

    public int readUnsignedByte() {
        if (this.pos >= this.data.length) throw new IllegalArgumentException("Too short");
        return this.data[this.pos++] & 255;
    }

    public LabelSecret readSecret() {
        // Layout: a version byte 1, the label length, the label, then the body.
        if (this.pos != 5 || this.data.length < 3 || this.data[0] != 1) return null;
        int seenLength = this.data[1] & 255;
        // The label is at most 40 bytes and the body at least one byte, so a label of 3 bytes
        // needs a payload of at least 6.
        if (seenLength > 40 || 2 + seenLength >= this.data.length) return null;
        // A strict decoder refuses broken UTF-8 instead of replacing it, so a damaged secret
        // reads as none.
        try {
            CharsetDecoder strict = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
            String label = strict.decode(ByteBuffer.wrap(this.data, 2, seenLength)).toString();
            strict = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
            String body = strict.decode(ByteBuffer.wrap(this.data, 2 + seenLength, this.data.length - 2 - seenLength)).toString();
            return new LabelSecret(label, body);
        } catch (IllegalArgumentException | CharacterCodingException e) {
            return null;
        }
    }

    /** Reads an attachment from its frame bytes: the kind byte, then the payload. */
    public static Attachment fromBytes(byte[] attachment) {
        // A first byte of 0 is rejected, since 0 is not a valid kind.
        if (attachment.length < 1 || attachment[0] == 0) throw new IllegalArgumentException("Not an attachment");
        int kind = attachment[0] & 255;
        return new Attachment(kind, 1, java.util.Arrays.copyOfRange(attachment, 1, attachment.length));
    }

    /**
     * Reads {@code names} names: one length-prefixed name at a time, or, when compressed,
     * all together as one text split on newlines or on ", ".
     */
    public ArrayList readNames(int names, boolean compressed) {

        ArrayList out = new ArrayList();
        if (names == 0) {
            return out;
        }
        if (!compressed) {

            for (int i = 0; i < names; ++i) {
                out.add(this.readName(60));
            }
            return out;
        }
        // Compressed names are a model byte, a varint byte count, then the packed text.
        TextModel model = this.readUnsignedByte() == 1 ? TextModel.getInstance() : null;
        if (model == null) throw new IllegalArgumentException("Newer compression model");
        byte[] crticl = this.readBytes((int)this.readVarint());
        String packed;
        try {
            packed = TextCompression.decompress(model, crticl);
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException("Names don't decode", e);
        }
        // A single name is never split, so it may contain ", "; with limit -1, trailing empty
        // parts are kept and then fail the count or blank check instead of being dropped.
        String[] parts = names == 1 ? new String[]{packed} : packed.split(packed.contains("\n") ? "\n" : ", ", -1);

        if (parts.length != names) throw new IllegalArgumentException("Names don't match the count");
        for (String name : parts) {
            boolean nonblank = false;
            int i = 0;
            while (i < name.length()) {
                int cp = name.codePointAt(i);
                if (!Character.isWhitespace(cp)) {
                    nonblank = true;
                    break;
                }
                i += Character.charCount(cp);
            }
            // The same rules as readName: not blank and at most 60 UTF-8 bytes.
            if (!nonblank || name.getBytes(StandardCharsets.UTF_8).length > 60) throw new IllegalArgumentException("Bad name");
            out.add(name);
        }
        return out;
    }

    /** Reads the rest of the bytes as a note: plain UTF-8, or compressed with its model byte first. */
    public String readNote(boolean compressed) {
        // Takes every byte left, so pos ends at the end; an empty plain note reads as "".
        byte[] rest = this.readBytes(this.data.length - this.pos);
        if (!compressed) return new String(rest, StandardCharsets.UTF_8);
        if (rest.length < 1) throw new IllegalArgumentException("Note");
        TextModel model = (rest[0] & 255) == 1 ? TextModel.getInstance() : null;
        if (model == null) throw new IllegalArgumentException("Newer compression model");
        try {
            return TextCompression.decompress(model, Arrays.copyOfRange(rest, 1, rest.length));
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException("Note doesn't decode", e);
        }
    }
}
