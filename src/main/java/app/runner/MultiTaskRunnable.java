/*
 * Runs one of eight actions chosen by kind, 0 to 7. Kinds 0 and 1 block the calling thread in a
 * loop that records 48 kHz mono 16-bit microphone audio in whole frames and runs each frame
 * through GgWave decoders. The loop stops when the target's running or sending flag clears, and
 * the recorder is then stopped and released. Kinds 2 to 7 are short UI updates on an activity, a
 * RecyclerView or a host's activity, each steered by flag.
 */
package app.runner;

import android.media.AudioRecord;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.color.DispatchRunnable;
import app.math.WispUtils;
import app.sms.MessageUtils;
import app.synth.SoundBank;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import m.HostTask;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.nearby.GgWave;
import nl.norlavo.wisp.ui.DrawingActivity;
import nl.norlavo.wisp.ui.MainActivity;
import nl.norlavo.wisp.ui.QrExchangeActivity;
import nl.norlavo.wisp.ui.SettingsActivity;
import nl.norlavo.wisp.ui.SoundPairingActivity;
import nl.norlavo.wisp.ui.SoundPillController;
import nl.norlavo.wisp.ui.StateUpdateTask;


/**
 * Runs one of several unrelated tasks chosen by kind, each casting target to its own type, so a
 * target of the wrong type throws ClassCastException.
 */
public final class MultiTaskRunnable implements Runnable {
    /**
     * Values outside 0 to 7 match no case, so run does nothing.
     */
    public final int kind;
    public final Object target;
    /**
     * For kinds 0 and 1 this picks the alternate audio source; for the other kinds it carries an
     * outcome or a yes/no state.
     */
    public final boolean flag;

