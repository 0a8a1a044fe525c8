/*
 * Turns a seed into a Song: buildSong draws tempo, key, a chord progression, a kick pattern, two
 * pairs of wobble grooves and two lead phrases from the random source in a RockPatternWriter, then
 * lays out one letter per section with a step count for each. It walks the song one step at a
 * time, each step spanning 16 sixteenth positions, and writes notes into the writer according to
 * the current section letter. The writer's collected notes become the Song's events.
 */
package app.synth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Builds a seeded song from a string of section letters (I, B, D, Q, O) and the tables below. */
public abstract class SongBuilder2 {
    /** More sections are added until {@link PatternTables2#stepLength} of the whole song reaches this. */
    private static final double MIN_SECONDS = 140;
    /** Chord progressions: a scale and a root offset per chord. */
    public static final SectionKey[] STYLES = {
        new SectionKey(true, new ScaleKey(PatternTables2.pentatonicMinor, 0), new ScaleKey(PatternTables2.pentatonicMajor, 8)),
        new SectionKey(true, new ScaleKey(PatternTables2.minor7Chord, 0), new ScaleKey(PatternTables2.pentatonicMajor, 1)),
        new SectionKey(true, new ScaleKey(PatternTables2.pentatonicMinor, 0), new ScaleKey(PatternTables2.dominant7Chord, 10),
                       new ScaleKey(PatternTables2.pentatonicMajor, 8), new ScaleKey(PatternTables2.minor7Chord, 7)),
        new SectionKey(true, new ScaleKey(PatternTables2.pentatonicMinor, 0), new ScaleKey(PatternTables2.pentatonicMinor, 5))};
    /** Kick positions within a bar. */
    public static final int[][] PATTERN_GROUPS = {new int[] {0}, new int[] {0, 3}, new int[] {0, 10}, new int[] {0, 3, 10}};
    /** Wobble-bass bars, each note as start, length, pitch offset and velocity. */
    public static final int[][][] DRUM_PATTERNS = {
        {{0, 4, 0, 90}, {4, 4, 0, 110}, {8, 4, 0, 90}, {12, 4, 12, 120}}, {{0, 2, 0, 70}, {2, 2, 0, 90}, {4, 4, 0, 120}, {8, 8, 12, 100}},
        {{0, 6, 0, 110}, {6, 6, 0, 80}, {12, 4, 10, 120}},
        {{0, 2, 0, 90}, {2, 2, 12, 110}, {4, 2, 0, 90}, {6, 2, 12, 110}, {8, 4, 0, 120}, {12, 2, 6, 100}, {14, 2, 7, 110}},
        {{0, 8, 0, 120}, {8, 2, 0, 70}, {10, 2, 0, 90}, {12, 4, 1, 127}}, {{0, 3, 0, 100}, {3, 3, 0, 80}, {6, 2, 0, 60}, {8, 8, 10, 120}},
        {{0, 4, 0, 120}, {8, 4, 0, 100}, {12, 2, 12, 110}, {14, 2, 0, 90}}};
    /** Note positions for the lead phrases. */
    public static final int[][] HAT_PATTERNS = {
        {0, 3, 6, 10, 16, 22}, {2, 4, 6, 12, 18, 20, 24}, {0, 6, 8, 14, 16, 19, 22, 28}, {0, 2, 4, 8, 16, 24}};
    public static final int[] PITCH_OFFSETS = {-2, -1, -1, 0, 1, 1, 2, -3, 3};

