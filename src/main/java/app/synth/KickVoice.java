/*
 * Produces one kick sample per call: a SAW_TABLE body whose phase advances at a falling rate, plus
 * a click built from seeded noise, with the sum saturated by tanh. Two per-sample multipliers
 * shape it, one for the click and one for the body, and after 0.5 s the voice returns NaN to end.
 */
package app.synth;

import app.game.Rng;

// Kick: a wavetable body whose pitch drops from 210 Hz to 180 Hz, plus a filtered noise click.
public final class KickVoice extends SynthVoice {
    public final float attackCoef, releaseCoef;
    public final Rng random;
    public final SmoothingFilter lowPass;
    public final AudioRenderer context;
    public double phase;
    public float envelope = 1f, gain = 1f, lastOutput;

    public KickVoice(AudioRenderer context, long startSample, float velocity, long seed) {
        super(context, startSample);
        this.context = context;
        lowPass = new SmoothingFilter(1800, 0.6, context.sampleRate);
        attackCoef = AudioRenderer.decayCoeff(0.13, context.sampleRate);
        releaseCoef = AudioRenderer.decayCoeff(0.06, context.sampleRate);
        amplitude = velocity * 0.5f;
        outputScale = 0.22f;
        random = new Rng(seed);
    }

    @Override
    public final float nextSample() {
        double t = elapsedSeconds();
        if (t > 0.5) return Float.NaN;
        envelope *= attackCoef;
        gain *= releaseCoef;
        // At t = 0 this gives 210 Hz; at 20 ms it gives about 191 Hz, then it settles towards 180.
        double hz = 180 + 30 * Math.exp(-t / 0.02);
        phase += hz / context.sampleRate;
        float noise = random.nextFloat();
        // The difference between successive noise values; lastOutput keeps the previous one for
        // the next call.
        float click = noise - lastOutput;
        lastOutput = noise;
        float crack = (click * 0.5f + lowPass.filter(noise) * 1.2f) * envelope;
        // tanh keeps the driven sum strictly between -1 and 1.
        return (float) Math.tanh((AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, phase) * 0.6f * gain + crack) * 1.6);
    }
}
