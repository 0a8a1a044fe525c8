// Stand-in for GgWave, the data-over-sound modem that the app loads as a native library (ggwave,
// which no registry here serves): a small modem of its own design in Java, with the members the
// app calls. At 48 kHz, each 10 ms symbol is one of 16 tones 100 Hz apart (4 bits), in an audible
// band from 1.5 kHz or a near-ultrasonic band from 15 kHz. A message is a preamble of two
// alternating marker tones, then its bytes: the instance's payload length, the data length, the
// data and a CRC-16, optionally whitened ("spread"). The decoder takes microphone frames of any
// alignment, finds the preamble in either band, lines up on it, and returns each message whose
// payload length and CRC match.
package nl.norlavo.wisp.nearby;

import java.util.ArrayDeque;
import java.util.Arrays;

public final class GgWave implements AutoCloseable {
    private static final int FRAME_SAMPLES = 1024;
    private static final int SAMPLE_RATE = 48000;
    /** 10 ms, so that a 64-byte message plays in 1.44 s, less than the 2 s pause by which the app
     * tells one burst of messages from the next; every tone below has a whole number of cycles in it. */
    private static final int SYMBOL = 480;
    private static final int STEP = SYMBOL / 8;
    private static final int[] BAND_BASE_HZ = {1500, 15000};
    private static final int TONE_SPACING_HZ = 100;
    private static final int DATA_TONES = 16;
    private static final int MARK_A = 16;
    private static final int MARK_B = 17;
    private static final int TONES = 18;
    private static final int PREAMBLE = 8;
    /** A window counts as one tone when that tone holds this share of its energy. */
    private static final float MIN_SHARE = 0.4f;
    private static final int DEFAULT_VOLUME = 50;

    /** [band][tone]: one symbol of the tone at full scale, and its Goertzel coefficient. */
    private static float[][][] waves;
    private static double[][] coefficients;

    private final int payloadLength;
    private final boolean spread;
    private final ArrayDeque<byte[]> received = new ArrayDeque<>();
    private float[] samples = new float[SYMBOL * 16];
    /** Absolute index (since the first decode) of samples[0], and how many are held. */
    private long held0;
    private int held;
    /** Per STEP position from class0 on: the strongest tone, its band, and its energy share. */
    private byte[] tone = new byte[256];
    private byte[] band = new byte[256];
    private float[] share = new float[256];
    private long class0;
    private int classes;
    /** The STEP position where the search for a preamble goes on. */
    private long search;
    private boolean closed;

    private GgWave(int payloadLength, boolean spread) {
        if (payloadLength < 1 || payloadLength > 255) {
            throw new IllegalArgumentException("Payload length must be 1 to 255: " + payloadLength);
        }
        this.payloadLength = payloadLength;
        this.spread = spread;
    }

    /** Prepares the tone tables; the modem is plain Java, so it is always there. */
    public static synchronized boolean loadLibrary() {
        if (waves == null) {
            float[][][] w = new float[2][TONES][SYMBOL];
            double[][] c = new double[2][TONES];
            for (int b = 0; b < 2; b++) {
                for (int t = 0; t < TONES; t++) {
                    double omega = 2 * Math.PI * frequency(b, t) / SAMPLE_RATE;
                    c[b][t] = 2 * Math.cos(omega);
                    for (int i = 0; i < SYMBOL; i++) {
                        w[b][t][i] = (float) Math.sin(omega * i);
                    }
                }
            }
            coefficients = c;
            waves = w;
        }
        return true;
    }

    private static int frequency(int band, int tone) {
        return BAND_BASE_HZ[band] + TONE_SPACING_HZ * tone;
    }

    public static int samplesPerFrame() {
        return FRAME_SAMPLES;
    }

    public static GgWave create(int payloadLength) {
        return create(payloadLength, false);
    }

    /** A modem for messages of up to payloadLength bytes; spread ones whiten their bytes. */
    public static GgWave create(int payloadLength, boolean spread) {
        loadLibrary();
        return new GgWave(payloadLength, spread);
    }

    /** The message as 48 kHz samples at half volume. */
    public short[] encode(boolean audible, byte[] data) {
        return encode(data, DEFAULT_VOLUME, audible);
    }

