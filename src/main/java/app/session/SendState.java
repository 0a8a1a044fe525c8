/*
 * Mutable state with a pending list and a sent list, a retry count, a last time that starts at -1,
 * and three permission flags fixed at construction. MessageDecryptTask queues Runnables on the
 * pending list.
 */
package app.session;

import java.util.ArrayList;

public final class SendState {
    public final ArrayList pending;
    public int retryCount;
    public final boolean allowDelete;
    public final boolean allowSend;
    public final boolean allowSync;
    public final ArrayList sent;
    public long lastTime;

    public SendState(boolean allowSync, boolean allowDelete, boolean allowSend) {
        this.lastTime = -1L;
        this.pending = new ArrayList();
        this.sent = new ArrayList();
        this.allowSync = allowSync;
        this.allowDelete = allowDelete;
        this.allowSend = allowSend;
    }
}
