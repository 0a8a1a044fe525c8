package nl.norlavo.wisp.game;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * The part of sea battle that has to be right, because both players depend
 * on it: where the ships are, whether a shot hits, and proving afterwards
 * that the fleet was never moved.
 *
 * <p>Commit–reveal does the proving. At the start a fleet is sealed behind
 * a hash; every shot then gets an answer, and at the end the fleet and the
 * salt are checked against the seal and against every answer that was given.
 * One false answer or one moved ship fails the check.
 */
public final class SeaBattle
{
	private SeaBattle() {}

	public static final int SIZE = 10;

	private static final String COLUMNS = "ABCDEFGHIJ";

	/** The ship lengths of a fleet - the only ones {@link Fleet#legal}
	 * accepts. Ships may not touch (see {@link Fleet#legal}). */
	public static final int[] SHIPS = {5, 4, 3, 3, 2};

	/** The shot found water: a miss */
	public static final String MISS = "m";

	/** The shot hit a ship that is still afloat */
	public static final String HIT = "h";

	/** The shot that sank the last ship: the game is over, reveal the fleet */
	public static final String LAST = "x";

	/** Length of the salt under a seal */
	static final int SALT_BYTES = 16;

	/** Length of a seal, taken from the front of the hash */
	static final int SEAL_BYTES = 16;

	/** Label hashed in first, so a seal is only ever a sea battle seal */
	private static final byte[] SEAL_LABEL =
			"wisp-seabattle-v1".getBytes(StandardCharsets.US_ASCII);

	// ------------------------------------------------------------------
	// The board
	// ------------------------------------------------------------------

	/** Square names as printed in the chat: column letter, then row - "B7" */
	public static String name(int square)
	{
		// Squares run 0 to 99 row by row, so 61 is column B, row 7: "B7".
		return "" + COLUMNS.charAt(square % SIZE) + (square / SIZE + 1);
	}

	/** Back to a square index, or -1 when there is no such square */
	public static int square(String name)
	{
		if (name == null || name.length() < 2 || name.length() > 3)
			return -1;

		int column = COLUMNS.indexOf(Character.toUpperCase(name.charAt(0)));
		String row = name.substring(1);
		// Rows 1 to 9 or 10 only, so "0", "01" and "11" are refused. Case does not matter, so "b7"
		// gives 61.
		if (column < 0 || ! row.matches("[1-9]|10"))
			return -1;

		return (Integer.parseInt(row) - 1) * SIZE + column;
	}

	/** One ship, as where it starts, which way it points, and how long */
	public static final class Ship
	{
		public final int length;

		/** The square it starts on: the leftmost when it points across, the top when it points down */
		public final int start;

		public final boolean vertical;

		public Ship(int length, int start, boolean vertical)
		{
			this.length = length;
			this.start = start;
			this.vertical = vertical;
		}

		/** The squares it covers, in order from its start */
		public int[] squares()
		{
			int[] covered = new int[length];
			for (int i = 0; i < length; i++)
				covered[i] = start + i * (vertical ? SIZE : 1);
			return covered;
		}

		/** Whether it lies on the board at all */
		boolean fits()
		{
			int x = start % SIZE;
			int y = start / SIZE;
			// Across, the ship must end by column J: a 5-ship starting at column F (x=5) just
			// fits.
			return start >= 0 && start < SIZE * SIZE
					&& (vertical ? y + length <= SIZE : x + length <= SIZE);
		}
	}

	/** A whole fleet; the order of the ships does not matter, so it is
	 * sorted on the way in - longest first, then by start */
	public static final class Fleet
	{
		public final List<Ship> ships;

		Fleet(List<Ship> ships)
		{
			List<Ship> sorted = new ArrayList<>(ships);
			// The sorting makes the same fleet always give the same bytes and therefore the same
			// seal. Ties between equal lengths go by start.
			sorted.sort(Comparator.comparingInt((Ship ship) -> -ship.length)
					.thenComparingInt(ship -> ship.start));
			this.ships = List.copyOf(sorted);
		}

		/** The ship covering this square, or null for water */
		public Ship at(int square)
		{
			for (Ship ship : ships)
			{
				for (int covered : ship.squares())
					if (covered == square)
						return ship;
			}
			return null;
		}

