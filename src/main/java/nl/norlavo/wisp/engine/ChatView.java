package nl.norlavo.wisp.engine;

import java.util.List;

/** The banner and label to show for a chat. */
public final class ChatView {

  /** The encryption state of the chat. */
  public enum Label {
    ENCRYPTED_VERIFIED,
    ENCRYPTED,
    WAITING,
    REQUEST,
    RECONNECT,
    NOT_ENCRYPTED,
    OTHER_NUMBER
  }

  /** The one banner at most. */
  public enum Banner {
    /** An automatic exchange waits for approval. */
    APPROVE_AUTOMATIC,
    /** An in-person setup has been started. */
    IN_PERSON,
    /** An unconfirmed other number. */
    OTHER_NUMBER,
    /** A timer proposal from them waits on us. */
    DISAPPEARING,
    /** Unencrypted messages in a row in an encrypted chat. */
    UNENCRYPTED_RUN,
    /** The contact's key changed. */
    KEY_CHANGED,
    /** Over the limit. */
    OVER_LIMIT,
    REQUEST,
    /** A setup request from a known contact. */
    SET_UP_AGAIN,
    /** A setup request from a new identity. */
    SET_UP_AGAIN_NEW_IDENTITY,
    /** Waiting for their confirmation. */
    WAITING,
    RECONNECT,
    NONE
  }

  public final Banner banner;
  public final Label label;
  /** The automatic exchange to approve; set only with APPROVE_AUTOMATIC. */
  public final PendingAutomatic automatic;
  /** Whether the per-contact SMS exchange is allowed. */
  public final boolean acceptOverSms;

  private ChatView(Banner banner, Label label, PendingAutomatic automatic,
                   boolean acceptOverSms) {
    this.acceptOverSms = acceptOverSms;
    this.banner = banner;
    this.label = label;
    this.automatic = automatic;
  }

  /** A setup request, pending or from them. */
  private static boolean request(ContactStatus status) {
    return status.requestPending || status.state == ContactStatus.State.REQUEST_FROM_THEM;
  }

  /**
   * Without the cap flag, OVER_LIMIT never shows.
   */
  public static ChatView of(ContactStatus status, List<PendingAutomatic> pendingAutomatic) {
    return of(status, pendingAutomatic, false);
  }

  /**
   * Only one banner can show, so the order is the priority. An approval
   * outranks everything.
   */
  public static ChatView of(ContactStatus status, List<PendingAutomatic> pendingAutomatic,
                                  boolean overCap) {
    Banner banner;
    PendingAutomatic pending = null;
    // Only the first pending exchange is offered for approval.
    if (pendingAutomatic != null && !pendingAutomatic.isEmpty()) {
      banner = Banner.APPROVE_AUTOMATIC;
      pending = pendingAutomatic.get(0);
    } else if (status.inPersonStarted) {
      banner = Banner.IN_PERSON;
    } else if (request(status) && status.requestFromNewIdentity) {
      banner = Banner.SET_UP_AGAIN_NEW_IDENTITY;
    } else if (request(status)) {
      // "Set up again" makes no sense with no setup to fall back on.
      banner = status.knownContact ? Banner.SET_UP_AGAIN : Banner.REQUEST;
    } else if (status.unconfirmedOtherNumber() && status.otherNumber.state == OtherNumber.State.UNCONFIRMED) {
      banner = Banner.OTHER_NUMBER;
    } else if (status.timerRequest()) {
      banner = Banner.DISAPPEARING;
    } else if (status.unencryptedRun()) {
      banner = Banner.UNENCRYPTED_RUN;
    } else if (status.keyChanged && status.isEncrypted()) {
      banner = Banner.KEY_CHANGED;
    } else if (overCap) {
      banner = Banner.OVER_LIMIT;
    } else if (status.state == ContactStatus.State.WAITING_FOR_THEM) {
      banner = Banner.WAITING;
    } else if (status.state == ContactStatus.State.NEEDS_RECONNECT) {
      banner = Banner.RECONNECT;
    } else {
      banner = Banner.NONE;
    }

    Label label;
    // The label follows the state alone, whatever banner was chosen.
    switch (status.state) {
      case ENCRYPTED:
        label = status.verified ? Label.ENCRYPTED_VERIFIED : Label.ENCRYPTED;
        break;
      case WAITING_FOR_THEM:
        label = Label.WAITING;
        break;
      case REQUEST_FROM_THEM:
        label = Label.REQUEST;
        break;
      case NEEDS_RECONNECT:
        label = Label.RECONNECT;
        break;
      default:
        // A chat that isn't encrypted is labelled by its unconfirmed other number when it has one.
        label = status.unconfirmedOtherNumber() ? Label.OTHER_NUMBER : Label.NOT_ENCRYPTED;
    }
    // The SMS exchange setting is passed through whatever banner or label applies.
    return new ChatView(banner, label, pending, status.smsExchangeAllowed);
  }
}
