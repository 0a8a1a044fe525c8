/*
 * Drives the identity screens: creating an identity, showing and verifying the recovery phrase,
 * the identity summary, and the one-day wait before the phrase can be shown again. Most tests
 * build the phone with phoneWithIdentity, which stores the fixed SEED, so phrase() can work out
 * the exact 24 words the screens must show or accept. Screens open through Screens.start, and
 * close() after each test ends them and waits for their workers, so no background work reaches the
 * next test. next() polls until an activity start is recorded and then takes it.
 */
package nl.norlavo.wisp.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import androidx.appcompat.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import java.time.Duration;
import app.math.Fingerprint;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.WispUtils;
import app.math.BackupKeyStore;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.crypto.IdentityStore;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.ui.IdentityActivity;
import nl.norlavo.wisp.ui.IdentitySetupActivity;
import nl.norlavo.wisp.ui.MainActivity;
import nl.norlavo.wisp.ui.RecoveryPhraseActivity;
import nl.norlavo.wisp.ui.VerifyPhraseActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdentityTest {

    /**
     * Fixed 32-byte seed, byte i = i*7+1 (1, 8, 15, ...), so the phrase and the public key are the
     * same on every run.
     */
    static final byte[] SEED = new byte[32];
    static {
        for (int i = 0; i < 32; i++) SEED[i] = (byte) (i * 7 + 1);
    }

    /** A phone with a secure screen lock and an identity made from SEED. */
    static Application phoneWithIdentity(boolean confirmed) throws Exception {
        Application app = Host.start();
        // The device is marked as having a secure screen lock before the seed is stored.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        IdentityStore.storeSeed(app, SEED);
        // created_at is a fixed time whose year the identity screen test looks for in the shown
        // date; phrase_confirmed decides whether the warning card is shown (false) or hidden
        // (true).
        app.getSharedPreferences("identity", 0).edit()
                .putLong("created_at", 1_700_000_000_000L).putBoolean("phrase_confirmed", confirmed).apply();
        return app;
    }

    static List<String> phrase() {
        // A copy of SEED is passed, so whatever toMnemonic does with its argument, SEED stays the
        // same for later calls.
        return WispUtils.getBip39Instance().toMnemonic(SEED.clone());
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Screens.start(type, intent).get();
    }

    static Intent next(Activity activity) {
        // Starts are recorded only after the screen's work reaches them, so this waits for one
        // before taking it off the queue.
        Host.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Collects the text of every TextView depth-first, descending into nested groups, in layout
     * order.
     */
    static void texts(View view, List<String> out) {
        if (view instanceof TextView text) out.add(text.getText().toString());
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
    }

    @After
    public void close() {
        Screens.close();
    }

    @Test
    public void createMakesAnIdentityAndOpensItsPhrase() {
        Application app = Host.start();
        IdentitySetupActivity setup = start(IdentitySetupActivity.class, new Intent(app, IdentitySetupActivity.class));
        setup.findViewById(R.id.create).performClick();
        Intent phrase = next(setup);
        assertEquals(RecoveryPhraseActivity.class.getName(), phrase.getComponent().getClassName());
        // confirm_after true means the phrase screen leads on to verification after a new identity
        // is made.
        assertTrue(phrase.getBooleanExtra("confirm_after", false));
        assertTrue(BackupKeyStore.hasIdentity(app));
        assertTrue(app.getSharedPreferences("identity", 0).getLong("created_at", 0) > 0);
        assertNotNull(BackupKeyStore.loadIdentity(app).publicKey);
    }

    @Test
    public void backUpNowShowsTheTwentyFourWordsThenAsksForThree() throws Exception {
        Application app = phoneWithIdentity(false);
        IdentityActivity identity = start(IdentityActivity.class, new Intent(app, IdentityActivity.class));
        identity.findViewById(R.id.back_up_now).performClick();
        // The phrase is only shown after a biometric check; showing() returns the prompt that is
        // up, and succeed() completes it.
        BiometricPrompt.showing().succeed();
        Intent intent = next(identity);
        // Robolectric records a started intent without opening it, so the phrase screen is started
        // by hand from that intent.
        RecoveryPhraseActivity screen = start(RecoveryPhraseActivity.class, intent);
        View done = screen.findViewById(R.id.done);
        // done is not enabled at once; the grid is read only after it is.
        Host.until(done::isEnabled);
        List<String> shown = new ArrayList<>();
        texts(screen.findViewById(R.id.word_grid), shown);
        for (String word : phrase()) assertTrue(word, shown.contains(word));
        // The slots are numbered as well, and "24" shows that the last slot is there.
        assertTrue(shown.contains("24"));
        done.performClick();
        assertEquals(VerifyPhraseActivity.class.getName(), next(screen).getComponent().getClassName());
        // Pressing done moves on to verification and closes the phrase screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void verifyAcceptsOnlyTheRightThreeWords() throws Exception {
        Application app = phoneWithIdentity(false);
        VerifyPhraseActivity verify = start(VerifyPhraseActivity.class, new Intent(app, VerifyPhraseActivity.class));
        View confirm = verify.findViewById(R.id.confirm);
        Host.until(confirm::isEnabled);
        List<String> words = phrase();
        // All three asked-for fields get the right word first; then the second is replaced by a
        // word sure to differ ("zoo", or "abandon" when "zoo" is the right word).
        for (int i = 0; i < 3; i++) verify.wordInputs[i].setText(words.get(verify.wordIndexes[i]));
        verify.wordInputs[1].setText("zoo".equals(words.get(verify.wordIndexes[1])) ? "abandon" : "zoo");
        confirm.performClick();
        // Only the field with the wrong word gets an error, and the phrase stays unconfirmed.
        assertNotNull(verify.wordLayouts[1].getError());
        assertNull(verify.wordLayouts[0].getError());
        assertFalse(app.getSharedPreferences("identity", 0).getBoolean("phrase_confirmed", false));
        // On the retry, surrounding spaces and upper case are still accepted as the right word.
        verify.wordInputs[1].setText(" " + words.get(verify.wordIndexes[1]).toUpperCase() + " ");
        confirm.performClick();
        assertTrue(app.getSharedPreferences("identity", 0).getBoolean("phrase_confirmed", false));
        assertEquals(MainActivity.class.getName(), next(verify).getComponent().getClassName());
    }

    @Test
    public void identityScreenShowsFingerprintDateAndWarning() throws Exception {
        Application app = phoneWithIdentity(false);
        IdentityActivity identity = start(IdentityActivity.class, new Intent(app, IdentityActivity.class));
        String expected = Fingerprint.reflowFingerprint(Fingerprint.fingerprint(BackupKeyStore.loadIdentity(app).publicKey));
        // The fingerprint is filled in later, so this polls until it equals the reflowed
        // fingerprint of the stored public key.
        Host.until(() -> expected.equals(identity.fingerprintView.getText().toString()));
        assertEquals(View.VISIBLE, identity.warningCard.getVisibility());
        assertEquals(View.VISIBLE, identity.createdView.getVisibility());
        assertTrue(identity.createdView.getText().toString().contains("2023"));
    }

    @Test
    public void phraseAgainWaitsADayThenShowsWithANotice() throws Exception {
        Application app = phoneWithIdentity(true);
        // Posting notifications needs this permission; without it the notice checked below could
        // not be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        IdentityActivity identity = start(IdentityActivity.class, new Intent(app, IdentityActivity.class));
        assertEquals(View.GONE, identity.warningCard.getVisibility());
        // With the phrase already confirmed, showing it again asks for confirmation in a dialog,
        // then for the biometric check.
        identity.showPhraseButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BiometricPrompt.showing().succeed();
        Host.until(() -> identity.phraseStatusView.getVisibility() == View.VISIBLE);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.notify_phrase_requested_title),
                shadowOf(notifications).getNotification(24301).extras.getString(Notification.EXTRA_TITLE));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The alarm is set for the stored "elapsed" time plus 86_400_000 ms, one day.
        assertEquals(app.getSharedPreferences("wisp_phrase", 0).getLong("elapsed", -1) + 86_400_000L, alarm.getTriggerAtMs());
        // Before the day is over, another tap only refreshes the screen.
        identity.showPhraseButton.performClick();
        // During the wait, a tap raises no prompt and opens no screen.
        assertNull(BiometricPrompt.showing());
        assertNull(shadowOf(identity).peekNextStartedActivity());

        // The clock moves on by 24 h 1 min, past the alarm's time, and the scheduled alarm is then
        // fired explicitly.
        ShadowSystemClock.advanceBy(Duration.ofHours(24).plusMinutes(1));
        shadowOf(alarms).fireAlarm(alarm);
        Host.until(() -> app.getString(R.string.notify_phrase_ready_title).equals(
                shadowOf(notifications).getNotification(24301).extras.getString(Notification.EXTRA_TITLE)));
        identity.showPhraseButton.performClick();
        BiometricPrompt.showing().succeed();
        Intent phrase = next(identity);
        assertEquals(RecoveryPhraseActivity.class.getName(), phrase.getComponent().getClassName());
        // Viewing the phrase again does not lead on to verification.
        assertFalse(phrase.getBooleanExtra("confirm_after", true));
    }

    @Test
    public void cancellingThePhraseRequestDropsIt() throws Exception {
        Application app = phoneWithIdentity(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        IdentityActivity identity = start(IdentityActivity.class, new Intent(app, IdentityActivity.class));
        identity.showPhraseButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BiometricPrompt.showing().succeed();
        // The cancel button appears once the request is stored, so the test waits for it.
        Host.until(() -> identity.cancelPhraseButton.getVisibility() == View.VISIBLE);
        identity.cancelPhraseButton.performClick();
        // Cancelling clears the status line, the stored "elapsed" time, the alarm and the notice.
        assertEquals(View.GONE, identity.phraseStatusView.getVisibility());
        assertFalse(app.getSharedPreferences("wisp_phrase", 0).contains("elapsed"));
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(24301));
    }
}
