/*
 * Wraps a native QR decoder from the wispqr library, which is loaded once when the class
 * initialises. If loading throws, available stays false and decode returns null without calling
 * native code.
 */
package nl.norlavo.wisp.ui;

import android.util.Log;

import java.nio.ByteBuffer;

abstract class QrReader {

    public static final boolean available;

    static {
        boolean loaded = false;
        try {
            System.loadLibrary("wispqr");
            loaded = true;
        } catch (Throwable e) {
            Log.w("QrReader", "QR reader unavailable", e);
        }
        available = loaded;
    }

    public static String decode(
            ByteBuffer luma, int width, int height, int rowStride, int rotation) {
        return available ? read(luma, width, height, rowStride, rotation) : null;
    }

    private static native String read(
            ByteBuffer luma, int width, int height, int rowStride, int rotation);
}
