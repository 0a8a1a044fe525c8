/*
 * Checks what each main-screen button starts and when the optional buttons appear. Tests open the
 * screen on a prepared phone, clear starts made during setup, tap a view and read the next started
 * activity through the Robolectric shadow. Preferences in wisp_music and wisp_settings switch the
 * music and phone-game buttons on, and a back-dated install with enough sent texts brings up the
 * donate prompt.
 */
package nl.norlavo.wisp.main;

import static nl.norlavo.wisp.main.MainScreenTest.open;
import static nl.norlavo.wisp.main.MainScreenTest.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.game.GameType;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.ui.GameActivity;
import nl.norlavo.wisp.ui.MainActivity;
import nl.norlavo.wisp.ui.MusicActivity;
import nl.norlavo.wisp.ui.NewChatActivity;
import nl.norlavo.wisp.ui.PhoneGameHelper;
import nl.norlavo.wisp.ui.SettingsActivity;
import nl.norlavo.wisp.ui.WispUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's buttons: new chat, settings, music, the phone game menu; the donate prompt. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    static String started(MainActivity main) {
        // Takes the next started intent off the shadow's queue, so each call sees the following
        // start; with none queued it throws.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @After
    public void close() {
        Screens.close();
    }

    @Test
    public void buttonsOpenNewChatSettingsAndTheMusicMaker() throws Exception {
        Application app = phone();
        MainActivity main = open(3);
        // The music button stays hidden while the wisp_music setting is off.
        assertEquals(View.GONE, main.findViewById(R.id.music).getVisibility());
        // Starts made while the screen opened are cleared so started() first sees the one caused
        // by the fab.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.fab).performClick();
        assertEquals(NewChatActivity.class.getName(), started(main));
        main.findViewById(R.id.settings).performClick();
        assertEquals(SettingsActivity.class.getName(), started(main));

        // After the flag is set a new MainActivity is started and opened, and on that screen the
        // music button shows.
        app.getSharedPreferences("wisp_music", 0).edit().putBoolean("enabled", true).commit();
        Screens.start(MainActivity.class).get();
        MainActivity again = open(3);
        assertEquals(View.VISIBLE, again.findViewById(R.id.music).getVisibility());
        shadowOf(again).clearNextStartedActivities();
        again.findViewById(R.id.music).performClick();
        assertEquals(MusicActivity.class.getName(), started(again));
    }

    @Test
    public void phoneGameMenuStartsAGameAgainstThePhone() throws Exception {
        Application app = phone();
        // The games setting turns on the phone-game button.
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("games", true).commit();
        MainActivity main = open(3);
        assertEquals(View.VISIBLE, main.findViewById(R.id.phone_game).getVisibility());
        main.findViewById(R.id.phone_game).performClick();
        View menu = Ui.dialog();
        assertTrue(Ui.texts(menu).contains(app.getString(R.string.phone_game_menu_title)));
        shadowOf(main).clearNextStartedActivities();
        // The menu entry is found by the title WispUtils gives chess, so the test follows that
        // text.
        Ui.tap(menu, WispUtils.getGameTitle(main, GameType.CHESS));
        AlertDialog newGame = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the new-game dialog starts the game screen with phone set and stores a saved
        // chess game.
        newGame.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent game = shadowOf(main).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("phone", false));
        assertNotNull(PhoneGameHelper.loadSavedGame(app));
        // The saved game's game field must name chess, the type picked in the menu.
        assertEquals(GameType.CHESS, PhoneGameHelper.loadSavedGame(app).game);
    }

    @Test
    public void donatePromptShowsOnceAfterAMonthOfUse() throws Exception {
        Application app = phone();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - 40L * 86_400_000L;
        // 120 encrypted sends is enough, where ListRulesTest shows 99 is not.
        app.getSharedPreferences("wisp_stats", 0).edit().putLong("sent_encrypted", 120).commit();
        MainActivity main = open(3);
        // The test waits for a dialog that holds the donate view, since the prompt does not show
        // at once.
        Host.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.donate) != null);
        // The asked flag is stored true once the prompt shows.
        assertTrue(app.getSharedPreferences("wisp_donate", 0).getBoolean("asked", false));
        shadowOf(main).clearNextStartedActivities();
        ShadowDialog.getLatestDialog().findViewById(R.id.donate).performClick();
        Intent url = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        // The donate button opens an https link with ACTION_VIEW.
        assertTrue(url.getDataString().startsWith("https://"));
    }
}
