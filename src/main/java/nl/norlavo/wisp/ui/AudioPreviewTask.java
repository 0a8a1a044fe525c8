/*
 * Turns a finished recording into an encoded voice note off the UI thread and hands the result
 * back to the UI. The run method first waits for the worker thread that fills the recorder. It
 * then reads the voice_eq setting, preprocesses and encodes the recorded samples with the stored
 * gain, and posts a SwitchTask in mode 6 to the handler with the band array, the new note and the
 * views it needs.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;

import app.features.SmsFacade;
import app.session.SecureMessenger;
import app.sms.MessageUtils;
import app.util.SwitchTask;
import app.voice.AudioProcessor;
import app.voice.VoiceNote;
import app.voice.VoiceRecorder;

public final class AudioPreviewTask implements Runnable {
    public final Thread worker;
    public final Activity activity;
    public final VoiceRecorder clip;
    public final int gain;
    public final Handler handler;
    public final VoiceNote[] bands;
    public final TextView statusView;
    public final Button playButton;
    public final Button stopButton;

    public AudioPreviewTask(Thread worker, Activity activity, VoiceRecorder clip, int gain, Handler handler, VoiceNote[] bands, TextView statusView, Button playButton, Button stopButton) {
        this.worker = worker;
        this.activity = activity;
        this.clip = clip;
        this.gain = gain;
        this.handler = handler;
        this.bands = bands;
        this.statusView = statusView;
        this.playButton = playButton;
        this.stopButton = stopButton;
    }

    @Override
    public final void run() {
        Thread thread = worker;
        Context context = activity;
        VoiceRecorder recorder = clip;
        int gainValue = gain;
        Handler uiHandler = handler;
        VoiceNote[] voiceBands = bands;
        TextView label = statusView;
        Button play = playButton;
        Button stop = stopButton;
        try {
            // Waiting for the worker means the recorder's buffer and sampleCount have their final
            // values before they are read below.
            thread.join();
        } catch (InterruptedException e) {
            // On interruption the flag is set again and the method goes on to encode without
            // waiting any further.
            Thread.currentThread().interrupt();
        }
        SecureMessenger messenger = SmsFacade.store;
        // The equalizer counts as on when voice_eq has never been written.
        boolean eqEnabled = context.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE)
                .getBoolean("voice_eq", true);
        // Only the first sampleCount samples are copied, so the unused tail of the buffer is
        // dropped; for example a buffer of 16000 slots with sampleCount 4800 yields 4800 samples.
        VoiceNote note = MessageUtils.encodeVoice(AudioProcessor.preprocess(Arrays.copyOf(recorder.buffer, recorder.sampleCount), recorder.options), gainValue, eqEnabled);
        uiHandler.post(new SwitchTask(voiceBands, note, context, label, play, stop, 6));
    }
}
