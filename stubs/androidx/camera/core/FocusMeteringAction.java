// Stand-in for androidx.camera.core.FocusMeteringAction (CameraX, served only as an AAR): the
// points to focus and meter on, and when the camera goes back to continuous focus.
package androidx.camera.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Sorts each point into the AF, AE and AWB lists by its flag bits, but the flags and the point are
 * not checked, so flags of 0 add the point to no list and a null point is kept, where CameraX
 * throws IllegalArgumentException for a null point or flags outside 1 to 7.
 */
public final class FocusMeteringAction {
    public static final int FLAG_AF = 1;
    public static final int FLAG_AE = 2;
    public static final int FLAG_AWB = 4;

    private final List<MeteringPoint> afPoints;
    private final List<MeteringPoint> aePoints;
    private final List<MeteringPoint> awbPoints;
    private final long autoCancelDurationMillis;

    FocusMeteringAction(Builder builder) {
        afPoints = Collections.unmodifiableList(new ArrayList<>(builder.af));
        aePoints = Collections.unmodifiableList(new ArrayList<>(builder.ae));
        awbPoints = Collections.unmodifiableList(new ArrayList<>(builder.awb));
        autoCancelDurationMillis = builder.autoCancelMillis;
    }

    public List<MeteringPoint> getMeteringPointsAf() {
        return afPoints;
    }

    public List<MeteringPoint> getMeteringPointsAe() {
        return aePoints;
    }

    public List<MeteringPoint> getMeteringPointsAwb() {
        return awbPoints;
    }

    public long getAutoCancelDurationInMillis() {
        return autoCancelDurationMillis;
    }

    public boolean isAutoCancelEnabled() {
        return autoCancelDurationMillis > 0;
    }

    public static final class Builder {
        final List<MeteringPoint> af = new ArrayList<>();
        final List<MeteringPoint> ae = new ArrayList<>();
        final List<MeteringPoint> awb = new ArrayList<>();
        long autoCancelMillis = 5000;

        public Builder(MeteringPoint point) {
            this(point, FLAG_AF | FLAG_AE | FLAG_AWB);
        }

        public Builder(MeteringPoint point, int flags) {
            addPoint(point, flags);
        }

        public Builder addPoint(MeteringPoint point) {
            return addPoint(point, FLAG_AF | FLAG_AE | FLAG_AWB);
        }

        public Builder addPoint(MeteringPoint point, int flags) {
            if ((flags & FLAG_AF) != 0) {
                af.add(point);
            }
            if ((flags & FLAG_AE) != 0) {
                ae.add(point);
            }
            if ((flags & FLAG_AWB) != 0) {
                awb.add(point);
            }
            return this;
        }

        public Builder setAutoCancelDuration(long duration, TimeUnit timeUnit) {
            if (duration < 1) {
                throw new IllegalArgumentException("autoCancelDuration must be at least 1");
            }
            autoCancelMillis = timeUnit.toMillis(duration);
            return this;
        }

        public Builder disableAutoCancel() {
            autoCancelMillis = 0;
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(this);
        }
    }
}
