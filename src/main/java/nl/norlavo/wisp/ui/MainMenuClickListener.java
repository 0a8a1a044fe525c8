/*
 * Routes clicks from the main screen to their targets, with the kind given at construction
 * choosing the branch. Most kinds start another activity, one asks for the SMS role, and one
 * forwards the click to the identity row. Any kind not listed builds the phone game menu. The
 * activity supplies the context, the role request launcher and that row.
 */
package nl.norlavo.wisp.ui;

import android.app.role.RoleManager;
import android.content.Intent;
import android.view.View;

import app.game.GameNode;
import app.game.GameType;
import app.game.Match;

import nl.norlavo.wisp.R;

/** View-click dispatcher by kind. */
public final class MainMenuClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public MainMenuClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public void onClick(View view) {
        switch (kind) {
            case 0 -> openNewChat(view);
            case 1 -> openIdentitySetup(view);
            case 2 -> openIdentity(view);
            case 3 -> clickActionButton(view);
            case 4 -> requestDefaultSms(view);
            case 5 -> openDefaultSmsHelp(view);
            case 6 -> openSettings(view);
            case 7 -> openMusic(view);
            default -> showPhoneGameMenu(view);
        }
    }

    /** Open the phone game menu: carry on a running match or start a new one. */
    private void showPhoneGameMenu(View ignored) {
        Match saved = PhoneGameHelper.loadSavedGame(activity);
        boolean canCarryOn = false;
        if (saved != null) {
            GameNode state;
            // firstState is read while holding the match's monitor, and the check on its status
            // then runs outside the lock.
            synchronized (saved) {
                state = saved.firstState;
            }
            // Only a saved match whose first state has status 5 offers the carry-on entry; with no
            // saved match the flag stays false.
            canCarryOn = state.status == 5;
        }
        DialogBuilder builder = new DialogBuilder(activity,
                activity.getString(R.string.phone_game_menu_title));
        // The running match, if there is one, is listed first, above the groups of new games.
        if (canCarryOn) {
            builder.addSubheading(activity.getString(R.string.game_menu_going));
            builder.addBadgedItem(WispUtils.getGameIcon(saved.game),
                    WispUtils.getGameTitle(activity, saved.game),
                    activity.getString(R.string.phone_game_carry_on_line), true,
                    new ActionRunnable(7, activity));
        }
        builder.addSubheading(activity.getString(R.string.phone_game_against_heading));
        // Two passes over GameType.values() split the types by isSolo, and each group keeps the
        // enum's declared order. The last ActivityCallRunnable argument is 0 here and 1 in the
        // solo pass.
        for (GameType type : GameType.values()) {
            if (!type.isSolo()) {
                builder.addItem(WispUtils.getGameIcon(type),
                        WispUtils.getGameTitle(activity, type),
                        activity.getString(R.string.phone_game_against_line),
                        new ActivityCallRunnable(activity, type, 0));
            }
        }
        builder.addSubheading(activity.getString(R.string.phone_game_alone_heading));
        for (GameType type : GameType.values()) {
            if (type.isSolo()) {
                builder.addItem(WispUtils.getGameIcon(type),
                        WispUtils.getGameTitle(activity, type),
                        activity.getString(R.string.phone_game_alone_line),
                        new ActivityCallRunnable(activity, type, 1));
            }
        }
        // Nothing is shown until this call, after all items are added.
        builder.show();
    }

    /** Open the default SMS app help page. */
    private void openDefaultSmsHelp(View ignored) {
        activity.startActivity(new Intent(activity, DefaultSmsHelpActivity.class));
    }

    /** Ask to become the default SMS app. */
    private void requestDefaultSms(View ignored) {
        // getSystemService can return null, so the request is skipped when there is no manager or
        // the SMS role is not available on the device.
        RoleManager manager = activity.getSystemService(RoleManager.class);
        if (manager != null && manager.isRoleAvailable(RoleManager.ROLE_SMS)) {
            // The result comes back through the activity's roleRequestLauncher, not through this
            // listener.
            activity.roleRequestLauncher.launch(manager.createRequestRoleIntent(RoleManager.ROLE_SMS));
        }
    }

    /** Start a new chat. */
    private void openNewChat(View ignored) {
        activity.startActivity(new Intent(activity, NewChatActivity.class));
    }

    /** Set up your identity. */
    private void openIdentitySetup(View ignored) {
        activity.startActivity(new Intent(activity, IdentitySetupActivity.class));
    }

    /** Open the music maker. */
    private void openMusic(View ignored) {
        activity.startActivity(new Intent(activity, MusicActivity.class));
    }

    /** Forward the click to the activity's action button. */
    private void clickActionButton(View ignored) {
        // performClick runs whatever click listener identityRow has, so this kind behaves exactly
        // like tapping that row.
        activity.identityRow.performClick();
    }

    /** Open the settings. */
    private void openSettings(View ignored) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    /** Open your identity. */
    private void openIdentity(View ignored) {
        activity.startActivity(new Intent(activity, IdentityActivity.class));
    }
}
