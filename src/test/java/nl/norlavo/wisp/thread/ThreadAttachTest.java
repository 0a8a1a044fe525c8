/*
 * Drives the thread screen under Robolectric to check what each entry of the attach sheet starts
 * or sends. Most tests pair first, open the sheet with sheet or attachSheet, tap one entry by its
 * label, then read the intent the thread started through started. The send tests instead collect
 * what went to the peer with ThreadSendTest.sentTo, call phones.to(app, "peer"), hand the texts to
 * Phones.deliverAll and open the thread for Phones.ME to see the result there. Tests that need a
 * feature write its preference or grant its permission before the sheet is opened.
 */
package nl.norlavo.wisp.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import app.game.GameType;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.ui.DrawingActivity;
import nl.norlavo.wisp.ui.ListActivity;
import nl.norlavo.wisp.ui.MusicActivity;
import nl.norlavo.wisp.ui.ThreadActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** What the thread's attach sheet and its extras start: secrets, drawings, songs, lists, contacts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phones.Recorder.class, qualifiers = "w360dp-h1600dp")
public class ThreadAttachTest {

    /**
     * Runs after each test, also when one fails, so the next test does not start with this test's
     * screens still open.
     */
    @After
    public void close() {
        Screen.close();
    }

    /** My thread with the peer, encryption set up, and the attach sheet open. */
    static ThreadActivity attachSheet(Application app) throws Exception {
        // Pairing has to come before sheet, because sheet waits for the thread to show
        // "Encrypted".
        Phones.paired(app);
        return sheet(app);
    }

    /**
     * Opens the thread with the peer and waits until the attach button is visible before clicking
     * it, then requires the "Send something" dialog, so callers can tap an entry in
     * Screen.dialog() right away. The caller must have paired and set any feature flags first.
     */
    static ThreadActivity sheet(Application app) {
        ThreadActivity thread = Screen.open(app, Phones.PEER).get();
        Screen.shows(thread, "Encrypted");
        Host.until(() -> thread.findViewById(R.id.attach).getVisibility() == View.VISIBLE);
        thread.findViewById(R.id.attach).performClick();
        Screen.need(Screen.dialog(), "Send something");
        return thread;
    }

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue, so a second call sees the
     * next one; a null becomes a failure with a readable message instead of a later
     * NullPointerException.
     */
    static Intent started(ThreadActivity thread) {
        Intent intent = shadowOf(thread).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        return intent;
    }

    @Test
    public void secretIsSentEncryptedAndOpensOnceOnTheirPhone() throws Exception {
        Application app = Host.start();
        Phones phones = Phones.paired(app);
        ThreadActivity thread = sheet(app);
        Screen.tap(Screen.dialog(), "Secret");
        // Tapping "Secret" replaces the sheet with a new dialog, so the current dialog is fetched
        // again before its fields are filled.
        View dialog = Screen.dialog();
        Screen.need(dialog, "Send a secret");
        ((EditText) dialog.findViewById(R.id.secret_label)).setText("Wifi");
        ((EditText) dialog.findViewById(R.id.secret_value)).setText("correct horse battery");
        Screen.button(DialogInterface.BUTTON_POSITIVE);
        List<String[]> sent = ThreadSendTest.sentTo(Phones.PEER, 1);
        // Every captured item is checked, so no part of what went out may carry the secret's
        // words.
        for (String[] t : sent) {
            assertTrue(t[1], !t[1].contains("horse"));
        }
        Screen.shows(thread, "Secret sent");
        // From here the test plays the receiving side: the captured texts are delivered and the
        // thread is opened for Phones.ME.
        phones.to(app, "peer");
        Phones.deliverAll(app, sent, Phones.ME, Phones.PEER);
        ThreadActivity theirs = Screen.open(app, Phones.ME).get();
        Screen.shows(theirs, "View once");
        Screen.tap(theirs.getWindow().getDecorView(), "View once");
        // Tapping "View once" must show the secret's value in a dialog; dismissing it has to
        // remove the "View once" entry from the open thread.
        Screen.dialogShows("correct horse battery");
        ShadowDialog.getLatestDialog().dismiss();
        Host.until(() -> Screen.find(theirs.getWindow().getDecorView(), "View once") == null);
        Screen.close();
        // Reopening loads the thread anew, which proves the secret is gone from storage as well as
        // from the list that was on screen.
        ThreadActivity again = Screen.open(app, Phones.ME).get();
        Screen.shows(again, "Today");
        assertTrue(Screen.find(again.getWindow().getDecorView(), "View once") == null);
    }

    @Test
    public void drawingOpensTheDrawingScreenForThisChat() throws Exception {
        Application app = Host.start();
        ThreadActivity thread = attachSheet(app);
        Screen.tap(Screen.dialog(), "Drawing");
        Intent intent = started(thread);
        assertEquals(DrawingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Phones.PEER, intent.getStringExtra("address"));
    }

