/*
 * Tests the rules behind the settings, both directly and through the screen. The allowed helper
 * combines the phone-number check with the pattern for a rule, and the first test runs it through
 * each rule, the premium and short-number cases and a custom regex. The other tests check that the
 * allowed-numbers dialog blocks saving a bad pattern, and that the monthly count restarts in a new
 * month while the lifetime total keeps growing. They also check how non-numeric and negative limit
 * input is handled, and that switching features off deletes their per-chat keys.
 */
package nl.norlavo.wisp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.WispUtils;
import app.media.AppUtils;
import app.session.SecureMessenger;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.main.Ui;
import nl.norlavo.wisp.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules behind the settings: allowed numbers, the monthly count and limit, switch clean-ups. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    /**
     * A number is allowed only if it is a phone number at all and the rule's pattern matches it.
     * The pattern may be null for an invalid custom rule and is passed to matchesPattern as it is.
     */
    static boolean allowed(String rule, String custom, String number) {
        return SecureMessenger.isPhoneNumber(number)
                && AppUtils.matchesPattern(AppUtils.getPhoneNumberPattern(rule, custom), number);
    }

    @Test
    public void allowedNumbersRule() {
        // nl_mobile accepts a Dutch mobile in the +31 form with spaces and in the 0031 form, but
        // not a Dutch landline.
        assertTrue(allowed("nl_mobile", "", "+31 6 1234 5678"));
        assertTrue(allowed("nl_mobile", "", "0031612345678"));
        assertFalse(allowed("nl_mobile", "", "020 123 4567"));
        // nl also takes landlines but still blocks a Belgian number, which only the all rule
        // accepts.
        assertTrue(allowed("nl", "", "020 123 4567"));
        assertFalse(allowed("nl", "", "+32 470 12 34 56"));
        assertTrue(allowed("all", "", "+32 470 12 34 56"));
        // Premium and short numbers are never texted automatically, whatever the rule.
        assertFalse(allowed("all", "", "0900 1234567"));
        // A seven-digit number is refused under the all rule as well.
        assertFalse(allowed("all", "", "1234567"));
        // The custom regex matches even with spaces in the number, so the spaces do not take part
        // in the match; the Dutch number fails it.
        assertTrue(allowed("custom", "\\+44\\d+", "+44 7700 900123"));
        assertFalse(allowed("custom", "\\+44\\d+", "+31612345678"));
        // An invalid custom pattern is no rule at all.
        assertNull(AppUtils.getPhoneNumberPattern("custom", "(+"));
        // validatePattern returns a non-null value for a bad pattern, and the dialog test below
        // looks for that same value on screen.
        assertNotNull(AppUtils.validatePattern("(+"));
    }

    @Test
    public void anInvalidCustomPatternCannotBeSaved() throws Exception {
        Application app = Host.start();
        SettingsActivity settings = SettingsTest.open();
        settings.findViewById(R.id.allowed_numbers).performClick();
        AlertDialog dialog = SettingsTest.lastAlert();
        View root = dialog.getWindow().getDecorView();
        // Choosing the custom option brings up the pattern field, which is found by its hint.
        Ui.tap(root, app.getString(R.string.numbers_custom));
        EditText pattern = (EditText) SettingsTest.findHint(root, app.getString(R.string.numbers_custom_hint));
        pattern.setText("(+");
        // Save is disabled while the pattern is invalid and enabled again as soon as it parses.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertNotNull(Ui.find(root, AppUtils.validatePattern("(+")));
        pattern.setText("\\+44\\d+");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SharedPreferences prefs = app.getSharedPreferences("wisp_settings", 0);
        // Saving stores both the rule name and the raw pattern text.
        assertEquals("custom", prefs.getString("numbers_rule", null));
        assertEquals("\\+44\\d+", prefs.getString("numbers_custom", null));
    }

    @Test
    public void monthlyCountStartsAgainInANewMonthAndALimitOfZeroIsOff() throws Exception {
        Application app = Host.start();
        // Seeds stats from a past month: month_count 40 and sent_total 40.
        WispUtils.getStatsPrefs(app).edit().putString("month", "1999-01").putInt("month_count", 40)
                .putLong("sent_total", 40).commit();
        // The stored month no longer matches the current one, so the count reads 0 before any
        // send.
        assertEquals(0, WispUtils.getMonthlyCount(app));
        WispUtils.recordSimSentStats(app, false, false, -1);
        assertEquals(1, WispUtils.getMonthlyCount(app));
        // One send makes the monthly count 1 but the total 41: only the monthly count starts
        // again.
        assertEquals(41, WispUtils.getStatsPrefs(app).getLong("sent_total", 0));

        SettingsActivity settings = SettingsTest.open();
        settings.findViewById(R.id.monthly_limit).performClick();
        AlertDialog dialog = SettingsTest.lastAlert();
        // The field shows the current limit, 500, and is found by that text.
        EditText input = (EditText) Ui.find(dialog.getWindow().getDecorView(), "500");
        input.setText("lots");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Non-numeric input leaves the limit at 500.
        assertEquals(500, WispUtils.getMonthlyLimit(app));
        settings.findViewById(R.id.monthly_limit).performClick();
        dialog = SettingsTest.lastAlert();
        ((EditText) Ui.find(dialog.getWindow().getDecorView(), "500")).setText("-5");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A negative value is stored as 0, and a limit of 0 is shown as the off text.
        assertEquals(0, WispUtils.getMonthlyLimit(app));
        assertEquals(app.getString(R.string.settings_monthly_limit_off),
                ((TextView) settings.findViewById(R.id.monthly_limit_value)).getText().toString());
    }

    @Test
    public void switchingFeaturesOffForgetsWhatTheyKeptPerChat() throws Exception {
        Application app = Host.start();
        // Each feature is on and has per-chat keys for one number, and sharing has its chat list.
        app.getSharedPreferences("wisp_settings", 0).edit()
                .putBoolean("allow_readable", true).putBoolean("readable_on:+31612345678", true)
                .putLong("readable_until:+31612345678", 5L)
                .putBoolean("allow_disguise", true).putLong("disguise_until:+31612345678", 5L)
                .putBoolean("allow_sharing", true).putString("sharing_chats", "x").commit();
        SettingsActivity settings = SettingsTest.open();
        // Each of these clicks turns an enabled feature off.
        settings.findViewById(R.id.allow_readable).performClick();
        settings.findViewById(R.id.allow_disguise).performClick();
        settings.findViewById(R.id.allow_sharing).performClick();
        SharedPreferences prefs = app.getSharedPreferences("wisp_settings", 0);
        // After that no key may start with readable_ or disguise_until:, and sharing_chats must be
        // gone. Keys such as allow_readable are not covered by this check.
        for (String key : prefs.getAll().keySet()) {
            assertFalse(key, key.startsWith("readable_") || key.startsWith("disguise_until:")
                    || key.equals("sharing_chats"));
        }
    }
}
