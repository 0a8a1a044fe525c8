package nl.norlavo.wisp.engine;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

/**
 * Disappearing messages: proposals, answers and withdrawals of a timer, and
 * when a message expires under it.
 */
public final class Disappearing {

  /** How old a request must be to count as late. */
  public static final long LATE_MS = 24 * 60 * 60 * 1000L;

  /**
   * -1 is used both as what expiresAt returns and as a viewedAt value meaning the message never
   * expires.
   */
  public static final long EXEMPT = -1;

  /**
   * The first byte of every payload. parse returns null for any other value.
   */
  public static final int FORMAT = 1;

  public static final int OP_PROPOSE = 1;
  public static final int OP_ANSWER = 2;
  public static final int OP_WITHDRAW = 3;

  static final String WITHDRAWN_BY_THEM = "\u23f1 They withdrew their request.";
  static final String WITHDRAWN_BY_US = "\u23f1 You withdrew your request.";

  /**
   * Seconds: 15 minutes, 1 hour, 6 hours, 12 hours, 1 day, 1 week and 4 weeks.
   */
  public static final List<Long> PRESETS = List.of(
      900L, 3_600L, 21_600L, 43_200L, 86_400L, 604_800L, 2_419_200L);

  /** The largest timer in seconds: it's sent as an unsigned 32-bit number. */
  public static final long MAX_SECONDS = 0xFFFFFFFFL;

  private Disappearing() {
  }

  public static Message propose(int requestId, long seconds) {
    // Zero is allowed: it proposes turning the timer off.
    if (seconds < 0 || seconds > MAX_SECONDS) {
      throw new IllegalArgumentException("seconds " + seconds);
    }
    return new Message(OP_PROPOSE, requestId, seconds);
  }

  public static Message answer(int requestId) {
    return new Message(OP_ANSWER, requestId, 0);
  }

  public static Message withdraw(int requestId) {
    return new Message(OP_WITHDRAW, requestId, 0);
  }

  /** Null if this isn't a payload we understand. */
  public static Message parse(byte[] data) {
    // The layout is format, op, a 4-byte big-endian request id, then op-specific bytes. Six bytes
    // is the shortest, a withdrawal.
    if (data.length < 6 || data[0] != FORMAT) return null;
    ByteBuffer b = ByteBuffer.wrap(data, 2, data.length - 2);
    int requestId = b.getInt();
    switch (data[1]) {
      case OP_PROPOSE:
        // A proposal is exactly 10 bytes. The seconds are read unsigned, so 0xFFFFFFFF gives
        // 4294967295, not -1.
        return data.length == 10
            ? new Message(OP_PROPOSE, requestId, b.getInt() & 0xFFFFFFFFL)
            : null;
      case OP_ANSWER:
        // An answer is exactly 7 bytes, and its last byte must be 1.
        return data.length == 7 && data[6] == 1 ? new Message(OP_ANSWER, requestId, 0) : null;
      case OP_WITHDRAW:
        return data.length == 6 ? new Message(OP_WITHDRAW, requestId, 0) : null;
      default:
        // An op this version doesn't know.
        return null;
    }
  }

  /** The timer that applied at a moment, given the history in order. */
  public static long secondsAt(List<long[]> history, long at) {
    // 0 until the first change, since a chat begins with the timer off.
    long seconds = 0;
    // The history is pairs of {time, seconds}, oldest first. A change at exactly the moment
    // applies. With [[100,60],[200,0]], 150 gives 60 and 200 gives 0.
    for (long[] entry : history) {
      if (entry[0] > at) break;
      seconds = entry[1];
    }
    return seconds;
  }

  /** When a message expires, in epoch milliseconds, or EXEMPT. The timer is
   * the one that applied when the message was sent. */
  public static long expiresAt(List<long[]> history, long sent,
                               boolean ours, Long viewedAt) {
    // The timer in force when the message was sent is used, even if it changed before it was
    // viewed.
    long base = sent;
    long seconds = secondsAt(history, base);
    // Ours counts from sending, theirs from when it was viewed.
    if (seconds == 0 || viewedAt != null && viewedAt == EXEMPT) return EXEMPT;
    if (!ours) {
      // Their message that hasn't been viewed yet has no expiry yet.
      if (viewedAt == null) return EXEMPT;
      base = viewedAt;
    }
    // For example, sent at 1000 ms under a 3600-second timer, ours expires at 3601000.
    return base + seconds * 1000L;
  }

