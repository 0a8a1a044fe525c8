/*
 * Writes one bar of hats starting at step bar*16, scaled by level as a percentage.
 */
package app.synth;


public final class HatBuilder extends PipelineStage {
    public SectionKey style;
    public int swing;
    public int accent;
    public int density;
    public int openHats;
    public int[][] hitPattern;
    public boolean halfTime;

    public final void addHats(int bar, int level) {
        int start = bar * 16;

        // sixteenth hats when openHats is set, eighths otherwise
        for (int step = 0; step < 16; step += this.openHats != 0 ? 1 : 2) {
            // Step 2 of each beat gets 72, other even steps 50, odd steps 34; level 50 halves a
            // jittered 72 to about 36.
            this.addNote(start + step, 1, SoundType.HAT, 0, this.jitter(step % 4 == 2 ? 72 : (step % 2 == 0 ? 50 : 34)) * level / 100);
        }
    }

    public HatBuilder(long seed) {
        super(seed);
    }
}
