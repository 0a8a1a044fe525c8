/*
 * Builds one seeded cumbia score. compose draws the tempo, key, mode, progression, bass figure and
 * three phrase rhythms with their moves from the random source, then lays out the section form and
 * writes every bar into the inherited note list. The per-bar tables partOf and localOf are filled
 * before any note is written, because chordAt reads them to restart the progression at each
 * section start. Each bar gets guiro, drums and bass (except the first two intro bars) and
 * off-beat accordion chords, and every even bar of a section starts a two-bar tune doubled a third
 * below. The END section instead writes a cadence on the progression's first chord.
 */
package nl.norlavo.wisp.music;

import java.util.List;

/**
 * Generator 1 for cumbia: guiro on every beat, kick, rim and congas, off-beat accordion chords,
 * a root-and-fifth bass figure, and an accordion tune harmonized in thirds, ending on a short
 * final cadence.
 */
final class Cumbia {

    private static final int R = 0;

    private static final int F = 1;

    private static final int[] MAJOR = {0, 4, 7};

    private static final int[] MINOR = {0, 3, 7};

    private static final int[] DOM7 = {0, 4, 7, 10};

    // I-I-V7-V7, I-IV-V7-I and I-V7-V7-I; in minor i-i-V7-V7, i-iv-V7-i and i-bVII-bVI-V7:
    private static final Chords.Chord[][] MAJOR_PROGRESSIONS = {
            {Chords.c(0, MAJOR), Chords.c(0, MAJOR), Chords.c(7, DOM7), Chords.c(7, DOM7)},
            {Chords.c(0, MAJOR), Chords.c(5, MAJOR), Chords.c(7, DOM7), Chords.c(0, MAJOR)},
            {Chords.c(0, MAJOR), Chords.c(7, DOM7), Chords.c(7, DOM7), Chords.c(0, MAJOR)}};

    private static final Chords.Chord[][] MINOR_PROGRESSIONS = {
            {Chords.c(0, MINOR), Chords.c(0, MINOR), Chords.c(7, DOM7), Chords.c(7, DOM7)},
            {Chords.c(0, MINOR), Chords.c(5, MINOR), Chords.c(7, DOM7), Chords.c(0, MINOR)},
            {Chords.c(0, MINOR), Chords.c(10, MAJOR), Chords.c(8, MAJOR), Chords.c(7, DOM7)}};

    // bass figures as {step, length, tone}: tone 0 is the chord root, 1 its fifth:
    private static final int[][][] BASS = {
            {{0, 4, 0}, {6, 2, 1}, {8, 4, 1}, {14, 2, 0}},
            {{0, 6, 0}, {8, 4, 1}, {12, 4, 1}}};

    // onset steps of the tune phrases; the solo phrase uses the run instead:
    private static final int[][] RHYTHMS = {
            {0, 2, 4, 6, 8, 12, 16, 18, 20, 24},
            {0, 3, 6, 8, 12, 14, 16, 20, 24},
            {2, 4, 6, 8, 10, 12, 18, 20, 22, 24},
            {0, 4, 6, 8, 10, 12, 16, 24}};

    private static final int[] RUN = {0, 2, 3, 4, 6, 8, 10, 11, 12, 14, 16, 18, 19, 20, 22, 24, 26, 28};

    // scale-degree moves the tune picks from:
    private static final int[] MOVES = {-1, -1, 1, 1, 2, -2, 1, -1, 0, 3};

    private Cumbia() {
    }

    static Score compose(long seed) {
        return new Tune(seed).compose();
    }

    private static final class Tune extends Track {

        /**
         * Cycled from the start of each section, one chord per bar.
         */
        Chords.Chord[] prog;

        int[] degrees;

        /**
         * One figure for the whole track, reused in every bar that has bass.
         */
        int[][] bass;

        /**
         * Phrase rhythms by index: 0 for INTRO and A, 1 for B, 2 for SOLO.
         */
        int[][] tunes;

        /**
         * One move per onset, drawn once, so a phrase reuses the same moves each time it recurs.
         */
        int[][] moves;

        // per bar: its part and its bar within that part:
        Part[] partOf;
        int[] localOf;

