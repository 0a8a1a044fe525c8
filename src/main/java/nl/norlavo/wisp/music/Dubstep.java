package nl.norlavo.wisp.music;

import java.util.ArrayList;
import java.util.List;

/**
 * DUBSTEP.
 *
 * Tempo 138-142, a random key, a looped minor chord progression.
 *
 * Structure: IBDQBD, then more QBD rounds until the track with its outro reaches
 * 140 seconds, then the outro O. I and Q are quiet vibes phrases over a pad, B builds
 * with a riser and a crack roll, D drops with wobble bass, kick, crack and hats.
 */
final class Dubstep {
  private Dubstep() {}

  /**
   * Semitone offsets above the key root, used as chord roots in PROGRESSIONS.
   */
  private static final int R = 0, FLAT2 = 1, F = 7, FLAT5 = 6, SEVENTH = 10, O = 12;

  /** Minor-key loops; a two-chord loop holds each chord for two bars. */
  private static final Chords.Progression[] PROGRESSIONS = {
    new Chords.Progression(true, new Chords.Chord[] {Chords.c(R, Chords.MIN9), Chords.c(8, Chords.MAJ9)}), // i - bVI
    new Chords.Progression(true, new Chords.Chord[] {Chords.c(R, Chords.MIN7), Chords.c(FLAT2, Chords.MAJ9)}), // i - bII
    new Chords.Progression(true, new Chords.Chord[] {
      Chords.c(R, Chords.MIN9), Chords.c(SEVENTH, Chords.DOM9), Chords.c(8, Chords.MAJ9), Chords.c(F, Chords.MIN7)}),
    new Chords.Progression(true, new Chords.Chord[] {Chords.c(R, Chords.MIN9), Chords.c(5, Chords.MIN9)}) // i - iv
  };

  /** Kick grids, in sixteenths within a bar. */
  private static final int[][] KICKS = {{0}, {0, 3}, {0, 10}, {0, 3, 10}};

  /** Wobble bars, in sixteenths {offset, length, semitones above the root, velocity}. */
  private static final int[][][] WOBBLES = {
    {{0, 4, 0, 90}, {4, 4, 0, 110}, {8, 4, 0, 90}, {12, 4, 12, 120}},
    {{0, 2, 0, 70}, {2, 2, 0, 90}, {4, 4, 0, 120}, {8, 8, 12, 100}},
    {{0, 6, 0, 110}, {6, 6, 0, 80}, {12, 4, 10, 120}},
    {{0, 2, 0, 90}, {2, 2, 12, 110}, {4, 2, 0, 90}, {6, 2, 12, 110},
      {8, 4, 0, 120}, {12, 2, 6, 100}, {14, 2, 7, 110}},
    {{0, 8, 0, 120}, {8, 2, 0, 70}, {10, 2, 0, 90}, {12, 4, 1, 127}},
    {{0, 3, 0, 100}, {3, 3, 0, 80}, {6, 2, 0, 60}, {8, 8, 10, 120}},
    {{0, 4, 0, 120}, {8, 4, 0, 100}, {12, 2, 12, 110}, {14, 2, 0, 90}}
  };

  /** Vibes phrase rhythms, in sixteenths over two bars. */
  private static final int[][] RHYTHMS = {
    {0, 3, 6, 10, 16, 22},
    {2, 4, 6, 12, 18, 20, 24},
    {0, 6, 8, 14, 16, 19, 22, 28},
    {0, 2, 4, 8, 16, 24}
  };

  /** Hook moves; small steps dominate. */
  private static final int[] MOVES = {-2, -1, -1, 0, 1, 1, 2, -3, 3};

  static Score compose(long seed) {
    return new Tune(seed).compose();
  }

  private static final class Tune extends Track {
    Tune(long seed) {
      super(seed);
    }

    Chords.Progression prog;
    int[][] voicings;
    int barsPerChord;
    int[] kick;
    int[][][] mainWobbles, otherWobbles;

    /** The chord for a bar, holding each chord for barsPerChord bars */
    Chords.Chord chord(int bar) {
      // With barsPerChord 2 and two chords, bars 0-1 take chord 0, bars 2-3 chord 1, and bar 4
      // wraps back to chord 0.
      return prog.chords()[bar / barsPerChord % prog.chords().length];
    }

    /**
     * Eight moves per phrase, as many as the longest rhythm in RHYTHMS has onsets.
     */
    int[] moves() {
      int[] m = new int[8];
      for (int i = 0; i < m.length; i++) m[i] = r.pick(MOVES);
      return m;
    }

