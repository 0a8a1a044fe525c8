package nl.norlavo.wisp.music;

import java.util.List;

final class GypsyPunk {
  private GypsyPunk() {}

  /**
   * Chord shapes as semitones above the chord root.
   */
  private static final int[] MINOR = {0, 3, 7}, MAJOR = {0, 4, 7}, DOM7 = {0, 4, 7, 10};

  /** Minor loops: i - iv - V7 - i / i - i - iv - V7 and variants. */
  private static final Chords.Chord[][] PROGRESSIONS = {
    {
      Chords.c(0, MINOR), Chords.c(5, MINOR), Chords.c(7, DOM7), Chords.c(0, MINOR)
    }, // Am Dm E7 Am in A
    {Chords.c(0, MINOR), Chords.c(0, MINOR), Chords.c(5, MINOR), Chords.c(7, DOM7)},
    {Chords.c(0, MINOR), Chords.c(10, MAJOR), Chords.c(8, MAJOR), Chords.c(7, DOM7)}, // i - bVII - bVI - V7
    {Chords.c(5, MINOR), Chords.c(0, MINOR), Chords.c(7, DOM7), Chords.c(0, MINOR)},
  };

  /** Harmonic minor. */
  private static final int[] SCALE = {0, 2, 3, 5, 7, 8, 11};

  /** Violin line rhythms, in sixteenths over two bars. */
  private static final int[][] RHYTHMS = {
    {0, 2, 4, 6, 8, 10, 12, 14, 16, 20, 24},
    {0, 1, 2, 3, 4, 8, 12, 16, 18, 20, 22, 24},
    {0, 4, 6, 7, 8, 12, 16, 24},
    {2, 4, 5, 6, 8, 10, 12, 14, 16, 24},
  };

  /** Sparser rhythms for the intro line. */
  private static final int[][] SLOW = {{0, 8, 12, 16}, {0, 6, 8, 16, 24}, {0, 4, 8, 16}};

  /** Line moves: mostly steps, some leaps. */
  private static final int[] MOVES = {-1, -1, 1, 1, 2, -2, 1, -1, 3, -3, 0};

  static Score compose(long seed) {
    return new Tune(seed).compose();
  }

  private static final class Tune extends Track {
    Tune(long seed) {
      super(seed);
    }

    Chords.Chord[] prog;
    int[][] rhythm, moves; // [0] and [1] for the verses, [2] the slow intro line
    Part[] partOf; // the part each bar belongs to
    int[] localOf; // the bar's index within that part
    int violin = 76; // the last violin note

    /** Bars per part. */
    int length(Part part) {
      return switch (part) {
        case INTRO, BREAK -> 4;
        case FINAL -> 16;
        case END -> 2;
        default -> 8;
      };
    }

    Chords.Chord chordAt(int bar) {
      // Takes a time in sixteenths, as callers pass bar * 16; dividing by 16 gives the bar,
      // clamped to the last one so a time past the end still finds a chord.
      int pos = Math.min(partOf.length - 1, bar / 16);
      return prog[localOf[pos] % prog.length]; // the chord follows the bar within its part
    }

    /** Accordion chord stab, one velocity for all its notes. */
    void chordHit(int at, int[] chord, int vel) {
      int v = jitter(vel);
      for (int n : chord) add(at, 2, Score.Part.ACCORDION, n, v);
    }

    /** Oom-pa: bass alternating root and fifth with the kick on the beats, chord and crack on the offbeats. */
    void oomPa(int at, Chords.Chord ch, int[] chord, int rootAt, boolean lap) {
      if (lap) add(at, 16, Score.Part.CRASH, 0, jitter(95));
      int bass = rootAt - 12 >= 28 ? rootAt - 12 : rootAt; // root an octave down unless that goes below 28
      for (int s = 0; s < 16; s += 4) {
        // Root on sixteenths 0 and 8, the fifth on 4 and 12; the kick is louder on 0 and 8.
        add(at + s, 3, Score.Part.ROCK_BASS, s % 8 == 0 ? bass : bass + 7, jitter(100));
        add(at + s, 2, Score.Part.PUNCH_KICK, 0, jitter(s % 8 == 0 ? 105 : 85));
        // s + 2 puts the chords on the offbeat eighths 2, 6, 10 and 14.
        chordHit(at + s + 2, chord, 78);
        add(at + s + 2, 1, Score.Part.CRACK, 0, jitter(70)); // snare: the skip
      }
    }

