package nl.norlavo.wisp.game;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A generated Sokoban level.  A walled room gets random pillars, boxes are
 *  placed on their goals, and the player pulls them away in reverse play.
 *  A solver then counts the pushes needed; of several attempts the one with
 *  the most pushes is kept.
 *
 *  Moves are the letters U/D/L/R. */
public final class Sokoban {

  public static final String MOVES = "UDLR";

  public enum Level {
    /**
     * Fields in order: word, room size, base box count, pulls wanted, generation attempts.
     */
    EASY("easy", 6, 2, 60, 40), NORMAL("normal", 7, 3, 120, 60), HARD("hard", 8, 4, 200, 80);
    public final String word; final int size, boxes, pulls, tries;
    Level(String w, int s, int b, int p, int t) { word = w; size = s; boxes = b; pulls = p; tries = t; }
    public static Level byWord(String w) {
      for (Level l : values()) if (l.word.equalsIgnoreCase(w)) return l;
      return null;
    }
  }

  /** Immutable game state. */
  public static final class Position {
    public final int[] boxes;
    public final int player;
    public final int moves;       // player steps so far
    public final int pushes;      // box pushes so far

    Position(int[] boxes, int player, int moves, int pushes) {
      this.boxes = boxes; this.player = player; this.moves = moves; this.pushes = pushes;
    }
    public boolean box(int cell) { return contains(boxes, cell); }
  }

  public final int width, height;
  final boolean[] wall;
  final boolean[] goal;
  public final int[] boxes;
  public final int player;
  public final int pushes;        // fewest pushes found by the solver
  public final Level level;

  private Sokoban(int w, int h, boolean[] wall, boolean[] goal, int[] boxes, int player, int pushes, Level level) {
    this.width = w; this.height = h; this.wall = wall; this.goal = goal;
    this.boxes = boxes; this.player = player; this.pushes = pushes; this.level = level;
  }

  public boolean wall(int cell) { return wall[cell]; }
  public boolean goal(int cell) { return goal[cell]; }

  /** A level for this seed; the same seed and level give the same warehouse. */
  public static Sokoban make(long seed, Level level) {
    // Mixing in the level ordinal gives each level its own sequence for the same seed.
    Sudoku.Rng rng = new Sudoku.Rng(seed ^ ((level.ordinal() + 11) * -3335678366873096957L));
    int boxes = level.boxes + rng.below(2);
    Sokoban best = null;
    // Runs at least level.tries attempts and continues while none has succeeded, but stops after 4
    // * tries + 2 attempts (EASY: 162); best can still be null.
    for (int i = 0; i < level.tries || best == null; i++) {
      Sokoban s = attempt(rng, level, boxes);
      if (s != null && (best == null || s.pushes > best.pushes)) best = s;
      if (i > level.tries * 4) break;
    }
    return best;
  }

