package app.session;

/** A provisional session: the answer it came with and the session, serialized. */
public final class SessionBlob {
    public final byte[] answer;
    public final byte[] data;

    public SessionBlob(byte[] answer, byte[] data) {
        this.answer = answer;
        this.data = data;
    }
}
