/*
 * Builds a complete song from one seed: it picks one of six fixed chord-chart styles, lays out a
 * list of sections (intro, head passes, solo choruses, tail and ending), then renders drums, bass,
 * comping keys, melody and solo notes into the Composer one 16-step section at a time. A shared
 * Composer carries state from section to section: the random source, the last bass note, the
 * running solo note and hold, and a flag set when a section plays the next chord early. Every
 * random draw comes from that one Rng in a fixed order. The static tables are built once and only
 * read afterwards.
 */
package app.synth;

import app.util.ActionKind;
import app.game.Rng;
import app.util.MathUtil;
import java.util.ArrayList;

public abstract class RhythmGenerator {
	/**
	 * Used as the ending scale in place of PatternTables2.sixthChord when the chosen style's
	 * altEnding flag is set.
	 */
	public static final int[] SCALE_DEGREES = { 0, 3, 7, 9, 14 };
	/**
	 * Six styles. Entries 0 and 1 are 12-row charts built with a second constructor flag of true.
	 * Entries 2 to 5 are 32-row AABA charts from buildStyle, which always passes false for that
	 * flag.
	 */
	public static final TrackSpec[] STYLES;
	public static final int[][] NOTE_GROUPS;
	public static final int[] CHORD_SHIFTS;
	/**
	 * Each pattern is a list of {start step, length} keys hits within a 16-step section. The last
	 * pattern is empty, so choosing it leaves a section without comping.
	 */
	public static final int[][][] FILL_PATTERNS;

