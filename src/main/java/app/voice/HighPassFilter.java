/*
 * A second-order high-pass IIR filter that handles 16-bit samples one at a time. All instances
 * share coefficients computed once; each instance keeps its own last two inputs and outputs, so
 * each stream needs its own instance fed in order.
 */
package app.voice;

public final class HighPassFilter {

    // Biquad high-pass filter coefficients
    public static final double gain0, gain1, gain2, feedback1, feedback2;

    public double inputPrev1, inputPrev2, outputPrev1, outputPrev2;

    static {
        // Cutoff at about 120 Hz for 8 kHz audio
        double frequency = 0.09424777960769379;
        // A Q of the square root of one half gives a Butterworth response, which is flat in the
        // passband.
        double Q = AudioProcessor.sqrtHalf;
        double cosine = Math.cos(frequency), alpha = Math.sin(frequency) / (2 * Q);
        double normalization = 1 + alpha;
        gain0 = (1 + cosine) / 2 / normalization;
        gain1 = -(1 + cosine) / normalization;
        gain2 = gain0;
        feedback1 = -2 * cosine / normalization;
        feedback2 = (1 - alpha) / normalization;
    }

    public final short process(short input) {
        double output = gain0 * input + gain1 * inputPrev1 + gain2 * inputPrev2 -
                feedback1 * outputPrev1 - feedback2 * outputPrev2;
        inputPrev2 = inputPrev1;
        inputPrev1 = input;
        outputPrev2 = outputPrev1;
        outputPrev1 = output;
        // Only the returned value is clamped; the unclamped output stays in the feedback state.
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(output)));
    }
}
