/*
 * Encodes bytes as text in the 45-character QR alphanumeric set and decodes that text back,
 * rejecting characters outside the set and groups whose values cannot come from bytes.
 */
package nl.norlavo.wisp.crypto;

import java.io.ByteArrayOutputStream;

/**
 * Base45: every two bytes become three characters of the QR-code
 * alphanumeric set; a trailing single byte becomes two.
 */
public final class Base45 {
  /**
   * A character's index here is its digit value, 0 to 44.
   */
  private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

  private Base45() {}

  public static String encode(byte[] data) {
    StringBuilder out = new StringBuilder(data.length * 3 / 2 + 2);
    int i = 0;
    for (; i + 1 < data.length; i += 2) {
      // n is 0 to 65535 and is written least-significant digit first. For example, "AB" gives n =
      // 16706 = 11 + 11·45 + 8·2025, which encodes as "BB8".
      int n = ((data[i] & 0xff) << 8) | (data[i + 1] & 0xff);
      out.append(ALPHABET.charAt(n % 45))
          .append(ALPHABET.charAt((n / 45) % 45))
          .append(ALPHABET.charAt(n / (45 * 45)));
    }
    if (data.length % 2 == 1) {
      // One byte needs two digits; 255 becomes 30 and 5, giving "U5".
      int n = data[i] & 0xff;
      out.append(ALPHABET.charAt(n % 45)).append(ALPHABET.charAt(n / 45));
    }
    return out.toString();
  }

  public static byte[] decode(String encoded) {
    // Encoded length is 3 per pair plus 2 for a trailing byte, so a remainder of 1 is impossible.
    if (encoded.length() % 3 == 1) {
      throw new IllegalArgumentException("Bad Base45 length");
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream(encoded.length() * 2 / 3);
    for (int i = 0; i < encoded.length(); i += 3) {
      int n = value(encoded.charAt(i)) + value(encoded.charAt(i + 1)) * 45;
      if (i + 2 < encoded.length()) {
        n += value(encoded.charAt(i + 2)) * 45 * 45;
        // Three digits can reach 91124, so values above 0xFFFF are refused instead of being
        // truncated.
        if (n > 0xffff) {
          throw new IllegalArgumentException("Bad Base45 triplet");
        }
        out.write(n >> 8);
        out.write(n & 0xff);
      } else {
        if (n > 0xff) {
          throw new IllegalArgumentException("Bad Base45 pair");
        }
        out.write(n);
      }
    }
    return out.toByteArray();
  }

  private static int value(char c) {
    int index = ALPHABET.indexOf(c);
    if (index < 0) {
      throw new IllegalArgumentException("Not a Base45 character: " + c);
    }
    return index;
  }
}
