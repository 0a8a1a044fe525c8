package app.core;

/** A received text not stored yet: who sent it, what it said and when. */
public final class PendingMessage {
    public final String address;
    public final String body;
    public final long timestamp;

    public PendingMessage(String address, String body, long timestamp) {
        this.address = address;
        this.body = body;
        this.timestamp = timestamp;
    }
}
