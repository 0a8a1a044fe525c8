/*
 * Runs one of several unrelated tasks chosen by kind, with target cast to the type that kind
 * expects; kinds without a case do nothing. The two longest kinds drive sound links. Kind 16 loops
 * until the link stops, sending queued bytes, exchange states or periodic tokens through GgWave
 * encoders, and releases every waiter when it ends. Kind 17 runs one pairing exchange by sound,
 * either starting it or answering the other side, and reports the outcome to the pairing activity.
 * Other kinds cancel a future, show the soft keyboard, set a shared flag, notify finish listeners
 * or notify message listeners.
 */
package app.delegate;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.features.SmsFacade;
import app.math.WispUtils;
import app.media.OnFinishListener;
import app.media.SongPlayer2;
import app.runner.ExchangeState;
import app.runner.Layout2;
import app.runner.SoundLink;
import app.runner.SoundPairer;
import app.session.CodedException;
import app.session.SecureMessenger;

import m.HostTask;

import androidx.core.content.ContextCompat;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import messages.ChatSession;

import nl.norlavo.wisp.nearby.GgWave;
import nl.norlavo.wisp.ui.ActivityRunnable;
import nl.norlavo.wisp.ui.SoundPairingActivity;
import nl.norlavo.wisp.ui.SoundPillController;
import nl.norlavo.wisp.ui.StateUpdateTask;

import app.audio.WaveSettings;

public final class TaskRunnable implements Runnable {

    public final int kind;
    public final Object target;

