package nl.norlavo.wisp.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The plain-text form of game messages.
 *
 * <p>Every game message starts with the {@value #MARK} mark, followed by readable English, so a
 * client without game support still shows something a player can follow. This class writes those
 * lines and parses them back.</p>
 */
public final class GameText {

	/** The mark that opens every game message. */
	public static final String MARK = "\uD83C\uDFAE";

	/**
	 * A variation selector some clients put after the mark; parse skips a single one.
	 */
	private static final String SELECTOR = "\uFE0F";
	/**
	 * Twenty-two characters from the URL-safe Base64 alphabet, captured as one group.
	 */
	private static final String SEAL = "([A-Za-z0-9_-]{22})";

	// ─── the grammar ─────────────────────────────────────────────────────────────────

	/** The trailing appeal to update, left out when an invite is shown. */
	private static final Pattern UPDATE_HINT = Pattern.compile("(?i)\\s*update hibbem to play[.!]*\\s*$");

	// A pair move number: '1.' for white, '1...' for black.
	private static final Pattern PAIR_NUMBER = Pattern.compile("(\\d{1,4})(\\.\\.\\.|\\.)");

	// A running move number, with an optional trailing colon.
	private static final Pattern RUNNING_NUMBER = Pattern.compile("(\\d{1,4}):?");

	/**
	 * A step "32-28" or one or more captures "28x19x10", with square numbers of one or two digits.
	 * The x must be lower case, which is why checkers input is lower-cased first.
	 */
	private static final Pattern DRAUGHTS_MOVE = Pattern.compile("\\d{1,2}(-\\d{1,2}|(x\\d{1,2})+)");
	/**
	 * Castling in three spellings, piece moves and pawn moves with optional promotion, then an
	 * optional check or mate sign and annotation marks. The pattern is case-sensitive, so chess
	 * input is not lower-cased.
	 */
	private static final Pattern CHESS_MOVE = Pattern.compile("(O-O(-O)?|0-0(-0)?|o-o(-o)?"
			+ "|[KQRBN][a-h]?[1-8]?x?[a-h][1-8]|[a-h](x[a-h])?[1-8](=?[QRBN])?)[+#]?[!?]*");

	// Go: a pass, or a column letter without 'I' followed by the row, in any case.
	private static final Pattern GO_MOVE = Pattern.compile("(?i)pass|[a-hj-t](1[0-9]|[1-9])");

	// A sea battle move: optionally the result of the last shot ('miss', 'hit', 'you sank my N'
	// or 'you sank my last ship'), then optionally 'I shoot X#', then optionally a seal.
	private static final Pattern SEA_MOVE = Pattern.compile("(?i)(?:(miss|hit|you sank my last ship|you sank my ([2-5]))[.!]*(?: you win[.!]*)? ?)?"
			+ "(?:i shoot ([a-j](?:10|[1-9]))[.!]*)? ?(?:seal " + SEAL + ")?[.!]*");

	/**
	 * Group 1 is the seal, null when none is given.
	 */
	private static final Pattern ACCEPT = Pattern.compile("(?i)yes(?:,? let'?s play)?[.!]*(?: seal " + SEAL + ")?[.!]*");

	// A race's puzzle id: sixteen lower case hexadecimal digits.
	private static final Pattern PUZZLE = Pattern.compile("puzzle [0-9a-f]{16}");

	// A finished race: an optional hour, then minutes and seconds.
	private static final Pattern SOLVED_TEXT = Pattern.compile("solved in (?:(\\d{1,2}):)?([0-5]?\\d):([0-5]\\d)");

	// A finished Sokoban race, with the move count and the packed solution.
	private static final Pattern SOLVED_MOVES = Pattern.compile("(?i)solved in (?:(\\d{1,2}):)?([0-5]?\\d):([0-5]\\d)"
			+ " with \\d+ moves?:? ([A-Za-z0-9_-]+)[.!]*");

	// A sea battle fleet: five ship ranges, then the 22-character key.
	private static final Pattern FLEET_TEXT = Pattern.compile("(?i)((?:[a-j](?:10|[1-9])-[a-j](?:10|[1-9]) ?){5}) key ([A-Za-z0-9_-]{22})[.!]*");

	/** What a game message is about. */
	public enum Type {
		INVITE, ACCEPT, DECLINE, RESIGN, DRAW_OFFER, DRAW_AGREED, CLAIM_DRAW, WAITING, MOVE, FLEET,
		DEAD_STONES, SCORE_AGREED, PLAY_ON, SOLVED
	}

	public final GameKind kind;
	public final Type type;

	/** The board an invite offers, one its kind names. */
	public final String board;

	/** Whether the inviter plays white, or {@code null} where it is not said. */
	public final Boolean inviterWhite;

	/** The ply of a move or of a waiting statement; for a solved race, elapsed seconds. */
	public final int ply;

	public final String move;
	public final String seal;
	public final String fleet;
	public final List<String> points;

	/** A race: the id of the puzzle both players solve, minus its prefix. */
	public final String puzzle;

	/** The elapsed time of a solved race, in whole seconds. */
	public int seconds() {
		// A solved race has no ply, so the field holds the elapsed seconds instead.
		return ply;
	}

	private GameText(GameKind kind, Type type, String board, Boolean inviterWhite, int ply,
	                 String move, String seal, String fleet, List<String> points) {
		this(kind, type, board, inviterWhite, ply, move, seal, fleet, points, null);
	}

	private GameText(GameKind kind, Type type, String board, Boolean inviterWhite, int ply,
	                 String move, String seal, String fleet, List<String> points, String puzzle) {
		this.kind = kind;
		this.type = type;
		this.board = board;
		this.inviterWhite = inviterWhite;
		this.ply = ply;
		this.move = move;
		this.seal = seal;
		this.fleet = fleet;
		this.points = points;
		this.puzzle = puzzle;
	}

	private static GameText of(GameKind kind, Type type) {
		// An empty list, never null, so callers can read points on every message.
		return new GameText(kind, type, null, null, 0, null, null, null, Collections.emptyList());
	}

	// ─── formatting (sender side) ─────────────────────────────────────────────────────

	public static String invite(GameKind kind, String board, boolean inviterWhite) {
		List<String> parts = new ArrayList<>();
		if (board != null) parts.add(board);
		if (kind.colours)
			parts.add(inviterWhite ? "I'm white" : "I'm black");
		return MARK + " Play " + kind.inSentence() + "? "
				+ (parts.isEmpty() ? "" : String.join(", ", parts) + ". ")
				+ "Update Hibbem to play.";
	}

	/** Invite to a race on the given puzzle. */
	public static String race(GameKind kind, String sender, String puzzle) {
		return MARK + " Play " + kind.inSentence() + "? "
				+ sender + ", puzzle " + puzzle + ". Update Hibbem to play.";
	}

	/** A finished race. */
	public static String solved(GameKind kind, int seconds) {
		return MARK + " " + kind.word + ": solved in " + clock(seconds) + ".";
	}

	/** A finished Sokoban race, with its packed solution. */
	public static String solved(GameKind kind, int seconds, String moves) {
		return MARK + " " + kind.word + ": solved in " + clock(seconds)
				+ " with " + moves.length() + " moves: " + Sokoban.pack(moves);
	}

	/** A duration as m:ss, or as h:mm:ss from an hour up. */
	public static String clock(int seconds) {
		// Example: 3725 seconds gives h 1, m 2, s 5, written "1:02:05"; 125 seconds gives "2:05".
		// Locale.ROOT keeps plain ASCII digits.
		int h = seconds / 3600;
		int m = seconds / 60 % 60;
		int s = seconds % 60;
		return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
				: String.format(Locale.ROOT, "%d:%02d", m, s);
	}

	public static String accept(GameKind kind) {
		return MARK + " " + kind.word + ": yes, let's play!";
	}

	/** Accepting, followed by a seal when one is given. */
	public static String accept(GameKind kind, String seal) {
		String line = accept(kind);
		// The seal follows the "!" with no stop of its own; ACCEPT allows exactly this.
		return seal == null ? line : line + " Seal " + seal;
	}

	public static String decline(GameKind kind) {
		return MARK + " " + kind.word + ": no thanks.";
	}

	public static String resign(GameKind kind) {
		return MARK + " " + kind.word + ": I give up.";
	}

	public static String drawOffer(GameKind kind) {
		return MARK + " " + kind.word + ": draw?";
	}

	public static String drawAgreed(GameKind kind) {
		return MARK + " " + kind.word + ": draw agreed.";
	}

	public static String claimDraw(GameKind kind) {
		return MARK + " " + kind.word + ": I claim a draw.";
	}

	/** Says which move is awaited. */
	public static String waiting(GameKind kind, int ply) {
		return MARK + " " + kind.word + ": waiting for " + moveNumber(kind, ply);
	}

	public static String move(GameKind kind, int ply, String move) {
		// Sea battle moves have a sentence form of their own.
		if (kind == GameKind.SEA_BATTLE)
			return seaBattle(ply, move, null);
		// Running numbers are followed by a colon.
		boolean pairs = kind.pairNumbers;
		// Example: ply 3 is "2..." in a pair-numbered kind, and "4:" in a running one.
		String n = moveNumber(kind, ply);
		if (!pairs) n = n + ":";
		return MARK + " " + kind.word + " " + n + " " + move;
	}

	/** A sea battle move code ("-", "h", "m", "x" or a sunk code, then optionally the target)
	 *  written as a sentence, with an optional seal. */
	public static String seaBattle(int ply, String move, String seal) {
		String[] parts = move.split(" ");
		StringBuilder out = new StringBuilder(MARK + " Sea battle " + (ply + 1) + ": ");
		switch (parts[0]) {
			case "-" -> {}
			case "m" -> out.append("miss. ");
			case "h" -> out.append("hit! ");
			case "x" -> out.append("you sank my last ship. You win! ");
			// Any other code is a sunk code; its first character is dropped and the rest is
			// written as the ship number.
			default -> out.append("you sank my ").append(parts[0].substring(1)).append(". ");
		}
		if (parts.length > 1) out.append("I shoot ").append(parts[1]).append(". ");
		if (seal != null) out.append("Seal ").append(seal);
		// Removes the space left after the last sentence when no seal follows.
		return out.toString().trim();
	}

	/** The fleet placement with its key. */
	public static String fleet(String spots, String key) {
		return MARK + " Sea battle fleet: " + spots + " key " + key;
	}

	public static String deadStones(List<String> coordinates) {
		return MARK + " Go: dead stones "
				+ (coordinates.isEmpty() ? "none" : String.join(" ", coordinates));
	}

	public static String scoreAgreed() {
		return MARK + " Go: score agreed.";
	}

	public static String playOn() {
		return MARK + " Go: let's play on.";
	}

	/** The number a move carries: "n." or "n..." in pair-numbered games, else the running count. */
	public static String moveNumber(GameKind kind, int ply) {
		if (!kind.pairNumbers) return String.valueOf(ply + 1);
		// Example: ply 0 gives "1.", ply 1 gives "1...", ply 4 gives "3.".
		return (ply / 2 + 1) + (ply % 2 == 0 ? "." : "...");
	}

	/** The text a message is shown as: invites lose the appeal to update, anything else stays
	 *  as it is. */
	public static String shown(String body) {
		if (body == null) return null;
		GameText game = parse(body);
		if (game == null || game.type != Type.INVITE) return body;
		// Only the appeal at the very end is removed, and from the original body.
		return UPDATE_HINT.matcher(body).replaceFirst("");
	}

	// ─── parsing (reader side) ────────────────────────────────────────────────────────

	/** Parses one game message, or returns {@code null} where it is none. */
	public static GameText parse(String body) {
		if (body == null) return null;
		String s = body.trim();
		if (!s.startsWith(MARK)) return null;
		s = s.substring(MARK.length());
		if (s.startsWith(SELECTOR)) s = s.substring(SELECTOR.length());
		// The mark must be followed by whitespace, so the mark glued to a word is not a game
		// message. The mark is a surrogate pair of two chars.
		if (s.isEmpty() || !Character.isWhitespace(s.charAt(0))) return null;
		s = normalize(s);

		// Character.toLowerCase works char by char, so lower keeps the length of s and an index
		// found in lower cuts s at the same place. String.toLowerCase can change the length for
		// some characters.
		String lower = lower(s);
		if (lower.startsWith("play ")) return parseInvite(lower.substring(5));
		// The first kind whose word is a prefix of the text wins, so a kind's word must not start
		// with another kind's word that comes earlier in GameKind.values().
		for (GameKind kind : GameKind.values()) {
			String word = kind.word.toLowerCase(Locale.ROOT);
			if (lower.startsWith(word)) {
				String rest = s.substring(word.length());
				String low = lower.substring(word.length());
				// Checked before the colon test, since a fleet line is the word, then " fleet:",
				// and not the word followed by a colon.
				if (kind == GameKind.SEA_BATTLE && low.startsWith(" fleet:"))
					return parseFleet(rest.substring(" fleet:".length()).trim());
				if (rest.startsWith(":")) return parseStatement(kind, rest.substring(1).trim());
				if (rest.startsWith(" ")) return parseMove(kind, rest.trim());
			}
		}
		return null;
	}

	/** Turns typographic quotes, the ellipsis and the multiplication sign into plain characters,
	 *  and collapses whitespace. */
	static String normalize(String s) {
		return s.replace('\u2019', '\'').replace('\u2018', '\'').replace('`', '\'')
				.replace("\u2026", "...").replace('\u00D7', 'x')
				.replaceAll("\\s+", " ").trim();
	}

	private static String lower(String s) {
		char[] a = s.toCharArray();
		for (int i = 0; i < a.length; i++) a[i] = Character.toLowerCase(a[i]);
		return new String(a);
	}

	private static GameText parseInvite(String rest) {
		int q = rest.indexOf('?');
		if (q < 0) return null;
		GameKind kind = GameKind.byWord(rest.substring(0, q).trim());
		if (kind == null) return null;
		rest = rest.substring(q + 1).trim();
		// The options end at the first stop; the appeal to update follows.
		int appeal = rest.indexOf('.');
		if (appeal >= 0) rest = rest.substring(0, appeal);

		String board = null;
		Boolean white = null;
		String puzzle = null;
		for (String part : rest.split(",")) {
			part = part.trim();
			if (part.isEmpty()) continue;
			// The options were lower-cased along with the rest, so a board only matches if
			// kind.boards holds it in lower case. It must also contain no comma or stop, or the
			// split above cuts it apart.
			if (kind.boards.contains(part)) {
				board = part;
				continue;
			}
			if (kind.colours && (part.equals("i'm white") || part.equals("i am white") || part.equals("im white")))
				white = true;
			else if (kind.colours && (part.equals("i'm black") || part.equals("i am black") || part.equals("im black")))
				white = false;
			else {
				// Anything else must be a race's puzzle id; otherwise reading stops here.
				if (!kind.race() || !PUZZLE.matcher(part).matches())
					break;
				puzzle = part.substring("puzzle ".length());
			}
		}
		// A race invite must name a puzzle.
		if (kind.race() && puzzle == null) return null;
		return new GameText(kind, Type.INVITE, board, white, 0, null, null, null, Collections.emptyList(), puzzle);
	}

	private static GameText parseStatement(GameKind kind, String text) {
		String lower = lower(text);
		if (lower.startsWith("waiting for ")) {
			int ply = ply(kind, text.substring("waiting for ".length()));
			return ply < 0 ? null : new GameText(kind, Type.WAITING, null, null, ply, null, null, null, Collections.emptyList());
		}

		// A sea battle accept carries a seal, any other accept none.
		Matcher accept = ACCEPT.matcher(text);
		if (accept.matches()) {
			String seal = accept.group(1);
			// A seal is required exactly when the kind is sea battle; an accept with the wrong
			// seal state is no message at all.
			if ((seal != null) != (kind == GameKind.SEA_BATTLE)) return null;
			return new GameText(kind, Type.ACCEPT, null, null, 0, null, seal, null, Collections.emptyList());
		}
		if (kind == GameKind.GO && lower.startsWith("dead stones "))
			return parseDeadStones(text.substring("dead stones ".length()).trim());

		// A Sokoban race ends with its solution; other races with the time alone.
		if (kind == GameKind.SOKOBAN) {
			Matcher solved = SOLVED_MOVES.matcher(text);
			if (solved.matches()) {
				String moves = Sokoban.unpack(solved.group(4));
				if (moves == null) return null;
				// The hour is optional. Example: "1:02:05" gives 3600 + 120 + 5 = 3725. At most
				// 99:59:59, which is 359999 and fits an int.
				int s = (solved.group(1) != null ? Integer.parseInt(solved.group(1)) : 0) * 3600
						+ Integer.parseInt(solved.group(2)) * 60 + Integer.parseInt(solved.group(3));
				return new GameText(kind, Type.SOLVED, null, null, s, moves, null, null, Collections.emptyList());
			}
		} else if (kind.race()) {
			// SOLVED_TEXT has no case flag, so it is matched against the lower-cased text.
			Matcher solved = SOLVED_TEXT.matcher(withoutFinalStop(lower));
			if (solved.matches()) {
				int s = (solved.group(1) != null ? Integer.parseInt(solved.group(1)) : 0) * 3600
						+ Integer.parseInt(solved.group(2)) * 60 + Integer.parseInt(solved.group(3));
				return new GameText(kind, Type.SOLVED, null, null, s, null, null, null, Collections.emptyList());
			}
		}

		// Commas are dropped and spaces collapsed, so "no, thanks" matches "no thanks".
		String t = withoutFinalStop(lower.replace(",", "").replaceAll(" +", " "));
		Type type = switch (t) {
			case "no", "no thanks" -> Type.DECLINE;
			case "i give up" -> Type.RESIGN;
			case "draw?" -> kind.draws ? Type.DRAW_OFFER : null;
			case "draw agreed" -> kind.draws ? Type.DRAW_AGREED : null;
			case "i claim a draw" -> kind == GameKind.CHESS ? Type.CLAIM_DRAW : null;
			case "score agreed" -> kind == GameKind.GO ? Type.SCORE_AGREED : null;
			case "let's play on", "lets play on" -> kind == GameKind.GO ? Type.PLAY_ON : null;
			default -> null;
		};
		return type == null ? null : of(kind, type);
	}

	/** An empty list of points means no stones are dead. */
	private static GameText parseDeadStones(String rest) {
		rest = withoutFinalStop(rest);
		List<String> points = new ArrayList<>();
		if (!rest.equalsIgnoreCase("none"))
			for (String point : rest.split(" ")) {
				// A pass is a valid Go move but not a point, so it cannot be a dead stone.
				if (!GO_MOVE.matcher(point).matches() || point.equalsIgnoreCase("pass"))
					return null;
				points.add(point.toUpperCase(Locale.ROOT));
			}
		// List.copyOf makes the points unmodifiable.
		return new GameText(GameKind.GO, Type.DEAD_STONES, null, null, 0, null, null, null, List.copyOf(points));
	}

	private static GameText parseFleet(String s) {
		Matcher m = FLEET_TEXT.matcher(s);
		return !m.matches() ? null
				: new GameText(GameKind.SEA_BATTLE, Type.FLEET, null, null, 0, null, m.group(2),
				m.group(1).trim().toUpperCase(Locale.ROOT), Collections.emptyList());
	}

	private static GameText parseMove(GameKind kind, String s) {
		// A running move number must end in a colon.
		int space = s.indexOf(' ');
		if (space < 0) return null;
		String number = s.substring(0, space);
		// Running kinds need the colon here even though ply would accept the number without it.
		if (!kind.pairNumbers && !number.endsWith(":")) return null;
		int ply = ply(kind, number);
		if (ply < 0)
			return null;
		s = s.substring(space + 1).trim();

		switch (kind) {
			case CHECKERS -> {
				// Lower-casing turns a capital X into the x the pattern needs.
				s = lower(withoutFinalStop(s));
				if (DRAUGHTS_MOVE.matcher(s).matches())
					return move(kind, ply, s, null);
			}
			case CHESS -> {
				s = withoutFinalStop(s);
				if (CHESS_MOVE.matcher(s).matches())
					return move(kind, ply, s, null);
			}
			case GO -> {
				s = withoutFinalStop(s);
				if (!GO_MOVE.matcher(s).matches()) return null;
				return move(kind, ply, s.equalsIgnoreCase("pass") ? "pass" : s.toUpperCase(Locale.ROOT), null);
			}
			case SEA_BATTLE -> {
				return parseSeaMove(ply, s);
			}
			default -> {}
		}
		return null;
	}

	/** Reads a sea battle move: the result of the last shot, the next shot and an optional seal. */
	private static GameText parseSeaMove(int ply, String s) {
		Matcher m = SEA_MOVE.matcher(s);
		if (!m.matches()) return null;
		String result = m.group(1);
		String sunk = m.group(2);
		String shot = m.group(3);
		String seal = m.group(4);
		String move = result == null ? "-" : result.equalsIgnoreCase("miss") ? "m"
				: result.equalsIgnoreCase("hit") ? "h"
				: sunk != null ? SeaBattle.sunk(Integer.parseInt(sunk))
				: "x";
		// The opener owes no answer, everyone else owes one — and a sinking ends the game in a
		// sentence of its own, so it owes no shot either.
		if ((ply == 0) != move.equals("-"))
			return null;
		if (move.equals("x") != (shot == null))
			return null;
		// Example: a hit followed by a shot at b7 gives "h B7"; a last sinking gives "x" alone.
		String text = move.equals("x") ? move : move + " " + shot.toUpperCase(Locale.ROOT);
		return move(GameKind.SEA_BATTLE, ply, text, seal);
	}

	private static GameText move(GameKind kind, int ply, String move, String seal) {
		return new GameText(kind, Type.MOVE, null, null, ply, move, seal, null, Collections.emptyList());
	}

	/**
	 * Turns a move number into a ply, or {@code -1} where it is not a valid number for the kind.
	 * Pair numbers give two plies per number, black's one higher.
	 */
	private static int ply(GameKind kind, String s) {
		boolean pairs = kind.pairNumbers;
		s = s.trim();
		// Running numbers may end in a colon or a single stop: "12." becomes "12" before matching,
		// and "12:" is matched with its colon.
		if (!pairs) s = withoutColonStop(s);
		Matcher m;
		if (kind.pairNumbers) {
			m = PAIR_NUMBER.matcher(s);
			if (!m.matches()) return -1;
			int n = Integer.parseInt(m.group(1));
			// Rejects "0." and "0:"; the first move is numbered 1.
			if (n < 1) return -1;
			// Example: "3." gives ply 4 and "3..." gives ply 5.
			return (n - 1) * 2 + (m.group(2).equals("...") ? 1 : 0);
		}
		m = RUNNING_NUMBER.matcher(s);
		if (!m.matches()) return -1;
		int n = Integer.parseInt(m.group(1));
		if (n < 1) return -1;
		return n - 1;
	}

	/** Drops a single stop after a bare number. */
	private static String withoutColonStop(String s) {
		return s.matches("\\d+[.!]") ? s.substring(0, s.length() - 1) : s;
	}

	private static String withoutFinalStop(String s) {
		// Strips every trailing stop or exclamation mark, with any space between them: "draw
		// agreed. !" becomes "draw agreed".
		while (s.endsWith(".") || s.endsWith("!"))
			s = s.substring(0, s.length() - 1).trim();
		return s;
	}
}
