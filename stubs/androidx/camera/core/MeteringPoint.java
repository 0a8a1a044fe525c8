// Stand-in for androidx.camera.core.MeteringPoint (CameraX, served only as an AAR): a point on the
// camera frame, in normalized [0, 1] coordinates, for focus and metering.
package androidx.camera.core;

import android.util.Rational;

public class MeteringPoint {
    private final float x;
    private final float y;
    private final float size;
    private final Rational surfaceAspectRatio;

    MeteringPoint(float x, float y, float size, Rational surfaceAspectRatio) {
        this.x = x;
        this.y = y;
        this.size = size;
        this.surfaceAspectRatio = surfaceAspectRatio;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getSize() {
        return size;
    }

    public Rational getSurfaceAspectRatio() {
        return surfaceAspectRatio;
    }
}
