package nl.norlavo.wisp.music;

import java.util.List;

/** Composes a seeded chiptune score. */
final class Chiptune {

    /**
     * Triad shapes, as semitones above the root.
     */
    private static final int[] MAJOR = {0, 4, 7};
    private static final int[] MINOR = {0, 3, 7};

    /** Chord progressions as semitone offsets from the key. */
    private static final int[][] MAJOR_PROGRESSIONS = {
        {0, 7, 9, 5}, // I V vi IV
        {9, 5, 0, 7}, // vi IV I V
        {0, 9, 5, 7}, // I vi IV V
        {0, 5, 7, 7}, // I IV V V
    };

    private static final int[][] MINOR_PROGRESSIONS = {
        {0, 8, 10, 0}, // i VI VII i
        {0, 10, 8, 7}, // i VII VI V
        {0, 5, 8, 7}, // i iv VI V
    };

    /** Rhythms for the lead line, as step offsets. */
    private static final int[][] RHYTHMS = {
        {0, 2, 4, 6, 8, 12, 16, 18, 20, 24},
        {0, 3, 6, 8, 10, 12, 14, 16, 24},
        {0, 2, 3, 4, 8, 10, 12, 16, 20, 22, 24, 28},
        {0, 4, 6, 8, 12, 14, 16, 18, 20, 22, 24},
    };

    /** Melodic moves for the lead, one per rhythm note: step or leap, up or down. */
    private static final int[] MOVES = {-2, -1, -1, 1, 1, 2, -1, 1, 3, -3, 0};

    private Chiptune() {}

    static Score compose(long seed) {
        return new Tune(seed).compose();
    }

    /** The sections a tune is built from. */
    private enum Part { INTRO, A, B, BRIDGE, END }

    /** All state of one composition, shared by its helpers instead of threaded through as arguments. */
    private static final class Tune extends Track {

        int home;
        boolean minor;
        int[] prog, degrees;
        int[][] tunes, moves;
        /** Per bar: its part, its position inside that part, and the key shift in effect. */
        Part[] partOf;
        int[] localOf, shiftOf;

        Tune(long seed) {
            super(seed);
        }

        /** Lays out the parts and writes every bar's notes. */
        Score compose() {
            int tempo = r.between(140, 168);
            home = r.nextInt(12);
            minor = r.chance(35);
            prog = r.pick(minor ? MINOR_PROGRESSIONS : MAJOR_PROGRESSIONS);
            // Semitone offsets of the seven scale degrees, minor or major by the mode drawn above.
            degrees = minor ? new int[] {0, 2, 3, 5, 7, 8, 10} : new int[] {0, 2, 4, 5, 7, 9, 11};
            tunes = new int[4][];
            moves = new int[4][];
            for (int t = 0; t < 4; t++) {
                tunes[t] = r.pick(RHYTHMS);
                moves[t] = new int[tunes[t].length];
                for (int m = 0; m < moves[t].length; m++) moves[t][m] = r.pick(MOVES);
            }
            int keyShift = r.chance(40) ? 2 : 0;

            var order = lengthen(List.of(Part.INTRO, Part.A, Part.B, Part.A, Part.BRIDGE, Part.A, Part.B, Part.END),
                    1, List.of(Part.A, Part.B), this::length, tempo);
            var parts = order.toArray(new Part[0]);
            int bars = 0;
            // For the parts as listed this is 4 + 6*8 + 2 = 54 bars, before lengthen adds any.
            for (Part part : parts) bars += length(part);
            partOf = new Part[bars];
            localOf = new int[bars];
            shiftOf = new int[bars];
            int at = 0;
            for (int i = 0; i < parts.length; i++) {
                for (int local = 0; local < length(parts[i]); local++, at++) {
                    partOf[at] = parts[i];
                    localOf[at] = local;
                    // From the sixth part of the final order onward, keyShift holds through to the
                    // end.
                    shiftOf[at] = i >= 5 ? keyShift : 0;
                }
            }
            for (int bar = 0; bar < bars; bar++) {
                var part = partOf[bar];
                // A bar is 16 steps, so bar 3 starts at step 48.
                int local = localOf[bar], step = bar * 16;
                // key is shared state read by the helpers, so it is set before they run for each
                // bar and reset to home afterwards.
                key = home + shiftOf[bar];
                var chord = chordAt(step);
                if (part == Part.END) {
                    // The ending is written once, at END's first bar. Its 6 rising steps plus a
                    // 26-step hold fill all 32 steps of END's two bars.
                    if (local == 0) ending(step, chord);
                    continue;
                }
                arpeggio(step, chord, part == Part.BRIDGE ? 2 : 1);
                if (part == Part.INTRO && local < 2) continue; // arpeggio only while the track builds
                bass(step, chord);
                drums(step, part, local == length(part) - 1);
                if ((part == Part.A || part == Part.B) && local % 2 == 0) {
                    // A uses rhythm 0 except at bar 4, which uses rhythm 1. B uses rhythms 2, 3,
                    // 2, 3 for bars 0, 2, 4, 6.
                    int idx = part == Part.A ? (local == 4 ? 1 : 0) : 2 + local / 2 % 2;
                    line(step, tunes[idx], moves[idx], degrees, this::chordAt, Score.Part.CHIP_LEAD, 67, 88, 4, 100, 76);
                }
            }
            key = home;
            return new Score(tempo, 0, false, home, minor, bars, false, 0, notes);
        }

