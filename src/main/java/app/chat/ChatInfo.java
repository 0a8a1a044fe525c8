package app.chat;

/** One conversation in the list: its thread, its newest text, and what the list shows beside it. */
public final class ChatInfo {
    public final long threadId;
    public final String address;
    /** The newest text, or the secure copy kept for it. */
    public final String preview;
    public final long timestamp;
    /** The SMS type of the newest text (1 received). */
    public final int type;
    /** Received texts not read yet. */
    public int unreadCount;
    public String contactName;
    public String photoUri;
    public boolean pinned;
    public boolean muted;
    public boolean archived;
    /** The newest text is an encrypted one whose content stays private. */
    public boolean encryptedPrivate;
    public String draft;

    public ChatInfo(long threadId, String address, String preview, long timestamp, int type) {
        this.threadId = threadId;
        this.address = address;
        this.preview = preview;
        this.timestamp = timestamp;
        this.type = type;
    }

    /** The key-setup state that the list's setup line shows (SmsFacade.getSetupState). */
    public int setupState;
    /** How many numbers a combined row merges; plain threads leave it 0. */
    public int count;
}