    /** Driving eighths: power chord, bass and hat, kick on 1 and 3, crack on 2 and 4. */
    void punk(int at, int rootAt) {
      int bass = rootAt - 12 >= 28 ? rootAt - 12 : rootAt;
      for (int s = 0; s < 16; s += 2) {
        // Beats (s % 4 == 0) play louder than the eighths between them.
        add(at + s, 2, Score.Part.POWER_CHORD, rootAt, jitter(s % 4 == 0 ? 100 : 86));
        add(at + s, 2, Score.Part.ROCK_BASS, bass, jitter(s % 4 == 0 ? 100 : 88));
        add(at + s, 1, Score.Part.HAT, 0, jitter(s % 4 == 0 ? 76 : 56));
      }
      add(at, 2, Score.Part.PUNCH_KICK, 0, jitter(110));
      add(at + 8, 2, Score.Part.PUNCH_KICK, 0, jitter(100));
      add(at + 4, 2, Score.Part.CRACK, 0, jitter(105));
      add(at + 12, 2, Score.Part.CRACK, 0, jitter(105));
    }

    /** Crack roll over the last four sixteenths of a bar. */
    void fill(int at) {
      // Velocity 70 + s * 2 rises from 94 to 100.
      for (int s = 12; s < 16; s++) add(at + s, 1, Score.Part.CRACK, 0, 70 + s * 2);
    }

    /** Sixteenth scale run from the last violin note, turning at the range ends, chord tones on the beats. */
    void run(int at, Chords.Chord ch, int lap) {
      List<Integer> line = scale(SCALE, 67, 91);
      // Start from the scale note nearest the last violin note; on a tie the first index found
      // wins.
      int near = 0;
      for (int i = 0; i < line.size(); i++)
        if (Math.abs(line.get(i) - violin) < Math.abs(line.get(near) - violin)) near = i;
      // Even laps start upward, odd laps downward.
      int dir = lap % 2 == 0 ? 1 : -1;
      for (int s = 0; s < 16; s++) {
        // At sixteenths 0 and 8 a 30% chance turns the run around.
        if (s % 8 == 0 && r.chance(30)) dir = -dir;
        near += dir;
        // Stepping off either end reflects the run: from index -1 it goes to 1, from size to size
        // - 2.
        if (near < 0 || near >= line.size()) {
          dir = -dir;
          near += dir + dir;
        }
        int n = line.get(near);
        // Beat notes snap to a chord tone, but near keeps the scale index, so the snap does not
        // bend the run.
        if (s % 4 == 0) n = Chords.nearestChordTone(ch, key, n, 67, 91);
        add(at + s, 1, Score.Part.VIOLIN, n, jitter(s % 4 == 0 ? 92 : 78));
        // The next run or line starts from the last note played.
        violin = n;
      }
    }

