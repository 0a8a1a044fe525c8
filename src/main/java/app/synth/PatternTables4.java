/*
 * Builds a seeded house track. The Rng drawn from the seed picks tempo, swing, key, progression,
 * piano rhythm, bass pattern and lead steps. The arrangement is then flattened to one section
 * entry per bar, and each bar gets drums, bass, keys, pad and lead notes by its section and its
 * index within that section. g holds these choices and the per-bar data that chordAt and the
 * arpeggio read, and it collects the notes that the returned Song wraps.
 */
package app.synth;

import static app.synth.PatternTables2.dominant7Chord;
import static app.synth.PatternTables2.majorTriad;
import static app.synth.PatternTables2.minorTriad;
import static app.synth.PatternTables2.sixthChord;

import app.game.Rng;
import app.session.IntKeyExtractor;
import java.util.List;
import java.util.function.IntFunction;

public abstract class PatternTables4 {
	/**
	 * Each row is a chord loop of chord shape and root offset, and the root offset is added to the
	 * key.
	 */
	public static final ScaleKey[][] PROGRESSIONS = {
			{new ScaleKey(majorTriad, 0), new ScaleKey(majorTriad, 5)},
			{new ScaleKey(sixthChord, 9), new ScaleKey(minorTriad, 5),
					new ScaleKey(minorTriad, 0), new ScaleKey(dominant7Chord, 7)},
			{new ScaleKey(majorTriad, 0), new ScaleKey(minorTriad, 8),
					new ScaleKey(dominant7Chord, 10), new ScaleKey(minorTriad, 3)},
			{new ScaleKey(majorTriad, 2), new ScaleKey(dominant7Chord, 7),
					new ScaleKey(minorTriad, 0), new ScaleKey(minorTriad, 0)}};
	public static final int[][][] RHYTHM_PATTERNS = { // {position, length}
			{{0, 2}, {3, 2}, {6, 2}, {10, 2}, {13, 2}},
			{{2, 2}, {6, 2}, {10, 1}, {11, 2}, {14, 2}},
			{{0, 3}, {4, 2}, {7, 2}, {12, 2}},
	};
	public static final int[][][] STAB_PATTERNS = { // {position, interval}
			{{2, 0}, {6, 0}, {10, 0}, {14, 0}},
			{{2, 0}, {6, 12}, {10, 0}, {14, 7}},
			{{0, 0}, {3, 0}, {6, 12}, {10, 0}, {11, 7}, {14, 0},},
	};
	/**
	 * One row becomes g.steps, the step pattern the chorus arpeggio plays.
	 */
	public static final int[][] SCALE_STEPS = {
			{0, 3, 6, 10, 16, 19, 22},
			{0, 2, 4, 8, 16, 18, 20, 24},
			{2, 6, 8, 14, 18, 22, 24},
	};

	public static final int[] CHORD_OFFSETS = {-2, -1, -1, 1, 1, 2, 0, 1, -1};

