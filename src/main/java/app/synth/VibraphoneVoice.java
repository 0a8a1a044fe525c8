package app.synth;

public final class VibraphoneVoice extends DecayVoice {

    public final double phaseStep;
    public final double vibratoStep;
    public final float decayCoef;

    public double phase;
    public float amp = 1.0F;

    public VibraphoneVoice(AudioRenderer renderer, long startTime, long endTime, float loudness, double frequency) {
        // 2 ms attack, 1 s decay and 0.25 s release.
        super(renderer, startTime, endTime, 0.002, 1.0, 0.25);
        this.decayCoef = AudioRenderer.decayCoeff(0.15, renderer.sampleRate);
        this.amplitude = 0.2F * loudness;
        this.balance = 0.6F;
        this.outputScale = 0.4F;
        this.phaseStep = frequency / renderer.sampleRate;
        this.vibratoStep = 5.0 / renderer.sampleRate;
    }

    @Override
    public final float nextSample() {
        float envelope = this.envelope();
        if (Float.isNaN(envelope)) {
            // Passes NaN through to signal the voice has finished.
            return envelope;
        }
        this.phase += this.phaseStep;
        this.amp = this.amp * this.decayCoef;
        // Modulation depth decays with a 0.15 s coefficient, so the tone starts bright and
        // mellows. The modulator runs at four times the pitch.
        float modIndex = this.amp * 1.2F / 6.2831855F;
        float[] table = AudioRenderer.SAW_TABLE;

        float tone = AudioRenderer.tableLookup(
            table, this.phase + AudioRenderer.tableLookup(table, 4.0 * this.phase) * modIndex
        );
        // 5 Hz tremolo that cuts the output by 25% when the table value is 1 and by none at -1.
        return tone * envelope * (1.0F - (AudioRenderer.tableLookup(table, this.sampleCount * this.vibratoStep) * 0.5F + 0.5F) * 0.25F);
    }
}
