package app.share;

import android.app.Activity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.game.GameNode;
import app.game.GameType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.ui.DialogButtonListener;
import nl.norlavo.wisp.ui.FunctionReceiver;
import nl.norlavo.wisp.ui.GameActivity;
import nl.norlavo.wisp.ui.ItemPickClickListener;
import nl.norlavo.wisp.ui.PromptFunction;
import nl.norlavo.wisp.ui.WispUtils;

/**
 * The games of one chat, offered and answered from the chat screen: the new-game dialog (a game,
 * then its board, colour or level), and the game bar's answers (decline, open). Texts go out
 * through the receiver, which knows how this chat sends.
 */
public final class ShareDialog {

    public final Object activity;
    public final Object executor;
    /** The chat's address, under the names the send steps read it by. */
    public final Object address;
    public final Object payload;
    public final Object text;
    public final Object receiver;

    public ShareDialog(Activity activity, ExecutorService executor, String address, FunctionReceiver receiver) {
        this.activity = activity;
        this.executor = executor;
        this.address = address;
        this.payload = address;
        this.text = address;
        this.receiver = receiver;
    }

    /**
     * "New game" for the chat with name: the kinds without a game going on in this chat (a game
     * that is over does not count), then what that kind needs before its invitation goes out.
     */
    public final void show(String name, List invites) {
        Activity activity = (Activity) this.activity;
        List<GameType> free = new ArrayList<>();
        for (GameType type : GameType.values()) {
            boolean going = false;
            if (invites != null) {
                for (Object o : invites) {
                    GameNode game = (GameNode) o;
                    if (game.kind == type && game.status != 6) going = true;
                }
            }
            if (!going) free.add(type);
        }
        if (free.isEmpty()) return;
        CharSequence[] labels = new CharSequence[free.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = WispUtils.getGameTitle(activity, free.get(i));
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.game_choose_title)
                .setItems(labels, (dialog, which) -> choose(free.get(which), name))
                .show();
    }

    /** Go asks for a board, a race for a level; every other kind starts on its default board. */
    private void choose(GameType type, String name) {
        Activity activity = (Activity) this.activity;
        if (type == GameType.GO || type.isRace()) {
            String[] options = type.options.toArray(new String[0]);
            CharSequence[] labels = new CharSequence[options.length];
            for (int i = 0; i < options.length; i++) labels[i] = type.describeSize(options[i]);
            new MaterialAlertDialogBuilder(activity)
                    .setTitle(type.isRace() ? R.string.game_level_title : R.string.game_board_title)
                    .setItems(labels, (dialog, which) -> confirm(type, options, which, name))
                    .show();
            return;
        }
        confirm(type, null, 0, name);
    }

    /**
     * The invitation as it will go: a race with its level, a game with colours with a button for
     * each colour the player can take, sea battle with one button.
     */
    private void confirm(GameType type, String[] options, int pick, String name) {
        Activity activity = (Activity) this.activity;
        String option = options == null ? type.defaultName() : options[pick];
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.game_new_title, WispUtils.getGameTitle(activity, type), name))
                .setMessage(WispUtils.getGameNewBody(activity, type, name));
        if (type.isRace()) {
            builder.setPositiveButton(R.string.game_new_race, new ItemPickClickListener(this, type, options, pick));
        } else if (type.allowsColorChoice) {
            builder.setPositiveButton(R.string.game_new_white, new DialogButtonListener(this, type, option, 0));
            builder.setNegativeButton(R.string.game_new_black, new DialogButtonListener(this, type, option, 1));
        } else {
            builder.setPositiveButton(R.string.game_new_invite, new DialogButtonListener(this, type, option, 2));
        }
        builder.show();
    }

    /** Declines the game of this kind: "no thanks", and the game is dropped unless games are on. */
    public final void sendLine(GameType type) {
        ((FunctionReceiver) receiver).subscribe(new PromptFunction(this, type, 2));
    }

    /** Opens the game of this kind on the game screen. */
    public final void sendGame(GameType type) {
        Activity activity = (Activity) this.activity;
        activity.startActivity(GameActivity.createIntent(activity, type, (String) address));
    }

    /** The invitation for the kind with the option already picked, for the chat named name. */
    public final void send(GameType type, String option, String name) {
        confirm(type, new String[]{option}, 0, name);
    }
}
