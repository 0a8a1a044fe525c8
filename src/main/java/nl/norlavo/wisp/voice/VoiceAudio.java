package nl.norlavo.wisp.voice;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * Audio capture and playback via AudioRecord/AudioTrack, plus Codec 2 encoding
 * through {@link VoiceCodec}. Capture yields signed 16-bit mono PCM at 8 kHz.
 */
public final class VoiceAudio {

    private static final int RATE = 8000;

    /**
     * A captured note, shared while recording and written by the recorder thread.
     * PCM only.
     */
    public static final class Recording {
        /**
         * 375 frames × 8000 Hz × 40 ms / 1000 = 120000 samples, or 15 s. This is the same cap as
         * VoicePrep's 375 × 320.
         */
        private static final int MAX_SAMPLES = VoiceNote.MAX_FRAMES
                * RATE * VoiceNote.FRAME_MS / 1000;

        private final short[] buffer = new short[MAX_SAMPLES];
        private volatile int length;
        private volatile boolean stopped;
        private volatile VoicePrep.Options options = VoicePrep.Options.DEFAULT;
        private volatile int preparedFrames;
        private volatile boolean heardSpeech;

        public int samples() { return length; }
        public VoicePrep.Options options() { return options; }
        public int preparedFrames() { return preparedFrames; }
        public boolean heardSpeech() { return heardSpeech; }

        /** Reached the send limit? */
        public boolean full() { return length >= MAX_SAMPLES; }
        public void stop() { stopped = true; }

        /** Copy of the samples captured so far. */
        public short[] pcm() {
            return Arrays.copyOf(buffer, length);
        }

        /**
         * Recorder-thread body: read the microphone until stopped or full. The meter
         * tracks how many frames would remain after processing with {@code options}.
         */
        @SuppressLint("MissingPermission")
        public void record(VoicePrep.Options options) {
            this.options = options;
            VoicePrep.Meter meter = new VoicePrep.Meter(options);
            int minBuf = AudioRecord.getMinBufferSize(RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is at least 8000 bytes, which is 4000 samples or 500 ms.
            AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBuf, RATE));
            try {
                rec.startRecording();
                short[] rd = new short[RATE / 10];      // 100 ms reads
                while (!stopped && length < MAX_SAMPLES) {
                    // Reads at most the remaining space, so the last read ends exactly at
                    // MAX_SAMPLES.
                    int n = rec.read(rd, 0, Math.min(rd.length, MAX_SAMPLES - length));
                    // An error code or an empty read ends capture and keeps what was captured so
                    // far.
                    if (n <= 0) break;
                    System.arraycopy(rd, 0, buffer, length, n);
                    meter.add(rd, n);
                    preparedFrames = meter.frames();
                    heardSpeech = meter.heardSpeech();
                    // Bumped last. The volatile write publishes the copied samples and the meter
                    // results, so pcm() and samples() on another thread never run ahead of what
                    // the buffer holds.
                    length += n;
                }
            } finally {
                // stop() throws if recording never started. release() must still run.
                try { rec.stop(); } catch (IllegalStateException ignored) { }
                rec.release();
            }
        }
    }

    /** True if the native library loads. */
    private static Boolean loaded;
    /**
     * The result is cached after the first attempt. Synchronized, so the library load is attempted
     * once.
     */
    public static synchronized boolean available() {
        if (loaded == null) {
            try {
                System.loadLibrary("wispcodec2");
                loaded = true;
            } catch (UnsatisfiedLinkError e) {
                loaded = false;
            }
        }
        return loaded;
    }

    private VoiceAudio() { }

    /** Encode PCM to a voice note, optionally with the codec's equaliser (mode 8 only). */
    public static VoiceNote encode(short[] pcm, int mode, boolean noiseFilter) {
        return VoiceCodec.encode(pcm, mode, noiseFilter);
    }

    /** Decode a voice note back to PCM. */
    public static short[] decode(VoiceNote note) {
        return VoiceCodec.decode(note);
    }

    /** Speaker playback via AudioTrack. Returns the active track (already started). */
    public static AudioTrack play(short[] pcm) {
        // Static mode holds the whole clip in one buffer of 2 bytes per sample. The size is at
        // least 2, so an empty clip still gives a positive size.
        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)        // speaker, not earpiece
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(RATE)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(Math.max(2, pcm.length * 2))
                .build();
        // In static mode the data must be written before play(). The caller owns the returned
        // track and must release it.
        track.write(pcm, 0, pcm.length);
        track.play();
        return track;
    }
}
