package app.math;

//Bytes paired with a timestamp
public final class TimedBytes {
    public final long timestamp;
    public final byte[] data;

    /**
     * Neither argument is checked, so data may be null.
     */
    public TimedBytes(long timestamp, byte[] data) {
        this.data = data;
        this.timestamp = timestamp;
    }
}
