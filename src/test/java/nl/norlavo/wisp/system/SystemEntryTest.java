/*
 * Checks what runs when the process starts and the ways into the app from the system.
 * WispApplication.onCreate refills missing dates of stored bodies from the SMS provider and drops
 * rows whose text is gone. It also registers a ChangeObserver on SMS content and an AppPrefs
 * listener, and it makes MainActivity forward to LockActivity when app_lock is on. Further tests
 * cover the MMS notice notification, the home widget's unread count and its switch, and removal of
 * dynamic shortcuts when app lock is turned on. Screens opened by a test are closed after it.
 */
package nl.norlavo.wisp.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.provider.Telephony;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;

import app.features.MessageStore;
import app.features.SmsFacade;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.WispApplication;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.ui.ChangeObserver;
import nl.norlavo.wisp.ui.LockActivity;
import nl.norlavo.wisp.ui.MainActivity;
import nl.norlavo.wisp.ui.SettingsActivity;
import nl.norlavo.wisp.widget.HomeWidget;

import prefs.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Jobs 1, 41, 54 and 55: the process start, the MMS notice, the home widget, shortcuts and app lock. */
@RunWith(RobolectricTestRunner.class)
public class SystemEntryTest {

    /**
     * Reads sms_date from secure_bodies for this id: -1 when there is no row, null when the column
     * is NULL, else the date, so a dropped row can be told apart from a date that was not filled.
     */
    private static Long dateOf(MessageStore store, long smsId) {
        try (Cursor c = store.db().query("secure_bodies", new String[] {"sms_date"}, "sms_id = ?",
                new String[] {String.valueOf(smsId)}, null, null, null)) {
            return !c.moveToFirst() ? Long.valueOf(-1) : c.isNull(0) ? null : c.getLong(0);
        }
    }

    @After
    public void close() {
        // Closes what Screens.start opened, so no activity carries over to the next test.
        Screens.close();
    }

    @Test
    public void processStartFillsDatesWatchesTextsAndLocks() {
        Application app = IncomingSmsTest.phone();
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, "+31611122233");
        values.put(Telephony.Sms.BODY, "\ud83d\udd12");
        // A fixed date that start-up must copy back into the stored body.
        values.put(Telephony.Sms.DATE, 1_700_000_000_000L);
        // The new row's id is the last segment of the returned URI.
        long kept = Long.parseLong(app.getContentResolver()
                .insert(Telephony.Sms.Inbox.CONTENT_URI, values).getLastPathSegment());
        MessageStore store = MessageStore.getInstance(app);
        store.setNote(kept, "kept beside its text");
        // This note is for an id 100 above the real text, an id with no text, so start-up should
        // drop its row.
        store.setNote(kept + 100, "its text is gone");
        // Clears every stored date, so only the start-up can put them back.
        store.db().execSQL("UPDATE secure_bodies SET sms_date = NULL");
        // With app_lock on, the first screen has to forward to LockActivity.
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("app_lock", true).commit();

        ((WispApplication) app).onCreate();

        Host.until(() -> Long.valueOf(1_700_000_000_000L).equals(dateOf(store, kept)));
        // -1 means the row of the note without a text is gone.
        Host.until(() -> Long.valueOf(-1).equals(dateOf(store, kept + 100)));
        // Start-up has registered a ChangeObserver on SMS content and an AppPrefs listener with
        // SmsFacade.
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Telephony.Sms.CONTENT_URI)
                .stream().anyMatch(o -> o instanceof ChangeObserver));
        assertTrue(SmsFacade.listeners.stream().anyMatch(l -> l instanceof AppPrefs));
        MainActivity main = Screens.start(MainActivity.class).get();
        boolean locked = false;
        // Drains every activity MainActivity started; LockActivity may be any of them, so order is
        // not assumed.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            locked |= LockActivity.class.getName().equals(next.getComponent().getClassName());
        }
        assertTrue(locked);
    }

    @Test
    public void mmsNoticeNotifiesItsSender() {
        Application app = IncomingSmsTest.phone();

        // An MMS notice from the sender is expected to post on the "messages" channel with
        // notify_hidden_title as its text.
        app.sendBroadcast(Pdus.mmsNotice(app, "+31611122233"));

        Notification n = Shade.await(app, IncomingSmsTest.idOf(app, "+31611122233"));
        assertEquals("messages", n.getChannelId());
        assertEquals(app.getString(R.string.notify_hidden_title), Shade.text(n));
    }

    @Test
    public void homeWidgetCountsUnreadTextsUnlessTurnedOff() {
        Application app = IncomingSmsTest.phone();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A fresh widget shows no count before any text is unread.
        int id = widgets.createWidget(HomeWidget.class, R.layout.widget_home);
        TextView count = widgets.getViewFor(id).findViewById(R.id.widget_count);
        assertEquals(View.GONE, count.getVisibility());

        // Two unread texts from two senders make the count "2".
        app.sendBroadcast(Pdus.deliver(app, "+31611122233", "One"));
        app.sendBroadcast(Pdus.deliver(app, "+31622233344", "Two"));

        Host.until(() -> count.getVisibility() == View.VISIBLE && "2".contentEquals(count.getText()));
        // Tapping the widget opens MainActivity.
        widgets.getViewFor(id).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Tapping the widget_number switch in Settings hides the count again.
        SettingsActivity settings = Screens.start(SettingsActivity.class).get();
        ((CompoundButton) settings.findViewById(R.id.widget_number)).performClick();
        Host.until(() -> count.getVisibility() == View.GONE);
    }

    @Test
    public void turningOnAppLockRemovesTheConversationShortcuts() {
        Application app = IncomingSmsTest.phone();
        // One incoming text leaves one dynamic shortcut.
        app.sendBroadcast(Pdus.deliver(app, "+31611122233", "Hello"));
        Shade.await(app, IncomingSmsTest.idOf(app, "+31611122233"));
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        assertEquals(1, shortcuts.getDynamicShortcuts().size());
        // The device is marked as having a secure lock before the app lock switch is tapped.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);

        SettingsActivity settings = Screens.start(SettingsActivity.class).get();
        ((CompoundButton) settings.findViewById(R.id.app_lock)).performClick();
        // Passes the biometric prompt that the switch opens.
        BiometricPrompt.showing().succeed();

        // Once app lock is on, every dynamic shortcut is removed and the app_lock setting is saved
        // as true.
        Host.until(() -> shortcuts.getDynamicShortcuts().isEmpty());
        assertTrue(app.getSharedPreferences("wisp_settings", 0).getBoolean("app_lock", false));
    }
}
