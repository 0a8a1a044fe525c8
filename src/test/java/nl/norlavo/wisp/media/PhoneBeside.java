package nl.norlavo.wisp.media;

import static nl.norlavo.wisp.media.Phones.ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;
import android.view.View;

import app.features.SmsFacade;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.main.Ui;
import nl.norlavo.wisp.ui.ListActivity;
import nl.norlavo.wisp.ui.SettingsActivity;
import nl.norlavo.wisp.ui.SoundPairingActivity;
import nl.norlavo.wisp.ui.ThreadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * What the user of the phone beside does, in that phone's own process (see Beside), while the test
 * that started it works the first phone. Not a test by itself: Beside runs one of these.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phones.Recorder.class, Speaker.class})
public class PhoneBeside {

    /** Opens the chat with me, switches the sound link on and tells the text that arrives by it. */
    @Test
    public void hearsATextByTheLink() throws Exception {
        try (Beside me = Beside.join()) {
            Application app = RuntimeEnvironment.getApplication();
            soundInChats();
            ThreadActivity thread = Robolectric.buildActivity(ThreadActivity.class, ThreadActivity.createIntent(app, ME)).setup().get();
            Beside.until(() -> thread.conversation != null);
            int kept = inbox(app);
            thread.findViewById(R.id.sound).performClick();
            View pill = thread.findViewById(R.id.sound_row);
            String linked = app.getString(R.string.chat_sound_linked);
            Beside.until(() -> Ui.texts(pill).stream().anyMatch(t -> t.startsWith(linked)));
            String text = me.heard("sending");
            Beside.until(() -> inbox(app) > kept);
            assertTrue(thread.findViewById(R.id.messages).getHeight() > 0);
            Beside.until(() -> Ui.find(thread.findViewById(R.id.messages), text) != null);
            me.say("seen", text);
            // The phone stays on until mine has the text as sent, so that the confirmation it plays is heard.
            me.heard("kept");
        }
    }

    /** Opens the list I texted from our chat, switches nearby on and tells the item that arrives by sound. */
    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void takesAListByTheLink() throws Exception {
        try (Beside me = Beside.join()) {
            Application app = RuntimeEnvironment.getApplication();
            ThreadActivity chat = Robolectric.buildActivity(ThreadActivity.class, ThreadActivity.createIntent(app, ME)).setup().get();
            String card = app.getString(R.string.list_card_cd, "Groceries", app.getResources().getQuantityString(R.plurals.list_card_items, 1, 1));
            Beside.until(() -> ChatMediaTest.described(chat.getWindow().getDecorView(), card) != null);
            ChatMediaTest.described(chat.getWindow().getDecorView(), card).performClick();
            Beside.until(() -> shadowOf(chat).peekNextStartedActivity() != null);
            ListActivity list = Robolectric.buildActivity(ListActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
            Beside.until(() -> list.listModel != null);
            list.findViewById(R.id.nearby).performClick();
            String item = me.heard("sending");
            Beside.until(() -> Ui.find(list.findViewById(R.id.items), item) != null);
            me.say("seen", item);
            me.heard("kept");
        }
    }

    /** The user turns on the sound link in the app's settings. */
    static void soundInChats() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.chat_sound).performClick();
        Beside.until(() -> settings.getSharedPreferences("wisp_settings", 0).getBoolean("chat_sound", false));
    }

    /** How many texts from me the phone keeps in its inbox. */
    static int inbox(Application app) {
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, null,
                "address = ?", new String[] {ME}, null)) {
            return c.getCount();
        }
    }

    /** Opens the sound pairing that my QR screen asked for, starts it with me and marks the match. */
    @Test
    public void pairsBySound() throws Exception {
        try (Beside me = Beside.join()) {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = Intent.parseUri(me.heard("open"), 0);
            SoundPairingActivity pairing = Robolectric.buildActivity(SoundPairingActivity.class, intent).setup().get();
            me.say("ready", "");
            me.heard("start");
            pairing.primaryButton.performClick();
            Beside.until(() -> pairing.pairingState == 3);
            assertEquals(View.VISIBLE, pairing.fingerprintView.getVisibility());
            me.say("safety number", pairing.fingerprintView.getText().toString());
            assertEquals(app.getString(R.string.sound_match), pairing.primaryButton.getText().toString());
            pairing.primaryButton.performClick();
            Beside.until(pairing::isFinishing);
            assertEquals(Boolean.TRUE, SmsFacade.isVerified(app, ME));
        }
    }
}
