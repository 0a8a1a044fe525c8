/*
 * Drives NewChatActivity on the seeded phone from MainScreenTest, with one contact added. It
 * checks the recent and contacts sections, search by name and by digits, and the offer to text a
 * typed number. It also checks the short-code block and how shared text or a photo is passed on to
 * the chosen chat. addContact writes the contact straight into the contacts provider. open waits
 * for that contact's name in the list, and type sets the search field and waits for an expected
 * row, so each step starts from a settled list.
 */
package nl.norlavo.wisp.main;

import static nl.norlavo.wisp.main.MainScreenTest.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.ui.DrawingActivity;
import nl.norlavo.wisp.ui.NewChatActivity;
import nl.norlavo.wisp.ui.ThreadActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** New chat: recent chats and contacts, search by name or digits, a typed number, short codes. */
@RunWith(RobolectricTestRunner.class)
public class NewChatTest {
    /**
     * The number of the one contact each test adds as Bram Jansen; open() waits for that name to
     * appear.
     */
    static final String BRAM = "+31611122233";

    /**
     * Inserts an empty raw contact, then a name row and a phone row under its id; both data rows
     * carry RAW_CONTACT_ID and MIMETYPE so they belong to the same contact.
     */
    static void addContact(Application app, String name, String number) {
        long raw = ContentUris.parseId(app.getContentResolver().insert(
                ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues n = new ContentValues();
        n.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        n.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        n.put(StructuredName.DISPLAY_NAME, name);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, n);
        ContentValues p = new ContentValues();
        p.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        p.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        p.put(Phone.NUMBER, number);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, p);
    }

    /**
     * Precondition: Bram Jansen must already be added, or the wait can never hold. The intent
     * carries the share extras when a test needs them.
     */
    static NewChatActivity open(Intent intent) {
        NewChatActivity screen = Screens.start(NewChatActivity.class, intent).get();
        RecyclerView list = screen.findViewById(R.id.list);
        Host.until(() -> Ui.texts(list).contains("Bram Jansen"));
        return screen;
    }

    /**
     * Sets inputField directly and waits for a row whose text is exactly expected. On a timeout
     * the AssertionError is thrown again with the list's shown texts as its message and the first
     * error as its cause.
     */
    static void type(NewChatActivity screen, String text, String expected) {
        screen.inputField.setText(text);
        RecyclerView list = screen.findViewById(R.id.list);
        try {
            Host.until(() -> Ui.find(list, expected) != null);
        } catch (AssertionError e) {
            throw new AssertionError(Ui.texts(list).toString(), e);
        }
    }

    @After
    public void close() {
        Screens.close();
    }

    @Test
    public void recentChatsAndContactsAreSearchedByNameAndOpen() throws Exception {
        Application app = phone();
        addContact(app, "Bram Jansen", BRAM);
        NewChatActivity screen = open(new Intent());
        RecyclerView list = screen.findViewById(R.id.list);
        // With no search text, both the recent-chats heading and the contacts heading are shown.
        var shown = Ui.texts(list);
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.new_chat_recent)));
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.new_chat_contacts)));

        // Part of the last name finds the contact, and once a query is typed the recent heading is
        // gone.
        type(screen, "jans", "Bram Jansen");
        assertFalse(Ui.texts(list).contains(app.getString(R.string.new_chat_recent)));
        Ui.tap(list, "Bram Jansen");
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ThreadActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(BRAM, chat.getStringExtra("nl.norlavo.wisp.ADDRESS"));
        // Picking a chat also finishes the new chat screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTypedNumberIsOfferedAndShortCodesAreRefusedWhenSet() throws Exception {
        Application app = phone();
        addContact(app, "Bram Jansen", BRAM);
        // The short-code setting is turned on before the screen opens.
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("block_short_codes", true).commit();
        NewChatActivity screen = open(new Intent());
        RecyclerView list = screen.findViewById(R.id.list);

        // Digits find the chat whose number holds them, and offer the typed number too.
        type(screen, "7700", app.getString(R.string.new_chat_text_number, "7700"));
        // The four-digit number is refused: a dialog shows the blocked message, nothing is started
        // and the screen stays open.
        Ui.tap(list, app.getString(R.string.new_chat_text_number, "7700"));
        assertTrue(Ui.texts(Ui.dialog()).contains(app.getString(R.string.error_short_code_blocked)));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());

        // The error dialog is dismissed before the next search.
        ShadowDialog.getLatestDialog().dismiss();
        // The offer row shows the number formatted for the default locale's country; the expected
        // text is computed the same way, so the test holds in any locale.
        type(screen, "0611223344", app.getString(R.string.new_chat_text_number,
                android.telephony.PhoneNumberUtils.formatNumber("0611223344", java.util.Locale.getDefault().getCountry())));
        RecyclerView rows = screen.findViewById(R.id.list);
        // The typed-number offer is expected as the first row, and the address passed on is the
        // digits as typed, not the formatted text.
        rows.getChildAt(0).performClick();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals("0611223344", chat.getStringExtra("nl.norlavo.wisp.ADDRESS"));
    }

    @Test
    public void sharedTextAndPhotoAreCarriedToThePickedChat() throws Exception {
        Application app = phone();
        addContact(app, "Bram Jansen", BRAM);
        // With shared text the title reads share_to, and the text reaches the chosen thread as
        // EXTRA_TEXT.
        NewChatActivity screen = open(new Intent().putExtra("nl.norlavo.wisp.SHARED_TEXT", "look at this"));
        assertEquals(app.getString(R.string.share_to),
                ((android.widget.TextView) screen.findViewById(R.id.title)).getText().toString());
        Ui.tap(screen.findViewById(R.id.list), "Bram Jansen");
        assertEquals("look at this", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        Uri photo = Uri.parse("content://media/external/images/1");
        // A second screen, for a shared photo; the contact added above is still there for open()
        // to find.
        NewChatActivity photos = open(new Intent().putExtra("nl.norlavo.wisp.SHARED_PHOTO", photo));
        Ui.tap(photos.findViewById(R.id.list), "Bram Jansen");
        // Picking a chat with a photo starts two activities, a thread and a drawing screen; the
        // lines below work out which intent is which, so the test holds in either order.
        Intent first = shadowOf(photos).getNextStartedActivity();
        Intent second = shadowOf(photos).getNextStartedActivity();
        Intent last = DrawingActivity.class.getName().equals(first.getComponent().getClassName()) ? first : second;
        Intent thread = last == first ? second : first;
        assertEquals(ThreadActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals(DrawingActivity.class.getName(), last.getComponent().getClassName());
        // The drawing screen gets the photo under "photo" and the contact's number under
        // "address".
        assertEquals(photo, last.getParcelableExtra("photo"));
        assertEquals(BRAM, last.getStringExtra("address"));
    }
}
