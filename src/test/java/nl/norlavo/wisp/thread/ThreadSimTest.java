/*
 * Robolectric tests of a chat's send options. On a phone with two ready SIMs, a long press on send
 * offers the SIMs, and choosing one with the pin option shows its slot number and a pin on the
 * send button. A number blocked through MessageUtils shows a banner whose Unblock action clears
 * the block and removes the banner.
 */
package nl.norlavo.wisp.thread;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import app.messaging.MessageUtils;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.ui.ThreadActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSubscriptionManager;

/** The SIM a chat sends with, on a phone with two SIMs, and a blocked number. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phones.Recorder.class, qualifiers = "w360dp-h1600dp")
public class ThreadSimTest {
    static final String ANNA = "+31612345678";

    @After
    public void close() {
        Screen.close();
    }

    @Test
    public void holdingSendPicksAndPinsTheSim() {
        Application app = Host.start();
        SmsRole.hold(app);
        // Android needs READ_PHONE_STATE to list active subscriptions, so it is granted before the
        // SIMs are set up.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setActiveModemCount(2);
        shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimState(1, TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        // Both subscription ids map to the same shadow manager, so a lookup for either
        // subscription finds one.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(11, telephony);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(12, telephony);
        SubscriptionInfo first = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(11).setSimSlotIndex(0).setDisplayName("Work").buildSubscriptionInfo();
        SubscriptionInfo second = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(12).setSimSlotIndex(1).setDisplayName("Home").buildSubscriptionInfo();
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(List.of(first, second));
        // Gives the test a text to wait on, so the thread is loaded before the long press.
        Screen.sms(app, ANNA, 1, System.currentTimeMillis(), "Hi");
        ThreadActivity thread = Screen.open(app, ANNA).get();
        Screen.shows(thread, "Hi");
        thread.findViewById(R.id.send).performLongClick();
        View choice = Screen.dialogShows("Home");
        Screen.tap(choice, "Home");
        // Pin is tapped after the SIM is chosen and before the dialog is confirmed.
        Screen.tap(choice, app.getString(R.string.action_pin));
        Screen.button(DialogInterface.BUTTON_POSITIVE);
        TextView badge = thread.findViewById(R.id.send_sim);
        // Home is in slot index 1, so the badge shows the 1-based number 2.
        Host.until(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("2"));
        assertEquals(View.VISIBLE, thread.findViewById(R.id.send_sim_pin).getVisibility());
    }

    @Test
    public void blockedNumberIsUnblockedFromTheBanner() {
        Application app = Host.start();
        SmsRole.hold(app);
        Screen.sms(app, ANNA, 1, System.currentTimeMillis(), "Buy now!");
        // The number is blocked before the thread opens, so the banner is there from the start.
        MessageUtils.blockNumber(app, ANNA);
        ThreadActivity thread = Screen.open(app, ANNA).get();
        Screen.shows(thread, "You blocked this number");
        Screen.tap(thread.findViewById(R.id.banner), "Unblock");
        // First the block list must drop the number, then the banner text must leave the window.
        Host.until(() -> !MessageUtils.isBlocked(app, ANNA));
        Host.until(() -> Screen.find(thread.getWindow().getDecorView(), "You blocked this number") == null);
    }
}