  private static Sokoban attempt(Sudoku.Rng rng, Level level, int boxCount) {
    int size = level.size;
    // Floor is size x size inside a one-square wall border; EASY gives an 8 x 8 grid.
    int w = size + 2, h = size + 2;
    int cells = w * h;
    boolean[] wall = new boolean[cells];
    // Border wall.
    for (int r = 0; r < h; r++) for (int c = 0; c < w; c++) {
      wall[r * w + c] = r == 0 || c == 0 || r == h - 1 || c == w - 1;
    }
    // Random pillars, each kept only if the floor stays connected.
    int pillars = size * size * 2 / 5;
    for (int i = 0; i < pillars; i++) {
      int r = 1 + rng.below(size), c = 1 + rng.below(size);
      if (wall[r * w + c]) continue;
      wall[r * w + c] = true;
      if (!connected(wall, w, h)) wall[r * w + c] = false;     // keep reachability
    }
    List<Integer> free = new ArrayList<>();
    for (int i = 0; i < cells; i++) if (!wall[i]) free.add(i);
    if (free.size() < boxCount + 6) return null;

    // Place goals, then boxes on them (that is the solved stack).
    boolean[] goal = new boolean[cells];
    boolean[] box = new boolean[cells];
    for (int i = 0; i < boxCount; i++) {
      int c;
      // Redraws until the square has no goal yet, so goals are distinct.
      do { c = free.get(rng.below(free.size())); } while (goal[c]);
      goal[c] = true;
      box[c] = true;
    }
    // Player starts somewhere free.
    int player;
    // The player never starts on a box; at this point every box sits on a goal.
    do { player = free.get(rng.below(free.size())); } while (box[player]);
    // Reverse play: the player steps away from a box and drags it along.
    // Each pull is a push when played forward, so the level stays solvable.
    int pulled = 0;
    // Index 0..3 steps up, down, left or right on the flat grid.
    int[] dirs = {-w, +w, -1, +1};                    // player steps away from the box behind it
    // Capped at 20 draws per wanted pull, so a boxed-in player cannot loop forever.
    for (int tries = 0; tries < level.pulls * 20 && pulled < level.pulls; tries++) {
      int d = dirs[rng.below(4)];
      int into = player + d, opp = player - d;
      if (wall[into] || box[into]) continue;
      // No box behind: a plain step, nothing pulled.
      if (!box[opp]) { player = into; continue; }
      if (rng.below(4) == 0) { player = into; continue; }   // sometimes walk away without pulling
      // The box follows into the player's old cell.
      box[opp] = false;
      // Played forward, a player standing at into pushes this box back to opp.
      box[player] = true;
      player = into;
      pulled++;
    }
    int[] boxSet = new int[boxCount];
    int k = 0;
    boolean solved = true;
    for (int i = 0; i < cells; i++) if (box[i]) {
      boxSet[k++] = i;
      if (!goal[i]) solved = false;
    }
    // Pulls may return every box to a goal; such a level is already solved.
    if (solved) return null;                          // no box left its goal
    // Solve with cap; reject if unsolved within the cap.
    int pushes = solve(w, h, wall, goal, boxSet, player, 200_000);
    // 0 means already solved and -1 means unsolved within the cap; both are rejected.
    if (pushes <= 0) return null;
    return new Sokoban(w, h, wall, goal, boxSet, player, pushes, level);
  }

  // ---- connectivity & solver ----

  private static boolean connected(boolean[] wall, int w, int h) {
    // Neighbour indices are not bounds-checked; a full wall border keeps every floor square's
    // neighbours inside the grid.
    int total = 0, start = -1;
    for (int i = 0; i < w * h; i++) if (!wall[i]) { total++; if (start < 0) start = i; }
    if (start < 0) return false;
    boolean[] seen = new boolean[w * h];
    ArrayDeque<Integer> q = new ArrayDeque<>();
    q.add(start); seen[start] = true; int n = 0;
    while (!q.isEmpty()) {
      int c = q.poll(); n++;
      for (int d : new int[] {-w, +w, -1, +1}) {
        int y = c + d;
        if (!wall[y] && !seen[y]) { seen[y] = true; q.add(y); }
      }
    }
    // True only when the flood from the first floor square reaches every floor square.
    return n == total;
  }

  /** Minimum box pushes to solve, 0 if already solved, or -1 if unsolvable or
   *  more than {@code cap} states are needed.  Pushes onto squares from which
   *  no goal can be reached are skipped. */
  static int solve(int w, int h, boolean[] wall, boolean[] goal, int[] boxes0, int player0, int cap) {
    // Breadth-first over pushes, so the first push that solves is the fewest.
    boolean[] dead = deadSquares(w, h, wall, goal);
    int[] dirs = {-w, +w, -1, +1};
    int[] box = boxes0.clone();
    // Sorted boxes make states with the same box set share a key.
    Arrays.sort(box);
    if (solved(goal, box)) return 0;
    Map<String, Integer> seen = new HashMap<>();
    ArrayDeque<int[]> queue = new ArrayDeque<>();      // [boxes..., player, pushes]
    int[] canon = normal(w, h, wall, box, player0);
    seen.put(key(box, canon[0]), 0);
    int[] init = new int[box.length + 2];
    System.arraycopy(box, 0, init, 0, box.length);
    init[box.length] = canon[0];
    init[box.length + 1] = 0;
    queue.add(init);
    while (!queue.isEmpty()) {
      int[] st = queue.poll();
      int[] bx = Arrays.copyOfRange(st, 0, st.length - 2);
      int p = st[st.length - 2];
      boolean[] reach = reachable(w, h, wall, bx, p);
      for (int i = 0; i < bx.length; i++) {
        for (int d = 0; d < 4; d++) {
          int target = bx[i] + dirs[d];
          int from = bx[i] - dirs[d];
          // The player must reach the square behind the box; the target must be open floor that is
          // not dead.
          if (!reach[from] || wall[target] || dead[target] || contains(bx, target)) continue;
          int[] next = bx.clone();
          next[i] = target;
          Arrays.sort(next);
          // Checked before the cap, so a solving push still counts when the state map is full.
          if (solved(goal, next)) return st[st.length - 1] + 1;
          // After the push the player stands where the box was.
          int[] np = normal(w, h, wall, next, bx[i]);
          String key = key(next, np[0]);
          if (seen.containsKey(key)) continue;
          // The cap counts distinct states stored, not pushes.
          if (seen.size() >= cap) return -1;
          seen.put(key, st[st.length - 1] + 1);
          int[] ns = new int[next.length + 2];
          System.arraycopy(next, 0, ns, 0, next.length);
          ns[next.length] = np[0];
          ns[next.length + 1] = st[st.length - 1] + 1;
          queue.add(ns);
        }
      }
    }
    return -1;
  }

