/*
 * Checked failure for a mnemonic phrase: a reason code (wrong count, unknown word or bad checksum)
 * plus the position and text of the offending word. Any other code makes the constructor throw a
 * NullPointerException.
 */
package app.math;

public final class MnemonicException extends Exception {
    public static final int WRONG_COUNT = 1;
    public static final int UNKNOWN_WORD = 2;
    public static final int BAD_CHECKSUM = 3;
    public final int code;
    public final int index;
    public final String word;

    public MnemonicException(int i, int index, String str) {
        super(switch (i) {
            case WRONG_COUNT -> "WRONG_COUNT";
            case UNKNOWN_WORD -> "UNKNOWN_WORD";
            case BAD_CHECKSUM -> "BAD_CHECKSUM";
            default -> throw null;
        });
        this.code = i;
        this.index = index;
        this.word = str;
    }
}
