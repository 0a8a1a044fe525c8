/*
 * Runs one of six identity-screen actions, chosen by the mode given at construction. They open the
 * restore screen, record a phrase request with a 24-hour alarm and notification, load the identity
 * and show its fingerprint, open the recovery phrase, show the locked state, or clear the phrase
 * and reopen it. Mode 2 reports back through postToMain: a UiTask on success, or a mode-4
 * IdentityAction on failure.
 */
package nl.norlavo.wisp.ui;

import app.messaging.NotificationHelper;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateUtils;

import app.math.BackupKeyStore;
import app.math.Fingerprint;
import app.math.Identity;
import nl.norlavo.wisp.R;

public final class IdentityAction implements Runnable {

    public final int mode;

    public final IdentityActivity activity;

    public IdentityAction(IdentityActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        IdentityActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                activity.startActivity(new Intent(activity, RestorePhraseActivity.class));
                break;
            }
            case 1: {
                // Holding the WispUtils class lock keeps the stored request, the alarm and the
                // notification from interleaving with other code synchronized on that class.
                synchronized (WispUtils.class) {
                    // remember when the request was made, so the wait survives until this boot ends
                    long elapsed = SystemClock.elapsedRealtime();
                    // BOOT_COUNT falls back to -1 when the setting cannot be read.
                    int boot = Settings.Global.getInt(activity.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
                    activity.getApplicationContext().getSharedPreferences("wisp_phrase", Context.MODE_PRIVATE).edit().putLong("elapsed", elapsed).putInt("boot", boot).apply();
                    AlarmManager mgr = activity.getSystemService(AlarmManager.class);
                    if (mgr != null) {
                        Intent pi = new Intent(activity, PhraseRequests.ReadyReceiver.class);
                        PendingIntent alarm = PendingIntent.getBroadcast(activity, 0, pi, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        // The alarm fires 86,400,000 ms (24 h) after the stored elapsed time, and
                        // may wake the device even when idle. Request code 0 with the same intent
                        // yields a matching PendingIntent, so a new request replaces any earlier
                        // pending alarm.
                        mgr.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsed + 24 * 60 * 60 * 1000L, alarm);
                    }
                    String title = activity.getString(R.string.notify_phrase_requested_title);
                    // The shown time is wall-clock now plus what remains of the 24 hours; with 5
                    // ms spent since the stored time it is now + 86,399,995 ms, and max keeps it
                    // from going below now.
                    String time = DateUtils.formatDateTime(activity, System.currentTimeMillis() + Math.max(0L, 24 * 60 * 60 * 1000L - (SystemClock.elapsedRealtime() - elapsed)), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
                    String body = activity.getString(R.string.notify_phrase_requested_body, time);
                    Intent open = new Intent(activity, IdentityActivity.class);
                    NotificationHelper.showSecurityIntentNotification(activity, title, body, open);
                }
                // This runs after the lock is released, so refreshing the views does not hold it.
                activity.updatePhraseViews();
                break;
            }
            case 2: {
                try {
                    Identity wallet = BackupKeyStore.loadIdentity(activity.getApplicationContext());
                    // The fingerprint text is computed once and then kept on the loaded identity
                    // for later reads.
                    if (wallet.cachedText == null)
                        wallet.cachedText = Fingerprint.fingerprint(wallet.publicKey);
                    String fp = Fingerprint.reflowFingerprint(wallet.cachedText);
                    activity.postToMain(new UiTask(activity, 4, fp));
                } catch (Exception e) {
                    // Any failure while loading or fingerprinting shows the locked state instead,
                    // posted the same way.
                    activity.postToMain(new IdentityAction(activity, 4));
                }
                break;
            }
            case 3: {
                // Until the phrase is confirmed the recovery screen opens with true, and
                // afterwards with false.
                boolean confirmed = activity.getSharedPreferences("identity", Context.MODE_PRIVATE).getBoolean("phrase_confirmed", false);
                Intent phrase = RecoveryPhraseActivity.newIntent(activity, !confirmed);
                activity.startActivity(phrase);
                break;
            }
            case 4: {
                activity.fingerprintView.setTextSize(16.0F);
                activity.fingerprintView.setText(R.string.identity_locked);
                activity.showPhraseButton.setEnabled(false);
                break;
            }
            // Mode 5, every mode above it and any negative mode take this path.
            default: {
                WispUtils.clearPhrase(activity);
                activity.updatePhraseViews();
                Intent show = RecoveryPhraseActivity.newIntent(activity, false);
                activity.startActivity(show);
                break;
            }
        }
    }
}
