/*
 * Exercises the settings screen switch by switch and row by row, and reads the results back from
 * shared preferences. open starts a fresh SettingsActivity, lastAlert fetches the newest dialog
 * and findHint finds fields known only by their hint; the other settings tests reuse all three.
 * SWITCHES pairs each toggle with its preference file and key, and the first test clicks each
 * toggle twice, checking both the shown and the stored state. The remaining tests cover the
 * voice-quality radios, a confirmation before a setting turns off, the allowed-numbers dialog, the
 * monthly limit and stats, the not-spam list and the system blocked-numbers screen.
 */
package nl.norlavo.wisp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Set;

import app.core.WispUtils;
import camera.WispSupport;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.main.Ui;
import nl.norlavo.wisp.ui.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen: each switch, the rows with dialogs, the stats. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static SettingsActivity open() {
        return Screens.start(SettingsActivity.class).get();
    }

    /**
     * Casts the newest shadowed dialog, so the call fails with a cast error if that dialog is not
     * an AlertDialog.
     */
    static AlertDialog lastAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Switch id, preference file, key, and whether the switch shows the key inverted. */
    static final Object[][] SWITCHES = {
        {R.id.block_short_codes, "wisp_settings", "block_short_codes", false},
        {R.id.chat_sound, "wisp_settings", "chat_sound", false},
        {R.id.compress_texts, "wisp_settings", "compress_texts", false},
        {R.id.music, "wisp_music", "enabled", false},
        {R.id.voice_highpass, "wisp_settings", "voice_highpass", false},
        {R.id.voice_trim, "wisp_settings", "voice_trim", false},
        {R.id.voice_normalize, "wisp_settings", "voice_normalize", false},
        {R.id.voice_eq, "wisp_settings", "voice_eq", false},
        {R.id.allow_sms_exchange, "wisp_settings", "allow_sms_exchange", false},
        {R.id.allow_readable, "wisp_settings", "allow_readable", false},
        {R.id.show_chars_left, "wisp_settings", "show_chars_left", false},
        {R.id.allow_disguise, "wisp_settings", "allow_disguise", false},
        {R.id.donate_ask, "wisp_donate", "off", true},
        {R.id.spam_filter, "wisp_spam", "enabled", false},
        {R.id.hide_notification_text, "wisp_notifications", "hide_text", false},
        {R.id.allow_sharing, "wisp_settings", "allow_sharing", false},
        {R.id.widget_number, "wisp_widget", "show_number", false},
        {R.id.incognito_keyboard, "wisp_settings", "incognito_keyboard", false},
        {R.id.backup_reminder, "wisp_backup", "remind", false},
        {R.id.combine_numbers, "wisp_combined", "enabled", false},
        {R.id.combined_only, "wisp_combined", "only", false},
        {R.id.games, "wisp_settings", "games", false},
        {R.id.voice_notes, "wisp_settings", "voice_notes", false},
    };

    @After
    public void close() {
        Screens.close();
    }

    @Test
    public void everySwitchStoresItsSettingBothWays() throws Exception {
        Application app = Host.start();
        SettingsActivity settings = open();
        for (Object[] s : SWITCHES) {
            CompoundButton button = settings.findViewById((Integer) s[0]);
            for (int round = 0; round < 2; round++) {
                // The click must flip the switch, so the expected state is the opposite of the
                // current one.
                boolean shown = !button.isChecked();
                button.performClick();
                assertEquals(s[2].toString(), shown, button.isChecked());
                // The key is read with !shown as the default, so a missing key fails the check
                // instead of passing by default.
                boolean stored = app.getSharedPreferences((String) s[1], 0).getBoolean((String) s[2], !shown);
                // Inverted rows store the opposite value: checking donate_ask stores off as false.
                assertEquals(s[1] + "." + s[2], (Boolean) s[3] ? !shown : shown, stored);
            }
        }
    }

    @Test
    public void voiceQualityAndVoiceNotesAndCombineShowTheirOptions() throws Exception {
        Application app = Host.start();
        SettingsActivity settings = open();
        ((RadioButton) settings.findViewById(R.id.voice_1300)).performClick();
        // voice_1300 stores mode 4 and disables the equalizer switch; voice_700 stores 8 and
        // enables it again.
        assertEquals(4, app.getSharedPreferences("wisp_settings", 0).getInt("voice_mode", 0));
        assertFalse(settings.findViewById(R.id.voice_eq).isEnabled());
        ((RadioButton) settings.findViewById(R.id.voice_700)).performClick();
        assertEquals(8, app.getSharedPreferences("wisp_settings", 0).getInt("voice_mode", 0));
        assertTrue(settings.findViewById(R.id.voice_eq).isEnabled());

        assertEquals(View.VISIBLE, settings.findViewById(R.id.voice_options).getVisibility());
        // voice_options starts visible, and this click turns voice notes off and hides the
        // options.
        settings.findViewById(R.id.voice_notes).performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.voice_options).getVisibility());

        assertEquals(View.GONE, settings.findViewById(R.id.combined_only).getVisibility());
        // combined_only and its help text stay hidden until combining numbers is switched on.
        settings.findViewById(R.id.combine_numbers).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.combined_only).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.combined_only_help).getVisibility());
    }

    @Test
    public void askBeforeAutomaticTextsTurnsOffOnlyAfterConfirming() throws Exception {
        Application app = Host.start();
        SettingsActivity settings = open();
        CompoundButton ask = settings.findViewById(R.id.ask_automatic);
        assertTrue(ask.isChecked());
        // Turning this switch off first asks for confirmation; the negative button keeps the
        // switch on and the preference true.
        ask.performClick();
        lastAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.until(() -> ask.isChecked());
        // The read defaults to true, so this check also passes when nothing was written.
        assertTrue(app.getSharedPreferences("wisp_settings", 0).getBoolean("ask_before_automatic", true));

        ask.performClick();
        // The positive button carries its own go label rather than a generic one, and pressing it
        // turns both the switch and the preference off.
        assertEquals(app.getString(R.string.ask_automatic_off_go),
                lastAlert().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        lastAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> !ask.isChecked());
        assertFalse(app.getSharedPreferences("wisp_settings", 0).getBoolean("ask_before_automatic", true));
    }

    @Test
    public void allowedNumbersRuleIsTestedThenSaved() throws Exception {
        Application app = Host.start();
        SettingsActivity settings = open();
        settings.findViewById(R.id.allowed_numbers).performClick();
        AlertDialog dialog = lastAlert();
        View root = dialog.getWindow().getDecorView();
        // The rule is picked by tapping its label. The test field, found by its hint, shows
        // allowed or blocked for each number typed.
        Ui.tap(root, app.getString(R.string.numbers_nl_mobile));
        EditText test = (EditText) findHint(root, app.getString(R.string.numbers_test_hint));
        test.setText("06 12 34 56 78");
        assertNotNull(Ui.find(root, app.getString(R.string.numbers_test_allowed)));
        test.setText("+32 470 12 34 56");
        assertNotNull(Ui.find(root, app.getString(R.string.numbers_test_blocked)));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving closes the dialog, stores the rule name and shows its label in the row.
        assertFalse(dialog.isShowing());
        assertEquals("nl_mobile", app.getSharedPreferences("wisp_settings", 0).getString("numbers_rule", null));
        assertEquals(app.getString(R.string.numbers_nl_mobile),
                ((TextView) settings.findViewById(R.id.allowed_numbers_value)).getText().toString());
    }

    /**
     * Searches depth-first from view for an EditText whose hint equals hint exactly, and returns
     * the first match in child order, or null when none matches. EditTexts without a hint are
     * passed over.
     */
    static View findHint(View view, String hint) {
        if (view instanceof EditText e && e.getHint() != null && e.getHint().toString().equals(hint)) {
            return e;
        }
        if (view instanceof android.view.ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findHint(g.getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void monthlyLimitIsSetAndTheStatsShowIt() throws Exception {
        Application app = Host.start();
        // Two sends with different flags both count toward the month, giving 2.
        WispUtils.recordSimSentStats(app, true, false, -1);
        WispUtils.recordSimSentStats(app, false, true, -1);
        SettingsActivity settings = open();
        TextView count = settings.findViewById(R.id.sms_count);
        assertTrue(count.getText().toString(),
                count.getText().toString().contains(app.getString(R.string.settings_this_month, 2)));
        settings.findViewById(R.id.monthly_limit).performClick();
        AlertDialog dialog = lastAlert();
        EditText input = (EditText) Ui.find(dialog.getWindow().getDecorView(), "500");
        input.setText("30");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The limit is stored in wisp_stats under monthly_limit, and the row shows the plural cost
        // hint for 30.
        assertEquals(30, app.getSharedPreferences("wisp_stats", 0).getInt("monthly_limit", 0));
        assertEquals(app.getResources().getQuantityString(R.plurals.cost_hint_texts, 30, 30),
                ((TextView) settings.findViewById(R.id.monthly_limit_value)).getText().toString());
    }

    @Test
    public void notSpamNumbersAreListedAndOneIsRemoved() throws Exception {
        Application app = Host.start();
        WispSupport.setNotSpam(app, "+31687654321", true);
        WispSupport.setNotSpam(app, "+31611122233", true);
        SettingsActivity settings = open();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.not_spam).getVisibility());
        // Clearing the shadowed dialogs first means the wait below can only be met by the dialog
        // this click opens.
        ShadowDialog.reset();
        settings.findViewById(R.id.not_spam).performClick();
        Host.until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog list = lastAlert();
        // Both numbers are listed; item 0 is then picked and removed on confirm.
        Host.until(() -> list.getListView().getCount() == 2);
        list.getListView().performItemClick(null, 0, 0);
        lastAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> WispSupport.notSpamNumbers(app).size() == 1);
        // +31687654321 is what remains, so the first entry in the list was +31611122233.
        assertEquals(Set.of("+31687654321"), WispSupport.notSpamNumbers(app));
    }

    @Test
    public void blockedNumbersRowOpensTheSystemList() throws Exception {
        Application app = Host.start();
        SmsRole.hold(app);
        // The shadow telecom service hands out this intent for the blocked-numbers list, and the
        // row must start it.
        Intent manage = new Intent("android.telecom.action.MANAGE_BLOCKED_NUMBERS");
        shadowOf(app.getSystemService(android.telecom.TelecomManager.class)).setManageBlockNumbersIntent(manage);
        SettingsActivity settings = open();
        // The test waits for the row to become visible before clicking it.
        Host.until(() -> settings.findViewById(R.id.blocked_numbers).getVisibility() == View.VISIBLE);
        shadowOf(settings).clearNextStartedActivities();
        settings.findViewById(R.id.blocked_numbers).performClick();
        assertEquals(manage.getAction(), shadowOf(settings).getNextStartedActivity().getAction());
    }
}
