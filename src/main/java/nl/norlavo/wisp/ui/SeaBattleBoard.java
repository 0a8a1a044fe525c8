/*
 * Shows two grids of 100 squares: the top one for the opponent's waters, where taps choose a
 * target, and a smaller one for your own fleet and the shots that landed there. show rebuilds both
 * from the Game each time, while the chosen square lives only in this board until the number of
 * moves changes or clear is called. moveText turns the choice into move text, adding the answer to
 * the opponent's last shot and, until it has been sent, the seal of your fleet. extras offer a
 * shuffle before the fleet is sealed and a reveal of it once the game is over.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.game.Game;
import nl.norlavo.wisp.game.GameText;
import nl.norlavo.wisp.game.SeaBattle;

/** Sea Battle: two fleets, the waters you fire into and the waters that fire at you. */
final class SeaBattleBoard extends GameBoard {

    private final LinearLayout view;
    private final SeaGridView theirs;
    private final SeaGridView mine;

    /** The square chosen but not yet sent. */
    private int chosen = -1;

    /**
     * The last game shown, which onSquare checks taps against.
     */
    private Game game;

    SeaBattleBoard(Host host) {
        super(host);
        view = new LinearLayout(host.activity());
        view.setOrientation(LinearLayout.VERTICAL);
        theirs = new SeaGridView(host.activity(), 0.85f);
        mine = new SeaGridView(host.activity(), 0.5f);
        view.addView(label(R.string.game_their_waters));
        view.addView(theirs);
        view.addView(label(R.string.game_your_fleet));
        view.addView(mine);
        // Only the opponent's grid takes taps; your own grid is display only.
        theirs.setListener(this::onSquare);
    }

    private TextView label(int text) {
        TextView label = new TextView(host.activity());
        label.setText(text);
        label.setTextColor(ContextCompat.getColor(host.activity(), R.color.muted));
        label.setTextSize(13);
        // 8 dp in pixels, with half of it below the label.
        int pad = (int) (8 * host.activity().getResources().getDisplayMetrics().density);
        label.setPadding(0, pad, 0, pad / 2);
        return label;
    }

    @Override
    View view() {
        return view;
    }

    @Override
    void show(Game game) {
        // A square is what the turn was about; with the turn over, the choice is too.
        if (this.game != null && game.moves.size() != this.game.moves.size()) {
            // A changed move count means the turn moved on, so the chosen square no longer
            // applies.
            chosen = -1;
        }
        this.game = game;

        // Their waters: what has been fired at them (0 unanswered, 1 miss, 2 hit, 3 sunk), and
        // their fleet once it is shown.
        int[] shots = new int[100];
        // Your shots and their answers run in step; the newest shot may have no answer yet.
        List<Integer> theirShots = game.shots(true);
        List<String> answers = game.answers(true);
        for (int i = 0; i < theirShots.size(); i++) {
            String answer = i < answers.size() ? answers.get(i) : null;
            // Any answer other than "m" or "h" counts as sunk. Example: shots [12, 47] with
            // answers ["h"] give shots[12] = 2 and shots[47] = 0.
            shots[theirShots.get(i)] = answer == null ? 0
                    : answer.equals("m") ? 1
                    : answer.equals("h") ? 2
                    : 3;
        }
        boolean[] theirShips = new boolean[100];
        // The opponent's fleet can only be drawn once they have sent it.
        SeaBattle.Fleet theirFleet = game.theirFleet == null
                ? null : SeaBattle.Fleet.parse(game.theirFleet);
        if (theirFleet != null) {
            for (SeaBattle.Ship ship : theirFleet.ships) {
                for (int square : ship.squares()) {
                    theirShips[square] = true;
                }
            }
        }
        // Your own ships are never drawn on their grid, which gets an all-false array in that
        // place.
        theirs.show(shots, new boolean[100], theirShips, chosen);

        // Your waters: where their shots have landed (1 miss, 2 hit).
        boolean[] ships = new boolean[100];
        SeaBattle.Fleet fleet = game.fleet();
        if (fleet != null) {
            for (SeaBattle.Ship ship : fleet.ships) {
                for (int square : ship.squares()) {
                    ships[square] = true;
                }
            }
        }
        int[] marks = new int[100];
        // A shot on one of your ship squares shows as a hit (2), anywhere else as a miss (1).
        for (int square : game.shots(false)) {
            marks[square] = ships[square] ? 2 : 1;
        }
        // No square is ever highlighted on your own grid.
        mine.show(marks, ships, new boolean[100], -1);
    }

