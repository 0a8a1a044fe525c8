/*
 * Seeded pseudo-random numbers kept in one mutable seed field. Integer draws and nextFloat both
 * advance the same seed.
 */
package app.game;

/**
 * Small seeded generator: splitmix64 steps for integers, xorshift for floats.
 */
public final class Rng {
    public long seed;

    public Rng(long seed) {
        // Zero is replaced by 1; the xorshift step in nextFloat keeps a zero seed at zero forever.
        this.seed = seed == 0 ? 1 : seed;
    }

    // Takes the seed as given, zero included.
    public Rng(long seed, boolean raw) {
        this.seed = seed;
    }

    public int nextInt(int maxExclusive) {

        if (maxExclusive <= 0) {
            throw new IllegalArgumentException("bound " + maxExclusive);
        }

        long state = seed + -7046029254386353131L;
        seed = state;
        long mixed = (state ^ state >>> 30) * -4658895280553007687L;
        mixed = (mixed ^ mixed >>> 27) * -7723592293110705685L;

        // The unsigned remainder keeps the result in 0 to maxExclusive - 1 even when the mixed
        // value is negative.
        return (int) Long.remainderUnsigned(mixed ^ mixed >>> 31, maxExclusive);

    }

    public int nextInRange(int min, int max) {
        // Both ends are inclusive: nextInRange(3, 5) returns 3, 4 or 5.
        return min + nextInt(max - min + 1);
    }

    public boolean chance(int percent) {
        // chance(25) is true when the draw falls in 0 to 24.
        return nextInt(100) < percent;
    }

    // Same step as nextInt, without checking the bound.
    public int nextIndex(int n) {

        long state = seed + -7046029254386353131L;
        seed = state;
        long mixed = (state ^ state >>> 30) * -4658895280553007687L;
        mixed = (mixed ^ mixed >>> 27) * -7723592293110705685L;

        // With n equal to 0 the unsigned remainder throws ArithmeticException.
        return (int) Long.remainderUnsigned(mixed ^ mixed >>> 31, n);

    }

    public float nextFloat() {

        long x = seed;
        x ^= (x << 13);
        x ^= (x >>> 7);
        x ^= (x << 17);

        seed = x;

        // The top 24 bits give a value in [0, 1), which is then scaled to [-1, 1).
        return ((x >>> 40) / (float) (1 << 24)) * 2 - 1;

    }
}
