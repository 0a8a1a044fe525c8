/*
 * Checks the rules behind the main chat list and its per-chat sheet. Messages are written straight
 * into the platform SMS provider by text(), so rows, dates and unread counts come from the
 * provider as they would on a device. Other tests drive the sheet's mute and block actions and
 * read the stored results, call the phone-number matching in WispUtils directly, and check when
 * the donate prompt is held back. settle() lets work on the screen's executor finish before
 * preferences are read.
 */
package nl.norlavo.wisp.main;

import static nl.norlavo.wisp.main.MainScreenTest.ANNA;
import static nl.norlavo.wisp.main.MainScreenTest.PARCEL;
import static nl.norlavo.wisp.main.MainScreenTest.open;
import static nl.norlavo.wisp.main.MainScreenTest.phone;
import static nl.norlavo.wisp.main.MainScreenTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.provider.Telephony;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;

import app.core.ConversationKeys;
import app.core.WispUtils;
import app.messaging.MessageUtils;
import app.messaging.NotificationHelper;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rules the main list and its sheet rest on. */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    static final long DAY = 86_400_000L;

    /**
     * Inserts one SMS into the inbox when in is true, else into the sent box; read is 1 for read
     * and 0 for unread, the values the provider's READ column takes.
     */
    static void text(Application app, String address, boolean in, long date, String body, int read) {
        ContentValues v = new ContentValues();
        v.put(Telephony.Sms.ADDRESS, address);
        v.put(Telephony.Sms.BODY, body);
        v.put(Telephony.Sms.DATE, date);
        v.put(Telephony.Sms.READ, read);
        app.getContentResolver().insert(in ? Telephony.Sms.Inbox.CONTENT_URI : Telephony.Sms.Sent.CONTENT_URI, v);
    }

    @Test
    public void rowsShowYourOwnTextsOlderDatesAndCappedUnreadCounts() throws Exception {
        Application app = Host.start();
        // Holding the SMS role and marking the intro as seen lets the main screen show the list
        // instead of the first-run state.
        nl.norlavo.wisp.host.SmsRole.hold(app);
        app.getSharedPreferences("intro", 0).edit().putBoolean("seen", true).commit();
        long now = System.currentTimeMillis();
        Calendar threeDaysAgo = Calendar.getInstance();
        threeDaysAgo.add(Calendar.DAY_OF_YEAR, -3);
        // Calendar steps back three calendar days; the body holds a double space and a newline so
        // the preview's handling of whitespace is checked.
        text(app, "+31611111111", false, threeDaysAgo.getTimeInMillis(), "see  you\n tomorrow", 1);
        long lastYear = now - 400 * DAY;
        text(app, "+31622222222", true, lastYear, "old news", 1);
        // 100 unread texts, one to 100 minutes old, make this the newest thread, so it lands in
        // row 0.
        for (int i = 0; i < 100; i++) {
            text(app, "+31633333333", true, now - 60_000L * (i + 1), "ping " + i, 0);
        }
        MainActivity main = open(3);

        View busy = row(main, 0);
        // Counts above 99 show as 99+, while the spoken description keeps the real count of 100.
        assertEquals("99+", ((TextView) busy.findViewById(R.id.unread_dot)).getText().toString());
        assertEquals(app.getResources().getQuantityString(R.plurals.cd_unread, 100, 100),
                busy.findViewById(R.id.unread_dot).getContentDescription().toString());

        View mine = row(main, 1);
        // A sent message gets the you prefix and its whitespace runs become single spaces: see,
        // two spaces, you, newline, space, tomorrow reads see you tomorrow.
        assertTrue(Ui.texts(mine).contains(app.getString(R.string.you_prefix, "see you tomorrow")));
        // A message three days old shows as the short weekday name from the EEE pattern.
        assertTrue(Ui.texts(mine).contains(MessageUtils.formatDate(threeDaysAgo.getTimeInMillis(), "EEE")));
        assertEquals(View.GONE, mine.findViewById(R.id.unread_dot).getVisibility());

        // A message 400 days old falls back to the pattern with day, month and year.
        assertTrue(Ui.texts(row(main, 2)).contains(MessageUtils.formatDate(lastYear, "dMMMyyyy")));
    }

    @Test
    public void muteAlwaysNeverEndsAndAnEndedMuteIsOff() throws Exception {
        Application app = phone();
        MainActivity main = open(3);
        Ui.tap(ChatSheetTest.sheet(main, 1), app.getString(R.string.action_mute));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // The mute end time lives in wisp_chats under muted: plus the conversation key, read with
        // 0 as the unmuted default.
        String key = "muted:" + ConversationKeys.keyFor(app, PARCEL);
        Host.until(() -> app.getSharedPreferences("wisp_chats", 0).getLong(key, 0) == Long.MAX_VALUE);
        assertTrue(NotificationHelper.isMuted(app, PARCEL));

        // An end time one millisecond in the past already counts as not muted.
        NotificationHelper.setMuteUntil(System.currentTimeMillis() - 1, app, ANNA);
        assertFalse(NotificationHelper.isMuted(app, ANNA));
    }

    @Test
    public void blockWithoutDeleteKeepsTheThread() throws Exception {
        Application app = phone();
        MainActivity main = open(3);
        Ui.tap(ChatSheetTest.sheet(main, 2), app.getString(R.string.action_block));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The also-delete box starts unchecked, so confirming as shown only blocks.
        assertFalse(((CheckBox) Ui.find(confirm.getWindow().getDecorView(),
                app.getString(R.string.block_also_delete))).isChecked());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The block ends up in the platform's blocked-number list; the test also waits for the
        // toast that follows.
        Host.until(() -> android.provider.BlockedNumberContract.isBlocked(app, ANNA));
        Host.until(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        // All three messages of the thread are still there after blocking.
        assertEquals(3, ChatSheetTest.countIn(app, ANNA));
    }

    @Test
    public void samePhoneNumberRules() {
        // A + and a 00 both mark the country code, so these two match.
        assertTrue(WispUtils.isSamePhoneNumber("+31 6 1234 5678", "0031612345678"));
        // A leading trunk 0 is ignored: 020-123 4567 and 20 1234567 match.
        assertTrue(WispUtils.isSamePhoneNumber("020-123 4567", "20 1234567"));
        // A country code matches the trunk 0 it stands in for.
        assertTrue(WispUtils.isSamePhoneNumber("+31 20 123 4567", "020 1234567"));
        // More than three digits before the local part is another number.
        assertFalse(WispUtils.isSamePhoneNumber("+3199 20 123 4567", "020 1234567"));
        // Six digits are too short to match even themselves, as are letter-only senders and null,
        // which gives false instead of throwing.
        assertFalse(WispUtils.isSamePhoneNumber("123456", "123456"));
        assertFalse(WispUtils.isSamePhoneNumber("KPN", "KPN"));
        assertFalse(WispUtils.isSamePhoneNumber(null, "0612345678"));
    }

    @Test
    public void donateIsNotAskedWhenTurnedOffOrTooNew() throws Exception {
        Application app = phone();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - 40L * DAY;
        app.getSharedPreferences("wisp_stats", 0).edit().putLong("sent_encrypted", 99).commit();
        // 99 encrypted texts stay below the count that brings up the prompt; MainMenuTest shows
        // 120 reaching it.
        settle(open(3));
        assertFalse(app.getSharedPreferences("wisp_donate", 0).getBoolean("asked", false));

        app.getSharedPreferences("wisp_stats", 0).edit().putLong("sent_encrypted", 500).commit();
        // With off set, even 500 texts do not ask, and no dialog appears at all.
        app.getSharedPreferences("wisp_donate", 0).edit().putBoolean("off", true).commit();
        settle(open(3));
        assertFalse(app.getSharedPreferences("wisp_donate", 0).getBoolean("asked", false));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Waits until the screen's own worker has done what it was given. */
    static void settle(MainActivity main) throws Exception {
        // get() blocks until the empty task has run; for a worker that runs tasks in the order
        // given, all work queued before it is then done.
        main.executor.submit(() -> { }).get();
        Host.until(() -> true);
    }
}
