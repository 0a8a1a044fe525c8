/*
 * Builds a punk-rock Score from a seed. Tune.compose first fixes tempo, key, mode, the verse and
 * chorus progressions and four lead-line voices. It then lays out the song form and fills partOf
 * and localOf, so each bar knows its section and its index inside that section. A single pass over
 * the bars writes guitar, bass, drums and lead notes section by section through the shared
 * helpers. Because root, rootInterval and chordAt read partOf and localOf, both arrays must be
 * filled before any note is written.
 */
package nl.norlavo.wisp.music;

import java.util.List;

/** Fast punk rock at 168-198 bpm. */
final class PunkRock {

    /**
     * Triad shapes as semitones above a chord root; chordAt picks one of them for the lead lines.
     */
    private static final int[] MAJOR = {0, 4, 7};
    private static final int[] MINOR = {0, 3, 7};

    /**
     * Chord roots in semitones above the key, four per progression; compose takes both the verse
     * and the chorus from the pool that matches the mode.
     */
    private static final int[][] MAJOR_PROGRESSIONS = {{0, 5, 7, 5}, {0, 7, 9, 5}, {9, 5, 0, 7}, {0, 0, 5, 7}, {0, 5, 0, 7}};
    private static final int[][] MINOR_PROGRESSIONS = {{0, 8, 3, 10}, {0, 10, 8, 10}, {0, 3, 10, 8}, {0, 0, 8, 10}};
    /**
     * Step offsets for a lead phrase. They reach 28, past one 16-step bar, and line is only
     * started on even local bars.
     */
    private static final int[][] RHYTHMS = {{0, 4, 8, 10, 12, 16, 20, 24}, {0, 2, 4, 8, 12, 16, 18, 20, 24},
            {2, 4, 6, 8, 12, 18, 20, 24, 28}, {0, 4, 6, 8, 16, 20, 22, 24}, {0, 2, 4, 6, 8, 12, 20, 24}};
    /**
     * -1 and 1 appear three times each, and -2, 0 and 2 once each.
     */
    private static final int[] MOVES = {-2, -1, -1, 0, 1, 1, 2, -1, 1};

    private PunkRock() {
    }

    static Score compose(long seed) {
        return new Tune(seed).compose();
    }

    private static final class Tune extends Track {
        /**
         * Section of each bar, indexed by global bar number.
         */
        Part[] partOf;
        /**
         * Bar index within its section, parallel to partOf; 0 is the first bar of a section.
         */
        int[] localOf;
        int[] verse;
        int[] chorus;
        /**
         * When set, verses use the polka groove instead of the backbeat.
         */
        boolean polkaVerse;
        boolean minor;
        int[] degrees;
        int[][] tune;   // voices 0-1 play in the chorus, voices 2-3 in the verses
        /**
         * One move per rhythm hit, so moves[v] always has the length of tune[v].
         */
        int[][] moves;

        Tune(long seed) {
            super(seed);
        }

