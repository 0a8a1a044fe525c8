package nl.norlavo.wisp.game;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The games there are, and what each one is. The code identifies the kind
 * of a stored game.
 */
public enum GameKind {

	/**
	 * The code is the key a game is stored under. Keep each one unique, and never change one that
	 * is in use, or saved games are no longer found.
	 */
	CHECKERS(    1, "Checkers",     List.of("10x10"), true, true, true, true),
	SEA_BATTLE(  2, "Sea battle",   Collections.emptyList(), false, false, false, false),
	GO(          3, "Go",           List.of("9x9", "13x13", "19x19"), false, true, false, false),
	CHESS(       4, "Chess",        Collections.emptyList(), true, true, true, true),
	SUDOKU(      5, "Sudoku",       List.of("normal", "easy", "hard"), false, false, false, false),
	SOKOBAN(     6, "Crates",       List.of("normal", "easy", "hard"), false, false, false, false);

	public final int code;

	/** The game's name, for in a message. */
	public final String word;

	/** The boards there are for this game; empty when there is none to pick. */
	public final List<String> boards;

	public final boolean pairNumbers;

	/** Whether the two sides have colours. */
	public final boolean colours;

	/** Whether the first to play is white. */
	public final boolean firstIsWhite;

	/** Whether the game can end in a draw. */
	public final boolean draws;

	/**
	 * The four flags come in this order: pairNumbers, colours, firstIsWhite, draws.
	 */
	GameKind(int code, String word, List<String> boards, boolean pairNumbers, boolean colours,
			 boolean firstIsWhite, boolean draws) {
		this.code = code;
		this.word = word;
		this.boards = boards;
		this.pairNumbers = pairNumbers;
		this.colours = colours;
		this.firstIsWhite = firstIsWhite;
		this.draws = draws;
	}

	/** Whether this game is a race: sudoku or crates. */
	public boolean race() {
		return this == SUDOKU || this == SOKOBAN;
	}

	/** The board that is played when none is asked for: the first there is. */
	public String defaultBoard() {
		// Null for sea battle and chess, whose list is empty.
		return boards.isEmpty() ? null : boards.get(0);
	}

	/**
	 * The name as it reads in the middle of a sentence. Go is the one word in
	 * this list that keeps its capital there.
	 */
	String inSentence() {
		// With Locale.ROOT the lowering is the same whatever the default locale is.
		return this == GO ? word : word.toLowerCase(Locale.ROOT);
	}

	/** The game this name means, or none. */
	static GameKind byWord(String name) {
		for (GameKind kind : values())
			if (kind.word.toLowerCase(Locale.ROOT).equals(name))
				return kind;
		return null;
	}

	/** The game with this number, or none. A game that does not exist here is none. */
	public static GameKind byCode(int code) {
		for (GameKind kind : values())
			if (kind.code == code)
				return kind;
		return null;
	}
}
