/*
 * Drives the main screen under Robolectric on a phone seeded with texts. It checks the order and
 * marks of conversation rows, the empty state, and taps that open a thread or the identity
 * screens. It also checks the work done at startup. phone() sets up what a test needs before any
 * screen opens: the SMS role, contacts and notification permissions, the intro flag and the seed
 * file. open(rows) then starts MainActivity and waits for that many rows. Screens are closed after
 * each test, and checks on started activities read them in the order the screen launched them.
 */
package nl.norlavo.wisp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.file.Paths;
import java.util.List;

import app.core.ConversationKeys;
import app.messaging.NotificationHelper;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.crypto.IdentityStore;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.host.SmsSeed;
import nl.norlavo.wisp.ui.IdentityActivity;
import nl.norlavo.wisp.ui.IdentitySetupActivity;
import nl.norlavo.wisp.ui.MainActivity;
import nl.norlavo.wisp.ui.ThreadActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen: the conversation list, its header and what the app does when it starts. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Addresses of the three chats the seeded phone lists; tests pin, mute, tap or send to these
     * numbers.
     */
    static final String ANNA = "+31612345678";
    static final String PARCEL = "+31687654321";
    static final String UK = "+447700900123";

    /** A phone with the seeded texts on which the app holds the SMS role and has seen the intro. */
    static Application phone() throws Exception {
        Application app = Host.start();
        SmsRole.hold(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.POST_NOTIFICATIONS);
        // Marks the intro as seen, so the main screen is expected to open on the list.
        app.getSharedPreferences("intro", 0).edit().putBoolean("seen", true).commit();
        // The path is relative, so the tests must run with the module directory as the working
        // directory.
        SmsSeed.load(app, Paths.get("src/test/resources/sms-seed.tsv"));
        return app;
    }

    /**
     * Waits until the adapter holds rows items and as many children are laid out; waiting for the
     * children keeps row() from getting null, since RecyclerView.getChildAt returns null past the
     * laid-out views.
     */
    static MainActivity open(int rows) {
        MainActivity main = Screens.start(MainActivity.class).get();
        RecyclerView list = main.findViewById(R.id.list);
        Host.until(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
        return main;
    }

    /**
     * The index counts laid-out children from the top, so row 0 is the first row shown.
     */
    static View row(MainActivity main, int index) {
        return ((RecyclerView) main.findViewById(R.id.list)).getChildAt(index);
    }

    @After
    public void close() {
        Screens.close();
    }

    @Test
    public void listPutsPinnedChatsFirstAndShowsDraftAndMute() throws Exception {
        Application app = phone();
        // Pins the parcel chat, mutes Anna's with Long.MAX_VALUE as its end time, and leaves a
        // draft in the UK chat that holds a double space and a line break.
        NotificationHelper.setPinned(app, PARCEL, true);
        NotificationHelper.setMuteUntil(Long.MAX_VALUE, app, ANNA);
        androidx.emoji2.text.l_2.saveDraft(app, ConversationKeys.keyFor(app, UK), "see  you\nsoon");

        MainActivity main = open(3);

        List<String> pinned = Ui.texts(row(main, 0));
        assertTrue(pinned.toString(), pinned.contains("Your parcel will arrive tomorrow between 10 and 12."));
        assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.pinned).getVisibility());
        // Then by time: the UK chat (12 min) before Anna's (170 min).
        assertTrue(Ui.texts(row(main, 1)).contains(app.getString(R.string.draft_prefix, "see you soon")));
        List<String> anna = Ui.texts(row(main, 2));
        assertTrue(anna.toString(), anna.contains("Great, see you then!"));
        // Anna's row is the muted one and shows the mute mark but not the pin mark.
        assertEquals(View.VISIBLE, row(main, 2).findViewById(R.id.muted).getVisibility());
        assertEquals(View.GONE, row(main, 2).findViewById(R.id.pinned).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.empty_state).getVisibility());
    }

    @Test
    public void emptyPhoneShowsTheEmptyState() throws Exception {
        // Starts without phone(): no seed file is loaded and no permissions are granted, so there
        // are no chats to list.
        Application app = Host.start();
        SmsRole.hold(app);
        app.getSharedPreferences("intro", 0).edit().putBoolean("seen", true).commit();
        MainActivity main = Screens.start(MainActivity.class).get();
        // The wait needs both the empty-state container to show and its title text to be found
        // under the root view.
        Host.until(() -> main.findViewById(R.id.empty_state).getVisibility() == View.VISIBLE
                && Ui.find(main.findViewById(R.id.root), app.getString(R.string.empty_title)) != null);
        // On the empty state the new-chat button still shows, and the empty-state button stays
        // gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.empty_button).getVisibility());
    }

    @Test
    public void tappingARowOpensItsThread() throws Exception {
        phone();
        MainActivity main = open(3);
        // Opening with no identity also starts the setup screen, so earlier starts are cleared to
        // leave only the one caused by the tap.
        shadowOf(main).clearNextStartedActivities();
        // With nothing pinned, the UK chat is the top row, which is why the thread opened is for
        // UK.
        row(main, 0).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ThreadActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(UK, next.getStringExtra("nl.norlavo.wisp.ADDRESS"));
    }

    @Test
    public void withoutIdentityTheAppOpensSetupAndTheHeaderAsksForIt() throws Exception {
        // No seed is stored here, so the screen is expected to launch IdentitySetupActivity by
        // itself when it opens.
        Application app = phone();
        MainActivity main = open(3);
        assertEquals(IdentitySetupActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A second read finds nothing, so setup is launched only once on opening.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(app.getString(R.string.header_setup),
                ((android.widget.TextView) main.findViewById(R.id.identity_label)).getText().toString());
        // While there is no identity, tapping the wordmark launches setup again.
        main.findViewById(R.id.wordmark).performClick();
        assertEquals(IdentitySetupActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withIdentityTheHeaderFollowsTheConfirmedPhrase() throws Exception {
        Application app = phone();
        // Storing a seed gives the phone an identity, so nothing is expected to launch on opening.
        IdentityStore.storeSeed(app, new byte[32]);
        MainActivity main = open(3);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        android.widget.TextView label = main.findViewById(R.id.identity_label);
        // Until the phrase is confirmed, the header asks for a backup, and tapping its row opens
        // IdentityActivity.
        assertEquals(app.getString(R.string.header_backup), label.getText().toString());
        main.findViewById(R.id.identity_row).performClick();
        assertEquals(IdentityActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // updateHeader is called directly after phrase_confirmed is set, so this check does not
        // depend on the screen noticing the change by itself.
        app.getSharedPreferences("identity", 0).edit().putBoolean("phrase_confirmed", true).commit();
        main.updateHeader();
        assertEquals(app.getString(R.string.header_ready), label.getText().toString());
    }

    @Test
    public void startupFailsStuckTextsAndRemindsOfAnOldBackup() throws Exception {
        Application app = phone();
        // Puts a text in the outbox dated 20 minutes back (20 × 60 000 ms), old enough to be
        // treated as stuck at startup.
        ContentValues stuck = new ContentValues();
        stuck.put(Telephony.Sms.ADDRESS, ANNA);
        stuck.put(Telephony.Sms.BODY, "stuck");
        stuck.put(Telephony.Sms.DATE, System.currentTimeMillis() - 20 * 60_000L);
        app.getContentResolver().insert(Telephony.Sms.Outbox.CONTENT_URI, stuck);
        // Sets last_backup 40 days back; the L keeps 40 × 86 400 000 = 3 456 000 000 in long
        // arithmetic, a value that would overflow an int.
        app.getSharedPreferences("wisp_backup", 0).edit()
                .putLong("last_backup", System.currentTimeMillis() - 40L * 86_400_000L).commit();

        // The stuck text goes to Anna, whose chat is already listed, so the list still has three
        // rows.
        open(3);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Exactly one notification is expected once startup has run.
        Host.until(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        // Startup must move the stuck outbox text to the failed type.
        Host.until(() -> typeOf(app, "stuck") == Telephony.Sms.MESSAGE_TYPE_FAILED);
        // The single notification is looked up by this id with a null tag.
        assertNotNull(shadowOf(notifications).getNotification(null, 0xBAC0));
    }

    /**
     * Returns the type of the first SMS whose body matches exactly, or -1 when no row has that
     * body.
     */
    static int typeOf(Application app, String body) {
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[] {Telephony.Sms.TYPE}, "body = ?", new String[] {body}, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }
}
