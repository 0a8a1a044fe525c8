package nl.norlavo.wisp.engine;

public final class ExchangeException extends Exception {
  private static final long serialVersionUID = 1L;

  public final Reason reason;

  public ExchangeException(Reason reason) {
    // The message is the reason's name, for example "WRONG_CODE".
    super(reason.name());
    this.reason = reason;
  }

  public ExchangeException(Reason reason, Throwable cause) {
    super(reason.name(), cause);
    this.reason = reason;
  }

  /** Why an exchange failed. */
  public enum Reason {
    /** We have no identity of our own yet. */
    NO_IDENTITY,
    /** The code isn't one of ours. */
    NOT_A_WISP_CODE,
    /** Arrived at the wrong step of the exchange. */
    WRONG_STEP,
    /** A confirmation that no code of ours is out for. */
    NO_PENDING,
    /** The code's content fails its check. */
    INVALID,
    /** We scanned our own code. */
    OWN_CODE,
    /** The address isn't a phone number. */
    NOT_A_PHONE_NUMBER,
    /** The number isn't allowed. */
    NOT_ALLOWED_NUMBER,
    /** There is no code yet. */
    NO_CODE_YET,
    /** The code arrived but isn't the one we're holding. */
    WRONG_CODE,
    /** From another version. */
    OTHER_VERSION,
    TOO_SOON,
    SMS_EXCHANGE_OFF
  }
}
