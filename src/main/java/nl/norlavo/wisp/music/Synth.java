package nl.norlavo.wisp.music;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A small polyphonic synth that renders a {@link Score} to 16-bit stereo PCM, block by block.
 *
 * <p>It is deterministic: every noise source is seeded from the note it plays, so the same
 * song always sounds the same.
 */
public final class Synth {

  private static final int BLOCK = 256;

  /** A recorded take mixed in over the music; see {@link #sing}. */
  private static final record Sung(long start, float[] samples, float gain) {}

  public final int sampleRate;

  private final Score score;
  private final double[] barStart; // frame index of each bar's start
  private final long totalFrames;

  // ---- state ----
  private final List<Voice> active = new ArrayList<>();
  private final float[] dryL = new float[BLOCK];
  private final float[] dryR = new float[BLOCK];
  private final float[] send = new float[BLOCK];
  private final float[] wetL = new float[BLOCK];
  private final float[] wetR = new float[BLOCK];

  private Reverb reverb;

  private int nextNote;

  // Sung takes, sorted by start. The array is replaced whole under sungLock, so rendering
  // can read it without locking.
  private volatile Sung[] sung = new Sung[0];

  private final Object sungLock = new Object();
  private long now;
  private final boolean guitarLeads;

  private float dullL;
  private float dullR;
  private float warmL;
  private float warmR;

  /** Which of the song's notes to leave out; null means all of them. See {@link #mute}. */
  private volatile boolean[] muted;

  private float hiss;

  private float crackle;

  private Noise crackleNoise = new Noise(24301);

  // Where the last keys or guitar note started, and how many notes of that chord came before.
  private long lastKeysStart = -1;

  private int keysInChord;

  // How far back seek looks for notes that may still be sounding.
  private static final double LOOKBACK_SECONDS = 6.0;

  private final float[] tapeL = new float[2048];
  private final float[] tapeR = new float[2048];
  private float outL;
  private float outR;
  private int tapeAt;
  private final float warmth;
  private final float dull;

  /** Prepare to play {@code score} at {@code sampleRate}. */
  public Synth(Score score, int sampleRate) {
    this.score = score;
    this.sampleRate = sampleRate;

    // Whether the song has keys; the guitar's level depends on it.
    guitarLeads = score.notes.stream().anyMatch(n -> n.part == Score.Part.KEYS);

    barStart = new double[score.bars + 1];
    for (int bar = 0; bar < score.bars; bar++) {
      // A running sum, so each bar can have its own tempo; barStart[bars] is where the last bar
      // ends.
      barStart[bar + 1] = barStart[bar] + samplesPerStep(bar) * 16.0;
    }

    // Give the last note room to ring out.
    totalFrames = (long) (barStart[score.bars] + sampleRate * TAIL_SECONDS);
    reverb = new Reverb(sampleRate);
    warmth = onePole(9700, sampleRate);
    dull = onePole(3200, sampleRate);
  }

  /** The length of the whole song, in frames. */
  public long totalFrames() {
    return totalFrames;
  }

  /** How far {@link #render} has got. */
  public long position() {
    return now;
  }

  /** How long this is, in seconds. */
  public double seconds() {
    return (double) totalFrames / sampleRate;
  }

  // ---- time ----

  /** Render up to {@code out.length / 2} stereo frames; returns how many were written. */
  public int render(short[] out) {
    // An odd length leaves the last element unwritten. Once now reaches totalFrames this returns
    // 0.
    int frames = out.length / 2;
    int written = 0;

    while (written < frames && now < totalFrames) {
      // Each chunk is at most one block, what is left of out, and what is left of the song.
      int n = (int) Math.min(Math.min(BLOCK, frames - written), totalFrames - now);
      block(n);

      for (int i = 0; i < n; i++) {
        // Dry signal plus the reverb's return.
        float l = dryL[i] + wetL[i];
        float r = dryR[i] + wetR[i];

        // The needle, laid down under everything, the same on both sides.
        if (score.crackle) {
          float c = crackle();
          l += c;
          r += c;
        }

        // A gentle low-pass over the whole mix.
        warmL += warmth * (l - warmL);
        warmR += warmth * (r - warmR);
        outL = warmL;
        outR = warmR;

        // Dusty runs the finished mix through the tape.
        if (score.dusty) tape(now + i);

        // The fade goes last on the final values, or it is the effects that get cut
        // off and not the mix.
        float fade = fade(now + i);
        out[(written + i) * 2] = toPcm(outL * fade);
        out[(written + i) * 2 + 1] = toPcm(outR * fade);
      }
      now += n;
      written += n;
    }
    return written;
  }

  private static final double TAIL_SECONDS = 3.0;

  /**
   * The tape: a darkened, softly saturated copy of the mix, read back about ten
   * milliseconds late with a slow wobble in the delay.
   */
  private void tape(long frame) {
    // Only the darkened, saturated signal goes onto the tape.
    dullL += dull * (warmL - dullL);
    dullR += dull * (warmR - dullR);
    // The write comes before the read, but the read head is always hundreds of frames behind, so
    // it never reads the sample just written.
    tapeL[tapeAt] = (float) Math.tanh(dullL * 1.3) / 1.1f;
    tapeR[tapeAt] = (float) Math.tanh(dullR * 1.3) / 1.1f;

    // Where the read head sits, in frames behind the write head.
    double behind = (0.01 + 0.0015 * sin(frame * 0.67 / sampleRate)) * sampleRate;
    // With sin in turns, the delay wobbles at 0.67 Hz. At 44.1 kHz the read head sits about 441
    // frames behind, swinging ±66. The 2048-frame buffer holds the deepest point, 0.0115 ×
    // sampleRate, up to about 178 kHz.
    double at = tapeAt - behind;
    if (at < 0) at += tapeL.length;
    int i = (int) at;
    float frac = (float) (at - i);
    // Interpolation wraps to the start of the buffer when i is its last cell.
    int next = (i + 1) % tapeL.length;
    outL = tapeL[i] + frac * (tapeL[next] - tapeL[i]);
    outR = tapeR[i] + frac * (tapeR[next] - tapeR[i]);

    if (++tapeAt == tapeL.length) tapeAt = 0;
  }

  /** A fade out over the last second and a half, rather than a cut. */
  private float fade(long frame) {
    double left = (double) (totalFrames - frame) / sampleRate;
    // Falls linearly from 1 to 0 over the last 1.5 s, which is the last 66150 frames at 44.1 kHz.
    return left < TAIL_SECONDS / 2 ? (float) (left / (TAIL_SECONDS / 2)) : 1f;
  }

  private static short toPcm(float sample) {
    // 1.0 in becomes 0.95, then 0.6 + 0.4·tanh(0.875) ≈ 0.882, then 28887. The soft curve only
    // approaches 1, so the clamp is a guard.
    float s = sample * 0.95f;
    // Soft clip above 0.6 rather than a hard one — the room can push us past full level,
    // and a hard clip across a whole tail sounds like breakage rather than loudness.
    float a = Math.abs(s);
    float soft = a > 0.6f ? Math.signum(s) * (0.6f + 0.4f * (float) Math.tanh((a - 0.6f) / 0.4f)) : s;
    return (short)
        (Math.round(Math.max(-1f, Math.min(1f, soft)) * Short.MAX_VALUE) & 0xFFFF);
  }

  private float crackle() {
    // A pop starts on about 0.015 % of frames, roughly six a second at 44.1 kHz. It is 0.04 to
    // 0.12 loud and falls by 0.85 each sample.
    if (crackleNoise.next() > 0.9997f) crackle = 0.04f + 0.08f * Math.abs(crackleNoise.next());
    float out = crackle * crackleNoise.next();
    crackle *= 0.85f;
    // The hiss is noise scaled to 0.004 and smoothed with a coefficient of 0.1. The order of noise
    // draws fixes the whole pattern for the seed.
    return out + (hiss += 0.1f * (0.004f * crackleNoise.next() - hiss));
  }

  // Four steps to a beat.
  private double samplesPerStep(int bar) {
    // A step is a sixteenth note. At 120 bpm and 44.1 kHz it is 44100 × 15 / 120 = 5512.5 frames,
    // so a 16-step bar is 88200.
    return sampleRate * 15.0 / score.bpmAt(bar);
  }

  private double frame(double step) {
    // The bar is clamped, so steps past the last bar run on at that bar's tempo and negative steps
    // at the first bar's. Fractional steps are allowed, for swing and for note ends.
    int bar = Math.max(0, Math.min(score.bars - 1, (int) Math.floor(step / 16.0)));
    return barStart[bar] + (step - bar * 16) * samplesPerStep(bar);
  }

  // ---- voices ----

  /**
   * When a note starts. Swing delays the off-beat eighths, or, without swingEighths, the
   * off-beat sixteenths.
   */
  private long startFrame(int step) {
    boolean off = score.swingEighths ? step % 4 == 2 : step % 2 == 1;
    // Swing is a percentage of a step: with swing 30 an off-beat lands 0.3 of a step late.
    return Math.round(frame(off ? step + score.swing / 100.0 : step));
  }

  private Voice start(Score.Note note, long notesAt, int index) {
    // A band does not land its chords on one sample: each further keys or guitar note
    // starting at the same moment comes a few milliseconds later, like a strum.
    if (note.part == Score.Part.KEYS || note.part == Score.Part.GUITAR) {
      // Keys and guitar notes are counted together, and notes of other parts in between do not
      // reset the count; only a keys or guitar note at a different start frame does. At 44.1 kHz
      // the third guitar note of a chord starts 2 × 0.012 × 44100 ≈ 1058 frames late.
      keysInChord = notesAt == lastKeysStart ? keysInChord + 1 : 0;
      lastKeysStart = notesAt;
      double strum = note.part == Score.Part.GUITAR ? 0.012 : 0.006;
      notesAt += Math.round(keysInChord * strum * sampleRate);
    }

    // The length comes from the unstrummed step, so a strummed note keeps its full length and is
    // released that much later too.
    long length = Math.round(frame(note.step + note.length) - frame(note.step));
    return voice(note, notesAt, length, index);
  }

