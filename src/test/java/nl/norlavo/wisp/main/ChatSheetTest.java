/*
 * Tests each action in the long-press sheet of a conversation row, on the seeded phone and
 * addresses from MainScreenTest. sheet clears the recorded dialogs, long-presses a row and waits
 * until a dialog shows, so getLatestDialog is that sheet and not an earlier one; Ui reads and taps
 * its texts. Each test then checks the effect on screen and in stored state: SMS rows, the
 * wisp_chats preferences, pinned and muted chats, or the block list. In the seeded order, row 0 is
 * UK, row 1 PARCEL and row 2 ANNA, unless a pin changes it.
 */
package nl.norlavo.wisp.main;

import static nl.norlavo.wisp.main.MainScreenTest.ANNA;
import static nl.norlavo.wisp.main.MainScreenTest.PARCEL;
import static nl.norlavo.wisp.main.MainScreenTest.UK;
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
import android.content.Intent;
import android.database.Cursor;
import android.provider.BlockedNumberContract;
import android.provider.Telephony;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.core.ConversationKeys;
import app.messaging.ContactNames;
import app.messaging.MessageUtils;
import app.messaging.NotificationHelper;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.ui.ContactSecurityActivity;
import nl.norlavo.wisp.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The action sheet of a conversation row (long press) and each of its actions. */
@RunWith(RobolectricTestRunner.class)
public class ChatSheetTest {

    /** Long-presses the row at index and waits for its sheet; returns the sheet's content. */
    static View sheet(MainActivity main, int index) {
        // Clears earlier dialogs so the wait below can only end on this sheet.
        ShadowDialog.reset();
        // performLongClick returns true only if the row handled the long press.
        assertTrue(row(main, index).performLongClick());
        Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return Ui.dialog();
    }

