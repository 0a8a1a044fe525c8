/*
 * Builds a seeded drum-and-bass Score at 170–176 BPM. Tune.compose first picks a progression and a
 * liquid or neuro flavour, along with kick, ghost, bass, keys, stab and hat patterns, and stores
 * the ones the helpers need in fields. It then builds a form of {type, bars} segments and grows it
 * until it is long enough. The form is expanded into per-bar arrays of segment type, bar within
 * segment, and count of earlier drops. A single pass over the bars then adds crashes, risers,
 * drums, bass, pads, keys or stabs, and arpeggios. Bass and stabs are written two bars at a time
 * from even bars.
 */
package nl.norlavo.wisp.music;

import java.util.ArrayList;
import java.util.List;

final class DrumAndBass
{
    //Structure segment types.
    private static final int INTRO = 0;
    private static final int DROP = 1;
    private static final int BREAKDOWN = 2;
    private static final int OUTRO = 3;

    //Bass tones.
    private static final int R = 0; //Root.
    private static final int O = 1; //Octave.
    private static final int F = 2; //Fifth.
    private static final int SEVENTH = 3;
    /**
     * Each progression holds root offsets and chord types. A two-chord row later gets four bars
     * per chord, and a four-chord row gets two, so both cycle every eight bars.
     */
    private static final Chords.Progression[] PROGRESSIONS =
    {
            new Chords.Progression(true, new Chords.Chord[] {Chords.c( 0, Chords.MIN9), Chords.c( 8, Chords.MAJ9), Chords.c( 3, Chords.MAJ9), Chords.c(10, Chords.DOM9)}),
            new Chords.Progression(true, new Chords.Chord[] {Chords.c( 0, Chords.MIN9), Chords.c( 5, Chords.MIN9)}),
            new Chords.Progression(true, new Chords.Chord[] {Chords.c( 0, Chords.MIN9), Chords.c( 8, Chords.MAJ9), Chords.c( 5, Chords.MIN9), Chords.c( 7, Chords.MIN7)}),
            new Chords.Progression(true, new Chords.Chord[] {Chords.c( 8, Chords.MAJ9), Chords.c(10, Chords.DOM9), Chords.c( 0, Chords.MIN9), Chords.c( 0, Chords.MIN9)}),
            new Chords.Progression(false, new Chords.Chord[] {Chords.c( 0, Chords.MAJ9), Chords.c( 9, Chords.MIN9), Chords.c( 5, Chords.MAJ9), Chords.c( 7, Chords.DOM9)}),
    };

    //Drum-loop shapes:
    //   kick placements as 16th-offsets for two bars,
    //   ghost-snare 16th-offsets.
    private static final int[][][] KICKS =
    {
            {{0, 10}, {0, 10}},
            {{0, 10}, {0, 2, 10}},
            {{0, 7, 10}, {0, 10, 11}},
            {{0, 10}, {2, 10}}
    };
    /**
     * Picked independently of KICKS. The empty row means no ghost snares.
     */
    private static final int[][] GHOSTS =
    {
            {7, 15},
            {9, 14},
            {7, 9, 15},
            {}
    };

    //Bass hits over two bars: {16th-offset, length in 16ths, tone}.
    //Tone: 0=root, 1=octave, 2=fifth, 3=seventh.
    private static final int[][][] BASS =
    {
            {{0, 10, 0}, {10, 6, 0}, {16, 8, 0}, {24, 4, 1}, {28, 4, 0}},
            {{0, 6, 0}, {6, 4, 0}, {10, 22, 0}},
            {{0, 3, 0}, {3, 7, 0}, {10, 6, 2}, {16, 10, 0}, {26, 6, 3}},
            {{0, 16, 0}, {16, 6, 0}, {22, 10, 1}}
    };

    //Keys hits per bar: {16th-offset, length in 16ths}; stab 16th-offsets over two bars.
    private static final int[][][] KEYS =
    {
            {{0, 3}, {6, 3}, {10, 4}},
            {{2, 2}, {6, 2}, {12, 4}},
            {{0, 6}, {10, 6}}
    };
    /**
     * Offsets run up to 30 across two bars, because stabs are placed only from even bars.
     */
    private static final int[][] STABS =
    {
            {0, 6, 22},
            {0, 3, 10, 16},
            {6, 14, 22, 30}
    };

    private DrumAndBass()
    {
    }

    static Score compose(final long seed)
    {
        final Tune tune = new Tune(seed);
        return tune.compose();
    }

    //Total bar count of {type, bars} segments.
    static int barsOf(final List<int[]> segments)
    {
        // Sums each segment's bar count. An empty list gives 0.
        int total = 0;
        for (final int[] segment : segments)
        {
            total += segment[1];
        }
        return total;
    }

    private static final class Tune extends Track
    {
        Chords.Progression prog;
        int barsPerChord;
        int[][] voicings;
        boolean liquid;
        int kickIndex;
        int bassIndex;
        int hatStyle;

        Tune(final long seed)
        {
            super(seed);
        }

