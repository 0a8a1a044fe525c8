/*
 * Drives texts through the respond-via-message service and checks how the radio's reports change
 * what is stored. respond starts HeadlessSmsSendService with the phone app's intent, waits until
 * it stops itself, and reads the send back from the shadow SmsManager. report fires one of the
 * send's PendingIntents with a result code and then drains the main looper. row reads the provider
 * columns that record the outcome. Sent and delivered reports move a text to SENT and
 * STATUS_COMPLETE, while an error or a due stuck check marks it FAILED. A maintenance alarm asks
 * again for a lost piece of a long encrypted text, and setup pieces record their reports in a
 * ReportBitSet.
 */
package nl.norlavo.wisp.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;


import app.core.AppUtils;
import app.features.MessageStore;
import app.features.SmsFacade;
import app.setup.ReportBitSet;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.sms.HeadlessSmsSendService;
import nl.norlavo.wisp.ui.ThreadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

/** Jobs 42 and 43: respond via message, and the results the radio reports for what was sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radio.class)
public class SendResultsTest {
    private static final String TO = "+31611122233";

    private static ShadowSmsManager radio(Application app) {
        // The shadow records every send, with its parts, address and sent and delivery
        // PendingIntents.
        return shadowOf(app.getSystemService(SmsManager.class));
    }

    /** The app answers an incoming call with a text, as the phone app asks it to. */
    private static ShadowSmsManager.TextMultipartParams respond(Application app, String text) {
        // The recipient comes in an smsto: URI and the text in EXTRA_TEXT, as the phone app sends
        // them.
        Intent intent = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:" + TO))
                .putExtra(Intent.EXTRA_TEXT, text);
        ServiceController<HeadlessSmsSendService> service =
                Robolectric.buildService(HeadlessSmsSendService.class, intent).create().startCommand(0, 1);
        // The send is read only after the service has stopped itself, which the test takes as the
        // point where its work is done.
        Host.until(() -> shadowOf(service.get()).isStoppedBySelf());
        // The service is expected to send through the multipart call even for a short text, so the
        // sent and delivery intents come as lists.
        return radio(app).getLastSentMultipartTextMessageParams();
    }

    private static int[] row(Application app, String body) {
        // Matches on address and body and asserts exactly one row, so each test uses a body of its
        // own; returns {type, status, error_code}.
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[] {"type", "status", "error_code"}, "address = ? AND body = ?", new String[] {TO, body}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return new int[] {c.getInt(0), c.getInt(1), c.getInt(2)};
        }
    }

    /**
     * Puts DATE at agoMs before the host's wall clock, which ages a stored text; for example,
     * agoMs 600000 dates it ten minutes back.
     */
    private static ContentValues dated(long agoMs) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.DATE, System.currentTimeMillis() - agoMs);
        return values;
    }

    /**
     * Acts as the radio reporting a result, then idles the main looper so the receiver that
     * handles it has run before the caller checks.
     */
    private static void report(Application app, PendingIntent intent, int code, Intent fillIn) throws Exception {
        intent.send(app, code, fillIn);
        ShadowLooper.idleMainLooper();
    }

    /** A phone with an identity that sets up encryption over SMS. */
    private static Application setupPhone() throws Exception {
        // The identity is derived from the number by TwoPhones.withIdentity, which also allows
        // setting up over SMS.
        return TwoPhones.withIdentity(IncomingSmsTest.phone(), "+31600000001");
    }

    @Test
    public void respondViaMessageSendsTheTextAndStops() {
        Application app = IncomingSmsTest.phone();

        ShadowSmsManager.TextMultipartParams sent = respond(app, "Can't talk now, call you later");

        assertEquals(TO, sent.getDestinationAddress());
        assertEquals("Can't talk now, call you later", String.join("", sent.getParts()));
        // With no report yet, the stored text sits in the outbox.
        assertEquals(Telephony.Sms.MESSAGE_TYPE_OUTBOX, row(app, "Can't talk now, call you later")[0]);
    }

    @Test
    public void sentAndDeliveredReportsMarkTheText() throws Exception {
        Application app = IncomingSmsTest.phone();
        ShadowSmsManager.TextMultipartParams sent = respond(app, "In a meeting");

        // RESULT_OK on the first part's sent intent moves the row to SENT.
        report(app, sent.getSentIntents().get(0), Activity.RESULT_OK, null);
        Host.until(() -> row(app, "In a meeting")[0] == Telephony.Sms.MESSAGE_TYPE_SENT);
        // A delivery report carries a status-report PDU in 3gpp format; with status 0, the row's
        // status becomes STATUS_COMPLETE.
        report(app, sent.getDeliveryIntents().get(0), Activity.RESULT_OK,
                new Intent().putExtra("pdu", Pdus.statusReport(TO, 0)).putExtra("format", "3gpp"));

        Host.until(() -> row(app, "In a meeting")[1] == Telephony.Sms.STATUS_COMPLETE);
    }

    @Test
    public void failedAndStuckSendsAreMarkedFailed() throws Exception {
        Application app = IncomingSmsTest.phone();
        ShadowSmsManager.TextMultipartParams refused = respond(app, "Driving");
        // A radio-off error gives FAILED, and error_code keeps the radio's code; this is asserted
        // at once because report has already idled the looper.
        report(app, refused.getSentIntents().get(0), SmsManager.RESULT_ERROR_RADIO_OFF, null);
        assertEquals(Telephony.Sms.MESSAGE_TYPE_FAILED, row(app, "Driving")[0]);
        assertEquals(SmsManager.RESULT_ERROR_RADIO_OFF, row(app, "Driving")[2]);

        // The alarm's trigger time is on the elapsed-realtime clock, so the send time is taken
        // from the same clock.
        long sentAt = SystemClock.elapsedRealtime();
        respond(app, "Busy");
        // No result comes; the stuck check fires when its alarm is due, and by then the text has
        // waited that long (the wall clock of the host does not move with the alarms).
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The next alarm after the send must be the stuck check, whose action ends with
        // CHECK_STUCK.
        ShadowAlarmManager.ScheduledAlarm check = alarms.peekNextScheduledAlarm();
        assertTrue(shadowOf(check.operation).getSavedIntent().getAction().endsWith("CHECK_STUCK"));
        // Backdates the text by the gap between send and trigger; a trigger 600000 ms after sentAt
        // makes DATE 600000 ms old, so the check sees a text that has waited that long.
        app.getContentResolver().update(Telephony.Sms.CONTENT_URI, dated(check.getTriggerAtMs() - sentAt),
                "body = ?", new String[] {"Busy"});
        alarms.fireAlarm(check);
        Host.until(() -> row(app, "Busy")[0] == Telephony.Sms.MESSAGE_TYPE_FAILED);
    }

    @Test
    public void maintenanceAsksAgainForAPieceLostOnTheWay() throws Exception {
        String other = "+31633344455";
        TwoPhones phones = new TwoPhones(TO);
        // The phone with number TO, set to send automatic texts, starts an SMS setup with the
        // other number.
        SmsFacade.startSmsExchange(sendsAutomatically(phones.be(TO)), other);
        // The setup texts reach the other phone, which posts a notice tagged "security" under an
        // id derived from TO's id.
        Application asked = sendsAutomatically(phones.relay(TO, other));
        Shade.await(asked, "security", IncomingSmsTest.idOf(asked, TO) ^ 0x5EC);
        // The other phone accepts the setup; its reply is then relayed back so TO's phone sees the
        // chat as encrypted.
        SmsFacade.getStore(asked).acceptSetup(TO, false);
        Application first = phones.relay(other, TO);
        Host.until(() -> SmsFacade.getStatus(first, other).isEncrypted());
        String text = "The keys are under the third flower pot on the left of the green door, "
                + "behind the bicycle shed. Feed the cat twice a day and water the tomatoes, "
                + "the plants in the kitchen and the herbs on the balcony every evening.";
        SmsFacade.deliverMessage(first, other, text, null);
        // Radio.SENT holds what was sent since the last take, so this is the index of the
        // encrypted text's last piece.
        int last = Radio.SENT.size() - 1;
        assertTrue(last > 0);
        // The other phone gets every piece except the last, so it holds an incomplete message.
        Application app = phones.relay(TO, other, i -> i == last);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Host.until(() -> alarms.getScheduledAlarms().stream().anyMatch(a -> isMaintenance(a)));
        ShadowAlarmManager.ScheduledAlarm maintenance =
                alarms.getScheduledAlarms().stream().filter(a -> isMaintenance(a)).findFirst().get();
        // The host's wall clock does not move with the alarms: the piece has waited that long.
        MessageStore.getInstance(app).db().execSQL("UPDATE partials SET first_seen = first_seen - ?",
                new Object[] {maintenance.getTriggerAtMs() - SystemClock.elapsedRealtime()});
        alarms.fireAlarm(maintenance);
        // Firing maintenance must put a request for the missing piece on the radio.
        Host.until(() -> !Radio.SENT.isEmpty());

        // TO's phone receives the request and sends again; relaying that back gives the other
        // phone the rest.
        phones.relay(other, TO);
        app = phones.relay(TO, other);

        int id = IncomingSmsTest.idOf(app, TO);
        // An effectively final copy of app for the lambda, since app was reassigned.
        Application second = app;
        // The chat's notification must show the whole text once the pieces are joined.
        Host.until(() -> Shade.showing(second, id) && text.equals(Shade.text(Shade.await(second, id))));
    }

    /** Its user lets the app send its automatic texts without asking (at home, not roaming). */
    private static Application sendsAutomatically(Application app) {
        // commit writes the setting before it returns, so it is in the files before a phone switch
        // moves them aside.
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("ask_before_automatic", false).commit();
        return app;
    }

    private static boolean isMaintenance(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Alarms set with a listener have no operation and are skipped.
        return alarm.operation != null
                && "nl.norlavo.wisp.MAINTENANCE".equals(shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void setupPiecesAreTrackedAsSentAndDelivered() throws Exception {
        Application app = setupPhone();
        SmsFacade.startSmsExchange(app, TO);
        // The last text on the radio is the setup piece whose reports are tested.
        ShadowSmsManager.TextSmsParams piece = radio(app).getLastSentTextMessageParams();
        ReportBitSet started = AppUtils.loadSetupProgress(app, TO);
        // The last piece's index in the bitsets the stored setup progress keeps.
        int last = started.pieceCount - 1;

        // RESULT_OK on its sent intent sets that piece's bit in sent.
        report(app, piece.getSentIntent(), Activity.RESULT_OK, null);
        Host.until(() -> AppUtils.loadSetupProgress(app, TO).sent.get(last));
        report(app, piece.getDeliveryIntent(), Activity.RESULT_OK,
                new Intent().putExtra("pdu", Pdus.statusReport(TO, 0)).putExtra("format", "3gpp"));

        Host.until(() -> AppUtils.loadSetupProgress(app, TO).delivered.get(last));
        // Only the piece that got a delivery report counts as delivered.
        assertEquals(1, AppUtils.loadSetupProgress(app, TO).delivered.cardinality());
    }

    @Test
    public void aSetupPieceThatFailsPostsASecurityNotice() throws Exception {
        Application app = setupPhone();
        SmsFacade.startSmsExchange(app, TO);
        ShadowSmsManager.TextSmsParams piece = radio(app).getLastSentTextMessageParams();

        // A generic failure on the setup piece's sent intent.
        report(app, piece.getSentIntent(), SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);

        // The notice is posted on the "security" channel, with notify_send_failed_title as title,
        // and a tap opens ThreadActivity.
        Host.until(() -> Shade.all(app).stream().anyMatch(n -> "security".equals(n.getChannelId())));
        Notification n = Shade.all(app).stream().filter(x -> "security".equals(x.getChannelId())).findFirst().get();
        assertEquals(app.getString(R.string.notify_send_failed_title), Shade.title(n));
        assertEquals(ThreadActivity.class.getName(), Shade.target(n.contentIntent).getComponent().getClassName());
    }
}
