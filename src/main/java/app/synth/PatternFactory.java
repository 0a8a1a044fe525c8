/*
 * Builds a song from a seed. buildPattern draws tempo, key, chord layout and rhythm choices from
 * the writer's single Rng, so the order of the draws decides which value each choice receives. It
 * then lays out verse, chorus, breakdown and outro blocks, expands them into per-bar arrays, and
 * walks the bars in order, adding drum, bass, pad, keys, stab and guitar notes through the
 * HatBuilder.
 */
package app.synth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.game.Rng;

public abstract class PatternFactory {
    /**
     * Five chord layouts, picked with nextInt(5). Each chord's root offset is added to writer.key
     * when the bass is voiced.
     */
    public static final SectionKey[] grooveLayouts = {
        new SectionKey(true, new ScaleKey[]{
            new ScaleKey(PatternTables2.PENTATONIC_MINOR, 0),
            new ScaleKey(PatternTables2.PENTATONIC_MAJOR, 8),
            new ScaleKey(PatternTables2.PENTATONIC_MAJOR, 3),
            new ScaleKey(PatternTables2.DOMINANT_7_CHORD, 10),
        }),
        new SectionKey(true, new ScaleKey[]{
            new ScaleKey(PatternTables2.PENTATONIC_MINOR, 0),
            new ScaleKey(PatternTables2.PENTATONIC_MINOR, 5),
        }),
        new SectionKey(true, new ScaleKey[]{
            new ScaleKey(PatternTables2.PENTATONIC_MINOR, 0),
            new ScaleKey(PatternTables2.PENTATONIC_MAJOR, 8),
            new ScaleKey(PatternTables2.PENTATONIC_MINOR, 5),
            new ScaleKey(PatternTables2.MINOR_7_CHORD, 7),
        }),
        new SectionKey(true, new ScaleKey[]{
            new ScaleKey(PatternTables2.PENTATONIC_MAJOR, 8),
            new ScaleKey(PatternTables2.DOMINANT_7_CHORD, 10),
            new ScaleKey(PatternTables2.PENTATONIC_MINOR, 0),
            new ScaleKey(PatternTables2.PENTATONIC_MINOR, 0),
        }),
        new SectionKey(false, new ScaleKey[]{
            new ScaleKey(PatternTables2.PENTATONIC_MAJOR, 0),
            new ScaleKey(PatternTables2.PENTATONIC_MINOR, 9),
            new ScaleKey(PatternTables2.PENTATONIC_MAJOR, 5),
            new ScaleKey(PatternTables2.DOMINANT_7_CHORD, 7),
        }),
    };
    /**
     * Kick offsets within a bar, indexed first by writer.density and then by bar parity (i % 2).
     */
    public static final int[][][] hitSteps = {
        {{0, 10}, {0, 10}}, {{0, 10}, {0, 2, 10}}, {{0, 7, 10}, {0, 10, 11}}, {{0, 10}, {2, 10}},
    };
    /**
     * The last set is empty, which leaves a song with no ghost snares.
     */
    public static final int[][] ghostSteps = {{7, 15}, {9, 14}, {7, 9, 15}, {}};
    /**
     * Each row is {offset, length, pitch choice}. Offsets reach 28, past the 16 steps of one bar,
     * so each set spans two bars.
     */
    public static final int[][][] fillSteps = {
        {{0, 10, 0}, {10, 6, 0}, {16, 8, 0}, {24, 4, 1}, {28, 4, 0}},
        {{0, 6, 0}, {6, 4, 0}, {10, 22, 0}},
        {{0, 3, 0}, {3, 7, 0}, {10, 6, 2}, {16, 10, 0}, {26, 6, 3}},
        {{0, 16, 0}, {16, 6, 0}, {22, 10, 1}},
    };
    /**
     * Each pair is {offset, length} for the keys chords played on every bar.
     */
    public static final int[][][] accentSteps = {{{0, 3}, {6, 3}, {10, 4}}, {{2, 2}, {6, 2}, {12, 4}}, {{0, 6}, {10, 6}}};
    /**
     * Offsets of 16 or more land in the following bar.
     */
    public static final int[][] phraseOffsets = {{0, 6, 22}, {0, 3, 10, 16}, {6, 14, 22, 30}};