        boolean minor;

        Tune(long seed) {
            super(seed);
        }

        Score compose() {
            int bpm = r.between(88, 104);
            key = r.nextInt(12);
            minor = r.chance(35);
            prog = r.pick(minor ? MINOR_PROGRESSIONS : MAJOR_PROGRESSIONS);
            int[] major = {0, 2, 4, 5, 7, 9, 11};
            // Harmonic minor, whose raised seventh (11) matches the major third of the V7 chord on
            // 7.
            int[] minorScale = {0, 2, 3, 5, 7, 8, 11};
            degrees = minor ? minorScale : major;
            bass = r.pick(BASS);
            tunes = new int[3][];
            moves = new int[3][];
            for (int phrase = 0; phrase < 3; phrase++) {
                tunes[phrase] = phrase == 2 ? RUN : r.pick(RHYTHMS);
                moves[phrase] = new int[tunes[phrase].length];
                for (int i = 0; i < moves[phrase].length; i++) {
                    moves[phrase][i] = r.pick(MOVES);
                }
            }
            var form = lengthen(
                    List.of(Part.INTRO, Part.A, Part.B, Part.A, Part.SOLO, Part.B, Part.END),
                    1,
                    List.of(Part.A, Part.B),
                    this::length,
                    bpm);
            var sections = form.toArray(new Part[0]);
            int steps = 0;
            for (var section : sections) {
                steps += length(section);
            }
            // Both tables must exist before the bar loop, since chordAt, also passed to line,
            // reads them.
            partOf = new Part[steps];
            localOf = new int[steps];
            int at = 0;
            for (var section : sections) {
                for (int i = 0; i < length(section); i++, at++) {
                    partOf[at] = section;
                    localOf[at] = i;
                }
            }
            // Here step counts bars and bar is that bar's first sixteenth-step; the third bar
            // (step 2) starts at 32.
            for (int step = 0; step < steps; step++) {
                var part = partOf[step];
                int part_step = localOf[step];
                int bar = step * 16;
                var chord = chordAt(bar);
                // Voiced with no previous voicing, so each chord is placed on its own. Triads keep
                // all three tones, and DOM7 drops its root, leaving three.
                int[] voicing = Chords.voice(chord, key, null);
                if (part == Part.END) {
                    // Only the first END bar writes notes; the final chord, 16 steps long from
                    // step 8, rings through the second bar.
                    if (part_step == 0) ending(bar, voicing, chord);
                    continue;
                }
                guiro(bar);
                // The first two intro bars carry only guiro, accordion chords and the tune.
                if (part != Part.INTRO || part_step >= 2) {
                    drums(bar, part_step == length(part) - 1);
                    bassBar(bar, chord);
                }
                for (int ts = 2; ts < 16; ts += 4) {
                    int v = jitter(58);
                    for (var voice : voicing) {
                        add(bar + ts, 1, Score.Part.ACCORDION, voice, v);
                    }
                }
                // Phrases span two bars (onsets reach step 28), so one starts on each even bar of
                // a section.
                if (part_step % 2 == 0) {
                    tuneInThirds(bar, switch (part) {
                        case B -> 1;
                        case SOLO -> 2;
                        default -> 0;
                    });
                }
            }
            return new Score(
                    bpm, r.between(0, 8), false, key, minor, steps, false, 0, notes);
        }

        /**
         * Section lengths are in bars, not steps.
         */
        int length(Part part) {
            return switch (part) {
                case INTRO -> 4;
                case END -> 2;
                default -> 8;
            };
        }

        /**
         * Takes a step index. Steps past the last bar are clamped to it, and localOf makes each
         * section restart the cycle: bar 5 of a part with a four-chord progression plays chord 1.
         */
        Chords.Chord chordAt(int step) {
            int bar = Math.min(partOf.length - 1, step / 16);
            if (partOf[bar] == Part.END) return prog[0];
            return prog[localOf[bar] % prog.length];
        }

