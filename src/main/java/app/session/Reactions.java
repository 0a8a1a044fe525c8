package app.session;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Emoji reactions to messages: the choices offered and the wire form of a batch of them. */
public abstract class Reactions {
    /** The quick row shown on a long press. */
    public static final List QUICK = Collections.unmodifiableList(Arrays.asList(
            "\u2764\uFE0F", "\uD83D\uDC4D", "\uD83D\uDE02", "\uD83D\uDE2E", "\uD83D\uDE22", "\uD83D\uDE4F"));
    /** Every reaction the picker offers, the quick ones first. */
    public static final List EMOJIS = Collections.unmodifiableList(Arrays.asList(
            "\u2764\uFE0F", "\uD83D\uDC4D", "\uD83D\uDE02", "\uD83D\uDE2E", "\uD83D\uDE22", "\uD83D\uDE4F",
            "\uD83D\uDC4E", "\uD83D\uDE0D", "\uD83D\uDE21", "\uD83C\uDF89", "\uD83D\uDD25", "\uD83D\uDC4F",
            "\uD83D\uDE0A", "\uD83E\uDD14", "\uD83D\uDE31", "\u2705"));

    /**
     * Reads what SecureMessenger.packReactions writes: per reaction a 3-byte message ref, one
     * length byte and the emoji in UTF-8; an empty emoji takes a reaction back.
     */
    public static ArrayList parseReactions(byte[] data) {
        ArrayList out = new ArrayList();
        int at = 0;
        while (at < data.length) {
            if (at + 4 > data.length) {
                throw new IllegalArgumentException("Truncated reaction");
            }
            byte[] ref = Arrays.copyOfRange(data, at, at + 3);
            int length = data[at + 3] & 255;
            at += 4;
            if (at + length > data.length) {
                throw new IllegalArgumentException("Truncated reaction");
            }
            out.add(new EmojiKey(new String(data, at, length, StandardCharsets.UTF_8), ref));
            at += length;
        }
        return out;
    }
}
