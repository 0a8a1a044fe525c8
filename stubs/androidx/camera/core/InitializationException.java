// Stand-in for androidx.camera.core.InitializationException (CameraX, served only as an AAR): the
// camera could not be set up; the cause says why.
package androidx.camera.core;

public class InitializationException extends Exception {
    public InitializationException(Throwable cause) {
        super(cause);
    }
}
