package nl.norlavo.wisp.compress;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A 32-bit binary arithmetic coder with underflow ("pending") bits.
 * <p>
 * It knows nothing about the model: it only codes a symbol that starts
 * {@code cumulFreq} from the bottom and is {@code freq} wide, inside a range
 * that is {@code total} wide.
 */
final class ArithmeticCoder {
  /*
   * The interval [low, high] is kept as two 32-bit unsigned numbers held in
   * `long`s, so they never go negative.
   */
  static final long TOP = 0xFFFFFFFFL;
  static final long HALF = 0x80000000L;
  static final long QUARTER = 0x40000000L;

  /**
   * Largest frequency total the coder can take: the interval never narrows
   * below a quarter of the range, so every symbol keeps a non-empty share.
   */
  static final int MAX_TOTAL = 1 << 16;

  private ArithmeticCoder() {}

  static final class Encoder {
    private long low;
    private long high = TOP;

    /**
     * Underflow bits not yet written: they follow the next settled bit,
     * inverted, or are settled by {@link #finish()}.
     */
    private int pending;

    private int bits;
    private int bitCount;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    void encode(int cumulFreq, int freq, int total) {
      long range = high - low + 1;
      // The new high is computed first because both bounds are scaled from the old low. The range
      // is at most 2^32 and the total at most MAX_TOTAL (2^16), so the product stays below 2^48
      // and fits in a long.
      high = low + range * (cumulFreq + freq) / total - 1;
      low = low + range * cumulFreq / total;
      for (;;) {
        if (high < HALF) {
          bitPlusPending(0);
        } else if (low >= HALF) {
          bitPlusPending(1);
          low -= HALF;
          high -= HALF;
        } else if (low >= QUARTER && high < 3 * QUARTER) {
          /*
           * The interval straddles the middle: the next bit is not known yet,
           * only that the one after it will be its opposite.
           */
          pending++;
          low -= QUARTER;
          high -= QUARTER;
        } else {
          return;
        }
        // Shifting a 1 into high keeps it the top of the interval, whose unseen lower bits are all
        // ones.
        low <<= 1;
        high = (high << 1) | 1;
      }
    }

    private void bitPlusPending(int bit) {
      bit(bit);
      while (pending > 0) {
        bit(1 - bit);
        pending--;
      }
    }

    private void bit(int b) {
      bits = (bits << 1) | b;
      bitCount++;
      if (bitCount == 8) {
        out.write(bits);
        bits = 0;
        bitCount = 0;
      }
    }

    byte[] finish() {
      // Two more bits, to pin the value to the right side of the interval.
      pending++;
      // The extra pending bit makes this write two bits, e.g. low below QUARTER gives 0 then 1,
      // which lands inside [low, high].
      bitPlusPending(low < QUARTER ? 0 : 1);
      if (bitCount > 0) {
        // Pads the last partial byte with zeros on the right; e.g. three bits are shifted left by
        // five.
        out.write(bits << (8 - bitCount));
      }
      // Trailing zero bytes are dropped; the decoder reads past the end as zeros.
      byte[] bytes = out.toByteArray();
      int length = bytes.length;
      while (length > 0 && bytes[length - 1] == 0) {
        length--;
      }
      return Arrays.copyOf(bytes, length);
    }
  }

  /**
   * Mirrors the encoder step for step; it must be driven by the same model
   * decisions in the same order.
   */
  static final class Decoder {
    private final byte[] in;
    private int position;
    private long low;
    private long high = TOP;
    private long value;

    Decoder(byte[] in) {
      this.in = in;
      // Preloads 32 bits, the width of the interval, before any symbol is decoded.
      for (int i = 0; i < 32; i++) {
        value = (value << 1) | nextBit();
      }
    }

    private int nextBit() {
      int i = position >>> 3;
      // Reading past the end yields zeros, which restores the zero bytes that finish() dropped.
      int bit = i < in.length ? (in[i] >>> (7 - (position & 7))) & 1 : 0;
      position++;
      return bit;
    }

    int target(int total) {
      // This inverts the scaling in encode. While value lies in [low, high] the result is in [0,
      // total), and callers reject anything else.
      return (int) (((value - low + 1) * total - 1) / (high - low + 1));
    }

    void consume(int cumulFreq, int freq, int total) {
      long range = high - low + 1;
      high = low + range * (cumulFreq + freq) / total - 1;
      low = low + range * cumulFreq / total;
      for (;;) {
        // These branches must stay in step with Encoder.encode, or the two intervals drift apart.
        if (high < HALF) {
          // lower half: only shift
        } else if (low >= HALF) {
          low -= HALF;
          high -= HALF;
          value -= HALF;
        } else if (low >= QUARTER && high < 3 * QUARTER) {
          low -= QUARTER;
          high -= QUARTER;
          value -= QUARTER;
        } else {
          return;
        }
        low <<= 1;
        high = (high << 1) | 1;
        value = ((value << 1) | nextBit()) & 0x1FFFFFFFFL;
      }
    }
  }
}
