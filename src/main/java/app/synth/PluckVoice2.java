/*
 * Produces a short tone: a saw-table oscillator whose pitch falls to its tuning, mixed with a
 * faster-fading noise burst, both decaying each sample and soft-clipped by tanh. Returning NaN
 * after 0.6 s ends the voice.
 */
package app.synth;

import app.game.Rng;

public final class PluckVoice2 extends SynthVoice {

    public final AudioRenderer config;
    public final Rng noise;
    public final double tuning;
    public final boolean bright;
    public final float decayCoef;
    public final float toneCoef;

    public float amp = 1.0F;
    public float fade = 1.0F;
    public double drift;

    /**
     * Seed 0 tunes to 190 and any other seed to 270; seed 2 also gets the shorter tone decay and
     * louder noise, frequency only scales amplitude, and totalSamples seeds the noise.
     */
    public PluckVoice2(float frequency, int seed, long startTime, long totalSamples, AudioRenderer renderer) {
        super(renderer, startTime);
        this.config = renderer;
        this.decayCoef = AudioRenderer.decayCoeff(0.012, renderer.sampleRate);
        this.amplitude = 0.42F * frequency;
        this.balance = seed != 0 ? 0.56F : 0.42F;
        this.outputScale = 0.18F;
        this.noise = new Rng(totalSamples);
        this.tuning = seed == 0 ? 190.0 : 270.0;
        this.bright = seed == 2;
        this.toneCoef = AudioRenderer.decayCoeff(seed == 2 ? 0.05 : 0.14, renderer.sampleRate);
    }

    @Override
    public final float nextSample() {
        double elapsed = this.elapsedSeconds();
        if (elapsed > 0.6) {
            return Float.NaN;
        }
        // amp follows toneCoef and fade follows decayCoef, so the noise, with its 0.012 s decay,
        // dies well before the tone.
        this.amp = this.amp * this.toneCoef;
        this.fade = this.fade * this.decayCoef;
        // drift holds the running oscillator phase, not a detune; each call adds the current
        // increment, which starts at 1.12 * tuning / sampleRate.
        double drift = this.drift;
        // pitch starts slightly sharp and settles within the first few milliseconds
        double phase = this.drift = (Math.exp(-elapsed / 0.01) * 0.12 + 1.0) * this.tuning / this.config.sampleRate + drift;
        float tone = AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, phase) * this.amp;
        float noiseLevel = this.bright ? 0.8F : 0.2F;
        return (float) Math.tanh((this.noise.nextFloat() * noiseLevel * this.fade + tone) * 1.3);
    }
}
