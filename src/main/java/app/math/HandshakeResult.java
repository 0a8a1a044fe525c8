package app.math;

import java.util.List;

/** What a finished handshake gives: the peer's identity key and the new session. */
public final class HandshakeResult {
    public final byte[] identityKey;
    public final RatchetSession session;
    /** The signed response to send back; null on the side that started. */
    public final byte[] response;
    /** The in-person codes the response carried; empty on the answering side. */
    public final List<byte[]> codes;
    /** The 8 bytes naming the number the response was meant for; null on the answering side. */
    public final byte[] tag;

    public HandshakeResult(byte[] identityKey, RatchetSession session, byte[] response, List<byte[]> codes, byte[] tag) {
        this.identityKey = identityKey;
        this.session = session;
        this.response = response;
        this.codes = codes;
        this.tag = tag;
    }
}
