/*
 * Exercises the restore screen: a correct phrase on a fresh phone stores the identity and opens
 * the main screen, and each kind of bad phrase gets its own message. Restoring over a different
 * identity asks first, then wipes databases, settings and the phone's texts before asking for a
 * restart. That restart ends the process, so awaitPosted finds the posted restart task by walking
 * the main message queue by reflection without running it.
 */
package nl.norlavo.wisp.identity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.provider.Telephony;
import android.view.View;

import androidx.activity.RunnableDispatcher;
import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.crypto.IdentityStore;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.ui.MainActivity;
import nl.norlavo.wisp.ui.RestorePhraseActivity;
import nl.norlavo.wisp.ui.RestorePhraseTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RestorePhraseTest {

    static RestorePhraseActivity open(Application app) {
        return IdentityTest.start(RestorePhraseActivity.class, new Intent(app, RestorePhraseActivity.class));
    }

    /**
     * Returns the error text if the error view is visible after submitting, otherwise null.
     */
    static String error(RestorePhraseActivity screen, String phrase) {
        screen.wordInput.setText(phrase);
        screen.submitButton.performClick();
        return screen.errorView.getVisibility() == View.VISIBLE ? screen.errorView.getText().toString() : null;
    }

    @Test
    public void restoreOnANewPhoneStoresTheIdentity() {
        Application app = Host.start();
        RestorePhraseActivity screen = open(app);
        // Double spaces, upper case and a trailing newline still count as 24 words.
        screen.wordInput.setText(String.join("  ", IdentityTest.phrase()).toUpperCase() + "\n");
        assertEquals(app.getString(R.string.restore_count, 24), screen.countView.getText().toString());
        screen.submitButton.performClick();
        Intent main = IdentityTest.next(screen);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(app.getString(R.string.restore_done), ShadowToast.getTextOfLatestToast());
        assertTrue(IdentityStore.hasIdentity(app));
    }

    @Test
    public void restoreExplainsWhatIsWrongWithThePhrase() {
        Application app = Host.start();
        RestorePhraseActivity screen = open(app);
        List<String> words = new ArrayList<>(IdentityTest.phrase());
        // Twenty-three words give the count message, filled in with 23.
        assertEquals(app.getString(R.string.restore_error_count, 23),
                error(screen, String.join(" ", words.subList(0, 23))));
        // Index 4 is the fifth word, so the message names position 5 and the word.
        words.set(4, "wisp");
        assertEquals(app.getString(R.string.restore_error_word, 5, "wisp"), error(screen, String.join(" ", words)));
        words = new ArrayList<>(IdentityTest.phrase());
        // Swapping two words keeps every word valid but breaks the checksum; if the first two are
        // equal the swap would change nothing, so the third is swapped in instead.
        Collections.swap(words, 0, 1);
        if (words.get(0).equals(words.get(1))) Collections.swap(words, 0, 2);
        assertEquals(app.getString(R.string.restore_error_checksum), error(screen, String.join(" ", words)));
        // Typing hides the error again.
        screen.wordInput.append(" ");
        assertEquals(View.GONE, screen.errorView.getVisibility());
        assertFalse(IdentityStore.hasIdentity(app));
    }

    @Test
    public void replacingAnotherIdentityWipesTheAppAndRestarts() throws Exception {
        Application app = Host.start();
        // The app gets the SMS role and its permissions before texts are added here and later
        // checked for removal.
        SmsRole.hold(app);
        byte[] other = new byte[32];
        other[0] = 9;
        // A different identity is stored first, so restoring SEED replaces it rather than creating
        // one.
        IdentityStore.storeSeed(app, other);
        // A setting, a database and an inbox text with the encrypted placeholder body are all
        // expected to be gone after the wipe.
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("compress_texts", true).commit();
        app.openOrCreateDatabase("chats.db", 0, null).close();
        ContentValues placeholder = new ContentValues();
        placeholder.put(Telephony.Sms.ADDRESS, "+31612345678");
        placeholder.put(Telephony.Sms.BODY, app.getString(R.string.placeholder_encrypted));
        app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, placeholder);

        RestorePhraseActivity screen = open(app);
        screen.wordInput.setText(String.join(" ", IdentityTest.phrase()));
        screen.submitButton.performClick();
        // Replacing another identity needs confirmation in a dialog, which this waits for and
        // accepts.
        Host.until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The wipe ends by asking for a restart, which ends the process: the test stops there.
        RestorePhraseTask restart = awaitPosted(RestorePhraseTask.class);
        // The restart task is only inspected, never run, so the process is not ended.
        assertEquals(0, restart.caseIndex);
        screen.finish();
        // The new seed is stored and the databases, the setting and every SMS row are gone.
        assertArrayEquals(IdentityTest.SEED, IdentityStore.loadSeed(app));
        assertEquals(0, app.databaseList().length);
        assertFalse(app.getSharedPreferences("wisp_settings", 0).contains("compress_texts"));
        try (android.database.Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /** Waits, without running the main thread, until a task of this type is posted to it. */
    static <T> T awaitPosted(Class<T> type) throws Exception {
        // Message.next and MessageQueue.mMessages are hidden fields; through them the queue's
        // linked list of pending messages is walked.
        Field next = Message.class.getDeclaredField("next");
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        next.setAccessible(true);
        head.setAccessible(true);
        MessageQueue queue = Looper.getMainLooper().getQueue();
        // Gives up after 10 seconds (10_000_000_000 ns).
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            // Holding the queue's lock, as its own enqueueing does, keeps the list from changing
            // while it is walked.
            synchronized (queue) {
                for (Message m = (Message) head.get(queue); m != null; m = (Message) next.get(m)) {
                    // A posted runnable wrapped in RunnableDispatcher carries the task in its
                    // secondary field, which is checked against the wanted type.
                    if (m.getCallback() instanceof RunnableDispatcher d && type.isInstance(d.secondary)) {
                        return type.cast(d.secondary);
                    }
                }
            }
            // Polls every 5 ms so the posting thread can run.
            Thread.sleep(5);
        }
        throw new AssertionError("nothing posted");
    }
}