        void guiro(int bar) {
            // per beat: a long scrape, then two short ones:
            for (int bt = 0; bt < 16; bt += 4) {
                int b = bar + bt;
                add(b, 2, Score.Part.GUIRO, 0, jitter(84));
                add(b + 2, 1, Score.Part.GUIRO, 0, jitter(60));
                add(b + 3, 1, Score.Part.GUIRO, 0, jitter(66));
            }
        }

        void drums(int bar, boolean lastOfSection) {
            add(bar, 2, Score.Part.KICK, 0, jitter(104));
            add(bar + 8, 2, Score.Part.KICK, 0, jitter(96));
            for (int ts = 2; ts < 16; ts += 4) {
                add(bar + ts, 1, Score.Part.RIM, 0, jitter(70));
            }
            // congas; a section's last bar adds a roll rising in velocity:
            add(bar + 4, 2, Score.Part.CONGA, 2, jitter(90));
            add(bar + 12, 2, Score.Part.CONGA, 2, jitter(90));
            add(bar + 6, 2, Score.Part.CONGA, 1, jitter(76));
            add(bar + 7, 1, Score.Part.CONGA, 1, jitter(66));
            add(bar + 14, 2, Score.Part.CONGA, 0, jitter(80));
            add(bar + 15, 1, Score.Part.CONGA, 0, jitter(70));
            // The roll fills steps 12..15, alternating conga tones 0,1,0,1 at velocities 70, 76,
            // 82 and 88, on top of the hits already there.
            if (lastOfSection) {
                for (int ts = 12; ts < 16; ts++) {
                    add(bar + ts, 1, Score.Part.CONGA, ts % 2, 70 + 6 * (ts - 12));
                }
            }
        }

        void bassBar(int bar, Chords.Chord chord) {
            int root = inOctave(key + chord.root(), 40);
            for (var b : bass) {
                int pitch = b[2] == 0 ? root : root + 7;
                // With root 47 the fifth would be 54, so it drops an octave to 42.
                if (b[2] != 0 && pitch > 52) pitch = root - 5; // keep the fifth at or below 52
                add(bar + b[0], b[1], Score.Part.BASS, pitch, jitter(b[0] == 0 ? 100 : 88));
            }
        }

        void tuneInThirds(int bar, int phrase) {
            // Marks where this phrase's notes begin, so only the notes that line appends get
            // harmonized.
            int before = notes.size();
            line(bar, tunes[phrase], moves[phrase], degrees, this::chordAt, Score.Part.ACCORDION, 64, 81, 4, 92, 72);
            var scale = scale(degrees, 55, 81);
            // after is read before any harmony is added, so the loop never harmonizes its own
            // thirds.
            int after = notes.size();
            // harmonize every tune note a diatonic third below, slightly softer:
            for (int i = before; i < after; i++) {
                var melody = notes.get(i);
                // Two places down the scale list is a diatonic third. Pitches missing from the
                // list (-1) or lacking two lower entries are left alone, and the list reaches down
                // to 55 so that low tune notes near 64 still get their third.
                int index = scale.indexOf(melody.pitch);
                if (index < 2) continue;
                add(melody.step, melody.length, Score.Part.ACCORDION, scale.get(index - 2), Math.max(1, melody.velocity - 10));
            }
        }

        void ending(int bar, int[] voicing, Chords.Chord chord) {
            int root = inOctave(key + chord.root(), 40);
            // Each entry is {step, length}: two short hits at steps 0 and 4, then a held hit at 8.
            int[][] march = {{0, 2}, {4, 2}, {8, 16}};
            for (var note : march) {
                for (var tone : voicing) {
                    add(bar + note[0], note[1], Score.Part.ACCORDION, tone, 100);
                }
                add(bar + note[0], note[1], Score.Part.BASS, root, 104);
                // Kick and conga stay two steps long even under the held final chord.
                add(bar + note[0], 2, Score.Part.KICK, 0, 110);
                add(bar + note[0], 2, Score.Part.CONGA, 2, 100);
            }
            // The top note is the chord tone nearest 76 within 64..81, held over the final chord.
            add(bar + 8, 16, Score.Part.ACCORDION, Chords.nearestChordTone(chord, key, 76, 64, 81), 104);
        }
    }

    private enum Part {INTRO, A, B, SOLO, END}
}
