package nl.norlavo.wisp.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Picks the computer's next shot by counting ship placements.
 *
 *  Every square is scored by how many placements of the ships that are still
 *  afloat could cover it, given the earlier shots and their outcomes.  The
 *  highest-scoring unknown square is chosen.  While an unsunk hit is on the
 *  board, only placements through hits count, weighted by how many hits they
 *  cover.
 *
 *  With {@code explore} set and no open hit, half of the shots go to a random
 *  unknown square instead. */
public final class SeaBattleAi {

  private SeaBattleAi() {}

  private static final int N = 10;
  private static final int UNKNOWN = 0, MISS = 1, HIT = 2, SUNK = 3, WATER = 4;

  /** Next shot, given every earlier shot and the outcome it produced
   *  ("m" miss, "h" hit, anything else a sink, "s" followed by the length
   *  when known).  Returns -1 when no square is left. */
  public static int shot(List<Integer> shots, List<String> outcomes,
                         boolean explore, Random rng) {
    // Rebuild the board from the earlier shots.
    int[] cell = new int[N * N];
    // Ships still afloat; each sink below removes one entry of its length.
    List<Integer> ships = new ArrayList<>();
    for (int s : SeaBattle.SHIPS) ships.add(s);
    for (int i = 0; i < shots.size(); i++) {
      int at = shots.get(i);
      // Shots without a recorded outcome count as misses.
      String o = i < outcomes.size() ? outcomes.get(i) : null;
      if (o == null || o.equals("m")) { cell[at] = MISS; continue; }
      if (o.equals("h")) { cell[at] = HIT; continue; }
      // Marked as a hit first so the flood fill in sinkAt starts from, and counts, this square.
      cell[at] = HIT;
      int len = sinkAt(cell, at);
      // A readable length after "s" overrides the counted squares; otherwise the flood-fill count
      // stands.
      if (o.startsWith("s")) len = parse(o.substring(1), len);
      // Removes one element equal to len, not the element at index len; a length not in the list
      // removes nothing.
      ships.remove(Integer.valueOf(len));
    }
    // Squares diagonal to a hit cannot hold another ship.
    for (int p = 0; p < N * N; p++) {
      if (cell[p] != HIT) continue;
      // Only the four diagonal neighbours; straight neighbours may still belong to the same ship.
      for (int dr = -1; dr <= 1; dr += 2)
        for (int dc = -1; dc <= 1; dc += 2) {
          int q = at(p / N + dr, p % N + dc);
          if (q >= 0 && cell[q] == UNKNOWN) cell[q] = WATER;
        }
    }

    List<Integer> free = new ArrayList<>();
    for (int p = 0; p < N * N; p++) if (cell[p] == UNKNOWN) free.add(p);
    if (free.isEmpty()) {
      // No unknown square left: fire anywhere not fired at yet.
      List<Integer> left = new ArrayList<>();
      // Every square is hit, sunk, missed or ruled out as water; water squares come back into play
      // here.
      for (int p = 0; p < N * N; p++) if (!shots.contains(p)) left.add(p);
      if (left.isEmpty()) return -1;
      return left.get(rng.nextInt(left.size()));
    }

    boolean noHit = true;
    for (int p = 0; p < N * N; p++) if (cell[p] == HIT) { noHit = false; break; }
    // Exploring never abandons an open hit.
    if (explore && noHit && rng.nextBoolean())
      return free.get(rng.nextInt(free.size()));

    // With an open hit, only placements through hits are counted.
    long[] heat = density(cell, ships, !noHit);
    if (!noHit && max(heat) == 0) {        // hit sits in no remaining ship: fall back
      heat = density(cell, ships, false);
    }
    long best = max(heat);
    List<Integer> top = new ArrayList<>();
    for (int f : free) if (heat[f] == best) top.add(f);
    return top.get(rng.nextInt(top.size()));
  }

  /** Marks the hits connected to {@code from} as sunk and the squares around
   *  them as water; returns the number of squares in that ship. */
  private static int sinkAt(int[] cell, int from) {
    List<Integer> stack = new ArrayList<>(List.of(from));
    List<Integer> seen = new ArrayList<>();
    while (!stack.isEmpty()) {
      // Takes from the end, so this is a depth-first flood over orthogonally joined hits.
      int p = stack.remove(stack.size() - 1);
      if (seen.contains(p)) continue;
      seen.add(p);
      for (int[] d : new int[][] {{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
        int q = at(p / N + d[0], p % N + d[1]);
        if (q >= 0 && cell[q] == HIT && !seen.contains(q)) stack.add(q);
      }
    }
    for (int p : seen) cell[p] = SUNK;
    // All eight neighbours of a sunk ship become water, so ships may not touch even at a corner.
    for (int p : seen) for (int dr = -1; dr <= 1; dr++) for (int dc = -1; dc <= 1; dc++) {
      int q = at(p / N + dr, p % N + dc);
      if (q >= 0 && cell[q] == UNKNOWN) cell[q] = WATER;
    }
    return seen.size();
  }

  /** Counts, for every unknown square, the legal placements covering it.
   *  With {@code mustCover} only placements over at least one hit count, and
   *  a placement covering {@code k} hits weighs 30^k.  Otherwise every
   *  placement weighs 1. */
  private static long[] density(int[] cell, List<Integer> ships, boolean mustCover) {
    long[] heat = new long[N * N];
    for (int len : ships) {
      for (int p = 0; p < N * N; p++) for (int o = 0; o < 2; o++) {
        int bad = fits(cell, p, len, o == 1);
        if (bad < 0) continue;
        if (mustCover && bad == 0) continue;          // skip this one; do not abort the ship
        // A placement over 2 hits weighs 900 and over 1 hit weighs 30, so placements that extend a
        // run of hits dominate.
        long w = mustCover ? (long) Math.pow(30, bad) : 1;
        for (int k = 0; k < len; k++) {
          int q = p + k * (o == 1 ? N : 1);
          if (cell[q] == UNKNOWN) heat[q] += w;
        }
      }
    }
    return heat;
  }

  /** -1 when the placement cannot stand; else how many hits it covers. */
  private static int fits(int[] cell, int p, int len, boolean vertical) {
    int r = p / N, c = p % N;
    if (vertical ? r + len > N : c + len > N) return -1;
    int finishes = 0;
    for (int k = 0; k < len; k++) {
      int q = cell[p + k * (vertical ? N : 1)];
      if (q == HIT) finishes++;
      else if (q != UNKNOWN) return -1;
    }
    // No touching: a hit next to the placement belongs to another ship.
    int c0 = c - 1, c1 = vertical ? c + 1 : c + len;
    int r1 = vertical ? r + len : r + 1;
    for (int dr = r - 1; dr <= r1; dr++) for (int dc = c0; dc <= c1; dc++) {
      int q = at(dr, dc);
      if (q < 0) continue;
      boolean own = vertical ? (dc == c && dr >= r && dr < r + len)
                             : (dr == r && dc >= c && dc < c + len);
      if (!own && cell[q] == HIT) return -1;
    }
    return finishes;
  }

  private static long max(long[] heat) {
    // Starts at 0, so an all-zero or empty array gives 0.
    long m = 0;
    for (long h : heat) m = Math.max(m, h);
    return m;
  }

  private static int at(int r, int c) {
    // -1 marks off-board; callers skip it.
    return r < 0 || r >= N || c < 0 || c >= N ? -1 : r * N + c;
  }

  private static int parse(String s, int fallback) {
    try { return Integer.parseInt(s); } catch (NumberFormatException e) { return fallback; }
  }
}
