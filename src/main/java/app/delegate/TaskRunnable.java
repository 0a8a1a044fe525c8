package app.delegate;

import android.content.Context;
import android.graphics.Typeface;
import android.hardware.camera2.CameraDevice;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.activity.r_2;
import androidx.emoji2.emojipicker.EmojiView;
import androidx.emoji2.text.s_2;
import androidx.lifecycle.f0_2;
import androidx.lifecycle.u_2;

import app.features.MessageStore;
import app.features.SmsFacade;
import app.math.BackupKeyStore;
import app.math.Codec;
import app.media.OnFinishListener;
import app.media.SongPlayer2;
import app.runner.ExchangeState;
import app.runner.Layout2;
import app.runner.SoundLink;
import app.runner.SoundPairer;
import app.session.CodedException;
import app.session.SecureMessenger;
import app.util.GlRendererController;

import callbacks.UiCallback;

import capture.ChatLoadCallback;
import capture.ChatPageCallback;

import checks.ParamChecks;

import com.google.android.material.carousel.CarouselLayoutManager;

import compat.ColorUtils;

import device.ActionKind;
import device.CameraController;
import device.CloseScheduler;
import device.ReopenPolicy;
import device.ReopenScheduler;
import device.ScheduledReopen;

import effects.CameraCoordinator;
import effects.OutputMap;
import effects.OutputSurface;
import effects.SurfaceProcessor;

import fontproviders.FontLoaderHelper;

import fonts.FontResult;

import futures.Completer;
import futures.ParserContext;

import hosts.ActivityHost;

import java.nio.MappedByteBuffer;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import loading.Compressor;

import messages.ChatSession;

import nl.norlavo.wisp.nearby.GgWave;
import nl.norlavo.wisp.ui.ActivityRunnable;
import nl.norlavo.wisp.ui.SoundPairingActivity;
import nl.norlavo.wisp.ui.SoundPillController;
import nl.norlavo.wisp.ui.StateUpdateTask;

import pairing.SessionKey;

import support.Logger2;

import typefaces.TypefaceBuilder;

