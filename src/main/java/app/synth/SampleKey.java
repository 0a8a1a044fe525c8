/*
 * Value key combining a seed, a float array and a scale. equals and hashCode use the same three
 * fields, so keys that are equal under equals also share a hash.
 */
package app.synth;

import app.util.MathUtil;
import java.util.Objects;

public final class SampleKey extends MathUtil
{
    //region Instance Vars
    public final float[] values;
    public final float scale;
    public final long seed;
    //endregion

    //region Constructor
    public SampleKey(long seed, float[] values, float scale)
    {
        this.seed = seed;
        this.values = values;
        this.scale = scale;
    }
    //endregion

    //region Overrides
    @Override
    public boolean equals(Object other)
    {
        if (other instanceof SampleKey)
        {
            SampleKey key = (SampleKey)other;
            // The values arrays are compared with Objects.equals.
            return this.seed == key.seed && this.scale == key.scale && Objects.equals(this.values, key.values);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Folds the fields in the order seed, scale, values, multiplying by 31 between steps:
        // (hash(seed)·31 + hash(scale))·31 + hash(values).
        int hash = Long.hashCode(this.seed) * 31;
        hash = (Float.hashCode(this.scale) + hash) * 31;
        return Objects.hashCode(this.values) + hash;
    }

    @Override
    public String toString()
    {
        Object[] fieldValues = {this.seed, this.values, this.scale};
        // The printed labels a, b and c stand for seed, values and scale, in the order of
        // fieldValues.
        String[] fieldNames = "a;b;c".split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(SampleKey.class.getSimpleName());
        builder.append("[");
        for (int i = 0; i < fieldNames.length; i++)
        {
            builder.append(fieldNames[i]);
            builder.append("=");
            builder.append(fieldValues[i]);
            if (i != fieldNames.length - 1)
            {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
    //endregion
}