  private static boolean[] deadSquares(int w, int h, boolean[] wall, boolean[] goal) {
    int cells = w * h;
    // Filled backwards from the goals: a square is live if a box there can be pushed, with the
    // player behind it, onto a live square.
    boolean[] freeze = new boolean[cells];             // a box here can be pushed to a goal
    ArrayDeque<Integer> q = new ArrayDeque<>();
    for (int i = 0; i < cells; i++) if (goal[i]) { freeze[i] = true; q.add(i); }
    int[] dirs = {-w, +w, -1, +1};
    while (!q.isEmpty()) {
      int c = q.poll();
      for (int d : dirs) {
        int before = c - d, pre = c - 2 * d;          // box at before, pushed to c by a player at pre
        if (before < 0 || pre < 0 || before >= cells || pre >= cells) continue;
        if (wall[before] || wall[pre]) continue;
        if (!freeze[before]) { freeze[before] = true; q.add(before); }
      }
    }
    boolean[] dead = new boolean[cells];
    // Dead means floor from which a box can never reach a goal, ignoring other boxes; walls are
    // never dead.
    for (int i = 0; i < cells; i++) dead[i] = !wall[i] && !freeze[i];
    return dead;
  }

  private static boolean[] reachable(int w, int h, boolean[] wall, int[] box, int player) {
    boolean[] seen = new boolean[w * h];
    ArrayDeque<Integer> q = new ArrayDeque<>();
    q.add(player); seen[player] = true;
    while (!q.isEmpty()) {
      int c = q.poll();
      for (int d : new int[] {-w, +w, -1, +1}) {
        int y = c + d;
        if (!wall[y] && !seen[y] && !contains(box, y)) { seen[y] = true; q.add(y); }
      }
    }
    return seen;
  }

  private static int[] normal(int w, int h, boolean[] wall, int[] box, int player) {
    boolean[] r = reachable(w, h, wall, box, player);
    // The lowest reachable index stands for the whole region, so player squares connected by
    // walking share one key.
    for (int i = 0; i < r.length; i++) if (r[i]) return new int[] {i};
    return new int[] {player};
  }

  private static String key(int[] boxes, int player) {
    StringBuilder sb = new StringBuilder();
    // One char per index, so every index must be below 65536.
    for (int b : boxes) sb.append((char) b);
    sb.append((char) player);
    return sb.toString();
  }

  private static boolean contains(int[] a, int v) { for (int x : a) if (x == v) return true; return false; }
  private static boolean solved(boolean[] goal, int[] boxes) {
    for (int b : boxes) if (!goal[b]) return false;
    return true;
  }

  // ---- game state API ----

  public Position start() { return new Position(boxes.clone(), player, 0, 0); }