    /** Sustained pad on the top three voicing notes an octave up, struck at every chord change */
    void pad(int bar, int[] voicing) {
      // Only the first bar of each chord strikes the pad; its barsPerChord * 16 length carries it
      // to the next change.
      if (bar % barsPerChord != 0) return;
      // Math.max keeps the start at zero for voicings with fewer than three notes.
      for (int i = Math.max(0, voicing.length - 3); i < voicing.length; i++) {
        add(bar * 16, barsPerChord * 16, Score.Part.PAD, voicing[i] + 12, jitter(60));
      }
    }

    /** Eighth hats, sixteenths when busy; louder on the offbeat eighths */
    void hats(int bar, boolean openFeel) {
      for (int s = 0; s < 16; s += openFeel ? 1 : 2) {
        // s % 4 == 2 picks the offbeat eighths 2, 6, 10 and 14; in sixteenth mode the odd steps
        // stay at the quiet 46.
        add(bar * 16 + s, 1, Score.Part.HAT, 0, jitter(s % 4 == 2 ? 70 : 46));
      }
    }

    /** Drop drums: the kick grid, a crack on 8, a roll or a ghost crack, hats */
    void beat(int bar, boolean busy) {
      int b = bar * 16;
      for (int k : kick) {
        // Only the downbeat kick gets the louder velocity.
        add(b + k, 2, Score.Part.PUNCH_KICK, 0, jitter(k == 0 ? 112 : 96));
      }
      add(b + 8, 2, Score.Part.CRACK, 0, jitter(110)); // the half-time clap
      // Velocity 60 + s * 3 rises 96, 99, 102, 105 across the roll.
      if (busy) {
        // crack roll over the last four sixteenths
        for (int s = 12; s < 16; s++) add(b + s, 1, Score.Part.CRACK, 0, 60 + s * 3);
      } else if (r.chance(40)) {
        // A 40% chance of one ghost crack on sixteenth 7, 13 or 15, kept quiet at 30 to 44.
        add(b + r.pick(new int[] {7, 13, 15}) + 0, 1, Score.Part.CRACK, 0, r.between(30, 44));
      }
      hats(bar, r.chance(25));
    }

    /** A build bar: riser four bars before the end, a crack roll that speeds up and swells, and a sub */
    void build(int bar, int part, int total) {
      // part is the bar's index within the build and total its length, so left counts this bar and
      // the ones after it.
      int b = bar * 16, left = total - part;
      // The 60-sixteenth riser from bar total - 4 ends twelve sixteenths into the last bar, where
      // the roll also stops.
      if (part == total - 4) add(b, 60, Score.Part.RISER, 0, 115);
      // quarters, then eighths and sixteenths near the drop; the last bar stops short
      int step = left > 4 ? 4 : left > 2 ? 2 : 1, span = left == 1 ? 12 : 16;
      // In an 8-bar build the first four bars hit quarters; with 4 or 3 bars left the hits are
      // eighths, with 2 or 1 sixteenths.
      for (int s = 0; s < span; s += step) {
        // Velocity ramps with position in the build, e.g. the last hit of a 4-bar build is 50 +
        // (48 + 11) * 60 / 64 = 105.
        add(b + s, 1, Score.Part.CRACK, 0, 50 + (part * 16 + s) * 60 / (total * 16));
      }
      // The kick drops out for the last two bars.
      if (left > 2) add(b, 2, Score.Part.PUNCH_KICK, 0, jitter(90));
      int root = inOctave(key + chord(bar).root(), 33);
      add(b, span, Score.Part.SUB, root - 12 >= 24 ? root - 12 : root, 70); // an octave down unless that goes below 24
    }

    /** One bar of a wobble pattern over the chord root, with a sub */
    void wobble(int bar, int[][] pattern) {
      int root = inOctave(key + chord(bar).root(), 33);
      for (int[] n : pattern) {
        // n[2] is added to the root, so 12 is the octave above.
        add(bar * 16 + n[0], n[1], Score.Part.WOBBLE, n[2] + root, n[3]);
      }
      add(bar * 16, 16, Score.Part.SUB, root - 12 >= 24 ? root - 12 : root, jitter(100));
    }

