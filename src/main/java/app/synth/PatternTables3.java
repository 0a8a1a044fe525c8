package app.synth;

import app.game.Rng;
import app.session.IntKeyExtractor;
import java.util.List;

public abstract class PatternTables3 {
    /**
     * Chord pools of two or four chords.
     */
    public static final ScaleKey[][] kitLayouts = {
            {new ScaleKey(PatternTables2.MAJOR_TRIAD_ALT, 0), new ScaleKey(PatternTables2.MAJOR_TRIAD_ALT, 5)},
            {new ScaleKey(PatternTables2.MAJOR_TRIAD_ALT, 0), new ScaleKey(PatternTables2.MAJOR_TRIAD_ALT, 7), new ScaleKey(PatternTables2.MINOR_TRIAD_ALT, 9), new ScaleKey(PatternTables2.MAJOR_TRIAD_ALT, 5)},
            {new ScaleKey(PatternTables2.MINOR_7_CHORD, 0), new ScaleKey(PatternTables2.MAJOR_TRIAD_ALT, 10)},
            {new ScaleKey(PatternTables2.MINOR_TRIAD_ALT, 0), new ScaleKey(PatternTables2.MINOR_7_CHORD, 5)},
    };
    /**
     * Entries are {step, length, value}, with steps inside one 16-step bar.
     */
    public static final int[][][] hitPatterns = {
            {{2, 2, 0}, {4, 2, 0}, {6, 1, 7}, {8, 4, 12}, {12, 2, 10}, {14, 2, 7}},
            {{0, 3, 0}, {3, 1, 0}, {6, 2, 7}, {10, 2, 5}, {12, 4, 7}},
            {{2, 4, 0}, {8, 2, 3}, {10, 2, 5}, {12, 2, 7}, {14, 2, 5}},
    };
    /**
     * Hat and chord steps run up to 24, past one bar, so each pattern covers two bars.
     */
    public static final int[][] hatSteps = {{0, 4, 8, 12, 16, 20, 24}, {0, 2, 6, 8, 16, 18, 22}, {4, 6, 8, 12, 20, 22, 24}};
    public static final int[][] chordSteps = {{2, 6, 8, 12, 18, 22}, {0, 4, 6, 10, 16, 20}, {4, 8, 10, 14, 20, 24}};
    /**
     * Fills are {step, length} within steps 24..31 of the two-bar window.
     */
    public static final int[][][] fillPatterns = {{{26, 2}, {28, 3}}, {{24, 1}, {26, 1}, {28, 2}}, {{28, 2}, {30, 2}}};
    /**
     * Nine small offsets between -2 and 2.
     */
    public static final int[] pitchOffsets = {-1, 1, 1, -1, 2, -2, 0, 1, -1};

