/*
 * Covers the settings rows that start other screens or open dialogs, the status rows refreshed on
 * resume, and per-SIM limits and stats. The click helper clears the shadow's started-activity
 * queue before each click, so the intent it returns is the one that row started. The resume test
 * stops the screen, changes state behind it and restarts it. One of those changes is a bumped
 * SettingsRegistry.revision, which makes the screen finish and start a fresh copy. The two-SIM
 * test shadows a dual-modem phone with two active subscriptions and checks that limits and the red
 * over-limit mark apply per SIM.
 */
package nl.norlavo.wisp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.WispUtils;
import app.messaging.SettingsRegistry;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.main.Ui;
import nl.norlavo.wisp.ui.BackupActivity;
import nl.norlavo.wisp.ui.CombineActivity;
import nl.norlavo.wisp.ui.DefaultSmsHelpActivity;
import nl.norlavo.wisp.ui.IntroDialogFragment;
import nl.norlavo.wisp.ui.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** Settings rows that open something, the refresh on resume, and the stats with two SIMs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRowsTest {

    /**
     * Returns null when the click starts nothing, because the queue was emptied first.
     */
    static Intent click(SettingsActivity settings, int id) {
        shadowOf(settings).clearNextStartedActivities();
        settings.findViewById(id).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    @After
    public void close() {
        Screens.close();
    }

    @Test
    public void linksAndDialogsOpenWhatTheyName() throws Exception {
        Application app = Host.start();
        SettingsActivity settings = SettingsTest.open();
        // Each outward row is checked only by the intent it starts: a web address, a mail draft
        // with a subject and system info in the body, a view action, or the system wireless
        // settings.
        assertEquals("https://wisp.example/faq.html", click(settings, R.id.faq).getDataString());
        Intent mail = click(settings, R.id.report_problem);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:bugs@wisp.example?subject="));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android "));
        assertEquals(Intent.ACTION_VIEW, click(settings, R.id.donate).getAction());
        assertEquals("android.settings.WIRELESS_SETTINGS", click(settings, R.id.two_sims).getAction());
        assertEquals(BackupActivity.class.getName(), click(settings, R.id.backups).getComponent().getClassName());
        assertEquals(CombineActivity.class.getName(), click(settings, R.id.combine_what_for).getComponent().getClassName());
        assertEquals(DefaultSmsHelpActivity.class.getName(), click(settings, R.id.default_sms).getComponent().getClassName());

        // Picking an entry in the license list opens a second alert; assertNotSame shows it is a
        // new dialog rather than the list changing in place.
        settings.findViewById(R.id.licenses).performClick();
        AlertDialog licenses = SettingsTest.lastAlert();
        assertTrue(Ui.texts(licenses.getWindow().getDecorView()).contains(app.getString(R.string.licenses_title)));
        licenses.getListView().performItemClick(null, 0, 0);
        AlertDialog license = SettingsTest.lastAlert();
        assertNotSame(licenses, license);
        assertTrue(license.isShowing());

        settings.findViewById(R.id.privacy).performClick();
        // The privacy policy is checked as rendered text: long enough to hold real content, with
        // no leftover markdown headings or HTML bold tags.
        String policy = String.join("\n", Ui.texts(SettingsTest.lastAlert().getWindow().getDecorView()));
        assertTrue(policy, policy.length() > 200);
        assertTrue(policy, !policy.contains("# ") && !policy.contains("<b>"));

        // The intro opens as a dialog fragment tagged intro, not as an activity.
        settings.findViewById(R.id.intro).performClick();
        assertTrue(settings.getSupportFragmentManager().findFragmentByTag("intro") instanceof IntroDialogFragment);
    }

    @Test
    public void resumeRefreshesTheStatusRowsAndRebuildsAfterARestore() throws Exception {
        Application app = Host.start();
        ActivityController<SettingsActivity> controller = Screens.start(SettingsActivity.class);
        SettingsActivity settings = controller.get();
        // Before the app holds the SMS role, the status row reads not yet and the not-spam row is
        // hidden.
        assertEquals(app.getString(R.string.help_status_not_yet),
                ((TextView) settings.findViewById(R.id.default_sms_status)).getText().toString());
        assertEquals(View.GONE, settings.findViewById(R.id.not_spam).getVisibility());
        controller.pause().stop();

        // All three changes happen while the screen is stopped, so only the refresh on resume can
        // make them appear.
        SmsRole.hold(app);
        app.getSharedPreferences("wisp_spam", 0).edit().putStringSet("not_spam", java.util.Set.of("+31611122233")).commit();
        app.getSharedPreferences("wisp_backup", 0).edit().putLong("last_backup", System.currentTimeMillis()).commit();
        controller.restart().resume();
        assertEquals(app.getString(R.string.help_status_done),
                ((TextView) settings.findViewById(R.id.default_sms_status)).getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.not_spam).getVisibility());
        String help = ((TextView) settings.findViewById(R.id.backups_help)).getText().toString();
        // Once a last backup is recorded, the backups help shows something other than the default
        // help text.
        assertTrue(help, !help.equals(app.getString(R.string.settings_backups_help)));

        // A restored backup writes settings behind the screen's back; coming back rebuilds it.
        controller.pause().stop();
        // The raised revision, together with the new block_short_codes value written behind the
        // screen, mimics a restored backup.
        SettingsRegistry.revision += 1;
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("block_short_codes", true).commit();
        // Cleared so that the next started intent is the one the screen sends to recreate itself.
        shadowOf(settings).clearNextStartedActivities();
        controller.restart().resume();
        // Instead of refreshing in place, the screen finishes and starts a new SettingsActivity,
        // which shows the restored value.
        assertTrue(settings.isFinishing());
        SettingsActivity rebuilt = Screens.start(SettingsActivity.class,
                shadowOf(settings).getNextStartedActivity()).get();
        assertTrue(app.getSharedPreferences("wisp_settings", 0).getBoolean("block_short_codes", false));
        assertTrue(((CompoundButton) rebuilt.findViewById(R.id.block_short_codes)).isChecked());
    }

    /**
     * Builds a shadow subscription. The id is the subscription id that limits and stats are keyed
     * by, and slot is the SIM slot index.
     */
    static SubscriptionInfo sim(int id, int slot, String name) {
        return SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot).setDisplayName(name).buildSubscriptionInfo();
    }

    @Test
    public void twoSimsHaveTheirOwnLimitsAndStats() throws Exception {
        Application app = Host.start();
        // The phone-state permission, two modems, both SIMs ready and two active subscriptions are
        // all set before the screen opens, so the screen sees a two-SIM phone.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setActiveModemCount(2);
        shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimState(1, TelephonyManager.SIM_STATE_READY);
        shadowOf(app.getSystemService(SubscriptionManager.class))
                .setActiveSubscriptionInfos(sim(1, 0, "Work"), sim(2, 1, "Home"));
        for (int i = 0; i < 3; i++) {
            // Three sends on subscription 2 (Home), the first with the first flag set;
            // subscription 1 (Work) gets none.
            WispUtils.recordSimSentStats(app, i == 0, false, 2);
        }
        SettingsActivity settings = SettingsTest.open();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.two_sims).getVisibility());

        settings.findViewById(R.id.monthly_limit).performClick();
        AlertDialog pick = SettingsTest.lastAlert();
        // The limit row first asks which SIM to set. Item 1 is the second entry, Home with id 2.
        Host.until(() -> pick.getListView().getCount() == 2);
        pick.getListView().performItemClick(null, 1, 1);
        AlertDialog limit = SettingsTest.lastAlert();
        assertTrue(Ui.texts(limit.getWindow().getDecorView()).toString().contains("SIM 2 \u00b7 Home"));
        ((EditText) Ui.find(limit.getWindow().getDecorView(), "500")).setText("2");
        limit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only subscription 2 takes the new limit of 2; subscription 1 keeps 500.
        assertEquals(2, WispUtils.getSimLimit(app, 2));
        assertEquals(500, WispUtils.getSimLimit(app, 1));

        CharSequence stats = ((TextView) settings.findViewById(R.id.sms_count)).getText();
        String over = app.getString(R.string.settings_sim_over, 2);
        // The Home line is formatted with 3 and 1, matching three sends of which one had the flag
        // set, and is followed by the over-limit text because 3 exceeds the limit of 2.
        String home = app.getString(R.string.settings_sim_month, "SIM 2 \u00b7 Home", 3, 1);
        assertTrue(stats.toString(), stats.toString().contains(home + " \u00b7 " + over));
        assertTrue(stats.toString(), stats.toString().contains(app.getString(R.string.settings_sim_month, "SIM 1 \u00b7 Work", 0, 0)));
        // There is exactly one red span, covering Home's line and its over-limit note; Work's line
        // with 0 and 0 stays uncolored.
        ForegroundColorSpan[] red = ((Spanned) stats).getSpans(0, stats.length(), ForegroundColorSpan.class);
        assertEquals(1, red.length);
        assertEquals(home + " \u00b7 " + over, stats.subSequence(((Spanned) stats).getSpanStart(red[0]),
                ((Spanned) stats).getSpanEnd(red[0])).toString());
    }
}
