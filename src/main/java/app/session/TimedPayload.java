/*
 * Immutable bundle of a type code, a timestamp and a byte array; the array is kept by reference,
 * not copied.
 */
package app.session;

public final class TimedPayload {
    public final byte[] data;
    public final int type;
    public final long timestamp;

    public TimedPayload(int type, long timestamp, byte[] data) {
        this.data = data;
        this.type = type;
        this.timestamp = timestamp;
    }
}
