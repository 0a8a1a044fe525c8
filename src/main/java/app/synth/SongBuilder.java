package app.synth;

import app.game.Rng;
import java.util.ArrayList;

/**
 * Builds a song from a seed: its tracks, phrases and note events.
 */
public final class SongBuilder {
    public final ArrayList<NoteEvent> events = new ArrayList<>();
    public final Rng rng;

    public int[] trackOrder;
    public int[] rhythm;
    public int measureCount;
    public int beatsPerMeasure;
    public int hatStyle;
    public TrackSlot[] tracks;

    public SoundType grooveRange, chordSpec, bassSpec;

    public boolean hasPickup, hasFill, hasBreak, hasTurnaround, skipNext;
    public PhraseKey[] phrases;
    public String label;

    public SongBuilder(long seed) {
        rng = new Rng(seed, false);
    }

    /** A looping track on row 1; it is fixed when {@code end} lies before {@code column}. */
    public static TrackSlot newPickupTrack(int column, ChannelLayout trio, int start, int end) {
        TrackSlot track = new TrackSlot(1, column, trio);
        track.looped = true;
        track.startStep = start;
        // A fixed track ends before the column it sits in.
        track.hasBass = end < column;
        track.endStep = end;
        return track;
    }

    /** A muted, fixed track in column 8 with the given grids. */
    public static TrackSlot newFillTrack(int row, ChannelLayout trio, int[][] grid,
                                         int[][] alternateGrid, boolean looped, boolean reversed, boolean hidden) {
        TrackSlot track = new TrackSlot(row, 8, trio);
        track.muted = true;
        track.hasBass = true;
        track.grid = grid;
        track.altGrid = alternateGrid;
        track.looped = looped;
        track.reversed = reversed;
        track.hidden = hidden;
        return track;
    }

    /** Adds a note whose velocity is scaled by {@code scale} percent. */
    public final void addEvent(int startStep, int durationSteps, SoundType sound, int pitch, int velocity, int scale) {
        // Integer division truncates: velocity 90 at scale 75 gives 6750 / 100 = 67.
        NoteEvent event = new NoteEvent(startStep, durationSteps, sound, pitch, velocity * scale / 100);
        events.add(event);
    }

    /** The chord that the given track is currently on. */
    public final ScaleKey chordAt(int register) {
        ChannelLayout layout = layoutAt(register);
        int bar = trackOrder[register];
        // Position within the cycle, then per repetition: 4 chords, 2 repeats, size 8, bar 13
        // gives 13 % 8 = 5, 5 / 2 = chord 2.
        return layout.key.chords[bar % layout.size / layout.repeats];
    }

    public final ChannelLayout layoutAt(int register) { return tracks[register].layout; }

    /**
     * Shifts the value by a random offset between -6 and 6.
     */
    public final int jitter(int value) { return value + rng.nextInRange(-6, 6); }

    /** A random melody shape with a random duration for each of its notes. */
    public final PhraseKey randomPhrase() {
        // Only the first six melody shapes are ever picked.
        int[] cycle = GrooveTables.melodyPositions[rng.nextInt(6)];
        int[] lengths = new int[cycle.length];
        // One duration per pitch, each drawn on its own from the first nine swing offsets.
        for (int i = 0; i < lengths.length; i++) lengths[i] = GrooveTables.swingOffsets[rng.nextInt(9)];
        return new PhraseKey(cycle, lengths);
    }
}
