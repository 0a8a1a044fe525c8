/*
 * Combines two numbers of one contact into a single chat through CombineActivity. The test seeds
 * SMS data, saves a contact under Anna's canonical address and records an event that ties her work
 * number to it, so the facade reports two contacts for her first number. It then steps through the
 * screen: wait for the next button, confirm the alert, and check that the activity finishes, opens
 * CombinedChatActivity for the number it was given, and records that conversation's key in the
 * combined set.
 */
package nl.norlavo.wisp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.nio.file.Paths;

import app.core.ConversationKeys;
import app.features.MessageStore;
import app.features.SmsFacade;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.host.SmsSeed;
import nl.norlavo.wisp.ui.CombineActivity;
import nl.norlavo.wisp.ui.CombinedChatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Combining a contact's numbers into one chat. */
@RunWith(RobolectricTestRunner.class)
public class CombineTest {
    /**
     * Two numbers for one person. ANNA is the address the screen is opened with and the one the
     * combined chat is keyed on.
     */
    static final String ANNA = "+31612345678";
    static final String ANNA_WORK = "+31687654321";

    @After
    public void close() {
        Screens.close();
    }

    @Test
    public void aContactsTwoNumbersAreCombinedIntoOneChat() throws Exception {
        Application app = Host.start();
        SmsRole.hold(app);
        SmsSeed.load(app, Paths.get("src/test/resources/sms-seed.tsv"));
        // The engine has seen Anna's identity from her second number too (state 3).
        String canonical = SmsFacade.getStore(app).canonicalAddress(ANNA);
        MessageStore store = MessageStore.getInstance(app);
        // A contact record must exist for the canonical address before the event below can link
        // the second number to it.
        store.saveContact(canonical, new byte[32], true, false);
        store.recordEvent(3, System.currentTimeMillis(), SmsFacade.getStore(app).canonicalAddress(ANNA_WORK), canonical);
        // Both numbers now resolve to Anna, which is what lets the combine screen offer them
        // together.
        assertEquals(2, SmsFacade.getContacts(app, ANNA).size());

        CombineActivity combine = Screens.start(CombineActivity.class,
                new Intent().putExtra("address", ANNA)).get();
        View next = combine.findViewById(R.id.combine_next);
        // The next button becomes visible only once the screen is ready, so the test waits for it
        // before clicking.
        Host.until(() -> next.getVisibility() == View.VISIBLE);
        next.performClick();
        Host.until(() -> SettingsTest.lastAlert() != null && SettingsTest.lastAlert().isShowing());
        SettingsTest.lastAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(combine::isFinishing);
        // The activity hands over to the combined chat with the first number as the contact extra,
        // not the work number.
        Intent chat = shadowOf(combine).getNextStartedActivity();
        assertEquals(CombinedChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ANNA, chat.getStringExtra("contact"));
        // The combined set in wisp_combined holds conversation keys rather than raw numbers, so
        // the check goes through ConversationKeys.keyFor.
        assertTrue(app.getSharedPreferences("wisp_combined", 0).getStringSet("combined", java.util.Set.of())
                .contains(ConversationKeys.keyFor(app, ANNA)));
    }
}