        Score compose()
        {
            final int tempo = r.between(170, 176);
            this.key = r.nextInt(12);
            this.prog = r.pick(PROGRESSIONS);
            // A two-chord progression gets 2 × 4 bars and a four-chord one gets 4 × 2, so every
            // loop is eight bars long.
            this.barsPerChord = this.prog.chords().length == 2 ? 4 : 2;
            this.voicings = Chords.voiceLoop(this.prog, this.key);
            //Liquid (pads, keys, arpeggios) vs neuro (stabs).
            this.liquid = r.chance(60);
            final boolean minor = r.chance(50);
            this.kickIndex = r.nextInt(KICKS.length);
            final int[] ghosts = r.pick(GHOSTS);
            this.bassIndex = r.nextInt(BASS.length);
            final int[][] keys = r.pick(KEYS);
            final int[] stabs = r.pick(STABS);
            this.hatStyle = r.nextInt(2);

            //Arrangement.
            final List<int[]> form = new ArrayList<>(List.of(
                new int[]{INTRO, 16}, new int[]{DROP, 16}, new int[]{BREAKDOWN, 8}, new int[]{DROP, 24}));
            // The +8 counts the outro added after the loop. Each pass appends 32 bars, a breakdown
            // and a drop.
            while (Composer.seconds(barsOf(form) + 8, tempo) < 140)
            {
                form.add(new int[]{BREAKDOWN, 8});
                form.add(new int[]{DROP, 24});
            }
            form.add(new int[]{OUTRO, 8});
            final int bars = barsOf(form);
            final int[] typeOf = new int[bars];
            final int[] localOf = new int[bars];
            final int[] dropNumber = new int[bars];
            // drops increases only after a drop segment has been fully written, so bars of the
            // first drop see 0 and bars of the second see 1.
            for (int i = 0, bar = 0, drops = 0; i < form.size(); ++i)
            {
                final int[] segment = form.get(i);
                for (int j = 0; j < segment[1]; ++j, ++bar)
                {
                    typeOf[bar] = segment[0];
                    localOf[bar] = j;
                    //Number of drops before this bar.
                    dropNumber[bar] = drops;
                }
                if (segment[0] == DROP) { ++drops; }
            }

            for (int bar = 0; bar < bars;  ++bar)
            {
                final int barTick = bar * 16;
                final int type = typeOf[bar];
                final int local = localOf[bar];

                final boolean drop = type == DROP;
                final boolean breakdown = type == BREAKDOWN;
                final boolean outro = type == OUTRO;
                // This is true for bars 8 onward of every drop after the first, and it turns on
                // the liquid guitar arpeggio.
                final boolean double_ = drop && dropNumber[bar] >= 1 && local >= 8;
                // The outro fades with integer division, from local 0 to 7: 100, 93, 86, 79, 72,
                // 65, 58, 50.
                final int intensity = outro ? 100 - local * 50 / 7 : 100;

                //Crash and risers.
                final boolean upcomingDrop = bar + 2 < bars && typeOf[bar + 2] == DROP && type != DROP;
                // A crash marks the first bar of each drop.
                if (drop && local == 0)
                {
                    this.add(barTick, 16, Score.Part.CRASH, 0, jitter(100));
                }
                // Requiring that the next bar is not a drop starts the two-bar (32-tick) riser
                // exactly two bars before a drop, so it ends as the drop begins.
                if (upcomingDrop && typeOf[bar + 1] != DROP)
                {
                    this.add(barTick, 32, Score.Part.RISER, 0, 110);
                }

                //Drums.
                if (drop || outro)
                {
                    // Every eighth bar of a segment (local 7, 15, 23) is a fill bar.
                    this.beat(bar, ghosts, local % 8 == 7, intensity);
                }
                else if (type == INTRO && local >= 8 || breakdown)
                {
                    // This parses as (intro and local >= 8) or breakdown, so hats enter halfway
                    // through the intro.
                    this.hats(bar, intensity);
                }

                //Bass.
                if (drop)
                {
                    // Bass appears only in drops. bass() acts on even bars and covers two bars
                    // each time.
                    this.bass(bar);
                }

                //Pads on each chord change; in drops only when liquid.
                final int period = this.barsPerChord;
                final boolean chordChange = bar % period == 0;
                // The chord index is bar / period, wrapped. With period 2, bar 5 uses voicing 2.
                final int[] voicing = this.voicings[bar / period % this.voicings.length];
                if (chordChange)
                {
                    // Only the top three voiced tones play, an octave up. Math.max guards voicings
                    // with fewer than three tones.
                    if (!drop || this.liquid)
                    for (int i = Math.max(0, voicing.length - 3); i < voicing.length; ++i)
                    {
                        this.add(barTick, this.barsPerChord * 16, Score.Part.PAD, voicing[i] + 12,
                            jitter(52) * intensity / 100);
                    }
                }

                //Liquid: keys chords and guitar arpeggios. Neuro: stabs in the drops.
                if (this.liquid && !breakdown)
                {
                    // Keys play every bar outside breakdowns, including the intro and outro, and
                    // use the bar's voicing.
                    for (final int[] keyHit : keys)
                    {
                        for (final int tone : voicing)
                        {
                            this.add(barTick + keyHit[0], keyHit[1], Score.Part.KEYS,
                                tone, jitter(66) * intensity / 100);
                        }
                    }
                }
                if (!this.liquid && drop && bar % 2 == 0)
                {
                    for (final int stab : stabs)
                    {
                        // The chord comes from the stab's absolute tick. With two bars per chord,
                        // offset 22 from bar 4 is tick 86, which is bar 5 and so voicing 2.
                        final int[] stabVoicing = this.voicings[(bar * 16 + stab) / 16 / this.barsPerChord
                            % this.voicings.length];
                        for (final int tone : stabVoicing)
                        {
                            this.add(barTick + stab, 2, Score.Part.STAB, tone, jitter(90));
                        }
                    }
                }
                // The arpeggio plays through breakdowns and in the second half of later drops.
                if (this.liquid && (breakdown || double_))
                {
                    this.arpeggio(barTick, 16, voicing, Score.Part.GUITAR, 62, 81);
                }
            }

            return new Score(tempo, r.between(0, 8), this.key, this.prog.minor(), bars, false,
                minor ? 0 : 2, this.notes);
        }

