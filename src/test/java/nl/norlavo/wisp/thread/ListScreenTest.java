/*
 * Drives ListActivity with two paired phones. newList starts an empty list for the peer, and add
 * types an item and waits until it shows. The tests then tick and hide items, send the list and
 * open it from the peer's chat after switching phones, and start or stop nearby, including a chat
 * already linked by sound.
 */
package nl.norlavo.wisp.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.ui.ListActivity;
import nl.norlavo.wisp.ui.SettingsActivity;
import nl.norlavo.wisp.ui.ThreadActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The shared list screen: editing a list and sending its changes to the chat. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phones.Recorder.class, qualifiers = "w360dp-h1600dp")
public class ListScreenTest {

    @After
    public void close() {
        Screen.close();
    }

    /**
     * The "new" extra starts an empty list for PEER. The method returns once listModel is set, so
     * tests can use it and its views.
     */
    static ListActivity newList(Application app) {
        ListActivity list = Screen.start(ListActivity.class, new Intent(app, ListActivity.class)
                .putExtra("address", Phones.PEER).putExtra("new", true)).get();
        Host.until(() -> list.listModel != null);
        return list;
    }

    static void add(ListActivity list, String item) {
        ((EditText) list.findViewById(R.id.add_field)).setText(item);
        list.findViewById(R.id.add).performClick();
        // Waiting until the item shows lets a following tap or find reach its row.
        Screen.shows(list, item);
    }

    @Test
    public void itemsAreAddedTickedAndHidden() throws Exception {
        Application app = Host.start();
        Phones.paired(app);
        ListActivity list = newList(app);
        add(list, "Milk");
        add(list, "Bread");
        Screen.tap(list.getWindow().getDecorView(), "Milk");
        // Either the "1 open" count or a checked item in the model shows that the tap ticked Milk.
        Host.until(() -> Screen.find(list.getWindow().getDecorView(), "1 open") != null
                || list.listModel.buildList().stream().anyMatch(i -> i.checked));
        // Calls setHideDone directly instead of going through any control.
        list.setHideDone(true);
        Host.until(() -> Screen.find(list.getWindow().getDecorView(), "Milk") == null);
        Screen.shows(list, "Bread");
    }

    @Test
    public void changesAreSentAndTheListOpensFromTheirChat() throws Exception {
        Application app = Host.start();
        Phones phones = Phones.paired(app);
        ListActivity list = newList(app);
        ((EditText) list.findViewById(R.id.title)).setText("Groceries");
        add(list, "Apples");
        list.findViewById(R.id.send).performClick();
        // One text to the peer is expected, a "#w" text carrying the list.
        List<String[]> sent = ThreadSendTest.sentTo(Phones.PEER, 1);
        assertTrue(sent.get(0)[1].startsWith("#w"));
        // Screen.close comes before switching so no screen outlives the move of the data folder.
        Screen.close();
        phones.to(app, "peer");
        // Delivers on the peer's phone each recorded text addressed to PEER, as coming from ME,
        // and waits until they are handled.
        Phones.deliverAll(app, sent, Phones.ME, Phones.PEER);
        ThreadActivity theirs = Screen.open(app, Phones.ME).get();
        android.view.View root = theirs.getWindow().getDecorView();
        // The list shows in the chat as a card found by its content description, not by a
        // TextView.
        Host.until(() -> Screen.described(root, "Groceries") != null);
        Screen.described(root, "Groceries").performClick();
        // Robolectric only records the started intent, so the test starts ListActivity itself with
        // that same intent.
        Host.until(() -> shadowOf(theirs).peekNextStartedActivity() != null);
        Intent open = shadowOf(theirs).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), open.getComponent().getClassName());
        ListActivity opened = Screen.start(ListActivity.class, open).get();
        Host.until(() -> opened.listModel != null);
        Screen.shows(opened, "Apples");
    }

    @Test
    public void nearbyStartsLookingForThePhoneBeside() throws Exception {
        Application app = Host.start();
        Phones.paired(app);
        // Microphone access is granted beforehand, and the test expects nearby to begin looking at
        // once.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ListActivity list = newList(app);
        add(list, "Milk");
        list.findViewById(R.id.nearby).performClick();
        Screen.shows(list, "Looking");
        Screen.tap(list.getWindow().getDecorView(), "Stop nearby");
        Host.until(() -> Screen.find(list.getWindow().getDecorView(), "Looking") == null);
        // After stopping, the button's label goes back to "Nearby".
        assertEquals("Nearby", ((TextView) list.findViewById(R.id.nearby)).getText().toString());
    }

    @Test
    public void aListOpenedFromAChatLinkedBySoundStartsNearby() throws Exception {
        Application app = Host.start();
        Phones.paired(app);
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // Taps the chat sound option on the settings screen before the thread is opened.
        Screen.start(SettingsActivity.class, new Intent(app, SettingsActivity.class)).get()
                .findViewById(R.id.chat_sound).performClick();
        ActivityController<ThreadActivity> chat = Screen.open(app, Phones.PEER);
        ThreadActivity thread = chat.get();
        Host.until(() -> thread.conversation != null);
        // Links the chat by sound from the thread screen.
        thread.findViewById(R.id.sound).performClick();
        // The chat stays linked while another screen is in front of it.
        chat.pause().stop();
        ListActivity list = newList(app);
        // A new list opened while the chat is linked is expected to show nearby as already
        // running.
        assertEquals("Stop nearby", ((TextView) list.findViewById(R.id.nearby)).getText().toString());
    }
}
