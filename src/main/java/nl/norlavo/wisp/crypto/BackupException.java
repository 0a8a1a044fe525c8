package nl.norlavo.wisp.crypto;

/**
 * Why a backup could not be opened.
 */
public final class BackupException extends Exception {
  /**
   * Exceptions are Serializable.
   */
  private static final long serialVersionUID = 1L;

  public enum Reason {
    /** The data is not a backup file. */
    NOT_A_BACKUP,
    /** The backup uses a format version this app cannot read. */
    UNSUPPORTED_VERSION,
    /** The backup needs a YubiKey response, and none was given. */
    NEEDS_YUBIKEY,
    /** Wrong key, or the file is damaged or altered; the two cannot be told apart. */
    WRONG_KEY_OR_DAMAGED
  }

  public final Reason reason;

  /** The reason as a number from 1: 1 not a backup, 2 unsupported version, 3 needs a YubiKey, 4 wrong key or damaged. */
  public final int code;

  public BackupException(int code) {
    this(Reason.values()[code - 1]);
  }

  /**
   * Only this package creates these exceptions.
   */
  BackupException(Reason reason) {
    // The message is the reason's name.
    super(reason.name());
    this.reason = reason;
    this.code = reason.ordinal() + 1;
  }
}
