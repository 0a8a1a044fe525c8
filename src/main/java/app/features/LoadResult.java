package app.features;

import java.util.ArrayList;

/**
 * One page of a thread from {@link SmsRepository#loadThreadMessages}: the messages oldest first
 * ({@code app.chat.ChatMessage}), and whether older messages were left out.
 */
public final class LoadResult {
    public final ArrayList messages;
    public final boolean hasMore;

    public LoadResult(ArrayList messages, boolean hasMore) {
        this.messages = messages;
        this.hasMore = hasMore;
    }
}
