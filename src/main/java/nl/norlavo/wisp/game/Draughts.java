package nl.norlavo.wisp.game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Draughts on a 10×10 board: men move forwards and capture in all four diagonals, kings fly,
 * and a capture must be taken whenever one is available, always one of the longest sequences.
 *
 * <p>Squares are numbered 1–50 (square = row·5 + (col/2) + 1 with play cells at odd row+col),
 * which is what every written move here uses. Black starts on rows 0–3, white on rows 6–9;
 * white men are crowned on row 0, black men on row 9.
 */
public final class Draughts {

  /**
   * These are row and column steps. White men step by row −1 toward row 0 and black men by +1.
   */
  private static final int[][] DIRECTIONS = {{-1, -1}, {-1, 1}, {1, -1}, {1, 1}};
  public static final int SQUARES = 50;

  static final byte EMPTY = 0;
  static final byte WHITE_MAN = 1;
  static final byte WHITE_KING = 2;
  static final byte BLACK_MAN = -1;
  static final byte BLACK_KING = -2;

  /** Consecutive non-capturing king moves that make a draw. */
  static final int KING_MOVES_DRAW = 50;

  private static final byte STATE_VERSION = 0;

  /** Indexed by square minus 1. */
  private final byte[] board;
  private final boolean whiteToMove;

  /** Consecutive non-capturing king moves; reaching {@link #KING_MOVES_DRAW} is a draw. */
  private final int kingMoves;

  private Draughts(byte[] board, boolean whiteToMove, int kingMoves) {
    this.board = board;
    this.whiteToMove = whiteToMove;
    this.kingMoves = kingMoves;
  }

  /** The standard start: twenty men per side on the near four rows each. */
  public static Draughts start() {

    byte[] board = new byte[SQUARES];

    // Squares 1–20 are rows 0–3 and squares 31–50 are rows 6–9, with five play cells per row.
    for (int i = 0; i < 20; i++) {
      board[i] = BLACK_MAN;
    }
    for (int i = 30; i < SQUARES; i++) {
      board[i] = WHITE_MAN;
    }

    return new Draughts(board, true, 0);
  }

  /**
   * Builds a position from "w:31,32 W:45 b:1,2" text (upper case for kings, any single
   * separator character after the letter). For tests and puzzles.
   */
  static Draughts of(String pieces, boolean whiteToMove) {

    byte[] board = new byte[SQUARES];

    for (String group : pieces.trim().split("\\s+")) {

      if (group.isEmpty()) {
        continue;
      }

      byte piece = switch (group.charAt(0)) {
        case 'w' -> WHITE_MAN;
        case 'W' -> WHITE_KING;
        case 'b' -> BLACK_MAN;
        case 'B' -> BLACK_KING;
        default -> throw new IllegalArgumentException(group);
      };

      // substring(2) skips the letter and its separator. A repeated square keeps the last piece
      // written, and a one-character group throws.
      for (String square : group.substring(2).split(",")) {
        board[Integer.parseInt(square) - 1] = piece;
      }
    }

    return new Draughts(board, whiteToMove, 0);
  }

  public boolean whiteToMove() {
    return whiteToMove;
  }

  /** Piece occupying the numbered square, or {@link #EMPTY}. */
  public int piece(int square) {
    return board[square - 1];
  }

  static int row(int square) {
    return (square - 1) / 5;
  }

  static int column(int square) {
    // Even rows start one cell in: square 1 is row 0, column 1, and square 6 is row 1, column 0.
    return 2 * ((square - 1) % 5) + (row(square) % 2 == 0 ? 1 : 0);
  }

  /** Exposed for the view, which draws by square number. */
  public static int rowOf(int square) {
    return row(square);
  }

  public static int columnOf(int square) {
    return column(square);
  }

  public static int squareAt(int row, int column) {
    return square(row, column);
  }

  /** 0 when the cell is off the board or not one of the play cells. */
  static int square(int row, int column) {

    // 0 can mean "no square" because real squares start at 1. Cells with an even row + column are
    // not played on.
    if (row < 0 || row > 9 || column < 0 || column > 9 || (row + column) % 2 == 0) {
      return 0;
    }

    return row * 5 + column / 2 + 1;
  }

  private boolean own(byte piece) {
    return whiteToMove ? piece > 0 : piece < 0;
  }

  private boolean enemy(byte piece) {
    return whiteToMove ? piece < 0 : piece > 0;
  }

