package app.synth;

import app.session.ChunkInfo;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A bank of multisample instruments: for each bank key a list of regions, each of which holds a sample together with its
 * key range and root key.
 */
public final class SoundBank {
  /**Regions by their bank key, in the order they appear in the file.*/
  public final HashMap<Integer, List<VoiceSettings>> regions =
      new HashMap<Integer, List<VoiceSettings>>();

  // Every variant starts with an empty bank.
  public SoundBank(int variant) {}

  /**
   * Reads the bank from its byte stream. Malformed data is reported as {@link IOException}.
   */
  public static SoundBank load(InputStream raw) throws IOException {
    // Truncated input surfaces as EOFException, which is an IOException, so callers see one
    // exception type.
    DataInputStream in = new DataInputStream(new BufferedInputStream(raw, 64 * 1024));
    byte[] magic = new byte[4];
    in.readFully(magic);
    // The tag and version byte are checked before any count is read, so no arrays are sized from a
    // foreign stream.
    if (!"HBNK".equals(new String(magic, StandardCharsets.US_ASCII)) || in.readUnsignedByte() != 1) {
      throw new IOException("Not a Hibbem sound bank (version 1)");
    }
    // Read as unsigned, so 0 to 65535 bank keys; zero gives an empty bank.
    int regionKeyCount = in.readUnsignedShort();
    int[] keys = new int[regionKeyCount];
    // The region metadata comes before the samples it refers to:
    // [loKey, hiKey, rootKey, a signed value, sampleIndex, loop flag] and seven float parameters per region.
    ArrayList<List<int[]>> metaByKey = new ArrayList<List<int[]>>();
    ArrayList<List<float[]>> gainsByKey = new ArrayList<List<float[]>>();
    for (int k = 0; k < regionKeyCount; ++k) {
      // Bank keys are signed 16-bit, so -32768 to 32767 are valid keys.
      keys[k] = in.readShort();
      // At most 255 regions per key; zero stores an empty list for that key.
      int regionCount = in.readUnsignedByte();
      ArrayList<int[]> meta = new ArrayList<int[]>();
      ArrayList<float[]> gains = new ArrayList<float[]>();
      for (int r = 0; r < regionCount; ++r) {
        // Fixed field order, 8 bytes: three unsigned bytes, a signed short, an unsigned short
        // sample index, then a flag byte. With the seven floats, each region takes 8 + 28 = 36
        // bytes.
        meta.add(new int[] {
            in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(),
            in.readShort(), in.readUnsignedShort(), in.readUnsignedByte() });
        float[] shape = new float[7];
        for (int i = 0; i < shape.length; ++i) shape[i] = in.readFloat();
        gains.add(shape);
      }
      metaByKey.add(meta);
      gainsByKey.add(gains);
    }
    // The samples themselves: 16-bit PCM, stored in blocks of bit-packed deltas.
    int sampleCount = in.readUnsignedShort();
    ChunkInfo[] samples = new ChunkInfo[sampleCount];
    for (int s = 0; s < sampleCount; ++s) {
      // Samples are kept in file order, because a region's sample index is a position in this
      // array.
      samples[s] = unpack(in);
    }
    SoundBank bank = new SoundBank(0);
    for (int k = 0; k < regionKeyCount; ++k) {
      ArrayList<VoiceSettings> list = new ArrayList<VoiceSettings>();
      for (int r = 0; r < metaByKey.get(k).size(); ++r) {
        int[] m = metaByKey.get(k).get(r);
        float[] g = gainsByKey.get(k).get(r);
        // The sample index must be below sampleCount. Only a flag byte of exactly 1 makes the
        // region loop.
        if (m[4] >= sampleCount) throw new IOException("A region refers to sample " + m[4]);
        list.add(
            new VoiceSettings(
                m[0], m[1], m[2], m[3], samples[m[4]], m[5] == 1,
                g[0], g[1], g[2], g[3], g[4], g[5], g[6]));
      }
      // A key that appears twice keeps only the later list.
      bank.regions.put(keys[k], list);
    }
    return bank;
  }

