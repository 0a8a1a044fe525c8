package nl.norlavo.wisp.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A game played on the phone alone, with the phone keeping the rules.
 *
 * <p>Two cases wear this shape. In a {@linkplain #alone(GameKind, String, Random)
 * solo run} the phone sets a puzzle and the user solves it. In an
 * {@linkplain #PhoneMatch(GameKind, boolean, Strength, Random) opposed} game
 * the phone plays the opponent, at the strength the user asked for.
 *
 * <p>So the class keeps <em>two</em> referees. {@link #me} is this player's
 * own table - the one that is saved and shown. {@link #phone} is the same
 * game as the opposite side sees it: every move is fed to both, so each
 * side's rules judge it exactly like any other claim.
 *
 * <p>{@link #reply} lets the phone move, and {@link #toBytes} /
 * {@link #fromBytes} keep the match across a restart of the app.
 */
public final class PhoneMatch
{
	/** Version of the saved form, so a changed one is refused and not misread. */
	private static final int FORMAT = 1;

	/** Whether the phone can be the opponent in this kind of game. */
	public static boolean plays(GameKind kind)
	{
		// Race kinds are puzzles, so plays and solo always give opposite answers for the same
		// kind.
		return ! kind.race();
	}

	/** Whether this is a solo run rather than an opposed game. */
	public static boolean solo(GameKind kind)
	{
		return kind.race();
	}

	/**
	 * Set a puzzle going. The phone writes both halves - the setting, then
	 * the agreement to it - so the user is left with everything to do alone.
	 */
	public static PhoneMatch alone(GameKind kind, String setting, Random random)
	{
		return new PhoneMatch(kind, setting, random);
	}

	private PhoneMatch(GameKind kind, String setting, Random random)
	{
		// Only a race kind can be run solo.
		if (! kind.race())
			throw new IllegalArgumentException(kind + " isn't a puzzle");

		this.kind = kind;
		// A solo run has no opponent to set a strength for, but the field is still saved by
		// ordinal, so it gets a valid value.
		this.strength = Strength.NORMAL;
		this.random = random;
		this.alone = true;

		// the setting, then the acceptance from the other table, so the
		// game is accepted from the start
		exchange(GameText.race(kind, setting, String.format(Locale.ROOT, "%016x", random.nextLong())), true);
		exchange(GameText.accept(kind), false);
	}

	/** Start the clock - the first time the puzzle is actually shown */
	public synchronized void opened(long now) { me = me.opened(now); }

	/** Remember where the board has got to */
	public synchronized void saveProgress(String fen) { me = me.withProgress(fen); }

	/**
	 * Set up a new opposed game: an invitation and its acceptance, written to
	 * both tables. In sea battle both fleets are placed and sealed, and the
	 * side that did not invite accepts with its seal.
	 */
	public PhoneMatch(GameKind kind, boolean comingFromUs, Strength strength, Random random)
	{
		this.kind = kind;
		this.strength = strength;
		this.random = random;
		this.alone = false;

		// The invitation is written before the fleets are placed, and the acceptance after,
		// because the acceptance carries the invited side's seal.
		String setup = kind.defaultBoard();
		if (kind == GameKind.SEA_BATTLE)
		{
			// Seal the boards up front: the commitment is the whole game.
			exchange(GameText.invite(kind, setup, true), comingFromUs);
			me = me.withFleet(SeaBattle.randomFleet(random),
					SeaBattle.newSalt(random));
			phone = phone.withFleet(SeaBattle.randomFleet(random),
					SeaBattle.newSalt(random));

			// The invited side accepts, carrying the seal of its own fleet.
			if (comingFromUs)
				exchange(GameText.accept(kind, seal(phone)), false);
			else
				exchange(GameText.accept(kind, seal(me)), true);
			// Sea battle has its own invitation and acceptance, so the general pair below is
			// skipped.
			return;
		}

		// The invitation is always written as ours, whichever side comes first; only the flag
		// depends on comingFromUs.
		exchange(GameText.invite(kind, setup, kind.firstIsWhite == comingFromUs), true);
		exchange(GameText.accept(kind), false);
	}

	/** This table, for saving and for showing */
	private Game me;

	/** The phone's own referee: the same game as the other side sees it. */
	private Game phone;

	public final GameKind kind;
	public final Strength strength;
	public final boolean alone;
	private final Random random;

	/** How long a solver had been on the clock when the app was last
	 * backgrounded, or -1 when nothing is banked. */
	private long away = -1;

	/** Bank the time a solver has spent so far, until {@link #back} starts
	 * the clock again. Only a solo run that is being played has a clock to
	 * stop, and a second call keeps the first banked time. */
	public synchronized void away(long now)
	{
		// A second call must not overwrite the time banked by the first.
		if (! alone || away >= 0) return;
		// A startedAt of 0 means the puzzle was never opened, so there is no clock to bank. The
		// max keeps a clock that went backwards from banking a negative time.
		if (me.startedAt != 0 && me.status == Game.Status.PLAYING)
			away = Math.max(0, now - me.startedAt);
	}

	/** Start the clock again from the same point ({@link Game#clockFrom});
	 * a call with nothing banked does nothing. */
	public synchronized void back(long now)
	{
		if (away < 0) return;
		// With 30000 banked and a return at 100000, the clock restarts from 70000, so it reads
		// 30000 again.
		me = me.clockFrom(now - away);
		away = -1;
	}

	private PhoneMatch(GameKind kind, Strength strength, boolean alone,
			Random random, Game me, Game phone, long away)
	{
		this.kind = kind;
		this.strength = strength;
		this.alone = alone;
		this.random = random;
		this.me = me;
		this.phone = phone;
		this.away = away;
	}

	// ------------------------------------------------------------------
	// Surviving the process
	// ------------------------------------------------------------------

	/**
	 * Everything that remains of this game once the app is gone: the tables,
	 * the strength the user asked for, and how much of a solve had already
	 * been spent ({@link #away}).
	 */
	public synchronized byte[] toBytes(long now)
	{
		// A banked time wins; otherwise a running solve is measured now; anything else is saved as
		// -1.
		long elapsed = this.away;
		if (elapsed < 0 && alone && me.startedAt != 0
				&& me.status == Game.Status.PLAYING)
			// a running solve is saved as if it had been sent away now
			elapsed = Math.max(0, now - me.startedAt);
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			// fromBytes reads these fields in exactly this order. Strength is stored by ordinal,
			// so reordering Strength changes what old saves mean.
			out.writeByte(FORMAT);
			out.writeByte(kind.code);
			out.writeByte(strength.ordinal());
			out.writeBoolean(alone);
			out.writeLong(elapsed);

			byte[] mine = me.toBytes();
			byte[] theirs = phone.toBytes();
			out.writeInt(mine.length);
			out.write(mine);
			out.writeInt(theirs.length);
			out.write(theirs);
			out.flush();

			return bytes.toByteArray();
		}
		catch (IOException e)
		{
			// it writes to memory
			throw new IllegalStateException(e);
		}
	}

	/** Largest saved table that is read back */
	private static final int MAX_GAME = 1 << 20;

	public static PhoneMatch fromBytes(byte[] bytes, Random random)
			throws IOException
	{
		DataInputStream in = new DataInputStream(
				new ByteArrayInputStream(bytes));

		if (in.readByte() != FORMAT)
			throw new IOException("Unknown match format");

		GameKind kind = GameKind.byCode(in.readByte());
		// readByte is signed, so a stored value above 127 shows up here as negative.
		byte strengthNo = in.readByte();
		if (kind == null || strengthNo < 0
				|| strengthNo >= Strength.values().length)
			throw new IOException("Unknown game");

		boolean alone = in.readBoolean();
		long away = in.readLong();

		// readFully throws EOFException on a cut-off file, so a short file fails as an
		// IOException.
		Game mine = Game.fromBytes(read(in));
		Game theirs = Game.fromBytes(read(in));

		// Two tables for one game, or the file is not ours
		if (mine.kind != kind || theirs.kind != kind)
			throw new IOException("Mixed games");

		return new PhoneMatch(kind, Strength.values()[strengthNo],
				alone, random, mine, theirs, Math.max(-1, away));
	}

	private static byte[] read(DataInputStream in) throws IOException
	{
		int length = in.readInt();
		if (length < 0 || length > MAX_GAME) throw new IOException("Bad length");
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes;
	}

	// ------------------------------------------------------------------
	// Our moves, and the phone's
	// ------------------------------------------------------------------

	/** The table to show */
	public synchronized Game game() { return me; }

	/** Place our fleet again at random, with a fresh salt. */
	public synchronized void shuffleFleet()
	{
		me = me.withFleet(SeaBattle.randomFleet(random), SeaBattle.newSalt(random));
	}

	/**
	 * A move the user makes: checked against our own rules and only then
	 * applied to both tables. Returns false for a move that is not legal,
	 * and it is simply not made.
	 *
	 * In a solo run, a solved puzzle is closed here by a resignation from
	 * the other table.
	 */
	public synchronized boolean play(String move)
	{
		GameText parsed = GameText.parse(move);
		if (parsed == null) return false;

		// The move is judged by our own rules as ours. Only a counted move reaches the phone's
		// table.
		Game.Step stepped = Game.step(me, parsed, move, true, true);
		if (! stepped.counted) return false;

		me = stepped.game;
		phone = stepped(phone, move, false);

		// Resigning from the other table is what ends a solved puzzle.
		if (alone && parsed.type == GameText.Type.SOLVED)
			exchange(GameText.resign(kind), false);

		return true;
	}

	/** Whether there is anything the phone has to do: a message it owes,
	 * or a move or scoring step to think about. */
	public synchronized boolean phoneToMove()
	{
		return next() != null || needsThinking(phone);
	}

	/**
	 * The phone's reply, if there is one to make; the move has already been
	 * written to both tables when this returns it.
	 *
	 * <p>It takes the phone's table under the lock, thinks without holding
	 * the lock, and only applies the result if that table has not changed in
	 * the meantime. Call it off the UI thread.
	 */
	public String reply()
	{
		Game asked;
		synchronized (this)
		{
			// An owed message needs no thinking, so it is applied at once, under the lock.
			String owed = next();
			if (owed != null) { apply(owed); return owed; }
			if (! needsThinking(phone)) return null;
			asked = phone;
		}

		String move = think(asked);

		synchronized (this)
		{
			// A table that moved while we were thinking makes the answer stale.
			if (move == null || phone != asked) return null;
			apply(move);
			return move;
		}
	}

	/** A message the phone owes without thinking: showing its fleet after a
	 * sea battle, accepting a draw offer, or claiming a draw in chess. */
	private String next()
	{
		// The fleet is revealed once, and only after moves were made, with the salt that opens the
		// seal.
		if (phone.status == Game.Status.OVER)
			return kind == GameKind.SEA_BATTLE && ! phone.myFleetShown
					&& ! phone.moves.isEmpty() && phone.fleet() != null
					? GameText.fleet(phone.fleet().text(), SeaBattle.encode(phone.salt()))
					: null;
		if (phone.status != Game.Status.PLAYING) return null;

		// The phone accepts a draw only when it is not ahead. It claims a chess draw only on its
		// own turn and only when strictly behind.
		if (phone.drawOffer == Game.Offer.THEIRS && kind.draws
				&& worth(phone) <= 0)
			return GameText.drawAgreed(kind);

		// In chess, claim a draw on our own turn when we stand worse
		if (kind == GameKind.CHESS && phone.myTurn()
				&& phone.chess() != null && phone.chess().claimableDraw()
				&& worth(phone) < 0)
			return GameText.claimDraw(kind);

		return null;
	}

	/** The evaluation of a table from its own side: higher is better for
	 * that side, 0 where there is none. */
	private static int worth(Game game)
	{
		// The score from evaluate is negated when the side to move is not this table's side.
		if (game.kind == GameKind.CHECKERS)
		{
			Draughts position = game.draughts();
			return position.whiteToMove() == game.meWhite()
					? DraughtsAi.evaluate(position)
					: -DraughtsAi.evaluate(position);
		}
		if (game.kind == GameKind.CHESS && game.chess() != null)
		{
			Chess position = game.chess().position;
			return position.whiteToMove() == game.meWhite()
					? ChessAi.evaluate(position)
					: -ChessAi.evaluate(position);
		}
		return 0;
	}

	/** Whether {@link #think} has anything to compute: a game being played
	 * that is not a puzzle, and either our turn or a scoring step for us. */
	private static boolean needsThinking(Game game)
	{
		if (game.status != Game.Status.PLAYING || game.kind.race())
			return false;
		if (game.scoring())
			// answer their dead stones, or propose ours when none are on the table
			return game.deadStonesBy == Game.Offer.THEIRS
					|| (game.myProposal() && game.deadStonesBy == Game.Offer.NONE);
		return game.myTurn();
	}

	/** What the phone plays, as message text - or null when it has nothing. */
	private String think(Game game)
	{
		int ply = game.moves.size();

		if (kind == GameKind.SEA_BATTLE)
		{
			// the opening message carries no answer, only a shot
			String answer = ply == 0 ? "-" : game.answerToTheirShot();
			if (answer == null) return null;
			if (answer.equals(SeaBattle.LAST))
				return GameText.seaBattle(ply, SeaBattle.LAST, null);

			int shot = SeaBattleAi.shot(game.shots(true), game.answers(true),
					strength == Strength.EASY, random);
			if (shot < 0) return null;
			return GameText.seaBattle(ply, answer + " " + SeaBattle.name(shot),
					game.mySeal != null ? null : seal(game));
		}

		if (kind == GameKind.GO) return thinkGo(game, ply);

		if (kind == GameKind.CHECKERS)
		{
			Draughts.Move moving = DraughtsAi.pick(game.draughts(), strength, random);
			if (moving == null) return null;
			return GameText.move(kind, ply, moving.notation());
		}

		if (kind != GameKind.CHESS) return null;

		Chess.Replay chess = game.chess();
		Chess.Move moving = chess == null ? null
				: ChessAi.pick(chess.position, strength, random);
		if (moving == null) return null;
		return GameText.move(kind, ply, chess.position.san(moving));
	}

	/** A go table's next message: during scoring, a dead-stone proposal or
	 * an answer to one; otherwise a move, a pass or a resignation. */
	private String thinkGo(Game game, int ply)
	{
		Go.Replay go = game.go();
		if (go == null) return null;

		// the side we score for: 1 when we moved first, else 2
		int side = game.meFirst ? 1 : 2;

		if (game.scoring())
		{
			List<String> theirs = GoAi.deadStones(go.position, random);
			// With no proposal pending, the phone proposes its own view of the dead stones.
			if (game.deadStonesBy == Game.Offer.NONE)
				return GameText.deadStones(theirs);
			// agree unless the offered dead stones leave us behind while
			// our own view would put us ahead
			double behind = GoAi.scoreFor(go.position, game.deadStones, side);
			double ahead = GoAi.scoreFor(go.position, theirs, side);
			// Play on only when the offer leaves us at or below 0 and our view puts us above it.
			// For example, an offer of -3.5 against our own 2.5 means play on.
			return behind > 0 || ahead <= 0
					? GameText.scoreAgreed() : GameText.playOn();
		}

		String last = ply == 0 ? null : game.moves.get(ply - 1);
		GoAi.Choice choice = GoAi.choose(go,
				"pass".equals(last), strength, random);
		if (choice.resign)
			return GameText.resign(kind);
		return GameText.move(kind, ply, choice.move);
	}

	// ------------------------------------------------------------------
	// Both referees at once
	// ------------------------------------------------------------------

	private void apply(String move)
	{
		// a move by the phone: its own table first, then ours
		phone = stepped(phone, move, true);
		me = stepped(me, move, false);
	}

	private void exchange(String move, boolean byUs)
	{
		me = stepped(me, move, byUs);
		phone = stepped(phone, move, ! byUs);
	}

	/** Play a message through a table's referee; a message it refuses
	 * leaves the table as it was */
	private static Game stepped(Game game, String move, boolean byUs)
	{
		// An unparsable message is still passed to the referee, with the same side flags as the
		// table's owner.
		Game.Step stepped = Game.step(game, GameText.parse(move), move, byUs, ! byUs);
		return stepped.game != null ? stepped.game : game;
	}

	/** The seal over a table's own fleet */
	private static String seal(Game game)
	{
		return SeaBattle.seal(game.fleet(), game.salt());
	}
}
