package nl.norlavo.wisp.engine;

/**
 * A message whose pieces are still arriving: some of them are in, but not
 * all of them yet.
 */
public final class Arriving {

  /** What kind of message is arriving. */
  public enum Kind { MESSAGE, VOICE_NOTE, ATTACHMENT, SETUP }

  public final int messageId;
  public final Kind kind;
  public final int received;
  public final int total;
  public final int requests;
  public final long firstSeen;

  /**
   * Only the Kind derived from the frame type is kept. Callers can't tell apart the different
   * frame types that all become SETUP.
   */
  public Arriving(int messageId, int frameType, int received, int total,
                  int requests, long firstSeen) {
    this.messageId = messageId;
    // Frame type 7 is a voice note, 9 an attachment and 1 a message; anything else is setup.
    this.kind = frameType == 7 ? Kind.VOICE_NOTE
        : frameType == 9 ? Kind.ATTACHMENT
        : frameType == 1 ? Kind.MESSAGE
        : Kind.SETUP;
    this.received = received;
    this.total = total;
    this.requests = requests;
    this.firstSeen = firstSeen;
  }
}
