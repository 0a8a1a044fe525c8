package nl.norlavo.wisp.engine;

import app.session.PrefixSums;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * The shared word model of the disguise codec.
 *
 * The file <i>words1.bin</i> holds a version byte, a newline separated word list ended by a NUL
 * byte, and then varint coded distributions: a fallback, one per previous word and one per pair
 * of previous words.
 */
final class DisguiseModel {
    /** The words in file order; the index is the token. */
    public final String[] words;
    public final HashMap wordIds;
    public final PrefixSums[] unigrams;
    /** The distributions per two word context, keyed by (prevPrev << 16 | prev). */
    public final HashMap pairModels;
    public final PrefixSums fallback;
    public static volatile DisguiseModel instance;
    // The file as read, and the place of the next read in it.
    public final byte[] data;
    /**
     * Read position for readVarint, moved on by every read.
     */
    public int pos;
    public DisguiseModel(final byte[] data) throws IOException {
        this.wordIds = new HashMap<String, Integer>();
        this.pairModels = new HashMap<Integer, PrefixSums>();
        this.data = data;
        // The version byte.
        if (data.length == 0 || data[0] != 1) throw new IOException("Not a word model of version 1");
        pos = 1;
        // The word list that follows up to the first NUL byte.
        int wordsStart;
        // Finds the NUL that ends the word list; none at all makes the file invalid.
        for (wordsStart = pos; wordsStart < data.length && data[wordsStart] != 0; wordsStart++) {
        }
        if (wordsStart == data.length) throw new IOException("No end to the word list");
        // The -1 keeps trailing empty entries, so each token equals its place in the file.
        words = new String(data, pos,
                (wordsStart - pos), StandardCharsets.US_ASCII).split("\n", -1);
        // With a repeated word, the later index wins in the lookup.
        for (int i = 0; i < words.length; i++)
            wordIds.put(words[i], i);
        pos = wordsStart + 1;
        // The fallback distribution comes next.
        fallback = readDistribution();
        // One distribution for each previous word listed in the file.
        unigrams = new PrefixSums[words.length];
        int prevWord = -1;
        // Word numbers are delta coded: each step adds the varint plus 1, so 0, 0, 3 gives words
        // 0, 1, 5.
        for (int remaining = readVarint(); remaining > 0; remaining += -1) {
            prevWord += readVarint() + 1;
            unigrams[prevWord] = readDistribution();
        }
        // The distributions for two words in a row: grouped by the first word, and then the second one.
        int prevWord2 = -1;
        for (int firstLeft = readVarint(); firstLeft > 0; firstLeft += -1) {
            prevWord2 += readVarint() + 1;
            int nextWord = -1;
            for (int secondLeft = readVarint(); secondLeft > 0; secondLeft += -1) {
                nextWord += readVarint() + 1;
                // Keys put the first word in the high 16 bits, so tokens must stay below 65536.
                pairModels.put(prevWord2 << 16 | nextWord, readDistribution());
            }
        }
        // The file has to end exactly after the last pair distribution.
        if (pos != data.length) throw new IOException("Trailing bytes");
    }
    public static DisguiseModel getInstance() {
        DisguiseModel disguiseModel = instance;
        if (disguiseModel != null) return disguiseModel;
        synchronized (DisguiseModel.class) {
            // Only one thread builds the model; a failed load leaves the instance null, so the
            // next call tries again.
            if (instance == null) {
                try {
                    instance = new DisguiseModel(
                            readModelBytes());
                } catch (IOException e) {
                    throw new IllegalStateException("The word model can't be read", e);
                }
            }
        }
        return instance;
    }
    public static byte[] readModelBytes() throws IOException {
        byte[] result;
        try (InputStream resourceAsStream = DisguiseModel.class.getResourceAsStream("words1.bin")) {
            if (resourceAsStream == null) throw new IOException("Missing words1.bin");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            while (true) {
                int read = resourceAsStream.read(buffer);
                // read returns -1 at end of stream, which ends the loop.
                if (read <= 0) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            result = byteArrayOutputStream.toByteArray();
        }
        return result;
    }
    /**
     * All tokens come first, delta coded and strictly rising, and then one count each.
     */
    public final PrefixSums readDistribution() throws IOException {
        int length = readVarint();
        int[] tokens = new int[length];
        long[] counts = new long[length];
        int prevToken = -1;
        int j = 0;
        for (int i = 0; i < length; i++) {
            prevToken += readVarint() + 1;
            // Tokens must point into the word list.
            if (prevToken >= this.words.length) throw new IOException("Bad token");
            tokens[i] = prevToken;
        }
        while (j < length) {
            counts[j] = readVarint();
            j++;
        }
        return new PrefixSums(tokens, counts);
    }
    public final boolean isSentenceEnd(int token) {
        String tok = this.words[token];
        return tok.equals(".") || tok.equals("?") || tok.equals("!");
    }
    /**
     * @param  prevPrev The token before prev, or 0 at the start of a sentence
     * @param  prev The previous token, or 0 at the start of a sentence
     */
    public final PrefixSums distributionFor(int prevPrev, int prev) {
        // For example prevPrev 3 and prev 7 give the key 3 << 16 | 7 = 196615.
        Integer key = prevPrev << 16 | prev;
        PrefixSums pair = (PrefixSums) pairModels.get(key);
        if (pair != null) return pair;
        // Lookup order: the word pair, then the previous word alone, then the fallback.
        PrefixSums unigram = this.unigrams[prev];
        return unigram != null ? unigram : fallback;
    }
    /**
     * Little-endian base 128, at most 5 bytes: 0x96 0x01 gives 0x16 + (1 << 7) = 150.
     */
    public final int readVarint() throws IOException {
        int shift = 0;
        int result = 0;
        do {
            if (pos >= data.length) throw new IOException("Cut short");
            byte eachByte = data[pos++];
            result |= (eachByte & 0x7F) << shift;
            if ((eachByte & 0x80) == 0) return result;
            shift += 7;
        } while (shift <= 28);
        throw new IOException("Varint too long");
    }
}