  /** A time reduced to its largest whole unit, the way it's shown. */
  public static String words(long seconds) {
    // The largest unit that divides evenly wins. 7200 gives "2 hours", 5400 gives "90 minutes",
    // and 0 falls through to "0 seconds".
    long[] units = {604_800, 86_400, 3_600, 60, 1};
    String[] names = {"week", "day", "hour", "minute", "second"};
    for (int i = 0; i < units.length; i++) {
      if (seconds >= units[i] && seconds % units[i] == 0) {
        long n = seconds / units[i];
        return n + " " + names[i] + (n == 1 ? "" : "s");
      }
    }
    return seconds + " seconds";
  }

  static String proposedByUs(long seconds) {
    return "\u23f1 " + (seconds == 0
        ? "You asked to stop disappearing messages."
        : "You asked to make messages disappear after " + words(seconds) + ".");
  }

  static String proposedByThem(long seconds) {
    return "\u23f1 " + (seconds == 0
        ? "They asked to stop disappearing messages."
        : "They asked to make messages disappear after " + words(seconds) + ".");
  }

  static String proposedByThemEarlier(long seconds, long sentAt) {
    // The date uses the device's time zone and English month names.
    String when = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)
        .format(Instant.ofEpochMilli(sentAt).atZone(ZoneId.systemDefault()));
    return "\u23f1 " + (seconds == 0
        ? "They asked on " + when + " to stop disappearing messages."
        : "They asked on " + when
            + " to make messages disappear after " + words(seconds) + ".");
  }

  static String nowOn(long seconds) {
    return "\u23f1 " + (seconds == 0
        ? "Messages no longer disappear."
        : "Messages now disappear after " + words(seconds) + ".");
  }

  static String nowOnAfterAll(long seconds) {
    return "\u23f1 " + (seconds == 0
        ? "They had already agreed to your earlier request: messages no longer disappear."
        : "They had already agreed to your earlier request: messages now disappear after "
            + words(seconds) + ".");
  }

  /** Their timer message as it is shown. */
  static String label(Message t) {
    switch (t.op) {
      case OP_PROPOSE: return proposedByThem(t.seconds);
      case OP_ANSWER: return "\u23f1 They agreed to your request.";
      // Any op other than propose or answer is shown as a withdrawal.
      default: return WITHDRAWN_BY_THEM;
    }
  }

  /** A proposal, answer or withdrawal. */
  public static final class Message {
    public final int op;
    public final int requestId;
    public final long seconds;

    Message(int op, int requestId, long seconds) {
      this.op = op;
      this.requestId = requestId;
      this.seconds = seconds;
    }

    public byte[] serialize() {
      // These sizes match the exact lengths parse accepts: 10, 7 and 6.
      ByteBuffer b = ByteBuffer.allocate(op == OP_PROPOSE ? 10 : op == OP_ANSWER ? 7 : 6);
      b.put((byte) FORMAT).put((byte) op).putInt(requestId);
      // The cast keeps the low 32 bits, and parse reads them back unsigned, so every value up to
      // MAX_SECONDS round-trips.
      if (op == OP_PROPOSE) b.putInt((int) seconds);
      if (op == OP_ANSWER) b.put((byte) 1);
      // A withdrawal carries nothing more.
      return b.array();
    }
  }

  /**
   * The timer state of a chat.
   *
   * {@code seconds} is what applies. {@code theirs} is their open proposal,
   * {@code ours} is ours, each null when there is none.
   */
  public static final class Chat {
    /** A chat with no timer and no proposals. */
    public static final Chat NONE = new Chat(0, null, null);

    /** What applies. */
    public final long seconds;
    public final Long theirs;
    public final Long ours;

    /**
     * The arguments come as ours then theirs, which is the reverse of the field order.
     */
    public Chat(long seconds, Long ours, Long theirs) {
      this.seconds = seconds;
      this.theirs = theirs;
      this.ours = ours;
    }
  }

  /** One proposal, and what became of it. */
  public static final class Proposal {
    public static final int OPEN = 0, ANSWERED = 1, WITHDRAWN = 2, CLOSED = 3;

    public final int requestId;
    public final long seconds;
    public final long at;
    public final int state;

    public Proposal(int requestId, long seconds, long at, int state) {
      this.requestId = requestId;
      this.seconds = seconds;
      this.at = at;
      this.state = state;
    }

    /**
     * This gives a copy with only the state changed.
     */
    Proposal with(int state) {
      return new Proposal(requestId, seconds, at, state);
    }
  }
}
