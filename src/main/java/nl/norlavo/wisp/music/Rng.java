package nl.norlavo.wisp.music;

/**
 * The composers' seeded random source: splitmix64 steps, so a seed always gives the same song.
 */
final class Rng {
    private long state;

    Rng(long seed) {
        this.state = seed;
    }

    long nextLong() {
        long z = (state += 0x9E3779B97F4A7C15L);
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** 0 to bound - 1; the bound must be positive. */
    int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("bound " + bound);
        return (int) Long.remainderUnsigned(nextLong(), bound);
    }

    /** lo to hi, both included. */
    int between(int lo, int hi) {
        return lo + nextInt(hi - lo + 1);
    }

    /** True with the given chance in percent. */
    boolean chance(int percent) {
        return nextInt(100) < percent;
    }

    int pick(int[] values) {
        return values[nextInt(values.length)];
    }

    <T> T pick(T[] values) {
        return values[nextInt(values.length)];
    }
}
