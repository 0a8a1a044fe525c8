/*
 * Checks that intents from other apps reach the right screen and that each entry screen forwards
 * the content and then finishes. deliver() resolves the intent through the package manager and
 * starts whichever activity the manifest filters choose, so the tests cover the manifest as well
 * as the code. Each test then reads the forwarded intent from the Robolectric shadow of the entry
 * activity and checks its target class and extras.
 */
package nl.norlavo.wisp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.ui.BackupActivity;
import nl.norlavo.wisp.ui.NewChatActivity;
import nl.norlavo.wisp.ui.OpenBackupActivity;
import nl.norlavo.wisp.ui.ShareActivity;
import nl.norlavo.wisp.ui.ThreadActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** What other apps hand to Wisp through its manifest: shared text or photos, a backup file. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    /** Starts the activity that the manifest picks for the intent, as the OS would. */
    static Activity deliver(Application app, Intent intent) {
        // resolveActivity applies the manifest's intent filters, so the activity picked here is
        // the one the OS would pick.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> target;
        try {
            target = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // A manifest entry naming a class that cannot be loaded becomes a test failure instead
            // of a checked exception.
            throw new AssertionError(e);
        }
        return Screens.start(target, intent).get();
    }

    static String component(Intent intent) {
        // Needs an explicit component on the intent; every forwarded intent checked here names its
        // target class.
        return intent.getComponent().getClassName();
    }

    /**
     * JUnit runs this after each test method, pairing with the Screens.start calls the tests make.
     */
    @After
    public void close() {
        Screens.close();
    }

    @Test
    public void sharedTextLosesItsTrackingAndGoesToANewChatOrTheShortcutsChat() throws Exception {
        Application app = Host.start();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Recipe")
                .putExtra(Intent.EXTRA_TEXT, " See https://Shop.Example.com/p?id=3&utm_source=x&fbclid=y#top. ");
        Activity share = deliver(app, send);
        assertTrue(share instanceof ShareActivity);
        assertTrue(share.isFinishing());
        Intent next = shadowOf(share).getNextStartedActivity();
        assertEquals(NewChatActivity.class.getName(), component(next));
        // Worked through: the subject comes first on its own line, the text is trimmed, utm_source
        // and fbclid are dropped with their separators, while id=3, the #top fragment, the
        // trailing period and the mixed-case host stay as given.
        assertEquals("Recipe\nSee https://Shop.Example.com/p?id=3#top.",
                next.getStringExtra("nl.norlavo.wisp.SHARED_TEXT"));

        // new Intent(send) copies the share intent; adding a shortcut ID of the form chat: plus an
        // address sends the text straight to that thread.
        Activity direct = deliver(app, new Intent(send)
                .putExtra("android.intent.extra.shortcut.ID", "chat:+31612345678"));
        Intent thread = shadowOf(direct).getNextStartedActivity();
        assertEquals(ThreadActivity.class.getName(), component(thread));
        assertEquals("+31612345678", thread.getStringExtra("nl.norlavo.wisp.ADDRESS"));
        // The direct route carries the cleaned text in EXTRA_TEXT, not in the SHARED_TEXT extra
        // the new-chat route uses.
        assertEquals("Recipe\nSee https://Shop.Example.com/p?id=3#top.", thread.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aSharedPhotoGoesToANewChat() throws Exception {
        Application app = Host.start();
        Uri photo = Uri.parse("content://media/external/images/7");
        Activity share = deliver(app, new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, photo));
        Intent next = shadowOf(share).getNextStartedActivity();
        assertEquals(NewChatActivity.class.getName(), component(next));
        // An image share passes the content Uri on unchanged under SHARED_PHOTO, and the share
        // screen still finishes.
        assertEquals(photo, next.getParcelableExtra("nl.norlavo.wisp.SHARED_PHOTO"));
        assertTrue(share.isFinishing());
    }

    @Test
    public void anOpenedBackupFileGoesToTheBackupScreen() throws Exception {
        Application app = Host.start();
        Uri file = Uri.parse("content://downloads/public/wisp-backup.bin");
        Activity open = deliver(app, new Intent(Intent.ACTION_VIEW).setDataAndType(file, "application/octet-stream"));
        assertTrue(open instanceof OpenBackupActivity);
        Intent next = shadowOf(open).getNextStartedActivity();
        assertEquals(BackupActivity.class.getName(), component(next));
        assertEquals(file, next.getData());
        // The file Uri becomes the data of the backup intent and opened_file is set to true.
        assertTrue(next.getBooleanExtra("opened_file", false));
        assertTrue(open.isFinishing());

        // Started directly with no data, the screen forwards nothing and shows the read-failed
        // toast instead.
        Activity empty = Screens.start(OpenBackupActivity.class,
                new Intent(Intent.ACTION_VIEW)).get();
        assertNull(shadowOf(empty).getNextStartedActivity());
        assertEquals(app.getString(R.string.backup_read_failed), ShadowToast.getTextOfLatestToast());
    }
}