/**
 * One runnable type covers many posted tasks. Kind selects the branch, and target must be of the
 * type that branch casts to.
 */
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
            case 0:
                ((MessageStore) ((DispatchingCallback) this.target).target).getClass();
                return;
            case 1:
                ((GameEvent) this.target).dispatch();
                return;
            case 2:
                androidx.activity.k_2 activityHolder = (androidx.activity.k_2) this.target;
                ParamChecks.checkParameter(activityHolder, "this$0");
                Runnable runnable = activityHolder.M;
                if (runnable != null) {
                    runnable.run();
                    // The stored runnable is cleared only after it returns, so if it throws it
                    // stays set.
                    activityHolder.M = null;
                    return;
                }
                return;
            case 3:
                r_2.a((r_2) this.target);
                return;
            case 4:
                s_2 loader = (s_2) this.target;
                synchronized (loader.d) {
                    if (loader.h == null) {
                        return;
                    }
                }
                // Any failure below, including a non-zero result code, reaches the catch. There
                // the failure callback runs instead of the success callback.
                try {
                    FontResult fontResult = loader.c();
                    int resultCode = fontResult.resultCode;
                    if (resultCode == 2) {
                        synchronized (loader.d) {
                        }
                    }
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    BackupPayload repo;
                    try {
                        // The nested finally blocks end the two trace sections in reverse order on
                        // every path, including the throw.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        FontLoaderHelper helper = loader.c;
                        Context context = loader.a;
                        helper.getClass();
                        Typeface typeface = TypefaceBuilder.create(context, new FontResult[]{fontResult}, 0);
                        MappedByteBuffer buffer = Logger2.mapFile(loader.a, fontResult.uri);
                        // A missing mapped file or a missing typeface are both treated as
                        // failures.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            repo = new BackupPayload(typeface, BackupKeyStore.parse(buffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    // The callback is read and invoked under the same lock as the early check
                    // above. A callback cleared in between is then skipped.
                    synchronized (loader.d) {
                        Compressor compressor = loader.h;
                        if (compressor != null) {
                            compressor.onLoaded(repo);
                        }
                    }
                    loader.b();
                    return;
                } catch (Throwable failure) {
                    synchronized (loader.d) {
                        Compressor compressor2 = loader.h;
                        if (compressor2 != null) {
                            compressor2.onFailed(failure);
                        }
                    }
                    loader.b();
                    return;
                }
            case 5:
                f0_2 processOwner = (f0_2) this.target;
                u_2 registry = processOwner.Q;
                int resumedCount = processOwner.M;
                // ON_PAUSE goes out when the count is zero, and the flag it sets is required
                // below. ON_STOP therefore never goes out unless that flag is already true.
                if (resumedCount == 0) {
                    processOwner.N = true;
                    registry.d(androidx.lifecycle.m_2.ON_PAUSE);
                }
                if (processOwner.L == 0 && processOwner.N) {
                    registry.d(androidx.lifecycle.m_2.ON_STOP);
                    processOwner.O = true;
                    return;
                }
                return;
            case 6:
                ReopenScheduler reopenScheduler = (ReopenScheduler) this.target;
                // The state is checked again at run time because it may have changed since this
                // task was scheduled. Any state other than 4 makes this a no-op.
                if (reopenScheduler.camera.state == 4) {
                    reopenScheduler.camera.tryOpen(false);
                    return;
                }
                return;
            case 7:
                CloseScheduler closeScheduler = (CloseScheduler) this.target;
                // Closes only if the camera is still in state 9 when the task runs.
                if (closeScheduler.camera.state == 9) {
                    closeScheduler.camera.closeNow();
                    return;
                }
                return;
            case 8:
                ((ParserContext) this.target).cancel(true);
                return;
            case 9:
                ImageView imageView = (ImageView) this.target;
                ParamChecks.checkParameter(imageView, "$headerIcon");
                imageView.sendAccessibilityEvent(128);
                return;
            case 10:
                EmojiView emojiView = (EmojiView) this.target;
                ParamChecks.checkParameter(emojiView, "$this_apply");
                emojiView.sendAccessibilityEvent(128);
                return;
            case 11:
                ((CarouselLayoutManager) this.target).r0();
                return;
            case 12:
                ((SecureMessenger) this.target).context.store.getClass();
                SmsFacade.notifyListeners();
                return;
            case 13:
                ((com.google.android.material.timepicker.e_2) this.target).e();
                return;
            case 14:
                ((ScheduledFuture) this.target).cancel(true);
                return;
            case 15:
                ((Completer) this.target).set(null);
                return;
            case 16:
                SoundLink soundLink = (SoundLink) this.target;
                // Each wait lasts 2500–4499 ms while active and 1500–3499 ms otherwise, since
                // nextInt(2000) yields 0–1999.
                Random secureRandom = new SecureRandom();
                try {
                    try (GgWave wave = GgWave.create(8, false);
                            GgWave fastWave = GgWave.create(64, false)) {
                        while (soundLink.running) {
                            float streamMaxVolume = (float) soundLink.audioManager.getStreamMaxVolume(3);
                            // Low volume means below 40% of the maximum for stream 3. With a
                            // maximum of 15 the threshold is 6.0, so volume 5 counts as low and 6
                            // does not.
                            boolean z = soundLink.audioManager.getStreamVolume(3) < streamMaxVolume * 0.4f ? true : false;
                            Boolean bool = soundLink.cachedFlag;
                            // The UI is told only when the flag first gets a value or changes, not
                            // on every loop.
                            if (bool == null || bool.booleanValue() != z) {
                                soundLink.cachedFlag = Boolean.valueOf(z);
                                UiCallback callback = soundLink.callback;
                                ((SoundPillController) callback.target).mainHandler.post(new StateUpdateTask(callback, z, 1));
                            }
                            if (soundLink.isActive()) {
                                delay = (long) (secureRandom.nextInt(2000) + 2500);
                            } else {
                                delay = (long) (secureRandom.nextInt(2000) + 1500);
                            }
                            // The poll can block for several seconds, so running is checked again
                            // before anything is played.
                            Object poll = soundLink.outbox.poll(delay, TimeUnit.MILLISECONDS);
                            if (!soundLink.running) {
                                break;
                            }
                            if (poll instanceof byte[]) {
                                soundLink.playSamples(wave.encode(soundLink.fastMode, (byte[]) poll));
                            } else if (poll instanceof ExchangeState) {
                                soundLink.transmitPending((ExchangeState) poll, wave, fastWave);
                            } else {
                                // With nothing queued, the announcement is played only once
                                // holdUntil has passed.
                                if (SystemClock.elapsedRealtime() >= soundLink.holdUntil) {
                                    soundLink.playSamples(wave.encode(soundLink.fastMode, soundLink.announcer.payloadAt(System.currentTimeMillis())));
                                }
                            }
                        }
                    }
                } catch (InterruptedException interrupted) {
                    // Interrupted while waiting: stop without reporting an error.
                } catch (RuntimeException linkError) {
                    soundLink.onLinkError(linkError);
                } finally {
                    // Counting down the pending exchange and every queued one means no thread
                    // waiting on a doneLatch stays blocked after the loop ends, whatever the
                    // reason.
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
                    boolean loopback = soundPairer.loopback;
                    if (!loopback && soundPairer.acknowledged) {
                        soundPairer.host.update(1, 0, 0);
                        // Waits up to 10 seconds for a reply. A reply is put back on the queue so
                        // receive() sees it; with no reply this side falls back to initiating.
                        Layout2 reply = (Layout2) soundPairer.messageQueue.poll(10000L, TimeUnit.MILLISECONDS);
                        if (reply != null) {
                            soundPairer.messageQueue.add(reply);
                        } else {
                            loopback = true;
                        }
                    }
                    if (loopback) {
                        SessionKey session = soundPairer.session;
                        ((SoundPairingActivity) session.activity).soundInitiator = true;
                        Context context = (Context) session.context;
                        String contactId = ((SoundPairingActivity) session.activity).contactId;
                        if (!soundPairer.sendConfirmed(wave, Codec.decode(SmsFacade.get(context).buildInitMessage(contactId, false)), false)) {
                            Log.d("WispSoundPairing", "INIT not confirmed; listening for their answer anyway");
                        }
                        ChatSession answer = soundPairer.receive(wave);
                        if (answer == null) {
                            soundPairer.stop(null);
                        } else {
                            SessionKey answerSession = soundPairer.session;
                            String text = Codec.encode((byte[]) answer.payload);
                            Context answerContext = (Context) answerSession.context;
                            String answerContactId = ((SoundPairingActivity) answerSession.activity).contactId;
                            SecureMessenger messenger = SmsFacade.get(answerContext);
                            // A text tagged with a version other than a single 1, such as WISP0,
                            // WISP2 or WISP12, is rejected with code 11 before it is decoded.
                            if (text != null && text.matches("WISP[02-9]:.*|WISP\\d{2,}:.*")) {
                                throw new CodedException(11);
                            }
                            byte[] bytes = Codec.decode(text);
                            // The answer path accepts only type byte 3; the init path below
                            // accepts only type byte 2.
                            SecureMessenger.requireType(bytes, (byte) 3);
                            messenger.acceptAnswer(answerContactId, bytes, false, false);
                            if (soundPairer.playing) {
                                UiCallback host = soundPairer.host;
                                SoundPairingActivity activity = (SoundPairingActivity) host.target;
                                Context applicationContext = activity.getApplicationContext();
                                activity.executor.execute(new ActivityRunnable(host, applicationContext, true, 8));
                            }
                            // The answer is resent even when the UI is not notified.
                            soundPairer.sendRepeatedly(wave, answer);
                        }
                    } else {
                        // This path waits for the other side's init and replies with an answer.
                        // The UI is told whether that answer was confirmed.
                        ChatSession init = soundPairer.receive(wave);
                        if (init == null) {
                            soundPairer.stop(null);
                        } else {
                            SessionKey session = soundPairer.session;
                            String text = Codec.encode((byte[]) init.payload);
                            Context context = (Context) session.context;
                            String contactId = ((SoundPairingActivity) session.activity).contactId;
                            SecureMessenger messenger = SmsFacade.get(context);
                            if (text != null && text.matches("WISP[02-9]:.*|WISP\\d{2,}:.*")) {
                                throw new CodedException(11);
                            }
                            byte[] bytes = Codec.decode(text);
                            SecureMessenger.requireType(bytes, (byte) 2);
                            boolean confirmed = soundPairer.sendConfirmed(wave,
                                    Codec.decode(Codec.encode(messenger.buildAnswer(contactId, bytes, false, false, false))), true);
                            if (soundPairer.playing) {
                                UiCallback host = soundPairer.host;
                                SoundPairingActivity activity = (SoundPairingActivity) host.target;
                                Context applicationContext = activity.getApplicationContext();
                                activity.executor.execute(new ActivityRunnable(host, applicationContext, confirmed, 8));
                            }
                        }
                    }
                } catch (CodedException codedException) {
                    soundPairer.stop(codedException);
                } catch (InterruptedException interrupted) {
                    // Interrupted: give up silently.
                } catch (RuntimeException pairingError) {
                    Log.w("WispSoundPairing", "pairing by sound failed", pairingError);
                    soundPairer.stop(null);
                } finally {
                    // playing is cleared on every exit, including the exceptions.
                    soundPairer.playing = false;
                }
                return;
            case 18:
                ((SurfaceProcessor) this.target).close();
                return;
            case 19:
                CameraCoordinator coordinator = (CameraCoordinator) this.target;
                // released is set before releaseIfIdle() so that the idle check sees it.
                coordinator.released = true;
                coordinator.releaseIfIdle();
                return;
            case 20:
                ActivityHost activityHost = (ActivityHost) this.target;
                OutputMap activityOutputs = (OutputMap) activityHost.outputs;
                // A null output map means there is nothing to release.
                if (activityOutputs != null) {
                    Iterator outputIterator = activityOutputs.values().iterator();
                    while (outputIterator.hasNext()) {
                        ((OutputSurface) outputIterator.next()).release();
                    }
                    return;
                }
                return;
            case 21:
                GlRendererController renderer = (GlRendererController) this.target;
                renderer.released = true;
                renderer.releaseIfIdle();
                return;
            case 22:
                ChatLoadCallback loadCallback = (ChatLoadCallback) this.target;
                OutputMap loadOutputs = (OutputMap) loadCallback.outputs;
                if (loadOutputs != null) {
                    Iterator loadIterator = loadOutputs.values().iterator();
                    while (loadIterator.hasNext()) {
                        ((OutputSurface) loadIterator.next()).release();
                    }
                    return;
                }
                return;
            case 23:
                View view = (View) this.target;
                ColorUtils.getService(view.getContext(), InputMethodManager.class).showSoftInput(view, 1);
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
            case 26:
                ((ChatPageCallback) this.target).release();
                return;
            case 27:
                CameraController camera = (CameraController) this.target;
                // Both flags are cleared before the state is examined, whichever branch follows.
                camera.openForConfig = false;
                camera.closeAfterConfig = false;
                camera.debugLog("OpenCameraConfigAndClose is done, state: ".concat(ActionKind.name(camera.state)), null);
                int stateOrdinal = ActionKind.ordinal(camera.state);
                if (stateOrdinal != 1) {
                    if (stateOrdinal == 4) {
                        // States 1 and 4 both finish the close, and both require that no sessions
                        // are still releasing.
                        BackupKeyStore.checkState(null, camera.releasingSessions.isEmpty());
                        camera.finishClose();
                        return;
                    } else if (stateOrdinal == 6) {
                        int errorCode = camera.errorCode;
                        // In state 6 a recorded error cancels pending reopens. With no error the
                        // open is retried.
                        if (errorCode != 0) {
                            camera.debugLog("OpenCameraConfigAndClose in error: ".concat(CameraController.errorName(errorCode)), null);
                            camera.reopenHandler.cancel();
                            return;
                        }
                        camera.tryOpen(false);
                        return;
                    } else {
                        camera.debugLog("OpenCameraConfigAndClose finished while in state: ".concat(ActionKind.name(camera.state)), null);
                        return;
                    }
                } else {
                    BackupKeyStore.checkState(null, camera.releasingSessions.isEmpty());
                    camera.finishClose();
                    return;
                }
            case 28:
                ((CameraDevice) this.target).close();
                return;
            default:
                ScheduledReopen scheduledReopen = (ScheduledReopen) this.target;
                // A cancelled reopen does nothing. Otherwise the camera must be in state 6 or 7
                // when this runs.
                if (!scheduledReopen.cancelled) {
                    BackupKeyStore.checkState(null, ((ReopenPolicy) scheduledReopen.owner).camera.state == 7
                            || ((ReopenPolicy) scheduledReopen.owner).camera.state == 6);
                    // shouldForceOpen() chooses between forceOpen(true) and tryOpen(true).
                    if (((ReopenPolicy) scheduledReopen.owner).shouldForceOpen()) {
                        ((ReopenPolicy) scheduledReopen.owner).camera.forceOpen(true);
                        return;
                    }
                    ((ReopenPolicy) scheduledReopen.owner).camera.tryOpen(true);
                    return;
                }
                return;
        }
    }
}