        Score compose() {
            int bpm = r.between(168, 198);
            key = r.nextInt(12);
            minor = r.chance(30);
            int[][] pool = minor ? MINOR_PROGRESSIONS : MAJOR_PROGRESSIONS;
            int verseIndex = r.nextInt(pool.length);
            this.verse = pool[verseIndex];
            // Adding an offset from 1 to pool.length - 1 modulo the pool size never lands back on
            // verseIndex, so the chorus differs from the verse; e.g. with the four minor
            // progressions, verseIndex 3 and an offset of 2 give index 1.
            this.chorus = pool[(verseIndex + r.between(1, pool.length - 1)) % pool.length];
            this.polkaVerse = r.chance(30);
            // Minor or major pentatonic degrees, the pitch set for the lead lines.
            this.degrees = minor ? new int[]{0, 3, 5, 7, 10} : new int[]{0, 2, 4, 7, 9};
            this.tune = new int[4][];
            this.moves = new int[4][];
            for (int v = 0; v < 4; v++) {
                tune[v] = r.pick(RHYTHMS);
                moves[v] = new int[tune[v].length];
                for (int i = 0; i < moves[v].length; i++) {
                    moves[v][i] = r.pick(MOVES);
                }
            }

            // The final form comes from lengthen, so the bar count below is summed from its result
            // rather than taken from the listed sections.
            Part[] parts = lengthen(List.of(Part.INTRO, Part.VERSE, Part.CHORUS, Part.VERSE, Part.CHORUS,
                    Part.BRIDGE, Part.CHORUS, Part.CHORUS, Part.END), 4, List.of(Part.VERSE, Part.CHORUS),
                    this::length, bpm).toArray(new Part[0]);
            int bars = 0;
            for (Part part : parts) {
                bars += length(part);
            }
            // Flattens the form into one entry per bar; e.g. INTRO followed by VERSE gives localOf
            // 0-3 for the intro and 0-7 for the verse, which starts at global bar 4.
            partOf = new Part[bars];
            localOf = new int[bars];
            int at = 0;
            for (Part part : parts) {
                for (int i = 0; i < length(part); i++) {
                    partOf[at] = part;
                    localOf[at] = i;
                    at++;
                }
            }

            for (int bar = 0; bar < bars; bar++) {
                Part part = partOf[bar];
                int l = localOf[bar];
                // True on the final bar of a section, where the drums play a fill and the verse
                // switches from palm mutes to open power chords.
                boolean lastOfPart = l == length(part) - 1;
                int s = bar * Score.STEPS_PER_BAR;
                int root = root(bar);
                switch (part) {
                    case INTRO -> {
                        eighths(s, Score.Part.POWER_CHORD, root, 104);
                        // Intro bar 0 is guitar alone and bar 1 adds a hat count-in. Bars 2 and 3
                        // bring in drums and bass, with a crash on bar 2; bar 3 is the last intro
                        // bar, so it gets the fill.
                        if (l == 2) {
                            add(s, 16, Score.Part.CRASH, 0, jitter(105));
                        }
                        if (l >= 2) {
                            beat(s, false, lastOfPart);
                            bass(s, root);
                        } else if (l == 1) {
                            // A count-in on the hat.
                            for (int i = 0; i < 16; i += 4) {
                                add(s + i, 1, Score.Part.HAT, 0, 90);
                            }
                        }
                    }
                    case VERSE -> {
                        if (lastOfPart) {
                            eighths(s, Score.Part.POWER_CHORD, root, 100);
                        } else {
                            eighths(s, Score.Part.PALM_MUTE, root, 96);
                        }
                        beat(s, polkaVerse, lastOfPart);
                        bass(s, root);
                        if (l % 2 == 0) {
                            // The verse lead starts on bars 0, 2, 4 and 6 and alternates voices 2
                            // and 3; e.g. l = 2 gives 2 + 1 = voice 3, and l = 4 gives voice 2.
                            int v = 2 + (l / 2) % 2;
                            line(s, tune[v], moves[v], degrees, this::chordAt, Score.Part.LEAD_GUITAR, 57, 74, 4, 78, 64);
                        }
                    }
                    case CHORUS -> {
                        // Crash on the first bar of each four-bar half, l = 0 and l = 4.
                        if (l % 4 == 0) {
                            add(s, 16, Score.Part.CRASH, 0, jitter(100));
                        }
                        eighths(s, Score.Part.POWER_CHORD, root, 108);
                        beat(s, false, lastOfPart);
                        bass(s, root);
                        if (l % 2 == 0) {
                            // Across an 8-bar chorus the phrases at l = 0, 2, 4 and 6 use voices
                            // 0, 0, 1 and 0, since only l = 4 makes (l / 2) % 4 equal 2.
                            int v = (l / 2) % 4 == 2 ? 1 : 0;
                            line(s, tune[v], moves[v], degrees, this::chordAt, Score.Part.LEAD_GUITAR, 62, 81, 4, 92, 71);
                        }
                    }
                    case BRIDGE -> {
                        // Each bridge bar holds one whole-bar chord and bass note over a single
                        // downbeat kick.
                        add(s, 16, Score.Part.POWER_CHORD, root, jitter(100));
                        // Drops the bass an octave only when the result stays at 28 or above, the
                        // same rule bass applies.
                        add(s, 16, Score.Part.ROCK_BASS, root - 12 >= 28 ? root - 12 : root, jitter(96));
                        add(s, 2, Score.Part.PUNCH_KICK, 0, jitter(110));
                        if (l >= length(part) - 2) {
                            // A rising snare build over the last two bars of the bridge.
                            int every = l == length(part) - 1 ? 1 : 2;
                            for (int i = 0; i < 16; i += every) {
                                // Velocity rises with the position in the whole bridge and is not
                                // jittered; with a length of 8, l = 6, i = 0 gives 50 + 4800 / 128
                                // = 87, and l = 7, i = 15 gives 50 + 6350 / 128 = 99.
                                add(s + i, 1, Score.Part.CRACK, 0, 50 + ((l * 16 + i) * 50) / (length(part) * 16));
                            }
                        } else {
                            // Earlier bridge bars keep one snare on beat 3 under ride quarters.
                            add(s + 8, 2, Score.Part.CRACK, 0, jitter(105));
                            for (int i = 0; i < 16; i += 4) {
                                add(s + i, 4, Score.Part.RIDE, 0, jitter(70));
                            }
                        }
                    }
                    case END -> {
                        // Only the first END bar writes notes; the 32-step chord and bass span
                        // both END bars, so the second bar just rings.
                        if (l == 0) {
                            add(s, 32, Score.Part.POWER_CHORD, chordRoot(0), 115);
                            add(s, 32, Score.Part.ROCK_BASS, chordRoot(0) - 12 >= 28 ? chordRoot(0) - 12 : chordRoot(0), 105);
                            add(s, 16, Score.Part.CRASH, 0, 115);
                            add(s, 2, Score.Part.PUNCH_KICK, 0, 115);
                            add(s, 2, Score.Part.CRACK, 0, 110);
                        }
                    }
                }
            }
            // Swing 0, straight eighths, no crackle and keys tone 0, which is KEYS_TINE.
            return new Score(bpm, 0, false, key, minor, bars, false, 0, notes);
        }