	static {
		TrackSpec[] styles = new TrackSpec[6];
		NotePair[] bridgeC = new NotePair[8];
		NotePair[] progressionC = new NotePair[8];
		NotePair[] bridgeB = new NotePair[8];
		NotePair[] progressionB = new NotePair[8];
		NotePair[] progressionA = new NotePair[8];

		// A NotePair holds one or two ScaleKeys for a row. A second key gives that row a chord
		// change halfway through.
		progressionA[0] = MathUtil.notePair(PatternTables2.pentatonicMajor, 0);
		progressionA[1] = MathUtil.notePair(PatternTables2.pentatonicMinor, 9);
		progressionA[2] = MathUtil.notePair(PatternTables2.pentatonicMinor, 2);
		progressionA[3] = MathUtil.notePair(PatternTables2.major7Voicing, 7);
		progressionA[4] = MathUtil.notePair(PatternTables2.pentatonicMinor, 4);
		progressionA[5] = MathUtil.notePair(PatternTables2.augmentedChord, 9);
		progressionA[6] = new NotePair(new ScaleKey(PatternTables2.pentatonicMinor, 2), new ScaleKey(PatternTables2.major7Voicing, 7));
		progressionA[7] = new NotePair(new ScaleKey(PatternTables2.sixthChord, 0), new ScaleKey(PatternTables2.augmentedChord, 9));

		progressionB[0] = MathUtil.notePair(PatternTables2.pentatonicMajor, 0);
		progressionB[1] = MathUtil.notePair(PatternTables2.pentatonicMajor, 0);
		progressionB[2] = new NotePair(new ScaleKey(PatternTables2.pentatonicMinor, 7), new ScaleKey(PatternTables2.major7Voicing, 0));
		progressionB[3] = MathUtil.notePair(PatternTables2.pentatonicMajor, 5);
		progressionB[4] = new NotePair(new ScaleKey(PatternTables2.pentatonicMinor, 5), new ScaleKey(PatternTables2.dominant7Chord, 10));
		progressionB[5] = new NotePair(new ScaleKey(PatternTables2.pentatonicMinor, 4), new ScaleKey(PatternTables2.augmentedChord, 9));
		progressionB[6] = new NotePair(new ScaleKey(PatternTables2.pentatonicMinor, 2), new ScaleKey(PatternTables2.major7Voicing, 7));
		progressionB[7] = new NotePair(new ScaleKey(PatternTables2.sixthChord, 0), new ScaleKey(PatternTables2.augmentedChord, 9));

		NotePair[] bridgeA = { MathUtil.notePair(PatternTables2.major7Voicing, 4), MathUtil.notePair(PatternTables2.major7Voicing, 4),
				MathUtil.notePair(PatternTables2.major7Voicing, 9), MathUtil.notePair(PatternTables2.major7Voicing, 9),
				MathUtil.notePair(PatternTables2.major7Voicing, 2), MathUtil.notePair(PatternTables2.major7Voicing, 2),
				MathUtil.notePair(PatternTables2.major7Voicing, 7), MathUtil.notePair(PatternTables2.augmentedChord, 7) };

		bridgeB[0] = MathUtil.notePair(PatternTables2.pentatonicMinor, 7);
		bridgeB[1] = MathUtil.notePair(PatternTables2.major7Voicing, 0);
		bridgeB[2] = MathUtil.notePair(PatternTables2.pentatonicMajor, 5);
		bridgeB[3] = MathUtil.notePair(PatternTables2.pentatonicMajor, 5);
		bridgeB[4] = MathUtil.notePair(PatternTables2.pentatonicMinor, 5);
		bridgeB[5] = MathUtil.notePair(PatternTables2.dominant7Chord, 10);
		bridgeB[6] = new NotePair(new ScaleKey(PatternTables2.pentatonicMinor, 4), new ScaleKey(PatternTables2.augmentedChord, 9));
		bridgeB[7] = new NotePair(new ScaleKey(PatternTables2.pentatonicMinor, 2), new ScaleKey(PatternTables2.augmentedChord, 7));

		progressionC[0] = MathUtil.notePair(PatternTables2.pentatonicMinor, 0);
		progressionC[1] = MathUtil.notePair(PatternTables2.pentatonicMinor, 0);
		progressionC[2] = MathUtil.notePair(PatternTables2.pentatonicMinor, 5);
		progressionC[3] = MathUtil.notePair(PatternTables2.major7Voicing, 10);
		progressionC[4] = MathUtil.notePair(PatternTables2.pentatonicMajor, 3);
		progressionC[5] = MathUtil.notePair(PatternTables2.pentatonicMajor, 8);
		progressionC[6] = new NotePair(new ScaleKey(PatternTables2.diminishedSeventh, 2), new ScaleKey(PatternTables2.augmentedChord, 7));
		progressionC[7] = new NotePair(new ScaleKey(PatternTables2.pentatonicMinor, 0), new ScaleKey(PatternTables2.augmentedChord, 7));

		bridgeC[0] = MathUtil.notePair(PatternTables2.pentatonicMinor, 5);
		bridgeC[1] = MathUtil.notePair(PatternTables2.pentatonicMinor, 5);
		bridgeC[2] = MathUtil.notePair(PatternTables2.major7Voicing, 10);
		bridgeC[3] = MathUtil.notePair(PatternTables2.pentatonicMajor, 3);
		bridgeC[4] = MathUtil.notePair(PatternTables2.pentatonicMajor, 8);
		bridgeC[5] = MathUtil.notePair(PatternTables2.diminishedSeventh, 2);
		bridgeC[6] = MathUtil.notePair(PatternTables2.augmentedChord, 7);
		bridgeC[7] = MathUtil.notePair(PatternTables2.augmentedChord, 7);

		NotePair[] loopA = new NotePair[12];
		loopA[0] = MathUtil.notePair(PatternTables2.major7Voicing, 0);
		loopA[1] = MathUtil.notePair(PatternTables2.major7Voicing, 5);
		loopA[2] = MathUtil.notePair(PatternTables2.major7Voicing, 0);
		loopA[3] = new NotePair(new ScaleKey(PatternTables2.pentatonicMinor, 7), new ScaleKey(PatternTables2.major7Voicing, 0));
		loopA[4] = MathUtil.notePair(PatternTables2.major7Voicing, 5);
		loopA[5] = MathUtil.notePair(PatternTables2.extendedChord, 6);
		loopA[6] = MathUtil.notePair(PatternTables2.major7Voicing, 0);
		loopA[7] = MathUtil.notePair(PatternTables2.augmentedChord, 9);
		loopA[8] = MathUtil.notePair(PatternTables2.pentatonicMinor, 2);
		loopA[9] = MathUtil.notePair(PatternTables2.major7Voicing, 7);
		loopA[10] = new NotePair(new ScaleKey(PatternTables2.major7Voicing, 0), new ScaleKey(PatternTables2.augmentedChord, 9));
		loopA[11] = new NotePair(new ScaleKey(PatternTables2.pentatonicMinor, 2), new ScaleKey(PatternTables2.augmentedChord, 7));
		// The label has one letter per row. All A's means no row counts as bridge material for the
		// melody or the half-time check.
		TrackSpec trackSpec = new TrackSpec(false, true, loopA, "AAAAAAAAAAAA");

		NotePair[] loopB = new NotePair[12];
		loopB[0] = MathUtil.notePair(PatternTables2.pentatonicMinor, 0);
		loopB[1] = MathUtil.notePair(PatternTables2.pentatonicMinor, 5);
		loopB[2] = MathUtil.notePair(PatternTables2.pentatonicMinor, 0);
		loopB[3] = MathUtil.notePair(PatternTables2.pentatonicMinor, 0);
		loopB[4] = MathUtil.notePair(PatternTables2.pentatonicMinor, 5);
		loopB[5] = MathUtil.notePair(PatternTables2.pentatonicMinor, 5);
		loopB[6] = MathUtil.notePair(PatternTables2.pentatonicMinor, 0);
		loopB[7] = MathUtil.notePair(PatternTables2.pentatonicMinor, 0);
		loopB[8] = MathUtil.notePair(PatternTables2.dominant7Chord, 8);
		loopB[9] = MathUtil.notePair(PatternTables2.augmentedChord, 7);
		loopB[10] = MathUtil.notePair(PatternTables2.pentatonicMinor, 0);
		loopB[11] = new NotePair(new ScaleKey(PatternTables2.diminishedSeventh, 2), new ScaleKey(PatternTables2.augmentedChord, 7));
		TrackSpec trackSpec2 = new TrackSpec(true, true, loopB, "AAAAAAAAAAAA");

		// Styles 2 and 4 share progressionA, and styles 3 and 4 share bridgeB. The arrays are
		// referenced, not copied, so changing one changes every style that holds it.
		TrackSpec trackSpec3 = buildStyle(false, progressionA, bridgeA);
		TrackSpec trackSpec4 = buildStyle(false, progressionB, bridgeB);
		TrackSpec trackSpec5 = buildStyle(false, progressionA, bridgeB);
		TrackSpec trackSpec6 = buildStyle(true, progressionC, bridgeC);
		styles[0] = trackSpec;
		styles[1] = trackSpec2;
		styles[2] = trackSpec3;
		styles[3] = trackSpec4;
		styles[4] = trackSpec5;
		styles[5] = trackSpec6;
		STYLES = styles;
		NOTE_GROUPS = new int[][] { { 0, 2, 4, 6, 10, 14 }, { 2, 4, 6, 8, 12, 22, 24, 26 }, { 0, 6, 10, 14, 22, 26 }, { 4, 6, 8, 10, 12, 14, 18 }, { 0, 4, 6, 14, 18, 20, 22 }, { 2, 6, 8, 12, 14, 26, 28 } };
		CHORD_SHIFTS = new int[] { -2, -1, -1, 1, 1, 2, -3, 3, 0 };
		// Longest hit is {10, 3}, which ends at step 13, so every current hit fits before the
		// anticipation push at step 14.
		FILL_PATTERNS = new int[][][] { { { 0, 3 } }, { { 0, 2 }, { 6, 2 } }, { { 6, 3 } }, { { 2, 2 }, { 10, 2 } }, { { 4, 2 }, { 10, 3 } }, { { 0, 2 }, { 10, 2 } }, new int[0][] };
	}

