// Stand-in for androidx.camera.camera2.internal.compat.quirk.FlashAvailabilityBufferUnderflowQuirk
// (CameraX, served only as an AAR): marks a device whose flash-availability lookup throws
// BufferUnderflowException. DeviceQuirks holds one when the device has the quirk.
package androidx.camera.camera2.internal.compat.quirk;

public final class FlashAvailabilityBufferUnderflowQuirk {
}