    Score compose() {
      int bpm = r.between(150, 172);
      key = r.nextInt(12);
      prog = r.pick(PROGRESSIONS);
      rhythm = new int[3][];
      moves = new int[3][];
      for (int d = 0; d < 3; d++) { // [0] and [1] for the verses, [2] slow for the intro
        // Twelve moves per line, as many as the longest rhythm in RHYTHMS has onsets.
        rhythm[d] = d == 2 ? r.pick(SLOW) : r.pick(RHYTHMS);
        moves[d] = new int[12];
        for (int i = 0; i < moves[d].length; i++) moves[d][i] = r.pick(MOVES);
      }
      // tempo push per FINAL bar (sometimes none), and whether the intro runs at half tempo
      int flat = r.chance(70) ? r.between(1, 4) : 0;
      boolean intro = r.chance(70);
      Part[] plan =
          lengthen(
                  List.of(Part.INTRO, Part.OOMPA, Part.DRIVE, Part.OOMPA, Part.BREAK, Part.FINAL, Part.END),
                  3,
                  List.of(Part.DRIVE, Part.OOMPA),
                  this::length,
                  bpm)
              .toArray(new Part[0]);
      int len = 0;
      for (Part p : plan) len += length(p);
      partOf = new Part[len];
      localOf = new int[len];
      int[] beat = new int[len];
      for (int bar = 0, p = 0; p < plan.length; p++) { // tempo per bar
        Part part = plan[p];
        for (int y = 0; y < length(part); y++, bar++) {
          partOf[bar] = part;
          localOf[bar] = y;
          beat[bar] =
              switch (part.ordinal()) {
                case 0 -> intro ? bpm / 2 : bpm;
                case 4 -> flat * y + bpm; // FINAL speeds up bar by bar
                case 5 -> length(Part.FINAL) * flat + bpm; // END keeps the final tempo
                default -> bpm;
              };
        }
      }
      for (int bar = 0; bar < len; bar++) {
        Part part = partOf[bar];
        // year is the bar's index within its part.
        int year = localOf[bar], b = bar * 16;
        boolean yearStart = year == 0, yearEnd = year == length(part) - 1;
        // chordAt takes sixteenths, hence b rather than bar.
        Chords.Chord ch = chordAt(b);
        int[] tones = Chords.voice(ch, key, null);
        int rootAt = inOctave(key + ch.root(), 40);
        // Cases follow Part ordinals, so the enum order must stay as declared.
        switch (part.ordinal()) {
          case 0 -> { // INTRO: held accordion chords under the slow violin line
            for (int t : tones) add(b, 16, Score.Part.ACCORDION, t, jitter(70));
            // The slow line starts on bars 0 and 2 of the intro.
            if (year % 2 == 0)
              violin =
                  line(
                      b,
                      rhythm[2],
                      moves[2],
                      SCALE,
                      this::chordAt,
                      Score.Part.VIOLIN,
                      67,
                      88,
                      12,
                      80,
                      violin);
          }
          case 1 -> { // OOMPA: oom-pa under the violin line
            oomPa(b, ch, tones, rootAt, yearStart);
            // Bars come in PAIRS: rhythm A hands to B, then A again
            if (year % 2 == 0)
              violin =
                  line(
                      b,
                      rhythm[year / 2 % 2],
                      moves[year / 2 % 2],
                      SCALE,
                      this::chordAt,
                      Score.Part.VIOLIN,
                      67,
                      88,
                      4,
                      84,
                      violin);
            // A crack roll closes the part's last bar.
            if (yearEnd) fill(b);
          }
          case 2 -> { // DRIVE: driving eighths, the line on accordion for the first four bars, then violin
            if (yearStart) add(b, 16, Score.Part.CRASH, 0, jitter(105));
            punk(b, rootAt);
            for (int s = 2; s < 16; s += 4) chordHit(b + s, tones, 72); // on the offbeats
            if (year % 2 == 0) {
              // Lines start on years 0 and 2 on accordion, and on years 4 and 6 on violin.
              Score.Part box = year < 4 ? Score.Part.ACCORDION : Score.Part.VIOLIN;
              violin =
                  line(
                      b,
                      rhythm[year / 2 % 2],
                      moves[(year / 2 + 1) % 2],
                      SCALE,
                      this::chordAt,
                      box,
                      box == Score.Part.ACCORDION ? 62 : 67, // the accordion sits lower than the violin
                      box == Score.Part.ACCORDION ? 81 : 88,
                      4,
                      88,
                      violin);
            }
            if (yearEnd) fill(b);
          }
          case 3 -> { // BREAK: offbeat chords and one kick per bar, a roll at the end
            chordHit(b + 2, tones, 80);
            chordHit(b + 6, tones, 80);
            chordHit(b + 10, tones, 80);
            chordHit(b + 14, tones, 80);
            add(b, 2, Score.Part.PUNCH_KICK, 0, jitter(100));
            // The last bar adds a roll over its second half, with velocity rising from 84 to 105.
            if (yearEnd)
              for (int s = 8; s < 16; s++) add(b + s, 1, Score.Part.CRACK, 0, 60 + s * 3);
          }
          case 4 -> { // FINAL: driving eighths with a violin run, crash every four bars
            // Crashes land on years 0, 4, 8 and 12.
            if (year % 4 == 0) add(b, 16, Score.Part.CRASH, 0, jitter(105));
            punk(b, rootAt);
            for (int s = 2; s < 16; s += 4) chordHit(b + s, tones, 76);
            // year sets the run's starting direction by its parity.
            run(b, ch, year);
          }
          default -> { // END: one long home chord with crash, kick and crack
            // break leaves only the switch; the bar loop goes on.
            if (year != 0) break; // the second bar only lets it ring
            // The 32-sixteenth notes cover both END bars.
            for (int t : Chords.voice(Chords.c(0, MINOR), key, null)) add(b, 32, Score.Part.ACCORDION, t, 100);
            int am = inOctave(key, 40);
            add(b, 32, Score.Part.POWER_CHORD, am, 112);
            add(b, 32, Score.Part.ROCK_BASS, am - 12, 105);
            // The violin takes the home chord tone nearest 79 within 72 to 88.
            add(b, 24, Score.Part.VIOLIN, Chords.nearestChordTone(Chords.c(0, MINOR), key, 79, 72, 88), 100);
            add(b, 16, Score.Part.CRASH, 0, 115);
            add(b, 2, Score.Part.PUNCH_KICK, 0, 115);
            add(b, 2, Score.Part.CRACK, 0, 110);
          }
        }
      }
      return new Score(bpm, 0, false, key, true, len, false, 0, notes, beat);
    }
  }

  /** Song sections. */
  private enum Part {
    /**
     * The declaration order fixes the ordinals that compose switches on; moving a constant changes
     * which case it gets.
     */
    INTRO,
    OOMPA,
    DRIVE,
    BREAK,
    FINAL,
    END
  }
}