		/**
		 * Whether this is a fleet at all: all the ships there should be, not
		 * off the board, not on top of one another, and not touching either.
		 */
		public boolean legal()
		{
			// Only the multiset of lengths is compared here; the order of ships does not matter.
			int[] have = ships.stream().mapToInt(ship -> ship.length).sorted().toArray();
			int[] need = SHIPS.clone();
			Arrays.sort(need);
			if (! Arrays.equals(have, need))
				return false;

			// Each square holds the number of the ship on it, or -1 for water.
			int[] given = new int[SIZE * SIZE];
			Arrays.fill(given, -1);
			for (int number = 0; number < ships.size(); number++)
			{
				Ship ship = ships.get(number);
				if (! ship.fits())
					return false;
				for (int square : ship.squares())
				{
					if (given[square] >= 0)
						return false;
					given[square] = number;
				}
			}

			// no square may have a neighbour, corners included, of another ship
			for (int square = 0; square < given.length; square++)
			{
				if (given[square] < 0)
					continue;
				int x = square % SIZE;
				int y = square / SIZE;
				for (int otherY = y - 1; otherY <= y + 1; otherY++)
					for (int otherX = x - 1; otherX <= x + 1; otherX++)
					{
						if (otherX < 0 || otherX >= SIZE
								|| otherY < 0 || otherY >= SIZE)
							continue;
						int there = given[otherY * SIZE + otherX];
						if (there >= 0 && there != given[square])
							return false;
					}
			}

			return true;
		}

		/** One byte per ship: where it starts and which way it lies. The
		 * lengths follow from the sorted order, so they are not written. */
		public byte[] toBytes()
		{
			byte[] one = new byte[ships.size()];
			for (int i = 0; i < one.length; i++)
			{
				Ship ship = ships.get(i);
				// Start 99 gives 199 at most, which fits an unsigned byte. Start 23 lying down
				// gives 47.
				one[i] = (byte) (ship.start * 2 + (ship.vertical ? 1 : 0));
			}
			return one;
		}

		public static Fleet fromBytes(byte[] bytes)
		{
			if (bytes == null || bytes.length != SHIPS.length)
				return null;

			List<Ship> ships = new ArrayList<>();
			for (int i = 0; i < bytes.length; i++)
			{
				// This reads the byte unsigned. Lengths come from SHIPS by position, which only
				// works because SHIPS is in the same descending order as the sort.
				int one = bytes[i] & 0xff;
				ships.add(new Ship(SHIPS[i], one / 2, one % 2 == 1));
			}
			return new Fleet(ships);
		}

		/** The fleet as it is printed in the chat: "A1-E1 C3-C5 ..." */
		public String text()
		{
			StringBuilder printed = new StringBuilder();
			for (Ship ship : ships)
			{
				int[] covered = ship.squares();
				if (printed.length() > 0)
					printed.append(' ');
				printed.append(name(covered[0]))
						.append('-').append(name(covered[covered.length - 1]));
			}
			return printed.toString();
		}

		/** Read the same back, or null when it is not a fleet of the right
		 * ship lengths */
		public static Fleet parse(String printed)
		{
			if (printed == null)
				return null;

			List<Ship> ships = new ArrayList<>();
			// Empty text splits to one empty token, which then fails the check below.
			for (String token : printed.trim().split("\\s+"))
			{
				String[] ends = token.split("-");
				if (ends.length != 2)
					return null;

				int from = square(ends[0]);
				int to = square(ends[1]);
				if (from < 0 || to < 0)
					return null;

				// either way round, down to the top-left end of it
				int a = Math.min(from, to);
				int b = Math.max(from, to);
				boolean down = a % SIZE == b % SIZE;
				if (! down && a / SIZE != b / SIZE)
					return null;

				// C3-C5 gives a=22 and b=42, down, so the length is 20/10+1 = 3. E1-A1 gives a=0
				// and b=4, across, so the length is 5.
				int length = (b - a) / (down ? SIZE : 1) + 1;
				ships.add(new Ship(length, a, down));
			}

			// Only the lengths are checked here; placement is for legal().
			Fleet fleet = new Fleet(ships);
			// This compares against SHIPS in sorted order, so the number of ships must match as
			// well.
			if (! Arrays.equals(
					fleet.ships.stream().mapToInt(ship -> ship.length).toArray(),
					SHIPS))
				return null;
			return fleet;
		}
	}

