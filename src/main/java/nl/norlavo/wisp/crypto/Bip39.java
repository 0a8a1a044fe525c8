package nl.norlavo.wisp.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.math.MnemonicException;

/**
 * BIP39: converts between 32 key bytes and 24 words of the word list.
 *
 * The same bits always have to give the same word and the same words the same bits.
 */
public final class Bip39 {
    public static volatile Bip39 instance;
    public final List<String> words;
    public final HashMap<String, Integer> wordIndex;
    public Bip39(final ArrayList<String> wordList) {
        if (wordList.size() != 2048)
            throw new IllegalArgumentException("Word list must have 2048 words");
        // A private unmodifiable copy, so later changes to the caller's list don't reach it.
        this.words = Collections.unmodifiableList(new ArrayList<>(wordList));

        // With 4096 buckets, 2048 entries stay under the default 0.75 load factor, so the map
        // never rehashes.
        this.wordIndex = new HashMap<>(4096);
        for (int i = 0; i < this.words.size(); i++)
            this.wordIndex.put(this.words.get(i), i);
    }
    /**
     * Splits typed text into words.
     *
     * Ignores capitals and skips numbers such as “3)” or “4.”. That makes all of these work: a
     * plain list of words; lines numbered by hand; one word per line. Never fails.
     *
     * @return The typed words in order.
     */
    public static ArrayList<String> splitWords(String text) {
        ArrayList result = new ArrayList<String>();
        if (text == null)
            return result;
        // Splits on runs of whitespace and commas; a leading comma gives an empty piece, which is
        // skipped below.
        String[] split = text.toLowerCase(Locale.ROOT).trim().split("[\\s,]+");
        for (int i = 0; i < split.length; i++) {
            String word = split[i];
            // Drops "3", "3)", "4." and "5:", but keeps words with digits inside.
            if (!word.isEmpty() && !word.matches("\\d+[.):]?"))
                result.add(word);
        }
        return result;
    }
    /**
     * Converts 24 words back into 32 bytes, and checks the BIP39 checksum.
     *
     * @return The key bytes. The caller has to wipe them when done.
     * @throws MnemonicException If the word count is wrong, a word is unknown, or when the checksum does not add up.
     */
    public final byte[] toEntropy(ArrayList<String> mnemonic) throws MnemonicException {
        if (mnemonic.size() != 24)
            throw new MnemonicException(1, mnemonic.size(), null);
        // 24 words × 11 bits = 264 bits = 33 bytes: 32 key bytes plus one checksum byte.
        final byte[] entropyBits = new byte[33];
        byte[] entropy;
        try {
            for (int wordPos = 0; wordPos < 24; wordPos++) {
                // Lower-cased and trimmed again, so lists not built by splitWords still match.
                String word = mnemonic.get(wordPos).toLowerCase(Locale.ROOT).trim();
                Integer index = wordIndex.get(word);
                if (index == null)
                    throw new MnemonicException(2, wordPos, word);
                for (int bit = 0; bit < 11; bit++) {
                    // Bits go most significant first; for example index 1 at word 0 sets bit 10,
                    // which is byte 1, mask 0x20.
                    if ((((index.intValue() >> (10 - bit)) & 1) != 0 ? (byte) 1 : (byte) 0) != 0) {
                        int bitPos = (wordPos * 11) + bit;
                        int byteIndex = bitPos >> 3;
                        entropyBits[byteIndex] = (byte) ((1 << (7 - (bitPos & 7))) | entropyBits[byteIndex]);
                    }
                }
            }
            byte[] keyBytes = Arrays.copyOf(entropyBits, 32);
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyBytes);
                // The checksum is the first byte of SHA-256 over the 32 key bytes.
                if (digest[0] == entropyBits[32])
                    entropy = keyBytes;
                else {
                    Arrays.fill(keyBytes, (byte) 0);
                    throw new MnemonicException(3, -1, null);
                }
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        } finally {
            // Runs on every path, including an unknown word or a bad checksum.
            Arrays.fill(entropyBits, (byte) 0);
        }
        return entropy;
    }
    /**
     * Converts 32 bytes into 24 words, with the checksum added.
     *
     * The exact opposite of {@link #toEntropy}.
     *
     * @param  entropy The key bytes.
     */
    public final ArrayList<String> toMnemonic(final byte[] entropy) {
        if (entropy.length != 32)
            throw new IllegalArgumentException("Need 32 bytes");
        final byte[] bytes = new byte[33];
        // The key in the first 32 bytes, the checksum byte last.
        System.arraycopy(entropy, 0, bytes, 0, 32);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(entropy);
            // The last 8 of the 264 bits are the checksum, which makes 24 whole words.
            bytes[32] = digest[0];

            ArrayList wordList = new ArrayList(24);
            for (int i = 0; i < 24; i++) {
                int index = 0;
                for (int bit = 0; bit < 11; bit++) {
                    int bitPos = (i * 11) + bit;
                    // Reads bits in the same order toEntropy writes them; the highest bit position
                    // is 263, in byte 32.
                    byte bitValue = (byte) ((bytes[bitPos >> 3] >> (7 - (bitPos & 7))) & 1);
                    index = (index << 1) | bitValue;
                }
                wordList.add(this.words.get(index));
            }
            // Clears the copy; the caller's entropy array is left untouched.
            Arrays.fill(bytes, (byte) 0);
            return wordList;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
