// Stand-in for androidx.camera.camera2.internal.compat.quirk.DeviceQuirks (CameraX, served only as
// an AAR): the camera quirks of the device the app runs on. The host device (Robolectric) has
// none, so the list starts empty; a test may add one.
package androidx.camera.camera2.internal.compat.quirk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DeviceQuirks {
    public static final List<Object> QUIRKS = new CopyOnWriteArrayList<>();

    private DeviceQuirks() {
    }

    /** The device's quirk of this class, or null when the device does not have it. */
    public static <T> T get(Class<T> quirkClass) {
        for (Object quirk : QUIRKS) {
            if (quirkClass.isInstance(quirk)) {
                return quirkClass.cast(quirk);
            }
        }
        return null;
    }
}
