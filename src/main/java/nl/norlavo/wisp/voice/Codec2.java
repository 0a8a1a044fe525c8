package nl.norlavo.wisp.voice;

/**
 * The Codec 2 speech codec at one of its modes (4 is 1300 bit/s, 8 is 700C), over the native
 * library libwispcodec2. Speech is 8 kHz 16-bit PCM; encode gives the codec's byte-aligned
 * frames, decode takes them back. The library must be loaded first (MessageUtils
 * .loadCodec2Library or VoiceAudio.available); close frees the native codec.
 */
public final class Codec2 implements AutoCloseable {

    private long handle;

    public Codec2(int mode) {
        handle = nativeCreate(mode);
        if (handle == 0) {
            throw new IllegalArgumentException("Unsupported Codec 2 mode " + mode);
        }
    }

    private long handle() {
        if (handle == 0) {
            throw new IllegalStateException("Codec 2 is closed");
        }
        return handle;
    }

    public synchronized int bytesPerFrame() {
        return nativeBytesPerFrame(handle());
    }

    public synchronized int samplesPerFrame() {
        return nativeSamplesPerFrame(handle());
    }

    /** Every frame of the samples; a last partial frame is completed with silence. */
    public synchronized byte[] encode(short[] pcm) {
        return nativeEncode(handle(), pcm);
    }

    /** The samples of every whole frame in the data. */
    public synchronized short[] decode(byte[] data) {
        return nativeDecode(handle(), data);
    }

    /** Switches the 700C mode's equaliser on or off. */
    public synchronized void setEq(boolean on) {
        nativeSetEq(handle(), on);
    }

    public void enableEqualizer() {
        setEq(true);
    }

    @Override
    public synchronized void close() {
        if (handle != 0) {
            nativeDestroy(handle);
            handle = 0;
        }
    }

    private static native long nativeCreate(int mode);

    private static native void nativeDestroy(long handle);

    private static native int nativeBytesPerFrame(long handle);

    private static native int nativeSamplesPerFrame(long handle);

    private static native void nativeSetEq(long handle, boolean on);

    private static native byte[] nativeEncode(long handle, short[] pcm);

    private static native short[] nativeDecode(long handle, byte[] data);
}
