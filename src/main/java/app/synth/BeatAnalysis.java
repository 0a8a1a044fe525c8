package app.synth;

/**
 * The pitch marks of a sung word, from PatternTables2.analyzeBeats: one mark per glottal period
 * (ascending sample positions), the period at each mark (0 where unvoiced), whether the mark was
 * measured as voiced, the span between the first and last voiced frames, and the median pitch.
 */
public final class BeatAnalysis {
    public final float[] samples;
    public final int sampleRate;
    public final int[] marks;
    public final int[] periods;
    public final boolean[] voiced;
    /** First and last voiced sample, or -1 when nothing was voiced. */
    public final int speechStart, speechEnd;
    /** The median pitch in Hz, 0 when nothing was voiced. */
    public final double pitchHz;

    public BeatAnalysis(float[] samples, int sampleRate, int[] marks, int[] periods, boolean[] voiced,
            int speechStart, int speechEnd, double pitchHz) {
        this.samples = samples;
        this.sampleRate = sampleRate;
        this.marks = marks;
        this.periods = periods;
        this.voiced = voiced;
        this.speechStart = speechStart;
        this.speechEnd = speechEnd;
        this.pitchHz = pitchHz;
    }
}
