/*
 * Builds a reggaeton Score from a seed. Tune.compose picks tempo, key, a four-chord progression
 * whose first chord sets the mode, an 808 pattern, a chord instrument and a hook with its moves.
 * It then expands the form into the per-bar arrays partOf and localOf, which chordAt reads. A walk
 * over the bars writes chord stabs, dembow drums, 808 and hook by section. A bar that leads into a
 * chorus stops at step 12 in every layer given the lastBar flag, so its last beat is left empty.
 */
package nl.norlavo.wisp.music;

import java.util.List;

/** Reggaeton over a dembow beat. */
final class Reggaeton {

    private static final int[] MAJOR = {0, 4, 7};
    private static final int[] MINOR = {0, 3, 7};

    /**
     * Each entry is a root interval above the key plus a triad shape; chordAt moves to the next
     * chord every bar and wraps after four.
     */
    private static final Chords.Chord[][] PROGRESSIONS = {
            {Chords.c(0, MINOR), Chords.c(8, MAJOR), Chords.c(3, MAJOR), Chords.c(10, MAJOR)},
            {Chords.c(0, MINOR), Chords.c(5, MINOR), Chords.c(8, MAJOR), Chords.c(7, MINOR)},
            {Chords.c(0, MINOR), Chords.c(10, MAJOR), Chords.c(8, MAJOR), Chords.c(10, MAJOR)},
            {Chords.c(0, MAJOR), Chords.c(9, MINOR), Chords.c(5, MAJOR), Chords.c(7, MAJOR)}
    };
    /**
     * Steps of the dembow snare; 6 and 14 are the loud hits, and in the chorus they also carry a
     * clap.
     */
    static final int[] DEMBOW = {3, 6, 11, 14};
    /**
     * Each pattern covers the whole bar; e.g. the first sounds steps 0-6, 8-14 and 14-16.
     */
    private static final int[][][] EIGHT = { // {step, length} hits of the 808 on the chord root
            {{0, 6}, {8, 6}, {14, 2}},
            {{0, 3}, {3, 5}, {8, 8}},
            {{0, 8}, {8, 3}, {11, 5}}
    };
    /**
     * Hook offsets reach 28, past one bar, and the hook is only started on even local bars.
     */
    private static final int[][] HOOKS = {
            {0, 3, 6, 8, 11, 14, 16, 19, 22, 24},
            {2, 4, 6, 10, 16, 18, 22, 26},
            {0, 3, 6, 12, 16, 19, 22, 28}
    };
    /**
     * -1 and 1 appear three times each, and -2, 0 and 2 once each.
     */
    private static final int[] MOVES = {-2, -1, -1, 1, 1, 2, 0, -1, 1};

    private Reggaeton() {
    }

    static Score compose(long seed) {
        return new Tune(seed).compose();
    }

    private static final class Tune extends Track {
        /**
         * Section of each bar, and in localOf the bar's index inside that section; both are filled
         * before any notes are written.
         */
        Part[] partOf;
        int[] localOf;
        Chords.Chord[] prog;
        int[] degrees;
        int[][] eight;
        Score.Part chords;
        int[] hook;
        int[] hookMoves;

        Tune(long seed) {
            super(seed);
        }

        Score compose() {
            int bpm = r.between(88, 98);
            key = r.nextInt(12);
            this.prog = r.pick(PROGRESSIONS);
            boolean minor = prog[0].tones() == MINOR;
            // Natural minor or major scale degrees, the pitch set for the hook.
            this.degrees = minor ? new int[]{0, 2, 3, 5, 7, 8, 10} : new int[]{0, 2, 4, 5, 7, 9, 11};
            this.eight = r.pick(EIGHT);
            this.chords = r.pick(new Score.Part[]{Score.Part.GUITAR, Score.Part.KEYS, Score.Part.SYNTH_PLUCK});
            this.hook = r.pick(HOOKS);
            this.hookMoves = new int[hook.length];
            for (int i = 0; i < hookMoves.length; i++) {
                hookMoves[i] = r.pick(MOVES);
            }
            // Busy hats play every 16th instead of every eighth.
            boolean busyHats = r.chance(50);

            Part[] shape = lengthen(List.of(Part.INTRO, Part.VERSE, Part.CHORUS, Part.BREAK,
                    Part.VERSE, Part.CHORUS, Part.OUTRO), 1, List.of(Part.VERSE, Part.CHORUS), this::length, bpm)
                    .toArray(new Part[0]);
            int bars = 0;
            for (Part part : shape) {
                bars += length(part);
            }
            this.partOf = new Part[bars];
            this.localOf = new int[bars];
            int at = 0;
            for (Part part : shape) {
                for (int i = 0; i < length(part); i++) {
                    partOf[at] = part;
                    localOf[at] = i;
                    at++;
                }
            }

            for (int bar = 0; bar < bars; bar++) {
                Part part = partOf[bar];
                int l = localOf[bar];
                int s = bar * Score.STEPS_PER_BAR;
                Chords.Chord chord = chordAt(s);
                int[] voicing = Chords.voice(chord, key, null);
                // True only on the last bar before a chorus; chorus-to-chorus bars are false, and
                // the bar + 1 < bars test keeps the final bar from indexing past the array.
                boolean lastBar = bar + 1 < bars && partOf[bar + 1] == Part.CHORUS && part != Part.CHORUS;
                // The outro fades its chord stabs to 100, 82, 64 and 46 percent over l = 0 to 3;
                // every other section stays at 100.
                int germ = (part == Part.OUTRO) ? 100 - l * 18 : 100;
                switch (part) {
                    // The intro and outro carry only chords, and the break keeps chords and 808
                    // but has no drums.
                    case INTRO -> chordBar(s, voicing, lastBar, germ);
                    case BREAK -> {
                        chordBar(s, voicing, lastBar, germ);
                        eightBar(s, chord, lastBar);
                    }
                    case VERSE -> {
                        chordBar(s, voicing, lastBar, germ);
                        dembow(s, lastBar, false, busyHats);
                        eightBar(s, chord, lastBar);
                    }
                    case CHORUS -> {
                        chordBar(s, voicing, lastBar, germ);
                        dembow(s, lastBar, true, busyHats);
                        eightBar(s, chord, lastBar);
                        if (l == 0) {
                            add(s, Score.STEPS_PER_BAR, Score.Part.CRASH, 0, jitter(90));
                        }
                    }
                    case OUTRO -> chordBar(s, voicing, lastBar, germ);
                }
                // Hook on bars 0, 2, 4 and 6 of a chorus and on bars 0 and 2 of the outro; germ
                // does not scale it.
                if ((part == Part.CHORUS || part == Part.OUTRO) && l % 2 == 0) {
                    line(s, hook, hookMoves, degrees, this::chordAt, Score.Part.SYNTH_LEAD, 64, 84, 3, 92, 72);
                }
            }
            // Soft keys tone, with no swing, swung eighths or crackle.
            return new Score(bpm, 0, false, key, minor, bars, false, Score.KEYS_SOFT, notes);
        }

