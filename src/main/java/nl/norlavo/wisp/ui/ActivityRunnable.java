/*
 * Runs one of twelve actions chosen by kind, reading target, value and flag as different types in
 * each branch. Kinds 0 and 8 load data and hand it on through postToMain as kinds 1 and 9 of this
 * same class. Kinds 4 and 5 build QR frames or a deadline for the QR screen and post the result.
 * The others update screens, save a favourite, write the lock setting or answer the restore check.
 * Any kind outside 0..10 drives the camera torch and settles a future completer.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import androidx.camera.camera2.internal.TorchControl;
import androidx.camera.core.CameraControl;
import androidx.camera.core.TorchState;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.MutableLiveData;

import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.math.WispHandshake;
import app.math.WispUtils;
import app.music.FavoritesStore;
import app.features.ListStore;
import app.features.MessageStore;
import app.features.SmsFacade;
import nl.norlavo.wisp.R;
import app.session.CallbackHandler;
import app.session.ListRecord;
import app.session.SecureMessenger;
import app.session.TimedPayload;
import m.HostTask;
import app.synth.Song2;
import nl.norlavo.wisp.crypto.Base45;

public final class ActivityRunnable implements Runnable {
    /**
     * Picks the branch in run; every unmatched value, negative ones included, reaches the torch
     * branch.
     */
    public final int kind;

    public final boolean flag;

    public final Object target;

    public final Object value;

    public ActivityRunnable(Object target, Object value, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.flag = flag;
    }

    /**
     * Stores the same three fields as the other constructor; only the position of the boolean
     * differs, and kind always comes last.
     */
    public ActivityRunnable(Object target, boolean flag, Object value, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                ListActivity activity = (ListActivity) target;
                Context host = (Context) value;
                boolean checked = flag;

                // Gathers the id of every list stored for the activity's address; the set drops
                // repeated ids.
                HashSet ids = new HashSet<>();

                for (Object entry : ListStore.loadLists(host, activity.address)) {
                    ids.add(((app.list.codec.ListStore) entry).id);
                }

                // The loaded ids and the unchanged checked flag go back as kind 1.
                activity.postToMain(new ActivityRunnable(activity, checked, ids, 1));

                return;
            }

            case 1: {
                ListActivity activity = (ListActivity) target;
                boolean checked = flag;
                HashSet ids = (HashSet) value;

                // When unchecked, the selection is cleared to null rather than to an empty set.
                activity.selectedIds = checked ? ids : null;

                activity.soundPillController.listener = checked
                        ? activity.listeningPillState
                        : activity.lookingPillState;

                activity.soundPillController.state.active = true;

                // Capture begins here only when RECORD_AUDIO is already granted; otherwise the
                // permission launcher is started and no capture is begun in this branch.
                if (activity.soundPillController.context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    activity.soundPillController.beginCapture();
                } else {
                    activity.soundPillController.resultLauncher.launch(android.Manifest.permission.RECORD_AUDIO);
                }

                activity.refreshViews();

                return;
            }

            case 2: {
                MainActivity host = (MainActivity) target;
                boolean changed = flag;
                Context ctx = (Context) value;

                // The toast appears only when nothing changed, while the header is refreshed
                // either way.
                if (!changed) {
                    android.widget.Toast.makeText(ctx, R.string.mark_unread_none, android.widget.Toast.LENGTH_SHORT).show();
                }

                host.updateHeader();

                return;
            }

            case 3: {
                MusicActivity activity = (MusicActivity) target;
                boolean add = flag;
                Song2 song = (Song2) value;

                // Any exception from saving or toggling is shown in a toast, and the list refresh
                // below still runs.
                try {
                    if (add) {
                        MessageStore store = MessageStore.getInstance(activity);
                        byte[] bytes = song.toBytes();

                        // Holds the MessageStore instance's monitor during the add, so it cannot
                        // interleave with other blocks synchronized on the same instance.
                        synchronized (store) {
                            FavoritesStore.add(activity, song);
                        }
                    } else {
                        FavoritesStore.toggle(activity, song);
                    }
                } catch (Exception e) {
                    activity.postToMain(() -> android.widget.Toast.makeText(activity, R.string.music_like_failed,
                            android.widget.Toast.LENGTH_LONG).show());
                }

                activity.executor.execute(new MusicTask(activity, 1));

                return;
            }

            case 4: {
                QrExchangeActivity activity = (QrExchangeActivity) target;
                boolean chunked = flag;
                byte[] payload = (byte[]) value;

                final java.util.ArrayList frames = new java.util.ArrayList<>();

                if (chunked) {
                    // The id is the first two digest bytes as four uppercase hex digits; a digest
                    // starting 0x0A, 0xFF gives "0AFF".
                    byte[] digest = WispHandshake.sha256(payload);
                    final String id = String.format(java.util.Locale.ROOT, "%02X%02X", digest[0] & 0xFF, digest[1] & 0xFF);

                    int total = 4;
                    // Each chunk is ceil(length / 4) bytes: 10 bytes give chunkLen 3 and ranges
                    // 0-3, 3-6, 6-9, 9-10. With 2 bytes chunkLen is 1 and the last two ranges are
                    // 2-2, so clamping with min yields empty parts instead of out-of-range copies.
                    int chunkLen = (payload.length + total - 1) / total;
                    java.util.ArrayList<String> chunks = new java.util.ArrayList<>();

                    for (int i = 0; i < total; i++) {
                        int off = Math.min(payload.length, i * chunkLen);
                        int end = Math.min(payload.length, off + chunkLen);
                        byte[] part = Arrays.copyOfRange(payload, off, end);
                        // Index and total are joined with no separator, so the third chunk of id
                        // 0AFF starts "WISPM:0AFF34:"; with total fixed at 4 the index is always
                        // one digit.
                        chunks.add("WISPM:" + id + (i + 1) + total + ":" + Base45.encode(part));
                    }

                    for (String fr : chunks) {
                        frames.add(QrExchangeActivity.encodeQr(fr));
                    }
                } else {
                    // Without chunking, the whole payload becomes a single frame.
                    frames.add(QrExchangeActivity.encodeQr(WispUtils.encodeWispText(payload)));
                }

                activity.postToMain(new QrFrameRunnable(activity, frames, 1));

                return;
            }

            case 5: {
                QrExchangeActivity activity = (QrExchangeActivity) target;
                boolean chunked = flag;
                String secret = (String) value;

                final String address = activity.address;
                final SecureMessenger registry = SmsFacade.getStore(activity);
                final MessageStore store = registry.store;
                final java.lang.String canonical = registry.canonicalAddress(address);
                final CallbackHandler logger = registry.context.ninth;

                long deadline;

                long now = java.lang.System.currentTimeMillis();
                // Grace is one hour in milliseconds, cut to 15 minutes only in chunked mode
                // without a fresh session; a deadline of 0 means no qualifying record was found.
                long grace = 3600000L;

                if (chunked) {
                    if (registry.hasFreshSession(address)) {
                        // The deadline is the time of the type 2 record found within the last
                        // hour, plus one hour.
                        Long last = store.findRecordTime(2, now - 3600000L, canonical);

                        deadline = last == null ? 0L : last + grace;
                    } else {
                        grace = 900000L;

                        // Uses the first greeting of the last 15 minutes: one at now minus 10
                        // minutes gives a deadline 5 minutes ahead.
                        ArrayList<TimedPayload> recent = store.getGreetings(now - 900000L, canonical);

                        deadline = recent.isEmpty() ? 0L : recent.get(0).timestamp + grace;
                    }
                } else {
                    final long windowEnd = now - 3600000L;

                    ArrayList<TimedPayload> after = store.getGreetings(windowEnd, canonical);
                    Long earliest = store.findRecordTime(0, windowEnd, canonical);

                    // Both a greeting and a type 0 record after the window start must exist;
                    // otherwise the deadline is 0.
                    if (after.isEmpty() || earliest == null) {
                        deadline = 0L;
                    } else {
                        // Takes the earlier of the two and adds an hour: a greeting at now minus
                        // 40 minutes and a record at now minus 20 minutes give a deadline 20
                        // minutes ahead.
                        deadline = Math.min(after.get(0).timestamp, earliest.longValue()) + grace;
                    }
                }

                boolean needsSetup;

                if (chunked) {
                    String address1 = activity.address;
                    final SecureMessenger registry1 = SmsFacade.getStore(activity);
                    // Setup is needed only in chunked mode and only when the address has no fresh
                    // session; the store is fetched again for this check.
                    needsSetup = !registry1.hasFreshSession(address1);
                } else {
                    needsSetup = false;
                }

                activity.mainHandler.post(new QrTimestampUpdater(activity, secret, deadline, needsSetup));

                return;
            }

            case 6: {
                RestorePhraseActivity host = (RestorePhraseActivity) target;
                boolean correct = flag;
                java.util.ArrayList<String> words = (java.util.ArrayList<String>) value;

                // A correct phrase disables the submit button before the restore task is queued,
                // so the same words are not submitted again from that button.
                if (correct) {
                    host.submitButton.setEnabled(false);
                    host.executor.execute(new RestorePhraseTask2(host, words, 1));
                } else {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(host);

                    builder.setTitle(R.string.restore_other_title);
                    builder.setMessage(R.string.restore_other_body);
                    builder.setNegativeButton(R.string.restore_other_keep, null);
                    // Only the erase button has a listener, and it receives the words; keep has a
                    // null listener, so it just closes the dialog.
                    builder.setPositiveButton(R.string.restore_other_erase, new DialogClickListener2(host, 6, words));
                    builder.show();
                }

                return;
            }

            case 7: {
                SettingsActivity host = (SettingsActivity) target;
                boolean enabled = flag;
                MaterialSwitch toggle = (MaterialSwitch) value;

                // apply updates the stored preference in memory at once and writes it to disk in
                // the background.
                host.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE)
                        .edit().putBoolean("app_lock", enabled).apply();

                if (enabled) {
                    // Turning the lock on marks the app locked at once and resets the background
                    // timestamp to 0; turning it off leaves both fields as they are.
                    AppLockCallbacks.locked = true;
                    AppLockCallbacks.backgroundedAt = 0L;
                }

                if (enabled) {
                    Context app = host.getApplicationContext();
                    // The ActionRunnable runs on a new thread with the application context, and
                    // only when the lock is enabled.
                    new java.lang.Thread(new ActionRunnable(0, app)).start();
                }

                // unusedFlag is true only while setChecked runs, so any code that reads it during
                // that call can tell the change comes from here.
                host.unusedFlag = true;

                toggle.setChecked(enabled);

                host.unusedFlag = false;

                return;
            }

            case 8: {
                HostTask holder = (HostTask) target;
                Context context = (Context) value;
                boolean certain = flag;

                SoundPairingActivity host = (SoundPairingActivity) holder.host;

                // The status for the pairing address is fetched here and handed to kind 9 together
                // with the certain flag.
                ListRecord status = SmsFacade.getStatus(context, host.address);

                host.postToMain(new ActivityRunnable(holder, certain, status, 9));

                return;
            }

            case 9: {
                HostTask holder = (HostTask) target;
                boolean certain = flag;
                ListRecord status = (ListRecord) value;

                SoundPairingActivity host = (SoundPairingActivity) holder.host;

                // Once pairingState is 3, later results are ignored, so only the first result is
                // applied; the state is set to 3 below.
                if (host.pairingState == 3) {
                    return;
                }

                host.cancelSent = true;
                host.certain = certain;
                host.safetyNumber = status.description;

                host.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                host.pairingState = 3;

                host.setResult(Activity.RESULT_OK);

                // A flagged status closes the screen right away with RESULT_OK already set;
                // otherwise the screen stays open and redraws.
                if (status.flagged) {
                    host.finish();
                } else {
                    host.updateUi();
                }

                return;
            }

            case 10: {
                ThreadActivity activity = (ThreadActivity) target;
                boolean ok = flag;
                Context ctx = (Context) value;

                // Failure shows a toast; messages are reloaded in both cases.
                if (!ok) {
                    android.widget.Toast.makeText(ctx, R.string.block_failed, android.widget.Toast.LENGTH_LONG).show();
                }

                activity.loadMessages();

                return;
            }

            default: {
                final boolean enabled = flag;

                TorchControl control = (TorchControl) target;

                CallbackToFutureAdapter.Completer completer = (CallbackToFutureAdapter.Completer) value;

                int torchState = enabled ? TorchState.ON : TorchState.OFF;

                MutableLiveData livedata = control.mTorchState;

                // Without a flash unit, the completer fails and neither the torch nor the live
                // data changes.
                if (!control.mHasFlashUnit) {
                    if (completer != null) {
                        completer.setException(new IllegalStateException("No flash unit"));
                    }
                } else if (!control.mIsActive) {
                    // An inactive camera reports OFF and fails the request.
                    TorchControl.setLiveDataValue(livedata, TorchState.OFF);

                    if (completer != null) {
                        completer.setException(new CameraControl.OperationCanceledException("Camera is not active."));
                    }
                } else {
                    control.mTargetTorchEnabled = enabled;
                    control.mCamera2CameraControlImpl.enableTorchInternal(enabled);
                    TorchControl.setLiveDataValue(livedata, torchState);

                    // A request that is still pending is failed as superseded before this one
                    // takes its place; a null completer is stored too, leaving none pending.
                    if (control.mEnableTorchCompleter != null) {
                        control.mEnableTorchCompleter.setException(new CameraControl.OperationCanceledException("There is a new enableTorch being set"));
                    }
                    control.mEnableTorchCompleter = completer;
                }

                return;
            }
        }
    }
}
