package app.common;

import java.util.Comparator;

import app.chat.ChatInfo;
import app.chat.ChatMessage;
import app.math.Message;

/**
 * The orders lists are sorted in; {@code kind} picks one and the type of the elements:
 * 3 backup messages by time, oldest first; 4 chat messages by time, oldest first (equal times by
 * id); 5 conversations with the pinned ones first, each group newest first.
 */
public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (kind) {
            case 3:
                return Long.compare(((Message) a).timestamp, ((Message) b).timestamp);
            case 4: {
                ChatMessage first = (ChatMessage) a;
                ChatMessage second = (ChatMessage) b;
                int byTime = Long.compare(first.time, second.time);
                return byTime != 0 ? byTime : Long.compare(first.id, second.id);
            }
            case 5: {
                ChatInfo first = (ChatInfo) a;
                ChatInfo second = (ChatInfo) b;
                if (first.pinned != second.pinned) {
                    return first.pinned ? -1 : 1;
                }
                return Long.compare(second.timestamp, first.timestamp);
            }
            default:
                throw new IllegalArgumentException("sort kind " + kind);
        }
    }
}