        /**
         * Intro 4 bars, END 2 and every other section 8; the bar layout, rootInterval and the
         * bridge build all depend on these lengths.
         */
        int length(Part part) {
            return switch (part) {
                case INTRO -> 4;
                case END -> 2;
                default -> 8;
            };
        }

        int chordRoot(int interval) {
            return inOctave(key + interval, 40);
        }

        int rootInterval(int bar) {
            int l = localOf[bar];
            return switch (partOf[bar]) {
                // Verse chords change every two bars and cycle the four verse roots, END sits on
                // the tonic, and every other section, intro and bridge included, takes one chorus
                // chord per bar; e.g. verse {0, 8, 3, 10} at l = 5 gives index 2, so 3.
                case VERSE -> verse[(l / 2) % verse.length];
                case END -> 0;
                default -> chorus[l % chorus.length];
            };
        }

        int root(int bar) {
            return chordRoot(rootInterval(bar));
        }

        Chords.Chord chordAt(int step) {
            // Clamps to the last bar, so a step beyond the end of the song still reads the final
            // bar's chord.
            int root = rootInterval(Math.min(partOf.length - 1, step / Score.STEPS_PER_BAR));
            // In minor, roots 0, 5 and 7 give minor triads and all others major; in major, roots
            // 2, 4 and 9 give minor triads; e.g. a minor key with root 8 gives a major triad.
            boolean majorChord = minor
                    ? !(root == 0 || root == 5 || root == 7)
                    : !(root == 2 || root == 4 || root == 9);
            return Chords.c(root, majorChord ? MAJOR : MINOR);
        }

        /** Straight eighth notes, accented on the beats. */
        void eighths(int s, Score.Part part, int root, int velocity) {
            for (int i = 0; i < 16; i += 2) {
                // Hits on quarter beats (i % 4 == 0) get the given velocity and off-beat eighths
                // get 14 less; e.g. 96 gives 96 and 82 before jitter.
                add(s + i, 2, part, root, jitter(i % 4 == 0 ? velocity : velocity - 14));
            }
        }

        void bass(int s, int root) {
            // One octave below the chord root unless that falls under 28; e.g. 40 becomes 28, but
            // 39 stays 39.
            int bassRoot = root - 12 >= 28 ? root - 12 : root;
            for (int i = 0; i < 16; i += 2) {
                add(s + i, 2, Score.Part.ROCK_BASS, bassRoot, jitter(i % 4 == 0 ? 100 : 88));
            }
        }

        void beat(int s, boolean polka, boolean fill) {
            if (polka) {
                // Punk polka: the kick on every beat, the snare on the "ands".
                for (int i = 0; i < 16; i += 4) {
                    add(s + i, 2, Score.Part.PUNCH_KICK, 0, jitter(105));
                }
                for (int i = 2; i < 16; i += 4) {
                    add(s + i, 1, Score.Part.CRACK, 0, jitter(84));
                }
            } else {
                // Backbeat: kicks on steps 0 and 8 with an optional extra on 10, and snares on 4
                // and 12.
                add(s, 2, Score.Part.PUNCH_KICK, 0, jitter(110));
                add(s + 8, 2, Score.Part.PUNCH_KICK, 0, jitter(100));
                if (r.chance(40)) {
                    add(s + 10, 2, Score.Part.PUNCH_KICK, 0, jitter(90));
                }
                add(s + 4, 2, Score.Part.CRACK, 0, jitter(108));
                // A fill bar drops the step-12 snare because the 16th-note fill below covers steps
                // 12 to 15.
                if (!fill) {
                    add(s + 12, 2, Score.Part.CRACK, 0, jitter(108));
                }
            }
            if (fill) {
                for (int i = 12; i < 16; i++) {
                    // Unjittered rising fill; steps 12 to 15 get 94, 96, 98 and 100.
                    add(s + i, 1, Score.Part.CRACK, 0, 70 + i * 2);
                }
            }
            // Hats on every eighth in both grooves, louder on the beats.
            for (int i = 0; i < 16; i += 2) {
                add(s + i, 1, Score.Part.HAT, 0, jitter(i % 4 == 0 ? 80 : 60));
            }
        }
    }

    /**
     * length and rootInterval branch on these section kinds.
     */
    private enum Part {
        INTRO, VERSE, CHORUS, BRIDGE, END
    }
}