    public static Song buildPattern(long seed) {
        HatBuilder writer = new HatBuilder(seed);
        // This cast requires the writer's random source to be a Rng.
        Rng rng = writer.rng;
        int bpm = rng.nextInRange(170, 176);
        writer.key = rng.nextInt(12);
        int origin = rng.nextInt(5);
        SectionKey key = grooveLayouts[origin];
        writer.style = key;
        // Sets how many bars each chord lasts: 4 bars for two-chord layouts and 2 bars otherwise.
        writer.swing = key.chords.length == 2 ? 4 : 2;
        // One note array per chord. Bars look it up with i / swing modulo its length.
        writer.hitPattern = PatternTables2.voiceProgression(key, writer.key);
        writer.halfTime = rng.chance(60);
        int snareBase = rng.chance(50) ? 0 : 2;
        writer.density = rng.nextInt(4);
        int[] ghosts = ghostSteps[rng.nextInt(4)];
        writer.accent = rng.nextInt(4);
        int[][] accents = accentSteps[rng.nextInt(3)];
        int[] offsets = phraseOffsets[rng.nextInt(3)];
        writer.openHats = rng.nextInt(2);

        // Song structure: {block type, length in bars}.
        // type 0=verse 1=chorus 2=breakdown 3=outro.
        List<int[]> blocks = new ArrayList<>(List.of(new int[]{0, 16}, new int[]{1, 16}, new int[]{2, 8}, new int[]{1, 24}));
        // Repeat breakdown + chorus until the song, outro included, reaches a length of 140.
        while (PatternTables2.stepLength(blocks.stream().mapToInt(b -> b[1]).sum() + 8, bpm) < 140) {
            blocks.add(new int[]{2, 8});
            blocks.add(new int[]{1, 24});
        }
        blocks.add(new int[]{3, 8});

        // Each block length counts bars, so this is a bar count. Bar i starts at step i * 16.
        int totalSteps = blocks.stream().mapToInt(b -> b[1]).sum();
        int[] type = new int[totalSteps];
        int[] posInBlock = new int[totalSteps];
        int[] chorusRank = new int[totalSteps];
        int t = 0;
        int rank = 0;
        for (int[] block : blocks) {
            for (int i = 0; i < block[1]; i++, t++) {
                type[t] = block[0];
                posInBlock[t] = i;
                chorusRank[t] = rank;
            }
            // The rank rises only after a chorus block has been filled, so the first chorus
            // carries rank 0 and later ones carry 1 or more.
            if (block[0] == 1) {
                rank++;
            }
        }

        for (int i = 0; i < totalSteps; i++) {
            int step = i * 16;
            int kind = type[i];
            int pos = posInBlock[i];
            boolean chorus = kind == 1;
            boolean intense = chorus || kind == 3;
            boolean build = kind == 2;
            boolean riser = kind == 1 && chorusRank[i] >= 1 && pos >= 8;
            // Integer maths over the outro's 8 bars gives 100, 93, 86 and so on down to 50 at pos
            // 7.
            int gate = kind == 3 ? 100 - pos * 50 / 7 : 100; // outro collapses over the last bars

            // True only when bar i+2 starts a chorus from outside one. The check on i+1 places the
            // two-bar riser exactly two bars before that chorus.
            boolean riserIncoming = i + 2 < totalSteps && type[i + 2] == 1 && kind != 1;

            if (kind == 1 && pos == 0) {
                writer.addNote(step, 16, SoundType.CRASH, 0, writer.jitter(100));
            }
            if (riserIncoming && type[i + 1] != 1) {
                writer.addNote(step, 32, SoundType.RISER, 0, 110);
            }

            if (intense) {
                // Marks the last bar of each 8-bar group. On that bar the kicks at offset 8 or
                // later are dropped to make room for the fill.
                boolean fill = pos % 8 == 7;
                for (int offset : hitSteps[writer.density][i % 2]) {
                    if (fill && offset >= 8) {
                        continue;
                    }
                    writer.addNote(step + offset, 2, SoundType.PUNCH_KICK, 0,
                                  writer.jitter(offset == 0 ? 110 : 98) * gate / 100);
                }
                writer.addNote(step + 4, 2, SoundType.CRACK, 0, writer.jitter(105) * gate / 100);
                if (fill) {
                    // steady sixteenth-note fill instead of the usual snare pattern
                    for (int s = 8; s < 16; s++) {
                        // Velocity rises from 82 at step 8 to 110 at step 15 before gating.
                        writer.addNote(step + s, 1, SoundType.CRACK, 0, (50 + s * 4) * gate / 100);
                    }
                } else {
                    writer.addNote(step + 12, 2, SoundType.CRACK, 0, writer.jitter(105) * gate / 100);
                    for (int g : ghosts) {
                        writer.addNote(step + g, 1, SoundType.CRACK, 0,
                                      rng.nextInRange(28, 40) * gate / 100);
                    }
                }
                writer.addHats(i, gate);
            } else if ((kind == 0 && pos >= 8) || build) {
                writer.addHats(i, gate);
            }

            // Reese + sub bass on the even bars of a chorus.
            if (chorus && i % 2 != 1) {
                for (int[] fill : fillSteps[writer.accent]) {
                    int barIdx = i + fill[0] / 16;
                    // The chord is taken for the bar the note falls in, which may be the next one.
                    ScaleKey scale = writer.style.chords[barIdx / writer.swing % writer.style.chords.length];
                    int fifth = scale.root + writer.key;
                    int oct = PipelineStage.noteToNumber(fifth, 38);
                    int note = switch (fill[2]) {
                        case 0 -> oct;
                        case 1 -> oct + 12;
                        case 2 -> oct + 7;
                        // Adds a minor seventh (10) when the chord has a dominant seventh or a
                        // minor third, and a major seventh (11) otherwise.
                        default -> oct + (scale.hasDominantSeventh() || scale.hasMinorThird() ? 10 : 11);
                    };
                    // The Reese note is capped at 52, and the sub always sits an octave below oct.
                    writer.addNote(step + fill[0], fill[1], SoundType.REESE, Math.min(note, 52),
                                  writer.jitter(96));
                    writer.addNote(step + fill[0], fill[1], SoundType.SUB, oct - 12, writer.jitter(100));
                }
            }

            // Pad chords at each chord change.
            int[] chordIdx = writer.hitPattern[i / writer.swing % writer.hitPattern.length];
            // Pads sound only on the first bar of each chord and last the chord's full span. In a
            // chorus they play only when halfTime is set.
            if (i % writer.swing == 0 && (!chorus || writer.halfTime)) {
                int[] chord = writer.hitPattern[i / writer.swing % writer.hitPattern.length];
                // Takes at most the top three chord notes.
                for (int n = Math.max(0, chord.length - 3); n < chord.length; n++) {
                    writer.addNote(step, writer.swing * 16, SoundType.PAD, chord[n] + 12,
                                  writer.jitter(52) * gate / 100);
                }
            }

            if (writer.halfTime && !build) {
                // Keys on the accent steps.
                int[] chord = chordIdx;
                for (int[] acc : accents) {
                    for (int n : chord) {
                        writer.addNote(step + acc[0], acc[1], SoundType.KEYS, n,
                                      writer.jitter(66) * gate / 100);
                    }
                }
            }
            if (!writer.halfTime && chorus && i % 2 == 0) {
                // Stabs at the phrase offsets.
                for (int offset : offsets) {
                    // offset / 16 moves stabs at offset 16 or later onto the chord of the next
                    // bar.
                    int[] chord = writer.hitPattern[(i + offset / 16) / writer.swing % writer.hitPattern.length];
                    for (int n : chord) {
                        writer.addNote(step + offset, 2, SoundType.STAB, n, writer.jitter(90));
                    }
                }
            }
            if (writer.halfTime && (build || riser)) {
                // Guitar arpeggio bouncing over the chord notes in breakdowns and late chorus halves.
                List<Integer> arp = new ArrayList<>();
                for (int oct = 0; oct < 3; oct++) {
                    for (int n : chordIdx) {
                        int note = oct * 12 + n;
                        // Collects the chord notes across three octaves that fall between 62 and
                        // 81, without duplicates.
                        if (note >= 62 && note <= 81 && !arp.contains(note)) {
                            arp.add(note);
                        }
                    }
                }
                Collections.sort(arp);
                if (!arp.isEmpty()) {
                    int index = 0;
                    int dir = 1;
                    // Eight eighth-note steps bounce off both ends of the sorted notes. With three
                    // notes the indices run 0,1,2,1,0,1,2,1; a single note repeats index 0.
                    for (int x = 0; x < 16; x += 2) {
                        writer.addNote(step + x, 2, SoundType.GUITAR, arp.get(index),
                                      writer.jitter(x % 4 == 0 ? 76 : 64));
                        if (index + dir < 0 || index + dir >= arp.size()) {
                            dir = -dir;
                        }
                        index = Math.max(0, Math.min(arp.size() - 1, index + dir));
                    }
                }
            }
        }

        // This is the final Rng draw. The song length passed here is the bar count.
        return new Song(bpm, rng.nextInRange(0, 8), false, writer.key, totalSteps,
                        false, snareBase, (ArrayList) writer.notes);
    }
}
