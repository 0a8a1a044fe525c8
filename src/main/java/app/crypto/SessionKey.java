package app.crypto;

import app.math.RatchetSession;

/** A session set up again from a resume, and the text that answers the resume (or null). */
public final class SessionKey {
    public final RatchetSession session;
    public final String reply;

    public SessionKey(RatchetSession session, String reply) {
        this.session = session;
        this.reply = reply;
    }
}
