/*
 * Holder of four final values; encodeWithin stores the simplified Sketch, its estimated size, the
 * coarser-scale flag and the scale index in declaration order.
 */
package app.attachment;

public final class PreviewConfig {
    public final Object ratio;
    public final int sensorRotation;
    public final boolean landscape;
    public final int lensFacing;

    public PreviewConfig(Sketch ratio, int sensorRotation, boolean landscape, int lensFacing) {
        this.ratio = ratio;
        this.sensorRotation = sensorRotation;
        this.landscape = landscape;
        this.lensFacing = lensFacing;
    }
}
