/*
 * Produces a one-shot drum hit. Each sample reads a saw table at a pitch that falls exponentially
 * and adds noise from an Rng seeded with the end sample. Per-sample multipliers fade both parts,
 * and tanh saturates the result. The constructor takes the fade coefficients and level from kind.
 * nextSample takes the sweep, noise level, drive and length from kind, and it returns NaN once the
 * hit is over.
 */
package app.synth;

import app.game.Rng;

/**
 * Short percussive voice: a falling pitch sweep plus a burst of noise.
 * Kind 0 is the longer, lower hit; any other kind the shorter, brighter one.
 */
public final class DecayVoice2 extends SynthVoice {
	public final int kind;
	public final float decayCoeff, releaseCoeff;
	public final AudioRenderer renderer;
	public final Rng rng;
	public float decayGain, releaseGain;
	public double phase;

	public DecayVoice2(float velocity, int kind, long onset, long endSample, AudioRenderer renderer) {
		super(renderer, onset);
		this.renderer = renderer;
		this.kind = kind;
		// Kind 1 takes this branch; kind 0 and every other kind take the default, which gives 0.24
		// and 0.002 time arguments and a 0.7 level.
		switch (kind) {
			case 1 -> {
				this.decayCoeff = AudioRenderer.decayCoeff(0.16, renderer.sampleRate);
				this.releaseCoeff = AudioRenderer.decayCoeff(0.003, renderer.sampleRate);
				this.decayGain = 1f;
				this.releaseGain = 1f;
				this.amplitude = velocity * 0.6f;
			}
			default -> {
				decayCoeff = AudioRenderer.decayCoeff(0.24, renderer.sampleRate);
				releaseCoeff = AudioRenderer.decayCoeff(0.002, renderer.sampleRate);
				decayGain = 1f;
				releaseGain = 1f;
				amplitude = velocity * 0.7f;
			}
		}
		// Seeding with endSample makes the noise depend only on where the note ends.
		this.rng = new Rng(endSample);
	}

	@Override
	public final float nextSample() {
		double elapsed = elapsedSeconds();
		switch (kind) {
			// Kind 0 uses this branch; kind 1 and every other kind use the default one below.
			case 0 -> {
				if (elapsed > 0.6) return Float.NaN;
				// Starts at 118 Hz and falls toward 48 Hz; after 0.035 s it is about 48 + 70/e ≈
				// 73.8 Hz.
				double frequency = 48 + 70 * Math.exp(-elapsed / 0.035);
				phase += frequency / renderer.sampleRate;
				// Both gains shrink geometrically, one multiply per call, so the tone and noise
				// fade even before the time limit.
				decayGain *= decayCoeff;
				releaseGain *= releaseCoeff;
				float tone = decayGain * AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, phase);
				float noise = rng.nextFloat() * 0.15f * releaseGain;
				return (float) Math.tanh((tone + noise) * 1.6);
			}
			default -> {
				if (elapsed > 0.45) return Float.NaN;
				// Starts at 160 Hz and falls toward 50 Hz with a 0.018 s time constant, about
				// twice as fast as kind 0.
				double frequency = 50 + 110 * Math.exp(-elapsed / 0.018);
				phase += frequency / renderer.sampleRate;
				decayGain *= decayCoeff;
				releaseGain *= releaseCoeff;
				float tone = decayGain * AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, phase);
				float noise = rng.nextFloat() * 0.4f * releaseGain;
				return (float) Math.tanh((tone + noise) * 2.2);
			}
		}
	}
}
