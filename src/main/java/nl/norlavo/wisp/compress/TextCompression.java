package nl.norlavo.wisp.compress;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * PPM-style compression of short texts.
 * <p>
 * Each byte is coded in the order-2 context, else the order-1 context, else
 * the order-0 context, escaping from one to the next; a byte none of them
 * has is coded uniformly among the symbols not yet excluded. Symbol 256 marks
 * the end of the text.
 */
public final class TextCompression {
  /** Largest UTF-8 input, in bytes, that can be compressed. */
  public static final int MAX_BYTES = 4096;

  private TextCompression() {}

  public static byte[] compress(TextModel model, String text) {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    if (bytes.length > MAX_BYTES) {
      throw new IllegalArgumentException("Too long to compress");
    }
    ArithmeticCoder.Encoder enc = new ArithmeticCoder.Encoder();
    boolean[] excluded = new boolean[257];
    // 256 stands for "no previous byte" at the start, a value no real byte can take.
    int p2 = 256;
    int p1 = 256;
    // Runs one step past the last byte to code the end symbol 256.
    for (int i = 0; i <= bytes.length; i++) {
      int symbol = i < bytes.length ? bytes[i] & 0xFF : 256;
      // Exclusions apply only within one symbol's chain of escapes.
      Arrays.fill(excluded, false);
      TextModel.Context[] chain = {model.order2(p2, p1), model.order1(p1), model.order0};
      boolean encoded = false;
      for (TextModel.Context ctx : chain) {
        if (ctx == null) {
          continue;
        }
        // Starting at escape makes total - escape the sum of earlier counts. E.g. with escape 3
        // and counts a=5, b=2, coding b gives [5, 7) of 10, and the escape gets [7, 10).
        int total = ctx.escape;
        int lo = -1, hi = -1;
        for (int j = 0; j < ctx.symbols.length; j++) {
          int s = ctx.symbols[j];
          if (excluded[s]) {
            continue;
          }
          if (s == symbol) {
            lo = total - ctx.escape;
            hi = lo + ctx.counts[j];
          }
          total += ctx.counts[j];
        }
        // No escape is coded here, and the decoder skips the same context, so both see the same
        // stream.
        if (total == ctx.escape) {
          continue; // every symbol here was already excluded
        }
        if (lo >= 0) {
          enc.encode(lo, hi - lo, total);
          encoded = true;
          break;
        }
        /*
         * Not here: code the escape, which sits above all the symbols, and
         * exclude this context's symbols from the lower orders.
         */
        enc.encode(total - ctx.escape, ctx.escape, total);
        for (int s : ctx.symbols) {
          excluded[s] = true;
        }
      }
      if (!encoded) {
        // No context had the symbol: code it uniformly among the rest.
        int total = 0, below = 0;
        // E.g. with nothing excluded, symbol 65 gets slot 65 of 257.
        for (int s = 0; s < 257; s++) {
          if (excluded[s]) {
            continue;
          }
          if (s < symbol) {
            below++;
          }
          total++;
        }
        enc.encode(below, 1, total);
      }
      // The context for the next byte includes the end symbol only after the loop ends, so it is
      // never used.
      p2 = p1;
      p1 = symbol;
    }
    return enc.finish();
  }

  /**
   * Decompresses data made by {@link #compress}.
   *
   * @throws CharacterCodingException when the data is damaged, too long, or not valid UTF-8
   */
  public static String decompress(TextModel model, byte[] compressed) throws CharacterCodingException {
    ArithmeticCoder.Decoder dec = new ArithmeticCoder.Decoder(compressed);
    // Output is capped at MAX_BYTES, as compress never produces more.
    ByteBuffer output = ByteBuffer.allocate(MAX_BYTES);
    boolean[] excluded = new boolean[257];
    int p1 = 256;
    int p2 = 256;
    for (;;) {
      Arrays.fill(excluded, false);
      TextModel.Context[] chain = {model.order2(p2, p1), model.order1(p1), model.order0};
      int symbol = -1;
      // The scan must visit contexts and skip exclusions exactly as compress does, or the totals
      // differ.
      dec_level:
      for (TextModel.Context ctx : chain) {
        if (ctx == null) {
          continue;
        }
        int total = ctx.escape;
        for (int j = 0; j < ctx.symbols.length; j++) {
          if (!excluded[ctx.symbols[j]]) {
            total += ctx.counts[j];
          }
        }
        if (total == ctx.escape) {
          continue;
        }
        int target = dec.target(total);
        // A target out of range means the data was not made by compress with this model.
        if (target < 0 || target >= total) {
          throw broken();
        }
        int acc = 0;
        // The loop stops at the first matching symbol, so acc is its cumulative start.
        for (int j = 0; j < ctx.symbols.length && symbol < 0; j++) {
          if (excluded[ctx.symbols[j]]) {
            continue;
          }
          if (target < acc + ctx.counts[j]) {
            dec.consume(acc, ctx.counts[j], total);
            symbol = ctx.symbols[j];
          }
          acc += ctx.counts[j];
        }
        if (symbol < 0) {
          dec.consume(acc, ctx.escape, total);
          for (int s : ctx.symbols) {
            excluded[s] = true;
          }
        } else {
          break dec_level;
        }
      }
      if (symbol < 0) {
        int total = 0;
        for (int s = 0; s < 257; s++) {
          if (!excluded[s]) {
            total++;
          }
        }
        int target = dec.target(total);
        if (target < 0 || target >= total) {
          throw broken();
        }
        int acc = 0;
        for (int s = 0; s < 257; s++) {
          if (excluded[s]) {
            continue;
          }
          if (acc == target) {
            symbol = s;
            break;
          }
          acc++;
        }
        dec.consume(target, 1, total);
      }
      // The end symbol is not part of the text.
      if (symbol == 256) {
        break;
      }
      if (!output.hasRemaining()) {
        throw broken(); // longer than compress could have produced
      }
      output.put((byte) symbol);
      p2 = p1;
      p1 = symbol;
    }
    output.flip();
    return StandardCharsets.UTF_8
        .newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(output)
        .toString();
  }

  private static CharacterCodingException broken() {
    return new CharacterCodingException();
  }
}
