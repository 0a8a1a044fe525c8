/*
 * Composes one synthwave Score from a seed. compose builds a fresh Tune, a Track subclass. Tune
 * draws tempo, key, progression, bars per chord, voicings, bass pattern and two lead rhythms from
 * its random source. It then stretches the song plan to length and flattens it into the per-bar
 * arrays partOf and localOf. chordAt reads those arrays, so they must be filled before the bar
 * loop renders pad, pluck, bass, drums, effects and the chorus lead into the shared notes list.
 */
package nl.norlavo.wisp.music;

import java.util.ArrayList;
import java.util.List;

/** Retro synthwave at 92–118 BPM: a saw pad on ninth chords, a 16th-note pluck arpeggio,
 *  an ostinato bass, drums, and a synth lead in the choruses. */
final class Synthwave {
    /** Four-chord loops of minor and major ninth chords. */
    private static final Chords.Progression[] PROGRESSIONS = {
        new Chords.Progression(true, new Chords.Chord[] {Chords.c(0, Chords.MIN9), Chords.c(8, Chords.MAJ9), Chords.c(3, Chords.MAJ9), Chords.c(10, Chords.MAJ9)}),
        new Chords.Progression(true, new Chords.Chord[] {Chords.c(0, Chords.MIN9), Chords.c(8, Chords.MAJ9), Chords.c(10, Chords.MAJ9), Chords.c(10, Chords.MAJ9)}),
        new Chords.Progression(true, new Chords.Chord[] {Chords.c(8, Chords.MAJ9), Chords.c(10, Chords.MAJ9), Chords.c(0, Chords.MIN9), Chords.c(0, Chords.MIN9)}),
        new Chords.Progression(false, new Chords.Chord[] {Chords.c(0, Chords.MAJ9), Chords.c(7, Chords.MAJ9), Chords.c(9, Chords.MIN9), Chords.c(5, Chords.MAJ9)}),
    };

    /** Bass ostinatos as {@code {tick, length, octave}}. */
    private static final int[][][] BASS = {
        {{0, 2, 0}, {2, 2, 0}, {4, 2, 0}, {6, 2, 0}, {8, 2, 0}, {10, 2, 0}, {12, 2, 0}, {14, 2, 0}},
        {{0, 2, 0}, {2, 2, 1}, {4, 2, 0}, {6, 2, 1}, {8, 2, 0}, {10, 2, 1}, {12, 2, 0}, {14, 2, 1}},
        {{0, 1, 0}, {2, 1, 0}, {3, 1, 0}, {4, 1, 0}, {6, 1, 0}, {7, 1, 0}, {8, 1, 0}, {10, 1, 0}, {11, 1, 0}, {12, 1, 0}, {14, 1, 0}, {15, 1, 0}},
    };

    /** Onset ticks for the CHORUS topline. */
    private static final int[][] RHYTHMS = {
        {0, 6, 8, 12, 16, 22, 24},
        {0, 4, 8, 10, 12, 16, 24},
        {0, 3, 6, 8, 16, 19, 22, 24},
    };

    /** Topline step moves, biased slightly upward. */
    private static final int[] MOVES = {-2, -1, -1, 0, 1, 1, 2, -1, 1, 3};

    private Synthwave() {}

    /**
     * Each call builds a new Tune, so notes never carry over from one score to the next.
     */
    static Score compose(long seed) {
        return new Tune(seed).compose();
    }

    private static final class Tune extends Track {
        Chords.Progression prog;
        int barsPerChord;
        int[][] voicings;
        int[] degrees;
        /** The two topline rhythms and their step moves. */
        int[][] tunes;
        int[][] moves;
        /**
         * Index into BASS, chosen once, so every verse and chorus bar plays the same ostinato.
         */
        int bass;
        /** Part of the song at each bar, and the bar within that part. */
        Part[] partOf;
        /**
         * Runs parallel to partOf: for bar b, localOf[b] is its 0-based position inside its part.
         */
        int[] localOf;

        Tune(long seed) {
            super(seed);
        }