  /** One step in U/D/L/R; returns the same position when the move is illegal. */
  public Position move(Position p, char m) {
    // Unknown letters give 0 and leave the position unchanged.
    int d = switch (m) {
      case 'U' -> -width;
      case 'D' -> +width;
      case 'L' -> -1;
      case 'R' -> +1;
      default -> 0;
    };
    if (d == 0) return p;
    int ny = p.player + d;
    if (wall[ny]) return p;
    // A plain step shares the boxes array; only a push copies it.
    if (!p.box(ny)) return new Position(p.boxes, ny, p.moves + 1, p.pushes);
    int bn = ny + d;
    if (wall[bn] || p.box(bn)) return p;
    int[] nb = p.boxes.clone();
    for (int i = 0; i < nb.length; i++) if (nb[i] == ny) nb[i] = bn;
    return new Position(nb, ny, p.moves + 1, p.pushes + 1);
  }

  public boolean solved(Position p) { return solved(goal, p.boxes); }

  /** Replay a move string; -1 if illegal or not a win. */
  public int check(String moves) {
    Position p = start();
    for (int i = 0; i < moves.length(); i++) {
      Position np = move(p, moves.charAt(i));
      // move returns the very same object for an illegal step, so identity detects it.
      if (np == p) return -1;
      p = np;
    }
    // Counts player steps, not pushes; an empty string passes only if the start is already solved.
    return solved(p) ? p.moves : -1;
  }

  /** Pack a U/D/L/R string into 2 bits a move, two-byte length, unpadded base64. */
  public static String pack(String moves) {
    // Four moves per byte after the two length bytes; "UDLR" packs to bytes 0, 4, 0x1B.
    byte[] out = new byte[2 + (moves.length() + 3) / 4];
    out[0] = (byte) (moves.length() >> 8);
    out[1] = (byte) moves.length();
    for (int i = 0; i < moves.length(); i++) {
      int code = MOVES.indexOf(moves.charAt(i));
      if (code < 0) throw new IllegalArgumentException("move " + moves.charAt(i));
      // The first move of each byte goes in the top two bits; unknown letters throw.
      out[2 + i / 4] |= code << (6 - (i % 4) * 2);
    }
    return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
  }

  public static String unpack(String token) {
    byte[] in;
    try { in = Base64.getUrlDecoder().decode(token); } catch (IllegalArgumentException e) { return null; }
    if (in.length < 2) return null;
    int len = ((in[0] & 0xFF) << 8) | (in[1] & 0xFF);
    // Byte count must match the stated length exactly; bad base64 also gives null.
    if (in.length != 2 + (len + 3) / 4) return null;
    StringBuilder sb = new StringBuilder(len);
    for (int i = 0; i < len; i++) {
      // Leftover low bits in the last byte are ignored.
      sb.append(MOVES.charAt((in[2 + i / 4] >> (6 - (i % 4) * 2)) & 3));
    }
    return sb.toString();
  }

  // ---- level from text art ----

  static Sokoban of(String art) {
    String[] rows = art.split("\n");
    // Width comes from the first row; missing squares in shorter rows count as wall.
    int w = rows[0].length(), h = rows.length;
    boolean[] wall = new boolean[w * h], goal = new boolean[w * h];
    List<Integer> boxes = new ArrayList<>();
    int player = -1;
    for (int r = 0; r < h; r++) for (int c = 0; c < w; c++) {
      char ch = c < rows[r].length() ? rows[r].charAt(c) : '#';
      int i = r * w + c;
      wall[i] = ch == '#';
      goal[i] = ch == '.' || ch == '*' || ch == '+';
      if (ch == '$' || ch == '*') boxes.add(i);
      // '+' and '*' mark the player or a box on a goal; the last player mark wins, and the player
      // is -1 if none appears.
      if (ch == '@' || ch == '+') player = i;
    }
    int[] b = boxes.stream().mapToInt(x -> x).toArray();
    return new Sokoban(w, h, wall, goal, b, player, solve(w, h, wall, goal, b, player, 200_000), Level.EASY);
  }

  public String text() {
    StringBuilder sb = new StringBuilder();
    for (int r = 0; r < height; r++) {
      for (int c = 0; c < width; c++) {
        int i = r * width + c;
        boolean box = contains(boxes, i), pl = i == player;
        // Uses the same symbols that of reads.
        char ch = wall[i] ? '#' : box ? (goal[i] ? '*' : '$')
          : pl ? (goal[i] ? '+' : '@') : (goal[i] ? '.' : ' ');
        sb.append(ch);
      }
      sb.append('\n');
    }
    return sb.toString();
  }
}
