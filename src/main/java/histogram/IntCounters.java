/*
 * Holds two public ten-slot int arrays, counts and totals, which start at zero and are updated
 * directly by callers.
 */
package histogram;

public final class IntCounters {
  public final int[] counts;
  public final int[] totals;

  public IntCounters(int kind) {
    // Every kind gets the same ten-slot arrays.
    switch (kind) {
      case 1:
        counts = new int[10];
        totals = new int[10];
        return;
      default:
        counts = new int[10];
        totals = new int[10];
        return;
    }
  }
}
