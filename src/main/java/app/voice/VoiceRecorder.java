/*
 * record blocks its thread while it reads audio, up to 800 samples at a time, into one buffer. It
 * stops when another thread sets stopRequested, when the 375-frame cap is reached, or when a read
 * returns nothing. Each chunk also goes to a LevelMeter, which updates the volatile blockCount and
 * speechDetected fields for other threads to poll. The platform recorder is stopped and released
 * on every exit.
 */
package app.voice;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

// Records 8 kHz mono audio into a fixed buffer, while tracking the frame count and speech detection.
public final class VoiceRecorder {

    private static final int SAMPLE_RATE = 8000;
    private static final int FRAME_SAMPLES = 320;
    /**
     * 120000 samples, the same cap that AudioProcessor uses.
     */
    private static final int MAXIMUM_SAMPLES = VoiceNote.MAXIMUM_FRAMES * FRAME_SAMPLES;
    private static final int BUFFERING_SAMPLES = 800;
    /**
     * 8000 bytes is 4000 16-bit samples, half a second; used when the platform minimum is smaller.
     */
    private static final int MINIMUM_BUFFER_BYTES = 8000;

    public final short[] buffer = new short[MAXIMUM_SAMPLES];

    /**
     * Raised only after a chunk is copied and the status fields are updated. Under Java's volatile
     * rules, a thread that reads the new count also sees those samples in buffer.
     */
    public volatile int sampleCount;

    public volatile ConversationEvent options = ConversationEvent.DEFAULT;

    // Number of whole frames of the (trimmed) recording so far.
    public volatile int blockCount;

    public volatile boolean speechDetected;

    /**
     * Checked once per loop pass, so a stop takes effect after the current read returns.
     */
    public volatile boolean stopRequested;

    @SuppressLint("MissingPermission")
    public final void record(ConversationEvent options) {
        this.options = options;
        LevelMeter meter = new LevelMeter(options);
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int minimumBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, channelConfig, audioFormat);
        @SuppressLint("InlinedApi")
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                SAMPLE_RATE, channelConfig, audioFormat, Math.max(minimumBufferSize, MINIMUM_BUFFER_BYTES));
        try {
            recorder.startRecording();
            short[] buffer = new short[BUFFERING_SAMPLES];
            while (!stopRequested && sampleCount < MAXIMUM_SAMPLES) {
                // Never asks for more than the buffer has room for, so the copy below stays in
                // bounds.
                int read = recorder.read(buffer, 0, Math.min(buffer.length, MAXIMUM_SAMPLES - sampleCount));
                if (read <= 0) {
                    // A read of zero or less ends recording, and the finally block still stops and
                    // releases the recorder.
                    return;
                }
                System.arraycopy(buffer, 0, this.buffer, sampleCount, read);
                meter.feed(buffer, read);
                int samples = meter.totalSamples;
                int maximumFrames;
                if (samples == 0) {
                    maximumFrames = 0;
                } else {
                    if (meter.options.trim) {
                        // With trimming on and speech found, the frame count uses the padded
                        // speech span instead of all samples.
                        int[] range = AudioProcessor.findSpeechRange(meter.getLevels(), meter.totalSamples);
                        if (range != null) {
                            samples = range[1] - range[0];
                        }
                    }
                    int maximumSamples = Math.min(meter.totalSamples, MAXIMUM_SAMPLES);
                    // Uses the same frame rounding as preprocess. 8000 samples trimmed to 3000
                    // round up to 3200, giving 10 frames. 1000 untrimmed samples would round up to
                    // 1280, which is above 1000, so they round down to 960, giving 3 frames.
                    int roundedSamples = (samples + FRAME_SAMPLES - 1) / FRAME_SAMPLES * FRAME_SAMPLES;
                    if (roundedSamples > maximumSamples) {
                        roundedSamples = Math.min(samples, maximumSamples) / FRAME_SAMPLES * FRAME_SAMPLES;
                    }
                    maximumFrames = roundedSamples / FRAME_SAMPLES;
                }
                this.blockCount = maximumFrames;
                // Speech detection ignores the trim option and looks at every level so far.
                this.speechDetected = meter.totalSamples > 0 &&
                        AudioProcessor.findSpeechRange(meter.getLevels(), meter.totalSamples) != null;
                sampleCount += read;
            }
        } finally {
            try {
                // stop can throw IllegalStateException when the recorder is not in a valid state;
                // catching it keeps release from being skipped.
                recorder.stop();
            } catch (IllegalStateException e) {
                // Ignore
            }
            recorder.release();
        }
    }
}