    public TaskRunnable(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        long delay;
        switch (this.kind) {
            case 12:
                ((SecureMessenger) this.target).store.getClass();
                SmsFacade.notifyListeners();
                return;
            case 14:
                ((ScheduledFuture) this.target).cancel(true);
                return;
            case 16:
                SoundLink soundLink = (SoundLink) this.target;
                Random secureRandom = new SecureRandom();
                try {
                    // Both encoders are closed by try-with-resources however the loop ends; plain
                    // bytes and tokens use wave, and only transmitPending also gets fastWave.
                    try (GgWave wave = GgWave.create(8, false);
                            GgWave fastWave = GgWave.create(64, false)) {
                        while (soundLink.running) {
                            float streamMaxVolume = (float) soundLink.audioManager.getStreamMaxVolume(3);
                            // z is true when the stream volume is below 40% of its maximum; e.g. a
                            // maximum of 15 gives a threshold of 6.0, so volume 5 yields true and
                            // volume 6 yields false.
                            boolean z = soundLink.audioManager.getStreamVolume(3) < streamMaxVolume * 0.4f ? true : false;
                            Boolean bool = soundLink.lastResult;
                            // The pill is only updated on the first pass or when z changes, by
                            // posting the new state to the controller's main handler.
                            if (bool == null || bool.booleanValue() != z) {
                                soundLink.lastResult = Boolean.valueOf(z);
                                HostTask callback = soundLink.pillHost;
                                ((SoundPillController) callback.host).mainHandler.post(new StateUpdateTask(callback, z, 1));
                            }
                            // nextInt(2000) yields 0 to 1999, so the wait is 2500 to 4499 ms while
                            // active and 1500 to 3499 ms otherwise.
                            if (soundLink.isActive()) {
                                delay = (long) (secureRandom.nextInt(2000) + 2500);
                            } else {
                                delay = (long) (secureRandom.nextInt(2000) + 1500);
                            }
                            // The poll is also the pause between transmissions: it returns as soon
                            // as something is queued, or null once the delay runs out.
                            Object poll = soundLink.outbox.poll(delay, TimeUnit.MILLISECONDS);
                            // Checking running again after the wait keeps a link that was stopped
                            // meanwhile from sending one more item.
                            if (!soundLink.running) {
                                break;
                            }
                            if (poll instanceof byte[]) {
                                soundLink.playSamples(wave.encode(soundLink.fastMode, (byte[]) poll));
                            } else if (poll instanceof ExchangeState) {
                                soundLink.transmitPending((ExchangeState) poll, wave, fastWave);
                            } else {
                                // An empty poll sends a fresh token built from the current time,
                                // but only once elapsedRealtime has reached holdUntil.
                                if (SystemClock.elapsedRealtime() >= soundLink.holdUntil) {
                                    soundLink.playSamples(wave.encode(soundLink.fastMode, soundLink.listener.createToken(System.currentTimeMillis())));
                                }
                            }
                        }
                    }
                } catch (InterruptedException interrupted) {
                    // Interrupted while waiting: stop without reporting an error.
                } catch (RuntimeException linkError) {
                    soundLink.onLinkError(linkError);
                } finally {
                    // Counting down the latch of the pending ExchangeState and of each one still
                    // queued releases any thread waiting on them, whether the loop stopped, was
                    // interrupted or failed; queued items are left in the outbox.
                    ExchangeState exchangeState = soundLink.pendingMove;
                    if (exchangeState != null) {
                        exchangeState.doneLatch.countDown();
                    }
                    for (Object queued : soundLink.outbox) {
                        if (queued instanceof ExchangeState) {
                            ((ExchangeState) queued).doneLatch.countDown();
                        }
                    }
                }
                return;
            case 17:
                SoundPairer soundPairer = (SoundPairer) this.target;
                try (GgWave wave = GgWave.create(64, true)) {
                    boolean loopback = soundPairer.playing;
                    // Unless playing is set, a recording pairer first reports progress and waits
                    // up to 10 seconds for a message from the other side; if one arrives this side
                    // answers, otherwise it starts the exchange itself.
                    if (!loopback && soundPairer.recording) {
                        soundPairer.host.onProgress(1, 0, 0);
                        Layout2 reply = (Layout2) soundPairer.messageQueue.poll(10000L, TimeUnit.MILLISECONDS);
                        if (reply != null) {
                            // The polled reply is put back into messageQueue rather than consumed
                            // here.
                            soundPairer.messageQueue.add(reply);
                        } else {
                            loopback = true;
                        }
                    }
                    if (loopback) {
                        WaveSettings session = soundPairer.wave;
                        ((SoundPairingActivity) session.activity).soundInitiator = true;
                        Context context = (Context) session.context;
                        String contactId = ((SoundPairingActivity) session.activity).address;
                        // A missing acknowledgement is only logged; the flow still goes on to
                        // receive the answer.
                        if (!soundPairer.sendAndAwaitAck(wave, WispUtils.decodeWispText(SmsFacade.getStore(context).createSetupCode(contactId, false)), false)) {
                            Log.d("WispSoundPairing", "INIT not confirmed; listening for their answer anyway");
                        }
                        ChatSession answer = soundPairer.receive(wave);
                        // A null answer ends pairing through stop(null), with no exception.
                        if (answer == null) {
                            soundPairer.stop(null);
                        } else {
                            WaveSettings answerSession = soundPairer.wave;
                            String text = WispUtils.encodeWispText((byte[]) answer.payload);
                            Context answerContext = (Context) answerSession.context;
                            String answerContactId = ((SoundPairingActivity) answerSession.activity).address;
                            SecureMessenger messenger = SmsFacade.getStore(answerContext);
                            // Text whose prefix is WISP followed by a single digit other than 1,
                            // or by two or more digits, is rejected with CodedException(11) before
                            // it is decoded.
                            if (text != null && text.matches("WISP[02-9]:.*|WISP\\d{2,}:.*")) {
                                throw new CodedException(11);
                            }
                            byte[] bytes = WispUtils.decodeWispText(text);
                            // checkVersionByte expects a different byte on each side: 3 for the
                            // answer here, and 2 for the initial message on the answering side.
                            SecureMessenger.checkVersionByte(bytes, (byte) 3);
                            messenger.finishSetup(answerContactId, bytes, false, false);
                            // The activity is only notified while sending is still set, and this
                            // side always reports true.
                            if (soundPairer.sending) {
                                HostTask host = soundPairer.host;
                                SoundPairingActivity activity = (SoundPairingActivity) host.host;
                                Context applicationContext = activity.getApplicationContext();
                                activity.executor.execute(new ActivityRunnable(host, applicationContext, true, 8));
                            }
                            // sendRepeatedly runs last, only after finishSetup has returned.
                            soundPairer.sendRepeatedly(wave, answer);
                        }
                    } else {
                        // Answering side: receives the initial message first, then sends the
                        // response built by respondToSetup.
                        ChatSession init = soundPairer.receive(wave);
                        if (init == null) {
                            soundPairer.stop(null);
                        } else {
                            WaveSettings session = soundPairer.wave;
                            String text = WispUtils.encodeWispText((byte[]) init.payload);
                            Context context = (Context) session.context;
                            String contactId = ((SoundPairingActivity) session.activity).address;
                            SecureMessenger messenger = SmsFacade.getStore(context);
                            if (text != null && text.matches("WISP[02-9]:.*|WISP\\d{2,}:.*")) {
                                throw new CodedException(11);
                            }
                            byte[] bytes = WispUtils.decodeWispText(text);
                            SecureMessenger.checkVersionByte(bytes, (byte) 2);
                            // The response bytes go through encodeWispText and back through
                            // decodeWispText before sending, and whether they are acknowledged
                            // becomes the confirmed flag passed to the activity.
                            boolean confirmed = soundPairer.sendAndAwaitAck(wave,
                                    WispUtils.decodeWispText(WispUtils.encodeWispText(messenger.respondToSetup(contactId, bytes, false, false, false))), true);
                            if (soundPairer.sending) {
                                HostTask host = soundPairer.host;
                                SoundPairingActivity activity = (SoundPairingActivity) host.host;
                                Context applicationContext = activity.getApplicationContext();
                                activity.executor.execute(new ActivityRunnable(host, applicationContext, confirmed, 8));
                            }
                        }
                    }
                } catch (CodedException codedException) {
                    // A CodedException is handed to stop; any other runtime failure is logged and
                    // stop gets null, while an interruption calls neither.
                    soundPairer.stop(codedException);
                } catch (InterruptedException interrupted) {
                    // Interrupted: give up silently.
                } catch (RuntimeException pairingError) {
                    Log.w("WispSoundPairing", "pairing by sound failed", pairingError);
                    soundPairer.stop(null);
                } finally {
                    // sending is cleared on every exit path, including errors and interruption.
                    soundPairer.sending = false;
                }
                return;
            case 23:
                View view = (View) this.target;
                // Flag 1 is InputMethodManager.SHOW_IMPLICIT, which asks for the keyboard without
                // the user having requested it explicitly.
                ContextCompat.getSystemService(view.getContext(), InputMethodManager.class).showSoftInput(view, 1);
                return;
            case 24:
                ((boolean[]) this.target)[0] = true;
                return;
            case 25:
                SongPlayer2 player = (SongPlayer2) this.target;
                Iterator listenerIterator = player.listeners.iterator();
                while (listenerIterator.hasNext()) {
                    ((OnFinishListener) listenerIterator.next()).onFinished();
                }
                return;
        }
    }
}