    Score compose() {
      int bpm = r.between(138, 142);
      key = r.nextInt(12);
      prog = r.pick(PROGRESSIONS);
      // Two-chord loops hold each chord for two bars, so every loop spans four bars.
      barsPerChord = prog.chords().length == 2 ? 2 : 1;
      voicings = Chords.voiceLoop(prog, key);
      kick = r.pick(KICKS);
      int[][][] mw = new int[2][][], ow = new int[2][][];
      // Adding 1 to WOBBLES.length - 1 steps modulo the length makes j differ from i and k differ
      // from j; k may still equal i.
      int i = r.nextInt(WOBBLES.length),
          j = (i + r.between(1, WOBBLES.length - 1)) % WOBBLES.length,
          k = (j + r.between(1, WOBBLES.length - 1)) % WOBBLES.length;
      mw[0] = WOBBLES[i];
      mw[1] = WOBBLES[j];
      mainWobbles = mw;
      ow[0] = WOBBLES[k];
      // The other pair ends on pattern i, the main pair's first pattern.
      ow[1] = WOBBLES[i];
      otherWobbles = ow;
      // two vibes phrases, each a rhythm and its moves
      int[][] hook = {r.pick(RHYTHMS), moves(), r.pick(RHYTHMS), moves()};
      boolean oooh = r.chance(20);
      // Add quiet/build/drop rounds until the track with its outro reaches 140 seconds
      StringBuilder s = new StringBuilder("IBDQBD");
      // Bar lengths in the order of the letters: I 8, B 8, D 16, Q 8, B 4, D 16.
      List<Integer> lens = new ArrayList<>(List.of(8, 8, 16, 8, 4, 16));
      // The + 4 counts the outro bars that are appended after the loop.
      while (Composer.seconds(sum(lens) + 4, bpm) < 140) {
        s.append("QBD");
        lens.addAll(List.of(8, 4, 16));
      }
      s.append('O');
      lens.add(4);
      char[] map = s.toString().toCharArray();
      int[] len = lens.stream().mapToInt(Integer::intValue).toArray();
      int[] start = new int[len.length + 1];
      // start[q] is the first bar of section q and start[len.length] the total, e.g. 0, 8, 16, 32,
      // 40, 44, 60.
      for (int q = 0; q < len.length; q++) start[q + 1] = start[q] + len[q];

      int total = start[len.length], p = 0;
      for (int bar = 0; bar < total; bar++) {
        while (bar >= start[p + 1]) p++;
        char section = map[p];
        int offset = bar - start[p], length = start[p + 1] - start[p], b = bar * 16;
        // Indexed the same way as chord(bar).
        int[] v = voicings[bar / barsPerChord % voicings.length];
        switch (section) {
          case 'B' -> {
            pad(bar, v);
            build(bar, offset, length);
          }
          case 'I', 'Q' -> {
            pad(bar, v);
            if (offset % 2 == 0) {
              // m is 0 at offsets 0, 4 and 8 and 2 at offsets 2 and 6, so the two phrases
              // alternate every two bars.
              int m = offset / 2 % 2 * 2;
              // The phrase spans two bars, so it gets the chords of this bar and the next.
              phrase(b, hook[m], hook[m + 1], chord(bar), chord(bar + 1), Score.Part.VIBES, 64, 86);
            }
            // hats throughout the quiet part, in the intro only from its fifth bar
            if (section == 'Q' || offset >= 4) hats(bar, false);
            // In Q the kick joins on the downbeat from the fifth bar.
            if (section == 'Q' && offset >= 4) add(b, 2, Score.Part.PUNCH_KICK, 0, jitter(90));
          }
          case 'D' -> {
            if (offset == 0) add(b, 16, Score.Part.CRASH, 0, jitter(105));
            // drops alternate between the two wobble pairs; every fourth bar takes the pair's second pattern
            boolean main = s.substring(0, p).chars().filter(c -> c == 'D').count() % 2 == 0;
            wobble(bar, (main ? mainWobbles : otherWobbles)[offset % 4 == 3 ? 1 : 0]);
            // Bars 7 and 15 of a drop end in a crack roll.
            beat(bar, offset % 8 == 7);
          }
          default -> {
            // Only the outro reaches here.
            if (offset == 0) add(b, 16, Score.Part.CRASH, 0, jitter(100));
            pad(bar, v);
            // A low sub on the last bar closes the track.
            if (offset == length - 1) add(b, 16, Score.Part.SUB, inOctave(key, 28), 90);
          }
        }
      }
      return new Score(bpm, 0, key, true, total, oooh, 0, notes);
    }

  }
}
