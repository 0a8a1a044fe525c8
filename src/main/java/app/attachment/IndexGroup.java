package app.attachment;

import java.util.List;

/**
 * A chain of neighbouring edge pixels, held as flat indices y * groupIndex + x, and scored by
 * its mean gradient times its length to the power 1.4, so long chains outrank short ones of
 * equal strength.
 */
public final class IndexGroup {
    public final int[] indices;
    /** The row stride of the indices: the width of the grid they were traced on. */
    public final int groupIndex;
    public final double score;

    public IndexGroup(List<Integer> chain, int width, float[] magnitude) {
        this.groupIndex = width;
        this.indices = new int[chain.size()];
        double sum = 0;
        for (int k = 0; k < indices.length; k++) {
            indices[k] = chain.get(k);
            sum += magnitude[indices[k]];
        }
        this.score = Math.pow(indices.length, 1.4) * (sum / Math.max(1, indices.length));
    }
}
