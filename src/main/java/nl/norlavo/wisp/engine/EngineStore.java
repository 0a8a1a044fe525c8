package nl.norlavo.wisp.engine;

import java.util.List;
import java.util.Set;

import nl.norlavo.wisp.crypto.Frames;
import nl.norlavo.wisp.crypto.Session;

/** Storage the engine reads and writes. */
public interface EngineStore {

  int INCOMING = 1;
  int OUTGOING = 0;
  int OUTGOING_AT_QR = 2;
  int STOPPED = 1000000;

  /** A sent frame to send again, and how often. */
  final class Resend {
    public final String sms;
    public final int count;

    public Resend(String sms, int count) {
      this.sms = sms;
      this.count = count;
    }
  }

  Session session(String address) throws Exception;
  void putSession(String address, Session session) throws Exception;
  void deleteSession(String address);
  boolean hasSession(String address);

  /** Stored handshake bytes, one per contact and handshake type. */
  void putHandshake(String address, int handshakeType, byte[] data) throws Exception;
  byte[] handshake(String address, int handshakeType) throws Exception;
  boolean hasHandshake(String address, int handshakeType);
  void deleteHandshake(String address, int handshakeType);
  boolean hasAnyOutgoingHandshake();

  /** Frames already decrypted, so a repeat can be recognised. */
  void rememberDecrypted(byte[] framed, long at);
  boolean wasDecrypted(byte[] framed);

  StoredContact contact(String address);

  void putContact(String address, byte[] theirIdentityKey,
      boolean oursRequestFromTheirs, boolean safetyChangedUnverified,
      boolean knownContact);
  void deleteContact(String address);
  void stopWaiting(String address);
  void setVerified(String address);

  /** Their most recent messages in a row that didn't arrive encrypted. */
  int plainStreak(String address);
  void setPlainStreak(String address, int streak);

  int sentPiecesSince(String address, long since);

  void recordAutomatic(String address, String kind, int count);
  int automaticSince(String address, String kind, long since);

  List<Partial> waiting(String address);

  /** How much of one message has arrived. */
  int[] partialShape(String address, int messageId);

  List<Partial> partialsNeedingResend(long now, long quietMs, int maxAsks);

  int availableForResend(String address, int messageId, List<Integer> pieces);
  List<Resend> sentFramesForResend(String address,
      int messageId, List<Integer> pieces, int limit);

  void saveSentFrames(String address, int messageId, List<String> sms);

  /** @return the whole message once all its pieces are in, otherwise null. */
  byte[] addChunk(String address, Frames.Frame chunk);

  void prune(long keepRepliesSince, long keepMessagesSince);

  String latestIncomingCode(long since);

  byte[] code(String address, int kind, int generation, long now);
  byte[] code(String address, int kind, long now);
  void putCode(String address, int kind, int generation,
      byte[] copy, long now);
  /** This contact's other number, or null. */
  OtherNumber otherNumber(String address);
  List<OtherNumber> otherNumbers(String address);
  void putOtherNumber(String address, String number,
      OtherNumber.State state, long now);
  void deleteOtherNumber(String address);
  void deleteCode(String address, int kind);
  void setCodeSim(String address, int kind, int sim);
  Integer codeSim(String address, int kind, long now);
  void markResendRequested(String address, int kind);

  /** Queues an automatic frame waiting for approval, returning its id. */
  long queueAutomatic(String address, String kind, byte[] frame, int sim);
  PendingAutomatic takeAutomatic(long id);
  /**
   * ChatView offers only the first entry of the list it is given.
   */
  List<PendingAutomatic> pendingAutomatic();

  void putTimerProposal(String address, int requestId,
                        Disappearing.Proposal proposal);

  List<Disappearing.Proposal> timerProposals(String address, int state);

  /** Timer changes, appended in the order received. */
  void addTimerChange(String address, long sentAt, long seconds);
  /**
   * Each entry is {sentAt, seconds} in the order added. Disappearing.secondsAt stops at the first
   * entry after the moment, so the order matters.
   */
  List<long[]> timerChanges(String address);

  /** Epoch milliseconds, or {@link Disappearing#EXEMPT}. */
  void putTimerMark(long attachmentId, long sentAt, long expiresAt);
  Long timerMark(long attachmentId, long sentAt);
  void deleteTimerMark(long attachmentId);

  Set<String> timerChats();

  /** Messages of this contact whose pieces are still arriving. */
  List<Arriving> arriving(String address);

  /** Messages kept until a newer version can show them. */
  void keepForNewer(long messageId);
  List<Long> keptForNewer();
  void doneWithNewer(long messageId);

  byte[] voice(long messageId) throws Exception;
  void putVoice(long messageId, byte[] wav) throws Exception;
  byte[] attachment(long messageId) throws Exception;
  void putAttachment(long messageId, byte[] serialised) throws Exception;
  void putBody(long messageId, String encrypted) throws Exception;

  Set<String> knownAddresses();
  List<StoredContact> allContacts();

  /** Runs the work in one transaction: either all of it happens or none. */
  <T, X extends Exception> T transaction(Work<T, X> work) throws X;

  /**
   * The work can throw one checked exception type X, which transaction passes on to its caller.
   */
  interface Work<T, X extends Exception> { T run() throws X; }

}