	/**
	 * Lays out rows 0-7 and 8-15 from blockA, rows 16-23 from blockB and rows 24-31 from blockA
	 * again, matching the 16 A's, 8 B's and 8 A's of the label. Both blocks need at least 8
	 * entries, and any beyond 8 are ignored.
	 */
	public static TrackSpec buildStyle(boolean swing, NotePair[] blockA, NotePair[] blockB) {
		NotePair[] grid = new NotePair[32];

		for (int i = 0; i < 8; i++) {
			grid[i] = blockA[i];
			grid[i + 8] = blockA[i];
			grid[i + 16] = blockB[i];
			grid[i + 24] = blockA[i];
		}

		return new TrackSpec(swing, false, grid, "AAAAAAAAAAAAAAAABBBBBBBBAAAAAAAA");
	}

	/**
	 * With no second key, the voicing loop reuses the first voicing for the second half of the
	 * section.
	 */
	public static NotePair wrapSingle(ScaleKey key) {
		return new NotePair(key, null);
	}

	/**
	 * Every choice below comes from the one Rng in a fixed call order, so adding,
	 * removing or reordering a draw changes the whole song produced for a given seed.
	 */
	public static Song generatePattern(long seed) {
		Composer gen = new Composer(seed);
		Rng rand = gen.random;
		TrackSpec[] styles = RhythmGenerator.STYLES;
		int minTempo;
		int maxTempo;

		// The style is chosen uniformly. The tempo range then depends on its loop flag: 120-160
		// for loop styles and 140-176 for the others.
		if ((gen.phrase = styles[rand.nextIndex(styles.length)]).loop) {
			minTempo = 120;
			maxTempo = 160;
		} else {
			minTempo = 140;
			maxTempo = 176;
		}

		int tempo = rand.nextInRange(minTempo, maxTempo);
		int groove = rand.nextInRange(50, 67);
		// Transposition for every chord, bass and melody pitch, as an offset of 0-11 added to
		// ScaleKey roots.
		gen.rootKey = rand.nextIndex(12);
		int variant = rand.chance(50) ? 0 : 2;
		boolean accent = rand.chance(30);

		SoundType[] instruments = new SoundType[] { SoundType.VIBES, SoundType.FLUTE, SoundType.GUITAR };
		int leadIndex;

		if (rand.chance(60)) {
			leadIndex = 0;
		} else {
			leadIndex = rand.nextInRange(1, 2);
		}

		gen.leadInstrument = instruments[leadIndex];
		// Adds 1 or 2 to the lead index modulo 3, so the offset is never 0 and the bass instrument
		// always differs from the lead. For example, lead 2 plus 2 gives index 1.
		gen.bassInstrument = instruments[(rand.nextInRange(1, 2) + leadIndex) % 3];
		// Four motifs of {step offsets, intervals}. Indices 0 and 1 serve A rows and loop styles,
		// and 2 and 3 serve B rows.
		IntArrayPair[] motifs = new IntArrayPair[] { gen.randomChord(), gen.randomChord(), gen.randomChord(), gen.randomChord() };
		int sectionCount = gen.phrase.notes.length;

		// Each section entry is {kind index, row of the style, pass}
		ArrayList<int[]> sections = new ArrayList<int[]>();

		// The intro reuses the style's last four rows, all at pass 0.
		for (int row = sectionCount - 4; row < sectionCount; row++) {
			sections.add(new int[] { 0, row, 0 });
		}

		// Target length in sections, scaled from the tempo. Tempo 140 gives ceil(81.67) = 82.
		int bars = (int) Math.ceil(tempo * 140.0 / 240.0);
		ArrayList<SoundType> soloInstruments = new ArrayList<SoundType>();
		int pass;

		if (gen.phrase.loop) {
			bars -= 42;
			// At tempo 140: 82 - 42 = 40, and ceil(40 / 12) = 4 solo choruses. The minimum is 1
			// even when bars goes negative.
			int repeats = Math.max(1, (int) Math.ceil(bars / 12.0));
			pass = 0;

			// Two head passes, numbered pass 0 and 1. The solo choruses continue the numbering,
			// and the closing head gets the final pass value.
			for (int intro = 0; intro < 2; intro++, pass++) {
				for (int row = 0; row < sectionCount; row++) {
					sections.add(new int[] { 1, row, pass });
				}
			}

			for (int repeat = 0; repeat < repeats; repeat++, pass++) {
				for (int row = 0; row < sectionCount; row++) {
					sections.add(new int[] { 2, row, pass });
					// Solo instruments alternate by chorus, starting with bassInstrument. One is
					// queued per section, and the kind-3 branch takes them in this order through
					// gen.soloIndex.
					soloInstruments.add(repeat % 2 == 0 ? gen.bassInstrument : gen.leadInstrument);
				}
			}

			for (int row = 0; row < sectionCount; row++) {
				sections.add(new int[] { 1, row, pass });
			}
		} else {
			for (int row = 0; row < sectionCount; row++) {
				sections.add(new int[] { 1, row, 0 });
			}

			// Example at tempo 176: ceil(102.67) = 103, and 103 - 54 = 49. The next line rounds 49
			// up to 64 solo sections, and never goes below 16.
			bars -= 54;
			int steps = Math.max(16, (int) Math.ceil(bars / 16.0) * 16);

			for (int step = 0; step < steps; step++) {
				sections.add(new int[] { 2, step % sectionCount, 1 });
				// The instrument switches after every full cycle through the chart's rows, not at
				// each row.
				soloInstruments.add(step / sectionCount % 2 == 0 ? gen.bassInstrument : gen.leadInstrument);
			}

			// For a 32-row chart this replays rows 16-31, the B block and the final A, as the
			// closing head.
			for (int row = 16; row < sectionCount; row++) {
				sections.add(new int[] { 1, row, 2 });
			}

			pass = 2;
		}

		// Two closing entries on the last row. Their chords are replaced below by the ending key.
		sections.add(new int[] { 3, sectionCount - 1, pass + 1 });
		sections.add(new int[] { 3, sectionCount - 1, pass + 1 });
		int size = sections.size();
		gen.channels = new NotePair[size];
		gen.pitchClasses = new int[size];
		gen.rhythms = new int[size];
		gen.durations = new int[size];
		// altEnding picks SCALE_DEGREES over sixthChord for the last three sections.
		int[] endingScale = gen.phrase.altEnding ? RhythmGenerator.SCALE_DEGREES : PatternTables2.sixthChord;
		ScaleKey endingKey = new ScaleKey(endingScale, 0);

		for (int i = 0; i < size; i++) {
			int[] section = sections.get(i);
			// The kind index is mapped through ActionKind.lookup(4). All later branching tests
			// this mapped value, not the index stored in the section.
			gen.pitchClasses[i] = ActionKind.lookup(4)[section[0]];
			gen.rhythms[i] = section[1];
			gen.durations[i] = section[2];
			gen.channels[i] = gen.phrase.notes[section[1]];
		}

		// Overrides the last head row and both closing entries. finalIndex is where the held
		// ending chord is written below.
		gen.channels[size - 3] = wrapSingle(endingKey);
		int finalIndex = size - 2;
		gen.channels[finalIndex] = wrapSingle(endingKey);
		gen.channels[size - 1] = wrapSingle(endingKey);
		gen.notes = new int[size][2][];

		// Voice each chord close to the previous voicing
		int[] previous = null;

		for (int i = 0; i < size; i++) {
			// Each chord is voiced against the previous section's second-half voicing, so voice
			// leading runs through the whole song.
			gen.notes[i][0] = PatternTables2.voiceChord(gen.channels[i].first, gen.rootKey, previous);
			int[][] voicings = gen.notes[i];
			int[] voicing = voicings[0];
			ScaleKey second = gen.channels[i].second;

			if (second != null) {
				voicing = PatternTables2.voiceChord(second, gen.rootKey, voicing);
			}

			// When there is no second key, both halves point to the same array.
			voicings[1] = voicing;
			previous = gen.notes[i][1];
		}

		for (int i = 0; i < size; i++) {
			int kind = gen.pitchClasses[i];

			if (kind != 4) {
				int row = gen.rhythms[i];
				boolean phraseEnd = row % 8 == 7 || row == gen.phrase.notes.length - 1;
				// Each section is 16 steps long, so section i owns steps i*16 to i*16+15.
				int start = i * 16;
				int[] rideSteps = { 0, 4, 6, 8, 12, 14 };

				for (int step : rideSteps) {
					// Steps 4 and 12 get 47, steps 6 and 14 (step % 4 == 2) get 32, and steps 0
					// and 8 get 40.
					gen.addNote(start + step, 4, SoundType.RIDE, 0, gen.jitter(step != 4 && step != 12 ? step % 4 == 2 ? 32 : 40 : 47));
				}

				int hatVelocity = gen.jitter(37);
				gen.addNote(start + 4, 1, SoundType.HAT, 0, hatVelocity);
				int backbeat = start + 12;
				gen.addNote(backbeat, 1, SoundType.HAT, 0, gen.jitter(37));

				if (kind != 1) {
					for (int step = 0; step < 16; step += 4) {
						gen.addNote(start + step, 2, SoundType.KICK, 0, rand.nextInRange(6, 10));
					}

					// Snare hits draw their steps independently, so two can land on the same step.
					int snareCount = kind == 3 ? rand.nextInRange(1, 3) : rand.nextInRange(0, 1);

					for (int n = 0; n < snareCount; n++) {
						gen.addNote(start + (new int[] { 2, 6, 10, 14 })[rand.nextIndex(4)], 1, SoundType.SNARE, 0, rand.nextInRange(28, 50));
					}

					if (rand.chance(10)) {
						int accentStep = start + (new int[] { 6, 14 })[rand.nextIndex(2)];
						gen.addNote(accentStep, 2, SoundType.KICK, 0, gen.jitter(64));
						gen.addNote(accentStep, 2, SoundType.SNARE, 0, gen.jitter(70));
					}

					// A phrase ends on every eighth row or on the chart's last row. A 12-row
					// loop's row 11 qualifies only through the second test.
					if (phraseEnd && rand.chance(70)) {
						gen.addNote(start + 10, 1, SoundType.SNARE, 0, gen.jitter(56));
						gen.addNote(backbeat, 1, SoundType.SNARE, 0, gen.jitter(66));
						gen.addNote(start + 14, 1, SoundType.SNARE, 0, gen.jitter(80));
					}
				}

				// Half time applies to mapped kind 1 and to pass-0 sections on A rows, which
				// covers the intro and the first head pass.
				boolean halfTime = kind == 1 || (gen.durations[i] == 0 && gen.phrase.label.charAt(gen.rhythms[i]) == 'A');

				// Bass line: one note per beat, or every other beat at half time
				for (int beat = 0; beat < 4; beat++) {
					int step = beat * 4;

					// At half time the bass plays only on beats 0 and 2, with notes 8 steps long.
					if (!halfTime || beat % 2 != 1) {
						ScaleKey current = gen.instrumentFor(i, step);
						// Looks ahead at the chord under the next bass note, which may be step 0
						// of the following section.
						int nextStep = halfTime ? step + 8 : step + 4;
						ScaleKey next;

						if (nextStep < 16) {
							next = gen.instrumentFor(i, nextStep);
						} else {
							next = gen.instrumentFor(i + 1, 0);
						}

						// Chords are compared by reference, so two equal keys built separately
						// still count as a change.
						boolean changed = step == 0 || gen.instrumentFor(i, step - 4) != current;
						boolean changing = next != current || nextStep >= 16;
						int root = gen.rootKey;
						int pitch = current.root + root;
						int note;

						if (changed) {
							// After a chord change, a 15% chance plays the third instead of the
							// root. This never happens at step 0 of every fourth section.
							if (!rand.chance(85) && (step != 0 || i % 4 != 0)) {
								pitch += current.hasMinorThird() ? 3 : 4;
							}

							note = Composer.nearestPitchClass(pitch, gen.lastNote, 55);
						} else if (changing) {
							int target = Composer.nearestPitchClass(root + next.root, gen.lastNote, 55);
							// Roll below 55 gives a half-step approach, 55-74 a fifth above (or a
							// fourth below when above 55), and 75-99 a stepwise note toward the
							// target.
							int roll = rand.nextIndex(100);

							if (roll < 55) {
								int offset = rand.chance(50) ? -1 : 1;
								note = target + offset;
							} else if (roll < 75) {
								note = target + 7;

								if (note > 55) {
									note = target - 5;
								}
							} else {
								int last = gen.lastNote;
								note = gen.pickNote(current, last, target > last ? 1 : -1);
							}
						} else {
							int target = Composer.nearestPitchClass(root + next.root, gen.lastNote, 55);
							int last = gen.lastNote;
							note = gen.pickNote(current, last, target >= last ? 1 : -1);
						}

						// Clamps to 36..55. The clamped value feeds the next beat's
						// nearestPitchClass calls through lastNote.
						int bassNote = Math.max(36, Math.min(55, note));
						gen.addNote(start + step, halfTime ? 8 : 4, SoundType.BASS, bassNote, gen.jitter(beat == 0 ? 74 : 66));
						gen.lastNote = bassNote;
					}
				}

				boolean varied = rand.chance(kind == 2 ? 55 : 75);
				int[][][] fills = RhythmGenerator.FILL_PATTERNS;
				// When not varied, the last (empty) pattern is used, so the keys rest.
				int[][] fill = varied ? fills[rand.nextIndex(fills.length)] : fills[fills.length - 1];
				// Anticipation needs a following section whose mapped kind is not 4.
				boolean anticipate = rand.chance(20) && i + 1 < gen.channels.length && gen.pitchClasses[i + 1] != 4;
				// gen.swing is set at the end of this block when this section pushes the next
				// chord to step 14. It is read here, one section later, and cleared.
				boolean wasAnticipated = gen.swing;
				gen.swing = false;

				for (int[] hit : fill) {
					// Skips step-0 hits when the previous section already struck this chord early.
					// When anticipating, drops hits running past step 14.
					if ((!wasAnticipated || hit[0] != 0) && (!anticipate || hit[0] + hit[1] <= 14)) {
						// Hits starting before step 8 use the first-half voicing, and later hits
						// use the second.
						int[] chord = gen.notes[i][hit[0] < 8 ? 0 : 1];
						int velocity = gen.jitter(78);

						for (int key : chord) {
							gen.addNote(start + hit[0], hit[1], SoundType.KEYS, key, velocity);
						}
					}
				}

				// Play the next section's chord early on the last off-beat
				if (anticipate) {
					int velocity = gen.jitter(82);
					int[] chord = gen.notes[i + 1][0];

					for (int key : chord) {
						// Length 3 from step 14 carries one step into the next section.
						gen.addNote(start + 14, 3, SoundType.KEYS, key, velocity);
					}

					gen.swing = true;
				}

				if (kind == 2) {
					int melodyRow = gen.rhythms[i];

					// Melody starts only on even rows.
					if (melodyRow % 2 != 1) {
						TrackSpec phrase = gen.phrase;

						melody: {
							int motifIndex;
							boolean invert;

							if (phrase.loop) {
								if (melodyRow == 0 || melodyRow == 4) {
									motifIndex = 0;
								} else if (melodyRow == 8) {
									motifIndex = 1;
								} else {
									break melody;
								}

								invert = false;
							} else {
								int bar = melodyRow % 8;
								boolean bridge = phrase.label.charAt(melodyRow) == 'B';
								// Worked: B rows at bars 0, 2, 4 and 6 give motifs 2, 3, 2 and 3.
								// A rows use motif 1 at bar 4 and motif 0 otherwise.
								motifIndex = bridge ? bar / 2 % 2 + 2 : bar == 4 ? 1 : 0;
								// Only bar 6 of an A row inverts, and only its last two intervals.
								invert = !bridge && bar == 6;
							}

							IntArrayPair motif = motifs[motifIndex];
							SoundType lead = gen.leadInstrument;
							int base = Composer.baseNote(lead);
							int high = base + 22;
							// The range spans base..base+22. The melody starts at the chord tone
							// nearest base+9.
							int note = PatternTables2.nearestChordTone(gen.instrumentFor(i, 0), gen.rootKey, base + 9, base, high);
							int n = 0;

							while (true) {
								int[] offsets = motif.first();
								int[] intervals = motif.second();

								if (n >= offsets.length) {
									break;
								}

								int offset = offsets[n];
								// Offsets past 15 spill into later sections. Offset 20 means
								// section i+1, step 4.
								int section = offset / 16 + i;
								int step = offset % 16;

								if (section >= gen.channels.length) {
									break;
								}

								// Stops before any section whose mapped kind is 4.
								if (gen.pitchClasses[section] == 4) {
									break;
								}

								ScaleKey chord = gen.instrumentFor(section, step);
								note = gen.stepNote(chord, note, invert && n >= offsets.length - 2 ? -intervals[n] : intervals[n], base, high);

								// Snaps to a chord tone on steps 0 and 8 and on the motif's last
								// note.
								if (step % 8 == 0 || n == offsets.length - 1) {
									note = PatternTables2.nearestChordTone(chord, gen.rootKey, note, base, high);
								}

								int nextN = n + 1;
								// Length is the gap to the next offset, capped at 4. The last note
								// gets 10. Offsets 0, 2, 8 give lengths 2, 4 and 10.
								int noteLength = Math.min((nextN < offsets.length ? offsets[nextN] : offset + 10) - offset,
										n == offsets.length - 1 ? 10 : 4);
								gen.addNote(start + offset, noteLength, lead, note, gen.jitter(n == 0 ? 86 : 80));
								n = nextN;
							}
						}
					}
				}

				if (kind == 3) {
					// Takes the next queued solo instrument. The queue must hold an entry for each
					// kind-3 section.
					SoundType solo = soloInstruments.get(gen.soloIndex++);
					int base = Composer.baseNote(solo);
					int high = base + 24;

					// A new instrument restarts at base+10 with no hold. Otherwise the note and
					// hold carry over from the previous section.
					if (solo != gen.soloInstrument) {
						gen.soloInstrument = solo;
						gen.soloNote = base + 10;
						gen.soloHold = 0;
					}

					int direction;

					if (rand.chance(50)) {
						direction = 1;
					} else {
						direction = -1;
					}

					for (int step = 0; step < 16; step += 2) {
						// Counts down a hold from an earlier sustained note, skipping this 2-step
						// slot without playing.
						int hold = gen.soloHold;

						if (hold > 0) {
							hold--;
							gen.soloHold = hold;
						} else {
							ScaleKey chord = gen.instrumentFor(i, step);
							int nextStep = step + 2;
							ScaleKey nextChord = nextStep < 16 ? gen.instrumentFor(i, nextStep) : gen.instrumentFor(i + 1, 0);

							if (rand.chance(20)) {
								direction = -direction;
							}

							int last = gen.soloNote;

							// Forces the line back inside roughly base+2..base+22, overriding the
							// random flip above.
							if (last >= base + 22) {
								direction = -1;
							}

							if (last <= base + 2) {
								direction = 1;
							}

							int note;

							if (nextChord != chord && step % 4 == 2) {
								// Approach the next chord tone from a half step away
								note = PatternTables2.nearestChordTone(nextChord, gen.rootKey, direction * 2 + last, base + 1, base + 23) + (direction > 0 ? -1 : 1);
							} else {
								// Moves one or two scale steps (25% for two) and snaps to a chord
								// tone on steps 0 and 8.
								note = gen.stepNote(chord, last, (rand.chance(25) ? 2 : 1) * direction, base, high);

								if (step % 8 == 0) {
									note = PatternTables2.nearestChordTone(chord, gen.rootKey, note, base, high);
								}
							}

							boolean sustain = rand.chance(12);
							int noteLength = sustain ? 4 : 2;
							gen.addNote(start + step, noteLength, solo, note, gen.jitter(step % 4 == 2 ? 78 : 70));
							gen.soloNote = note;

							if (sustain) {
								gen.soloHold = rand.nextInRange(2, 6);
								// A sustained note covers 4 steps, so the loop jumps past the next
								// slot. For example, sustain at step 2 moves to step 6, and a hold
								// of 2 then skips steps 6 and 8.
								step = nextStep;
							}
						}
					}
				}
			} else if (i == finalIndex) {
				// Reached only when the mapped kind is 4 and i is finalIndex. The 32-step notes
				// cover this and the last section.
				int start = i * 16;
				int[] chord = gen.notes[i][0];

				for (int key : chord) {
					gen.addNote(start, 32, SoundType.KEYS, key, gen.jitter(80));
				}

				// The closing bass note takes the song's root pitch class, placed with
				// nearestPitchClass(rootKey, 40, 47).
				gen.addNote(start, 32, SoundType.BASS, Composer.nearestPitchClass(gen.rootKey, 40, 47), gen.jitter(80));
				gen.addNote(start, 4, SoundType.KICK, 0, gen.jitter(70));
				gen.addNote(start, 4, SoundType.RIDE, 0, gen.jitter(90));
				int openHatVelocity = gen.jitter(70);
				gen.addNote(start, 4, SoundType.OPEN_HAT, 0, openHatVelocity);
				int base = Composer.baseNote(gen.leadInstrument);
				SoundType lead = gen.leadInstrument;
				// The lead ends on the chord tone of the ending key nearest base+14, within
				// base..base+22.
				gen.addNote(start, 32, lead, PatternTables2.nearestChordTone(gen.channels[i].first, gen.rootKey, base + 14, Composer.baseNote(lead), base + 22), gen.jitter(84));
			}
		}

		int rootKey = gen.rootKey;
		// The size argument is the number of 16-step sections.
		return new Song(tempo, groove, true, rootKey, size, accent, variant, gen.events);
	}
}
