package app.chat;

/** What a message bubble shows around its text: the message it quotes, a note, and a reaction. */
public final class ReplyInfo {
    public final String quoteAuthor;
    public final String quoteText;
    /** The id of the quoted message, or -1. */
    public final long quoteId;
    public final String note;
    public final String reaction;
    /** Our reaction is still waiting to go out with the next text. */
    public final boolean pending;

    public ReplyInfo(String quoteAuthor, String quoteText, long quoteId, String note, String reaction, boolean pending) {
        this.quoteAuthor = quoteAuthor;
        this.quoteText = quoteText;
        this.quoteId = quoteId;
        this.note = note;
        this.reaction = reaction;
        this.pending = pending;
    }
}