	/**
	 * The house generator: four on the floor with claps and off-beat open hats, piano chords on a
	 * rhythm from {@link #RHYTHM_PATTERNS}, an off-beat bass from {@link #STAB_PATTERNS} and a lead
	 * in the chorus. The breakdown ({@link PlanSection#BRIDGE}) drops the kick for a pad and ends
	 * on a riser. A two-chord loop holds each chord two bars, so every loop spans four.
	 */
	public static Song generateHousePattern(long seed) {
		MelodyGenerator g = new MelodyGenerator(seed);
		Rng rng = g.rng;
		int bpm = rng.nextInRange(118, 126);
		int swing = rng.nextInRange(0, 12);
		g.key = rng.nextInt(12);
		g.chords = PROGRESSIONS[rng.nextInt(PROGRESSIONS.length)];
		// Two-chord loops hold each chord two bars; longer loops change chord every bar.
		int barsPerChord = g.chords.length == 2 ? 2 : 1;
		// Minor when the loop holds a minor chord on the key's root.
		boolean minor = false;
		for (ScaleKey chord : g.chords) minor |= chord.root == 0 && chord.hasMinorThird();
		// Five-note scales: a minor loop uses 0, 3, 5, 7, 10 (minor pentatonic), otherwise 0, 2,
		// 4, 7, 9 (major pentatonic).
		g.scaleDegrees = minor ? new int[] {0, 3, 5, 7, 10} : new int[] {0, 2, 4, 7, 9};
		// Below, the voicings are indexed by bar / barsPerChord, so each chord span uses one
		// voicing.
		int[][] voicings = PatternTables2.voiceProgression(new SectionKey(!minor, g.chords), g.key);
		int[][] piano = RHYTHM_PATTERNS[rng.nextInt(RHYTHM_PATTERNS.length)];
		int[][] bassLine = STAB_PATTERNS[rng.nextInt(STAB_PATTERNS.length)];
		g.steps = SCALE_STEPS[rng.nextInt(SCALE_STEPS.length)];
		g.offsets = g.randomPattern();
		PlanSection[] arrangement = (PlanSection[]) PipelineStage.lengthen(
				List.of(PlanSection.INTRO, PlanSection.VERSE, PlanSection.CHORUS, PlanSection.BRIDGE, PlanSection.CHORUS, PlanSection.OUTRO), 1,
				List.of(PlanSection.VERSE, PlanSection.CHORUS), new IntKeyExtractor(g, 16), bpm).toArray(new PlanSection[0]);
		int bars = 0;
		// stepsPerSection is read as a bar count here, and the total sizes g.parts and g.starts at
		// one entry per bar.
		for (PlanSection part : arrangement) bars += MelodyGenerator.stepsPerSection(part);
		g.parts = new PlanSection[bars];
		g.starts = new int[bars];
		// Flattens the arrangement so g.parts[bar] is the section and g.starts[bar] the bar's
		// index in it; a four-bar first section fills bars 0–3 with 0, 1, 2, 3.
		for (int at = 0, s = 0; s < arrangement.length; s++) {
			for (int local = 0; local < MelodyGenerator.stepsPerSection(arrangement[s]); local++, at++) {
				g.parts[at] = arrangement[s];
				g.starts[at] = local;
			}
		}
		// The chord at a step; steps past the end read the last bar.
		IntFunction<ScaleKey> chordAt = step -> g.chords[Math.min(g.parts.length - 1, step / 16) / barsPerChord % g.chords.length];
		for (int bar = 0; bar < bars; bar++) {
			PlanSection part = g.parts[bar];
			int local = g.starts[bar];
			int start = bar * 16;
			boolean last = local == MelodyGenerator.stepsPerSection(part) - 1;
			// With two bars per chord, bar 5 uses voicing 5 / 2 = 2, modulo the voicing count.
			int[] voicing = voicings[bar / barsPerChord % voicings.length];
			// start / 16 equals bar, so the bass root is the key plus this bar's chord root.
			int root = PipelineStage.noteToNumber(g.key + chordAt.apply(start).root, 33);
			// The outro fades 20 points a bar: 100, 80, 60, 40.
			int level = part == PlanSection.OUTRO ? 100 - local * 20 : 100;
			boolean breakdown = part == PlanSection.BRIDGE;
			if (!breakdown) {
				// Kicks fall on steps 0, 4, 8 and 12. Velocities here and below are scaled by
				// level with integer division, so a jittered 110 at level 80 gives 88.
				for (int step = 0; step < 16; step += 4) g.addNote(start + step, 2, SoundType.PUNCH_KICK, 0, g.jitter(110) * level / 100);
			}
			for (int step = 0; step < 16; step++) {
				// Open hats fall on off-beat steps 2, 6, 10 and 14. They wait for the third intro
				// bar and stay, quieter, in the breakdown.
				if (step % 4 == 2 && (part != PlanSection.INTRO || local >= 2)) {
					g.addNote(start + step, 2, SoundType.OPEN_HAT, 0, g.jitter(breakdown ? 40 : 56) * level / 100);
				} else if (step % 4 != 2 && !breakdown) {
					g.addNote(start + step, 1, SoundType.HAT, 0, g.jitter(step % 2 == 0 ? 40 : 28) * level / 100);
				}
			}
			if (part == PlanSection.VERSE || part == PlanSection.CHORUS || part == PlanSection.OUTRO) {
				g.addNote(start + 4, 2, SoundType.CLAP, 0, g.jitter(96) * level / 100);
				g.addNote(start + 12, 2, SoundType.CLAP, 0, g.jitter(96) * level / 100);
			}
			if (part == PlanSection.CHORUS) {
				// The crash opens each chorus and lasts the whole bar.
				if (local == 0) g.addNote(start, 16, SoundType.CRASH, 0, g.jitter(100));
				// The shaker plays on the odd steps 1, 3, …, 15.
				for (int step = 1; step < 16; step += 2) g.addNote(start + step, 1, SoundType.SHAKER, 0, g.jitter(44));
			}
			// The bass enters halfway through the intro and sits out the breakdown.
			if (!breakdown && (part != PlanSection.INTRO || local >= 2)) {
				for (int[] hit : bassLine) {
					g.addNote(start + hit[0], 2, SoundType.SYNTH_BASS, root + hit[1], g.jitter(hit[1] == 0 ? 100 : 90) * level / 100);
				}
			}
			// Keys skip the intro and play only the first two outro bars.
			if (part != PlanSection.INTRO && (part != PlanSection.OUTRO || local < 2)) {
				for (int[] hit : piano) {
					// Hits on a beat (position divisible by 4) are accented at 84 against 76.
					for (int pitch : voicing) g.addNote(start + hit[0], hit[1], SoundType.KEYS, pitch, g.jitter(hit[0] % 4 == 0 ? 84 : 76) * level / 100);
				}
			}
			if (breakdown) {
				// Plays one pad chord per chord span, held barsPerChord bars. The test uses the
				// global bar, so it lines up with the voicing index.
				if (bar % barsPerChord == 0) {
					for (int pitch : voicing) g.addNote(start, barsPerChord * 16, SoundType.PAD, pitch, g.jitter(64));
				}
				if (last) {
					// The riser spans the breakdown's final bar.
					g.addNote(start, 16, SoundType.RISER, 0, 100);
					// A clap roll into the drop, rising 60 to 105.
					for (int step = 0; step < 16; step += step < 8 ? 2 : 1) g.addNote(start + step, 1, SoundType.CLAP, 0, 60 + step * 3);
				}
			}
			// The lead arpeggio plays on chorus bars 0, 2, 4 and so on.
			if (part == PlanSection.CHORUS && local % 2 == 0) {
				g.addArpeggio(start, g.steps, g.offsets, g.scaleDegrees, chordAt, SoundType.SYNTH_LEAD, 64, 84, 4, 92, 72);
			}
		}
		return new Song(bpm, swing, false, g.key, bars, false, 0, g.notes);
	}
}