    /** The message as 48 kHz samples; volume runs from 0 to 100. No message gives no samples. */
    public short[] encode(byte[] data, int volume, boolean audible) {
        checkOpen();
        if (data == null) {
            return null;
        }
        if (data.length > payloadLength) {
            throw new IllegalArgumentException("At most " + payloadLength + " bytes, not "
                    + data.length);
        }
        byte[] frame = new byte[data.length + 4];
        frame[0] = (byte) payloadLength;
        frame[1] = (byte) data.length;
        System.arraycopy(data, 0, frame, 2, data.length);
        int crc = crc16(frame, data.length + 2);
        frame[data.length + 2] = (byte) (crc >> 8);
        frame[data.length + 3] = (byte) crc;
        whiten(frame);
        int b = audible ? 0 : 1;
        float amplitude = 32767f * 0.9f * Math.max(0, Math.min(100, volume)) / 100f;
        short[] out = new short[(PREAMBLE + frame.length * 2) * SYMBOL];
        int at = 0;
        for (int i = 0; i < PREAMBLE; i++) {
            at = put(out, at, b, i % 2 == 0 ? MARK_A : MARK_B, amplitude);
        }
        for (byte value : frame) {
            at = put(out, at, b, (value >> 4) & 0x0F, amplitude);
            at = put(out, at, b, value & 0x0F, amplitude);
        }
        return out;
    }

    private static int put(short[] out, int at, int band, int tone, float amplitude) {
        float[] wave = waves[band][tone];
        for (int i = 0; i < SYMBOL; i++) {
            out[at + i] = (short) Math.round(wave[i] * amplitude);
        }
        return at + SYMBOL;
    }

    /**
     * Takes the next count microphone samples; returns the data of a message that they complete,
     * or null. Later calls return any further messages completed at the same time.
     */
    public byte[] decode(short[] pcm, int count) {
        checkOpen();
        append(pcm, count);
        classify();
        while (scan()) {
            // Each pass takes one message or moves the search on.
        }
        trim();
        return received.poll();
    }

    private void append(short[] pcm, int count) {
        if (held + count > samples.length) {
            samples = Arrays.copyOf(samples, Math.max(samples.length * 2, held + count));
        }
        for (int i = 0; i < count; i++) {
            samples[held + i] = pcm[i];
        }
        held += count;
    }

    /** Classifies every STEP position whose whole symbol window has arrived. */
    private void classify() {
        long next = class0 + classes;
        while (next * STEP + SYMBOL <= held0 + held) {
            if (classes == tone.length) {
                tone = Arrays.copyOf(tone, classes * 2);
                band = Arrays.copyOf(band, classes * 2);
                share = Arrays.copyOf(share, classes * 2);
            }
            int offset = (int) (next * STEP - held0);
            double energy = 0;
            for (int i = 0; i < SYMBOL; i++) {
                energy += samples[offset + i] * samples[offset + i];
            }
            float best = 0;
            int bestTone = 0;
            int bestBand = 0;
            if (energy > SYMBOL) {
                for (int b = 0; b < 2; b++) {
                    for (int t = 0; t < TONES; t++) {
                        float s = (float) (power(offset, b, t) / (energy * SYMBOL / 2));
                        if (s > best) {
                            best = s;
                            bestTone = t;
                            bestBand = b;
                        }
                    }
                }
            }
            tone[classes] = (byte) bestTone;
            band[classes] = (byte) bestBand;
            share[classes] = best;
            classes++;
            next++;
        }
    }

    /** Goertzel power of a tone over the symbol window at offset in samples. */
    private double power(int offset, int b, int t) {
        double c = coefficients[b][t];
        double s1 = 0;
        double s2 = 0;
        for (int i = 0; i < SYMBOL; i++) {
            double s = samples[offset + i] + c * s1 - s2;
            s2 = s1;
            s1 = s;
        }
        return s1 * s1 + s2 * s2 - c * s1 * s2;
    }

    /** How well a preamble starting at STEP position p fits, or 0 when it does not. */
    private float preamble(long p) {
        int first = (int) (p - class0);
        int b = band[first];
        float total = 0;
        for (int k = 0; k < PREAMBLE; k++) {
            int at = first + k * (SYMBOL / STEP);
            int expected = k % 2 == 0 ? MARK_A : MARK_B;
            if (share[at] < MIN_SHARE || band[at] != b || tone[at] != expected) {
                return 0;
            }
            total += share[at];
        }
        return total;
    }

