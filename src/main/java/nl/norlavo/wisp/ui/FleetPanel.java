/*
 * Shows a sea battle game as two stacked boards under headers and supplies the status, title,
 * share, debug texts and action list that the GameBoard host asks for. onBoardChanged rebuilds
 * every cell array of both boards from the GameNode on each call and remembers it as currentGame.
 * selectedCell is kept across calls and read by the status, title and share methods. It goes back
 * to -1 when the move count changes or clearSelection runs.
 */
package nl.norlavo.wisp.ui;

import androidx.core.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import app.delegate.DelegatingAdapter;
import app.util.ActionKind;
import app.game.BattleUtils;
import app.game.GameEvent;
import app.game.GameNode;
import app.game.Segment;
import app.listeners.GameBoard;
import nl.norlavo.wisp.R;

/** Sea battle panel: two boards plus shuffle and show-fleet actions. */
public final class FleetPanel extends GameBoard {
    /**
     * Last game passed to onBoardChanged; it is used only to notice a change in move count.
     */
    public GameNode currentGame;
    /**
     * Index 0..99 of the picked shot cell, or -1 for no pick.
     */
    public int selectedCell = -1;

    public final LinearLayout root;
    public final BoardView3 ownBoard;
    public final BoardView3 enemyBoard;

    public FleetPanel(GameActivity host) {
        super(host);
        root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        ownBoard = new BoardView3(host, 0.85f);
        enemyBoard = new BoardView3(host, 0.5f);
        root.addView(createHeader(R.string.game_their_waters));
        root.addView(ownBoard);
        root.addView(createHeader(R.string.game_your_fleet));
        root.addView(enemyBoard);

        // Only the top board gets a controller; the lower board has none set here.
        ownBoard.controller = new MultiCallback(8, this);
    }

    // A pending game whose answer move is "x".
    public static boolean isLastShip(GameNode g) {
        return g.isPending() && "x".equals(g.getAnswerMove());
    }

    @Override
    public final View getView() {
        return root;
    }

    @Override
    public final void onBoardChanged(GameNode g) {
        // A different move count drops the pick, while a refresh with the same count keeps it. On
        // the first call currentGame is null, so the pick is kept.
        if (currentGame != null && g.moves.size() != currentGame.moves.size()) {
            selectedCell = -1;
        }
        currentGame = g;
        // Their waters: our shots and how they went.
        int[] cellStates = new int[100];
        ArrayList moves = g.moveCoords(true);
        ArrayList tokens = g.firstTokens();
        for (int i = 0; i < moves.size(); i++) {
            String tok = i < tokens.size() ? (String) tokens.get(i) : null;
            // Token to state: none yet is 0, "m" is 1, "h" is 2, anything else is 3. With three
            // moves and tokens ["h","m"], the cells get 2, 1 and 0.
            int state = 2;
            if (tok == null) state = 0;
            else if (tok.equals("m")) state = 1;
            else if (!tok.equals("h")) state = 3;
            // A later move on the same cell overwrites the earlier state, and a coordinate outside
            // 0..99 throws.
            cellStates[(Integer) moves.get(i)] = state;
        }
        boolean[] ownMarked = new boolean[100];
        boolean[] ownOutlined = new boolean[100];
        // Segments parsed from g.stamp are outlined on the top board; a null stamp leaves every
        // outline off.
        DelegatingAdapter own = g.stamp == null ? null : DelegatingAdapter.parseRanges(g.stamp);
        if (own != null) {
            for (Segment segment : (List<Segment>) own.delegate) {
                for (int cell : segment.cells()) ownOutlined[cell] = true;
            }
        }
        ownBoard.cellStates = cellStates.clone();
        ownBoard.marked = ownMarked.clone();
        ownBoard.outlined = ownOutlined.clone();
        ownBoard.selectedCell = selectedCell;
        ownBoard.invalidate();

        // Your fleet: their shots, hits where one of our ships stands.
        boolean[] enemyMarked = new boolean[100];
        // The decoded key's segments are our ship cells; a null key leaves the lower board empty
        // and every shot counts as a miss.
        DelegatingAdapter key = g.decodeKey();
        if (key != null) {
            for (Segment s : (List<Segment>) key.delegate) {
                for (int cell : s.cells()) enemyMarked[cell] = true;
            }
        }
        int[] enemyState = new int[100];
        for (Object c : g.moveCoords(false)) {
            int cell = (Integer) c;
            // A shot on one of our ship cells becomes state 2 (hit), any other shot becomes state
            // 1.
            enemyState[cell] = enemyMarked[cell] ? 2 : 1;
        }
        enemyBoard.cellStates = enemyState.clone();
        enemyBoard.marked = enemyMarked.clone();
        enemyBoard.outlined = new boolean[100];
        // The lower board never shows a pick.
        enemyBoard.selectedCell = -1;
        enemyBoard.invalidate();
    }

