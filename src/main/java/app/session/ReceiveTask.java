package app.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.norlavo.wisp.crypto.Frames.Frame;

/**
 * The transaction of one received sealed frame (type 10). A piece is kept until every piece of its
 * message is there; then each way of joining the versions of the pieces is a candidate payload.
 * Gives false while pieces are missing.
 */
public final class ReceiveTask implements Task {
    /** The most joined candidates tried for a message whose pieces came in several versions. */
    public static final int MAX_CANDIDATES = 16;

    public final SecureMessenger messenger;
    public final String address;
    public final String number;
    public final Frame frame;
    public final long timestamp;
    public final int flags;
    public final SendState options;

    public ReceiveTask(SecureMessenger messenger, String address, String number, Frame frame, long timestamp, int flags,
                       SendState options) {
        this.messenger = messenger;
        this.address = address;
        this.number = number;
        this.frame = frame;
        this.timestamp = timestamp;
        this.flags = flags;
        this.options = options;
    }

    @Override
    public Object run() {
        List payloads;
        if (this.frame.multipart) {
            ArrayList groups = this.messenger.store.collectParts(this.address, this.frame);
            if (groups == null) {
                return Boolean.FALSE;
            }
            payloads = Combinations.combine(MAX_CANDIDATES, groups);
        } else {
            payloads = Collections.singletonList(this.frame.payload);
        }
        this.messenger.receiveFrames(this.address, this.number, this.frame, payloads, this.timestamp, this.flags);
        return Boolean.TRUE;
    }
}