        Score compose() {
            int tempo = r.between(92, 118);
            key = r.nextInt(12);
            prog = r.pick(PROGRESSIONS);
            // With 2, each chord spans 32 ticks, so a four-chord loop covers 8 bars instead of 4.
            barsPerChord = r.pick(new int[] {1, 2});
            voicings = Chords.voiceLoop(prog, key);
            bass = r.nextInt(BASS.length);

            // Natural-minor or major scale steps above the key; the chorus lead walks only these
            // pitch classes.
            degrees = prog.minor() ? new int[] {0, 2, 3, 5, 7, 8, 10} : new int[] {0, 2, 4, 5, 7, 9, 11};
            tunes = new int[2][];
            moves = new int[2][];
            // Each move array matches its rhythm's length, so every onset gets its own scale step.
            for (int v = 0; v < 2; v++) {
                tunes[v] = r.pick(RHYTHMS);
                moves[v] = new int[tunes[v].length];
                for (int i = 0; i < moves[v].length; i++) {
                    moves[v][i] = r.pick(MOVES);
                }
            }

            // intro, verse, chorus, break, verse, chorus, outro
            List<Part> plan = lengthen(List.of(Part.INTRO, Part.VERSE, Part.CHORUS, Part.BREAK, Part.VERSE, Part.CHORUS, Part.OUTRO),
                    1, List.of(Part.VERSE, Part.CHORUS), this::length, tempo);
            // Flattens the plan into bars, e.g. INTRO then VERSE gives bars 0–3 as INTRO with
            // locals 0–3 and bars 4–11 as VERSE with locals 0–7.
            List<Part> partOfList = new ArrayList<>();
            List<Integer> localOfList = new ArrayList<>();
            for (Part part : plan) {
                for (int i = 0; i < length(part); i++) {
                    partOfList.add(part);
                    localOfList.add(i);
                }
            }
            partOf = partOfList.toArray(new Part[0]);
            localOf = localOfList.stream().mapToInt(Integer::intValue).toArray();

            for (int bar = 0; bar < partOf.length; bar++) {
                Part part = partOf[bar];
                int local = localOf[bar];
                // A bar is 16 ticks, one per sixteenth note.
                int tick = bar * 16;
                boolean lastBar = local == length(part) - 1;
                // In the outro, locals 0–3 give 100, 85, 70 and 55 percent velocity.
                int fade = part == Part.OUTRO ? 100 - 15 * local : 100;
                Chords.Chord chord = chordAt(tick);
                // Uses the same index as chordAt, e.g. with barsPerChord 2, bar 5 maps to 5 / 2 =
                // 2, the third voicing.
                int[] voicing = voicings[bar / barsPerChord % voicings.length];

                // Chord pad: one saw-pad voicing per chord change.
                if (bar % barsPerChord == 0) {
                    for (int tone : voicing) {
                        // The pad holds for the full chord span, so it lasts until the next
                        // change.
                        add(tick, 16 * barsPerChord, Score.Part.SAW_PAD, tone, jitter(70) * fade / 100);
                    }
                }
                // 16th-note arpeggio of the voicing, one octave up.
                arpeggio16(tick, voicing, fade);

                if (part == Part.VERSE || part == Part.CHORUS) {
                    bassBar(tick, chord);
                    drums(tick, part == Part.CHORUS, lastBar);
                }
                // Inserted VERSE, CHORUS pairs keep every verse followed by a chorus, so this
                // riser always leads into one.
                if (part == Part.VERSE && lastBar) {
                    add(tick, 16, Score.Part.RISER, 0, 100);
                }
                if (part == Part.CHORUS && local == 0) {
                    add(tick, 16, Score.Part.CRASH, 0, jitter(100));
                }
                // The CHORUS topline: a synth lead that walks the key's scale over the chords.
                if (part == Part.CHORUS && local % 2 == 0) {
                    // Fires on chorus bars 0, 2, 4 and 6. Every rhythm reaches tick 24, and line
                    // clips notes at tick 32, so each phrase spans two bars. Bar 4 uses the second
                    // rhythm and moves, the others the first. The lead stays in 64–84 and starts
                    // near 72.
                    line(tick, tunes[local == 4 ? 1 : 0], moves[local == 4 ? 1 : 0], degrees,
                            t -> chordAt(t), Score.Part.SYNTH_LEAD, 64, 84, 8, 96, 72);
                }
            }
            return new Score(tempo, 0, false, key, prog.minor(), partOf.length, false, 0, notes);
        }

        int length(Part part) {
            return part == Part.INTRO || part == Part.BREAK || part == Part.OUTRO ? 4 : 8;
        }

        Chords.Chord chordAt(int tick) {
            // Clamping maps any tick at or past the end of the song to the last bar's chord.
            int bar = Math.min(partOf.length - 1, tick / 16);
            return prog.chords()[bar / barsPerChord % prog.chords().length];
        }

        /** The voicing one octave up, arpeggiated up and back down on every 16th note. */
        void arpeggio16(int tick, int[] voicing, int fade) {
            // An up-and-down cycle without repeated ends: n tones give 2n − 2 steps, e.g.
            // a,b,c,d,e,d,c,b for five.
            int[] up = new int[voicing.length * 2 - 2];
            for (int i = 0; i < voicing.length; i++) {
                up[i] = voicing[i] + 12;
            }
            // Fills the descent from the second-highest tone down to the second-lowest, after the
            // ascent in slots 0 to n − 1.
            for (int i = voicing.length - 2, j = voicing.length; i > 0; i--, j++) {
                up[j] = voicing[i] + 12;
            }
            for (int s = 0; s < 16; s++) {
                // The 16 steps wrap around the cycle, and every fourth sixteenth gets the louder
                // accent.
                add(tick + s, 1, Score.Part.SYNTH_PLUCK, up[s % up.length], jitter(s % 4 == 0 ? 84 : 66) * fade / 100);
            }
        }

        void bassBar(int tick, Chords.Chord chord) {
            // Puts the chord root in the octave starting at 33; an octave flag of 1 in a hit
            // raises it 12.
            int root = inOctave(key + chord.root(), 33);
            for (int[] hit : BASS[bass]) {
                add(tick + hit[0], hit[1], Score.Part.SYNTH_BASS, root + hit[2] * 12, jitter(hit[0] % 4 == 0 ? 104 : 92));
            }
        }

        void drums(int tick, boolean intense, boolean fill) {
            // Chorus bars get four kicks, on 0, 4, 8 and 12; verse bars get two, on 0 and 8.
            for (int s = 0; s < 16; s += intense ? 4 : 8) {
                add(tick + s, 2, Score.Part.PUNCH_KICK, 0, jitter(108));
            }
            add(tick + 4, 2, Score.Part.BIG_SNARE, 0, jitter(104));
            add(tick + 12, 2, Score.Part.BIG_SNARE, 0, jitter(104));
            // On a part's last bar, a snare run on ticks 13–15 rises through 70, 80 and 90.
            if (fill) {
                for (int s = 13; s < 16; s++) {
                    add(tick + s, 1, Score.Part.BIG_SNARE, 0, 70 + 10 * (s - 13));
                }
            }
            for (int s = 0; s < 16; s++) {
                // Hats on every sixteenth, with even steps louder than odd ones.
                add(tick + s, 1, Score.Part.HAT, 0, jitter(s % 2 == 0 ? 44 : 28));
            }
        }
    }

    private enum Part {
        INTRO, VERSE, CHORUS, BREAK, OUTRO
    }
}
