/*
 * Builds a whole song from a seed. One Rng from a SectionPattern picks the tempo, key, chord
 * progression, guitar steps and arpeggio tables, then the section list is lengthened and expanded
 * into one entry per bar. Every 16-step bar gets kick, CRACK, hats and bass; outside INTRO and
 * BREAK it also gets guitar and KEYS, and CHORUS and OUTRO add pads, stabs and an arpeggio. All
 * notes go through pattern.addNote, and pattern.notes becomes the Song.
 */
package app.synth;

import app.game.Rng;
import app.session.IntKeyExtractor;
import util.views.ArpGenerator;
import java.util.ArrayList;
import java.util.List;

public abstract class SongGenerator2 {

    /**
     * Chord progressions of ScaleKeys, one chosen per song and stepped through by each bar's
     * position within its section.
     */
    public static final ScaleKey[][] INSTRUMENTS = {
        {
            new ScaleKey(PatternTables2.pentatonicMinor, 0),
            new ScaleKey(PatternTables2.pentatonicMinor, 5)
        },
        {
            new ScaleKey(PatternTables2.minor7Chord, 0),
            new ScaleKey(PatternTables2.pentatonicMinor, 5),
            new ScaleKey(PatternTables2.dominant7Chord, 10),
            new ScaleKey(PatternTables2.pentatonicMajor, 3)
        },
        {
            new ScaleKey(PatternTables2.pentatonicMajor, 0),
            new ScaleKey(PatternTables2.pentatonicMinor, 9),
            new ScaleKey(PatternTables2.pentatonicMinor, 2),
            new ScaleKey(PatternTables2.dominant7Chord, 7)
        },
        {
            new ScaleKey(PatternTables2.pentatonicMinor, 2),
            new ScaleKey(PatternTables2.dominant7Chord, 7)
        }
    };
    /**
     * Step offsets within a bar where the guitar hits once; one row is chosen per song.
     */
    public static final int[][] SECTION_STEPS = {
        { 0, 3, 6, 8, 10, 11, 14 },
        { 2, 3, 6, 7, 10, 14, 15 },
        { 0, 2, 4, 7, 8, 12, 14 }
    };
    /**
     * Each pair is a start step and a length for a KEYS chord hit, repeated in every bar.
     */
    public static final int[][] FILL_SLOTS = {
        { 0, 2 },
        { 3, 2 },
        { 10, 2 },
        { 13, 2 }
    };
    /**
     * Positions handed to addArpeggio; values reach 24, beyond one 16-step bar, and the arpeggio
     * only starts on every second bar.
     */
    public static final int[][] CHORD_STEPS = {
        { 0, 2, 4, 6, 12, 16, 18, 22, 24 },
        { 0, 3, 6, 10, 16, 19, 22 },
        { 2, 4, 8, 10, 14, 18, 24 }
    };
    /**
     * Picked by index with nextInt(9), so -1 and 1 each fill three of the nine slots, while -2, 0
     * and 2 fill one each.
     */
    public static final int[] DEGREE_OFFSETS = { -2, -1, -1, 1, 1, 2, 0, 1, -1 };

