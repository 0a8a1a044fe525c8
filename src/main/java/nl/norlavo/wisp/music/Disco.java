/*
 * Builds a seeded disco track as a Score, one bar of 16 sixteenth-note ticks at a time.
 * Tune.compose first picks the tempo, key, chord progression, scale, scratch pattern and hook. It
 * then lays out the song sections and flattens them into per-bar arrays that record each bar's
 * section and its index within that section. Each bar always gets drums and octave bass. Every
 * section except the intro and break also gets guitar and clav, and the chorus and outro add a
 * pad, stabs and a lead hook. chordAt reads the per-bar arrays, so those arrays must be filled
 * before any note that needs a chord is added.
 */
package nl.norlavo.wisp.music;

import java.util.Arrays;
import java.util.List;

final class Disco
{
    /**
     * Each chord is a root offset in semitones from the key plus a chord type. chordAt plays one
     * chord per bar and restarts the row at each section's first bar.
     */
    private static final Chords.Chord[][] PROGRESSIONS =
    {
            {Chords.c( 0, Chords.MIN9), Chords.c( 5, Chords.MIN9)},
            {Chords.c( 0, Chords.MIN7), Chords.c( 5, Chords.MIN9), Chords.c(10, Chords.DOM9), Chords.c( 3, Chords.MAJ9)},
            {Chords.c( 0, Chords.MAJ9), Chords.c( 9, Chords.MIN9), Chords.c( 2, Chords.MIN9), Chords.c( 7, Chords.DOM9)},
            {Chords.c( 2, Chords.MIN9), Chords.c( 7, Chords.DOM9)}
    };

    // 16th-note hits over the bar for the scratch-guitar figure
    private static final int[][] SCRATCH =
    {
            {0, 3, 6, 8, 10, 11, 14},
            {2, 3, 6, 7, 10, 14, 15},
            {0, 2, 4, 7, 8, 12, 14}
    };

    // clav hits: {16th offset, length in 16ths}
    private static final int[][] CLAV =
    {
            {0, 2},
            {3, 2},
            {10, 2},
            {13, 2}
    };

    // hook rhythms: note offsets in 16ths
    private static final int[][] HOOKS =
    {
            {0, 2, 4, 6, 12, 16, 18, 22, 24},
            {0, 3, 6, 10, 16, 19, 22},
            {2, 4, 8, 10, 14, 18, 24}
    };

    // relative moves picked for each hook note
    private static final int[] MOVES = {-2, -1, -1, 1, 1, 2, 0, 1, -1};

    /**
     * Private so the class is used only through the static compose.
     */
    private Disco()
    {
    }

    /**
     * A fresh Tune per call means no state is shared between calls.
     */
    static Score compose(final long seed)
    {
        final Tune tune = new Tune(seed);
        return tune.compose();
    }

    /**
     * compose fills the fields below in order, and the helpers read them afterwards, so compose is
     * the only entry point.
     */
    private static final class Tune extends Track
    {
        /**
         * Scale steps passed to line for the hook. compose picks Dorian or major.
         */
        int[] degrees;
        int[] scratch;
        int[] hook;
        /**
         * Parallel to hook, with one relative move per hook note.
         */
        int[] hookMoves;
        Chords.Chord[] prog;
        /**
         * Indexed by absolute bar number. Its length equals the song's total bar count.
         */
        Part[] partOf;
        int[] localOf; // bar index within its section

        Tune(final long seed)
        {
            super(seed);
        }

