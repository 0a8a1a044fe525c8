package nl.norlavo.wisp.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;

import java.util.Base64;

import nl.norlavo.wisp.R;
import app.game.GameEvent;
import app.game.GameNode;
import app.game.GameType;
import app.game.Maze;
import app.game.PrefetchRegistry;
import app.listeners.GameBoard;

// Sokoban panel: the board with arrow, undo and restart buttons below it
public final class GameControlsPanel extends GameBoard
{
    /**
     * The three views are built once in the constructor; setGame only changes what they show and
     * whether the buttons are enabled.
     */
    public final BoardView board;
    public final MaterialButton[] buttons;
    public final LinearLayout layout;

    // The game on screen
    public GameNode currentGame;

    public Maze puzzle;

    // The state reached by replaying the moves on the puzzle
    public PrefetchRegistry state;

    // Every move made so far, in order, as U, D, L and R
    public final StringBuilder moves = new StringBuilder();

    // Set once the stored moves have been read and replayed
    public boolean replayed;

    // Set once the activity was asked to save and refresh for a game whose clock has not started
    public boolean finishShown;

    // Elapsed time at the solve; -1 while unsolved
    public int solveSeconds = -1;

    // Set once the level started loading in the background
    public boolean loadStarted;

    // Redraws the clock once a second while the game can be played
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final ActionRunnable tickTask;