    public static Song generateSong(long seed) {
        SectionPattern pattern = new SectionPattern(seed);
        Rng rng = pattern.rng;
        // Rng draws run in a fixed order, so reordering or adding draws changes every song made
        // from a given seed.
        int bpm = rng.nextInRange(112, 124);
        // root note of the song
        pattern.key = rng.nextInt(12);
        pattern.parts = INSTRUMENTS[rng.nextInt(4)];
        // Semitone scale degrees: a minor-third scale when the first chord has a minor third, the
        // major scale otherwise.
        pattern.starts = pattern.parts[0].hasMinorThird() ? new int[]{0, 2, 3, 5, 7, 9, 10} : new int[]{0, 2, 4, 5, 7, 9, 11};
        pattern.lengths = SECTION_STEPS[rng.nextInt(3)];
        pattern.ends = CHORD_STEPS[rng.nextInt(3)];
        pattern.levels = new int[pattern.ends.length];

        for (int i = 0; i < pattern.levels.length; ++i) {
            pattern.levels[i] = DEGREE_OFFSETS[rng.nextInt(9)];
        }

        SongSection2[] baseForm = new SongSection2[]{SongSection2.INTRO, SongSection2.VERSE, SongSection2.CHORUS, SongSection2.BREAK, SongSection2.VERSE, SongSection2.CHORUS, SongSection2.OUTRO};
        SongSection2[] extraSections = new SongSection2[]{SongSection2.VERSE, SongSection2.CHORUS};
        // The length of the result comes from lengthen, so the bar count is summed from the
        // returned arrangement, not from baseForm.
        SongSection2[] arrangement = (SongSection2[]) PipelineStage.lengthen(
            List.of(baseForm), 1, List.of(extraSections), new IntKeyExtractor(pattern, 8), bpm
        ).toArray(new SongSection2[0]);
        int barCount = 0;

        for (SongSection2 section : arrangement) {
            barCount += SectionPattern.ticksFor(section);
        }

        // Parallel per-bar arrays: the section and the bar's index within it, so a four-tick
        // section writes 0, 1, 2, 3 into durations.
        pattern.sections = new SongSection2[barCount];
        pattern.durations = new int[barCount];
        int index = 0;

        for (SongSection2 section : arrangement) {
            for (int tick = 0; tick < SectionPattern.ticksFor(section); ++tick) {
                pattern.sections[index] = section;
                pattern.durations[index++] = tick;
            }
        }

        for (int bar = 0; bar < barCount; bar++) {
            SongSection2 section = pattern.sections[bar];
            int tick = pattern.durations[bar];
            int start = bar * 16;
            // start / 16 equals bar, so the chord follows the bar's position in its section: tick
            // 5 with four chords uses parts[1].
            int chordBar = Math.min(pattern.sections.length - 1, start / 16);
            ScaleKey chord = pattern.parts[pattern.durations[chordBar] % pattern.parts.length];
            int[] chordNotes = PatternTables2.voiceChord(chord, pattern.key, null);
            // OUTRO fades by 18 per bar, giving 100, 82, 64 for ticks 0, 1, 2; most velocities
            // below are scaled by level / 100.
            int level = section == SongSection2.OUTRO ? 100 - tick * 18 : 100;
            boolean isChorus = section == SongSection2.CHORUS;
            // The last bar of every section except OUTRO gets a CRACK roll.
            boolean isLastBar = tick == SectionPattern.ticksFor(section) - 1 && section != SongSection2.OUTRO;

            for (int step = 0; step < 16; step += 4) {
                pattern.addNote(start + step, 2, SoundType.PUNCH_KICK, 0, pattern.jitter(106) * level / 100);
            }

            pattern.addNote(start + 4, 2, SoundType.CRACK, 0, pattern.jitter(96) * level / 100);
            pattern.addNote(start + 12, 2, SoundType.CRACK, 0, pattern.jitter(96) * level / 100);
            if (isChorus) {
                // Clap velocities skip level scaling, which changes nothing here because only
                // OUTRO lowers level.
                pattern.addNote(start + 4, 2, SoundType.CLAP, 0, pattern.jitter(84));
                pattern.addNote(start + 12, 2, SoundType.CLAP, 0, pattern.jitter(84));
            }

            for (int step = 0; step < 16; step++) {
                // Step 2 of each beat takes an open hat instead of a closed one.
                if (step % 4 == 2) {
                    pattern.addNote(start + step, 2, SoundType.OPEN_HAT, 0, pattern.jitter(44) * level / 100);
                } else {
                    pattern.addNote(start + step, 1, SoundType.HAT, 0, pattern.jitter(step % 2 == 0 ? 40 : 26) * level / 100);
                }
            }

            if (isLastBar) {
                for (int step = 12; step < 16; step++) {
                    // Roll velocities are unjittered: 70, 78, 86, 94.
                    pattern.addNote(start + step, 1, SoundType.CRACK, 0, 70 + (step - 12) * 8);
                }
            }

            int bassNote = PipelineStage.noteToNumber(pattern.key + chord.root, 28);

            for (int step = 0; step < 16; step += 2) {
                // The bass plays its note on beats and the octave above on the offbeat eighths.
                int note = step % 4 == 0 ? bassNote : bassNote + 12;
                pattern.addNote(start + step, 2, SoundType.ROCK_BASS, note, pattern.jitter(step % 4 == 0 ? 100 : 90) * level / 100);
            }

            // INTRO and BREAK keep only drums and bass.
            if (section != SongSection2.INTRO && section != SongSection2.BREAK) {
                for (int step : pattern.lengths) {
                    // Guitar repeats the last note returned by voiceChord on the song's chosen
                    // steps.
                    pattern.addNote(start + step, 1, SoundType.GUITAR, chordNotes[chordNotes.length - 1], pattern.jitter(step % 4 == 0 ? 54 : 44) * level / 100);
                }

                for (int slot = 0; slot < 4; slot++) {
                    int[] fill = FILL_SLOTS[slot];

                    for (int note : chordNotes) {
                        pattern.addNote(start + fill[0], fill[1], SoundType.KEYS, note, pattern.jitter(64) * level / 100);
                    }
                }

                if (section == SongSection2.CHORUS || section == SongSection2.OUTRO) {
                    // The SAW_PAD lasts 32 steps, two bars, so starting it only on even ticks
                    // keeps pads from stacking.
                    int parity = tick % 2;
                    if (parity == 0) {
                        for (int note : chordNotes) {
                            pattern.addNote(start, 32, SoundType.SAW_PAD, note, pattern.jitter(66) * level / 100);
                        }
                    }

                    for (int offset : new int[]{6, 14}) {
                        for (int note : chordNotes) {
                            // Stabs at steps 6 and 14 are not scaled by level, so in OUTRO they
                            // keep their jittered velocity while the rest fades.
                            pattern.addNote(start + offset, 2, SoundType.STAB, note, pattern.jitter(96));
                        }
                    }

                    if (parity == 0) {
                        pattern.addArpeggio(
                            start,
                            pattern.ends,
                            pattern.levels,
                            pattern.starts,
                            new ArpGenerator(4, pattern),
                            SoundType.SYNTH_LEAD,
                            64,
                            84,
                            4,
                            92,
                            72
                        );
                    }
                }
            }
        }

        // One last rng draw comes after all notes are placed, so it leaves every earlier choice
        // for the seed unchanged.
        return new Song(bpm, rng.nextInRange(0, 10), false, pattern.key, barCount, false, 1, pattern.notes);
    }
}
