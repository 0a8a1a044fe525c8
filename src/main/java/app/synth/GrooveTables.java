/*
 * Generates a whole song from a seed, drawing every random choice from the SongBuilder's rng in a
 * fixed order, so inserting or moving a draw shifts every later choice. generateSong first picks
 * song-wide settings such as key, two chord sections, instruments and rhythm grids. It then lists
 * TrackSlots: one of three openings, then alternating main and contrast sections until
 * PatternTables2.stepLength reaches 140, then a closing slot. The slots are flattened into one
 * entry per 16-step bar, and each bar is walked in order to add drum, bass, chord, pad and melody
 * events to the builder. The static tables below supply the step patterns.
 */
package app.synth;

import static app.synth.SoundType.*;

import java.util.ArrayList;

public abstract class GrooveTables {

    /**
     * Each form has four letters from 'A' to 'C'. The melody code reads the letter at the bar's
     * phrase position and uses it to pick one of the three phrases.
     */
    public static final String[] formNames = new String[] { "AABA", "ABAB", "AABC", "ABAC" };

    public static Song generateSong(final long seed) {
        final SongBuilder b = new SongBuilder(seed);
        b.measureCount = b.rng.nextInRange(78, 98);
        // One of five fixed values, passed unchanged to the Song constructor.
        b.beatsPerMeasure = new int[] { 0, 10, 16, 22, 28 }[b.rng.nextInt(5)];
        final int rootNote = b.rng.nextInt(12);
        final int mainIndex = b.rng.nextInt(9);
        final SectionKey mainSection = sectionTemplates[mainIndex];
        final ArrayList<SectionKey> paletteNeighbors = new ArrayList<>();
        // Collects the other templates with the same major flag. Templates 0 to 4 have it false
        // and 5 to 8 have it true, so the list holds 3 or 4 entries and the draw below never sees
        // an empty list.
        for(int i = 0; i < 9; i++) {
            final SectionKey s = sectionTemplates[i];
            if(s != mainSection && s.major == mainSection.major) {
                paletteNeighbors.add(s);
            }
        }
        final SectionKey contrastingSection = paletteNeighbors.get(b.rng.nextInt(paletteNeighbors.size()));
        // Sections with exactly two chords always use 2. Other sections get 1 or 2 at random.
        // beatRepeat below follows the same rule for the contrasting section.
        final int layoutRepeat = mainSection.chords.length == 2 ? 2 : new int[] { 1, 2 }[b.rng.nextInt(2)];
        final int beatRepeat = contrastingSection.chords.length == 2 ? 2 : new int[] { 1, 2 }[b.rng.nextInt(2)];
        final boolean rhythmicDes = b.rng.chance(40);
        final int epiCycling = b.rng.nextInt(3);
        b.hasPickup = b.rng.chance(25);
        // Pickup songs lean toward GUITAR (70%). Other songs get GUITAR only 15% of the time.
        b.chordSpec = b.hasPickup ? (b.rng.chance(70) ? GUITAR : KEYS) : (b.rng.chance(15) ? GUITAR : KEYS);
        // bassSpec never equals GUITAR when the chords already use GUITAR. It is also the
        // instrument for the melody lines further down.
        b.bassSpec =
            b.chordSpec == GUITAR ? new SoundType[] { VIBES, FLUTE }[b.rng.nextInt(2)] : new SoundType[] { VIBES, FLUTE, GUITAR }[b.rng.nextInt(3)];
        b.rhythm = b.hasPickup ? accentSteps : b.rng.chance(15) ? quarterSteps : stepChoices[b.rng.nextInt(5)];
        b.grooveRange = (b.hasPickup || b.rng.chance(50)) ? RIM : SNARE;
        b.hasFill = b.rng.chance(50);
        b.hasBreak = b.rng.chance(50);
        b.hatStyle = b.hasPickup && b.rng.chance(60) ? 2 : b.rng.nextInt(3);
        final int chordRhythm = b.rng.nextInt(6);
        // The second grid adds an offset of 1 to 5 modulo 6 to the first index, so it never picks
        // the same groove as the first grid. Pickup songs use fillRanges for both grids.
        final int[][] chordRhythmGrid = b.hasPickup ? fillRanges : grooveRanges[chordRhythm];
        final int[][] chordRhythmGrid2 =
            b.hasPickup ? fillRanges : grooveRanges[(b.rng.nextInRange(1, 5) + chordRhythm) % 6];
        final int melodyRhythm = b.rng.nextInt(6);
        final int[][] leadGridA = b.hasPickup ? rangeSteps : noteRanges[melodyRhythm];
        // leadGridB always comes from noteRanges, even when hasPickup swaps leadGridA for
        // rangeSteps.
        final int[][] leadGridB = noteRanges[(b.rng.nextInRange(1, 5) + melodyRhythm) % 6];
        b.hasTurnaround = b.rng.chance(50);
        final boolean skipNotes = b.rng.chance(35);
        final boolean startEnd = (!b.hasPickup) && b.rng.chance(50);
        b.label = formNames[b.rng.nextInt(4)];
        b.phrases = new PhraseKey[] { b.randomPhrase(), b.randomPhrase(), b.randomPhrase() };
        final int layerPickup = b.rng.nextInt(3);
        // When nonzero, mainB and contrastB are the same sections transposed up by 1 or 2
        // semitones. When zero, they reuse the A layouts as the same objects.
        final int extraRepeats = b.rng.chance(30) ? new int[] { 1, 2 }[b.rng.nextInt(2)] : 0;
        final ChannelLayout mainA = new ChannelLayout(mainSection, rootNote, layoutRepeat);
        final ChannelLayout contrastA = new ChannelLayout(contrastingSection, rootNote, beatRepeat);
        final ChannelLayout mainB = extraRepeats == 0 ? mainA : new ChannelLayout(mainSection, rootNote + extraRepeats, layoutRepeat);
        final ChannelLayout contrastB =
            extraRepeats == 0 ? contrastA : new ChannelLayout(contrastingSection, extraRepeats + rootNote, beatRepeat);
        final ArrayList<TrackSlot> trackSlots = new ArrayList<>();
        // layerPickup chooses one of three fixed openings. Each opening starts with a pickup slot
        // (row 4) and mixes main (row 2) and contrast (row 3) fill slots.
        if(layerPickup == 0) {
            trackSlots.add(
                SongBuilder.newPickupTrack(4, mainA, b.rng.chance(50) ? 2 : 99, 99));
            trackSlots.add(SongBuilder.newFillTrack(2, mainA, leadGridA, chordRhythmGrid, b.rng.chance(30), false, false));
            trackSlots.add(SongBuilder.newFillTrack(3, contrastA, leadGridB, chordRhythmGrid2, true, true, startEnd));
            if(b.rng.chance(70)) {
                final TrackSlot repeat = new TrackSlot(4, 4, mainA);
                repeat.hasBass = true;
                repeat.looped = true;
                trackSlots.add(repeat);
            }
            trackSlots.add(SongBuilder.newFillTrack(2, mainB, leadGridA, chordRhythmGrid, b.rng.chance(50), true, false));
        } else if(layerPickup == 1) {
            trackSlots.add(SongBuilder.newPickupTrack(8, mainA, 4, 6));
            trackSlots.add(SongBuilder.newFillTrack(2, mainA, leadGridA, chordRhythmGrid, false, false, false));
            trackSlots.add(SongBuilder.newFillTrack(2, mainA, leadGridA, chordRhythmGrid, true, true, false));
            trackSlots.add(SongBuilder.newFillTrack(3, contrastB, leadGridB, chordRhythmGrid2, true, true, startEnd));
        } else {
            trackSlots.add(
                SongBuilder.newPickupTrack(4, mainA, 2, 99));
            trackSlots.add(SongBuilder.newFillTrack(2, mainA, leadGridA, chordRhythmGrid, false, true, false));
            trackSlots.add(SongBuilder.newFillTrack(3, contrastA, leadGridB, chordRhythmGrid2, true, false, false));
            trackSlots.add(SongBuilder.newFillTrack(2, mainA, leadGridA, chordRhythmGrid, b.rng.chance(50), true, false));
            trackSlots.add(SongBuilder.newFillTrack(3, contrastB, leadGridB, chordRhythmGrid2, true, true, startEnd));
        }
        // Starts the alternation with a contrast section unless the opening already ended with
        // one.
        boolean useContrast = trackSlots.get(trackSlots.size() - 1).row != 3;
        int totalColumns;
        // Keep appending alternating sections until the song is long enough.
        while(true) {
            totalColumns = 0;
            for(final TrackSlot slot : trackSlots) {
                totalColumns += slot.columns;
            }
            // Counts four more columns than the listed slots hold before testing length.
            totalColumns += 4;
            // Written as a negated less-than, so a NaN result also ends the loop.
            if(!(PatternTables2.stepLength(totalColumns, b.measureCount) < 140.0)) {
                break;
            }
            trackSlots.add(useContrast
                ? SongBuilder.newFillTrack(3, contrastB, leadGridB, chordRhythmGrid2, true, true, startEnd)
                : SongBuilder.newFillTrack(2, mainB, leadGridA, chordRhythmGrid, b.rng.chance(50), true, false));
            useContrast = !useContrast;
        }
        final TrackSlot codaSlot = new TrackSlot(5, 4, mainB);
        codaSlot.hasBass = true;
        codaSlot.looped = true;
        trackSlots.add(codaSlot);
        totalColumns = 0;
        for(final TrackSlot slot : trackSlots) {
            totalColumns += slot.columns;
        }
        // Flattens the slots so each array index is one bar. tracks holds that bar's slot and
        // trackOrder holds its column within the slot. Event times are index * 16 + step.
        b.tracks = new TrackSlot[totalColumns];
        b.trackOrder = new int[totalColumns];
        int writeIndex = 0;
        for(final TrackSlot slot : trackSlots) {
            for(int column = 0; column < slot.columns; column++) {
                b.tracks[writeIndex] = slot;
                b.trackOrder[writeIndex] = column;
                writeIndex++;
            }
        }
        for(int index = 0; index < totalColumns; index++) {
            final TrackSlot slot = b.tracks[index];
            final int column = b.trackOrder[index];
            // Row-5 slots fade linearly from 100 to 55 across their columns. With 4 columns the
            // steps are 45/3 = 15, giving 100, 85, 70, 55.
            final int velocity = slot.row == 5 ? 100 - column * 45 / (slot.columns - 1) : 100;
            final boolean lastColumn = column == slot.columns - 1;
            final boolean lastTrack = index == totalColumns - 1;
            // True on the fourth bar of each group of four columns within a slot.
            final boolean downbeat = column % 4 == 3;
            // The last bar of a slot when the next slot is a contrast section and skipNotes is
            // set. Most parts below drop everything from step 8 on, leaving that bar's second half
            // empty.
            final boolean fillBar = skipNotes && lastColumn && index + 1 < totalColumns && b.tracks[index + 1].row == 3;
            if(slot.muted) {
                // withStartEnd and withStart below both mark the slot's last bar outside a
                // fillBar.
                final boolean withStartEnd = lastColumn && !fillBar;
                for(final int step : b.rhythm) {
                    if(fillBar && step >= 8)
                        continue;
                    if(withStartEnd && step == 10 && b.rng.chance(50))
                        continue;
                    // Kicks on the chosen rhythm steps, stronger on step 0. On a slot's last bar
                    // the step-10 kick is dropped half the time.
                    b.addEvent(index * 16 + step, 2, KICK, 0, b.jitter(step == 0 ? 105 : 88), velocity);
                }
                // 40% of fourth-of-four bars get a soft extra kick on the final sixteenth.
                if(downbeat && !withStartEnd && !fillBar && b.rng.chance(40)) {
                    b.addEvent(index * 16 + 15, 1, KICK, 0, b.jitter(70), velocity);
                }
                final boolean withStart = lastColumn && !fillBar;
                // Pickup songs play RIM on the clapSteps pattern instead of the backbeat below.
                if(b.hasPickup) {
                    for(int step : clapSteps) {
                        if(fillBar && step >= 8)
                            continue;
                        b.addEvent(index * 16 + step, 1, RIM, 0, b.jitter(step == 0 ? 80 : 70), velocity);
                    }
                } else {
                    // Backbeat on steps 4 and 12. The step-12 hit is skipped on a fillBar.
                    b.addEvent(index * 16 + 4, 2, b.grooveRange, 0, b.jitter(92), velocity);
                    if(!fillBar) {
                        b.addEvent(index * 16 + 12, 2, b.grooveRange, 0, b.jitter(92), velocity);
                        // Ghost note on step 7, 9 or 15 at low velocity.
                        if(b.hasFill && b.rng.chance(35)) {
                            final int[] offsets = new int[] { 7, 9, 15 };
                            b.addEvent(index * 16 + offsets[b.rng.nextInt(3)], 1, b.grooveRange, 0, b.jitter(34), velocity);
                        }
                        // Three-hit build-up on steps 13 to 15 with rising velocity (48, 60, 72)
                        // on a slot's last bar.
                        if(withStart && b.rng.chance(60)) {
                            b.addEvent(index * 16 + 13, 1, b.grooveRange, 0, b.jitter(48), velocity);
                            b.addEvent(index * 16 + 14, 1, b.grooveRange, 0, b.jitter(60), velocity);
                            b.addEvent(index * 16 + 15, 1, b.grooveRange, 0, b.jitter(72), velocity);
                        }
                    }
                }
            }
            if(slot.hidden) {
                // Ride pattern for hidden slots replaces the hats. Quarter positions are accented.
                final int[] hatSteps = new int[] { 0, 4, 6, 8, 12, 14 };
                for(final int step : hatSteps) {
                    if(fillBar && step >= 8)
                        continue;
                    b.addEvent(index * 16 + step, 4, RIDE, 0, b.jitter(step % 4 == 0 ? 72 : 52), velocity);
                }
            } else if(column >= slot.startStep && !lastTrack) {
                final boolean cutTail = lastColumn && slot.muted;
                for(int step = 0; step < (fillBar ? 8 : 16); step++) {
                    // An open hat on step 14 of fourth-of-four bars replaces the hat there, except
                    // on a muted slot's last bar.
                    if(b.hasBreak && step == 14 && downbeat && !cutTail) {
                        b.addEvent(index * 16 + step, 2, OPEN_HAT, 0, b.jitter(62), velocity);
                    } else {
                        // Style 1 plays every sixteenth with three velocity levels. Style 0 plays
                        // eighths. Style 2 plays a shaker on every sixteenth, accented on steps 2,
                        // 6, 10 and 14, plus a hat on quarters.
                        switch(b.hatStyle) {
                            case 1:
                                b.addEvent(
                                    index * 16 + step, 1, HAT, 0, b.jitter(step % 4 == 0 ? 68 : step % 2 == 0 ? 52 : 32),
                                    velocity);
                                break;
                            case 0:
                                if(step % 2 == 0) {
                                    b.addEvent(
                                        index * 16 + step, 1, HAT, 0, b.jitter(step % 4 == 0 ? 72 : 52), velocity);
                                }
                                break;
                            default:
                                b.addEvent(index * 16 + step, 1, SHAKER, 0,
                                    b.jitter(step % 4 == 2 ? 70 : 42), velocity);
                                if(step % 4 == 0) {
                                    b.addEvent(index * 16 + step, 1, HAT, 0, b.jitter(50), velocity);
                                }
                        }
                    }
                }
            }
            if(slot.hasBass && column >= slot.endStep) {
                // Only muted slots use their altGrid pattern. Other bass-carrying slots hold one
                // root note for the bar.
                final int[][] bassPattern = slot.muted ? slot.altGrid : null;
                final ScaleKey root = b.chordAt(index);
                final ChannelLayout layout = b.layoutAt(index);
                // Folds the transposed chord root into 40..51. For example, beatCount 2 and root 7
                // give floorMod(-31, 12) = 5, so chordRoot = 45.
                final int chordClass = Math.floorMod(layout.beatCount + root.root - 40, 12);
                final int chordRoot = chordClass + 40;
                if(bassPattern != null && !lastTrack) {
                    // Root of the following bar, used for approach notes. At the final index it
                    // falls back to this bar's root.
                    final int nextChordRoot = index + 1 < b.tracks.length
                        ? Math.floorMod(b.layoutAt(index + 1).beatCount + b.chordAt(index + 1).root - 40, 12) + 40 : chordRoot;
                    for(final int[] hit : bassPattern) {
                        if(fillBar && hit[0] >= 8)
                            continue;
                        final int pitch;
                        // Each hit is {step, length, kind}. Kind 0 is the root, 1 a fifth, 2 the
                        // octave, 3 the root plus the chord's second pitch. Any other kind is a
                        // semitone above or below the next bar's root.
                        switch(hit[2]) {
                            case 1:
                                // A fifth above the root (root + 7) if that stays at or below 52,
                                // otherwise a fifth below (root - 5). chordClass 5 gives 52, while
                                // chordClass 6 gives 41.
                                pitch = chordClass + 47 > 52 ? chordClass + 35 : chordClass + 47;
                                break;
                            case 2:
                                pitch = chordClass + 52;
                                break;
                            case 3:
                                pitch = chordRoot + root.pitches[1];
                                break;
                            case 0:
                                pitch = chordRoot;
                                break;
                            default:
                                pitch = nextChordRoot + (b.rng.chance(50) ? -1 : 1);
                                break;
                        }
                        // On a fillBar, lengths are clipped so no bass note runs past step 8.
                        b.addEvent(index * 16 + hit[0], fillBar ? Math.min(hit[1], 8 - hit[0]) : hit[1], BASS, pitch,
                            b.jitter(hit[0] == 0 ? 96 : 82), velocity);
                    }
                } else {
                    b.addEvent(index * 16, fillBar ? 8 : 16, BASS, chordRoot, b.jitter(84), velocity);
                }
            }
            final int[][] leadStepData = slot.grid;
            final ChannelLayout layout = b.layoutAt(index);
            // Takes the column modulo the layout size, then divides by repeats, so each chord
            // lasts `repeats` columns. With size 8 and repeats 2, column 5 uses table[2].
            final int[] chord = layout.table[(b.trackOrder[index] % layout.size) / layout.repeats];
            // Must be read and cleared before this bar's chords, because a turnaround in the
            // previous bar already sounded this bar's downbeat.
            final boolean resumeFromSkip = b.skipNext;
            b.skipNext = false;
            // The song's final bar holds one whole-bar chord instead of the grid.
            if(lastTrack) {
                for(int pitch : chord) {
                    b.addEvent(index * 16, 16, b.chordSpec, pitch, b.jitter(70), velocity);
                }
            } else {
                boolean turnaround = false;
                // A turnaround needs the next bar in the same slot to start a new chord (its
                // column is a multiple of repeats). The chord objects must differ by reference,
                // and then a 50% draw decides.
                if(b.hasTurnaround && !fillBar && index + 1 < b.tracks.length && b.tracks[index + 1] == slot) {
                    final ChannelLayout current = b.layoutAt(index);
                    final boolean markerAhead = b.trackOrder[index + 1] % current.repeats == 0;
                    turnaround = markerAhead && b.chordAt(index + 1) != b.chordAt(index) && b.rng.chance(50);
                }
                for(final int[] entry : leadStepData) {
                    if(resumeFromSkip && entry[0] == 0)
                        continue;
                    // During a turnaround, grid entries from step 12 on are dropped and the rest
                    // are shortened to end by step 14, leaving room for the anticipation.
                    if(turnaround && entry[0] >= 12)
                        continue;
                    if(fillBar && entry[0] >= 8)
                        continue;
                    final int entryVelocity = b.jitter(entry[0] == 0 ? 74 : 66);
                    final int entryLength = fillBar ? Math.min(entry[1], 8 - entry[0])
                        : turnaround ? Math.min(entry[1], 14 - entry[0]) : entry[1];
                    for(int pitch : chord) {
                        b.addEvent(index * 16 + entry[0], entryLength, b.chordSpec, pitch, entryVelocity, velocity);
                    }
                }
                if(turnaround) {
                    final int fillVelocity = b.jitter(76);
                    final ChannelLayout next = b.layoutAt(index + 1);
                    final int[] nextChord = next.table[(b.trackOrder[index + 1] % next.size) / next.repeats];
                    for(int pitch : nextChord) {
                        // Plays the next chord on step 14 with length 8, so it rings into the next
                        // bar. skipNext then drops that bar's step-0 entry.
                        b.addEvent(index * 16 + 14, 8, b.chordSpec, pitch, fillVelocity, velocity);
                    }
                    b.skipNext = true;
                }
            }
            if(slot.looped) {
                final ChannelLayout layout2 = b.layoutAt(index);
                final int chordIndex = b.trackOrder[index];
                // Pads start only on the first column of each chord.
                if(chordIndex % layout2.repeats == 0) {
                    final int[] padChord = layout2.table[(chordIndex % layout2.size) / layout2.repeats];
                    // A pad lasts for the chord's repeats but is cut at the slot's end. With
                    // repeats 2 and one column left, it lasts 16 steps.
                    final int padLength = Math.min(layout2.repeats, b.tracks[index].columns - chordIndex) * 16;
                    // Only the top three chord pitches are used, each an octave up. A five-note
                    // chord gives indices 2 to 4.
                    final int first = Math.max(0, padChord.length - 3);
                    for(int i = first; i < padChord.length; i++) {
                        b.addEvent(index * 16, padLength, PAD, padChord[i] + 12, b.jitter(56), velocity);
                    }
                }
            }
            // Each even column with a following column in the same slot starts a two-bar, 32-step
            // phrase.
            if(slot.reversed && column % 2 == 0 && column + 1 < slot.columns) {
                final int measure = column / 2;
                final int nameIndex = measure % 4;
                // Measure numbers cycle through the four form letters. In "AABA", measure 3 reads
                // 'A' again.
                final int section = b.label.charAt(nameIndex);
                int previous = 0;
                for(int j = 0; j < nameIndex; j++) {
                    if(b.label.charAt(j) == section) {
                        previous++;
                    }
                }
                // Form letters 'A'..'C' select one of the three phrases.
                final PhraseKey melody = b.phrases[section - 'A'];
                // Every second appearance of the same letter flips the direction of the phrase's
                // final move.
                final boolean inverted = previous % 2 == 1;
                // These values are the lowest allowed pitch, and melValley (20 semitones higher)
                // is the highest.
                final int melPeak = b.bassSpec == VIBES ? 64 : b.bassSpec == FLUTE ? 67 : 62;
                final int melValley = melPeak + 20;
                final int rootKey = b.layoutAt(index).beatCount;
                // When key.major is true the intervals are 0, 3, 5, 7, 10, otherwise 0, 2, 4, 7,
                // 9. The five intervals are distinct, so each pitch is added at most once.
                final int[] scaleNotes = b.layoutAt(index).key.major ? new int[] { 0, 3, 5, 7, 10 }
                    : new int[] { 0, 2, 4, 7, 9 };
                final ArrayList<Integer> melCandidates = new ArrayList<>();
                // Builds an ascending list of in-scale pitches between the bounds, measured from
                // the layout's beatCount.
                for(int i = melPeak; i <= melValley; i++) {
                    for(final int scaleNote : scaleNotes) {
                        if(Math.floorMod(i - rootKey, 12) == scaleNote) {
                            melCandidates.add(i);
                        }
                    }
                }
                // Starts in the middle of the list. Each durations value is added to the list
                // index and clamped to its ends, so phrases can never leave the range.
                int melIndex = melCandidates.size() / 2;
                for(int p = 0; p < melody.pitches.length; p++) {
                    final int jump = inverted && p == melody.pitches.length - 1
                        ? -melody.durations[p] : melody.durations[p];
                    melIndex = Math.max(0, Math.min(melCandidates.size() - 1, melIndex + jump));
                    final int phraseTick = melody.pitches[p];
                    int melPitch = melCandidates.get(melIndex);
                    // Notes on eighth-note positions, and the last note, are moved to the nearest
                    // chord tone of the bar they fall in (index or index + 1).
                    if(phraseTick % 8 == 0 || p == melody.pitches.length - 1) {
                        final int melemeasure = phraseTick / 16 + index;
                        melPitch = PatternTables2.nearestChordTone(b.chordAt(melemeasure), b.layoutAt(melemeasure).beatCount, melPitch,
                            melPeak, melValley);
                    }
                    // A note lasts until the next note's tick, or until tick 32 for the last note.
                    // Lengths are capped at 6, or 8 for the last note. Ticks 0 and 3 give a first
                    // note of length 3.
                    final int phraseLength =
                        Math.min((p + 1 < melody.pitches.length ? melody.pitches[p + 1] : 32) - phraseTick,
                            p == melody.pitches.length - 1 ? 8 : 6);
                    // Melody notes pass 100 instead of the bar's fade velocity.
                    b.addEvent(index * 16 + phraseTick, phraseLength, b.bassSpec, melPitch, b.jitter(p == 0 ? 84 : 74),
                        100);
                }
            }
        }
        // totalColumns here counts every bar, including the closing slot.
        return new Song(b.measureCount,
            b.beatsPerMeasure, false, rootNote, totalColumns, rhythmicDes, epiCycling, b.events);
    }

