package app.dsp;

/**
 * A state-variable filter whose coefficient is given per sample, so its cutoff can sweep. process
 * returns the low-pass output; the band-pass output stays readable in {@link #output}.
 */
public final class ResonantFilter {
    /** The low-pass state. */
    public float low;
    /** The band-pass state, which is also the band-pass output. */
    public float output;

    /** Starts at rest with both states at the given level (the voices pass 0). */
    public ResonantFilter(int initial) {
        this.low = initial;
        this.output = initial;
    }

    /**
     * One sample: {@code f} is the coefficient 2·sin(π·cutoff/rate) and {@code q} the damping.
     * The low state is updated from the previous band state before the band state is updated.
     */
    public float process(float in, float f, float q) {
        low += f * output;
        output += f * (in - low - q * output);
        return low;
    }
}