  /** All legal moves for the side to move, captures mandatory and maximal. */
  public List<Move> legalMoves() {

    List<Move> captures = new ArrayList<>();
    int longest = 0;

    for (int square = 1; square <= SQUARES; square++) {

      if (!own(board[square - 1])) {
        continue;
      }

      List<Move> candidates = new ArrayList<>();
      captures(square, king(board[square - 1]), candidates);

      for (Move move : candidates) {
        // The longest count is shared across all pieces, so one piece's longer capture discards
        // another piece's shorter ones. Length counts pieces taken, not their kind.
        if (move.captured.length > longest) {
          longest = move.captured.length;
          captures.clear();
        }
        if (move.captured.length == longest) {
          captures.add(move);
        }
      }
    }

    if (!captures.isEmpty()) {
      // If any capture is available it must be taken, and only a longest sequence is legal.
      return captures;
    }

    List<Move> quiet = new ArrayList<>();

    for (int square = 1; square <= SQUARES; square++) {

      byte piece = board[square - 1];

      if (!own(piece)) {
        continue;
      }

      int row = row(square);
      int column = column(square);

      for (int[] direction : DIRECTIONS) {

        // Men make quiet moves only forward. Kings slide until the first occupied or off-board
        // cell.
        if (!king(piece) && direction[0] != (whiteToMove ? -1 : 1)) {
          continue;
        }

        int distance = 1;

        while (true) {

          int target = square(row + direction[0] * distance, column + direction[1] * distance);
          if (target == 0 || board[target - 1] != EMPTY) {
            break;
          }

          quiet.add(new Move(new int[] {square, target}, new int[0]));

          if (!king(piece)) {
            break;
          }

          distance++;
        }
      }
    }

    return quiet;
  }

  /** Collects every complete capture sequence from the square; the moving piece is lifted first. */
  private void captures(int square, boolean king, List<Move> result) {

    // The search works on a copy with the mover lifted, so the mover never blocks itself and a
    // circular capture may cross or end on its origin.
    byte[] scratch = board.clone();
    scratch[square - 1] = EMPTY;

    List<Integer> path = new ArrayList<>();
    path.add(square);

    extend(scratch, square, king, path, new ArrayList<>(), result);
  }

  private void extend(byte[] board, int square, boolean king, List<Integer> path,
                      List<Integer> captured, List<Move> result) {

    int row = row(square);
    int column = column(square);
    boolean extended = false;

    for (int[] direction : DIRECTIONS) {

      // A capture must pass over an enemy and land behind it; a flying king may pass
      // several empty squares before the enemy, a man none. Pieces already captured stay
      // on the board until the move ends and block the way.
      int victim = 0;
      int distance = 1;
      for (; ; distance++) {

        int cell = square(row + direction[0] * distance, column + direction[1] * distance);

        if (cell == 0) {
          break;
        }
        // A piece already taken is not a victim again; it then fails the empty test below and ends
        // the scan.
        if (enemy(board[cell - 1]) && !captured.contains(cell)) {
          victim = cell;
          break;
        }
        if (board[cell - 1] != EMPTY || !king) {
          break;
        }
      }

      if (victim == 0) {
        continue;
      }

      // A king may land on any empty square behind the victim, a man only on the first.
      for (int landing = distance + 1; ; landing++) {

        int cell = square(row + direction[0] * landing, column + direction[1] * landing);

        if (cell == 0 || board[cell - 1] != EMPTY) {
          break;
        }

        // Only a square with no further capture records a move, so a sequence is never cut short.
        extended = true;

        path.add(cell);
        captured.add(victim);

        extend(board, cell, king, path, captured, result);

        // Both lists are undone before the next branch; the recorded Move already holds its own
        // arrays.
        captured.remove(captured.size() - 1);
        path.remove(path.size() - 1);

        if (!king) {
          break;
        }
      }
    }

    if (!extended && !captured.isEmpty()) {
      result.add(new Move(path.stream().mapToInt(Integer::intValue).toArray(),
          captured.stream().mapToInt(Integer::intValue).toArray()));
    }
  }

  /** Parses "27-24" or "27x18" by matching against the legal moves; null when none matches. */
  public Move find(String text) {

    if (text == null) {
      return null;
    }

    String text2 = text.trim().replace('\u00d7', 'x').replace('X', 'x');
    boolean capture = text2.contains("x");
    // Limit −1 keeps trailing empty parts, so "27x18x" fails the digit check instead of reading as
    // "27x18".
    String[] parts = text2.split(capture ? "x" : "-", -1);

    if (parts.length < 2 || (!capture && parts.length != 2)) {
      return null;
    }

    int[] numbers = new int[parts.length];

    for (int i = 0; i < parts.length; i++) {

      if (!parts[i].matches("\\d{1,2}")) {
        return null;
      }

      numbers[i] = Integer.parseInt(parts[i]);

      if (numbers[i] < 1 || numbers[i] > SQUARES) {
        return null;
      }
    }

    Move match = null;
    int matches = 0;

    for (Move move : legalMoves()) {

      if (move.isCapture() != capture) {
        continue;
      }

      // A full exact path is returned at once, even if ends-only matches were counted before it.
      if (Arrays.equals(move.path, numbers)) {
        return move;
      }

      // The common spelling of a capture names only the two ends: 24x17 rather than the whole
      // jump. When that resolves to exactly one move it is unambiguous and accepted too.
      if (capture && numbers.length == 2 && move.from() == numbers[0] && move.to() == numbers[1]) {
        matches++;
        match = move;
      }
    }

    return matches == 1 ? match : null;
  }