        /** Length of a part in bars. */
        int length(Part p) {
            return switch (p) {
                case INTRO -> 4;
                case END -> 2;
                default -> 8;
            };
        }

        /** The chord at a step: the current part's progression, or the tonic during the ending. */
        Chords.Chord chordAt(int step) {
            // Clamped so that a step past the last bar still reads the last bar.
            int p = Math.min(partOf.length - 1, step / 16);
            // The progression restarts with each part at one chord per bar, so bar 5 of a part
            // uses prog[1].
            int degree = partOf[p] == Part.END ? 0 : prog[localOf[p] % prog.length];
            // Degrees that take a minor triad in the current mode; all others are major.
            boolean minorTriad = minor ? (degree == 0 || degree == 5) : (degree == 2 || degree == 4 || degree == 9);
            return Chords.c(degree, minorTriad ? MINOR : MAJOR);
        }

        void arpeggio(int step, Chords.Chord chord, int every) {
            int[] shape = {inOctave(key + chord.root(), 60)};
            shape = new int[] {shape[0], shape[0] + chord.tones()[1], shape[0] + chord.tones()[2], shape[0] + 12};
            int i = 0;
            // In the bridge, notes last 2 steps, giving 8 per bar; elsewhere there are 16. Every
            // fourth step is accented.
            for (int b = 0; b < 16; b += every, i++) {
                add(step + b, every, Score.Part.CHIP_ARP, shape[i % shape.length], (b % 4 == 0) ? 96 : 80);
            }
        }

        void bass(int step, Chords.Chord chord) {
            int note = inOctave(key + chord.root(), 36);
            for (int b = 0; b < 16; b += 2) {
                // The root plays on steps 0, 4, 8 and 12, and the octave above on 2, 6, 10 and 14.
                add(step + b, 2, Score.Part.CHIP_BASS, (b % 4 == 0) ? note : note + 12, 110);
            }
        }

        void drums(int step, Part part, boolean pickup) {
            add(step, 2, Score.Part.CHIP_KICK, 0, 120);
            add(step + 8, 2, Score.Part.CHIP_KICK, 0, 110);
            // Because && short-circuits, r is drawn only outside the bridge. Reordering the r
            // calls changes every later draw from the same seed.
            if (part != Part.BRIDGE && r.chance(30)) add(step + 6, 2, Score.Part.CHIP_KICK, 0, 100);
            add(step + 4, 2, Score.Part.CHIP_SNARE, 0, 110);
            add(step + 12, 2, Score.Part.CHIP_SNARE, 0, 110);
            // A three-step snare roll rising 90, 98, 106 leads into the next part.
            if (pickup) for (int p = 13; p < 16; p++) add(step + p, 1, Score.Part.CHIP_SNARE, 0, 90 + (p - 13) * 8);
            int hatEvery = part == Part.B ? 1 : 2;
            for (int b = 0; b < 16; b += hatEvery) {
                add(step + b, 1, Score.Part.CHIP_HAT, 0, (b % 4 == 0) ? 100 : 76);
            }
        }

        void ending(int step, Chords.Chord chord) {
            // Built on the key rather than the chord, with a third of 3 or 4 semitones depending
            // on the mode.
            int root = inOctave(key, 60), third = root + (minor ? 3 : 4), fifth = root + 7;
            int[] rise = {root, third, fifth, root + 12, third + 12, fifth + 12};
            for (int i = 0; i < rise.length; i++) add(step + i, 1, Score.Part.CHIP_ARP, rise[i], 100);
            int hit = step + rise.length;
            // The held lead note never goes below 67.
            add(hit, 26, Score.Part.CHIP_LEAD, Math.max(67, root + 12), 110);
            add(hit, 26, Score.Part.CHIP_BASS, inOctave(key, 36), 110);
            add(hit, 2, Score.Part.CHIP_KICK, 0, 120);
            add(hit, 2, Score.Part.CHIP_SNARE, 0, 110);
        }
    }
}
