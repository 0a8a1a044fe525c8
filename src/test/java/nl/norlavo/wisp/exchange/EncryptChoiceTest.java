/*
 * Checks that the contact security screen's in-person button opens a sheet whose choices each lead
 * somewhere. Together and share both open the QR exchange screen, and only share sets the "shared"
 * extra. Apart stays hidden while the "allow_sms_exchange" setting is off, and the sheet offers a
 * way to the settings screen instead. Once the setting is on, apart then send hands a text to
 * SmsManager, which Phones.Recorder records.
 */
package nl.norlavo.wisp.exchange;

import static nl.norlavo.wisp.exchange.Phones.PEER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import java.util.List;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.ui.ContactSecurityActivity;
import nl.norlavo.wisp.ui.QrExchangeActivity;
import nl.norlavo.wisp.ui.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phones.Recorder.class)
public class EncryptChoiceTest {

    /**
     * Keeps the latest dialog from before the click and waits until a different one is showing, so
     * a sheet from an earlier call is never taken for the new one.
     */
    static Dialog choose(ContactSecurityActivity screen) {
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.in_person).performClick();
        Host.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @After
    public void close() {
        Screens.close();
    }

    @Test
    public void togetherShareAndApartEachLeadOn() throws Exception {
        Application app = Host.start();
        SmsRole.hold(app);
        Phones.identity(app, 1);
        ContactSecurityActivity screen = Screens.start(ContactSecurityActivity.class,
                ContactSecurityActivity.createIntent(app, PEER)).get();
        // The sheet is opened only once the screen's isVerified flag has turned true.
        Host.until(() -> screen.isVerified);

        Dialog sheet = choose(screen);
        sheet.findViewById(R.id.together).performClick();
        // Picking a choice dismisses the sheet.
        assertFalse(sheet.isShowing());
        Intent together = shadowOf(screen).getNextStartedActivity();
        assertEquals(QrExchangeActivity.class.getName(), together.getComponent().getClassName());
        assertEquals(PEER, together.getStringExtra("address"));
        // The false default of getBooleanExtra also covers an extra that was never put, so the
        // plain route may set it to false or leave it out.
        assertFalse(together.getBooleanExtra("shared", false));

        choose(screen).findViewById(R.id.share).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(QrExchangeActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getBooleanExtra("shared", false));

        // Setting up while apart needs the setting; the sheet leads there.
        sheet = choose(screen);
        // While the setting is off, the apart choice is GONE rather than shown disabled.
        assertEquals(View.GONE, sheet.findViewById(R.id.apart).getVisibility());
        sheet.findViewById(R.id.open_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // commit writes synchronously, so the sheet opened next already sees the setting.
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("allow_sms_exchange", true).commit();
        sheet = choose(screen);
        sheet.findViewById(R.id.apart).performClick();
        sheet.findViewById(R.id.send).performClick();
        // Checks the list under the Recorder class lock, the same lock that record and takeSent
        // hold, until at least one text has been recorded.
        Host.until(() -> { synchronized (Phones.Recorder.class) { return !Phones.Recorder.SENT.isEmpty(); } });
        List<String[]> sent = Phones.takeSent();
        assertEquals(PEER, sent.get(0)[0]);
        // The body is passed as the assertion message so a failure shows what was actually sent.
        assertTrue(sent.get(0)[1], sent.get(0)[1].startsWith("#w"));
    }
}
