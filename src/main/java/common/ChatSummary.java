package common;

import app.session.Header;
import app.session.ListRecord;
import app.setup.ReportBitSet;

/**
 * What the sheet of our encryption request shows, gathered off the main thread (LoadStateRunnable
 * mode 0) and handed to RowUpdateTask kind 2: the chat's status, the delivery of our request texts
 * (progress kind 2) and their setup while it is still arriving in pieces (type 2).
 */
public final class ChatSummary {
    /** The sheet the summary is for. */
    public final int kind;
    public ListRecord status;
    public ReportBitSet key;
    public Header pinned;

    public ChatSummary(int kind) {
        this.kind = kind;
    }
}
