package app.synth;

import app.session.IntKeyExtractor;
import java.util.List;

/**
 * The lo-fi hip-hop generator: keys chords over a boom-bap beat, a bass with the fifth and a
 * chromatic approach into each new chord, and a short tune on guitar, vibes or flute. The
 * sections are {@link Section2} values; only the tune sections are repeated to fill the song.
 */
public final class LofiBeat extends PipelineStage {
    /** Chord loops, the flag marking a minor key. */
    public static final SectionKey[] PROGRESSIONS = {
        new SectionKey(true, new ScaleKey(PatternTables2.pentatonicMinor, 0), new ScaleKey(PatternTables2.pentatonicMinor, 5)),
        new SectionKey(true, new ScaleKey(PatternTables2.pentatonicMinor, 0), new ScaleKey(PatternTables2.dominant7Chord, 10),
            new ScaleKey(PatternTables2.pentatonicMajor, 8), new ScaleKey(PatternTables2.minor7Chord, 7)),
        new SectionKey(false, new ScaleKey(PatternTables2.pentatonicMinor, 2), new ScaleKey(PatternTables2.dominant7Chord, 7),
            new ScaleKey(PatternTables2.pentatonicMajor, 0), new ScaleKey(PatternTables2.minor7Chord, 9)),
        new SectionKey(false, new ScaleKey(PatternTables2.pentatonicMajor, 5), new ScaleKey(PatternTables2.minor7Chord, 4),
            new ScaleKey(PatternTables2.pentatonicMinor, 2), new ScaleKey(PatternTables2.pentatonicMajor, 0)),
        new SectionKey(false, new ScaleKey(PatternTables2.pentatonicMajor, 0), new ScaleKey(PatternTables2.pentatonicMinor, 9),
            new ScaleKey(PatternTables2.pentatonicMinor, 2), new ScaleKey(PatternTables2.dominant7Chord, 7)),
    };
    /** Kick steps within a bar, always on the downbeat. */
    public static final int[][] KICKS = {{0, 10}, {0, 7, 10}, {0, 3, 10}, {0, 10, 11}};
    /** {step, length} chord hits per bar. */
    public static final int[][][] KEYS = {{{0, 14}}, {{0, 6}, {10, 6}}, {{0, 3}, {6, 10}}, {{2, 6}, {10, 6}}};
    /** Tune rhythms in steps over two bars. */
    public static final int[][] RHYTHMS = {{0, 3, 6, 12, 18, 22}, {2, 6, 8, 16, 24}, {0, 4, 6, 10, 20, 26}, {4, 7, 10, 16, 18}};
    /** Scale steps between tune notes: mostly stepwise, now and then a leap. */
    public static final int[] MOVES = {-2, -1, -1, 0, 1, 1, 2, -1, 1};

    public SectionKey progression;
    public int barsPerChord;
    public int[][] voicings, keys, tunes, moves;
    public int[] kick, degrees;
    public SoundType lead;
    public Section2[] sections;
    public int[] barInSection;

    public LofiBeat(long seed) {
        super(seed);
    }

    /** INTRO and OUTRO last 4 bars, the others 8. */
    public static int sectionBars(Section2 section) {
        return section == Section2.INTRO || section == Section2.OUTRO ? 4 : 8;
    }

    /** The chord at a step; steps past the end read the last bar. */
    public ScaleKey chordAt(int step) {
        int bar = Math.min(sections.length - 1, step / 16);
        return progression.chords[bar / barsPerChord % progression.chords.length];
    }