    private boolean mustTellTheyWon(Game game) {
        // On your turn, an answer of "x" to their shot means your last ship is gone, and the only
        // move left is saying so.
        return game.myTurn() && "x".equals(game.answerToTheirShot());
    }

    private void onSquare(int square) {
        // Taps count only on your turn, and not when the only move left is admitting defeat.
        if (game == null || !game.myTurn() || mustTellTheyWon(game)) {
            return;
        }
        // A square already fired at cannot be chosen again.
        if (game.shots(true).contains(square)) {
            return;
        }
        chosen = square;
        // The host is told so it can redraw and ask this board for its new text.
        host.changed();
    }

    @Override
    String moveText(Game game) {
        int moveNumber = game.moves.size();
        if (mustTellTheyWon(game)) {
            // There is no square to choose here: the last ship is gone.
            return GameText.seaBattle(moveNumber, "x", null);
        }
        // Without a chosen square or your own fleet there is no move to send yet.
        if (chosen < 0 || game.fleet() == null) {
            return null;
        }
        String name = SeaBattle.name(chosen);
        // The seal, computed from your fleet and salt, goes along until mySeal is set.
        String seal = game.mySeal == null ? SeaBattle.seal(game.fleet(), game.salt()) : null;
        // The first move answers no shot, so "-" takes the answer's place.
        if (moveNumber == 0) {
            return GameText.seaBattle(0, "- " + name, seal);
        }
        String answer = game.answerToTheirShot();
        // With no answer to their shot available, no move text can be built.
        return answer == null ? null : GameText.seaBattle(moveNumber, answer + " " + name, seal);
    }

    @Override
    String moveLabel(Game game) {
        return chosen < 0 ? null : SeaBattle.name(chosen);
    }

    @Override
    boolean hasSelection() {
        return chosen >= 0;
    }

    @Override
    void clear() {
        chosen = -1;
    }

    @Override
    String hint(Game game) {
        if (mustTellTheyWon(game)) {
            return host.activity().getString(R.string.game_status_last_ship);
        }
        return chosen >= 0
                ? host.activity().getString(R.string.game_status_shot_ready, SeaBattle.name(chosen))
                : host.activity().getString(R.string.game_status_your_shot);
    }

    @Override
    String note(Game game) {
        // A note appears only after a finished game in which moves were made.
        if (game.status != Game.Status.OVER || game.moves.isEmpty()) {
            return null;
        }
        Activity activity = host.activity();
        int message;
        switch (game.fleetCheck) {
            case MATCHES: message = R.string.game_fleet_matches; break;
            case DOESNT_MATCH: message = R.string.game_fleet_doesnt_match; break;
            case NONE: message = R.string.game_fleet_not_shown; break;
            // Each known fleetCheck value has its message; any other fails at once.
            default: throw new AssertionError();
        }
        return activity.getString(message, host.name());
    }

    @Override
    List<Extra> extras(Game game) {
        List<Extra> out = new ArrayList<>();
        // Shuffling is only offered while your fleet is not yet sealed and the game still runs.
        if (game.mySeal == null && game.fleet() != null && game.status != Game.Status.OVER) {
            out.add(new Extra(host.activity().getString(R.string.game_shuffle), host::shuffleFleet));
        }
        // Revealing is offered once after a game with moves, as long as your fleet has not been
        // shown.
        if (game.status == Game.Status.OVER && !game.myFleetShown && game.fleet() != null && !game.moves.isEmpty()) {
            // The fleet text is sent with the encoded salt that went into its seal.
            String text = GameText.fleet(game.fleet().text(), SeaBattle.encode(game.salt()));
            out.add(new Extra(host.activity().getString(R.string.game_show_fleet, host.name()),
                    () -> host.send(text)));
        }
        return out;
    }
}
