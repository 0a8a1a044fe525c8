package nl.norlavo.wisp.music;

import java.util.List;

/**
 * A lofi hip-hop loop: keys chords over a boom-bap beat, with a short tune
 * on guitar, vibes or flute. Only the tune parts are lengthened to fit the
 * song.
 */
final class LofiHipHop {
    static Score compose(long seed) { return new Tune(seed).compose(); }

    private LofiHipHop() {}

    private static final class Tune extends Track {
        Chords.Progression prog;
        int barsPerChord;
        int[][] keys;
        int[] kick;
        int[][] tunes;
        int[][] moves;
        Score.Part lead;      // the song's tune voice: guitar, vibes or flute
        int[] degrees;        // scale degrees the tune moves over
        int[][] voicings;
        Part[] partOf;        // bar -> part
        int[] localOf;        // bar -> bar within that part

        Tune(long seed) { super(seed); }

        Score compose() {
            int bpm = r.between(70, 90);
            int swing = r.between(16, 30);
            key = r.nextInt(12);
            prog = r.pick(PROGRESSIONS);
            // Either way the chord loop spans four bars.
            barsPerChord = prog.chords().length == 2 ? 2 : 1;   // 2-chord = 2 bars each, 4-chord = 1 each
            voicings = Chords.voiceLoop(prog, key);   // the bar loop all the backing harmony rides on
            kick = r.pick(KICKS);
            keys = r.pick(KEYS);
            boolean keysBefore = r.chance(50);
            int start = keysBefore ? 0 : 2;
            lead = r.pick(new Score.Part[]{Score.Part.GUITAR, Score.Part.VIBES, Score.Part.FLUTE});
            degrees = prog.minor()
                ? new int[]{0, 3, 5, 7, 10}               // minor pentatonic
                : new int[]{0, 2, 4, 7, 9};               // major pentatonic
            tunes = new int[2][];
            moves = new int[2][];
            for (int m = 0; m < 2; m++) {
                tunes[m] = r.pick(RHYTHMS);
                moves[m] = new int[tunes[m].length];
                for (int i = 0; i < moves[m].length; i++)
                    moves[m][i] = r.pick(MOVES);      // scale-step moves between adjacent tune-notes
            }
            boolean fill = r.chance(50);       // whether every fourth bar ends on an open hat

            List<Part> arrangement = lengthen(
                List.of(Part.INTRO, Part.BEAT, Part.TUNE, Part.TUNE_AGAIN, Part.OUTRO),
                1,
                List.of(Part.TUNE, Part.TUNE_AGAIN),   // the tune gets longer
                this::length, bpm);
            Part[] parts = arrangement.toArray(new Part[0]);
            int bars = 0;
            // Each part's bar count is fixed by length(), so the unlengthened plan gives 4+8+8+8+4
            // = 32 bars.
            for (Part part : parts) bars += length(part);
            partOf = new Part[bars];
            localOf = new int[bars];
            int at = 0;
            for (Part part : parts) {
                for (int local = 0; local < length(part); local++, at++) {
                    partOf[at] = part;
                    localOf[at] = local;
                }
            }

            for (int bar = 0; bar < partOf.length; bar++) {
                Part part = partOf[bar];
                int local = localOf[bar];
                // Sixteen 16th-note steps per bar: bar 5 starts at step 80.
                int offset = bar * 16;
                boolean groove = part == Part.BEAT || part == Part.TUNE || part == Part.TUNE_AGAIN;
                // The drums drop out for bar 3 of the second tune.
                boolean build = part == Part.TUNE_AGAIN && local == 3;
                int[] voicing = voicingAt(bar);
                // In the OUTRO, taper the level bar by bar (100% down to 64%)
                int tide = part == Part.OUTRO ? 100 - local * 12 : 100;
                // The last bar holds one chord for the whole bar
                boolean endingBar = bar == partOf.length - 1;
                // The ending chord starts on the downbeat and lasts all 16 steps of the final bar.
                int[][] chordHits = endingBar ? new int[][]{{0, 16}} : keys;

                for (int[] k : chordHits) {
                    // Integer maths on the jittered level: 70 at tide 76 comes out at 70*76/100 =
                    // 53.
                    int v = jitter(k[0] == 0 ? 70 : 62) * tide / 100;   // hits off the downbeat are softer
                    for (int p : voicing)
                        add(offset + k[0], k[1], Score.Part.KEYS, p, v);
                }

                if (groove && !build) {
                    for (int ki : kick)
                        add(offset + ki, 2, Score.Part.KICK, 0, jitter(ki == 0 ? 112 : 96));
                    // Backbeat: steps 4 and 12 are beats two and four.
                    add(offset + 4, 2, Score.Part.CRACK, 0, jitter(116));
                    add(offset + 12, 2, Score.Part.CRACK, 0, jitter(116));
                    for (int t = 0; t < 16; t += 2) {
                        // Some songs open the hat on the last 8th of every 4th bar
                        if (fill && t == 14 && local % 4 == 3)
                            add(offset + t, 2, Score.Part.OPEN_HAT, 0, jitter(56));
                        else
                            add(offset + t, 1, Score.Part.HAT, 0, r.between(36, 64));
                    }
                    // Ghost hits fall on odd steps, between the 8th-note hats.
                    if (r.chance(40))        // ghost hat hit
                        add(offset + r.pick(new int[]{7, 11, 15}), 1, Score.Part.HAT, 0, r.between(24, 36));
                }

                // No bass in the intro, and the final bar keeps only the held chord.
                if (part != Part.INTRO && !endingBar)
                    bass(offset, bar, tide);

                if ((part == Part.TUNE || part == Part.TUNE_AGAIN)
                    || (part == Part.OUTRO && local < 2)) {
                    // Each rhythm spans two bars (steps 0 to 31), so a tune starts on every even
                    // local bar; in the OUTRO that is bar 0 only.
                    if (local % 2 == 0) {
                        // The second half of TUNE_AGAIN plays the second tune; everywhere else the first
                        int m = (part == Part.TUNE_AGAIN && local >= 4) ? 1 : 0;
                        int base = lead == Score.Part.GUITAR ? 60 : 64;  // guitar sits lower
                        line(offset, tunes[m], moves[m], degrees, this::chordAt,
                            lead, base, base + 20, 6, 70, base + 10);
                    }
                }
            }

            return new Score(bpm, swing, false, key, prog.minor(), partOf.length, true,
                start, notes, null, true);
        }