  /** How long a voice rings past the point where its note is released. */
  private static double ringsOn(Score.Part part) {
    // Used only by seek. Parts not listed get 1.5 s.
    return switch (part) {
      case KICK, PUNCH_KICK -> 2.0;
      case SNARE, CRACK -> 2.0;
      case OPEN_HAT, RIDE -> 2.0;
      case VIBES -> 2.0;
      case GUITAR, CRASH -> 4.0;
      case PAD, SAW_PAD -> 5.0;
      default -> 1.5;
    };
  }

  /**
   * Start playing at {@code frame} rather than the beginning.
   *
   * <p>Everything is rebuilt from nothing: cheap, and impossible to leave subtly
   * different from what the song actually is. A note already playing when we land is
   * not simply gone — we go back a little and find whatever is still sounding, so the
   * drone does not drop out and the drums do not stutter in.
   */
  public void seek(long frame) {
    long to = Math.max(0, Math.min(totalFrames, frame));

    active.clear();
    // A fresh reverb and a cleared tape mean the room's tail from before the seek is not heard;
    // only the voices are rebuilt.
    reverb = new Reverb(sampleRate);
    // After a seek the crackle starts over from its seed, not from where continuous play would
    // have it.
    crackleNoise = new Noise(24301);
    // The strum state is rebuilt by calling start() again below in note order, so chords inside
    // the lookback get the same offsets they get in continuous play.
    lastKeysStart = -1;
    keysInChord = 0;
    dullL = dullR = warmL = warmR = hiss = crackle = 0f;
    java.util.Arrays.fill(tapeL, 0f);
    java.util.Arrays.fill(tapeR, 0f);
    tapeAt = 0;

    now = to;

    // Anything that started longer ago than this is already finished.
    long lookback = now - (long) (LOOKBACK_SECONDS * sampleRate);
    nextNote = 0;
    boolean[] off = muted;
    while (nextNote < score.notes.size()) {
      Score.Note note = score.notes.get(nextNote);
      long at = startFrame(note.step);
      // This leaves nextNote at the first note starting at or after the target, which is where
      // block() carries on.
      if (at >= to) break;
      if (at >= lookback && frame(note.step + note.length) + ringsOn(note.part) * sampleRate > to) {
        if (off == null || !off[nextNote]) {
          Voice voice = start(note, at, nextNote);
          boolean alive = true;
          // Each surviving voice is stepped silently from its start up to the target, so its
          // phases and envelopes are where playback would have left them. This can cost up to six
          // seconds of stepping per voice.
          for (long i = voice.start; i < to && alive; i++) alive = voice.step();
          if (alive) active.add(voice);
        }
      }
      nextNote++;
    }
  }

  /** Leave out the notes at the given indices; null plays them all. */
  public void mute(int[] indices) {
    if (indices == null) {
      muted = null;
      return;
    }
    boolean[] off = new boolean[score.notes.size()];
    // Indices outside the song are ignored, and duplicates do no harm. The array is swapped in
    // whole, and block and seek read it once per call. A mute only applies when a note would
    // start, so a voice already sounding plays on.
    for (int i : indices) if (i >= 0 && i < off.length) off[i] = true;
    muted = off;
  }

  // ---- singing ----

  /**
   * Lay a recorded take in over the music, lined up with note {@code index}; the first
   * {@code offsetFrames} of the take come before the note.
   *
   * <p>The take is brought to a fixed loudness, scaled a little by the note's velocity.
   */
  public void sing(int index, float[] audio, int offsetFrames) {
    Score.Note note = score.notes.get(index);

    double sum = 0;
    int n = 0;
    // Only samples above 1e-4 count, so silence around the take does not lower the average and
    // push the level up. Empty or all-silent audio gives a gain of 0.
    for (float s : audio) {
      if (Math.abs(s) > 1e-4f) {
        sum += s * s;
        n++;
      }
    }

    // Quiet enough to sit behind the track, and a little louder for louder notes.
    float level =
        n == 0 ? 0 : (float) (0.16 / Math.sqrt(sum / n) * (0.55 + note.velocity * 0.45 / 127.0));

    // An RMS of 0.2 at velocity 127 gives 0.16 / 0.2 × 1.0 = 0.8; at velocity 0 the factor is
    // 0.55. The take begins offsetFrames before the note's swung start and may begin before frame
    // 0. The audio array is held, not copied.
    Sung take = new Sung(startFrame(note.step) - offsetFrames, audio, level);
    synchronized (sungLock) {
      Sung[] old = sung;
      Sung[] grown = java.util.Arrays.copyOf(old, old.length + 1);
      int at = grown.length - 1;
      // An insertion step keeps the takes sorted by start, with a new take placed after others
      // that start at the same frame.
      while (at > 0 && grown[at - 1].start > take.start) {
        grown[at] = grown[at - 1];
        at--;
      }
      grown[at] = take;
      // Readers only ever see a complete array, built aside and published by this one volatile
      // write.
      sung = grown;
    }
  }

  /** Take the sung parts out again. */
  public void clearSinging() {
    synchronized (sungLock) {
      sung = new Sung[0];
    }
  }

  private void addSinging(int n) {
    // Read once, so a take added mid-block is first heard in the next block.
    Sung[] takes = sung;
    long end = now + n;
    for (Sung take : takes) {
      // The takes are sorted by start, so once one begins after this block, no later one can play
      // in it.
      if (take.start >= end) break;
      long tail = take.start + take.samples.length;
      if (tail <= now) continue;

      int from = (int) Math.max(0, take.start - now);
      int to = (int) Math.min(n, tail - now);
      for (int i = from; i < to; i++) {
        float s = take.samples[(int) (now + i - take.start)] * take.gain;
        // 0.7071 to each side places the take in the centre at the same level as a centred voice.
        dryL[i] += s * 0.7071f;
        dryR[i] += s * 0.7071f;
        // A small send, so it sits in the same room as everything else rather than
        // outside it.
        send[i] += s * 0.45f;
      }
    }
  }

  private void block(int n) {
    long blockEnd = now + n;

    boolean[] off = muted;
    while (nextNote < score.notes.size()) {
      Score.Note note = score.notes.get(nextNote);
      long at = startFrame(note.step);
      // This loop and the one in seek both stop at the first note that starts at or after the
      // boundary, so score.notes has to be in order of start frame. A note out of order is only
      // reached after the one before it, and is then played late from its own first sample.
      if (at >= blockEnd) break;
      if (off == null || !off[nextNote]) active.add(start(note, at, nextNote));
      nextNote++;
    }

    java.util.Arrays.fill(dryL, 0, n, 0f);
    java.util.Arrays.fill(dryR, 0, n, 0f);
    java.util.Arrays.fill(send, 0, n, 0f);

    Iterator<Voice> it = active.iterator();
    while (it.hasNext()) {
      Voice voice = it.next();
      // A voice started in an earlier block gets 0 here. A voice whose strum offset puts its start
      // beyond this block gets a value of n or more, makes no sound, and stays in the list until
      // its own block.
      int from = (int) Math.max(0, voice.start - now);
      boolean alive = true;
      for (int i = from; i < n && alive; i++) {
        alive = voice.step();
        dryL[i] += voice.left;
        dryR[i] += voice.right;
        send[i] += (voice.left + voice.right) * voice.send;
      }
      if (!alive) it.remove();
    }

    // Singing writes into send, so it has to come after the voices and before the reverb reads
    // send for this block.
    addSinging(n);
    // process overwrites wetL and wetR for the first n frames, so they are never cleared.
    reverb.process(send, wetL, wetR, n);
  }

  // Build the voice that plays a note.
  private Voice voice(Score.Note note, long at, long length, int index) {
    float vel = note.velocity / 127f;
    // 69 maps to 440 Hz, and each step of 12 doubles the frequency; pitch 60 gives about 261.6 Hz.
    double freq = Math.pow(2, (note.pitch - 69) / 12.0) * 440.0;
    // The multiplier is odd, so different note indices give different seeds, and the + 1 keeps
    // note 0 off a zero seed.
    long seed = 0x9E3779B97F4A7C15L * (index + 1);

    return switch (note.part) {
      case PAD -> new Pad(at, length, vel, freq);
      case GUITAR -> new Guitar(at, length, vel, freq, seed);
      case KICK -> new Kick(at, vel, seed);
      case SNARE -> new Snare(at, vel, seed);
      case HAT -> new Hat(at, vel, seed, 0.022, 0.4);
      case OPEN_HAT -> new Hat(at, vel, seed, 0.16, 0.6);
      case SUB -> new Sub(at, length, vel, freq);
      case REESE -> new Reese(at, length, vel, freq);
      case STAB -> new Stab(at, length, vel, freq);
      case CRASH -> new Crash(at, vel, seed);
      case RIDE -> new Ride(at, vel, seed);
      case VIOLIN -> new Violin(at, length, vel, freq, seed);
      case SHAKER -> new Shaker(at, vel, seed);
      case RIM -> new Rim(at, vel, seed);
      case PUNCH_KICK -> new PunchKick(at, vel, seed);
      case CRACK -> new Crack(at, vel, seed);
      case VIBES -> new Vibes(at, length, vel, freq);
      case SAW_PAD -> new SawPad(at, length, vel, freq);
      case PALM_MUTE -> new PowerChord(at, length, vel, freq, true);
      case POWER_CHORD -> new PowerChord(at, length, vel, freq, false);
      case LEAD_GUITAR -> new LeadGuitar(at, length, vel, freq);
      case ROCK_BASS -> new RockBass(at, length, vel, freq);
      case ACCORDION -> new Accordion(at, length, vel, freq);
      case CHIP_LEAD -> new ChipPulse(at, length, vel, freq, 0.25, true);
      case CHIP_ARP -> new ChipPulse(at, length, vel, freq, 0.125, false);
      case CHIP_BASS -> new ChipBass(at, length, vel, freq);
      case CHIP_KICK -> new ChipKick(at, vel);
      case CHIP_SNARE -> new ChipNoise(at, vel, seed, 4, 0.08, 0.32f);
      case CHIP_HAT -> new ChipNoise(at, vel, seed, 1, 0.02, 0.16f);
      case BIG_SNARE -> new BigSnare(at, vel, seed);
      case SYNTH_BASS -> new SynthBass(at, length, vel, freq);
      case SYNTH_LEAD -> new SynthLead(at, length, vel, freq);
      case SYNTH_PLUCK -> new SynthPluck(at, length, vel, freq);
      case GUIRO -> new Guiro(at, length, vel, seed);
      case CONGA -> new Conga(at, vel, note.pitch, seed);
      case FLUTE -> new Flute(at, length, vel, freq, seed);
      case CLAP -> new Clap(at, vel, seed);
      case EIGHT_OH_EIGHT -> new EightOhEight(at, length, vel, freq);
      case BASS -> new Bass(at, length, vel, freq);
      case WOBBLE -> new Wobble(at, length, vel, freq);
      case RISER -> new Riser(at, length, vel, seed);
      case KEYS -> new Keys(at, length, vel, freq);
    };
  }