  public Draughts play(Move move) {

    byte[] reference = board;

    byte[] board = reference.clone();
    byte piece = board[move.from() - 1];

    board[move.from() - 1] = EMPTY;

    for (int jumped : move.captured) {
      board[jumped - 1] = EMPTY;
    }

    // Crowning looks only at the final square, so a man that crosses the far row mid-capture stays
    // a man.
    boolean crowns = piece == WHITE_MAN && row(move.to()) == 0
        || piece == BLACK_MAN && row(move.to()) == 9;

    board[move.to() - 1] = crowns ? (piece == WHITE_MAN ? WHITE_KING : BLACK_KING) : piece;

    // A non-capturing king move advances the draw counter; any other move resets it.
    boolean kingless = king(reference[move.from() - 1]) && !move.isCapture();

    // The counter checks the piece before the move, so a man crowned on this move resets it.
    return new Draughts(board, !whiteToMove, kingless ? kingMoves + 1 : 0);
  }

  /** The side to move has lost once it cannot move. */
  public boolean sideToMoveLost() {
    return legalMoves().isEmpty();
  }

  /** Fifty consecutive non-capturing king moves — the repeated-position rule is not modelled. */
  public boolean drawByRule() {
    return kingMoves >= KING_MOVES_DRAW;
  }

  /** Compact persistence form: version byte, side byte, counter byte, then the squares. */
  public byte[] toBytes() {

    byte[] bytes = new byte[3 + SQUARES];
    bytes[0] = STATE_VERSION;
    bytes[1] = (byte) (whiteToMove ? 1 : 0);
    // The counter is capped to fit a signed byte; any value from 50 up, 127 included, still reads
    // back as a draw.
    bytes[2] = (byte) Math.min(kingMoves, 127);
    System.arraycopy(board, 0, bytes, 3, SQUARES);

    return bytes;
  }

  public static Draughts fromBytes(byte[] bytes) {

    if (bytes == null || bytes.length != 3 + SQUARES || bytes[0] != STATE_VERSION) {
      throw new IllegalArgumentException("Not a draughts position");
    }

    // The squares are copied, so later writes to the input array do not reach the position.
    return new Draughts(Arrays.copyOfRange(bytes, 3, 3 + SQUARES), bytes[1] == 1, bytes[2]);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Draughts that && whiteToMove == that.whiteToMove
        && kingMoves == that.kingMoves && Arrays.equals(board, that.board);
  }

  @Override
  public int hashCode() {
    // kingMoves is left out of the hash; this stays consistent with equals, which also compares
    // board and side.
    return Arrays.hashCode(board) * 31 + (whiteToMove ? 1 : 0);
  }

  private static boolean king(byte piece) {
    return piece == WHITE_KING || piece == BLACK_KING;
  }

  /**
   * One complete move: the squares visited in order and which squares are taken off.
   */
  public static final class Move {

    private final int[] path;
    private final int[] captured;

    Move(int[] path, int[] captured) {
      this.path = path;
      this.captured = captured;
    }

    public int from() {
      return path[0];
    }

    public int to() {
      return path[path.length - 1];
    }

    public int[] path() {
      // These return copies, so callers cannot alter a move held in a legal-move list.
      return path.clone();
    }

    public int[] captured() {
      return captured.clone();
    }

    public boolean isCapture() {
      return captured.length > 0;
    }

    /** "12-8" or "20x11x4": the whole path of a capture, origin and target of a quiet move. */
    public String notation() {

      if (!isCapture()) {
        return path[0] + "-" + path[1];
      }

      StringBuilder notation = new StringBuilder();

      for (int i = 0; i < path.length; i++) {
        if (i > 0) {
          notation.append('x');
        }
        notation.append(path[i]);
      }

      return notation.toString();
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof Move that && Arrays.equals(path, that.path)
          && Arrays.equals(captured, that.captured);
    }

    @Override
    public int hashCode() {
      return Arrays.hashCode(path);
    }

    @Override
    public String toString() {
      return notation();
    }
  }
}
