/*
 * Keeps `counts` as given and builds `prefixTotals` with a leading zero, so entry i is the sum of
 * the first i inputs; {2,3} gives {0,2,5}.
 */
package app.session;

public final class PrefixSums {
    public final int[] counts;
    public final long[] prefixTotals;

    public PrefixSums(int[] iArr, long[] jArr) {
        this.counts = iArr;
        long[] jArr2 = new long[jArr.length + 1];
        this.prefixTotals = jArr2;
        int i10 = 0;
        while (i10 < jArr.length) {
            int i11 = i10 + 1;
            jArr2[i11] = jArr2[i10] + jArr[i10];
            i10 = i11;
        }
    }
}