	/**
	 * A fleet placed at random, with no two ships touching. A ship that finds
	 * no place in 200 tries starts the whole fleet over.
	 */
	public static Fleet randomFleet(Random random)
	{
		for (;;)
		{
			List<Ship> laid = new ArrayList<>();
			for (int length : SHIPS)
			{
				Ship placed = null;
				// fits() is checked first, so placesWell never sees a ship hanging off the board.
				for (int tries = 0; tries < 200 && placed == null; tries++)
				{
					Ship candidate = new Ship(length,
							random.nextInt(SIZE * SIZE), random.nextBoolean());

					List<Ship> together = new ArrayList<>(laid);
					together.add(candidate);
					if (candidate.fits() && placesWell(together))
						placed = candidate;
				}
				if (placed == null)
					break; // a corner painted itself in: start again
				laid.add(placed);
			}
			if (laid.size() == SHIPS.length)
				return new Fleet(laid);
		}
	}

	/** No two ships may touch - not corner to corner either. */
	private static boolean placesWell(List<Ship> ships)
	{
		for (int i = 0; i < ships.size(); i++)
			for (int j = i + 1; j < ships.size(); j++)
				for (int a : ships.get(i).squares())
					for (int b : ships.get(j).squares())
						if (Math.abs(a % SIZE - b % SIZE) <= 1
								&& Math.abs(a / SIZE - b / SIZE) <= 1)
							return false;
		return true;
	}

	// ------------------------------------------------------------------
	// The commitment
	// ------------------------------------------------------------------

	/** A fresh salt: without it the seal over a fleet's few bytes could be
	 * found by trying every fleet */
	public static byte[] newSalt(Random random)
	{
		byte[] salt = new byte[SALT_BYTES];
		random.nextBytes(salt);
		return salt;
	}

	/**
	 * The seal over a fleet: a truncated SHA-256 of the label, the fleet and
	 * the salt, sent before the fleet itself is shown.
	 */
	public static String seal(Fleet fleet, byte[] salt)
	{
		try
		{
			// Every Java platform must provide SHA-256, so the catch below only rethrows.
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// Label, fleet, then salt. Changing this order or the label changes every seal.
			digest.update(SEAL_LABEL);
			digest.update(fleet.toBytes());
			digest.update(salt);
			// 16 bytes encode to 22 characters without padding.
			return encode(Arrays.copyOf(digest.digest(), SEAL_BYTES));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Bytes to message text: URL-safe Base64 without padding */
	public static String encode(byte[] bytes)
	{
		// The URL-safe alphabet avoids '+' and '/' in chat text.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/** Message text back to bytes, or null when it is not any */
	public static byte[] decode(String text)
	{
		try
		{
			return Base64.getUrlDecoder().decode(text);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	// ------------------------------------------------------------------
	// Hits, and what they turn into
	// ------------------------------------------------------------------

	/** The answer to a shot that sank a ship of {@code size} squares */
	public static String sunk(int size)
	{
		return "s" + size;
	}

	/**
	 * The answer a fleet gives to a shot: a miss, a hit, a sunk ship, or the
	 * last ship sunk. This is also the check run on every answer at the end.
	 *
	 * {@code shotsSoFar} are the shots BEFORE this one.
	 */
	public static String answer(Fleet fleet, List<Integer> shotsSoFar, int shot)
	{
		Ship ship = fleet.at(shot);
		if (ship == null)
			return MISS;

		// The current shot counts toward sinking.
		List<Integer> all = new ArrayList<>(shotsSoFar);
		all.add(shot);

		// any square of this ship still untouched: only a hit
		for (int covered : ship.squares())
			if (! all.contains(covered))
				return HIT;

		// this ship is down; another still afloat means it is only sunk
		for (Ship each : fleet.ships)
			for (int covered : each.squares())
				if (! all.contains(covered))
					return sunk(ship.length);

		return LAST;
	}

	/**
	 * Whether a fleet shown at the end is the one that was played: it must
	 * be legal, match the seal with the salt, and give every answer that was
	 * given during the game. {@code shots} and {@code answers} run alongside,
	 * in the order they were written.
	 */
	public static boolean verify(Fleet fleet, byte[] salt, String seal,
			List<Integer> shots, List<String> answers)
	{
		if (fleet == null || salt == null || seal == null
				|| ! fleet.legal())
			return false;
		if (! seal(fleet, salt).equals(seal))
			return false;

		// Each answer is recomputed from the shots before it. The answers list is read at every
		// index of shots.
		for (int i = 0; i < shots.size(); i++)
			if (! answer(fleet, shots.subList(0, i), shots.get(i))
					.equals(answers.get(i)))
				return false;

		return true;
	}
}
