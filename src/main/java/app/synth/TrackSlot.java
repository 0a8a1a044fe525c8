package app.synth;

/** One sequencer lane: its position, its channel layout and how it plays. */
public final class TrackSlot {
    public final ChannelLayout layout;
    /**
     * Every slot starts on the first note-range grid until one is assigned.
     */
    public int[][] grid = GrooveTables.noteRanges[0];
    public int[][] altGrid;
    public boolean hasBass, muted, looped, reversed, hidden;
    public int startStep, endStep;
    public final int row, columns;

    public TrackSlot(int row, int column, ChannelLayout layout) {
        this.row = row;
        this.columns = column;
        this.layout = layout;
    }
}
