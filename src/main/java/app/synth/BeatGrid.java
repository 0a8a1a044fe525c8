/*
 * Holds a song's section layout and maps a tick to the scale key for its section. Callers fill the
 * public arrays before calling pick. Sections are 16 ticks long. An END section always falls back
 * to the first cell.
 */
package app.synth;

public final class BeatGrid extends PipelineStage
{
    //region Instance Vars
    public ScaleKey[] cells;
    public int[] offsets;
    public SongSection[] kinds;
    public int[][] weights;
    public int[][] leftEdges;
    public int[][] grid;
    public boolean loop;
    public int[] indices;
    //endregion

    //region Constructor
    public BeatGrid(long seed)
    {
        super(seed);
    }
    //endregion

    //region Accessors
    public static int ticksFor(SongSection section)
    {
        return switch(section.ordinal())
        {
            case 0 -> 4;
            case 4 -> 2;
            default -> 8;
        };
    }

    public ScaleKey pick(int tick)
    {
        // Ticks past the last section clamp to it. For example, tick 40 gives section 2, and with
        // only two sections it gives section 1. The array must not be empty.
        int sectionIndex = Math.min(this.kinds.length - 1, tick / 16);
        if (this.kinds[sectionIndex] == SongSection.END)
        {
            return this.cells[0];
        }
        // The modulo lets section indices run beyond the number of cells and wrap around.
        return this.cells[this.indices[sectionIndex] % this.cells.length];
    }
    //endregion
}