  // -- wavetables --------------------------------------------------------------------------

  // A sum of harmonics with amplitudes falling as n^-1.3, normalised by the sum of those
  // amplitudes.
  private static final int TABLE = 4096;
  /**
   * A single harmonic, which is a plain sine.
   */
  private static final float[] SINE = table(1);

  /** The first {@code harmonics} harmonics over one cycle, plus a guard sample. */
  private static float[] table(int harmonics) {
    // The extra sample at index TABLE repeats the start of the cycle, so interpolation never has
    // to wrap.
    float[] out = new float[TABLE + 1];

    double peak = 0;
    // Dividing by the sum of the amplitudes keeps every sample within ±1 however many harmonics
    // there are. For seven harmonics the sum is about 2.11.
    for (int h = 1; h <= harmonics; h++) peak += Math.pow(h, -1.3);

    for (int i = 0; i <= TABLE; i++) {
      double angle = 2 * Math.PI * i / TABLE;
      double sum = 0;
      for (int h = 1; h <= harmonics; h++) {
        sum += Math.pow(h, -1.3) * Math.sin(h * angle);
      }
      out[i] = (float) (sum / peak);
    }
    return out;
  }

  private static final float[] PAD_WAVE = table(7);

  /** Pad: a seven-harmonic wavetable, detuned left and right, with a slow swell. */
  private final class Pad extends Tone {
    /**
     * Each side has its own phase, and its own low-pass at 2500 Hz over the same table.
     */
    private final float cut = onePole(2500, sampleRate);
    private final double incL;
    private final double incR;
    private double phaseL;
    private double phaseR;
    private float smoothL;
    private float smoothR;

    Pad(long at, long length, float vel, double freq) {
      super(at, length, 0.9, 30, 0.6);
      this.gain = 0.15f * vel;
      this.send = 0.5f;

      // About seven cents either side.
      incL = Math.pow(2, -0.005833333333333334) * freq / sampleRate;
      incR = Math.pow(2, 0.005833333333333334) * freq / sampleRate;
    }

    // Writes left and right itself rather than panning a mono signal.
    @Override
    boolean step() {
      float env = envelope();
      elapsed++;
      if (Float.isNaN(env)) {
        left = right = 0f;
        return false;
      }

      phaseL += incL;
      phaseR += incR;
      smoothL += cut * (wave(PAD_WAVE, phaseL) - smoothL);
      smoothR += cut * (wave(PAD_WAVE, phaseR) - smoothR);
      left = smoothL * env * gain;
      right = smoothR * env * gain;
      return true;
    }

    @Override
    float mono() {
      // Never reached while step is overridden. If the override went, this NaN would end the voice
      // on its first frame.
      return Float.NaN;
    }
  }

  // -- primitives --------------------------------------------------------------------------

  /** One voice, from the note it plays to the frame it has gone quiet. */
  private abstract class Voice {
    final long start;
    long elapsed;
    /**
     * This frame's output, valid right after step returns; the block mixer reads it at once.
     */
    float left;
    float right;
    float gain;
    float send;

    // 0 is hard left, 1 hard right.
    float pan = 0.5f;

    Voice(long start) {
      this.start = start;
    }

    /** Seconds since it began. */
    double seconds() {
      // elapsed counts frames stepped, and voices are only stepped from their own start, so it is
      // also frames since the start. mono sees it before the increment, so the first call reads 0.
      return (double) elapsed / sampleRate;
    }

    /** Returns false when there is nothing left to hear. */
    boolean step() {
      float v = mono();
      elapsed++;

      // NaN is this class's finished signal; voices that never finish would accumulate
      // until the CPU has nothing better to do.
      if (Float.isNaN(v)) {
        // The block mixer still adds left and right for the frame on which a voice reports it is
        // finished. They must be zeroed here, or that voice's previous sample would be mixed in a
        // second time.
        left = right = 0f;
        return false;
      }

      v *= gain;
      // Pan 0.5 gives 0.7071 to each side. Pan 0 gives about 1.41 on the left and nothing on the
      // right. At the hats' 0.62 it is 0.54 left and 0.88 right.
      left = v * (2 * (1 - pan)) * 0.7071f;
      right = v * (2 * pan) * 0.7071f;
      return true;
    }

    /**
     * NaN once finished; otherwise a sample before gain and pan.
     */
    abstract float mono();
  }

  private abstract class Tone extends Voice {
    final long length;
    final float attack;
    final float feedback;
    final float decay;
    float level = 1f;
    float decayed = 1f;

    Tone(long start, long length, double attack, double feedback, double release) {
      super(start);
      this.length = length;
      // Attack in frames, at least one, so the ramp in envelope() never divides by zero.
      this.attack = (float) Math.max(1, attack * sampleRate);
      this.feedback = decay(feedback, sampleRate);
      this.decay = decay(release, sampleRate);
    }

    /** The current amplitude, or NaN once the note has been released and gone quiet. */
    float envelope() {
      // level falls all the time with the feedback time constant, but only the release in decayed
      // can end the note. At 30 s the level barely moves, so the note holds.
      level *= feedback;
      // The note ends once the release is below 5e-4, about 7.6 time constants after length. For a
      // 0.03 s release that is about 0.23 s.
      if (elapsed >= length && (decayed *= decay) < 5e-4f) return Float.NaN;
      return Math.min(1f, elapsed / attack) * level * decayed;
    }
  }

  /** Sub bass: a sine with a little second harmonic. */
  private final class Sub extends Tone {
    private final double increment;
    private double phase;

    Sub(long start, long length, float vel, double freq) {
      super(start, length, 0.004, 30, 0.03);
      gain = 0.3f * vel;
      increment = freq / sampleRate;
    }

    @Override
    float mono() {
      float env = envelope();
      if (Float.isNaN(env)) return env;

      phase += increment;
      float drone = sin(phase) + 0.15f * sin(phase * 2);
      return drone * env;
    }
  }

  private final class Reese extends Tone {
    private final double incA, incB, sweep;
    private final Sweep filter = new Sweep();
    private double phaseA, phaseB;

    Reese(long start, long length, float vel, double freq) {
      super(start, length, 0.01, 30, 0.08);
      gain = 0.3f * vel;
      send = 0.04f;
      // The "reese" is two saws detuned against each other; the beating between them is
      // the movement.
      incA = Math.pow(2, 0.01) * freq / sampleRate;
      // 2^0.01 is 12 cents, so the two saws are 24 cents apart.
      incB = Math.pow(2, -0.01) * freq / sampleRate;
      sweep = 0.25 / sampleRate;
    }

    @Override
    float mono() {
      float env = envelope();
      if (Float.isNaN(env)) return env;

      phaseA += incA;
      phaseB += incB;
      float addend = (saw(phaseA, incA) + saw(phaseB, incB)) * 0.5f;

      // Let the filter breathe: a static cutoff makes the detuning sound like clipping
      // rather than movement.
      double cutoff = 650 + 300 * sin((start + elapsed) * sweep);
      // The cutoff swings from 350 to 950 Hz at 0.25 Hz on song time, so overlapping reese notes
      // move together.
      float tone = filter.lowPass(addend, coefficient(cutoff), 0.7f);

      return (float) Math.tanh(tone * 2) * env;
    }
  }

  private final class Wobble extends Tone {
    private final double increment;
    private final float open;
    private final Sweep filter = new Sweep();
    private double phaseA, phaseB;

    Wobble(long start, long length, float vel, double freq) {
      super(start, length, 0.003, 30, 0.03);
      // The gain is fixed at 0.3; velocity only sets how far the filter opens, 500 to 3500 Hz
      // above 110.
      gain = 0.3f;
      send = 0.05f;
      increment = freq / sampleRate;
      open = 500 + 3000 * vel;
    }

    @Override
    float mono() {
      float env = envelope();
      if (Float.isNaN(env)) return env;

      phaseA += increment;
      phaseB += increment * 1.005;

      float addend = saw(phaseA, increment) + square(phaseA, increment) + 0.6f * saw(phaseB, increment);

      // length is taken as at least 1, so there is no division by zero.
      double progress = Math.min(1, elapsed / (double) Math.max(1, length));
      // progress / 2 runs over half a turn, so the filter is widest mid-note and closed again at
      // the end.
      float tone = sin(progress / 2);
      double cutoff = 110 + open * tone * tone;

      // Less damping than the reese, so more resonant.
      return (float) Math.tanh(filter.lowPass(addend * 0.4f, coefficient(cutoff), 0.35f) * 2.5)
          * env;
    }
  }