  /**Decodes one sample: a header of four ints, then blocks of up to 4096 frames. A block stores its first two frames verbatim
   *   and the rest as second differences, zigzag-mapped and written as a unary high part followed by {@code shift} low bits.*/
  private static ChunkInfo unpack(DataInputStream in) throws IOException {
    // The header is four big-endian ints in this order: root key, frame count, loop start, loop
    // end.
    int rootKey = in.readInt(), frames = in.readInt(), loopStart = in.readInt(), loopEnd = in.readInt();
    // At most 2^24 frames per sample.
    if (frames < 0 || frames > 1 << 24) throw new IOException("A sample of " + frames + " frames");
    short[] pcm = new short[frames];
    int pos = 0;
    while (pos < frames) {
      // Frames are split into blocks of 4096 plus a remainder. For example, 10000 frames gives
      // 4096, 4096 and 1808.
      int block = Math.min(4096, frames - pos);
      // A block of at most two frames is stored as plain samples.
      if (block <= 2) {
        for (int i = 0; i < block; ++i) pcm[pos + i] = in.readShort();
        pos += block;
        continue;
      }
      short s0 = in.readShort();
      short s1 = in.readShort();
      int shift = in.readUnsignedByte();
      int byteLength = in.readInt();
      // Both limits are checked before the bit buffer is allocated.
      if (shift > 24 || byteLength < 0 || byteLength > 1 << 24) throw new IOException("A broken block");
      byte[] bits = new byte[byteLength];
      in.readFully(bits);
      pcm[pos] = s0;
      pcm[pos + 1] = s1;
      // End of the packed data and the current bit position in it.
      long limit = (long) bits.length * 8, off = 0;
      for (int i = 2; i < block; ++i) {
        int exp = 0;
        // Bits are read from the most significant bit of each byte down. The unary part counts 1
        // bits and stops at a 0 or at the end of the data.
        while (off < limit && ((bits[(int) (off >> 3)] >> (7 - (off & 7))) & 1) == 1) { ++exp; ++off; }
        // This skips the terminating 0. If the run hit the end, off now exceeds limit, and the
        // check below catches it even when shift is 0.
        ++off;
        int body = 0;
        for (int b = 0; b < shift; ++b) {
          if (off >= limit) throw new IOException("A block ends too soon");
          body = (body << 1) | ((bits[(int) (off >> 3)] >> (7 - (off & 7))) & 1);
          ++off;
        }
        if (off > limit) throw new IOException("A block ends too soon");
        // For example, exp = 1, shift = 3 and body = 5 give u = 13.
        int u = (exp << shift) | body;
        // Zigzag decoding maps even u to u/2 and odd u to -(u+1)/2: 0→0, 1→-1, 2→1, 3→-2, and
        // 13→-7.
        int delta = (u & 1) == 0 ? u >>> 1 : -((u + 1) >>> 1);
        // The prediction is the linear continuation 2·prev − prevprev, plus delta. For example,
        // prev 100, prevprev 90 and delta -7 give 103. The cast wraps any result outside 16 bits.
        pcm[pos + i] = (short) (2 * pcm[pos + i - 1] + delta - pcm[pos + i - 2]);
      }
      pos += block;
    }
    return new ChunkInfo(pcm, rootKey, loopStart, loopEnd);
  }

  /**
   * The region for the given bank key that covers the note, else (except for bank key 128) the one whose root key lies
   * closest. Returns {@code null} if the bank has no such key.
   */
  public VoiceSettings findRegion(int key, int program) {
    List<VoiceSettings> list = regions.get(key);
    if (list == null) return null;
    VoiceSettings nearest = null;
    for (VoiceSettings r : list) {
      // The first covering region in file order wins, and both range ends are inclusive.
      if (program >= r.loKey && program <= r.hiKey) return r;
      // The strict < keeps the earlier region on a tie. Key 128 never gets a fallback, so it
      // returns null when no range covers the note.
      if (key != 128 && (nearest == null || Math.abs(r.rootKey - program) < Math.abs(nearest.rootKey - program))) nearest = r;
    }
    return nearest;
  }
}
