package nl.norlavo.wisp.engine;

import app.session.PrefixSums;
import app.session.SecretPiece;

import java.security.SecureRandom;

import nl.norlavo.wisp.compress.TextCompression;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.norlavo.wisp.compress.TextModel;

import codec.Compressor;

import app.util.ActionKind;

/**
 * Codec between short payloads and plain English sentences.
 *
 * The sentence is read back with arithmetic coding over {@link DisguiseModel}. The header byte is
 * masked with bytes derived from the coded value; its top bits must be 0x40 and its low six bits
 * give the payload length. A SHA-256 check byte guards the payload.
 */
public abstract class DisguiseCodec {
    public static final byte[] MASK_SALT;
    public static final byte[] SALT;
    public static final Pattern WORD_PATTERN;

    /**
     * Returns true after ".", "?" or "!", so the caller capitalises the next word; marks join the
     * previous word with no space.
     */
    public static boolean appendWord(StringBuilder builder, String piece, boolean capitalize) {
        boolean sentenceEnd;
        if (piece.equals(".") || piece.equals("?") || piece.equals("!")) {
            sentenceEnd = true;
        } else {
            sentenceEnd = false;
        }
        if (sentenceEnd || piece.equals(",")) {
            builder.append(piece);
            return sentenceEnd;
        }
        if (piece.equals("i") || piece.startsWith("i'")) {
            piece = ActionKind.concat("I", piece.substring(1));
        }
        if (capitalize) {
            piece = Character.toUpperCase(piece.charAt(0)) + piece.substring(1);
        }
        if (builder.length() > 0) {
            builder.append(' ');
        }
        builder.append(piece);
        return false;
    }

    /** Whether the encoded text plus 53 bytes stays within 600 bytes. */
    public static boolean fits(String password, boolean save) {
        // The limit counts the encoded bytes plus 53.
        return encode(password, save).length + 53 <= 600;
    }

    /**
     * Encodes text: the compressed form, or, when save is set and the text is at most 4096 UTF-8
     * bytes, the text model form if that is shorter.
     */
    public static byte[] encode(final String password, final boolean save) {
        final byte[] compressed = Compressor.plainBytes(password);
        // Without save, or for text over 4096 UTF-8 bytes, only the compressed form is used.
        if (!save || password.getBytes(StandardCharsets.UTF_8).length > 4096)
            return compressed;
        final TextModel model = TextModel.getInstance();
        final byte[] message = TextCompression.compress(model, password);
        final byte[] modelFrame = new byte[1 + message.length];
        modelFrame[0] = (byte) model.order;
        System.arraycopy(message, 0, modelFrame, 1, message.length);
        final byte[] codeFrame = modelFrame.clone();
        // The tag 4, then the model frame.
        final byte[] word = new byte[1 + codeFrame.length];
        word[0] = (byte) 4;
        System.arraycopy(codeFrame, 0, word, 1, codeFrame.length);
        // On a tie the compressed form is kept.
        return word.length < compressed.length ? word : compressed;
    }