        Score compose()
        {
            final int tempo = r.between(112, 124);
            this.key = r.nextInt(12);
            this.prog = r.pick(PROGRESSIONS);
            // A progression that starts on a chord with a minor third (for example a MIN9 row)
            // selects Dorian. A MAJ9 start selects major.
            final boolean minor = this.prog[0].minorThird();
            this.degrees = minor
                ? new int[] {0, 2, 3, 5, 7, 9, 10} //Dorian.
                : new int[] {0, 2, 4, 5, 7, 9, 11};
            this.scratch = r.pick(SCRATCH);
            this.hook = r.pick(HOOKS);
            this.hookMoves = new int[this.hook.length];
            for (int i = 0; i < this.hookMoves.length;  ++i)
            {
                // MOVES lists -1 and 1 three times each but -2, 0 and 2 only once, so an even pick
                // favours single steps.
                this.hookMoves[i] = r.pick(MOVES);
            }

            //Song.
            final Part[] parts = lengthen(
                List.of(Part.INTRO, Part.VERSE, Part.CHORUS, Part.BREAK, Part.VERSE, Part.CHORUS, Part.OUTRO),
                1, List.of(Part.VERSE, Part.CHORUS),
                this::length, tempo)
                .toArray(Part[]::new);
            // Sections last 4 or 8 bars by length(). The seven-part base form alone is
            // 4+8+8+4+8+8+4 = 44 bars, before lengthen adds any.
            final int bars = Arrays.stream(parts).mapToInt(this::length).sum();
            this.partOf = new Part[bars];
            this.localOf = new int[bars];
            // at keeps counting across sections. A 4-bar intro fills bars 0–3 with local 0–3, and
            // the verse then starts at bar 4 with local 0.
            for (int i = 0, at = 0; i < parts.length;  ++i)
            {
                for (int j = 0; j < this.length(parts[i]); ++j)
                {
                    this.partOf[at] = parts[i];
                    this.localOf[at] = j;
                    ++at;
                }
            }

            for (int bar = 0; bar < bars;  ++bar)
            {
                final Part part = this.partOf[bar];
                final int local = this.localOf[bar];
                // One tick per sixteenth, 16 per bar.
                final int barTick = bar * 16;

                final Chords.Chord chord = this.chordAt(barTick);
                final int[] chordTones = Chords.voice(chord, this.key, null);
                // The outro fades by local bar: 100, 82, 64, 46.
                final int intensity = part == Part.OUTRO ? 100 - local * 18 : 100;

                //Drums.
                final boolean driving = part == Part.CHORUS;
                // This flags the final bar of every section except the outro, so drums() adds a
                // snare fill leading into the next section.
                final boolean lastBar = local == this.length(part) -1 && part != Part.OUTRO;
                this.drums(barTick, driving, lastBar, intensity);
                //Octave bass on the root.
                this.octaveBass(barTick, chord, intensity);

                // The intro and break keep only drums and bass.
                if (part == Part.INTRO || part == Part.BREAK) { continue; }

                //Scratch guitar on the top chord tone.
                for (final int sixteenth : this.scratch)
                {
                    // Hits on a beat (a sixteenth divisible by 4) get 54 before intensity scaling,
                    // and the others get 44.
                    this.add(barTick + sixteenth, 1, Score.Part.GUITAR,
                        chordTones[chordTones.length -1], jitter(sixteenth % 4 == 0 ? 54 : 44) * intensity / 100);
                }

                //Clav.
                for (final int[] cl : CLAV)
                {
                    for (final int tone : chordTones)
                    {
                        // All chord tones sound at each clav offset, giving four two-sixteenth
                        // chord hits per bar.
                        this.add(barTick + cl[0], cl[1], Score.Part.KEYS,
                            tone, jitter(64) * intensity / 100);
                    }
                }

                //Chorus and outro: pad, stabs and lead hook.
                if (part == Part.CHORUS || part == Part.OUTRO)
                {
                    //Saw pad holding the chord for two bars.
                    if (local % 2 == 0)
                    for (final int tone : chordTones)
                    {
                        // 32 ticks spans two bars, so starting only on even local bars keeps pads
                        // from overlapping.
                        this.add(barTick, 32, Score.Part.SAW_PAD, tone, jitter(66) * intensity / 100);
                    }
                    //Stabs.
                    for (final int sixteenth : new int[] {6, 14})
                    {
                        for (final int tone : chordTones)
                        {
                            // Stabs are not scaled by intensity, so they stay at full level
                            // through the outro fade.
                            this.add(barTick + sixteenth, 2, Score.Part.STAB,
                                tone, jitter(96));
                        }
                    }
                    //Lead hook.
                    if (local % 2 == 0)
                    this.line(barTick, this.hook, this.hookMoves, this.degrees, this::chordAt, Score.Part.SYNTH_LEAD,
                        64, 84, 4, 92, 72);
                }
            }

            return new Score(tempo, r.between(0, 10), false, this.key, minor,
                bars, false, 1, this.notes);
        }

