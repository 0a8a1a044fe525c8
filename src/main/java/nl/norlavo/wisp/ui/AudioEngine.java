package nl.norlavo.wisp.ui;

import android.app.Activity;

import java.util.concurrent.ExecutorService;

import app.voice.VoiceNote;

/**
 * An audio source that runs on an activity's executor and is fed with sample blocks.
 */
public interface AudioEngine {
    Activity activity();
    ExecutorService executor();
    void setSource(VoiceNote sessionEntry);
    void start2();
    void writeSamples(short[] arr);
    void stop();
    boolean isRunning();
    /**
     * Engines without a pause state can keep this default, which always reports false.
     */
    default boolean isPaused() { return false; }
    void release();
}