    /** Looks for the next message from the search position; false when more samples are needed. */
    private boolean scan() {
        int span = (PREAMBLE - 1) * (SYMBOL / STEP);
        while (search + 7 + span < class0 + classes) {
            if (preamble(search) == 0) {
                search++;
                continue;
            }
            // The preamble fits here; the best fit within one symbol lines up on its tones.
            long best = search;
            float bestFit = 0;
            for (long p = search; p < search + 8; p++) {
                float fit = preamble(p);
                if (fit > bestFit) {
                    bestFit = fit;
                    best = p;
                }
            }
            int b = band[(int) (best - class0)];
            long dataStart = best * STEP + (long) PREAMBLE * SYMBOL;
            byte[] head = readBytes(dataStart, 2, b);
            if (head == null) {
                return false;
            }
            byte[] plainHead = head.clone();
            whiten(plainHead);
            int length = plainHead[1] & 0xFF;
            if ((plainHead[0] & 0xFF) != payloadLength || length > payloadLength) {
                search++;
                continue;
            }
            byte[] frame = readBytes(dataStart, length + 4, b);
            if (frame == null) {
                return false;
            }
            whiten(frame);
            int crc = ((frame[length + 2] & 0xFF) << 8) | (frame[length + 3] & 0xFF);
            if (crc16(frame, length + 2) != crc) {
                search++;
                continue;
            }
            received.add(Arrays.copyOfRange(frame, 2, 2 + length));
            search = (dataStart + (long) (length + 4) * 2 * SYMBOL) / STEP;
            return true;
        }
        return false;
    }

    /** count bytes of symbols from the absolute sample start, or null before they have arrived. */
    private byte[] readBytes(long start, int count, int b) {
        if (start + (long) count * 2 * SYMBOL > held0 + held) {
            return null;
        }
        byte[] out = new byte[count];
        for (int i = 0; i < count * 2; i++) {
            int offset = (int) (start + (long) i * SYMBOL - held0);
            int bestTone = 0;
            double best = -1;
            for (int t = 0; t < DATA_TONES; t++) {
                double p = power(offset, b, t);
                if (p > best) {
                    best = p;
                    bestTone = t;
                }
            }
            out[i / 2] |= (byte) (i % 2 == 0 ? bestTone << 4 : bestTone);
        }
        return out;
    }

    /** Drops the samples and classes before the search position. */
    private void trim() {
        long keepFrom = Math.min(search, class0 + classes);
        int dropClasses = (int) (keepFrom - class0);
        if (dropClasses > 0) {
            System.arraycopy(tone, dropClasses, tone, 0, classes - dropClasses);
            System.arraycopy(band, dropClasses, band, 0, classes - dropClasses);
            System.arraycopy(share, dropClasses, share, 0, classes - dropClasses);
            classes -= dropClasses;
            class0 = keepFrom;
        }
        int dropSamples = (int) Math.min(held, keepFrom * STEP - held0);
        if (dropSamples > 0) {
            System.arraycopy(samples, dropSamples, samples, 0, held - dropSamples);
            held -= dropSamples;
            held0 += dropSamples;
        }
    }

    /** Spread modems XOR their bytes with a fixed pseudo-random sequence (its own inverse). */
    private void whiten(byte[] bytes) {
        if (!spread) {
            return;
        }
        int lfsr = 0xACE1;
        for (int i = 0; i < bytes.length; i++) {
            int mask = 0;
            for (int bit = 0; bit < 8; bit++) {
                int out = lfsr & 1;
                lfsr >>= 1;
                if (out != 0) {
                    lfsr ^= 0xB400;
                }
                mask = (mask << 1) | out;
            }
            bytes[i] ^= (byte) mask;
        }
    }

    /** CRC-16/CCITT of the first length bytes. */
    private static int crc16(byte[] bytes, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (bytes[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("GgWave is closed");
        }
    }

    @Override
    public void close() {
        closed = true;
        samples = new float[0];
        held = 0;
        received.clear();
    }
}