    public GameControlsPanel(GameActivity activity)
    {
        super(activity);
        this.tickTask = new ActionRunnable(11, this);

        this.layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        // The board is a view of its own
        this.board = new BoardView(activity);
        board.listener = new MultiCallback(10, this);
        layout.addView(board, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout topRow = new LinearLayout(activity);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(android.view.Gravity.CENTER);
        LinearLayout bottomRow = new LinearLayout(activity);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        bottomRow.setGravity(android.view.Gravity.CENTER);

        // Array order is up, left, down, right, undo, restart; the listener codes below use up,
        // down, left, right instead, so index and code differ for left and down.
        this.buttons = new MaterialButton[] {
                createButton(activity, "↑"),
                createButton(activity, "←"),
                createButton(activity, "↓"),
                createButton(activity, "→"),
                createButton(activity, activity.getString(R.string.sudoku_undo)),
                createButton(activity, activity.getString(R.string.sokoban_restart))
        };
        buttons[0].setOnClickListener(new KeypadClickListener(this, 0));
        // The down arrow sits at index 2 but takes code 1, and the left arrow at index 1 takes
        // code 2.
        buttons[2].setOnClickListener(new KeypadClickListener(this, 1));
        buttons[1].setOnClickListener(new KeypadClickListener(this, 2));
        buttons[3].setOnClickListener(new KeypadClickListener(this, 3));
        buttons[4].setOnClickListener(new KeypadClickListener(this, 4));
        buttons[5].setOnClickListener(new KeypadClickListener(this, 5));

        // Undo, up and restart on top; left, down and right below
        topRow.addView(buttons[4], createButtonParams());
        topRow.addView(buttons[0], createButtonParams());
        topRow.addView(buttons[5], createButtonParams());
        bottomRow.addView(buttons[1], createButtonParams());
        bottomRow.addView(buttons[2], createButtonParams());
        bottomRow.addView(buttons[3], createButtonParams());
        layout.addView(topRow);
        layout.addView(bottomRow);
    }

    @Override
    public View getView()
    {
        return layout;
    }

    @Override
    public boolean hasSelection()
    {
        return false;
    }

    @Override
    public String getTitle()
    {
        return null;
    }

    @Override
    public void clearSelection()
    {
    }

    @Override
    public void onBoardChanged(GameNode game)
    {
        GameActivity activity = this.activity;
        currentGame = game;

        // The level is loaded in the background on the first call
        if (puzzle == null)
        {
            // Guards against a second loader thread when setGame runs again before the first load
            // has finished.
            if (!loadStarted)
            {
                loadStarted = true;
                new Thread(new UiTask(this, 26, game), "sokoban-level").start();
            }
            return;
        }

        // The comment is read and replayed only once; after that the moves in memory are what
        // counts.
        if (!replayed)
        {
            // The stored comment reads "1|moves|seconds"
            String comment = game.comment;
            moves.setLength(0);
            solveSeconds = -1;
            if (comment != null)
            {
                // The -1 limit keeps empty trailing pieces, so "1||" still splits into three; its
                // empty seconds fail to parse and leave the game unsolved.
                String[] pieces = comment.split("\\|", -1);
                // Any other shape, or a letter outside U, D, L and R, is ignored, and the board
                // starts from the beginning.
                if (pieces.length == 3 && pieces[0].equals("1") && pieces[1].matches("[UDLR]*"))
                {
                    moves.append(pieces[1]);
                    try
                    {
                        solveSeconds = Integer.parseInt(pieces[2]);
                    }
                    catch (NumberFormatException ignored)
                    {
                        solveSeconds = -1;
                    }
                }
            }

            // Runs even with no stored moves, so state is always set before the board uses it.
            replayMoves();

            // A stored solve that does not replay to a solved board does not count
            if (solveSeconds >= 0 && !Maze.allMarked(puzzle.goals, state.mPrefetchArray))
            {
                solveSeconds = -1;
            }
            replayed = true;
        }

        int status = game.status;
        long startedAt = game.timeMillis;

        // Game open but its clock not started yet: ask the activity once to save and refresh
        if (status == 5 && startedAt == 0 && !finishShown)
        {
            finishShown = true;
            activity.saveAndRefresh();
        }

        board.board = puzzle;
        board.gameState = state;
        board.invalidate();

        // The buttons work only while the game can be played
        boolean open = canMove();
        for (int i = 0; i < buttons.length; i++)
        {
            buttons[i].setEnabled(open);
        }

        // Removing first keeps at most one tick pending, however often setGame runs.
        uiHandler.removeCallbacks(tickTask);
        if (open && startedAt != 0 && !activity.isFinishing())
        {
            uiHandler.postDelayed(tickTask, 1000);
        }
    }

    // The status line: sent result, local solve, unopened game or running clock
    @Override
    public String getStatusText(GameNode game)
    {
        GameActivity activity = this.activity;

        // The level is still being made
        if (puzzle == null)
        {
            return activity.getString(R.string.sokoban_making);
        }

        int myScore = game.scoreBlack;
        if (myScore >= 0)
        {
            return activity.getString(R.string.sokoban_sent,
                    GameEvent.formatClock(myScore), game.extraBlack, activity.opponentName);
        }

        // Solved here but not reported yet
        if (solveSeconds >= 0)
        {
            return activity.getString(R.string.sokoban_solved,
                    GameEvent.formatClock(solveSeconds), moves.length());
        }

        // The clock has not started yet
        if (game.timeMillis == 0)
        {
            return activity.getString(R.string.sudoku_clock_open);
        }

        String clock = GameEvent.formatClock(game.elapsedSeconds(System.currentTimeMillis()));
        PrefetchRegistry current = state;
        Integer pushes = current == null ? 0 : current.mCount;
        PrefetchRegistry current2 = state;
        return activity.getString(R.string.sokoban_clock, clock, pushes,
                current2 != null ? current2.mPrefetchDy : 0);
    }

    // The line about the other player's result
    @Override
    public String getDebugText(GameNode game)
    {
        GameActivity activity = this.activity;
        int status = game.status;
        int opponentMoves = game.extraWhite;
        int opponentTime = game.scoreWhite;
        // Both times are shown only when both are known; otherwise the checks below apply.
        if (status == 6)
        {
            int myTime = game.scoreBlack;
            if (myTime >= 0 && opponentTime >= 0)
            {
                return activity.getString(R.string.sokoban_times,
                        GameEvent.formatClock(myTime), game.extraBlack, activity.opponentName,
                        GameEvent.formatClock(opponentTime), opponentMoves);
            }
        }
        if (opponentTime >= 0)
        {
            return activity.getString(R.string.sokoban_they_solved,
                    activity.opponentName, GameEvent.formatClock(opponentTime), opponentMoves);
        }
        // An opponent move count of -2 is shown as a failed attempt.
        if (opponentMoves == -2)
        {
            return activity.getString(R.string.sokoban_they_failed, activity.opponentName);
        }
        return null;
    }

    // The line to share once the level is solved here and not yet reported; null otherwise
    @Override
    public String getShareText(GameNode game)
    {
        // Sharing is only offered while the game is open and no result has been reported.
        if (game.status == 5 && game.scoreBlack < 0)
        {
            int seconds = solveSeconds;
            if (seconds >= 0)
            {
                GameType kind = game.kind;
                String moveText = moves.toString();
                String title = kind.title;
                String clock = GameEvent.formatClock(seconds);
                int length = moveText.length();
                // Two bytes of move count, then four moves to a byte, two bits each
                byte[] packed = new byte[(moveText.length() + 3) / 4 + 2];
                // The count is stored high byte first. Example: 300 moves give 0x01 and 0x2C.
                packed[0] = (byte) (moveText.length() >> 8);
                packed[1] = (byte) moveText.length();
                for (int i = 0; i < moveText.length(); i++)
                {
                    // Each move maps to its position in "UDLR", 0 to 3, which fits in two bits.
                    int direction = "UDLR".indexOf(moveText.charAt(i));
                    if (direction < 0)
                    {
                        throw new IllegalArgumentException("move " + moveText.charAt(i));
                    }
                    int index = i / 4 + 2;
                    // The first move of each group goes in the top two bits, with shifts 6, 4, 2
                    // and 0. Example: "RU" gives R=3<<6 = 0xC0 and U=0, so the byte is 0xC0.
                    // Unused low bits in the last byte stay zero, so a reader needs the count to
                    // know where the moves end.
                    packed[index] = (byte) ((byte) (direction << (6 - i % 4 * 2)) | packed[index]);
                }
                // URL-safe Base64 without padding, so the code can be pasted into a link or a
                // message as it is.
                return "\ud83c\udfae " + title + ": solved in " + clock + " with " + length + " moves: "
                        + Base64.getUrlEncoder().withoutPadding().encodeToString(packed);
            }
        }
        return null;
    }

    public static MaterialButton createButton(GameActivity activity, String buttonText)
    {
        MaterialButton button = new MaterialButton(activity, null, R.attr.materialButtonOutlinedStyle);
        button.setText(buttonText);
        button.setAllCaps(false);
        return button;
    }

    // Records the solve time if the board is solved, stores the moves and redraws
    public final void notifyListener()
    {
        GameActivity activity = this.activity;
        // The time is taken when the solving move is made. From then on canMove is false, so no
        // later move can change it.
        if (Maze.allMarked(puzzle.goals, state.mPrefetchArray))
        {
            solveSeconds = currentGame.elapsedSeconds(System.currentTimeMillis());
        }
        // Same "1|moves|seconds" layout that setGame parses; while unsolved the seconds are -1.
        activity.setGameVariant("1|" + moves + "|" + solveSeconds);
        board.board = puzzle;
        board.gameState = state;
        board.invalidate();
        activity.updateUi();
    }

    // Playable while the level is there, the game is open, nothing was reported and it is not solved here
    public final boolean canMove()
    {
        // A local solve (solveSeconds >= 0) locks the board even before the result is reported.
        return puzzle != null && currentGame != null
                && currentGame.status == 5
                && currentGame.scoreBlack < 0 && solveSeconds < 0;
    }

    // Rebuilds the state from the start position by replaying every move
    public final void replayMoves()
    {
        // The blocked cells are cloned for each replay, so the state does not share the puzzle's
        // own array.
        state = new PrefetchRegistry(puzzle.blocked.clone(), puzzle.startIndex, 0, 0);
        for (int i = 0; i < moves.length(); i++)
        {
            state = puzzle.move(state, moves.charAt(i));
        }
    }

    public final void tryMove(char direction)
    {
        if (!canMove())
        {
            return;
        }
        PrefetchRegistry next = puzzle.move(state, direction);
        // Getting the same instance back means the move did nothing; it is neither recorded nor
        // saved.
        if (next == state)
        {
            return;
        }
        state = next;
        moves.append(direction);
        notifyListener();
    }

    public final LinearLayout.LayoutParams createButtonParams()
    {
        // Zero width with weight 1 lets the three buttons in a row share its width equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        float density = activity.getResources().getDisplayMetrics().density;
        // Three density-independent pixels. Example: density 2.0 gives 6 px on each side.
        int small = Math.round(density * 3f);
        params.setMargins(small, small, small, small);
        return params;
    }
}