        int length(Part part) {
            // Intro, break and outro are 4 bars long; verse and chorus are 8.
            return (part == Part.INTRO || part == Part.BREAK || part == Part.OUTRO) ? 4 : 8;
        }

        Chords.Chord chordAt(int step) {
            int bar = Math.min(partOf.length - 1, step / Score.STEPS_PER_BAR);
            // The chord follows the bar within its section, so each section starts on the first
            // chord of the progression; e.g. local bar 5 gives prog[1].
            return prog[localOf[bar] % prog.length];
        }

        /**
         * The chord stabs: a pluck plays a busier rhythm an octave up; a bar leading into the
         * chorus stops at step 12.
         */
        void chordBar(int s, int[] voicing, boolean lastBar, int germ) {
            int[] hits = (chords == Score.Part.SYNTH_PLUCK) ? new int[]{0, 3, 6, 8, 11, 14} : new int[]{0, 6, 8, 14};
            for (int off : hits) {
                if (lastBar && off >= 12) {
                    break;
                }
                // Accents fall on steps 0 and 8; germ then scales the jittered value with integer
                // division, so 76 at germ 46 gives 76 * 46 / 100 = 34.
                int velocity = jitter(off % 8 == 0 ? 76 : 66) * germ / 100;
                int lift = (chords == Score.Part.SYNTH_PLUCK) ? 12 : 0;
                for (int pitch : voicing) {
                    add(s + off, 2, chords, pitch + lift, velocity);
                }
            }
        }

        /** The dembow beat: a kick on every beat, the dembow snare pattern and the hats. */
        void dembow(int s, boolean lastBar, boolean intense, boolean busyHats) {
            for (int i = 0; i < 16; i += 4) {
                // In a lead-in bar the kick stops after step 8.
                if (!lastBar || i < 12) {
                    add(s + i, 2, Score.Part.PUNCH_KICK, 0, jitter(108));
                }
            }
            for (int off : DEMBOW) {
                if (lastBar && off >= 12) {
                    continue;
                }
                add(s + off, 1, Score.Part.CRACK, 0, jitter(off == 6 || off == 14 ? 100 : 86));
                if (intense && (off == 6 || off == 14)) {
                    add(s + off, 1, Score.Part.CLAP, 0, jitter(92)); // the chorus claps along with the loud snares
                }
            }
            // Odd steps are only reached with busy hats, and they play quieter, 34 against 52.
            for (int i = 0; i < (lastBar ? 12 : 16); i += busyHats ? 1 : 2) {
                add(s + i, 1, Score.Part.HAT, 0, jitter(i % 2 == 0 ? 52 : 34));
            }
        }

        void eightBar(int s, Chords.Chord chord, boolean lastBar) {
            int root = inOctave(key + chord.root(), 33);
            for (int[] hit : eight) {
                if (lastBar && hit[0] >= 12) {
                    continue;
                }
                // Hits starting before 12 are cut to end at step 12; e.g. {8, 8} becomes length 4,
                // while {3, 5} stays 5, and {14, 2} was already skipped above.
                int length = lastBar ? Math.min(hit[1], 12 - hit[0]) : hit[1];
                add(s + hit[0], length, Score.Part.EIGHT_OH_EIGHT, root, jitter(104));
            }
        }
    }

    private enum Part {
        INTRO, VERSE, CHORUS, BREAK, OUTRO
    }
}