  private final class Hat extends Voice {
    private final float decay;
    private final float cut = onePole(6400, sampleRate);
    private final Noise noise;
    private final double maxSeconds;
    private float level = 1f;
    private float lp1, lp2;

    Hat(long start, float vel, long seed, double decaySeconds, double max) {
      super(start);
      gain = 0.45f * vel;
      // Hats sit to the right of kick and snare.
      pan = 0.62f;
      send = 0.08f;
      noise = new Noise(seed);
      decay = Synth.decay(decaySeconds, sampleRate);
      maxSeconds = max;
    }

    @Override
    float mono() {
      if (seconds() > maxSeconds) return Float.NaN;
      level *= decay;

      // Noise minus its own low-pass, twice over: a steep high-pass.
      float n = noise.next();
      // Each stage subtracts a 6400 Hz low-pass, so this is two high-pass stages in a row.
      lp1 += cut * (n - lp1);
      float high = n - lp1;
      lp2 += cut * (high - lp2);
      return (high - lp2) * 1.8f * level;
    }
  }

  private final class Snare extends Voice {
    private final Noise noise;
    private final Svf filter = new Svf(3000, 0.8, sampleRate);
    private final float bodyDecay = decay(0.04, sampleRate);
    private final float noiseDecay = decay(0.11, sampleRate);
    private float bodyLevel = 1f;
    private float noiseLevel = 1f;
    private double phase;

    Snare(long start, float vel, long seed) {
      super(start);
      gain = 0.55f * vel;
      // Snare and kick sit close together, marginally left of the hats.
      pan = 0.45f;
      send = 0.25f;
      noise = new Noise(seed);
    }

    @Override
    float mono() {
      double t = seconds();
      if (t > 0.45) return Float.NaN;
      noiseLevel *= noiseDecay;
      bodyLevel *= bodyDecay;
      phase += 185.0 / sampleRate;
      // One tuned drumhead mode plus band-passed noise for the snares themselves.
      float body = sin(phase) * 0.4f * bodyLevel;
      return (filter.band(noise.next()) * 1.4f * noiseLevel + body)
          * (float) Math.min(1, t / 0.004);
    }
  }

  // -- helpers -----------------------------------------------------------------------------

  /** One-pole low-pass coefficient for a cutoff in Hz. */
  private static float onePole(double hz, int sampleRate) {
    // Each sample moves this fraction of the way to the input; 2500 Hz at 44.1 kHz gives about
    // 0.30.
    return (float) (1.0 - Math.exp(hz * -2 * Math.PI / sampleRate));
  }

  /** Per-sample multiplier for an exponential decay with a time constant in seconds. */
  private static float decay(double seconds, int sampleRate) {
    // After the given time the level has fallen to 1/e, about 0.37. At 44.1 kHz, 0.25 s gives
    // exp(−1/11025) ≈ 0.999909.
    return (float) Math.exp(-1.0 / (seconds * sampleRate));
  }

  /** State-variable filter coefficient for a cutoff, capped at a seventh of the sample rate. */
  private float coefficient(double hz) {
    // hz / (2·sampleRate) turns is π·hz / sampleRate radians, giving 2·sin(π·fc/fs). The cap at a
    // seventh of the rate holds the coefficient under 2·sin(π/7), about 0.87.
    return sin(Math.min(hz, sampleRate / 7.0) / (sampleRate * 2.0)) * 2.0f;
  }

  // -- oscillators and noise ---------------------------------------------------------------

  private static float sin(double phase) {
    // Phase is in turns, not radians: 0.25 is the peak and 1.0 a full cycle. Every oscillator, LFO
    // and filter coefficient in this class relies on that.
    return wave(SINE, phase);
  }

  /** Read a table at {@code phase} turns, wrapping either direction. */
  private static float wave(float[] table, double phase) {
    // phase − floor(phase) lies in [0, 1), so i is at most 4095 and i + 1 at most 4096, the guard
    // sample. Negative phases wrap the same way.
    double at = (phase - Math.floor(phase)) * TABLE;
    int i = (int) at;
    float frac = (float) (at - i);
    return table[i] + frac * (table[i + 1] - table[i]);
  }

  /** Band-limited saw: a naive ramp with the step smoothed by a polyBLEP. */
  private static float saw(double phase, double increment) {
    double t = phase - Math.floor(phase);
    float v = (float) (2 * t - 1);
    // The step itself has to be smoothed or it arrives as broadband noise.
    return v - blep(t, increment);
  }

  /** Polynomial band-limited step: the residual at the discontinuity, spread over the samples either side. */
  private static float blep(double t, double inc) {
    // Assumes the increment is under 0.5, a frequency under half the sample rate; otherwise the
    // two correction windows overlap.
    if (t < inc) {
      t /= inc;
      return (float) (t + t - t * t - 1);
    }
    if (t > 1 - inc) {
      t = (t - 1) / inc;
      return (float) (t * t + t + t + 1);
    }
    return 0f;
  }

  private static float square(double phase, double increment) {
    // Two saws half a cycle apart subtract to a square, and the factor of a half keeps it within
    // ±1.
    return (saw(phase, increment) - saw(phase + 0.5, increment)) * 0.5f;
  }

  private static final class Noise {
    private long s;

    Noise(long seed) {
      // Under xorshift a zero state stays zero forever, so seed 0 becomes 1.
      s = seed == 0 ? 1 : seed;
    }

    /** xorshift64; returns -1 to +1. */
    float next() {
      s ^= s << 13;
      s ^= s >>> 7;
      s ^= s << 17;
      // The top 24 bits over 2^23 give values from −1 up to just under +1, spread evenly.
      return (s >>> 40) / 8_388_608f - 1f;
    }
  }

  private final class Guitar extends Voice {
    // A Karplus-Strong string: a delay line tuned to the pitch, averaging neighbouring
    // samples on each pass so the energy leaks away the way a string's does.
    private final float[] line;
    private final double delay;
    private final float dampen;
    private final float releaseFade;

    private final long length;
    private int write;
    private float previous;
    private float release = 1f;

    Guitar(long start, long length, float vel, double freq, long seed) {
      super(start);
      this.length = length;
      // guitarLeads is true when the song has keys; the guitar then plays at 1.3 × velocity,
      // otherwise at 0.5.
      gain = (guitarLeads ? 1.3f : 0.5f) * vel;
      // Slightly left of centre.
      pan = 0.4f;
      send = 0.3f;
      releaseFade = decay(0.08, sampleRate);

      // Keep the fraction rather than rounding the length down, or every note lands
      // a few cents the wrong way.
      delay = sampleRate / freq - 0.5;
      // Two spare cells keep the fractional read and its next tap inside the line; 400.41 gives
      // 402.
      line = new float[(int) delay + 2];

      // The line starts as smoothed noise; softer notes are smoothed more, so they
      // sound duller.
      Noise n = new Noise(seed);
      float strike = 0.3f + 0.5f * vel;
      float smoothed = 0;
      for (int i = 0; i < line.length; i++) {
        smoothed += strike * (n.next() - smoothed);
        line[i] = smoothed;
      }
      // The average of two samples times 0.996 in the loop, so each pass loses a little level on
      // top of the averaging.
      dampen = 0.498f;
    }

    @Override
    float mono() {
      if (elapsed >= length && (release *= releaseFade) < 5e-4f) return Float.NaN;
      // A hard stop at four seconds whatever the note's length; ringsOn gives GUITAR four seconds
      // as well.
      if (seconds() > 4) return Float.NaN;

      // Read between two taps rather than rounding the loop down, or the pitch we
      // tune to is the pitch we don't get.
      double at = write - delay;
      if (at < 0) at += line.length;
      int i = (int) at;
      float out = line[i] + (float) (at - i) * (line[(i + 1) % line.length] - line[i]);
      line[write] = (previous + out) * dampen;
      previous = out;
      if (++write == line.length) write = 0;
      return out * release;
    }
  }

  private final class Flute extends Tone {
    private final double increment;
    private final Noise breath;
    private final Svf breathFilter;
    private double phase;

    Flute(long start, long length, float vel, double freq, long seed) {
      super(start, length, 0.06, 6, 0.08);
      gain = 0.18f * vel;
      pan = 0.42f;
      send = 0.45f;
      increment = freq / sampleRate;
      breath = new Noise(seed);
      // Breath follows the note, so the hiss stays part of the tone rather than sitting
      // above it.
      breathFilter = new Svf(2 * freq, 2.0, sampleRate);
    }

    @Override
    float mono() {
      float env = envelope();
      if (Float.isNaN(env)) return env;

      double t = seconds();
      // Vibrato of ±0.4 % at 5 Hz, fading in between 0.25 and 0.55 s.
      double vibrato = 0.004 * Math.min(1.0, Math.max(0.0, (t - 0.25) / 0.3)) * sin(t * 5.0);
      phase += increment * (1 + vibrato);

      // Fundamental, a quiet second and third harmonic, and breath.
      float addend = sin(phase) + 0.12f * sin(2 * phase) + 0.04f * sin(3 * phase)
          + breathFilter.band(breath.next()) * 0.08f;

      return addend * env;
    }
  }

  private final class LeadGuitar extends Tone {
    private final float pick = onePole(3000, sampleRate);
    private final float cab = onePole(3500, sampleRate);
    private final double increment;
    private double phaseA;
    private double phaseB = 0.4; // starts out of phase with the first saw
    private float picked;
    private float c1, c2;

    LeadGuitar(long start, long length, float vel, double freq) {
      super(start, length, 0.004, 2.5, 0.08);
      gain = 0.17f * (0.6f + 0.4f * vel);
      pan = 0.55f;
      send = 0.25f;
      increment = freq / sampleRate;
    }

