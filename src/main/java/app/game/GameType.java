package app.game;

import java.util.List;
import java.util.Locale;

/**
 * The games there are, in the order the board controllers, the line parser and the end checks
 * switch on their ordinals: checkers, sea battle, Go, sudoku, crates, chess. The code is the key a
 * game is stored under (the games table and GameNode.serialize); it never changes.
 */
public enum GameType {

    CHECKERS(1, "Checkers", List.of("10x10"), true, true, true),
    SEA_BATTLE(2, "Sea battle", List.of(), false, false, false),
    GO(3, "Go", List.of("9x9", "13x13", "19x19"), false, true, false),
    SUDOKU(5, "Sudoku", List.of("normal", "easy", "hard", "beginner"), false, false, false),
    SOKOBAN(6, "Crates", List.of("normal", "easy", "hard", "expert", "master"), false, false, false),
    CHESS(4, "Chess", List.of(), true, true, true);

    /** Crates under the names the puzzle code gives it. */
    public static final GameType X = SOKOBAN;
    public static final GameType MOVE_PUZZLE = SOKOBAN;

    /** The stored code; kind, key and soundCode are the same number under the callers' names. */
    public final int code;
    public final int kind;
    public final int key;
    public final int soundCode;
    /** The game's name as it is written in a game line: "Sea battle". */
    public final String label;
    public final String title;
    public final String displayName;
    public final String name;
    /** The boards or levels there are, lower case as they are written in a challenge. */
    public final List<String> options;
    /** Moves are numbered in pairs: "3." and "3...". */
    public final boolean pairedMoves;
    /** The two sides have colours. */
    public final boolean hasColours;
    public final boolean hasSides;
    public final boolean sided;
    public final boolean allowsColorChoice;
    /** The first to move is white. */
    public final boolean whiteFirst;
    public final boolean symmetric;
    public final boolean acceptorPlaysWhite;
    /** The game can end in a draw by agreement. */
    public final boolean supportsDraw;
    public final boolean drawable;
    public final boolean hasDrawOffers;
    public final String defaultLevel;

    GameType(int code, String label, List<String> options, boolean pairedMoves, boolean colours, boolean draws) {
        this.code = code;
        this.kind = code;
        this.key = code;
        this.soundCode = code;
        this.label = label;
        this.title = label;
        this.displayName = label;
        this.name = label;
        this.options = options;
        this.pairedMoves = pairedMoves;
        this.hasColours = colours;
        this.hasSides = colours;
        this.sided = colours;
        this.allowsColorChoice = colours;
        // Go is the one sided game where black moves first.
        this.whiteFirst = colours && !"Go".equals(label);
        this.symmetric = whiteFirst;
        this.acceptorPlaysWhite = colours && !whiteFirst;
        this.supportsDraw = draws;
        this.drawable = draws;
        this.hasDrawOffers = draws;
        this.defaultLevel = options.isEmpty() ? null : options.get(0);
    }

    /** The board or level a game gets when none is named: the first option, or null. */
    public String label() {
        return defaultName();
    }

    public String defaultName() {
        return options.isEmpty() ? null : options.get(0);
    }

    public String defaultVariant() {
        return defaultName();
    }

    public String defaultLevel() {
        return defaultName();
    }

    /** Sudoku and crates: played alone or raced, against the clock. */
    public boolean isSolo() {
        return this == SUDOKU || this == SOKOBAN;
    }

    public boolean isPuzzle() {
        return isSolo();
    }

    public boolean isTimed() {
        return isSolo();
    }

    public boolean isRace() {
        return isSolo();
    }

    /** A puzzle challenge carries the puzzle's seal. */
    public boolean usesSeal() {
        return isSolo();
    }

    /** Only solo games keep a variant tag. */
    public boolean supportsTag() {
        return isSolo();
    }

    /** A board or level as shown: "9×9", "Normal"; the default one when size is null. */
    public String describeSize(String size) {
        String shown = size != null ? size : defaultName();
        if (shown == null || shown.isEmpty())
            return label;
        if (shown.matches("\\d+x\\d+"))
            return shown.replace('x', '\u00d7');
        return shown.substring(0, 1).toUpperCase(Locale.ROOT) + shown.substring(1);
    }

    /** The game with this stored code, or null. */
    public static GameType fromCode(int code) {
        for (GameType type : values())
            if (type.code == code)
                return type;
        return null;
    }

    public static GameType fromIndex(int code) {
        return fromCode(code);
    }

    public static GameType fromId(int code) {
        return fromCode(code);
    }
}