    /**
     * Reads a disguised message back into a secret piece.
     *
     * @return The piece, or null if the text is not a valid disguised message.
     */
    public static SecretPiece decode(final String body) {
        // Empty text and text over MAX_TEXT chars are rejected before the model is loaded.
        if (body == null || body.isEmpty() || body.length() > MAX_TEXT)
            return null;
        DisguiseModel model;
        try {
            model = DisguiseModel.getInstance();
        } catch (IllegalStateException ie) {
            return null;
        }

        ArrayList text = new ArrayList();
        // Splitting on single spaces with -1 turns double or trailing spaces into empty pieces,
        // which fail the pattern.
        for (String piece : body.split(" ", -1)) {
            Matcher m = WORD_PATTERN.matcher(piece);
            if (!m.matches()) {
                text = null;
                break;
            }
            Integer wordId = (Integer) model.wordIds.get(m.group(1).toLowerCase(Locale.ROOT));
            if (wordId == null) {
                text = null;
                break;
            }
            text.add(wordId);
            for (char mark : m.group(2).toCharArray()) {
                text.add((Integer) model.wordIds.get(String.valueOf(mark)));
            }
        }
        // A message must end with a sentence end mark.
        if (text == null || text.isEmpty() ||
                !model.isSentenceEnd(((Integer) text.get(text.size() - 1)).intValue())) {
            return null;
        }
        // The text has to be exactly the one the words would give.
        StringBuilder builder = new StringBuilder();
        boolean sentenceStart = true;
        for (Object token : text) {
            sentenceStart = appendWord(builder, model.words[(Integer) token], sentenceStart);
        }
        // The round trip rejects any other spacing or capitals, so each body maps to one token
        // list.
        if (!builder.toString().equals(body)) {
            return null;
        }
        // The interval is [numerator/denominator, (numerator+range)/denominator). With a total of
        // 10 and a token spanning 3..5, one step gives 3/10 with width 2/10.
        BigInteger numerator = BigInteger.ZERO;
        BigInteger denominator = BigInteger.ONE;
        BigInteger range = BigInteger.ONE;
        int context1 = 0;
        int context2 = 0;
        for (Object token : text) {
            int intValue = (Integer) token;
            PrefixSums prefixSums = model.distributionFor(context1, context2);
            // A token missing from the distribution makes the text invalid.
            int idx = Arrays.binarySearch(prefixSums.counts, intValue);
            if (idx < 0) {
                idx = -1;
            }
            if (idx < 0) {
                return null;
            }
            long[] cumulative = prefixSums.prefixTotals;
            BigInteger total = BigInteger.valueOf(cumulative[prefixSums.counts.length]);
            numerator = numerator.multiply(total).add(range.multiply(BigInteger.valueOf(cumulative[idx])));
            range = range.multiply(BigInteger.valueOf(cumulative[idx + 1] - cumulative[idx]));
            denominator = denominator.multiply(total);
            // A sentence end resets both context tokens to 0, as at the start.
            if (model.isSentenceEnd(intValue)) {
                context1 = 0;
                context2 = 0;
            } else {
                context1 = context2;
                context2 = intValue;
            }
        }
        // The first 8 bits of the coded fraction seed the mask; the next 8 are xored with the
        // first mask byte to give the header.
        int maskSeed = numerator.shiftLeft(8).divide(denominator).intValue();
        byte[] mask1 = deriveBytes(maskSeed, 1);
        int flagByte = mask1[0] & 255;
        int xorByte = numerator.shiftLeft(16).divide(denominator).intValue() & 255;
        int flagByteDecoded = flagByte ^ xorByte;
        // The top two header bits must be 01; the low six bits give the payload length, 4..63.
        if ((flagByteDecoded & 192) != 64) {
            return null;
        }
        int payloadLen = flagByteDecoded & 63;
        if (payloadLen < 4) {
            return null;
        }
        int encodedLen = payloadLen + 2;
        int shiftBits = encodedLen * 8;
        BigInteger shifted = numerator.shiftLeft(shiftBits);
        BigInteger lowerBound = shifted.divide(denominator);
        // The whole interval must fall within one value of encodedLen bytes, or the words don't
        // fix the bytes.
        BigInteger upperBound = numerator.add(range).shiftLeft(shiftBits);
        BigInteger validBound = lowerBound.add(BigInteger.ONE).multiply(denominator);
        int comparison = upperBound.compareTo(validBound);
        if (comparison > 0) {
            return null;
        }
        // toByteArray can add a sign byte or give fewer bytes; the copy is right-aligned and zero
        // padded, so 0x01 becomes 00 00 00 00 00 01 for 6 bytes.
        byte[] values = lowerBound.toByteArray();
        byte[] messagePayload = new byte[encodedLen];
        int len = Math.min(values.length, encodedLen);
        System.arraycopy(values, values.length - len, messagePayload, encodedLen - len, len);
        int totalLen = payloadLen + 1;
        byte[] mask2 = deriveBytes(maskSeed, totalLen);
        byte[] fullPayload = new byte[totalLen];
        for (int i = 0; i < totalLen; i++) {
            // Byte 0 holds the mask seed and is skipped; the rest is unmasked into id, flags, data
            // and the check byte.
            fullPayload[i] = (byte) (messagePayload[i + 1] ^ mask2[i]);
        }
        byte flags = fullPayload[2];
        // Flag bit 0x40 must be clear; 0x80 marks one-time, and the low six bits are passed on.
        if ((flags & 64) != 0) {
            return null;
        }
        // The check byte is the first SHA-256 byte over SALT, the seed and the payload bytes
        // before it.
        byte checkByte = fullPayload[payloadLen];
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(SALT);
            messageDigest.update((byte) maskSeed);
            messageDigest.update(fullPayload, 0, payloadLen);
            if (checkByte != messageDigest.digest()[0]) {
                return null;
            }
            int id = fullPayload[1] & 255;
            boolean oneTime = (flags & 128) != 0;
            // Data runs from byte 3 to payloadLen, so a length of 4 carries one data byte.
            return new SecretPiece(id, flags & 63, oneTime,
                    Arrays.copyOfRange(fullPayload, 3, payloadLen));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Texts longer than this are not read back by decode. */
    public static final int MAX_TEXT = 160;

    /**
     * The payload as disguised texts that decode reads back: cut into pieces, each coded as
     * sentences over the word model so that the coded value is the masked piece. A piece carries
     * the group byte, its index and whether it is the last; at most 64 pieces.
     */
    public static List<String> toSentences(byte[] payload, SecureRandom random) {
        DisguiseModel model = DisguiseModel.getInstance();
        int group = random.nextInt(256);
        ArrayList<String> texts = new ArrayList<>();
        int at = 0;
        for (int index = 0; at < payload.length; index++) {
            if (index > 63) {
                throw new IllegalArgumentException("Too long to disguise");
            }
            String text = null;
            int take = Math.min(payload.length - at, 16);
            // Fewer bytes make shorter sentences; the piece shrinks until its text fits one SMS.
            for (; take >= 1 && text == null; take--) {
                byte[] data = Arrays.copyOfRange(payload, at, at + take);
                for (int attempt = 0; attempt < 8 && text == null; attempt++) {
                    text = sentences(model, group, index, at + take >= payload.length, data, random.nextInt(256));
                }
                if (text != null) {
                    at += take;
                }
            }
            if (text == null) {
                throw new IllegalStateException("Could not disguise");
            }
            texts.add(text);
        }
        return texts;
    }

    /**
     * One piece coded with the given mask seed, or null when its text doesn't fit or can't start
     * with a word. The coded value's first byte is the seed, the next bytes the masked piece.
     */
    public static String sentences(DisguiseModel model, int group, int index, boolean last, byte[] data, int seed) {
        int payloadLen = 3 + data.length;
        byte[] full = new byte[payloadLen + 1];
        full[0] = (byte) (64 | payloadLen);
        full[1] = (byte) group;
        full[2] = (byte) (index | (last ? 128 : 0));
        System.arraycopy(data, 0, full, 3, data.length);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(SALT);
            digest.update((byte) seed);
            digest.update(full, 0, payloadLen);
            full[payloadLen] = digest.digest()[0];
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] mask = deriveBytes(seed, payloadLen + 1);
        int encodedLen = payloadLen + 2;
        byte[] target = new byte[encodedLen];
        target[0] = (byte) seed;
        for (int i = 0; i <= payloadLen; i++) {
            target[i + 1] = (byte) (full[i] ^ mask[i]);
        }
        // The point aimed at is the middle of the target value's interval; once the coded interval
        // is narrower than half of that interval, it lies inside it whatever follows.
        BigInteger scale = BigInteger.ONE.shiftLeft(encodedLen * 8 + 1);
        BigInteger point = new BigInteger(1, target).shiftLeft(1).add(BigInteger.ONE);
        BigInteger numerator = BigInteger.ZERO;
        BigInteger denominator = BigInteger.ONE;
        BigInteger range = BigInteger.ONE;
        int context1 = 0;
        int context2 = 0;
        StringBuilder builder = new StringBuilder();
        boolean sentenceStart = true;
        boolean first = true;
        for (int steps = 0; steps < 400; steps++) {
            PrefixSums sums = model.distributionFor(context1, context2);
            long[] cumulative = sums.prefixTotals;
            BigInteger total = BigInteger.valueOf(cumulative[sums.counts.length]);
            boolean inside = range.multiply(scale).compareTo(denominator) < 0;
            int choice;
            if (!inside) {
                long x = point.multiply(denominator).subtract(numerator.multiply(scale)).multiply(total)
                        .divide(range.multiply(scale)).longValue();
                choice = 0;
                while (choice + 1 < sums.counts.length && cumulative[choice + 1] <= x) {
                    choice++;
                }
            } else {
                // Inside: the likeliest sentence end finishes the text, or the likeliest token leads on.
                choice = -1;
                int best = 0;
                for (int j = 0; j < sums.counts.length; j++) {
                    long weight = cumulative[j + 1] - cumulative[j];
                    if (model.isSentenceEnd(sums.counts[j]) && (choice < 0 || weight > cumulative[choice + 1] - cumulative[choice])) {
                        choice = j;
                    }
                    if (weight > cumulative[best + 1] - cumulative[best]) {
                        best = j;
                    }
                }
                if (choice < 0 || first) {
                    choice = best;
                }
            }
            int token = sums.counts[choice];
            String word = model.words[token];
            // A text can't start with a mark: decode reads every space-separated part as a word.
            if (first && !Character.isLetter(word.charAt(0))) {
                return null;
            }
            first = false;
            numerator = numerator.multiply(total).add(range.multiply(BigInteger.valueOf(cumulative[choice])));
            range = range.multiply(BigInteger.valueOf(cumulative[choice + 1] - cumulative[choice]));
            denominator = denominator.multiply(total);
            sentenceStart = appendWord(builder, word, sentenceStart);
            if (builder.length() > MAX_TEXT) {
                return null;
            }
            if (model.isSentenceEnd(token)) {
                context1 = 0;
                context2 = 0;
                if (range.multiply(scale).compareTo(denominator) < 0) {
                    String text = builder.toString();
                    // Kept only when it reads back as this very piece.
                    SecretPiece check = decode(text);
                    return check != null && check.index == index && check.group == group
                            && Arrays.equals(check.data, data) ? text : null;
                }
            } else {
                context1 = context2;
                context2 = token;
            }
        }
        return null;
    }