    @Override
    float mono() {
      float env = envelope();
      if (Float.isNaN(env)) return env;

      double t = seconds();
      // Vibrato arrives late, after the note has settled.
      double vibrato = 0.005 * Math.min(1.0, Math.max(0.0, (t - 0.18) / 0.2)) * sin(t * 5.5);
      double inc = increment * (1 + vibrato);

      // ±0.23 % is about ±4 cents.
      phaseA += inc * 1.0023;
      phaseB += inc * 0.9977;

      float addend = (saw(phaseA, inc) + saw(phaseB, inc)) * 0.5f;

      // Pick filter, heavy drive, then a two-pole cab.
      picked += pick * (addend - picked);
      float d = (float) Math.tanh(picked * 6);
      c1 += cab * (d - c1);
      c2 += cab * (c1 - c2);
      return c2 * env;
    }
  }

  private final class Vibes extends Tone {
    private final double increment;
    private final double motor;
    private final float indexDecay = decay(0.15, sampleRate);
    private float index = 1f;
    private double phase;

    Vibes(long start, long length, float vel, double freq) {
      super(start, length, 0.002, 1.0, 0.25);
      gain = 0.2f * vel;
      pan = 0.6f;
      send = 0.4f;
      increment = freq / sampleRate;
      // The motor runs on elapsed, so each note starts its own cycle; the chop takes up to 25 %
      // off the level.
      motor = 5.0 / sampleRate;
    }

    @Override
    float mono() {
      float env = envelope();
      if (Float.isNaN(env)) return env;

      // The bell arrives as a burst of modulation that closes in a few hundred
      // milliseconds, leaving a pure tone behind.
      phase += increment;
      index *= indexDecay;
      // Dividing by TAU turns a modulation depth in radians into the turns sin takes. The depth
      // starts at 1.2 radians and falls with a 0.15 s time constant.
      float tone = sin(phase + index * 1.2f / TAU * sin(phase * 4));

      // The motor turns the resonator fins five times a second.
      float chop = 0.5f + 0.5f * sin(elapsed * motor);
      return tone * env * (1f - 0.25f * chop);
    }
  }

  private static final float TAU = (float) (2 * Math.PI);

  private final class Bass extends Tone {
    private final double increment;

    private final float cut = onePole(2000, sampleRate);

    private final float pluck = decay(0.25, sampleRate);

    private double phase;
    private float smooth;
    private float plucked = 1f;

    Bass(long start, long length, float vel, double freq) {
      super(start, length, 0.006, 2.5, 0.05);

      gain = 0.42f * vel;
      send = 0.04f;
      increment = freq / sampleRate;
    }

    @Override
    float mono() {
      float env = envelope();
      if (Float.isNaN(env)) return env;

      phase += increment;
      plucked *= pluck;

      // Sine with some second and third harmonic, softened and lightly saturated.
      float f = sin(phase) + 0.45f * sin(phase * 2) + 0.2f * sin(phase * 3);
      smooth += cut * (f - smooth);

      // tanh keeps the output within ±1 before gain; plucked lifts the level from 0.6 to 1 at the
      // start.
      return (float) Math.tanh(smooth * 1.3 * env * (0.6f + 0.4f * plucked));
    }
  }

  private final class Stab extends Tone {
    private final double incrementA, incrementB;
    private final float filterDecay = decay(0.12, sampleRate);
    private final Sweep filter = new Sweep();
    private double phaseA, phaseB;
    private float brightness = 1f;

    Stab(long start, long length, float vel, double freq) {
      super(start, length, 0.002, 0.35, 0.08);
      gain = 0.09f * vel;
      send = 0.35f;
      // Two saws, each eight cents off the note.
      incrementA = freq * Math.pow(2, 0.006666666666666667) / sampleRate;
      incrementB = freq * Math.pow(2, -0.006666666666666667) / sampleRate;
    }

    @Override
    float mono() {
      float env = envelope();
      if (Float.isNaN(env)) return env;

      phaseA += incrementA;
      phaseB += incrementB;
      brightness *= filterDecay;

      float addend = (saw(phaseA, incrementA) + saw(phaseB, incrementB)) * 0.5f;

      // The filter opens as the note is struck and closes again.
      double cutoff = 300 + 3500 * brightness;
      // The cutoff starts near 3800 Hz and falls toward 300 Hz with a 0.12 s time constant.
      float tone = filter.lowPass(addend, coefficient(cutoff), 0.8f);

      return tone * env;
    }
  }

  private static final class Sweep {
    private float low, band;

    float lowPass(float in, float f, float q) {
      // low is updated from the previous band before band is updated. Swapping the two lines
      // changes the filter.
      low += f * band;
      band += f * (in - low - q * band);
      return low;
    }

    float bandPass(float in, float f, float q) {
      lowPass(in, f, q);
      return band;
    }
  }

  /** A state-variable filter with a fixed cutoff and damping. */
  private static final class Svf {
    private final float f;
    private final float q;
    private float low;
    private float band;
    float high;

    Svf(double hz, double resonance, int sampleRate) {
      // The cap at a sixth of the rate holds f at or below 2·sin(π/6) = 1.0.
      f = (float) (Math.sin(Math.min(hz, sampleRate / 6.0) * Math.PI / sampleRate) * 2.0);
      // Higher resonance means smaller damping q, so a narrower band that rings more.
      q = (float) (1.0 / resonance);
    }

    float band(float in) {
      low += f * band;
      // high stays readable after band() returns.
      high = in - low - q * band;
      band += f * high;
      return band;
    }

    float low(float in) {
      band(in);
      return low;
    }
  }

  private final class Guiro extends Voice {
    private final Noise noise;
    private final Svf filter = new Svf(2800, 0.6, sampleRate);
    private final double ridges;
    private final long length;

    Guiro(long start, long length, float vel, long seed) {
      super(start);
      // At most a quarter second whatever the note's length, and at least one frame.
      this.length = Math.max(1, Math.min(length, (long) (0.25 * sampleRate)));
      gain = 0.1f * vel;
      pan = 0.66f;
      send = 0.1f;
      noise = new Noise(seed);
      // 55 ridges a second.
      ridges = 55.0 / sampleRate;
    }

    @Override
    float mono() {
      // The scrape runs on for 20 ms after the note ends.
      if (elapsed >= length + sampleRate / 50) return Float.NaN;

      // Falls from 1 to 0 across each ridge, then is squared and mapped onto 0.55 to 1.0.
      double carrier = 1 - (elapsed * ridges - Math.floor(elapsed * ridges));
      // Each ridge snaps in and rings down.
      float scrape = (float) (0.55 + 0.45 * carrier * carrier);

      // A short fade in, and a fade out over those last 20 ms, so it does not click.
      float attack = (float) Math.min(1, elapsed / (sampleRate * 0.005));
      // sampleRate / 50 is integer division: 882 frames at 44.1 kHz.
      float fade =
          elapsed > length
              ? attack * (1f - (float) (elapsed - length) / (sampleRate / 50))
              : attack;

      return filter.band(noise.next()) * 1.6f * scrape * fade;
    }
  }

  private final class SynthPluck extends Tone {
    private final double increment;
    private final float brightDecay = decay(0.05, sampleRate);
    private final Sweep filter = new Sweep();
    private double phase;
    private float bright = 1f;

    SynthPluck(long start, long length, float vel, double freq) {
      super(start, length, 0.002, 0.18, 0.05);
      gain = 0.1f * vel;
      pan = 0.36f;
      send = 0.4f;
      increment = freq / sampleRate;
    }

    @Override
    float mono() {
      float env = envelope();
      if (Float.isNaN(env)) return env;

      phase += increment;
      bright *= brightDecay;

      double cutoff = 400 + 5000 * bright;
      return filter.lowPass(saw(phase, increment), coefficient(cutoff), 1.0f) * env;
    }
  }

  private final class Accordion extends Tone {
    private final double increment;
    private final float cut = onePole(3200, sampleRate);
    private double phaseA, phaseB, phaseLow;
    private float c1, c2;

    Accordion(long start, long length, float vel, double freq) {
      super(start, length, 0.025, 30, 0.05);
      gain = 0.065f * vel;
      pan = 0.4f;
      send = 0.25f;
      increment = freq / sampleRate;
    }

    // Each reed is a pulse: two saws a little under a third of a cycle apart. Two reeds
    // slightly detuned, and one an octave down.

    private float reed(double phase, double inc) {
      return saw(phase, inc) - saw(phase + 0.3, inc);
    }

    @Override
    float mono() {
      float env = envelope();
      if (Float.isNaN(env)) return env;

      phaseA += increment;
      phaseB += increment * 1.0045;
      phaseLow += increment * 0.5;

      float addend = reed(phaseA, increment)
          + reed(phaseB, increment * 1.0045)
          + 0.35f * reed(phaseLow, increment * 0.5);

      c1 += cut * (addend - c1);
      c2 += cut * (c1 - c2);
      return c2 * env;
    }
  }

  private final class RockBass extends Tone {
    private final double increment;
    private final Sweep filter = new Sweep();
    private final float brightDecay = decay(0.06, sampleRate);
    private double phase;
    private float bright = 1f;

    RockBass(long start, long length, float vel, double freq) {
      super(start, length, 0.003, 1.2, 0.04);
      gain = 0.27f * vel;
      send = 0.03f;
      increment = freq / sampleRate;
    }

    @Override
    float mono() {
      float env = envelope();
      if (Float.isNaN(env)) return env;

      phase += increment;
      bright *= brightDecay;

      // Saw plus some square, saturated.
      float addend = saw(phase, increment) + 0.5f * square(phase, increment);
      double cutoff = 600 + 2200 * bright;
      return (float) Math.tanh(filter.lowPass(addend, coefficient(cutoff), 1.2f) * 1.8) * env;
    }
  }

