/*
 * Drives chat games end to end between this phone and a paired contact's phone: offers made from
 * the attach menu, invitations answered in the chat's game bar, and a withdrawn offer accepted
 * late. Each test acts on the open chat screen, then carries the last text sent here to the
 * contact with receive, or the contact's answer back with does or send. It then compares the game
 * status each phone stores. Screens are closed after every test.
 */
package nl.norlavo.wisp.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.view.View;

import app.features.GameHelper;
import app.features.SmsFacade;
import app.game.GameEvent;
import app.game.GameNode;
import app.game.GameType;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.ui.ThreadActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Games offered and answered in a chat with a contact, through the game bar. */
@RunWith(RobolectricTestRunner.class)
public class ChatGameTest {
    static final String ANNA = "+31612345678";

    Application app;
    Peer anna;

    /**
     * Runs before each test. Pairing must leave the chat encrypted. Each phone gets the games
     * setting in its own preferences; the contact's write runs inside inPeer so it lands in that
     * phone's preferences.
     */
    @Before
    public void pairWithAnna() throws Exception {
        app = Host.start();
        SmsRole.hold(app);
        anna = new Peer(app, ANNA);
        anna.pair();
        assertTrue(SmsFacade.getStatus(app, ANNA).isEncrypted());
        // Both have games turned on in their settings.
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("games", true).commit();
        anna.inPeer(() -> anna.context().getSharedPreferences("wisp_settings", 0).edit().putBoolean("games", true).commit());
    }

    /**
     * Returns the first game of the given kind, or null when none matches; it takes List<?> so the
     * list from the contact's games() can be passed too.
     */
    static GameNode game(List<?> games, GameType kind) {
        for (Object o : games) {
            if (((GameNode) o).kind == kind) {
                return (GameNode) o;
            }
        }
        return null;
    }

    GameNode mine(GameType kind) {
        return game(GameHelper.loadGames(app, ANNA), kind);
    }

    /**
     * Opens the chat with the contact and waits until its conversation is set before returning the
     * screen.
     */
    ThreadActivity openChat() {
        ThreadActivity chat = Screens.start(ThreadActivity.class, ThreadActivity.createIntent(app, ANNA)).get();
        Host.until(() -> chat.conversation != null);
        return chat;
    }

    static View root(ThreadActivity chat) {
        return chat.getWindow().getDecorView();
    }

    @After
    public void close() {
        Screens.close();
    }

    @Test
    public void offerCheckersFromTheChat() throws Exception {
        ThreadActivity chat = openChat();
        Host.until(() -> chat.isBlocked);
        chat.findViewById(R.id.attach).performClick();
        // The Game entry of the attach dialog, then Checkers and the positive button, send the
        // offer.
        Views.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Game");
        Views.pick("Checkers");
        Views.press(DialogInterface.BUTTON_POSITIVE);
        Host.until(() -> mine(GameType.CHECKERS) != null);
        // This phone stores the offer with status 1; once the contact receives it, the contact's
        // copy has status 2.
        assertEquals(1, mine(GameType.CHECKERS).status);
        Host.until(() -> Views.withText(root(chat), "Withdraw") != null);
        anna.receive();
        assertEquals(2, game(anna.games(), GameType.CHECKERS).status);
        // Anna accepts: the open chat's bar follows her answer.
        anna.does(() -> GameHelper.saveGame(anna.context(), Peer.OWN_NUMBER, GameType.CHECKERS, null));
        // The answer saved on the contact's phone comes back as a text, and the open chat's bar
        // must then show Your turn.
        Host.until(() -> Views.withText(root(chat), "Your turn.") != null);
    }

    @Test
    public void acceptAnInvitationInTheGameBar() throws Exception {
        // The contact's phone sends a chess challenge, which is stored here before the chat is
        // opened.
        anna.send(GameEvent.challengeText(GameType.CHESS, null, false));
        Host.until(() -> mine(GameType.CHESS) != null);
        ThreadActivity chat = openChat();
        Host.until(() -> Views.withText(root(chat), "Play") != null);
        Views.click(root(chat), "Play");
        // After Play, this phone reaches status 5 and the contact's copy matches once the reply is
        // received.
        Host.until(() -> mine(GameType.CHESS).status == 5);
        anna.receive();
        assertEquals(5, game(anna.games(), GameType.CHESS).status);
    }

    @Test
    public void declineAnInvitationInTheGameBar() throws Exception {
        anna.send(GameEvent.challengeText(GameType.GO, "9x9", false));
        Host.until(() -> mine(GameType.GO) != null);
        ThreadActivity chat = openChat();
        Host.until(() -> Views.withText(root(chat), "No thanks") != null);
        Views.click(root(chat), "No thanks");
        // After No thanks, both phones end at status 6, the contact's after receiving the reply.
        Host.until(() -> mine(GameType.GO).status == 6);
        anna.receive();
        assertEquals(6, game(anna.games(), GameType.GO).status);
    }

    @Test
    public void withdrawnOfferAcceptedLateIsPlayedAfterAll() throws Exception {
        ThreadActivity chat = openChat();
        // The offer is sent through the chat's own session, cast to the matcher type
        // deliverMessage takes, instead of through the attach menu.
        chat.runWithSession(m -> SmsFacade.deliverMessage(chat, ANNA, GameEvent.challengeText(GameType.SEA_BATTLE, null, false),
                (app.session.MessageMatcher) m));
        Host.until(() -> mine(GameType.SEA_BATTLE) != null && Views.withText(root(chat), "Withdraw") != null);
        // The contact receives the offer before it is withdrawn, so its later accept answers an
        // offer this phone already holds at status 4.
        anna.receive();
        Views.click(root(chat), "Withdraw");
        Host.until(() -> mine(GameType.SEA_BATTLE).status == 4 && Views.withText(root(chat), "Withdraw") == null);
        // The late accept arrives as a text, the bar offers Play again, and pressing it takes the
        // game to status 5.
        anna.does(() -> GameHelper.saveGame(anna.context(), Peer.OWN_NUMBER, GameType.SEA_BATTLE, null));
        Host.until(() -> Views.withText(root(chat), "Play") != null);
        Views.click(root(chat), "Play");
        Host.until(() -> mine(GameType.SEA_BATTLE).status == 5);
    }
}