    /** Mask bytes: SHA-256 over the mask salt, the seed and a counter 0, 1, 2, … */
    public static byte[] deriveBytes(int mask, int len) {
        byte[] out = new byte[len];
        int pos = 0;
        int counter = 0;
        while (pos < len) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(MASK_SALT);
                digest.update((byte) mask);
                digest.update((byte) counter);
                byte[] digest2 = digest.digest();
                int min = Math.min(digest2.length, len - pos);
                System.arraycopy(digest2, 0, out, pos, min);
                pos += min;
                counter++;
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return out;
    }

    /**
     * Joins the pieces' bytes in index order, up to the lowest index that is marked last.
     *
     * @return The joined bytes, or null if no piece is marked last or a piece is missing.
     */
    public static byte[] joinChunks(List pieces) {
        int maxCount = -1;
        for (SecretPiece piece : (List<SecretPiece>) pieces) {
            int value = piece.index;
            if (piece.last) {
                maxCount = maxCount >= 0 ? Math.min(maxCount, value) : value;
            }
        }
        if (maxCount < 0) {
            return null;
        }
        int chunkCount = maxCount + 1;
        byte[][] chunks = new byte[chunkCount][];
        for (SecretPiece piece : (List<SecretPiece>) pieces) {
            int index = piece.index;
            if (index <= maxCount && chunks[index] == null) {
                chunks[index] = piece.data;
            }
        }
        int totalSize = 0;
        for (int i = 0; i < chunkCount; i++) {
            byte[] chunk = chunks[i];
            if (chunk == null) {
                return null;
            }
            totalSize += chunk.length;
        }
        byte[] joined = new byte[totalSize];
        int offset = 0;
        for (int i = 0; i < chunkCount; i++) {
            byte[] chunk = chunks[i];
            System.arraycopy(chunk, 0, joined, offset, chunk.length);
            offset += chunk.length;
        }
        return joined;
    }

    static {
        // Both salts go into every hash, so changing them makes existing messages unreadable.
        byte[] bytes = "wisp-disguise-v1".getBytes(StandardCharsets.UTF_8);
        byte[] bytes2 = "wisp-disguise-mask-v1".getBytes(StandardCharsets.UTF_8);
        SALT = bytes;
        MASK_SALT = bytes2;
        // Matches a word such as "it's", with any trailing punctuation marks.
        WORD_PATTERN = Pattern.compile("([A-Za-z]+(?:'[A-Za-z]+)?)([,.?!]*)");
    }
}