    static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.list);
    }

    /**
     * Counts every SMS row, received or sent, whose address matches exactly.
     */
    static int countIn(Application app, String address) {
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null,
                "address = ?", new String[] {address}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void longPressShowsTheChatsActions() throws Exception {
        Application app = phone();
        MainActivity main = open(3);
        View sheet = sheet(main, 0);
        var texts = Ui.texts(sheet);
        for (int id : new int[] {R.string.action_pin, R.string.action_mute, R.string.action_security,
                R.string.action_delete, R.string.action_block}) {
            assertTrue(texts.toString(), texts.contains(app.getString(id)));
        }
        // The sheet also shows the chat's address.
        assertTrue(texts.contains(UK));
        // Every chat of the seed has an unread text, so none offers "mark unread".
        assertFalse(texts.contains(app.getString(R.string.action_mark_unread)));
    }

    @Test
    public void pinMovesTheChatToTheTop() throws Exception {
        Application app = phone();
        MainActivity main = open(3);
        // Pinning ANNA's chat (row 2) puts it on top with its pin mark; unpinning puts UK's chat
        // back on top.
        Ui.tap(sheet(main, 2), app.getString(R.string.action_pin));
        Host.until(() -> Ui.texts(row(main, 0)).contains("Great, see you then!")
                && row(main, 0).findViewById(R.id.pinned).getVisibility() == View.VISIBLE);
        assertTrue(NotificationHelper.getPinnedChats(app).contains(ConversationKeys.keyFor(app, ANNA)));
        Ui.tap(sheet(main, 0), app.getString(R.string.action_unpin));
        Host.until(() -> NotificationHelper.getPinnedChats(app).isEmpty()
                && Ui.texts(row(main, 0)).contains("Thank you so much!"));
    }

    @Test
    public void markUnreadMakesTheNewestReceivedTextUnread() throws Exception {
        Application app = phone();
        // Every UK text is marked read first, so the unread dot is gone and the sheet offers "mark
        // unread".
        ContentValues read = new ContentValues();
        read.put(Telephony.Sms.READ, 1);
        app.getContentResolver().update(Telephony.Sms.CONTENT_URI, read, "address = ?", new String[] {UK});
        MainActivity main = open(3);
        assertEquals(View.GONE, row(main, 0).findViewById(R.id.unread_dot).getVisibility());
        Ui.tap(sheet(main, 0), app.getString(R.string.action_mark_unread));
        Host.until(() -> row(main, 0).findViewById(R.id.unread_dot).getVisibility() == View.VISIBLE);
        // Exactly one UK text is unread again, and it is the newest received one.
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[] {Telephony.Sms.BODY}, "read = 0 AND address = ?", new String[] {UK}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Thank you so much!", c.getString(0));
        }
    }

    @Test
    public void muteForEightHoursAndUnmute() throws Exception {
        Application app = phone();
        MainActivity main = open(3);
        Ui.tap(sheet(main, 1), app.getString(R.string.action_mute));
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        long before = System.currentTimeMillis();
        // Picks the second choice, which the checks below show is eight hours.
        choices.getListView().performItemClick(null, 1, 1);
        String key = "muted:" + ConversationKeys.keyFor(app, PARCEL);
        Host.until(() -> app.getSharedPreferences("wisp_chats", 0).contains(key));
        long until = app.getSharedPreferences("wisp_chats", 0).getLong(key, 0);
        // The stored time is between before + 28_800_000 ms (8 h) and now + 8 h, allowing for the
        // time the tap took.
        assertTrue(until >= before + 8 * 3_600_000L && until <= System.currentTimeMillis() + 8 * 3_600_000L);
        assertTrue(NotificationHelper.isMuted(app, PARCEL));

        // updateHeader is called before waiting for the row's muted mark.
        main.updateHeader();
        Host.until(() -> row(main, 1).findViewById(R.id.muted).getVisibility() == View.VISIBLE);
        Ui.tap(sheet(main, 1), app.getString(R.string.action_unmute));
        Host.until(() -> !app.getSharedPreferences("wisp_chats", 0).contains(key));
    }

    @Test
    public void securityOpensTheContactsSecurityScreen() throws Exception {
        Application app = phone();
        MainActivity main = open(3);
        // Earlier starts are cleared, so the next recorded start comes from the security action.
        shadowOf(main).clearNextStartedActivities();
        Ui.tap(sheet(main, 1), app.getString(R.string.action_security));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactSecurityActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PARCEL, next.getStringExtra("address"));
    }

    @Test
    public void deleteAfterConfirmingRemovesTheThreadAndItsState() throws Exception {
        Application app = phone();
        // ANNA's chat is pinned first, so deleting it must also remove the pin.
        NotificationHelper.setPinned(app, ANNA, true);
        MainActivity main = open(3);
        Ui.tap(sheet(main, 0), app.getString(R.string.action_delete));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three rows become two once the thread is gone.
        Host.until(() -> list(main).getAdapter().getItemCount() == 2);
        assertEquals(0, countIn(app, ANNA));
        // UK's two texts are untouched.
        assertEquals(2, countIn(app, UK));
        assertTrue(NotificationHelper.getPinnedChats(app).isEmpty());
    }

    @Test
    public void blockWithDeleteBlocksTheNumberAndRemovesTheThread() throws Exception {
        Application app = phone();
        MainActivity main = open(3);
        Ui.tap(sheet(main, 1), app.getString(R.string.action_block));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The option is found by its label in the dialog and ticked, so the thread is deleted
        // along with the block.
        CheckBox delete = (CheckBox) Ui.find(confirm.getWindow().getDecorView(),
                app.getString(R.string.block_also_delete));
        delete.setChecked(true);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.blocked_done, ContactNames.lookupName(app, PARCEL)), ShadowToast.getTextOfLatestToast());
        assertTrue(BlockedNumberContract.isBlocked(app, PARCEL));
        Host.until(() -> list(main).getAdapter().getItemCount() == 2);
        assertEquals(0, countIn(app, PARCEL));
    }

    @Test
    public void unblockLiftsTheBlock() throws Exception {
        Application app = phone();
        // UK is blocked before the screen opens, so its sheet offers unblock instead of block.
        assertTrue(MessageUtils.blockNumber(app, UK));
        MainActivity main = open(3);
        View sheet = sheet(main, 0);
        assertFalse(Ui.texts(sheet).contains(app.getString(R.string.action_block)));
        Ui.tap(sheet, app.getString(R.string.action_unblock));
        Host.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unblocked_done, ContactNames.lookupName(app, UK)), ShadowToast.getTextOfLatestToast());
        assertFalse(BlockedNumberContract.isBlocked(app, UK));
        // Unblocking deletes nothing: ANNA's three texts are still there.
        assertEquals(3, countIn(app, ANNA));
    }
}