    public MultiTaskRunnable(int kind, Object target, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    /**
     * Fixes kind 3, so running it scrolls the list to the top only when z is true.
     */
    public MultiTaskRunnable(RecyclerView recyclerView, boolean z) {
        this.kind = 3;
        this.flag = z;
        this.target = recyclerView;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                SoundLink soundLink = (SoundLink) this.target;
                boolean alt = this.flag;
                // getClass() throws NullPointerException on a null target before any audio
                // resource is opened.
                soundLink.getClass();
                int samplesPerFrame = GgWave.samplesPerFrame();
                // The arguments are 48000 Hz, CHANNEL_IN_MONO (16) and ENCODING_PCM_16BIT (2), the
                // same format the recorder below is built with.
                int minBufferSize = AudioRecord.getMinBufferSize(48000, 16, 2);
                // Audio source 9 is UNPROCESSED and 6 is VOICE_RECOGNITION.
                int audioSource = (alt ? 9 : 6);
                AudioRecord audioRecord;
                try {
                    // The size is in bytes, so with 2-byte samples samplesPerFrame * 8 holds four
                    // frames. For example, 1024 samples per frame gives 8192 bytes unless the
                    // platform minimum is larger.
                    int bufferSize = Math.max(minBufferSize, samplesPerFrame * 8);
                    audioRecord = new AudioRecord(audioSource, 48000, 16, 2, bufferSize);
                } catch (RuntimeException e) {
                    // The constructor failed, so no recorder exists and there is nothing to
                    // release.
                    soundLink.onLinkError(e);
                    return;
                }
                // 1 is AudioRecord.STATE_INITIALIZED. Any other state means the recorder cannot be
                // used, but it still holds native resources, so it is released before the error is
                // reported.
                if (audioRecord.getState() != 1) {
                    audioRecord.release();
                    soundLink.onLinkError(null);
                    return;
                }
                // One SoundBank is passed to onChunkReceived on every frame, so it carries state
                // from one frame to the next.
                SoundBank soundBank = new SoundBank(1);
                try {
                    // Both decoders read the same frame. Try-with-resources closes them before the
                    // finally block stops and releases the recorder.
                    try (GgWave gggProtocolEncoder2 = GgWave.create(8, false);
                         GgWave gggProtocolEncoder = GgWave.create(64, false)) {
                        short[] buffer = new short[samplesPerFrame];
                        audioRecord.startRecording();
                        while (soundLink.running) {
                            int offset = 0;
                            // read may return fewer samples than asked, so the buffer is filled
                            // from offset. For example, with a 1024-sample frame, a read of 600
                            // makes the next read ask for 424 at offset 600.
                            while (offset < samplesPerFrame && soundLink.running) {
                                int read = audioRecord.read(buffer, offset, samplesPerFrame - offset);
                                // A negative result is an AudioRecord error code. The throw leaves
                                // the loop and reaches the outer catch, which reports it through
                                // onLinkError.
                                if (read < 0) {
                                    throw new IllegalStateException("AudioRecord.read " + read);
                                }
                                offset += read;
                            }
                            // A frame cut short by a stop is dropped rather than decoded.
                            if (!soundLink.running) {
                                break;
                            }
                            // One timestamp is taken per frame and passed to both callbacks.
                            long receivedAt = SystemClock.elapsedRealtime();
                            soundLink.levelMeter.feedSamples(buffer, samplesPerFrame);
                            soundLink.onSoundReceived(receivedAt, gggProtocolEncoder2.decode(buffer, samplesPerFrame));
                            soundLink.onChunkReceived(gggProtocolEncoder.decode(buffer, samplesPerFrame), soundBank, receivedAt);
                            boolean active = soundLink.isActive();
                            // The state is posted only when it changes, so the pill gets one
                            // update per transition rather than one per frame.
                            if (active != soundLink.started) {
                                soundLink.started = active;
                                HostTask controller = soundLink.pillHost;
                                SoundPillController soundPillController = (SoundPillController) controller.host;
                                // The update goes through the controller's mainHandler instead of
                                // running on this recording thread.
                                soundPillController.mainHandler.post(new StateUpdateTask(controller, active, 0));
                            }
                        }
                    }
                } catch (RuntimeException e2) {
                    soundLink.onLinkError(e2);
                } finally {
                    // stop throws IllegalStateException if startRecording was never reached, for
                    // example when GgWave.create failed. Catching it ensures release still runs.
                    try {
                        audioRecord.stop();
                    } catch (IllegalStateException unused) {
                        // recording never started
                    }
                    audioRecord.release();
                }
                return;
            }
            case 1: {
                SoundPairer soundPairer = (SoundPairer) this.target;
                boolean alt = this.flag;
                soundPairer.getClass();
                int samplesPerFrame = GgWave.samplesPerFrame();
                int minBufferSize = AudioRecord.getMinBufferSize(48000, 16, 2);
                int audioSource = (alt ? 9 : 6);
                AudioRecord audioRecord;
                try {
                    // The pairing buffer is twice the size used in kind 0: sixteen times
                    // samplesPerFrame bytes, which is eight frames of 16-bit samples.
                    int bufferSize = Math.max(minBufferSize, samplesPerFrame * 16);
                    audioRecord = new AudioRecord(audioSource, 48000, 16, 2, bufferSize);
                } catch (RuntimeException e) {
                    Log.w("WispSoundPairing", "no microphone", e);
                    // Pairing reports both an open failure and an uninitialized recorder by
                    // calling stop(null).
                    soundPairer.stop(null);
                    return;
                }
                if (audioRecord.getState() != 1) {
                    audioRecord.release();
                    soundPairer.stop(null);
                    return;
                }
                try {
                    try (GgWave gggProtocolDecoder = GgWave.create(64, true)) {
                        short[] buffer = new short[samplesPerFrame];
                        audioRecord.startRecording();
                        while (soundPairer.sending) {
                            int offset = 0;
                            while (offset < samplesPerFrame && soundPairer.sending) {
                                int read = audioRecord.read(buffer, offset, samplesPerFrame - offset);
                                if (read < 0) {
                                    throw new IllegalStateException("AudioRecord.read " + read);
                                }
                                offset += read;
                            }
                            if (!soundPairer.sending) {
                                break;
                            }
                            // Every full frame is fed to the encoder before decoding, so
                            // signalLevel below is read after the frame that produced the peer.
                            soundPairer.encoder.feedSamples(buffer, samplesPerFrame);
                            byte[] payload = gggProtocolDecoder.decode(buffer, samplesPerFrame);
                            Layout2 peer = WispUtils.parseLinkKey(payload);
                            // A null result means the frame held no parsable link key and is
                            // ignored.
                            if (peer != null) {
                                // Every parsed peer is queued, repeats included. Only peers that
                                // isSeen rejects can trigger the level dispatch.
                                soundPairer.messageQueue.add(peer);
                                if (!soundPairer.isSeen(peer)) {
                                    int intensity = soundPairer.encoder.signalLevel();
                                    // A level of zero posts nothing.
                                    if (intensity > 0) {
                                        HostTask pairerHost = soundPairer.host;
                                        DispatchRunnable r2 = new DispatchRunnable(pairerHost, intensity, 6);
                                        ((SoundPairingActivity) pairerHost.host).postToMain(r2);
                                    }
                                }
                            }
                        }
                    }
                } catch (RuntimeException e2) {
                    Log.w("WispSoundPairing", "listening stopped", e2);
                    soundPairer.stop(null);
                } finally {
                    try {
                        audioRecord.stop();
                    } catch (IllegalStateException unused) {
                        // recording never started
                    }
                    audioRecord.release();
                }
                return;
            }
            case 2: {
                DrawingActivity drawingActivity = (DrawingActivity) this.target;
                boolean sent = this.flag;
                // sending is cleared on both outcomes. On failure the send button is enabled again
                // and a long toast is shown; on success the activity closes.
                drawingActivity.sending = false;
                if (sent) {
                    drawingActivity.finish();
                    return;
                } else {
                    drawingActivity.sendButton.setEnabled(true);
                    Toast.makeText(drawingActivity, R.string.drawing_not_sent, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            case 3: {
                boolean atTop = this.flag;
                RecyclerView recyclerView = (RecyclerView) this.target;
                // When false, the list keeps its current position.
                if (atTop) {
                    recyclerView.scrollToPosition(0);
                    return;
                }
                return;
            }
            case 4: {
                QrExchangeActivity qrExchangeActivity = (QrExchangeActivity) this.target;
                // The verification result is stored and the state set before updateUi, so the
                // refreshed UI sees both values.
                qrExchangeActivity.verified = this.flag;
                qrExchangeActivity.state = 6;
                qrExchangeActivity.updateUi();
                return;
            }
            case 5: {
                SettingsActivity settingsActivity = (SettingsActivity) this.target;
                boolean anyBlocked = this.flag;
                settingsActivity.getClass();
                // GONE also removes the space the views take in the layout. The list entry and its
                // divider are always shown or hidden together.
                int i3 = anyBlocked ? View.VISIBLE : View.GONE;
                settingsActivity.findViewById(R.id.blocked_numbers).setVisibility(i3);
                settingsActivity.findViewById(R.id.blocked_numbers_divider).setVisibility(i3);
                return;
            }
            case 6: {
                SoundPairingActivity soundPairingActivity = (SoundPairingActivity) this.target;
                boolean matches = this.flag;
                // On a match the activity closes at once. Otherwise a dialog naming peerName is
                // shown, and its OK button carries the listener.
                if (matches) {
                    soundPairingActivity.finish();
                    return;
                }
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(soundPairingActivity);
                builder.setTitle(R.string.verify_changed_title);
                String str = soundPairingActivity.getString(R.string.verify_changed_body, soundPairingActivity.peerName);
                builder.P.mMessage = str;
                builder.setPositiveButton(android.R.string.ok, new nl.norlavo.wisp.ui.ActionClickListener2(9, soundPairingActivity));
                builder.show();
                return;
            }
            case 7: {
                HostTask hostCallback = (HostTask) this.target;
                boolean tooLow = this.flag;
                // The target here is a HostTask whose host must be a SoundPairingActivity, or the
                // cast throws. The lowVolume value is stored before updateUi so the refresh can
                // use it.
                SoundPairingActivity soundPairingActivity2 = (SoundPairingActivity) hostCallback.host;
                soundPairingActivity2.lowVolume = tooLow;
                soundPairingActivity2.updateUi();
                return;
            }
        }
    }
}
