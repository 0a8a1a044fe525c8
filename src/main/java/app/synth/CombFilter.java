/*
 * Runs a circular delay line with damped feedback, and each output is the value written one buffer
 * length earlier.
 */
package app.synth;

public final class CombFilter {

    public final float[] buffer;

    public int pos;
    public float feedback;

    public CombFilter(int length) {
        this.buffer = new float[length];
    }

    public final float process(float in) {
        float out = this.buffer[this.pos];
        // Low-passes the output before it is fed back at 0.82.
        this.feedback = this.feedback * 0.35f + 0.65f * out;
        this.buffer[this.pos] = in + 0.82f * this.feedback;
        if (++this.pos == this.buffer.length) {
            this.pos = 0;
        }

        return out;
    }
}
