/*
 * Generates a whole seeded song. The Rng picks tempo, key, a chord style, bars per chord, a bass
 * pattern and two lead variants, and the arrangement is flattened to one section and in-section
 * index per bar. Each bar gets a sustained pad once per chord span and a pluck ostinato on all
 * sixteen steps. Verses and choruses add bass, kicks, snares and hats, and riser, crash and lead
 * arpeggio mark section edges. The SongContext holds every choice and collects the notes handed to
 * the Song.
 */
package app.synth;

import static app.synth.PatternTables2.majorTriad;
import static app.synth.PatternTables2.minorTriad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.game.Rng;
import app.session.IntKeyExtractor;
import util.views.ArpGenerator;

public abstract class SongGenerator3 {
    /**
     * Four chord loops; below, the boolean is read as style.major to choose the scale offsets.
     */
    public static final SectionKey[] SECTION_CHORDS = {
            new SectionKey(true, new ScaleKey[]{
                    new ScaleKey(majorTriad, 0),
                    new ScaleKey(minorTriad, 8),
                    new ScaleKey(minorTriad, 3),
                    new ScaleKey(minorTriad, 10)}),
            new SectionKey(true, new ScaleKey[]{
                    new ScaleKey(majorTriad, 0),
                    new ScaleKey(minorTriad, 8),
                    new ScaleKey(minorTriad, 10),
                    new ScaleKey(minorTriad, 10)}),
            new SectionKey(true, new ScaleKey[]{
                    new ScaleKey(minorTriad, 8),
                    new ScaleKey(minorTriad, 10),
                    new ScaleKey(majorTriad, 0),
                    new ScaleKey(majorTriad, 0)}),
            new SectionKey(false, new ScaleKey[]{
                    new ScaleKey(minorTriad, 0),
                    new ScaleKey(minorTriad, 7),
                    new ScaleKey(majorTriad, 9),
                    new ScaleKey(minorTriad, 5)}),
    };

    public static final int[][][] BASS_PATTERNS = { // {step, length, octave}
            {{0, 2, 0}, {2, 2, 0}, {4, 2, 0}, {6, 2, 0},
             {8, 2, 0}, {10, 2, 0}, {12, 2, 0}, {14, 2, 0}},
            {{0, 2, 0}, {2, 2, 1}, {4, 2, 0}, {6, 2, 1},
             {8, 2, 0}, {10, 2, 1}, {12, 2, 0}, {14, 2, 1}},
            {{0, 1, 0}, {2, 1, 0}, {3, 1, 0}, {4, 1, 0},
             {6, 1, 0}, {7, 1, 0}, {8, 1, 0}, {10, 1, 0},
             {11, 1, 0}, {12, 1, 0}, {14, 1, 0}, {15, 1, 0}},
    };
    /**
     * Lead step rows; two are drawn per song, one for each lead variant.
     */
    public static final int[][] SCALE_STEPS = {
            {0, 6, 8, 12, 16, 22, 24},
            {0, 4, 8, 10, 12, 16, 24},
            {0, 3, 6, 8, 16, 19, 22, 24},
    };
    /**
     * Offsets drawn at random, one for each lead step.
     */
    public static final int[] CHORD_OFFSETS =
            {-2, -1, -1, 0, 1, 1, 2, -1, 1, 3};