    @Test
    public void listOpensTheSharedListScreenForThisChat() throws Exception {
        Application app = Host.start();
        ThreadActivity thread = attachSheet(app);
        Screen.tap(Screen.dialog(), "List");
        // The list screen may be started later than the tap, so the test waits with
        // peekNextStartedActivity, which leaves the intent queued for started to take.
        Host.until(() -> shadowOf(thread).peekNextStartedActivity() != null);
        Intent intent = started(thread);
        assertEquals(ListActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void songOpensTheMusicScreenForThisChat() throws Exception {
        Application app = Host.start();
        Phones.paired(app);
        // The music flag is written after pairing and before sheet, so the "Song" entry can be
        // tapped when the sheet opens.
        app.getSharedPreferences("wisp_music", 0).edit().putBoolean("enabled", true).commit();
        ThreadActivity thread = sheet(app);
        Screen.tap(Screen.dialog(), "Song");
        Intent intent = started(thread);
        assertEquals(MusicActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Phones.PEER, intent.getStringExtra("address"));
    }

    @Test
    public void contactAsksThePickerForAContact() throws Exception {
        Application app = Host.start();
        ThreadActivity thread = attachSheet(app);
        Screen.tap(Screen.dialog(), "Contact");
        Intent intent = started(thread);
        // The contact entry hands off to the system picker with ACTION_PICK rather than to a
        // screen of the app.
        assertEquals(Intent.ACTION_PICK, intent.getAction());
    }

    @Test
    public void gameOfferGoesToThePeerAndShowsInTheGameBar() throws Exception {
        Application app = Host.start();
        Phones.paired(app);
        // Games are turned on before the sheet opens, so "Game" can be tapped on it.
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("games", true).commit();
        ThreadActivity thread = sheet(app);
        Screen.tap(Screen.dialog(), "Game");
        // The item is found by the title WispUtils gives for checkers, so the test keeps working
        // if that title changes.
        Screen.item(nl.norlavo.wisp.ui.WispUtils.getGameTitle(thread, GameType.CHECKERS));
        Screen.button(DialogInterface.BUTTON_POSITIVE);
        List<String[]> sent = ThreadSendTest.sentTo(Phones.PEER, 1);
        // The first sent item must start with "#w", and the thread then has to show "Withdraw" for
        // the pending offer.
        assertTrue(sent.get(0)[1].startsWith("#w"));
        Host.until(() -> Screen.find(thread.getWindow().getDecorView(), "Withdraw") != null);
    }

    @Test
    public void voiceNoteOpensTheRecorder() throws Exception {
        Application app = Host.start();
        Phones.paired(app);
        // The audio permission is granted beforehand, so tapping "Voice note" goes straight to the
        // "Recording" dialog.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ThreadActivity thread = sheet(app);
        Screen.tap(Screen.dialog(), "Voice note");
        Screen.dialogShows("Recording");
    }

    @Test
    public void soundLinkButtonStartsLookingForThePhoneBeside() throws Exception {
        Application app = Host.start();
        Phones.paired(app);
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("chat_sound", true).commit();
        // This test uses the sound button on the thread itself, not the sheet, and needs both the
        // permission and the chat_sound flag.
        ThreadActivity thread = Screen.open(app, Phones.PEER).get();
        Host.until(() -> thread.findViewById(R.id.sound).getVisibility() == View.VISIBLE);
        // The first click must show the sound row with "Looking", and a second click on the same
        // button must hide the row again.
        thread.findViewById(R.id.sound).performClick();
        Host.until(() -> thread.findViewById(R.id.sound_row).getVisibility() == View.VISIBLE);
        Screen.shows(thread, "Looking");
        thread.findViewById(R.id.sound).performClick();
        Host.until(() -> thread.findViewById(R.id.sound_row).getVisibility() == View.GONE);
    }

    @Test
    public void pickedContactGoesAsACardToThePeer() throws Exception {
        Application app = Host.start();
        Phones phones = Phones.paired(app);
        // A raw contact is inserted first, so the phone row below can point at it through the id
        // taken from the returned URI.
        android.content.ContentValues raw = new android.content.ContentValues();
        raw.put("display_name", "Bob Builder");
        android.net.Uri rawUri = app.getContentResolver().insert(android.provider.ContactsContract.RawContacts.CONTENT_URI, raw);
        android.content.ContentValues phone = new android.content.ContentValues();
        phone.put(android.provider.ContactsContract.Data.RAW_CONTACT_ID, Long.parseLong(rawUri.getLastPathSegment()));
        phone.put(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER, "+31655555555");
        phone.put(android.provider.ContactsContract.CommonDataKinds.Phone.TYPE, 2);
        android.net.Uri row = app.getContentResolver().insert(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
        ThreadActivity thread = sheet(app);
        Screen.tap(Screen.dialog(), "Contact");
        Intent pick = started(thread);
        // Simulates the picker returning OK with the URI of the inserted phone row, which the
        // thread then reads to build the card.
        shadowOf(thread).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(
                android.content.ContentUris.withAppendedId(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        Long.parseLong(row.getLastPathSegment()))));
        // The confirmation dialog must show the picked number before the positive button sends the
        // card.
        Screen.dialogShows("+31655555555");
        Screen.button(DialogInterface.BUTTON_POSITIVE);
        List<String[]> sent = ThreadSendTest.sentTo(Phones.PEER, 1);
        phones.to(app, "peer");
        Phones.deliverAll(app, sent, Phones.ME, Phones.PEER);
        ThreadActivity theirs = Screen.open(app, Phones.ME).get();
        View root = theirs.getWindow().getDecorView();
        // On the receiving side the card is found by the number through Screen.described, waiting
        // until it appears.
        Host.until(() -> Screen.described(root, "+31655555555") != null);
    }
}
