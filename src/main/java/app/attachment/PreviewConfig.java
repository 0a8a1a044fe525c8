package app.attachment;

import android.util.Rational;
import android.util.Size;

import b0.x;
import b0.y0_2;

import app.features.l_2;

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

    /**
     * Swaps width and height when the combined rotation is 90 or 270. Returns null when the
     * metadata carries no size.
     */
    public Size getRotatedSize(y0_2 metadata) {
        int sensorRotation = metadata.j();
        Size size = (Size) metadata.a(y0_2.l, null);
        if (size != null) {
            sensorRotation = l_2.t(sensorRotation);
            // Lens facing 1 reverses the rotation direction.
            boolean reverseDir = 1 == lensFacing;
            sensorRotation =
                    l_2.j(sensorRotation, this.sensorRotation, reverseDir);
            if (sensorRotation == 90 || sensorRotation == 270) {
                return new Size(size.getHeight(), size.getWidth());
            }
        }
        return size;
    }

    public PreviewConfig(x config, Rational ratio) {
        this.sensorRotation = config.a();
        this.lensFacing = config.b();
        this.ratio = ratio;
        // A null ratio counts as landscape. 4:3 is landscape and 3:4 is not.
        this.landscape = ratio == null || ratio.getNumerator() >= ratio.getDenominator();
    }
}