        int length(final Part part)
        {
            // Intro, break and outro last 4 bars, and verse and chorus last 8.
            return part == Part.INTRO || part == Part.BREAK || part == Part.OUTRO ? 4 : 8;
        }

        Chords.Chord chordAt(final int tick)
        {
            final int maxIndex = this.partOf.length  -1;
            // Clamping to the last bar lets ticks past the song's end reuse the final bar's chord.
            // The local index restarts the progression per section: a four-chord row at verse bar
            // 5 gives 5 % 4 = 1, the second chord.
            return this.prog[this.localOf[Math.min(maxIndex, tick / 16)] % this.prog.length];
        }

        void drums(final int barTick, final boolean driving, final boolean lastBar, final int intensity)
        {
            for (int beat = 0; beat < 4; ++beat)
            {
                // A kick on every beat (ticks 0, 4, 8, 12).
                this.add(barTick + beat * 4, 2, Score.Part.PUNCH_KICK, 0,
                    jitter(106) * intensity / 100);
            }
            // A backbeat on beats two and four.
            this.add(barTick + 4, 2, Score.Part.CRACK, 0, jitter(96) * intensity / 100);
            this.add(barTick + 12, 2, Score.Part.CRACK, 0,
                jitter(96) * intensity / 100);
            if (driving)
            {
                // Claps skip intensity scaling and occur only when driving, which is the chorus.
                this.add(barTick + 4, 2, Score.Part.CLAP, 0, jitter(84));
                this.add(barTick + 12, 2, Score.Part.CLAP, 0, jitter(84));
            }
            for (int sixteenth = 0; sixteenth < 16; ++sixteenth)
            {
                // Offbeat eighths (2, 6, 10, 14) get open hats. The remaining sixteenths get
                // closed hats at 40 on even steps and 26 on odd ones.
                if (sixteenth % 4 == 2)
                {
                    this.add(barTick + sixteenth, 2, Score.Part.OPEN_HAT, 0,
                        jitter(44) * intensity / 100);
                }
                else
                {
                    this.add(barTick + sixteenth, 1, Score.Part.HAT, 0,
                        jitter(sixteenth % 2 == 0 ? 40 : 26) * intensity / 100);
                }
            }
            if (lastBar)
            {
                for (int sixteenth = 12; sixteenth < 16; ++sixteenth)
                {
                    // The fill rises over the last beat: 70, 78, 86, 94.
                    this.add(barTick + sixteenth, 1, Score.Part.CRACK, 0,
                        70 + (sixteenth - 12) * 8);
                }
            }
        }

        void octaveBass(final int barTick, final Chords.Chord chord, final int intensity)
        {
            final int rootPitch = inOctave(this.key + chord.root(), 28);
            for (int eighth = 0; eighth < 8; ++eighth)
            {
                // Eighths alternate the root and the octave above: tick 0 root at 100, tick 2
                // octave at 90, and so on.
                this.add(barTick + eighth * 2, 2, Score.Part.ROCK_BASS,
                    eighth % 2 == 0 ? rootPitch : rootPitch + 12, jitter(eighth % 2 == 0 ? 100 : 90) * intensity / 100);
            }
        }
    }

    /**
     * Song sections, separate from the Score.Part instrument names.
     */
    private enum Part
    {
        INTRO,
        VERSE,
        CHORUS,
        BREAK,
        OUTRO
    }
}
