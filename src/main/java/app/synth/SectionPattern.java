/*
 * Holds section layout arrays filled by callers, and gives each SongSection2 its tick count.
 */
package app.synth;

public final class SectionPattern extends PipelineStage
{
    //region Instance Vars
    public int[] ends;
    public int[] levels;
    public ScaleKey[] parts;
    public int[] durations;
    public SongSection2[] sections;
    public int[] lengths;
    public int[] starts;
    //endregion

    //region Constructor
    public SectionPattern(long seed)
    {
        super(seed);
    }
    //endregion

    //region Accessors
    public static int ticksFor(SongSection2 section)
    {
        // INTRO, BREAK and OUTRO get 4 ticks; VERSE and CHORUS get 8.
        if (section != SongSection2.INTRO && section != SongSection2.BREAK && section != SongSection2.OUTRO)
        {
            return 8;
        }
        return 4;
    }
    //endregion
}