    @Override
    public final boolean hasSelection() {
        return selectedCell >= 0;
    }

    @Override
    public final String getStatusText(GameNode g) {
        GameActivity host = this.activity;
        // The last-ship status wins over a picked cell.
        if (isLastShip(g)) {
            return host.getString(R.string.game_status_last_ship);
        }
        if (selectedCell >= 0) {
            return host.getString(R.string.game_status_shot_ready, BattleUtils.coordinateName(selectedCell));
        }
        return host.getString(R.string.game_status_your_shot);
    }

    @Override
    public final String getTitle() {
        return selectedCell < 0 ? null : BattleUtils.coordinateName(selectedCell);
    }

    @Override
    public final String getShareText(GameNode g) {
        int round = g.moves.size();
        // A last-ship share always sends "x" with no fleet token, whatever cell is picked.
        if (isLastShip(g)) return GameEvent.seaBattleText(round, "x", null);
        // Without a picked cell or a decodable key there is nothing to share.
        if (selectedCell < 0 || g.decodeKey() == null) return null;

        String shot = BattleUtils.coordinateName(selectedCell);
        // The fleet token is attached only while g.locked is null.
        String fleet = g.locked == null ? BattleUtils.fleetToken(g.decodeKey(), g.getOutputBytes()) : null;
        if (round == 0) {
            // Opening shot: there is no answer to report yet.
            return GameEvent.seaBattleText(0, "- " + shot, fleet);
        }
        // Later rounds send the answer move, a space, then the shot name; a null answer means
        // nothing is shared.
        String answer = g.getAnswerMove();
        return answer == null ? null : GameEvent.seaBattleText(round, answer + " " + shot, fleet);
    }

    @Override
    public final String getDebugText(GameNode g) {
        GameActivity host = this.activity;
        // Only status 6 with at least one move gives debug text.
        if (g.status != 6 || g.moves.isEmpty()) return null;
        int id;
        // The tag's ordinal picks one of three messages formatted with opponentName; any other
        // ordinal throws IncompatibleClassChangeError.
        switch (ActionKind.ordinal(g.tag)) {
            case 0:
                id = R.string.game_fleet_not_shown;
                break;
            case 1:
                id = R.string.game_fleet_matches;
                break;
            case 2:
                id = R.string.game_fleet_doesnt_match;
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        return host.getString(id, host.opponentName);
    }

    @Override
    public final void clearSelection() {
        selectedCell = -1;
    }

    @Override
    public final List getActions(GameNode g) {
        GameActivity host = this.activity;
        ArrayList actions = new ArrayList();
        // Shuffle is offered only while the game is unlocked, a key exists and status is not 6.
        if (g.locked == null && g.decodeKey() != null && g.status != 6) {
            actions.add(new PendingAction2(host.getString(R.string.game_shuffle), new ActivityTask(host, 12)));
        }
        // Show-fleet is offered only at status 6, not pending, with a key and at least one move.
        if (g.status == 6 && !g.pending && g.decodeKey() != null && !g.moves.isEmpty()) {
            String spec = g.decodeKey().rangesToString();
            // The output bytes become URL-safe Base64 without padding, so the token has no '+',
            // '/' or '=' characters.
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(g.getOutputBytes());
            String message = "\ud83c\udfae Sea battle fleet: " + spec + " key " + token;
            actions.add(new PendingAction2(host.getString(R.string.game_show_fleet, host.opponentName), new UiTask(this, 25, message)));
        }
        return actions;
    }

    public final TextView createHeader(int labelId) {
        GameActivity host = this.activity;
        TextView tv = new TextView(host);
        tv.setText(labelId);
        tv.setTextColor(ContextCompat.getColor(host, R.color.muted));
        tv.setTextSize(13);
        // 8 dp in pixels at the screen density: at density 2.0 the padding is 16 px on top and 8
        // px below.
        int dp = (int) (8 * host.getResources().getDisplayMetrics().density);
        tv.setPadding(0, dp, 0, dp / 2);
        return tv;
    }
}
