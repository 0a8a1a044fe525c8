/*
 * Renders a short drum hit: a triangle oscillator whose pitch drops from 220 Hz toward 50 Hz with
 * a 20 ms time constant. It is shaped by a 60 ms decay that is stepped to 16 levels. After 0.15 s
 * it returns NaN to end the voice.
 */
package app.synth;

public final class PulseGenerator extends SynthVoice
{
    public final AudioRenderer config;
    public double phase;

    public PulseGenerator(AudioRenderer config, long startSample, float velocity)
    {
        super(config, startSample);
        this.config = config;

        this.amplitude = velocity * 0.6F;
    }

    @Override
    public float nextSample()
    {
        double elapsed = elapsedSeconds();
        if (elapsed > 0.15D) return Float.NaN;

        double frequency = 50.0D + 170.0D * Math.exp(-elapsed / 0.02D);
        // Phase grows without bound; the next line keeps only its fractional part.
        this.phase += frequency / this.config.sampleRate;

        // triangle wave quantized to steps of 1/7.5
        float triangle = (float)(Math.abs((this.phase - Math.floor(this.phase)) - 0.5D) * 4.0D - 1.0D);
        triangle = Math.round(triangle * 7.5F) / 7.5F;

        float envelope = (float)Math.exp(-elapsed / 0.06D);
        envelope = Math.round(envelope * 15.0F) / 15.0F;

        return envelope * triangle;
    }
}
