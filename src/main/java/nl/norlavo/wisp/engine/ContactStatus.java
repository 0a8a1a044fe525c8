/*
 * Holds a fixed snapshot of where one conversation stands, which ChatView.of reads to choose a
 * single banner and a label. A chain of package-private constructors each fills one more field
 * with a default and hands on to the next, ending at the constructor that assigns every field. The
 * derived checks all hinge on isEncrypted: a streak or a timer proposal only counts in an
 * encrypted chat, and an unconfirmed other number only counts in one that isn't.
 */
package nl.norlavo.wisp.engine;

/** Where this conversation stands. */
public final class ContactStatus {

  /**
   * ChatView.of maps each state to a label; NOT_ENCRYPTED falls to its default branch, where an
   * unconfirmed other number shows OTHER_NUMBER instead.
   */
  public enum State { NOT_ENCRYPTED, WAITING_FOR_THEM, REQUEST_FROM_THEM, ENCRYPTED, NEEDS_RECONNECT }

  public final State state;
  public final boolean verified;
  public final boolean keyChanged;
  /** Messages in a row that arrived unencrypted. */
  public final int unencryptedStreak;
  /** Set only when the contact has another number; null otherwise. */
  public final OtherNumber otherNumber;

  /** Whether an in-person setup has been started. */
  public final boolean inPersonStarted;


  /**
   * When a setup request is showing, true turns the REQUEST banner into SET_UP_AGAIN.
   */
  public final boolean knownContact;
  public final boolean requestPending;
  /** A setup request that comes from a new identity. */
  public final boolean requestFromNewIdentity;
  /**
   * Passed on unchanged as ChatView.acceptOverSms.
   */
  public final boolean smsExchangeAllowed;
  public final String safetyNumber;
  /** The disappearing-message timer state of this chat. */
  public final Disappearing.Chat timer;

  ContactStatus(State state, boolean verified, boolean keyChanged, int unencryptedStreak,
                    String safetyNumber) {
    // No pending request, not from a new identity and not a known contact.
    this(state, verified, keyChanged, unencryptedStreak, false, false, false, safetyNumber);
  }

  ContactStatus(State state, boolean verified, boolean keyChanged, int unencryptedStreak,
                    boolean requestPending, boolean requestFromNewIdentity,
                  boolean knownContact, String safetyNumber) {
    // The SMS exchange defaults to allowed.
    this(state, verified, keyChanged, unencryptedStreak, requestPending, requestFromNewIdentity,
        knownContact, true, safetyNumber);
  }

  ContactStatus(State state, boolean verified, boolean keyChanged, int unencryptedStreak,
                    boolean requestPending, boolean requestFromNewIdentity,
                  boolean knownContact, boolean smsExchangeAllowed, String safetyNumber) {
    // No other number.
    this(state, verified, keyChanged, unencryptedStreak, requestPending, requestFromNewIdentity,
        knownContact, smsExchangeAllowed, safetyNumber, null);
  }

  ContactStatus(State state, boolean verified, boolean keyChanged, int unencryptedStreak,
                    boolean requestPending, boolean requestFromNewIdentity,
                  boolean knownContact, boolean smsExchangeAllowed, String safetyNumber, OtherNumber otherNumber) {
    // No in-person setup started.
    this(state, verified, keyChanged, unencryptedStreak, requestPending, requestFromNewIdentity,
        knownContact, smsExchangeAllowed, safetyNumber, otherNumber, false);
  }

  ContactStatus(State state, boolean verified, boolean keyChanged, int unencryptedStreak,
                    boolean requestPending, boolean requestFromNewIdentity,
                  boolean knownContact, boolean smsExchangeAllowed, String safetyNumber, OtherNumber otherNumber,
                    boolean inPersonStarted) {
    // Chat.NONE stands for no timer and no proposals, so timerRequest has a non-null timer to read
    // through this chain.
    this(state, verified, keyChanged, unencryptedStreak, requestPending, requestFromNewIdentity,
        knownContact, smsExchangeAllowed, safetyNumber, otherNumber, inPersonStarted,
        Disappearing.Chat.NONE);
  }

  ContactStatus(State state, boolean verified, boolean keyChanged, int unencryptedStreak,
                    boolean requestPending, boolean requestFromNewIdentity,
                  boolean knownContact, boolean smsExchangeAllowed, String safetyNumber, OtherNumber otherNumber,
                    boolean inPersonStarted, Disappearing.Chat timer) {
    this.timer = timer;
    this.inPersonStarted = inPersonStarted;
    this.otherNumber = otherNumber;
    this.smsExchangeAllowed = smsExchangeAllowed;
    this.knownContact = knownContact;
    this.requestPending = requestPending;
    this.requestFromNewIdentity = requestFromNewIdentity;
    this.unencryptedStreak = unencryptedStreak;
    this.state = state;
    this.verified = verified;
    this.keyChanged = keyChanged;
    this.safetyNumber = safetyNumber;
  }

  /** An encrypted chat with at least two unencrypted messages in a row. */
  public boolean unencryptedRun() {
    // Example: ENCRYPTED with a streak of 2 is a run; a streak of 1, or any streak while not
    // encrypted, is not.
    return isEncrypted() && unencryptedStreak >= 2;
  }

  public boolean isEncrypted() {
    return state == State.ENCRYPTED;
  }

  /** A proposal from them waiting on us. */
  public boolean timerRequest() {
    // Reads timer.theirs directly, so a caller of the full constructor must pass a non-null timer.
    return isEncrypted() && timer.theirs != null;
  }

  /** An other number that isn't confirmed, while the chat isn't encrypted. */
  public boolean unconfirmedOtherNumber() {
    // ChatView also requires otherNumber.state to be UNCONFIRMED before it shows the OTHER_NUMBER
    // banner.
    return otherNumber != null && !otherNumber.confirmed() && !isEncrypted();
  }

}
