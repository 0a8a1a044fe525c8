/*
 * Drives a chat's game flows through chained Material dialogs, from the inbox menu through picking
 * a kind, a board or a race level, to a confirmation. Both the menu and the new-game chooser
 * decide which games are live with the same test: not over, and if withdrawn then only while late
 * acceptance is allowed. Every step that changes game state becomes a SecureGames call queued on
 * the IO executor, so the dialog callbacks on the UI thread never do that work themselves. Only
 * opening a game stays on the UI thread and starts an activity directly.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameKind;
import nl.norlavo.wisp.game.GameText;
import nl.norlavo.wisp.secure.SecureGames;

/**
 * Game actions for one chat: the new-game pickers, the per-chat game menu, and the
 * buttons of the game bar.
 *
 * <p>Everything that sends goes through {@link SecureGames} on the shared IO executor.
 */
final class ChatGames implements GameBar.Actions {

    /**
     * Serves as the dialog context and string source, and is also the context handed to every
     * SecureGames call.
     */
    private final Activity activity;
    private final ExecutorService io;
    /**
     * The chat peer; passed unchanged to every SecureGames call and to the game activity intent.
     */
    private final String address;

    ChatGames(Activity activity, ExecutorService io, String address) {
        this.activity = activity;
        this.io = io;
        this.address = address;
    }

    // --- Inbox menu -------------------------------------------------------------------

