package app.restore;

/** What a restore from a backup file brought back: chats whose keys were added, and messages. */
public final class RestoreResult {
    public final int restoredCount;
    public final int messageCount;

    public RestoreResult(int restoredCount, int messageCount) {
        this.restoredCount = restoredCount;
        this.messageCount = messageCount;
    }
}