        void beat(final int bar, final int[] ghosts, final boolean double_, final int intensity)
        {
            final int barTick = bar * 16;

            //Kick.
            for (final int sixteenth : KICKS[this.kickIndex][bar % 2])
            {
                // Fill bars drop any kick at sixteenth 8 or later so that half is left to the
                // roll.
                if (!double_ || sixteenth < 8) //Fill bars end in a 16th-note snare roll.
                {
                    this.add(barTick + sixteenth, 2, Score.Part.PUNCH_KICK, 0,
                        jitter(sixteenth == 0 ? 110 : 98) * intensity / 100);
                }
            }

            //Snare, ghost notes and hats.
            this.add(barTick + 4, 2, Score.Part.CRACK, 0, jitter(105) * intensity / 100);
            if (double_)
            {
                for (int sixteenth = 8; sixteenth < 16; ++sixteenth)
                {
                    // The roll climbs from 82 to 110 over sixteenths 8–15 before intensity
                    // scaling.
                    this.add(barTick + sixteenth, 1, Score.Part.CRACK, 0, (50 + sixteenth * 4) * intensity / 100);
                }
            }
            else
            {
                this.add(barTick + 12, 2, Score.Part.CRACK, 0, jitter(105) * intensity / 100);
                for (final int sixteenth : ghosts)
                {
                    // Ghost snares get a random quiet velocity between 28 and 40.
                    this.add(barTick + sixteenth, 1, Score.Part.CRACK, 0,
                        r.between(28, 40) * intensity / 100);
                }
            }
            this.hats(bar, intensity);
        }

        void hats(final int bar, final int intensity)
        {
            final int barTick = bar * 16;
            // Style 0 steps by eighths and style 1 by sixteenths.
            for (int sixteenth = 0; sixteenth < 16; sixteenth += this.hatStyle == 0 ? 2 : 1)
            {
                // Offbeat eighths get 72, on-beat eighths 50 and odd sixteenths 34, so style 0
                // only produces 72 and 50.
                final int velocity = sixteenth % 4 == 2 ? 72 : sixteenth % 2 == 0 ? 50 : 34;
                this.add(barTick + sixteenth, 1, Score.Part.HAT, 0,
                    jitter(velocity) * intensity / 100);
            }
        }

        void bass(final int bar)
        {
            // Each pattern spans two bars, so odd bars are already covered by the previous even
            // bar.
            if (bar % 2 == 1)
            {
                return;
            }
            for (final int[] hit : BASS[this.bassIndex])
            {
                final int barInPhrase = hit[0] / 16;
                // Hits at offset 16 or later use the second bar's chord. From bar 6 with two bars
                // per chord, (6+1)/2 = 3.
                final Chords.Chord chord = this.prog.chords()[(bar + barInPhrase) / this.barsPerChord
                    % this.prog.chords().length];
                final int rootPitch = inOctave(this.key + chord.root(), 38);
                final int pitch = switch (hit[2])
                {
                    case 0 -> rootPitch;
                    case 1 -> rootPitch + 12;
                    case 2 -> rootPitch + 7;
                    // A minor seventh (10 semitones) for dominant or minor-third chords, otherwise
                    // a major seventh (11).
                    default -> rootPitch + (chord.dominant() || chord.minorThird() ? 10 : 11);
                };
                //Reese bass with a sub an octave below the root.
                final int barTick = bar * 16;
                // The Reese pitch is capped at 52. The sub doubles the hit an octave below the
                // root with the same length.
                this.add(barTick + hit[0], hit[1], Score.Part.REESE,
                    Math.min(pitch, 52), jitter(96));
                this.add(barTick + hit[0], hit[1], Score.Part.SUB,
                    rootPitch - 12, jitter(100));
            }
        }
    }
}