    /**
     * Nine chord sections, each a list of chord shapes with a semitone offset. The first five have
     * major set to false and the last four have it true. Neighbors are chosen only within the same
     * group.
     */
    public static final SectionKey[] sectionTemplates = new SectionKey[] {
        new SectionKey(false, new ScaleKey[] {
            new ScaleKey(PatternTables2.pentatonicMinor, 2), new ScaleKey(PatternTables2.major7Voicing, 7),
            new ScaleKey(PatternTables2.pentatonicMajor, 0), new ScaleKey(PatternTables2.sixthChord, 0) }),
        new SectionKey(false, new ScaleKey[] {
            new ScaleKey(PatternTables2.pentatonicMajor, 0), new ScaleKey(PatternTables2.pentatonicMinor, 9),
            new ScaleKey(PatternTables2.pentatonicMinor, 2), new ScaleKey(PatternTables2.dominant7Chord, 7) }),
        new SectionKey(false, new ScaleKey[] {
            new ScaleKey(PatternTables2.pentatonicMajor, 0), new ScaleKey(PatternTables2.pentatonicMajor, 5) }),
        new SectionKey(false, new ScaleKey[] {
            new ScaleKey(PatternTables2.minor7Chord, 4), new ScaleKey(PatternTables2.pentatonicMinor, 9),
            new ScaleKey(PatternTables2.pentatonicMinor, 2), new ScaleKey(PatternTables2.major7Voicing, 7) }),
        new SectionKey(false, new ScaleKey[] {
            new ScaleKey(PatternTables2.pentatonicMajor, 5), new ScaleKey(PatternTables2.minor7Chord, 4),
            new ScaleKey(PatternTables2.pentatonicMinor, 2), new ScaleKey(PatternTables2.pentatonicMajor, 0) }),
        new SectionKey(true, new ScaleKey[] {
            new ScaleKey(PatternTables2.pentatonicMinor, 0), new ScaleKey(PatternTables2.pentatonicMinor, 5) }),
        new SectionKey(true, new ScaleKey[] {
            new ScaleKey(PatternTables2.pentatonicMinor, 0), new ScaleKey(PatternTables2.pentatonicMajor, 8),
            new ScaleKey(PatternTables2.pentatonicMinor, 5), new ScaleKey(PatternTables2.dominant7Chord, 7) }),
        new SectionKey(true, new ScaleKey[] {
            new ScaleKey(PatternTables2.minor9Chord, 0), new ScaleKey(PatternTables2.dominant7Chord, 10),
            new ScaleKey(PatternTables2.pentatonicMajor, 8), new ScaleKey(PatternTables2.minor7Chord, 7) }),
        new SectionKey(true, new ScaleKey[] {
            new ScaleKey(PatternTables2.pentatonicMinor, 0), new ScaleKey(PatternTables2.minor7Chord, 2),
            new ScaleKey(PatternTables2.pentatonicMajor, 3), new ScaleKey(PatternTables2.dominant7Chord, 5) }),
    };