    public static Song buildSong(long seed) {
        final var b = new RockPatternWriter(seed);
        final int tempo = b.rng.nextInRange(138, 142);
        final int root = b.key = b.rng.nextInt(12);
        final var scales = STYLES[b.rng.nextInt(STYLES.length)];
        b.instrumentSet = scales;
        // With a two-chord progression each chord lasts two steps, otherwise one; step t uses
        // chordSets[t / stepsPerBar % chordSets.length], so with two chords step 5 gives 5 / 2 % 2
        // = 0, the first chord.
        b.stepsPerBar = scales.chords.length == 2 ? 2 : 1;
        b.chordSets = PatternTables2.voiceProgression(scales, root);
        b.barSteps = PATTERN_GROUPS[b.rng.nextInt(PATTERN_GROUPS.length)];
        int part1 = b.rng.nextInt(DRUM_PATTERNS.length);
        // Adding an offset of 1 to 6 modulo the 7 grooves means part2 always differs from part1
        // and part3 from part2, though part3 may equal part1.
        int part2 = (part1 + b.rng.nextInRange(1, 6)) % DRUM_PATTERNS.length;
        int part3 = (part2 + b.rng.nextInRange(1, 6)) % DRUM_PATTERNS.length;
        b.extraParts = new int[][][] {DRUM_PATTERNS[part1], DRUM_PATTERNS[part2]};
        b.sectionParts = new int[][][] {DRUM_PATTERNS[part3], DRUM_PATTERNS[part1]};
        // Two lead phrases, each as note positions followed by pitch-pool moves.
        final int[][] phrases = new int[4][];
        phrases[0] = HAT_PATTERNS[b.rng.nextInt(HAT_PATTERNS.length)];
        phrases[1] = b.randomNotes();
        phrases[2] = HAT_PATTERNS[b.rng.nextInt(HAT_PATTERNS.length)];
        phrases[3] = b.randomNotes();
        final boolean drop = b.rng.chance(20);
        char[] parts = "IBDQBD".toCharArray();
        List<Integer> lengths = new ArrayList<>(List.of(8, 8, 16, 8, 4, 16));
        // The 4 added to the sum counts the outro appended after the loop. The opening layout is
        // 60 steps, so the first check is on 64; each pass adds a QBD block of 28 steps, keeping
        // parts and lengths the same size.
        while (PatternTables2.stepLength(lengths.stream().mapToInt(Integer::intValue).sum() + 4, tempo) < MIN_SECONDS) {
            parts = Arrays.copyOf(parts, parts.length + 3);
            "QBD".getChars(0, 3, parts, parts.length - 3);
            lengths.addAll(List.of(8, 4, 16));
        }
        parts = Arrays.copyOf(parts, parts.length + 1);
        parts[parts.length - 1] = 'O';
        lengths.add(4);
        final var sectionOf = parts;
        final int length = sectionOf.length, totalSteps = lengths.stream().mapToInt(Integer::intValue).sum();
        // Prefix sums of the lengths: 8, 8, 16 gives starts 0, 8, 16, 32, and the extra last entry
        // marks the song's end.
        int[] sectionStart = new int[length + 1];
        for (int i = 0; i < lengths.size(); i++) {
            sectionStart[i + 1] = sectionStart[i] + lengths.get(i);
        }
        for (int t = 0, section = 0; t < totalSteps; t++) {
            while (t >= sectionStart[section + 1]) {
                section++;
            }
            final char kind = sectionOf[section];
            final int sectionLen = sectionStart[section + 1] - sectionStart[section];
            final int sectionPos = t - sectionStart[section], sixteenth = t * 16;
            final int[] chord = b.chordSets[t / b.stepsPerBar % b.chordSets.length];
            final var noteKey = SoundType.CRACK;
            switch (kind) {
                case 'B' -> {
                    b.addPadFill(chord, t);
                    final int remaining = sectionLen - sectionPos;
                    // The riser starts four steps before the section ends, at position 4 of an
                    // 8-step build.
                    if (sectionPos == sectionLen - 4) {
                        b.addNote(sixteenth, 60, SoundType.RISER, 0, 115);
                    }
                    // The roll gets denser near the end: every 4 sixteenths while more than 4
                    // steps remain, every 2 with 3 or 4 left, every one in the last two, and the
                    // final step stops at 12.
                    final int div = remaining > 4 ? 4 : remaining > 2 ? 2 : 1;
                    final int steps = remaining == 1 ? 12 : 16;
                    for (int s = 0; s < steps; s += div) {
                        // Velocity rises across the section from 50 toward 110; in an 8-step
                        // section at position 4 with s = 0 it is 50 + 64 * 60 / 128 = 80.
                        b.addNote(sixteenth + s, 1, noteKey, 0, 50 + (sectionPos * 16 + s) * 60 / (sectionLen * 16));
                    }
                    if (remaining > 2) {
                        b.addNote(sixteenth, 2, SoundType.PUNCH_KICK, 0, b.jitter(90));
                    }
                    final int bassNote = PipelineStage.noteToNumber(b.key + b.chordAt(t).root, 33);
                    // Drops the bass an octave only when the result stays at 24 or above.
                    b.addNote(sixteenth, steps, SoundType.SUB, bassNote - 12 >= 24 ? bassNote - 12 : bassNote, 70);
                }
                case 'D' -> {
                    if (sectionPos == 0) {
                        b.addNote(sixteenth, 16, SoundType.CRASH, 0, b.jitter(105));
                    }
                    // Every other drop section uses the second groove set.
                    final char section2 = sectionOf[section];
                    // The count of earlier 'D' letters picks the pair; the first drop sees zero
                    // and uses extraParts.
                    final var a = new String(sectionOf, 0, section).chars().filter(chId -> chId == section2).count() % 2 == 0
                                      ? (int[][][]) b.extraParts : (int[][][]) b.sectionParts;
                    // The second groove of the pair plays on positions 3, 7, 11 and so on.
                    final var what = a[sectionPos % 4 == 3 ? 1 : 0];
                    final int n = PipelineStage.noteToNumber(b.key + b.chordAt(t).root, 33);
                    for (final int[] hit : what) {
                        b.addNote(sixteenth + hit[0], hit[1], SoundType.WOBBLE, n + hit[2], hit[3]);
                    }
                    final int sb = n - 12;
                    b.addNote(sixteenth, 16, SoundType.SUB, sb >= 24 ? sb : n, b.jitter(100));
                    final boolean fill = sectionPos % 8 == 7;
                    for (final int off : b.barSteps) {
                        b.addNote(sixteenth + off, 2, SoundType.PUNCH_KICK, 0, b.jitter(off == 0 ? 112 : 96));
                    }
                    b.addNote(sixteenth + 8, 2, SoundType.CRACK, 0, b.jitter(110));
                    // Every eighth step ends with cracks on sixteenths 12 to 15 at velocities 96,
                    // 99, 102 and 105; other steps may get one quiet ghost crack.
                    if (fill) {
                        for (int gs = 12; gs < 16; gs++) {
                            b.addNote(sixteenth + gs, 1, SoundType.CRACK, 0, 60 + gs * 3);
                        }
                    } else if (b.rng.chance(40)) {
                        b.addNote(sixteenth + new int[] {7, 13, 15}[b.rng.nextInt(3)], 1, SoundType.CRACK, 0, b.rng.nextInRange(30, 44));
                    }
                    b.writeHats(t, b.rng.chance(25));
                }
                case 'I', 'Q' -> {
                    b.addPadFill(chord, t);
                    if (sectionPos % 2 == 0) {
                        // A phrase spans two steps, so one starts at every even position and the
                        // choice alternates: positions 0 and 4 use phrase 0, position 2 uses
                        // phrase 2.
                        final int which = sectionPos / 2 % 2 * 2;
                        final int[] positions = phrases[which], moves = phrases[which + 1];
                        final ScaleKey nowChord = b.chordAt(t), nextChord = b.chordAt(t + 1);
                        List<Integer> pitchPool = new ArrayList<>();
                        for (int p = 64; p <= 86; p++) {
                            int deg = (p - b.key) % 12;
                            if (deg < 0) {
                                deg += 12;
                            }
                            if (deg == 0 || deg == 3 || deg == 5 || deg == 7 || deg == 10) {
                                pitchPool.add(p); // Minor pentatonic degrees above the root.
                            }
                        }
                        // The walk starts mid-pool and each move is clamped to the pool's ends;
                        // moves must have at least as many entries as positions.
                        int at = pitchPool.size() / 2;
                        for (int n = 0; n < positions.length; n++) {
                            at = Math.max(0, Math.min(pitchPool.size() - 1, at + moves[n]));
                            int g = pitchPool.get(at);
                            // Notes on a multiple of 8 and the last note snap to a chord tone,
                            // taken from the next step's chord once the position reaches 16.
                            if (positions[n] % 8 == 0 || n == positions.length - 1) {
                                g = PatternTables2.nearestChordTone(positions[n] < 16 ? nowChord : nextChord, b.key, g, 64, 86);
                            }
                            final int next = n + 1 < positions.length ? positions[n + 1] : 32;
                            // Each note lasts until the next one, at most 8 sixteenths, the last
                            // until 32; positions 0, 3, 6, 10, 16, 22 give lengths 3, 3, 4, 6, 6,
                            // 8.
                            b.addNote(sixteenth + positions[n], Math.min(next - positions[n], 8),
                                      SoundType.VIBES, g, b.jitter(n == 0 ? 84 : 74));
                        }
                    }
                    // Hats play throughout 'Q' and from the fifth step of 'I'; the kick joins only
                    // in 'Q'.
                    if (kind == 'Q' || sectionPos >= 4) {
                        b.writeHats(t, false);
                    }
                    if (kind == 'Q' && sectionPos >= 4) {
                        b.addNote(sixteenth, 2, SoundType.PUNCH_KICK, 0, b.jitter(90));
                    }
                }
                // Covers 'O' and any other letter: a crash on the first step, pads throughout, and
                // a low sub note on the last step.
                default -> {
                    if (sectionPos == 0) {
                        b.addNote(sixteenth, 16, SoundType.CRASH, 0, b.jitter(100));
                    }
                    b.addPadFill(chord, t);
                    if (sectionPos == sectionLen - 1) {
                        b.addNote(sixteenth, 16, SoundType.SUB, PipelineStage.noteToNumber(b.key, 28), 90);
                    }
                }
            }
        }
        return new Song(tempo, 0, false, b.key, totalSteps, drop, 0, b.notes);
    }
}
