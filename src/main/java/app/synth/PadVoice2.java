package app.synth;

import app.game.Rng;

/**
 * A short hit, cut off after 0.2 s: table tones at 1720 and 830 Hz and a brightened noise, each with its own decay.
 */
public final class PadVoice2 extends SynthVoice {
    public final float rateA, rateB, rateC;
    public float gainA = 1, gainB = 1, gainC = 1;
    public double phaseA, phaseB;
    /**The previous noise sample; the difference to it brightens the noise.*/
    public float smoothed;
    public final Rng random;
    public final AudioRenderer owner;

    public PadVoice2(AudioRenderer owner, long sequence, float side, long seed) {
        super(owner, sequence);
        this.owner = owner;
        rateA = AudioRenderer.decayCoeff(0.012, owner.sampleRate);
        rateB = AudioRenderer.decayCoeff(0.028, owner.sampleRate);
        rateC = AudioRenderer.decayCoeff(0.004, owner.sampleRate);
        amplitude = 0.45f * side;
        balance = 0.55f;
        outputScale = 0.30f;
        random = new Rng(seed);
    }

    @Override
    public final float nextSample() {
        int sampleRate = owner.sampleRate;
        // The hit ends with NaN after 0.2 s, before the gains decay.
        if (elapsedSeconds() > 0.2) return Float.NaN;
        gainA *= rateA;
        gainB *= rateB;
        gainC *= rateC;
        double cutoff = phaseA + 1720.0 / sampleRate;
        phaseA = cutoff;
        phaseB = 830.0 / sampleRate + phaseB;
        float boost = random.nextFloat();
        // The difference between successive noise samples removes low frequencies. The first
        // sample passes at full value, since smoothed starts at 0.
        float hotRod = boost - smoothed;
        smoothed = boost;
        // The mix weights are 0.60 and 0.55 for the two tones and 0.30 for the brightened noise.
        float tone =
            AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, cutoff) * 0.60f * gainA
                + AudioRenderer.tableLookup(AudioRenderer.SAW_TABLE, phaseB) * 0.55f * gainB
                + 0.30f * hotRod * gainC;
        return tone;
    }

}
