package app.synth;

import app.game.Rng;
import java.util.ArrayList;

/**Picks chords and notes for a song from a seeded random source.*/
public final class Composer {
    /**Transposition of the song in semitones, added to every chord root.*/
    public int rootKey;
    public TrackSpec phrase;
    public SoundType leadInstrument;
    public SoundType bassInstrument;
    /**Chords per channel: the second one, if present, holds from step 8 on.*/
    public NotePair[] channels;
    public int[] pitchClasses;
    public int[] rhythms;
    public int[] durations;
    public int[][][] notes;
    public boolean swing;
    public int soloIndex;
    public int soloHold;
    public SoundType soloInstrument;
    public final ArrayList<NoteEvent> events = new ArrayList<>();
    public int soloNote = 45;
    public int lastNote = -1;
    public final Rng random;

    public Composer(long seed) {
        random = new Rng(seed, false);
    }

    /**The default pitch for the given instrument.*/
    public static int baseNote(SoundType first) {
        // The default is 57 for guitar, 64 for flute and 62 for any other instrument, including
        // null.
        if (first == SoundType.GUITAR) return 57;
        if (first == SoundType.FLUTE) return 64;
        return 62;
    }

    /**The pitch from 36 up to {@code top} in the given pitch class that lies nearest {@code target}, or -1 if there is none.*/
    public static int nearestPitchClass(int pitchClass, int target, int top) {
        int best = -1;
        // The search climbs from 36, so with top below 36 the result is -1. A strict < keeps the
        // lower pitch on a tie: for class 0, target 66 and top 84, 60 beats 72.
        for (int pitch = 36; pitch <= top; pitch++) {
            // floorMod makes a negative or large pitch class work, so -3 matches 45 like 9 does.
            if (Math.floorMod(pitch - pitchClass, 12) == 0 && (best < 0 || Math.abs(pitch - target) < Math.abs(best - target))) {
                best = pitch;
            }
        }
        return best;
    }

    /**Adds a note to the song.*/
    public final void addNote(int from, int lengthTicks, SoundType first, int pitch, int velocity) {
        NoteEvent note = new NoteEvent(from, lengthTicks, first, pitch, velocity);
        events.add(note);}

    /**The chord on the channel at the given step: the channel's second chord from step 8 on, if it has one; channels past the
     * end use the last channel's first chord.*/
    public final ScaleKey instrumentFor(int channel, int step) {
        // This branch ignores the step. The channels array must not be empty, and a negative
        // channel throws.
        if (channel >= channels.length) return channels[channels.length - 1].first;
        NotePair resonance = channels[channel];
        return (step >= 8 && resonance.second != null) ? resonance.second : resonance.first;}

    /**Moves a time by a small random amount (range -6 to 6).*/
    public final int jitter(int ticks) {
        return ticks + random.nextInRange(-6, 6);
    }

    /**A random chord: a random note group and a random shift for each of its notes.*/
    public final IntArrayPair randomChord() {
        // Each note in the group gets its own independent shift.
        int[] groundTimes = RhythmGenerator.NOTE_GROUPS[random.nextInt(RhythmGenerator.NOTE_GROUPS.length)];
        int[] shifts = new int[groundTimes.length];
        for (int i = 0; i < shifts.length; i++)
            shifts[i] = RhythmGenerator.CHORD_SHIFTS[random.nextInt(RhythmGenerator.CHORD_SHIFTS.length)];
        return new IntArrayPair(groundTimes, shifts);
    }

    /**The scale note {@code steps} scale steps away from the one nearest {@code pitch}, among the pitches from
     * {@code bottom} to {@code top}, held within that range.*/
    public final int stepNote(ScaleKey ride, int pitch, int steps, int bottom, int top) {
        // The range must hold at least one scale note, since get(0) is taken even when the list is
        // empty.
        ArrayList<Integer> noteGroup = scaleNotes(ride, bottom, top);
        int tunesPace = 0;
        for (int i = 1; i < noteGroup.size(); i++)
            if (Math.abs(noteGroup.get(i) - pitch) < Math.abs(noteGroup.get(tunesPace) - pitch)) tunesPace = i;
        // The index is clamped to the list. For example, with 5 notes, nearest index 3 and steps
        // +4, the result is index 4.
        return noteGroup.get(Math.max(0, Math.min(noteGroup.size() - 1, tunesPace + steps)));}

    /**The pitches from {@code bottom} to {@code top} that lie in the scale fitting the chord, measured from the chord's
     * root plus the song's transposition.*/
    public final ArrayList<Integer> scaleNotes(ScaleKey ground, int bottom, int top) {
        int[] pitches = ground.pitches;
        int[] scaleRoundedPitches;
        // These tests compare array identity, so a ScaleKey with equal contents in another array
        // falls through to the later tests. The three tables are tried before the seventh and
        // third tests.
        if (pitches == PatternTables2.augmentedChord)
            scaleRoundedPitches = new int[]{0, 1, 3, 4, 6, 8, 10}; // altered
        else if (pitches == PatternTables2.diminishedSeventh)
            scaleRoundedPitches = new int[]{0, 1, 3, 5, 6, 8, 10}; // locrian
        else if (pitches == PatternTables2.diminishedChord)
            scaleRoundedPitches = new int[]{0, 2, 3, 5, 6, 8, 9, 11}; // whole-half diminished
        else if (ground.hasDominantSeventh())
            scaleRoundedPitches = new int[]{0, 2, 4, 5, 7, 9, 10}; // mixolydian
        else if (ground.hasMinorThird())
            scaleRoundedPitches = new int[]{0, 2, 3, 5, 7, 9, 10}; // dorian
        else scaleRoundedPitches = new int[]{0, 2, 4, 5, 7, 9, 11}; // major
        ArrayList<Integer> horn = new ArrayList<>();
        for (int p = bottom; p <= top; p++) {
            // Degrees count from the chord root plus the transposition. For example, rootKey 2,
            // root 7 and p 45 give degree 0.
            int degree = Math.floorMod(p - rootKey - ground.root, 12);
            // Pitches come out ascending, each at most once, because no scale array repeats a
            // degree.
            for (int degreeCutoff : scaleRoundedPitches) if (degreeCutoff == degree) horn.add(p);
        }
        return horn;}

    /**A bass note from 36 to 55: the scale note nearest {@code pitch}, moved by {@code steps} scale steps (sometimes twice as
     * many); if that leaves the range it moves the same distance the other way instead.*/
    public final int pickNote(ScaleKey groundLayer, int pitch, int steps) {
        ArrayList<Integer> noteGroup = scaleNotes(groundLayer, 36, 55);
        int tunesPace = 0;
        for (int i = 1; i < noteGroup.size(); i++)
            if (Math.abs(noteGroup.get(i) - pitch) < Math.abs(noteGroup.get(tunesPace) - pitch)) tunesPace = i;
        // When chance(30) holds, the move doubles.
        int stride = random.chance(30) ? 2 : 1; // sometimes a double step
        int octaveCutoff = tunesPace + steps * stride;
        // An overshoot is reflected. For example, with 12 notes, nearest index 10 and steps +2,
        // index 12 becomes 8.
        if (octaveCutoff < 0 || octaveCutoff >= noteGroup.size()) octaveCutoff = octaveCutoff - steps * 2 * stride;
        // The clamp still applies when the reflection also leaves a small range.
        octaveCutoff = Math.max(0, Math.min(noteGroup.size() - 1, octaveCutoff));
        return noteGroup.get(octaveCutoff);}

}
