/*
 * Two-integrator filter: target accumulates the low-pass output and state the band-pass output,
 * which filter returns. The first constructor derives gain from cutoff and feedback as
 * 1/resonance. The second sets feedback and target directly and leaves gain at 0 until prepare
 * sets it to 1.
 */
package app.synth;

public final class SmoothingFilter
{
    //region Instance Vars
    public float state;
    public final float feedback;
    public float target;
    public float gain;
    //endregion

    //region Constructors
    public SmoothingFilter(double cutoff, double resonance, int sampleRate)
    {
        // Clamping the cutoff to sampleRate/6 caps gain at 2·sin(π/6) = 1. At 1200 Hz and 44100 Hz
        // the gain is about 0.171.
        this.gain = (float)(Math.sin(Math.min(cutoff, sampleRate / 6.0D) * Math.PI / sampleRate) * 2.0D);
        this.feedback = (float)(1.0D / resonance);
    }

    public SmoothingFilter(float feedback, float target)
    {
        this.feedback = feedback;
        this.target = target;
    }
    //endregion

    //region Methods
    public float filter(float sample)
    {
        //low-pass stage
        this.target += this.gain * this.state;
        float intermediate = sample - this.target;

        //band-pass stage
        float bandPass = intermediate - this.feedback * this.state;
        // The band-pass state is updated after the low-pass uses its old value. That order is the
        // one the recurrence depends on.
        this.state += this.gain * bandPass;

        return this.state;
    }
    //endregion

    //region Accessors
    public float getState() {return this.state;}
    public float getFeedback() {return this.feedback;}
    public float getTarget() {return this.target;}
    public float getGain() {return this.gain;}
    //endregion

    /**
     * Sets the gain to 1.0 and stores as state where 1.0 lies between
     * target and feedback on a reciprocal scale.
     */
    public void prepare()
    {
        float zoomRatio = 1.0F;
        float previousFilterFactor = this.target;
        float nextFilterFactor = this.feedback;

        // Requires target ≤ 1 ≤ feedback; otherwise it throws IllegalArgumentException.
        if (zoomRatio > nextFilterFactor || zoomRatio < previousFilterFactor)
        {
            String exception = "Requested zoomRatio " + zoomRatio + " is not within valid range [" + previousFilterFactor + " , " + nextFilterFactor + "]";
            throw new IllegalArgumentException(exception);
        }

        this.gain = 1;

        float middleFactor = 1;

        float bottom;
        if (nextFilterFactor == previousFilterFactor)
        {
            bottom = 0.0F;
        }
        else if (middleFactor == nextFilterFactor)
        {
            bottom = 1.0F;
        }
        else if (middleFactor == previousFilterFactor)
        {
            bottom = 0.0F;
        }
        else
        {
            // Places 1 on the reciprocal scale between target and feedback: (1 −
            // 1/target)/(1/feedback − 1/target). For example, with target 0.5 and feedback 2 the
            // state is (1−2)/(0.5−2) ≈ 0.667.
            final float bottomTime = 1.0F / previousFilterFactor;
            float top = 1.0F / nextFilterFactor - bottomTime;
            bottom = 1.0F - bottomTime;
            bottom /= top;
        }

        this.state = bottom;
    }
}