    /**
     * Kick step sets for songs without a pickup. Every set hits steps 0 and 10.
     */
    public static final int[][] stepChoices = new int[][] {
        { 0, 10 }, { 0, 7, 10 }, { 0, 8, 10 }, { 0, 3, 10 }, { 0, 6, 10, 13 },
    };

    public static final int[] quarterSteps = new int[] { 0, 4, 8, 12 };

    public static final int[] accentSteps = new int[] { 0, 6, 8, 14 };

    /**
     * RIM steps used instead of the backbeat in pickup songs.
     */
    public static final int[] clapSteps = new int[] { 0, 3, 6, 10, 13 };

    /**
     * Bass patterns as {step, length, kind}, with kinds read by the bass switch. The three
     * patterns ending on step 14 with kind 4 approach the next bar's root.
     */
    public static final int[][][] grooveRanges = new int[][][] {
        { { 0, 8, 0 }, { 8, 6, 1 }, { 14, 2, 4 } },
        { { 0, 6, 0 }, { 6, 2, 0 }, { 10, 2, 1 }, { 12, 2, 2 }, { 14, 2, 4 } },
        { { 0, 3, 0 }, { 3, 5, 0 }, { 10, 4, 1 }, { 14, 2, 4 } },
        { { 0, 4, 0 }, { 4, 4, 3 }, { 8, 4, 1 }, { 12, 4, 4 } },
        { { 0, 10, 0 }, { 10, 2, 0 }, { 12, 4, 1 } },
        { { 0, 7, 0 }, { 7, 3, 2 }, { 10, 6, 1 } },
    };