  private final class Violin extends Tone {
    private final double increment;
    private final Noise bow;
    private final Svf low = new Svf(300, 1.5, sampleRate);
    private final Svf mid = new Svf(1000, 1.5, sampleRate);
    private final Svf high = new Svf(2700, 2.0, sampleRate);
    private double phase;

    Violin(long start, long length, float vel, double freq, long seed) {
      // Notes shorter than 0.15 s get a 15 ms attack; longer ones get 60 ms.
      super(start, length, length < sampleRate * 0.15 ? 0.015 : 0.06, 30, 0.09);
      gain = 0.19f * (0.5f + 0.5f * vel);
      pan = 0.6f;
      send = 0.4f;
      increment = freq / sampleRate;
      bow = new Noise(seed);
    }

    @Override
    float mono() {
      float env = envelope();
      if (Float.isNaN(env)) return env;

      double t = seconds();
      // Vibrato fades in after the note has started.
      double vibrato = 0.006 * Math.min(1.0, Math.max(0.0, (t - 0.12) / 0.2)) * sin(t * 5.8);
      double inc = increment * (1 + vibrato);
      phase += inc;

      float f = saw(phase, inc) + 0.04f * bow.next();

      // Three resonant peaks stand in for the body.
      float addend = 0.8f * low.band(f) + 1.0f * mid.band(f) + 0.7f * high.band(f);
      return addend * env;
    }
  }

  private final class SynthBass extends Tone {
    private final double increment;
    private final Sweep filter = new Sweep();
    private final float brightDecay = decay(0.08, sampleRate);
    private double phaseA, phaseB;
    private float bright = 1f;

    SynthBass(long start, long length, float vel, double freq) {
      super(start, length, 0.003, 0.4, 0.04);
      gain = 0.3f * vel;
      send = 0.05f;
      increment = freq / sampleRate;
    }

    @Override
    float mono() {
      float env = envelope();
      if (Float.isNaN(env)) return env;

      phaseA += increment;
      phaseB += increment * 1.003;
      bright *= brightDecay;

      float addend = (saw(phaseA, increment) + saw(phaseB, increment)) * 0.5f;
      double cutoff = 300 + 1800 * bright;
      return filter.lowPass(addend, coefficient(cutoff), 0.8f) * env;
    }
  }

  private final class SynthLead extends Tone {
    private final double increment;
    private final float cut = onePole(4500, sampleRate);
    private double phase;
    private float c1, c2;

    SynthLead(long start, long length, float vel, double freq) {
      super(start, length, 0.01, 3.0, 0.25);
      gain = 0.2f * vel;
      send = 0.45f;
      increment = freq / sampleRate;
    }

    @Override
    float mono() {
      float env = envelope();
      if (Float.isNaN(env)) return env;

      double t = seconds();
      // Vibrato fades in after the start of the note.
      double vibrato = 0.005 * Math.min(1.0, Math.max(0.0, (t - 0.2) / 0.3)) * sin(t * 5.5);
      double inc = increment * (1 + vibrato);
      phase += inc;

      float addend = 0.6f * saw(phase, inc) + 0.4f * square(phase, inc);

      // Two poles are a 12dB/oct slope.
      c1 += cut * (addend - c1);
      c2 += cut * (c1 - c2);
      return c2 * env;
    }
  }

  /** Electric piano: FM with a decaying index, in one of three tones chosen by the score. */
  private final class Keys extends Tone {
    private final double increment;
    private final float brightness;
    private final float floor;
    private final float panDepth;
    private final float tremolo;
    private final float drive;
    private final float indexDecay;
    private final double wobbleRate;
    private double phase;
    private float index = 1f;

    Keys(long start, long length, float vel, double freq) {
      super(
          start,
          length,
          0.003,
          switch (score.keysTone) {
            case 1 -> 1.0;
            case 2 -> 2.0;
            default -> 1.4;
          },
          0.12);
      gain =
          (score.keysTone == 2 ? 0.12f : 0.16f) * (float) Math.pow(vel, 1.3);
      send = 0.3f;
      increment = freq / sampleRate;

      // Any keysTone other than 1 or 2 takes the default branch, here and in the feedback choice
      // above.
      switch (score.keysTone) {
        case 1 -> { // Tremolo and drive.
          brightness = 0.8f + 1.6f * vel;
          floor = 0.9f;
          panDepth = 0f;
          tremolo = 0.18f;
          drive = 1.8f;
          indexDecay = decay(0.5, sampleRate);
          wobbleRate = 5.5 / sampleRate;
        }
        case 2 -> { // Darker and still.
          brightness = 0.3f + 0.8f * vel;
          floor = 0.1f;
          panDepth = 0f;
          tremolo = 0f;
          drive = 0f;
          indexDecay = decay(0.25, sampleRate);
          wobbleRate = 0;
        }
        default -> { // Auto-pan, twice a beat.
          brightness = 0.6f + 2.2f * vel;
          floor = 0.25f;
          panDepth = 0.3f;
          tremolo = 0f;
          drive = 0f;
          indexDecay = decay(0.3, sampleRate);
          // bpm / 30 Hz is two cycles a beat: 120 bpm gives 4 Hz. The LFO runs on song time (start
          // + elapsed), so all keys voices pan together.
          wobbleRate = score.bpm / 30.0 / sampleRate;
        }
      }
    }

    @Override
    float mono() {
      float env = envelope();
      if (Float.isNaN(env)) return env;

      phase += increment;

      // The bell is a burst of modulation decaying fast, so the sound arrives harsh and
      // dies into its plain self.
      index *= indexDecay;
      // Same conversion from radians to turns. With the default tone at full velocity the depth
      // starts at 2.8 + 0.25 = 3.05 radians and settles to the floor of 0.25.
      float depth = (brightness * index + floor) / TAU;

      float lfo = sin((start + elapsed) * wobbleRate);
      // Voice.step calls mono before it pans, so pan set here applies to this same frame.
      pan = 0.5f + panDepth * lfo;
      float carrier = sin(phase + depth * sin(phase));
      // Dividing by tanh(drive) keeps a full-scale carrier at full scale after the drive.
      if (drive > 0) carrier = (float) Math.tanh(drive * carrier) / (float) Math.tanh(drive);
      return carrier * env * (1f - tremolo * (0.5f + 0.5f * lfo));
    }
  }

  private final class EightOhEight extends Tone {
    private final double increment;
    private double phase;

    EightOhEight(long start, long length, float vel, double freq) {
      super(start, length, 0.002, 1.2, 0.06);
      gain = 0.34f * vel;
      increment = freq / sampleRate;
    }

    @Override
    float mono() {
      float env = envelope();
      if (Float.isNaN(env)) return env;

      double time = seconds();
      // The pitch starts 1.5 times the note and falls back with a 30 ms time constant.
      phase += increment * (1 + 0.5 * Math.exp(-time / 0.03));
      // Driven hard on purpose.
      return (float) Math.tanh(sin(phase) * 2.5) * env;
    }
  }

  private final class Ride extends Voice {
    /**
     * Fixed inharmonic frequencies, multiplied by 3 below; the crash uses the same set multiplied
     * by 2.3.
     */
    private static final double[] PITCHES = {205.3, 304.4, 369.6, 522.7, 540.0, 800.0};

    private final Noise noise;
    private final float washDecay = decay(0.5, sampleRate);
    private final float pingDecay = decay(0.03, sampleRate);
    private final float cut = onePole(5000, sampleRate);
    private final double[] phases = new double[PITCHES.length];
    private float wash = 1f;
    private float ping = 1f;
    private float lp1, lp2;
    private double pingPhase;

    Ride(long start, float vel, long seed) {
      super(start);
      gain = 0.6f * vel;
      pan = 0.66f;
      send = 0.15f;
      noise = new Noise(seed);
    }

    @Override
    float mono() {
      if (seconds() > 1.5) return Float.NaN;
      wash *= washDecay;
      ping *= pingDecay;

      // Six square-wave partials at inharmonic ratios, plus noise, high-passed.
      float partials = 0;
      for (int i = 0; i < PITCHES.length; i++) {
        phases[i] += PITCHES[i] * 3.0 / sampleRate;
        // A naive square: +1 for the first half of each cycle, −1 for the second.
        partials += phases[i] - Math.floor(phases[i]) < 0.5 ? 1f : -1f;
      }
      float metal = 0.3f * noise.next() + partials / PITCHES.length;

      lp1 += cut * (metal - lp1);
      float high = metal - lp1;
      lp2 += cut * (high - lp2);

      // A short high ping for the stick.
      double ringFreq = 3200;
      pingPhase += ringFreq / sampleRate;
      return (high - lp2) * wash + 0.25f * sin(pingPhase) * ping;
    }
  }

  private final class Shaker extends Voice {
    private final Noise noise;
    private final float decay = decay(0.035, sampleRate);
    private final Svf filter = new Svf(5500, 1.2, sampleRate);
    private float level = 1f;

    Shaker(long start, float vel, long seed) {
      super(start);
      gain = 0.3f * vel;
      pan = 0.36f;
      send = 0.1f;
      noise = new Noise(seed);
    }

    @Override
    float mono() {
      double t = seconds();
      if (t > 0.25) return Float.NaN;
      level *= decay;
      return (float) Math.min(1, t / 0.006) * filter.band(noise.next()) * 1.5f * level;
    }
  }

  private final class Rim extends Voice {
    private final Noise noise;
    private final float hiDecay = decay(0.012, sampleRate);
    private final float loDecay = decay(0.028, sampleRate);
    private final float clickDecay = decay(0.004, sampleRate);
    private float hi = 1f;
    private float lo = 1f;
    private float click = 1f;
    private double hiPhase, loPhase;
    private float previous;

