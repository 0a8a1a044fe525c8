/*
 * Renders a note by mixing two band-limited waveforms, 60/40. Two cascaded one-pole stages smooth
 * the mix at a 4500 Hz coefficient. The pitch wobble fades in between 0.2 s and 0.5 s.
 */
package app.synth;

import app.util.MathUtil;

public final class SweepVoice2 extends DecayVoice
{
    public final double step;
    public double phase;

    public final float cutoff;
    public float state1, state2;

    public SweepVoice2(AudioRenderer renderer, long startSample, long length, float velocity, double frequency)
    {
        super(renderer, startSample, length, 0.01D, 3.0D, 0.25D);

        this.cutoff = AudioRenderer.onePoleCoeff(4500.0D, renderer.sampleRate);
        this.amplitude = 0.2F * velocity;
        this.outputScale = 0.45F;

        this.step = frequency / renderer.sampleRate;
    }

    @Override
    public float nextSample()
    {
        float e = envelope();
        if (Float.isNaN(e)) return e;

        double elapsed = elapsedSeconds();
        double detuneAmount = 0.005D;

        // Ramps from 0 at 0.2 s to 1 at 0.5 s. For example, at 0.35 s it is 0.5, giving a detune
        // depth of 0.0025.
        double hold = Math.min(1.0D, Math.max(0.0D, (elapsed - 0.2D) / 0.3D));
        detuneAmount *= hold;

        double wow = 1.0D + detuneAmount * AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, elapsed * 5.5D);
        double rate = this.step * wow;

        float partialA = 0.60F * AudioRenderer.polyBlep(this.phase += rate, rate);
        // polyBlepPair reads the phase already advanced on the line above.
        partialA += 0.40F * AudioRenderer.polyBlepPair(this.phase, rate);

        this.state1 = MathUtil.lerp(partialA, this.state1, this.cutoff, this.state1);
        // The second stage smooths the first stage's output, making a steeper two-stage roll-off.
        this.state2 = MathUtil.lerp(this.state1, this.state2, this.cutoff, this.state2);
        return this.state2 * e;
    }
}
