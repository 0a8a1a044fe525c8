package nl.norlavo.wisp.game;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

/** Code that chats about a game. Store what has been said. */
public final class GameKeeper {

	/** A home for the games in progress. */
	public interface Store {

		/** One game with one friend: the bytes stored, or null. */
		public byte[] game(String friend, int code) throws Exception;

		/** Save one game with one friend. */
		public void putGame(String friend, int code, byte[] bytes) throws Exception;

		/** Wipe the game between me and this friend. */
		public void deleteGame(String friend, int code) throws Exception;
	}

	private final Store store;

	/** Makes the sea battle boards. */
	private final Random random;

	/** Makes the salts that go into a sea battle seal. */
	private final Random saltRandom = new SecureRandom();

	/** Held while one game is being looked at and then changed, so nothing else changes it in between. */
	private final Object lock = new Object();

	/** A keeper with its home and its way of making boards. */
	public GameKeeper(Store store, Random random) {
		this.store = store;
		this.random = random;
	}

	/**
	 * A game message was seen in the chat with a friend.
	 * Input:
	 * - player: the friend the chat is with
	 * - command: the message
	 * - iSent: true if I wrote it, false if it came from the other side
	 * - bothWays: when false, only an invite from the other side is taken in
	 * - reply: asked while the message is handled, passed on to the game step
	 * Output: true if a changed game was saved, false if not.
	 */
	public boolean onText(String player, String command, boolean iSent, boolean bothWays,
						  BooleanSupplier reply) throws Exception {
		GameText act = GameText.parse(command);
		if (act == null)
			return false;
		// Unless both ways are allowed, only an invite from the other side counts.
		if (!bothWays && (iSent || act.type != GameText.Type.INVITE))
			return false;
		synchronized (lock) {
			Game was = game(player, act.kind);
			// The reply is asked only after the message has passed the checks above, and inside
			// the lock. A sea battle that comes out of the step without a board gets one before it
			// is saved.
			Game now = withFleetIfNeeded(Game.step(was, act, command,
					iSent, reply.getAsBoolean()).game);
			// The same object back means nothing changed, and a null step keeps what is stored;
			// either way nothing is written.
			if (now == null || now == was)
				return false;
			put(player, now);
			return true;
		}
	}

	/**
	 * The game with one friend, or null. A game that can not be read is not a
	 * game: none is better than a broken one.
	 */
	public Game game(String friend, GameKind kind) throws Exception {
		byte[] bytes = store.game(friend, kind.code);
		if (bytes == null)
			return null;
		try {
			return Game.fromBytes(bytes);
		} catch (Exception lost) {
			return null; // a save that can not be read is not a save
		}
	}

	/** Every game with one friend. */
	public List<Game> games(String friend) throws Exception {
		java.util.ArrayList<Game> all = new java.util.ArrayList<Game>();
		// Games come in the order of the kinds; a kind without a readable save is left out.
		for (GameKind kind : GameKind.values()) {
			Game was = game(friend, kind);
			if (was != null)
				all.add(was);
		}
		return all;
	}

	/** Games waiting for me to accept. */
	public List<Game> invitations(String friend) throws Exception {
		java.util.ArrayList<Game> all = new java.util.ArrayList<Game>();
		for (Game was : games(friend))
			if (was.status == Game.Status.INVITED_BY_THEM)
				all.add(was);
		return all;
	}

	/**
	 * Take the game: the invitation turns into a game. Returns the message to
	 * send back.
	 */
	public String accept(String friend, GameKind kind) throws Exception {
		Game finished;
		String seal = null;
		synchronized (lock) {
			Game was = game(friend, kind);
			Game now = withFleetIfNeeded(
					was == null ? null : was.theirNewInvitation());
			// With no game, or with an invitation that does not change, nothing is saved, so null
			// never reaches put.
			if (now != was) {
				put(friend, now);
				was = now;
			}
			finished = was;
		}
		// A sea battle board goes out as a seal, not as the board itself.
		if (finished != null && kind == GameKind.SEA_BATTLE && finished.fleet() != null)
			seal = SeaBattle.seal(finished.fleet(), finished.salt());
		return GameText.accept(kind, seal);
	}

	/** Make a new board for the sea battle game with one friend. */
	public boolean shuffleFleet(String friend) throws Exception {
		return change(friend, GameKind.SEA_BATTLE, game -> game.withFleet(
				SeaBattle.randomFleet(random), SeaBattle.newSalt(saltRandom)));
	}

	/** Withdraw from one game with one friend. */
	public boolean withdraw(String friend, GameKind kind) throws Exception {
		return change(friend, kind, Game::withdraw);
	}

	/** Play one game with one friend after all. */
	public boolean playAfterAll(String friend, GameKind kind) throws Exception {
		return change(friend, kind, Game::playAfterAll);
	}

	/** Wipe the game between me and one friend, from my own store only. */
	public void forget(String friend, GameKind kind) throws Exception {
		synchronized (lock) {
			store.deleteGame(friend, kind.code);
		}
	}

	/**
	 * One game that is changed and saved again. The operator gets the game it
	 * is to change, and returns the new one, or the old one unchanged when
	 * there is nothing to change.
	 */
	public boolean change(String friend, GameKind kind,
						  java.util.function.UnaryOperator<Game> operator) throws Exception {
		synchronized (lock) {
			Game was = game(friend, kind);
			if (was == null)
				return false;
			Game now = operator.apply(was);
			// An operator that returns a new but equal game still causes a save; only the same
			// object skips it.
			if (now == was)
				return false;
			put(friend, now);
			return true;
		}
	}

	private void put(String friend, Game game) throws Exception {
		// The game's own kind picks the key, so the game is found again under that kind.
		store.putGame(friend, game.kind.code, game.toBytes());
	}

	/**
	 * A sea battle that has no board yet, has not been sealed and is not over
	 * gets a random board; every other game is returned as it is.
	 */
	private Game withFleetIfNeeded(Game was) {
		if (was == null || was.kind != GameKind.SEA_BATTLE || was.fleet() != null
				// My board has already been sealed.
				|| was.mySeal != null
				// A finished game needs no board.
				|| was.status == Game.Status.OVER)
			return was;
		// The board comes from the given random, the salt from the secure one.
		return was.withFleet(SeaBattle.randomFleet(random),
				SeaBattle.newSalt(saltRandom));
	}

	/**
	 * Whether one key sorts before another: bytes compared unsigned, the first
	 * difference decides, and on a common start the shorter is the lower.
	 */
	public static boolean lowerKey(byte[] a, byte[] b) {
		for (int i = 0; i < Math.min(a.length, b.length); i++) {
			// Compared unsigned, so 0x80 counts as 128 and not -128, and {0x01} sorts before
			// {0x80}.
			int x = a[i] & 0xff, y = b[i] & 0xff;
			if (x != y)
				return x < y;
		}
		// {1, 2} sorts before {1, 2, 0}; two equal keys give false both ways.
		return a.length < b.length; // same start: the shorter of the two goes before
	}
}