    /**
     * The reggae generator: a one-drop beat (a steppers kick in some choruses), the guitar skank
     * on beats two and four over the organ's bubble, a bass riff from {@link #hitPatterns} and a
     * melodica tune. One chord per bar from the pool, restarting with each {@link Section}; the dub
     * section strips the band to drums, bass and an echoing skank.
     */
    public static Song generateReggaePattern(long seed) {
        GrooveSection g = new GrooveSection(seed);
        Rng rng = g.rng;
        int bpm = rng.nextInRange(66, 80);
        int swing = rng.nextInRange(6, 18);
        g.key = rng.nextInt(12);
        g.instruments = kitLayouts[rng.nextInt(kitLayouts.length)];
        boolean minor = g.instruments[0].hasMinorThird();
        // The tune's scale: dorian over a minor home chord, else major.
        g.notes = minor ? new int[] {0, 2, 3, 5, 7, 9, 10} : new int[] {0, 2, 4, 5, 7, 9, 11};
        g.voicings = PatternTables2.voiceProgression(new SectionKey(!minor, g.instruments), g.key);
        int[][] riff = hitPatterns[rng.nextInt(hitPatterns.length)];
        // Two tune rhythms: one for the verse, one for the chorus.
        g.phrases = new int[][] {hatSteps[rng.nextInt(hatSteps.length)], chordSteps[rng.nextInt(chordSteps.length)]};
        g.offsets = new int[8];
        for (int i = 0; i < g.offsets.length; i++) g.offsets[i] = pitchOffsets[rng.nextInt(9)];
        int[][] fill = fillPatterns[rng.nextInt(fillPatterns.length)];
        boolean steppers = rng.chance(40);
        Section[] arrangement = (Section[]) PipelineStage.lengthen(
            List.of(Section.INTRO, Section.VERSE, Section.CHORUS, Section.DUB, Section.VERSE, Section.CHORUS, Section.OUTRO), 1,
            List.of(Section.VERSE, Section.CHORUS), new IntKeyExtractor(g, 12), bpm).toArray(new Section[0]);
        int bars = 0;
        for (Section section : arrangement) bars += GrooveSection.beatsPerSection(section);
        g.sections = new Section[bars];
        g.sectionOrder = new int[bars];
        for (int at = 0, s = 0; s < arrangement.length; s++) {
            for (int local = 0; local < GrooveSection.beatsPerSection(arrangement[s]); local++, at++) {
                g.sections[at] = arrangement[s];
                g.sectionOrder[at] = local;
            }
        }
        for (int bar = 0; bar < bars; bar++) {
            Section section = g.sections[bar];
            int local = g.sectionOrder[bar];
            int start = bar * 16;
            boolean last = local == GrooveSection.beatsPerSection(section) - 1;
            int[] voicing = g.voicings[local % g.voicings.length];
            int root = PipelineStage.noteToNumber(g.key + g.instrumentAt(start).root, 28);
            // The outro fades 15 points a bar: 100, 85, 70, 55.
            int level = section == Section.OUTRO ? 100 - local * 15 : 100;
            if (section == Section.DUB) {
                // One skank on beat two, echoed three times, softer each time.
                for (int echo = 0; echo < 4; echo++) {
                    for (int pitch : voicing) g.addNote(start + 4 + echo * 3, 1, SoundType.GUITAR, pitch, g.jitter(84 - echo * 18));
                }
            } else {
                for (int step = 4; step < 16; step += 8) {
                    for (int pitch : voicing) g.addNote(start + step, 1, SoundType.GUITAR, pitch, g.jitter(86) * level / 100);
                }
                // The bubble: organ chords on the off-beat eighths, the one on beat three left out.
                for (int step = 2; step < 16; step += 4) {
                    for (int pitch : voicing) g.addNote(start + step, 1, SoundType.KEYS, pitch, g.jitter(step == 2 ? 66 : 58) * level / 100);
                }
            }
            // The intro brings in drums and bass after two bars.
            if (section == Section.INTRO && local < 2) continue;
            for (int[] hit : riff) {
                g.addNote(start + hit[0], hit[1], SoundType.ROCK_BASS, root + hit[2], g.jitter(hit[0] % 4 == 0 ? 104 : 94) * level / 100);
            }
            boolean stepping = steppers && section == Section.CHORUS;
            for (int step = 0; step < 16; step += 4) {
                if (stepping || step == 8) g.addNote(start + step, 2, SoundType.KICK, 0, g.jitter(step == 8 ? 110 : 98) * level / 100);
            }
            g.addNote(start + 8, 2, SoundType.RIM, 0, g.jitter(100) * level / 100);
            for (int step = 0; step < 16; step += 2) {
                SoundType hat = step == 14 && local % 2 == 1 ? SoundType.OPEN_HAT : SoundType.HAT;
                g.addNote(start + step, 1, hat, 0, g.jitter(step % 4 == 2 ? 58 : 42) * level / 100);
            }
            // A snare fill closes every section but the outro: the fill steps lie in the second
            // bar of a two-bar window.
            if (last && section != Section.OUTRO) {
                for (int[] hit : fill) g.addNote(start + hit[0] - 16, hit[1], SoundType.SNARE, 0, g.jitter(92));
            }
            if ((section == Section.VERSE || section == Section.CHORUS) && local % 2 == 0) {
                int m = section == Section.CHORUS ? 1 : 0;
                g.addArpeggio(start, g.phrases[m], g.offsets, g.notes, g::instrumentAt, SoundType.ACCORDION, 62, 81, 4, 80 + m * 8, 70);
            }
        }
        return new Song(bpm, swing, true, g.key, bars, false, 1, ((PipelineStage) g).notes);
    }
}
