// Stand-in for androidx.camera.core.CameraUnavailableException (CameraX, served only as an AAR):
// a camera that cannot be used, with the reason code of the failure that caused it.
package androidx.camera.core;

public class CameraUnavailableException extends Exception {
    public CameraUnavailableException(int reason, Throwable cause) {
        super("Camera unavailable (reason " + reason + ")", cause);
    }
}