    /**
     * A fixed {step, length, kind} bass pattern used for both groove grids in pickup songs.
     */
    public static final int[][] fillRanges = new int[][] {
        { 0, 6, 0 }, { 6, 2, 0 }, { 8, 6, 1 }, { 14, 2, 1 },
    };

    /**
     * Chord grids as {start step, length} within a 16-step bar. Entries starting at step 8 or
     * later are dropped on a fillBar.
     */
    public static final int[][][] noteRanges = new int[][][] {
        { { 0, 15 } },
        { { 0, 6 }, { 6, 10 } },
        { { 2, 3 }, { 10, 5 } },
        { { 0, 3 }, { 6, 4 }, { 10, 6 } },
        { { 0, 8 }, { 8, 8 } },
        { { 0, 2 }, { 3, 3 }, { 10, 6 } },
    };

    /**
     * A {step, length} chord grid used as leadGridA in pickup songs.
     */
    public static final int[][] rangeSteps = new int[][] {
        { 0, 2 }, { 3, 2 }, { 6, 3 }, { 10, 2 }, { 13, 3 },
    };

    public static final int[][] melodyPositions = new int[][] {
        { 0, 3, 6, 10, 16, 22 },
        { 2, 4, 6, 12, 18, 20, 24 },
        { 0, 6, 8, 14, 16, 19, 22, 28 },
        { 4, 6, 10, 20, 22, 26, 28 },
        { 0, 2, 4, 8, 16, 24 },
        { 6, 8, 10, 12, 14, 22, 24 },
    };

    public static final int[] swingOffsets = new int[] { -2, -1, -1, 0, 1, 1, 2, 3, -3 };
}