    Rim(long start, float vel, long seed) {
      super(start);
      gain = 0.45f * vel;
      pan = 0.55f;
      send = 0.3f;
      noise = new Noise(seed);
    }

    @Override
    float mono() {
      if (seconds() > 0.2) return Float.NaN;
      hi *= hiDecay;
      lo *= loDecay;
      click *= clickDecay;
      hiPhase += 1720.0 / sampleRate;
      loPhase += 830.0 / sampleRate;

      // Two pitched partials on different decays, and a high-passed noise click.
      float n = noise.next();
      float diff = n - previous;
      previous = n;

      return 0.6f * sin(hiPhase) * hi + 0.55f * sin(loPhase) * lo + 0.3f * diff * click;
    }
  }

  private final class Crash extends Voice {
    private static final double[] PITCHES = {205.3, 304.4, 369.6, 522.7, 540.0, 800.0};

    private final Noise noise;
    private final float washDecay = decay(1.3, sampleRate);
    private final float cut = onePole(3000, sampleRate);
    private final double[] phases = new double[PITCHES.length];
    private float wash = 1f;
    private float lp1, lp2;

    Crash(long start, float vel, long seed) {
      super(start);
      gain = 0.45f * vel;
      pan = 0.4f;
      send = 0.25f;
      noise = new Noise(seed);
    }

    @Override
    float mono() {
      if (seconds() > 3.5) return Float.NaN;
      wash *= washDecay;

      // The ride's inharmonic partials, lower, with more noise and a longer wash.
      float partials = 0;
      for (int i = 0; i < PITCHES.length; i++) {
        phases[i] += PITCHES[i] * 2.3 / sampleRate;
        partials += phases[i] - Math.floor(phases[i]) < 0.5 ? 1f : -1f;
      }

      float metal = 0.6f * partials / PITCHES.length + noise.next() * 0.6f;
      lp1 += cut * (metal - lp1);
      float high = metal - lp1;
      lp2 += cut * (high - lp2);

      return (high - lp2) * wash * (float) Math.min(1, seconds() / 0.002);
    }
  }

  private final class BigSnare extends Voice {
    private final Noise noise;
    private final Svf filter = new Svf(2000, 0.5, sampleRate);
    private double phase;

    BigSnare(long start, float vel, long seed) {
      super(start);
      gain = 0.5f * vel;
      send = 0.35f;
      noise = new Noise(seed);
    }

    @Override
    float mono() {
      double t = seconds();
      if (t > 0.3) return Float.NaN;

      // Gated: full level for 220 ms, then a quick fade to nothing at 300 ms.
      float gate = t < 0.22 ? 1f : (float) ((0.3 - t) / 0.08);

      phase += 190.0 / sampleRate;
      float body = sin(phase) * 0.6f * (float) Math.exp(-t / 0.05);
      float wires = filter.band(noise.next()) * (0.55f + 0.45f * (float) Math.exp(-t / 0.04));

      return (float) Math.tanh((body + wires) * 1.5) * gate;
    }
  }

  private final class Kick extends Voice {
    private final Noise noise;
    private final float bodyDecay = decay(0.24, sampleRate);
    private final float clickDecay = decay(0.002, sampleRate);
    private double phase;
    private float body = 1f;
    private float click = 1f;

    Kick(long start, float vel, long seed) {
      super(start);
      gain = 0.7f * vel;
      noise = new Noise(seed);
    }

    @Override
    float mono() {
      double t = seconds();
      if (t > 0.6) return Float.NaN;
      // Pitch falls from 118 Hz to 48 Hz.
      phase += (48 + 70 * Math.exp(-t / 0.035)) / sampleRate;
      body *= bodyDecay;
      click *= clickDecay;
      return (float) Math.tanh((sin(phase) * body + noise.next() * 0.15f * click) * 1.6);
    }
  }

  private final class PunchKick extends Voice {
    private final Noise noise;
    private final float bodyDecay = decay(0.16, sampleRate);
    private final float clickDecay = decay(0.003, sampleRate);
    private double phase;
    private float body = 1f;
    private float click = 1f;

    PunchKick(long start, float vel, long seed) {
      super(start);
      gain = 0.6f * vel;
      noise = new Noise(seed);
    }

    @Override
    float mono() {
      double t = seconds();
      if (t > 0.45) return Float.NaN;
      body *= bodyDecay;
      click *= clickDecay;

      // A very fast pitch sweep, heard as the attack rather than a boom.
      double freq = 50 + 110 * Math.exp(-t / 0.018);
      // Saturated hard for punch.
      phase += freq / sampleRate;
      float out = sin(phase) * body + noise.next() * 0.4f * click;
      return (float) Math.tanh(out * 2.2);
    }
  }

  private final class PowerChord extends Tone {
    // Fifth and octave over the root: the whole shape of a rock chord. Two
    // detuned banks of three saws spread across the field is what makes it
    // read as a guitar rather than an organ.
    private static final double[] RATIOS = {1.0, 1.4983070768766815, 2.0}; // root, P5, root 8VA
    /**
     * RATIOS[1] is 2^(7/12), the equal-tempered fifth.
     */
    private final double[] incL = new double[3];
    private final double[] incR = new double[3];
    private final double[] phaseL = new double[3];
    private final double[] phaseR = new double[3];
    private final float pick;
    private final float cab;
    private float pickL, pickR, stage1L, stage2L, stage1R, stage2R;

    PowerChord(long start, long length, float vel, double freq, boolean mute) {
      // A muted string chokes at a tenth of a second and sounds darker.
      super(start, length, 0.002, mute ? 0.09 : 1.6, mute ? 0.025 : 0.05);
      gain = (mute ? 0.2f : 0.15f) * (0.6f + 0.4f * vel);
      send = 0.1f;
      double spread = 0.004166666666666667; // five cents either way
      for (int i = 0; i < RATIOS.length; i++) {
        incL[i] = freq * RATIOS[i] * Math.pow(2, spread) / sampleRate;
        incR[i] = freq * RATIOS[i] * Math.pow(2, -spread) / sampleRate;
        phaseR[i] = 0.17 + i * 0.31; // out of step or all three phases line up on every cycle
      }
      // A muted chord also gets a darker pick filter, 650 Hz instead of 5000.
      pick = onePole(mute ? 650 : 5000, sampleRate);
      cab = onePole(4500, sampleRate);
    }

    @Override
    boolean step() {
      float env = envelope();
      elapsed++;
      if (Float.isNaN(env)) {
        left = right = 0f;
        return false;
      }

      // Left and right kept separate, each with its own detuned bank.
      float l = 0, r = 0;
      for (int i = 0; i < RATIOS.length; i++) {
        phaseL[i] += incL[i];
        phaseR[i] += incR[i];
        l += saw(phaseL[i], incL[i]);
        r += saw(phaseR[i], incR[i]);
      }

      // Filter before the clip, so the drive makes its own upper partials.
      pickL += pick * (l - pickL);
      pickR += pick * (r - pickR);

      // A drive pedal: clip first, then darken.
      float left = (float) Math.tanh(pickL * 5);
      float right = (float) Math.tanh(pickR * 5);
      stage1L += cab * (left - stage1L);
      stage2L += cab * (stage1L - stage2L);
      stage1R += cab * (right - stage1R);
      stage2R += cab * (stage1R - stage2R);

      this.left = stage2L * env * gain;
      this.right = stage2R * env * gain;
      return true;
    }

    @Override
    float mono() {
      return Float.NaN;
    }
  }

  private final class Crack extends Voice {
    private final Noise noise;
    private final Svf filter = new Svf(1800, 0.6, sampleRate);
    private final float noiseDecay = decay(0.13, sampleRate);
    private final float bodyDecay = decay(0.06, sampleRate);
    private double phase;
    private float noiseLevel = 1f;
    private float bodyLevel = 1f;
    private float previous;

    Crack(long start, float vel, long seed) {
      super(start);
      gain = 0.5f * vel;
      send = 0.22f;
      noise = new Noise(seed);
    }

    @Override
    float mono() {
      double t = seconds();
      if (t > 0.5) return Float.NaN;
      noiseLevel *= noiseDecay;
      bodyLevel *= bodyDecay;
      // A quick pitch drop on the body.
      phase += (180 + 30 * Math.exp(-t / 0.02)) / sampleRate;
      float n = noise.next();
      float diff = n - previous; // high-passed, for the snap of it
      previous = n;
      float dry = (filter.band(n) * 1.2f + diff * 0.5f) * noiseLevel;
      return (float) Math.tanh((dry + sin(phase) * 0.6f * bodyLevel) * 1.6);
    }
  }

  private final class Conga extends Voice {
    private final Noise noise;
    private final float skinDecay;
    private final float slapDecay = decay(0.012, sampleRate);
    private final double frequency;
    private final boolean slap;
    private double phase;
    private float skin = 1f;
    private float crack = 1f;

    Conga(long start, float vel, int voice, long seed) {
      super(start);
      // The note's pitch picks the stroke: 0 low, 1 high, 2 a high slap.
      gain = 0.42f * vel;
      // Only 0 is the low drum; any other value plays the high one at 270 Hz, and only 2 adds the
      // slap.
      pan = voice == 0 ? 0.42f : 0.56f;
      send = 0.18f;
      noise = new Noise(seed);
      frequency = voice == 0 ? 190 : 270;
      slap = voice == 2;
      skinDecay = decay(slap ? 0.05 : 0.14, sampleRate);
    }

    @Override
    float mono() {
      double t = seconds();
      if (t > 0.6) return Float.NaN;
      skin *= skinDecay;
      crack *= slapDecay;
      // The pitch starts 12 % sharp and settles with a 10 ms time constant.
      phase += frequency * (1 + 0.12 * Math.exp(-t / 0.01)) / sampleRate;
      float slapV = noise.next() * (slap ? 0.8f : 0.2f) * crack;
      return (float) Math.tanh((sin(phase) * skin + slapV) * 1.3);
    }
  }