    public static Song generateSong(long seed) {
        var sequencer = new SongContext(seed);
        var rng = sequencer.rng;
        var tempo = rng.nextInRange(92, 118);
        sequencer.key = rng.nextInt(12);
        // The bounds of nextInt(4), nextInt(3) and nextInt(10) match these table lengths, so
        // resizing a table means changing its bound too.
        sequencer.style = SECTION_CHORDS[rng.nextInt(4)];
        // sectionIndex is the number of bars per chord, 1 or 2.
        sequencer.sectionIndex = new int[]{1, 2}[rng.nextInt(2)];
        // bassPattern holds one voiced pitch set per chord of the style, not a BASS_PATTERNS row.
        sequencer.bassPattern = PatternTables2.voiceProgression(sequencer.style, sequencer.key);
        // barIndex selects the BASS_PATTERNS row used in verses and choruses.
        sequencer.barIndex = rng.nextInt(3);
        // A style flagged true gets offsets 0, 2, 3, 5, 7, 8, 10; one flagged false gets 0, 2, 4,
        // 5, 7, 9, 11.
        sequencer.pitchOffsets = sequencer.style.major ? new int[]{0, 2, 3, 5, 7, 8, 10} : new int[]{0, 2, 4, 5, 7, 9, 11};
        sequencer.leadPattern = new int[2][];
        sequencer.drumPattern = new int[2][];
        for (var i = 0; i < 2; i++) {
            sequencer.leadPattern[i] = SCALE_STEPS[rng.nextInt(3)];
            // Each variant gets one random offset per step, so drumPattern[i] is as long as
            // leadPattern[i].
            sequencer.drumPattern[i] = new int[sequencer.leadPattern[i].length];
            for (var j = 0; j < sequencer.drumPattern[i].length; j++) {
                sequencer.drumPattern[i][j] = CHORD_OFFSETS[rng.nextInt(10)];
            }
        }
        var plan = Collections.unmodifiableList(
                List.of(SectionType.INTRO, SectionType.VERSE,
                        SectionType.CHORUS, SectionType.BREAK,
                        SectionType.VERSE, SectionType.CHORUS,
                        SectionType.OUTRO));
        var outros = Collections.unmodifiableList(
                List.of(SectionType.VERSE, SectionType.CHORUS));
        var arrangement = PipelineStage.lengthen(
                plan, 1, outros, new IntKeyExtractor(sequencer, 17), tempo);
        // The cast works because toArray with a SectionType[] argument returns an array of that
        // type.
        var sections = (SectionType[]) arrangement.toArray(new SectionType[0]);
        var bars = 0;
        // sectionBars gives the bar count per section, and the total sizes the per-bar arrays.
        for (var section : sections) {
            bars += SongContext.sectionBars(section);
        }
        sequencer.sectionTypes = new SectionType[bars];
        sequencer.barInSection = new int[bars];
        // b keeps counting across sections, so each bar gets its section and its index within it.
        for (int b = 0, s = 0; s < sections.length; s++) {
            var type = sections[s];
            for (var bar = 0; bar < SongContext.sectionBars(type); bar++, b++) {
                sequencer.sectionTypes[b] = type;
                sequencer.barInSection[b] = bar;
            }
        }
        for (var b = 0; b < bars; b++) {
            var section = sequencer.sectionTypes[b];
            var sectionBar = sequencer.barInSection[b];
            var start = b * 16;
            var isLast = sectionBar == SongContext.sectionBars(section) - 1;
            // Outro bars fade 15 points each: 100, 85, 70, 55.
            var momentum = section == SectionType.OUTRO
                    ? 100 - sectionBar * 15 : 100;
            // start / 16 is b; with two bars per chord, bar 5 reads chord 5 / 2 = 2 of the four.
            var theChord = sequencer.style.chords[(Math.min(sequencer.sectionTypes.length - 1, start / 16) / sequencer.sectionIndex) % sequencer.style.chords.length];
            // The voicing follows the same bar-to-chord mapping as theChord.
            var bassPattern = sequencer.bassPattern[(b / sequencer.sectionIndex) % sequencer.bassPattern.length];
            // The pad sounds only on a span's first bar and lasts sectionIndex bars, with each
            // voiced pitch as its own note.
            if (b % sequencer.sectionIndex == 0) {
                for (var bass : bassPattern) {
                    sequencer.addNote(start, sequencer.sectionIndex * 16, SoundType.SAW_PAD,
                            bass, sequencer.jitter(70) * momentum / 100);
                }
            }
            /* The ostinato runs under every bar: the chord an octave up, rising then falling */
            var ostinato = new int[bassPattern.length * 2 - 2];
            // A length of 2n − 2 runs up and back without repeating the ends: voicing a, b, c, d
            // gives a, b, c, d, c, b, each raised 12. A one-note voicing gives length 0, and i % 0
            // below would throw.
            for (var i = 0; i < bassPattern.length; i++) {
                ostinato[i] = bassPattern[i] + 12;
            }
            // Writes the inner notes in reverse after the top note; for n = 4, i = 2 goes to index
            // 4 and i = 1 to index 5.
            for (var i = bassPattern.length - 2; i > 0; i--) {
                ostinato[bassPattern.length + bassPattern.length - 2 - i] = bassPattern[i] + 12;
            }
            // The pattern cycles across all 16 steps, accenting each beat at 84 against 66.
            for (var i = 0; i < 16; i++) {
                sequencer.addNote(start + i, 1, SoundType.SYNTH_PLUCK,
                        ostinato[i % ostinato.length],
                        sequencer.jitter(i % 4 == 0 ? 84 : 66) * momentum / 100);
            }
            if (section == SectionType.VERSE || section == SectionType.CHORUS) {
                var chordRoot = PipelineStage.noteToNumber(
                        sequencer.key + theChord.root, 33);
                // hit[2] is an octave count that adds 12 semitones per unit to the chord root.
                for (var hit : SongGenerator3.BASS_PATTERNS[sequencer.barIndex]) {
                    sequencer.addNote(start + hit[0], hit[1],
                            SoundType.SYNTH_BASS, chordRoot + hit[2] * 12,
                            sequencer.jitter(hit[0] % 4 == 0 ? 104 : 92));
                }
                var fourOnFloor = section == SectionType.CHORUS;
                // Chorus kicks land on steps 0, 4, 8 and 12; verse kicks land only on 0 and 8.
                for (var beat = 0; beat < 16; beat += fourOnFloor ? 4 : 8) {
                    sequencer.addNote(start + beat, 2, SoundType.PUNCH_KICK,
                            0, sequencer.jitter(108));
                }
                sequencer.addNote(start + 4, 2, SoundType.BIG_SNARE,
                        0, sequencer.jitter(104));
                sequencer.addNote(start + 12, 2, SoundType.BIG_SNARE,
                        0, sequencer.jitter(104));
                if (isLast) {
                    // A snare fill on steps 13, 14 and 15 at 70, 80 and 90 ends each verse and
                    // chorus.
                    for (var i = 13; i < 16; i++) {
                        sequencer.addNote(start + i, 1, SoundType.BIG_SNARE,
                                0, 70 + (i - 13) * 10);
                    }
                }
                // Hats play on all sixteen steps, at 44 on even steps and 28 on odd ones before
                // jitter.
                for (var i = 0; i < 16; i++) {
                    sequencer.addNote(start + i, 1, SoundType.HAT, 0,
                            sequencer.jitter(i % 2 == 0 ? 44 : 28));
                }
            }
            // The riser spans the last verse bar.
            if (section == SectionType.VERSE && isLast) {
                sequencer.addNote(start, 16, SoundType.RISER, 0, 100);
            }
            if (section == SectionType.CHORUS && sectionBar == 0) {
                sequencer.addNote(start, 16, SoundType.CRASH,
                        0, sequencer.jitter(100));
            }
            if (section == SectionType.CHORUS && sectionBar % 2 == 0) {
                // Chorus bar 4 uses the second lead variant; bars 0, 2, 6 and so on use the first.
                var viewIndex = sectionBar == 4 ? 1 : 0;
                sequencer.addArpeggio(start, sequencer.leadPattern[viewIndex],
                        sequencer.drumPattern[viewIndex],
                        sequencer.pitchOffsets,
                        new ArpGenerator(11, sequencer),
                        SoundType.SYNTH_LEAD, 64, 84, 8, 96, 72);
            }
        }
        // Swing is fixed at 0 for this generator.
        return new Song(tempo, 0, false, sequencer.key,
                bars, false, 0, sequencer.notes);
    }
}
