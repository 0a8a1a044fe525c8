/*
 * Keeps per-song pattern state on top of PipelineStage and writes 808 bass lines bar by bar.
 * add808Line reads key and arpPattern, so both must be set before it runs.
 */
package app.synth;

import java.io.Serializable;


public final class SongBuilder3 extends PipelineStage {

    /* Lays the 808 line of one bar; when cut short, nothing sounds past step 12 */
    public void add808Line(int start, ScaleKey theChord, boolean csound) {
        // Builds the bass pitch from the key plus the chord root, passed through noteToNumber with
        // 33.
        var bassNote = noteToNumber
                (key + theChord.root, 33);
        for (var hit : arpPattern) {
            if (!csound || hit[0] < 12) {
                // A cut line shortens hits to end at step 12, so a hit at 10 with length 4 gets
                // length 2.
                addNote(start + hit[0], csound
                                ? Math.min(hit[1], 12 - hit[0])
                                : hit[1],
                        SoundType.EIGHT_OH_EIGHT, bassNote, jitter(104));
            }
        }
    }
    public ScaleKey[] tracks;
    public int[] bassPattern, rhythmSteps, melodyPattern;
    public int[][] arpPattern;
    public int[] chordScale;
    public Serializable sectionPlan;
    public Enum[] sectionTypes;

    public SongBuilder3(long seed)
    {
        super(seed);
    }

    /**
     * Returns 4 for intro, break and outro and 8 for every other part.
     */
    public static int sectionLength(SongPart part) {
        if (part != SongPart.INTRO && part != SongPart.BREAK && part != SongPart.OUTRO) {
            return 8;
        }
        return 4;
    }
}