    public static Song generateSong(long seed) {
        LofiBeat b = new LofiBeat(seed);
        int bpm = b.rng.nextInRange(70, 90);
        int swing = b.rng.nextInRange(16, 30);
        b.key = b.rng.nextInt(12);
        b.progression = PROGRESSIONS[b.rng.nextInt(PROGRESSIONS.length)];
        // Either way the chord loop spans four bars.
        b.barsPerChord = b.progression.chords.length == 2 ? 2 : 1;
        b.voicings = PatternTables2.voiceProgression(b.progression, b.key);
        b.kick = KICKS[b.rng.nextInt(KICKS.length)];
        b.keys = KEYS[b.rng.nextInt(KEYS.length)];
        int keysTone = b.rng.chance(50) ? 0 : 2;
        b.lead = new SoundType[] {SoundType.GUITAR, SoundType.VIBES, SoundType.FLUTE}[b.rng.nextInt(3)];
        b.degrees = b.progression.major ? new int[] {0, 3, 5, 7, 10} : new int[] {0, 2, 4, 7, 9};
        b.tunes = new int[2][];
        b.moves = new int[2][];
        for (int m = 0; m < 2; m++) {
            b.tunes[m] = RHYTHMS[b.rng.nextInt(RHYTHMS.length)];
            b.moves[m] = new int[b.tunes[m].length];
            for (int i = 0; i < b.moves[m].length; i++) b.moves[m][i] = MOVES[b.rng.nextInt(MOVES.length)];
        }
        // Whether every fourth bar ends on an open hat.
        boolean fill = b.rng.chance(50);
        Section2[] arrangement = (Section2[]) PipelineStage.lengthen(
            List.of(Section2.INTRO, Section2.BEAT, Section2.TUNE, Section2.TUNE_AGAIN, Section2.OUTRO), 1,
            List.of(Section2.TUNE, Section2.TUNE_AGAIN), new IntKeyExtractor(b, 10), bpm).toArray(new Section2[0]);
        int bars = 0;
        for (Section2 section : arrangement) bars += sectionBars(section);
        b.sections = new Section2[bars];
        b.barInSection = new int[bars];
        for (int at = 0, s = 0; s < arrangement.length; s++) {
            for (int local = 0; local < sectionBars(arrangement[s]); local++, at++) {
                b.sections[at] = arrangement[s];
                b.barInSection[at] = local;
            }
        }
        for (int bar = 0; bar < bars; bar++) {
            Section2 section = b.sections[bar];
            int local = b.barInSection[bar];
            int start = bar * 16;
            boolean groove = section == Section2.BEAT || section == Section2.TUNE || section == Section2.TUNE_AGAIN;
            // The drums drop out for bar 3 of the second tune.
            boolean build = section == Section2.TUNE_AGAIN && local == 3;
            int[] voicing = b.voicings[bar / b.barsPerChord % b.voicings.length];
            // The outro tapers bar by bar, 100 down to 64.
            int level = section == Section2.OUTRO ? 100 - local * 12 : 100;
            // The last bar holds one chord for the whole bar.
            boolean endingBar = bar == bars - 1;
            for (int[] hit : endingBar ? new int[][] {{0, 16}} : b.keys) {
                int velocity = b.jitter(hit[0] == 0 ? 70 : 62) * level / 100;
                for (int pitch : voicing) b.addNote(start + hit[0], hit[1], SoundType.KEYS, pitch, velocity);
            }
            if (groove && !build) {
                for (int step : b.kick) b.addNote(start + step, 2, SoundType.KICK, 0, b.jitter(step == 0 ? 112 : 96));
                b.addNote(start + 4, 2, SoundType.CRACK, 0, b.jitter(116));
                b.addNote(start + 12, 2, SoundType.CRACK, 0, b.jitter(116));
                for (int step = 0; step < 16; step += 2) {
                    if (fill && step == 14 && local % 4 == 3) {
                        b.addNote(start + step, 2, SoundType.OPEN_HAT, 0, b.jitter(56));
                    } else {
                        b.addNote(start + step, 1, SoundType.HAT, 0, b.rng.nextInRange(36, 64));
                    }
                }
                // A ghost hat on an odd step now and then.
                if (b.rng.chance(40)) {
                    b.addNote(start + new int[] {7, 11, 15}[b.rng.nextInt(3)], 1, SoundType.HAT, 0, b.rng.nextInRange(24, 36));
                }
            }
            // No bass in the intro, and the final bar keeps only the held chord.
            if (section != Section2.INTRO && !endingBar) b.bass(start, level);
            if ((section == Section2.TUNE || section == Section2.TUNE_AGAIN || section == Section2.OUTRO && local < 2) && local % 2 == 0) {
                // The second half of TUNE_AGAIN plays the second tune.
                int m = section == Section2.TUNE_AGAIN && local >= 4 ? 1 : 0;
                int base = b.lead == SoundType.GUITAR ? 60 : 64;
                b.addArpeggio(start, b.tunes[m], b.moves[m], b.degrees, b::chordAt, b.lead, base, base + 20, 6, 70, base + 10);
            }
        }
        return new Song(bpm, swing, false, b.key, bars, true, keysTone, b.notes, null, true);
    }

    /** Root and fifth, and a chromatic approach into the next root where the chord changes. */
    public void bass(int start, int level) {
        ScaleKey chord = chordAt(start);
        int root = noteToNumber(key + chord.root, 36);
        addNote(start, 6, SoundType.BASS, root, jitter(96) * level / 100);
        addNote(start + 10, 3, SoundType.BASS, root + 7, jitter(84) * level / 100);
        ScaleKey next = chordAt(start + 16);
        if (next != chord) {
            int target = noteToNumber(key + next.root, 36);
            addNote(start + 14, 2, SoundType.BASS, target > 36 ? target - 1 : target + 1, jitter(80) * level / 100);
        }
    }
}