  private final class Clap extends Voice {
    private final Noise noise;
    private final Svf filter = new Svf(1200, 1.0, sampleRate);

    Clap(long start, float vel, long seed) {
      super(start);
      gain = 0.55f * vel;
      pan = 0.5f;
      send = 0.3f;
      noise = new Noise(seed);
    }

    @Override
    float mono() {
      double t = seconds();
      if (t > 0.3) return Float.NaN;
      // Two little bursts and one long tail — onsets 10 ms apart, a fast decay for
      // each, then a slower release.
      float burst = (float) Math.exp(-(t < 0.02 ? t % 0.01 : t - 0.02) / (t < 0.02 ? 0.004 : 0.06));
      return filter.band(noise.next()) * 2.2f * burst;
    }
  }

  private final class Riser extends Voice {
    private final Noise noise;
    private final Sweep filter = new Sweep();
    private final long length;

    Riser(long start, long length, float vel, long seed) {
      super(start);
      this.length = Math.max(1, length);
      gain = 0.22f * vel;
      send = 0.35f;
      noise = new Noise(seed);
    }

    @Override
    float mono() {
      if (elapsed >= length) return Float.NaN;
      double p = elapsed / (double) length;
      // The band climbs from 300 Hz to 8 kHz while the level follows it up.
      double cutoff = 300 * Math.pow(26.666666666666668, p);
      // The last 400 frames fade out so the end does not click.
      float fade = elapsed > length - 400 ? (length - elapsed) / 400f : 1f;
      // The cutoff is 300 × 26.67^p, so p = 1 lands on 8 kHz, and the level rises as p². Notes
      // shorter than 400 frames start part way into the fade.
      return filter.bandPass(noise.next(), coefficient(cutoff), 0.5f) * (float) (p * p) * fade;
    }
  }

  private final class ChipPulse extends Tone {
    private final double increment, duty;
    private final boolean vibrato;
    private double phase;

    ChipPulse(long start, long length, float vel, double freq, double duty, boolean vibrato) {
      super(start, length, 0.001, vibrato ? 1.5 : 0.25, 0.015);
      gain = (vibrato ? 0.3f : 0.14f) * vel;
      pan = vibrato ? 0.5f : 0.62f;
      send = 0.03f;
      increment = freq / sampleRate;
      this.duty = duty;
      this.vibrato = vibrato;
    }

    @Override
    float mono() {
      float env = envelope();
      if (Float.isNaN(env)) return env;
      double t = seconds();
      // A pulse of the given duty, its volume stepped to sixteen levels like the chip's.
      double inc = vibrato && t > 0.15 ? increment * (1 + 0.008 * sin(t * 6)) : increment;
      phase += inc;
      // The envelope is stepped, so the note can fall silent before Tone's release ends it.
      return (saw(phase, inc) - saw(phase + duty, inc)) * 0.5f * steps16(env);
    }
  }

  private static float steps16(float v) {
    // Rounds to multiples of 1/15, sixteen levels from 0 to 1; anything under 1/30 becomes
    // silence.
    return Math.round(v * 15) / 15f;
  }

  private final class ChipBass extends Tone {
    private final double increment;
    private double phase;

    ChipBass(long start, long length, float vel, double freq) {
      super(start, length, 0.001, 30, 0.01);
      gain = 0.22f * vel;
      increment = freq / sampleRate;
    }

    @Override
    float mono() {
      float env = envelope();
      if (Float.isNaN(env)) return env;
      // A triangle stepped to sixteen levels.
      phase += increment;
      // 4·|x − 0.5| − 1 is a triangle from +1 down to −1 and back; scaling by 7.5 and rounding
      // gives sixteen steps.
      float tri = Math.round((float) (4 * Math.abs(phase - Math.floor(phase) - 0.5) - 1) * 7.5f) / 7.5f;
      return tri * env;
    }
  }

  private final class ChipNoise extends Voice {
    private final Noise noise;
    private final int hold;
    private final double tau;
    private float value;

    ChipNoise(long start, float vel, long seed, int hold, double tau, float gain) {
      super(start);
      this.gain = gain * vel;
      pan = hold == 1 ? 0.6f : 0.45f;
      noise = new Noise(seed);
      // Each noise value is held for this many frames at 44.1 kHz.
      this.hold = Math.max(1, hold * sampleRate / 44100);
      this.tau = tau;
    }

    @Override
    float mono() {
      double t = seconds();
      // steps16 turns anything under 1/30 into 0, and exp(−t/tau) gets there at about 3.4 tau, so
      // the last stretch before 5 tau is already silent.
      if (t > tau * 5) return Float.NaN;
      if (elapsed % hold == 0) value = noise.next() > 0 ? 1 : -1;
      return value * steps16((float) Math.exp(-t / tau));
    }
  }

  private final class ChipKick extends Voice {
    private double phase;

    ChipKick(long start, float vel) {
      super(start);
      gain = 0.6f * vel;
    }

    @Override
    float mono() {
      double t = seconds();
      if (t > 0.15) return Float.NaN;
      // Pitch drops from 220 Hz to 50 Hz.
      phase += (50 + 170 * Math.exp(-t / 0.02)) / sampleRate;
      // The phase into a triangle stepped to sixteen levels.
      float tri = Math.round((float) (4 * Math.abs(phase - Math.floor(phase) - 0.5) - 1) * 7.5f) / 7.5f;
      return tri * steps16((float) Math.exp(-t / 0.06));
    }
  }

  private final class SawPad extends Tone {
    private final double increment;
    private final float cut = onePole(2200, sampleRate);
    private double phaseL, phaseC, phaseR;
    private float stage1L, stage2L, stage1R, stage2R;

    SawPad(long start, long length, float vel, double freq) {
      super(start, length, 0.6, 30, 0.8);
      gain = 0.07f * vel;
      send = 0.5f;
      increment = freq / sampleRate;
      phaseC = 0.33;
      phaseR = 0.66; // decorrelated or L=R on the first cycle
    }

    // Each side has its own detuned saw over a shared centre saw, so the two ears do
    // not hear the same cycle at the same moment.
    @Override
    boolean step() {
      float env = envelope();
      elapsed++;
      if (Float.isNaN(env)) {
        left = right = 0f;
        return false;
      }
      // 2^±0.010 is ±12 cents around the centre saw.
      double iL = increment * Math.pow(2, -0.010), iR = increment * Math.pow(2, 0.010);
      phaseL += iL;
      phaseC += increment;
      phaseR += iR;
      float c = saw(phaseC, increment) * 0.5f;
      float l = saw(phaseL, iL) + c;
      float r = saw(phaseR, iR) + c;
      stage1L += cut * (l - stage1L);
      stage2L += cut * (stage1L - stage2L);
      stage1R += cut * (r - stage1R);
      stage2R += cut * (stage1R - stage2R);
      left = stage2L * env * gain;
      right = stage2R * env * gain;
      return true;
    }

    @Override
    float mono() {
      return Float.NaN;
    }
  }

  /** A small stereo reverb: four combs and two all-passes per side. */
  private static final class Reverb {
    private final Comb[] left;
    private final Comb[] right;
    private final AllPass[] leftPass;
    private final AllPass[] rightPass;

    Reverb(int sampleRate) {
      int[] combs = {1116, 1188, 1277, 1356};
      int[] passes = {556, 441};
      // The right side's delays run a little longer than the left's, for width.
      left = new Comb[4];
      right = new Comb[4];
      for (int i = 0; i < 4; i++) {
        left[i] = new Comb(scale(combs[i], sampleRate));
        // The right side is 23 frames longer at 44.1 kHz, so the two sides do not repeat each
        // other.
        right[i] = new Comb(scale(combs[i] + 23, sampleRate));
      }
      leftPass = new AllPass[2];
      rightPass = new AllPass[2];
      for (int i = 0; i < 2; i++) {
        leftPass[i] = new AllPass(scale(passes[i], sampleRate));
        rightPass[i] = new AllPass(scale(passes[i] + 23, sampleRate));
      }
    }

    // Delay lengths are given for 44.1 kHz.
    private static int scale(int samples, int sampleRate) {
      // Integer scaling from 44.1 kHz: at 48 kHz the 1116-frame comb becomes 1214.
      return Math.max(1, samples * sampleRate / 44100);
    }

    void process(float[] in, float[] outL, float[] outR, int n) {
      for (int i = 0; i < n; i++) {
        // Four combs with feedback 0.82 add up, so the input is scaled down first.
        float x = in[i] * 0.12f;
        float l = 0;
        float r = 0;
        for (Comb comb : left) l += comb.process(x);
        for (Comb comb : right) r += comb.process(x);
        for (AllPass pass : leftPass) l = pass.process(l);
        for (AllPass pass : rightPass) r = pass.process(r);
        outL[i] = l;
        outR[i] = r;
      }
    }
  }

  /** A feedback comb with a damped loop. */
  private static final class Comb {
    private final float[] buffer;
    private int index;
    private float store;

    Comb(int size) {
      buffer = new float[size];
    }

    float process(float in) {
      float out = buffer[index];
      // store is a one-pole low-pass in the loop, so highs die faster than lows. The loop gain is
      // at most 0.82, so the tail always dies away.
      store = 0.65f * out + store * 0.35f;
      buffer[index] = in + store * 0.82f;
      if (++index == buffer.length) index = 0;
      return out;
    }
  }

  private static final class AllPass {
    private final float[] buffer;
    private int index;

    AllPass(int size) {
      buffer = new float[size];
    }

    float process(float in) {
      float out = buffer[index];
      buffer[index] = 0.5f * out + in;
      if (++index == buffer.length) index = 0;
      return out - in;
    }
  }
}