    /** The inbox "⋯" menu: the chat's active games, plus "a new game…". */
    void menu(List<Game> chat, String contact) {
        // Active means not over; a withdrawn game only counts while it can still be
        // accepted late.
        List<Game> active = new ArrayList<>();
        for (Game g : chat) {
            if (g.status != Game.Status.OVER
                    && (g.status != Game.Status.WITHDRAWN || g.lateAccept)) {
                active.add(g);
            }
        }
        // With nothing in progress the list menu would hold only "new game", so the kind chooser
        // opens directly.
        if (active.isEmpty()) {
            chooseGame(contact, chat);
            return;
        }
        // One extra slot holds the trailing "new game" entry; with two active games the array has
        // three items and index 2 means new.
        String[] items = new String[active.size() + 1];
        for (int i = 0; i < active.size(); i++) {
            items[i] = GameNames.title(activity, active.get(i).kind);
        }
        items[active.size()] = activity.getString(R.string.game_menu_new);
        new MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.game_menu_title, contact))
                .setItems(items, (d, which) -> {
                    // Indexes below active.size() map one to one onto the active games, because
                    // items was filled in that order.
                    if (which < active.size()) {
                        open(active.get(which).kind);
                        return;
                    }
                    chooseGame(contact, chat);
                })
                .show();
    }

    /** "New game": the kinds still available in this chat. */
    private void chooseGame(String contact, List<Game> chat) {
        // A kind is offered only while it has no active game in this chat.
        List<GameKind> free = new ArrayList<>();
        // For each kind, any single live game of that kind marks it as used; games of other kinds
        // do not matter.
        for (GameKind k : GameKind.values()) {
            boolean used = false;
            for (Game g : chat) {
                if (g.kind == k && g.status != Game.Status.OVER
                        && (g.status != Game.Status.WITHDRAWN || g.lateAccept)) {
                    used = true;
                }
            }
            if (!used) free.add(k);
        }
        // When every kind already has a live game, no dialog is shown at all.
        if (free.isEmpty()) return;
        String[] items = new String[free.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = GameNames.title(activity, free.get(i));
        }
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.game_choose_title)
                .setItems(items, (d, which) -> {
                    GameKind k = free.get(which);
                    // Go first needs a board size and races need a level; every other kind
                    // confirms with its default board.
                    if (k == GameKind.GO) {
                        chooseBoard(contact);
                    } else if (k.race()) {
                        chooseLevel(k, contact);
                    } else {
                        confirm(k, k.defaultBoard(), contact);
                    }
                })
                .show();
    }

    /** Inviting a race: pick a level, then confirm and send the race invite. */
    private void chooseLevel(GameKind kind, String contact) {
        // Wire values parallel to the localized items; the index the user taps picks the string
        // sent with the invite.
        final String[] levels = { "easy", "normal", "hard" };
        String[] items = {
                activity.getString(R.string.game_level_easy),
                activity.getString(R.string.game_level_normal),
                activity.getString(R.string.game_level_hard) };
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.game_level_title)
                .setItems(items, (d, which) ->
                        new MaterialAlertDialogBuilder(activity)
                                .setTitle(activity.getString(R.string.game_new_title,
                                        GameNames.name(activity, kind), contact))
                                .setMessage(GameNames.newGameBody(activity, kind, contact))
                                .setNeutralButton(android.R.string.cancel, null)
                                .setPositiveButton(R.string.game_new_race, (dd, w) ->
                                        io.execute(() ->
                                                SecureGames.inviteRace(
                                                        activity, address, kind, levels[which])))
                                .show())
                .show();
    }

    private void chooseBoard(String contact) {
        // The '×' replacement is for display only; the original entry at the same index is what
        // gets sent, since map keeps the order, so "9x9" shows as "9×9" but "9x9" is sent.
        String[] items = GameKind.GO.boards.stream().map(s -> s.replace('x', '×'))
                .toArray(String[]::new);
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.game_board_title)
                .setItems(items, (d, which) ->
                        confirm(GameKind.GO, GameKind.GO.boards.get(which), contact))
                .show();
    }

    /** Confirm and send: "Play white / Play black" for colour games, "Invite" for the rest. */
    private void confirm(GameKind kind, String param, String contact) {
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.game_new_title,
                        GameNames.name(activity, kind), contact))
                .setMessage(GameNames.newGameBody(activity, kind, contact))
                .setNeutralButton(android.R.string.cancel, null);
        // Colour games offer two send buttons, white (true) and black (false); other kinds always
        // send true.
        if (kind.colours) {
            b.setPositiveButton(R.string.game_new_white, (d, w) -> invite(kind, param, true))
             .setNegativeButton(R.string.game_new_black, (d, w) -> invite(kind, param, false));
        } else {
            b.setPositiveButton(R.string.game_new_invite, (d, w) -> invite(kind, param, true));
        }
        b.show();
    }

    private void invite(GameKind kind, String param, boolean iAmWhite) {
        io.execute(() -> SecureGames.invite(activity, address, kind, param, iAmWhite));
    }

    private void send(String body) {
        io.execute(() -> SecureGames.send(activity, address, body));
    }

    // --- The bar ----------------------------------------------------------------------

    @Override
    public void play(GameKind kind) {
        // Accepting an invitation from the bar uses the same call as startOver.
        io.execute(() -> SecureGames.accept(activity, address, kind));
    }

    @Override
    public void noThanks(GameKind kind) {
        io.execute(() -> SecureGames.decline(activity, address, kind));
    }

    @Override
    public void withdraw(GameKind kind) {
        io.execute(() -> SecureGames.withdraw(activity, address, kind));
    }

    @Override
    public void playAfterAll(GameKind kind) {
        io.execute(() -> SecureGames.playAfterAll(activity, address, kind));
    }

    // --- The surface ------------------------------------------------------------------

    @Override
    public void open(GameKind kind) {
        activity.startActivity(GameActivity.intent(activity, address, kind));
    }

    @Override
    public void close(GameKind kind) {
        // Closing the surface tells SecureGames to forget this kind's game for the chat.
        io.execute(() -> SecureGames.forget(activity, address, kind));
    }

    @Override
    public void startOver(GameKind kind) {
        io.execute(() -> SecureGames.accept(activity, address, kind));
    }

    @Override
    public void keepPlaying(GameKind kind) {
        // Keeping on playing sends a decline message for the kind as plain chat text, not through
        // SecureGames.decline.
        send(GameText.decline(kind));
    }
}
