/*
 * Runs one game screen, either a saved game against the phone (the "phone" extra) or a game with a
 * remote address. onCreate picks the mode from the intent, builds the board controller for the
 * game kind and wires the buttons, the move-mode toggle and, for non-solo address games, a sound
 * link session. refreshGame and saveAndRefresh put the current state into gameState: phone games
 * are read under a lock on the match, address games go through background tasks. updateUi then
 * redraws labels, player rows, action buttons and the overflow menu from gameState. onStop saves
 * how long the current phone turn has run in the match's seed, and onStart restores it.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import app.util.ActionKind;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.appcompat.app.AlertController.AlertParams;
import app.features.SmsFacade;
import app.game.GameEvent;
import app.game.GameNode;
import app.game.GameStateBuilder;
import app.game.GameType;
import app.game.Match;
import app.graphics.ColorUtil;
import app.listeners.GameBoard;
import app.messaging.NotificationHelper;
import app.runner.SoundLink;
import app.session.SecureMessenger;
import app.session.UiTask2;

import nl.norlavo.wisp.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GameActivity extends BaseWispActivity {

	public static final int NO_FLAGS = 0;

	/**
	 * Builds the launch intent for a game with an address; the kind extra carries game.soundCode,
	 * which onCreate reads back through GameType.fromIndex, and without the "phone" extra the
	 * screen opens in address mode.
	 */
	public static Intent createIntent(Context context, GameType game, String address) {
		return new Intent(context, GameActivity.class).putExtra("address", address).putExtra("kind", game.soundCode);
	}

	/**
	 * Registered with SmsFacade in onStart and removed in onStop, so it only receives events while
	 * the screen is visible.
	 */
	public final ActivityTask
		connectivityListener = new ActivityTask(this, 5);

	public EditText moveMessageField;


	/**
	 * Single thread, so phone claims, sent moves and the link session's work queued here run one
	 * at a time in submission order; shut down in onDestroy.
	 */
	public final ExecutorService executor3 = Executors.newSingleThreadExecutor();
	/**
	 * Set on the UI thread before a claim task is queued; while true, refreshGame starts no second
	 * claim and updateUi hides the move tools and send button.
	 */
	public volatile boolean movePending;


	public String address, opponentName;
	/**
	 * Non-null selects phone mode; every read or write of its states and seed in this class
	 * happens inside synchronized (phoneGame).
	 */
	public Match phoneGame;
	public GameType gameKind;
	/**
	 * When set, the opponent chip and status say the move waits, a "send waiting now" action is
	 * offered, and neither the resend action nor deleting the game is offered.
	 */
	public boolean waitForMove;
	public boolean linkAudible;
	/**
	 * Snapshot that updateUi renders; while it is still null, updateUi returns without touching
	 * any view.
	 */
	public GameNode gameState;
	public GameBoard gameBoard;
	public TextView titleView, colourView, statusView, moveLeftText, moveHintText;
	public View linkQuietRow, moveHowRow, moveMessageRow;
	public SoundPillController linkSession;
	public SoundPillView soundPill;
	public MaterialButton sendButton, linkToggle, linkAudibleButton, clearButton;
	public MaterialButtonToggleGroup moveModeGroup;
	public LinearLayout actionsLayout;

	/**
	 * True when the "along" button is checked; onCreate checks it from the saved per-room
	 * preference, defaulting to along.
	 */
	public final boolean isMoveAlong() {
		return moveModeGroup.getCheckedButtonId() == R.id.move_mode_along;
	}

	/**
	 * Builds the ask-again dialog, writing title and message straight into the builder's params;
	 * the positive button hands moveNumber to WaitingClickListener, and cancel only dismisses.
	 */
	public final void showAskAgain(int moveNumber) {
		Object[] args = { GameEvent.moveNumberText(gameKind, moveNumber) };
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		String title = getString(R.string.game_ask_title, opponentName);
		AlertParams params = builder.P;
		params.mTitle = title;
		params.mMessage = getString(R.string.game_ask_body, args);
		builder.setPositiveButton(R.string.game_ask_again,
			new WaitingClickListener(this, moveNumber));
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	// Renders the current state; a phone game that can be claimed is claimed
	// in the background, a message game is loaded in the background first.
	public final void refreshGame() {
		if (phoneGame != null) {
			synchronized (phoneGame) { gameState = phoneGame.firstState; }
			updateUi();
			// A claim starts only when none is pending, so repeated refreshes queue at most one
			// claim task at a time.
			if (!movePending && phoneGame.canClaim()) {
				movePending = true;
				// Rendered a second time after setting the flag so the send button and move tools
				// hide while the claim runs.
				updateUi();
				executor3.execute(new ActivityTask(this, 4));
			}
			return;
		}
		final Context app = getApplicationContext();
		// Address games are loaded off the UI thread by GameTaskRunnable in mode 0 on the executor
		// inherited from the base activity.
		executor.execute(new GameTaskRunnable(this, app, 0));
	}

	// Saves and re-renders in one step: commit the new match, then refresh.
	public final void saveAndRefresh() {
		if (phoneGame != null) {
			// Stamps the phone state with the current time before it is saved, then redraws
			// through refreshGame.
			long now = System.currentTimeMillis();
			synchronized (phoneGame) {
				phoneGame.firstState = phoneGame.firstState.withTime(now);
			}
			PhoneGameHelper.saveGame(this);
			refreshGame();
			return;
		}
		final Context app = getApplicationContext();
		GameTaskRunnable task = new GameTaskRunnable(this, app, 2);
		executor.execute(task);
	}

	/**
	 * Binds one player row: a null white hides the colour dot, true paints a light disc and false
	 * a dark one; a null chip hides the chip, and accent picks the seal colour over the muted one
	 * for both its text and its tinted pill.
	 */
	public final void bindPlayerRow(View row, String name, String subtitle, Boolean white, String chip, boolean accent) {
		NotificationHelper.setAvatar(row.findViewById(R.id.player_avatar), name, subtitle);
		((TextView)row.findViewById(R.id.player_name)).setText(name);

		View colour = row.findViewById(R.id.player_colour);
		colour.setVisibility(white == null ? View.GONE : View.VISIBLE);
		if (white != null) {
			GradientDrawable shape = new GradientDrawable();
			shape.setShape(GradientDrawable.OVAL);
			shape.setColor(white ? 0xFFF7F3EA : 0xFF2B2420);
			// Stroke width is one density pixel rounded, e.g. density 2.75 gives 3 px.
			shape.setStroke(Math.round(getResources().getDisplayMetrics().density), white ? 0xFFCBBFA6 : 0xFF6B5E54);
			colour.setBackground(shape);
		}

		TextView chipView = row.findViewById(R.id.player_chip);
		chipView.setVisibility(chip == null ? View.GONE : View.VISIBLE);
		if (chip != null) {
			chipView.setText(chip);
			var pill = new GradientDrawable();
			// A 12 dp corner radius, e.g. 36 px at density 3.
			pill.setCornerRadius(12 * getResources().getDisplayMetrics().density);
			pill.setColor(ColorUtil.withAlpha(accent ? getColor(R.color.seal) : getColor(R.color.muted), 51)); // 0.2 alpha
			chipView.setBackground(pill);
			chipView.setTextColor(accent ? getColor(R.color.seal) : getColor(R.color.muted));
		}
	}

	public final void updateUi() {
		if (gameState == null) { return; }

		boolean phoneRated = phoneGame != null && phoneGame.rated;
		titleView.setText(WispUtils.getGameTitle(this, gameKind));

		// Three cases: a non-solo game that isn't rated-phone shows "with opponent" plus the board
		// size with x turned into ×, so "9x9" shows as "9×9"; a solo game shows its size, adding
		// the opponent unless rated-phone; a rated phone game that isn't solo shows the player's
		// own side or turn order.
		if (!phoneRated && !gameKind.isSolo()) {
			String between = getString(R.string.game_with, opponentName);
			String size = gameState.boardSize;
			if (size != null) { between += " · " + size.replace('x', '×'); }
			colourView.setText(between);
		} else if (gameKind.isSolo()) {
			colourView.setText(phoneRated ? gameKind.describeSize(gameState.boardSize)
				: gameKind.describeSize(gameState.boardSize) + " · " + getString(R.string.game_with, opponentName));
		} else {
			colourView.setText(gameKind.hasColours
				? (gameState.matchesSide() ? R.string.game_you_white : R.string.game_you_black)
				: (gameState.blackFirst ? R.string.game_you_first : R.string.game_you_second));
		}

		// The board is updated before the status is built, because the status text, title and
		// share text are all asked of the board.
		gameBoard.onBoardChanged(gameState);

		// Status 5: the game is in progress.
		boolean started = gameState.status == 5;
		boolean myTurn = gameState.isPending();

		// Players row; solo games and rated phone games have no opponent to show.
		View them = findViewById(R.id.them_row);
		View me = findViewById(R.id.me_row);
		boolean solo = gameKind.isSolo() || (phoneGame != null && phoneGame.rated);
		them.setVisibility(solo ? View.GONE : View.VISIBLE);
		me.setVisibility(solo ? View.GONE : View.VISIBLE);
		if (!solo) {
			// The opponent's colour is the inverse of ours, and their chip appears only once the
			// game is under way and it isn't our turn.
			bindPlayerRow(them, phoneGame != null ? getString(R.string.game_player_phone) : opponentName,
				address, gameKind.hasColours ? !gameState.matchesSide() : null,
				started && !myTurn ? getString(waitForMove
					? R.string.game_chip_waits : R.string.game_chip_their_turn) : null, false);
			bindPlayerRow(me, getString(R.string.game_you), "me",
				gameKind.hasColours ? gameState.matchesSide() : null,
				started && myTurn ? getString(R.string.game_chip_your_turn) : null, true);
		}
		StringBuilder status = new StringBuilder();
		// Status 6: the game is over.
		if (gameState.status == 6 && phoneRated) {
			// A solved rated game reads its clock from scoreBlack; the move puzzle also shows
			// extraBlack as the move count.
			status.append(gameKind == GameType.MOVE_PUZZLE
				? getString(R.string.alone_solved_moves, GameEvent.formatClock(gameState.scoreBlack), gameState.extraBlack)
				: getString(R.string.alone_solved, GameEvent.formatClock(gameState.scoreBlack)));
		} else if (gameState.status == 6) {
			status.append(WispUtils.getGameResultText(this, gameState, opponentName));
		} else if (!started) {
			status.append(getString(R.string.game_status_not_started));
		} else {
			// A double-pass ending on the GameActionMenu board lets that board word the status
			// itself.
			if (gameState.endsInDoublePass() && gameBoard instanceof GameActionMenu) {
				status.append(((GameActionMenu)gameBoard).getStatusText(opponentName, gameState));
			} else if (myTurn) {
				String title = gameBoard.getTitle();
				// When the board offers a title, the "ready" message uses it, except in sea
				// battle, which always takes the board's status text.
				status.append(title != null && gameKind != GameType.SEA_BATTLE
					? getString(R.string.game_status_ready, title) : gameBoard.getStatusText(gameState));
			} else if (gameKind.isSolo()) {
				status.append(gameBoard.getStatusText(gameState));
			} else if (phoneGame != null) {
				status.append(getString(R.string.phone_game_thinking));
			} else if (waitForMove) {
				status.append(getString(R.string.game_status_move_waits, opponentName));
			} else {
				status.append(getString(R.string.game_status_their_move, opponentName));
			}
		}
		// Color 2 and color 3 each add a line about a draw offer.
		if (started && gameState.color == 2) {
			status.append('\n');
			status.append(getString(R.string.game_draw_offered));
		}
		if (started && gameState.color == 3) {
			status.append('\n');
			status.append(getString(R.string.game_draw_from_them, opponentName));
		}
		// Problem 1 means none.
		if (started && gameState.problem != 1) {
			// ActionKind.kindOfProblem maps the code: 1 reads as an illegal move, 2 as a conflict,
			// anything else as a missing move, with the move number taken from gameState.zeroed.
			int problem = ActionKind.kindOfProblem(gameState.problem);
			int reason = problem == 1 ? R.string.game_problem_illegal
				: problem == 2 ? R.string.game_problem_conflict
				: R.string.game_problem_missing;
			status.append('\n');
			status.append(getString(reason, opponentName,
				GameEvent.moveNumberText(gameKind, gameState.zeroed)));
		}
		String note = gameBoard.getDebugText(gameState);
		if (note != null) {
			status.append('\n');
			status.append(note);
		}
		statusView.setText(status);

		// A rated phone game plays its move as soon as the board has one.
		String shareMove = gameBoard.getShareText(gameState);
		// Returns early: submitMove in phone mode saves and calls refreshGame, which renders the
		// updated state, so the rest of this pass would only draw the stale one.
		if (phoneRated && started && shareMove != null) {
			submitMove(shareMove);
			return;
		}

		// With a share text, the tools need at least 10 characters of room left in the text for a
		// message; without one, they show for every kind but sea battle.
		boolean showMoveTools = started && myTurn && !movePending && phoneGame == null
				&& !gameKind.isSolo() && (shareMove == null
				? gameKind != GameType.SEA_BATTLE
				: SecureMessenger.maxPaddingLength(shareMove, "", SmsFacade.isCompressTexts(this)) >= 10);
		moveHowRow.setVisibility(showMoveTools ? View.VISIBLE : View.GONE);
		boolean playAlong = showMoveTools && isMoveAlong();
		moveMessageRow.setVisibility(showMoveTools && !playAlong ? View.VISIBLE : View.GONE);
		moveHintText.setText(playAlong
				? getString(R.string.game_move_hint_along, opponentName) : getString(R.string.game_move_hint_now));
		sendButton.setText(phoneGame != null ? R.string.phone_game_play
			: playAlong ? R.string.game_play_free : R.string.game_send_move);
		// Visibility and enabling are separate: solo games need a share text to show the button,
		// and updateMoveHint below may disable it again when the message is too long.
		sendButton.setVisibility(started && myTurn && !movePending && (!gameKind.isSolo() || shareMove != null) ? View.VISIBLE : View.GONE);
		sendButton.setEnabled(shareMove != null);
		if (showMoveTools) { updateMoveHint(); }
		clearButton.setVisibility(started && myTurn && gameBoard.hasSelection() ? View.VISIBLE : View.GONE);

		// The action buttons are rebuilt from scratch on every call, so nothing stays from an
		// earlier state.
		actionsLayout.removeAllViews();
		ArrayList<PendingAction2> actionList = new ArrayList<>(gameBoard.getActions(gameState));
		boolean ongoing = gameState.status == 5;
		// A finished phone game offers a new game.
		if (phoneGame != null && !ongoing) {
			actionList.add(new PendingAction2(getString(R.string.phone_game_again), new ActivityTask(this, 0)));
		}
		if (waitForMove && phoneGame == null) {
			actionList.add(new PendingAction2(getString(R.string.game_send_waiting_now), new ActivityTask(this, 1)));
		}
		// Offer to send our own move at the priority index again.
		int rotten = -1;
		// Offers a resend only when the state's priority index is a valid move index in an ongoing
		// game and that move is our own.
		if (phoneGame == null && !waitForMove) {
			GameNode priorityState = gameState;
			int priority = priorityState.priority;
			if (priorityState.status == 5 && priority >= 0
					&& priority < priorityState.moves.size() && priorityState.isOwnIndex(priority)) {
				rotten = priority;
			}
		}
		if (rotten >= 0) {
			String text = gameState.moves.get(rotten);
			// The first black move is index 0 when black moves first, otherwise 1; in sea battle
			// that move is written with the locked layout through seaBattleText.
			boolean black = rotten == (gameState.blackFirst ? 0 : 1);
			String own = gameKind == GameType.SEA_BATTLE && black
				? GameEvent.seaBattleText(rotten, text, gameState.locked)
				: GameEvent.moveText(gameKind, rotten, text);
			// No resend button is added when the move can't be turned into text.
			if (own != null) {
				actionList.add(new PendingAction2(getString(R.string.game_send_again, GameEvent.moveNumberText(gameKind, rotten)),
					new androidx.activity.RunnableDispatcher(this, 28, own)));
			}
		}
		if (ongoing && gameState.problem != 1 && phoneGame == null && !gameKind.isSolo()) {
			actionList.add(new PendingAction2(getString(R.string.game_ask_again), new ActivityTask(this, 2)));
		}
		if (ongoing && gameKind.supportsDraw && gameState.color == 3) {
			actionList.add(new PendingAction2(getString(R.string.game_accept_draw), new ActivityTask(this, 3)));
		}

		View more = findViewById(R.id.more);
		boolean canDraw = ongoing && gameKind.supportsDraw && gameState.color == 1;
		// Only after the game has been idle for more than a day.
		boolean canDeleteGame = ongoing && phoneGame == null && !gameKind.isSolo() && !gameState.isPending()
				&& !gameState.endsInDoublePass() && !waitForMove && gameState.problem == 1
				&& System.currentTimeMillis() - getApplicationContext().getSharedPreferences("wisp_move_modes", Context.MODE_PRIVATE)
					.getLong("played/" + WispUtils.gameRoomKey(gameKind, address), 0L) > 86400000L;
		boolean canResign = ongoing && !phoneRated;
		boolean hasLink = linkSession != null;
		more.setVisibility(canDraw || canDeleteGame || canResign || hasLink ? View.VISIBLE : View.GONE);
		// A new listener captures the current flags on each call, so the menu always matches the
		// last render.
		more.setOnClickListener(new GameMenuClickListener(this, canDraw, canDeleteGame, hasLink, canResign));

		for (PendingAction2 action : actionList) {
			MaterialButton button = (MaterialButton) getLayoutInflater().inflate(R.layout.item_game_action, actionsLayout, false);
			// Phone games send no texts, so the text count is dropped.
			String label = action.label;
			// Strips a trailing text count, e.g. "Send again · 2 texts" becomes "Send again".
			if (phoneGame != null) { label = label.replaceFirst(" · \\d+ texts?$", ""); }
			button.setText(label);
			button.setOnClickListener(new ActionClickListener(2, action));
			actionsLayout.addView(button);
		}
	}

	// Shows the sound link state: the start/stop toggle, the audible switch
	// and the quiet hint.
	public final void updateLinkUi() {
		// Does nothing without a link session, which onCreate only creates for non-solo address
		// games.
		SoundPillController session = linkSession;
		if (session == null) { return; }
		boolean active = session.state.active;
		findViewById(R.id.link_row).setVisibility(active ? View.VISIBLE : View.GONE);
		linkToggle.setText(active ? R.string.game_link_stop : R.string.game_link_start);
		linkAudibleButton.setVisibility(active ? View.VISIBLE : View.GONE);
		linkAudibleButton.setText(linkAudible
			? R.string.game_link_inaudible : R.string.game_link_audible);
		// The pill state comes from the session and is adjusted here before bindPill draws it.
		ChatSettings pill = session.buildPillState();
		linkQuietRow.setVisibility(
			session.state.locked && session.state.active
			? View.VISIBLE : View.GONE);
		// Level 1 replaces the label with the "link off" text and sets the side-by-side filter;
		// otherwise an active audible link adds a note line.
		if (session.state.level == 1) {
			pill.filter = getString(R.string.sound_pill_side_by_side);
			pill.label = getString(R.string.game_link_off, opponentName);
		} else if (active && linkAudible) {
			pill.label += "\n" + getString(R.string.game_link_audible_note);
		}
		session.bindPill(soundPill, pill);
	}

	public final void updateMoveHint() {
		String tail = gameState == null ? null : gameBoard.getShareText(gameState);
		String message = moveMessageField.getText().toString().trim();
		// The count is shown only in message mode with the tools visible and a move ready to
		// share.
		boolean show = moveHowRow.getVisibility() == View.VISIBLE && !isMoveAlong() && tail != null;
		// With no message typed, the full room left for an empty message is shown (or blank when
		// hidden), and the send button is re-enabled in case a longer message had disabled it.
		if (!show || message.isEmpty()) {
			moveLeftText.setText(show
				? getString(R.string.game_move_left, SecureMessenger.maxPaddingLength(tail, "", SmsFacade.isCompressTexts(this))) : "");
			moveLeftText.setTextColor(getColor(R.color.seal));
			if (tail != null) { sendButton.setEnabled(true); }
			return;
		}
		boolean compress = SmsFacade.isCompressTexts(this);
		// Both the fit check and the remaining room honour the user's compress-texts setting.
		boolean fits = SecureMessenger.fitsInSms(tail, message, compress);
		moveLeftText.setText(fits ? getString(R.string.game_move_left,
			SecureMessenger.maxPaddingLength(tail, message, compress))
			: getString(R.string.game_move_too_long));
		moveLeftText.setTextColor(getColor(fits ? R.color.seal : R.color.error));
		sendButton.setEnabled(fits);
	}

	// Stores the chosen variant tag on the game.
	public final void setGameVariant(String tag) {
		if (phoneGame != null) {
			synchronized (phoneGame) {
				GameNode state = phoneGame.firstState;
				if (state.kind.isSolo() && state.status == 5) {
					GameStateBuilder builder = new GameStateBuilder(state);
					builder.tag = tag;
					state = new GameNode(builder);
				}
				phoneGame.firstState = state;
			}
			PhoneGameHelper.saveGame(this);
			return;
		}
		final Context app = getApplicationContext();
		final SaveGameTask task = new SaveGameTask(this, app, tag, 1);
		executor.execute(task);
	}

	// Plays the move locally in a phone game, otherwise sends it in the background.
	public final void submitMove(String moveText) {
		if (phoneGame != null) {
			boolean applied = false;
			synchronized (phoneGame) {
				GameEvent commit = GameEvent.parse(moveText);
				if (commit != null) {
					var next = GameNode.applyMove(phoneGame.firstState, commit, moveText, true, true);
					if (next.defaultValue) {
						phoneGame.firstState = (GameNode) next.heuristic;
						phoneGame.secondState = Match.applyMove(phoneGame.secondState, moveText, false);
						if (phoneGame.rated && commit.kind == 14) {
							phoneGame.apply(GameEvent.giveUpText(phoneGame.game), false);
						}
						applied = true;
					}
				}
			}
			if (!applied) {
				Toast.makeText(this, R.string.game_send_failed, Toast.LENGTH_LONG).show();
			}
			PhoneGameHelper.saveGame(this);
			refreshGame();
			return;
		}
		final Context app = getApplicationContext();
		SoundLink soundLink = linkSession == null ? null : linkSession.player;
		// Address moves go to UiTask2 on executor3 along with the link's player, if any, so sends
		// never overlap.
		var task = new UiTask2(this, app, moveText, soundLink, 4);
		executor3.execute(task);
	}

	@Override public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentWithInsets(R.layout.activity_game);

		if (getIntent().getBooleanExtra("phone", false)) {
			phoneGame = PhoneGameHelper.loadSavedGame(this);
			// Returns right after finish so nothing below touches views for a game that couldn't
			// be loaded.
			if (phoneGame == null) { finish(); return; }
			gameKind = phoneGame.game;
			opponentName = getString(R.string.phone_game_name);
		} else {
			address = getIntent().getStringExtra("address");
			gameKind = GameType.fromIndex(getIntent().getIntExtra("kind", 0));
			if (address == null || gameKind == null) { finish(); return; }
			opponentName = address;
		}

		titleView = findViewById(R.id.title);
		colourView = findViewById(R.id.colour);
		statusView = findViewById(R.id.status);
		sendButton = findViewById(R.id.send);
		clearButton = findViewById(R.id.clear);
		actionsLayout = findViewById(R.id.actions);
		// One board controller per game kind, chosen by ordinal across the six kinds.
		gameBoard = switch (gameKind.ordinal()) {
			case 0 -> new CheckersBoardController(this);
			case 1 -> new FleetPanel(this);
			case 2 -> new GameActionMenu(this);
			case 3 -> new SudokuView(this);
			case 4 -> new GameControlsPanel(this);
			case 5 -> new MoveSelectionController(this);
			default -> throw new IncompatibleClassChangeError();
		};
		((ViewGroup)findViewById(R.id.board_container)).addView(gameBoard.getView(),
			new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		moveHowRow = findViewById(R.id.move_how);
		moveMessageRow = findViewById(R.id.move_message_row);
		moveModeGroup = findViewById(R.id.move_mode);
		moveMessageField = findViewById(R.id.move_message);
		moveLeftText = findViewById(R.id.move_left);
		moveHintText = findViewById(R.id.move_hint);
		moveModeGroup.check(
			getApplicationContext().getSharedPreferences("wisp_move_modes", Context.MODE_PRIVATE)
				.getBoolean(WispUtils.gameRoomKey(gameKind, address), true)
				? R.id.move_mode_along : R.id.move_mode_now);
		moveModeGroup.addOnButtonCheckedListener(new ModeChangeListener(this, 1));
		moveMessageField.addTextChangedListener(new TextChangeDispatcher(3, this));
		sendButton.setOnClickListener(new GameButtonClickListener(this, 0));

		soundPill = findViewById(R.id.link_status);
		linkToggle = findViewById(R.id.link_toggle);
		linkAudibleButton = findViewById(R.id.link_audible);
		linkQuietRow = findViewById(R.id.link_quiet);
		findViewById(R.id.link_volume).setOnClickListener(new GameButtonClickListener(this, 1));
		// The sound link exists only for non-solo address games; an active contact gets fixed tone
		// 77 and chat strings and starts with the link active, other games use their kind's sound
		// code.
		if (phoneGame == null && !gameKind.isSolo()) {
			boolean phoneVoice = PhoneGameHelper.isActiveContact(address);
			int tone = phoneVoice ? 77 : gameKind.soundCode;
			var config = phoneVoice
				? new SoundPillConfig(false, tone,
					R.string.sound_pill_looking, R.string.chat_sound_looking_here, R.string.chat_sound_linked)
				: new SoundPillConfig(false, tone,
					R.string.sound_pill_looking, R.string.game_link_looking, R.string.game_link_detected);
			linkSession = new SoundPillController(this, address, config,
				executor, executor3, new ActivityTask(this, 13));
			linkAudibleButton.setOnClickListener(new GameButtonClickListener(this, 2));
			linkToggle.setOnClickListener(new GameButtonClickListener(this, 3));
			updateLinkUi();
			if (phoneVoice) { linkSession.state.active = true; }
		} else {
			((View)soundPill.getParent()).setVisibility(View.GONE);
		}
		clearButton.setOnClickListener(new GameButtonClickListener(this, 4));
	}

	@Override public final void onDestroy() {
		// shutdown lets queued sends and claims finish but accepts no new tasks.
		executor3.shutdown();
		super.onDestroy();
	}

	@Override public final void onStart() {
		super.onStart();
		SmsFacade.addListener(connectivityListener);
		if (phoneGame != null) {
			// Resume the move clock from the elapsed time saved in onStop.
			long now = System.currentTimeMillis();
			synchronized (phoneGame) {
				long elapsed = phoneGame.seed;
				// A non-negative seed holds the elapsed turn time saved in onStop; the timestamp
				// is moved so the turn continues from it, e.g. 30000 ms elapsed at now 1000000
				// gives 970000, and seed returns to -1 so this runs once.
				if (elapsed >= 0) {
					GameNode state = phoneGame.firstState;
					GameStateBuilder builder = new GameStateBuilder(state);
					builder.timestamp = now - elapsed;
					phoneGame.firstState = new GameNode(builder);
					phoneGame.seed = -1;
				}
			}
		}
		refreshGame();
		if (linkSession != null) { linkSession.start(); }
	}

	@Override public final void onStop() {
		SmsFacade.removeListener(connectivityListener);
		if (linkSession != null) { linkSession.pause(); }
		// Remember how long the current turn has run so onStart can resume it.
		if (phoneGame != null) {
			long now = System.currentTimeMillis();
			synchronized (phoneGame) {
				// Only rated games with no elapsed time already saved record one, and only while a
				// timed turn is in progress; Math.max keeps it at 0 or more if the clock has moved
				// backwards.
				if (phoneGame.rated && phoneGame.seed < 0) {
					GameNode state = phoneGame.firstState;
					long time = state.timeMillis;
					if (time != 0 && state.status == 5) {
						phoneGame.seed = Math.max(0, now - time);
					}
				}
			}
			PhoneGameHelper.saveGame(this);
		}
		super.onStop();
	}
}
