package app.synth;

import static app.synth.PatternTables2.dominant7Chord;
import static app.synth.PatternTables2.majorTriad;
import static app.synth.PatternTables2.minorTriad;
import static app.synth.PatternTables2.sixthChord;

public abstract class PatternTables4 {
	public static final ScaleKey[][] PROGRESSIONS = {
			{new ScaleKey(majorTriad, 0), new ScaleKey(majorTriad, 5)},
			{new ScaleKey(sixthChord, 9), new ScaleKey(minorTriad, 5),
					new ScaleKey(minorTriad, 0), new ScaleKey(dominant7Chord, 7)},
			{new ScaleKey(majorTriad, 0), new ScaleKey(minorTriad, 8),
					new ScaleKey(dominant7Chord, 10), new ScaleKey(minorTriad, 3)},
			{new ScaleKey(majorTriad, 2), new ScaleKey(dominant7Chord, 7),
					new ScaleKey(minorTriad, 0), new ScaleKey(minorTriad, 0)}};
	/**
	 * Positions and lengths are in steps within a 16-step bar.
	 */
	public static final int[][][] RHYTHM_PATTERNS = { // {position, length}
			{{0, 2}, {3, 2}, {6, 2}, {10, 2}, {13, 2}},
			{{2, 2}, {6, 2}, {10, 1}, {11, 2}, {14, 2}},
			{{0, 3}, {4, 2}, {7, 2}, {12, 2}},
	};
	/**
	 * Intervals are in semitones: 7 is a fifth and 12 an octave above the chord note.
	 */
	public static final int[][][] STAB_PATTERNS = { // {position, interval}
			{{2, 0}, {6, 0}, {10, 0}, {14, 0}},
			{{2, 0}, {6, 12}, {10, 0}, {14, 7}},
			{{0, 0}, {3, 0}, {6, 12}, {10, 0}, {11, 7}, {14, 0},},
	};
	public static final int[][] SCALE_STEPS = {
			{0, 3, 6, 10, 16, 19, 22},
			{0, 2, 4, 8, 16, 18, 20, 24},
			{2, 6, 8, 14, 18, 22, 24},
	};

	/**
	 * Nine entries, with -1 and 1 weighted. Any draw from this table must use bound 9.
	 */
	public static final int[] CHORD_OFFSETS = {-2, -1, -1, 1, 1, 2, 0, 1, -1};
}
