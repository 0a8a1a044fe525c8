/*
 * Serves the thread screen, with one object for each kind. onProgress tracks voice playback and
 * onActivityResult handles permission and activity results. reloadThread runs exchange or setup
 * work that may throw CodedException, and subscribe passes work to the activity's runWithSession.
 * Kind chooses the branch in onActivityResult and reloadThread; onProgress and subscribe ignore
 * it.
 */
package nl.norlavo.wisp.ui;

import android.os.SystemClock;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.messaging.ContactNames;
import app.features.SmsFacade;
import app.session.CodedException;
import app.session.SecureMessenger;

import java.util.function.Function;

/**
 * Callbacks of the thread screen: voice playback progress, activity and permission results, and thread actions that run off the
 * main thread.
 */
public final class ThreadCallbacks implements ProgressListener, ActivityResultCallback, FunctionReceiver {
    public final ThreadActivity activity;

    public final int kind;

    public ThreadCallbacks(ThreadActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onProgress(long elapsedMs, long totalMs) {
        ThreadActivity host = activity;

        // An elapsedMs of -2 turns off the recorder's playing state before the adapter is touched;
        // a totalMs of -2 turns it on afterwards.
        if (elapsedMs == -2L && host.voiceRecorder != null) {
            host.voiceRecorder.setPlaying(false);
        }

        // totalMs serves as the active voice id. When it changes, every row is rebound with the
        // playback payload and the start time is reset to now; repeated calls with the same id
        // rebind nothing.
        if (totalMs != host.messageAdapter.activeVoiceId) {
            host.messageAdapter.activeVoiceId = totalMs;
            host.messageAdapter.playbackPosition = SystemClock.uptimeMillis();

            int position = host.messageAdapter.getItemCount();

            host.messageAdapter.notifyItemRangeChanged(0, position, ChatAdapter.PLAYBACK_PAYLOAD);
        }

        if (totalMs == -2L && host.voiceRecorder != null) {
            host.voiceRecorder.setPlaying(true);
        }
    }

    @Override
    public void onActivityResult(Object result) {
        switch (kind) {
            case 6: {
                Boolean granted = (Boolean) result;
                ThreadActivity host = activity;

                if (granted) {
                    host.backgroundExecutor.execute(new ThreadActionTask(host, host.address, 1));
                }
                return;
            }

            case 5: {
                Boolean granted = (Boolean) result;

                ThreadActivity host = activity;

                if (granted) {
                    // The pending action runs only on a grant and is cleared either way, so a
                    // later grant cannot run a stale action.
                    Runnable next = host.pendingAction;

                    if (next != null) {
                        next.run();
                    }
                }

                host.pendingAction = null;

                return;
            }

            case 4: {
                android.net.Uri uri = null;

                ActivityResult outcome = (ActivityResult) result;
                ThreadActivity host = activity;
                android.content.Intent data = outcome.getData();

                if (data != null) {
                    uri = data.getData();
                }

                // Both RESULT_OK and a data URI are needed; a cancelled result, or one without
                // data, does nothing.
                if (outcome.getResultCode() == android.app.Activity.RESULT_OK && uri != null) {
                    host.backgroundExecutor.execute(new UiActionRunnable(host, 9, uri));
                }

                return;
            }

            default: {
                ActivityResult result1 = (ActivityResult) result;

                // The name cache is emptied before reloading, so names are not served from entries
                // cached before this result.
                ContactNames.nameCache.clear();

                activity.loadMessages();

                return;
            }
        }
    }

    public void reloadThread() throws CodedException {
        switch (kind) {
            case 1: {
                ThreadActivity activity = this.activity;
                // Kinds 1 and 2 do the same thing; a CodedException from continueExchange reaches
                // the caller.
                SmsFacade.continueExchange(activity, activity.address);

                return;
            }

            case 2: {
                ThreadActivity activity = this.activity;
                SmsFacade.continueExchange(activity, activity.address);

                return;
            }

            default: {
                ThreadActivity activity = this.activity;

                String address = activity.address;
                final SecureMessenger registry = SmsFacade.getStore(activity);

                // The setup is accepted with false. A kind 0 task then runs on the UI thread with
                // the contact name, or with the address when no name is known.
                registry.acceptSetup(address, false);

                String display = activity.contactName == null ? activity.address : activity.contactName;

                activity.runOnUiThread(new ThreadActionTask(activity, display, 0));

                return;
            }
        }
    }

    @Override
    public void subscribe(Function work) {
        activity.runWithSession(work);
    }
}