        /**
         * The outro taper, the build bar and the fill bars all count on these lengths.
         */
        int length(Part p) { return (p == Part.INTRO || p == Part.OUTRO) ? 4 : 8; }

        Chords.Chord chordAt(int step) {
            // Steps past the end are clamped to the last bar's chord.
            int bar = Math.min(partOf.length - 1, step / 16);
            // With two chords at two bars each, bar 5 gives 5/2 = 2, and 2 % 2 = 0: the first
            // chord.
            return prog.chords()[(bar / barsPerChord) % prog.chords().length];
        }

        /**
         * Same bar-to-slot mapping as chordAt.
         */
        int[] voicingAt(int bar) { return voicings[(bar / barsPerChord) % voicings.length]; }

        void bass(int offset, int bar, int tide) {
            Chords.Chord c = chordAt(offset);
            int root = inOctave(key + c.root(), 36);
            add(offset, 6, Score.Part.BASS, root, jitter(96) * tide / 100);
            add(offset + 10, 3, Score.Part.BASS, root + 7, jitter(84) * tide / 100);   // fifth
            Chords.Chord next = chordAt(offset + 16);
            // Identity comparison: both chords come from the same progression array, so this holds
            // only where the chord changes; inside a two-bar chord no approach note is added.
            if (next != c) {
                int target = inOctave(key + next.root(), 36);
                add(offset + 14, 2, Score.Part.BASS,
                    target > 36 ? target - 1 : target + 1, jitter(80) * tide / 100);  // Chromatic approach into the next root, two steps before it
            }
        }
    }

    private enum Part { INTRO, BEAT, TUNE, TUNE_AGAIN, OUTRO }

    private static final Chords.Progression[] PROGRESSIONS = {
        new Chords.Progression(true, new Chords.Chord[]{
            Chords.c(0, Chords.MIN9), Chords.c(5, Chords.MIN9)}),                       // im9-ivm9 (minor)
        new Chords.Progression(true, new Chords.Chord[]{
            Chords.c(0, Chords.MIN9), Chords.c(10, Chords.DOM9), Chords.c(8, Chords.MAJ9), Chords.c(7, Chords.MIN7)}),   // i-bVII9-VImaj9-v7
        new Chords.Progression(false, new Chords.Chord[]{
            Chords.c(2, Chords.MIN9), Chords.c(7, Chords.DOM9), Chords.c(0, Chords.MAJ9), Chords.c(9, Chords.MIN7)}),          // ii-V9-Imaj9-vi7
        new Chords.Progression(false, new Chords.Chord[]{
            Chords.c(5, Chords.MAJ9), Chords.c(4, Chords.MIN7), Chords.c(2, Chords.MIN9), Chords.c(0, Chords.MAJ9)}),          // IVmaj9-iii7-ii9-Imaj9
        new Chords.Progression(false, new Chords.Chord[]{
            Chords.c(0, Chords.MAJ9), Chords.c(9, Chords.MIN9), Chords.c(2, Chords.MIN9), Chords.c(7, Chords.DOM9)}),          // Imaj9-vi9-ii9-V9
    };

    // kick steps within a bar, always on the downbeat
    private static final int[][] KICKS = {{0, 10}, {0, 7, 10}, {0, 3, 10}, {0, 10, 11}};
    // [step, length] chord hits per bar
    private static final int[][][] KEYS = {{{0, 14}}, {{0, 6}, {10, 6}}, {{0, 3}, {6, 10}}, {{2, 6}, {10, 6}}};

    // tune rhythms, in 16th-note steps over two bars
    private static final int[][] RHYTHMS = {
        {0, 3, 6, 12, 18, 22},
        {2, 6, 8, 16, 24},
        {0, 4, 6, 10, 20, 26},
        {4, 7, 10, 16, 18},
    };
    private static final int[] MOVES = {-2, -1, -1, 0, 1, 1, 2, -1, 1};   // mostly stepwise + the odd leap

}
