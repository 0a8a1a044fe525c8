// Stand-in for androidx.emoji2.text.EmojiCompat (androidx.emoji2, served only as an AAR): no emoji
// font is downloaded here, so text passes through unchanged and the platform font draws it.
package androidx.emoji2.text;

public class EmojiCompat {
    private static final EmojiCompat INSTANCE = new EmojiCompat();

    private EmojiCompat() {
    }

    public static EmojiCompat get() {
        return INSTANCE;
    }

    public CharSequence process(CharSequence charSequence, int start, int end) {
        if (charSequence == null) return null;
        if (start < 0 || end < start || end > charSequence.length()) {
            throw new IllegalArgumentException("start and end must lie within the text");
        }
        return charSequence;
    }
}
