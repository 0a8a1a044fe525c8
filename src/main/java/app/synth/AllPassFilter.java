package app.synth;

/** A plain all-pass delay for the reverb: half of the delayed signal is fed back. */
public final class AllPassFilter {
    public final float[] buffer;
    public int pos;

    /** The length must be at least 1. */
    public AllPassFilter(int length) {
        this.buffer = new float[length];
    }

    public final float process(float in) {
        float out = this.buffer[this.pos];
        this.buffer[this.pos] = 0.5f * out + in;
        if (++this.pos == this.buffer.length) {
            this.pos = 0;
        }
        return out - in;
    }
}
