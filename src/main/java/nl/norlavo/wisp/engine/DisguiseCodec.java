package nl.norlavo.wisp.engine;

import app.session.PrefixSums;
import app.session.SecretPiece;

import coder.LanguageCoder;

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

import compression.Compressor;

import support.ActionKind;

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
        final byte[] compressed = Compressor.compress(password);
        // Without save, or for text over 4096 UTF-8 bytes, only the compressed form is used.
        if (!save || password.getBytes(StandardCharsets.UTF_8).length > 4096)
            return compressed;
        final TextModel model = TextModel.getInstance();
        final byte[] message = LanguageCoder.encodeText(model, password);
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
        // Empty text and text over 160 chars are rejected before the model is loaded.
        if (body == null || body.isEmpty() || body.length() > 160)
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
