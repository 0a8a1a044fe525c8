package nl.norlavo.wisp.engine;

import java.util.Collections;
import java.util.List;

import nl.norlavo.wisp.crypto.IdentityKeys;

/**
 * Everything the engine needs from the app it runs inside: where to keep things, how to send a text, and
 * what to tell the user.
 */
public final class Platform {

    /** The SIM index used when none is known. */
    public static final int UNKNOWN_SIM = -1;

    /**
     * Package-visible so the engine reads them directly. The constructor checks none of them for
     * null.
     */
    final Policy policy;
    final EngineStore store;
    final MessageLog messages;
    final Radio radio;
    final Events events;
    final Identity identity;
    final Numbers numbers;
    final Scheduler scheduler;
    final Log log;
    final Clock clock;

    /**
     * Policy comes last here, unlike in the field list, so watch the argument order when adding a
     * host.
     */
    public Platform(EngineStore store, MessageLog messages, Radio radio, Events events, Identity identity,
            Numbers numbers, Scheduler scheduler, Log log, Clock clock, Policy policy) {
        this.policy = policy;
        this.store = store;
        this.messages = messages;
        this.radio = radio;
        this.events = events;
        this.identity = identity;
        this.numbers = numbers;
        this.scheduler = scheduler;
        this.log = log;
        this.clock = clock;
    }

    /** The user's settings that the engine consults. */
    public interface Policy {

        /** The allowed-numbers setting; {@code null} leaves everything allowed. */
        default String allowedNumbers() {
            // Null matches what NumberRules.pattern returns for no restriction.
            return null;
        }

        /** Whether setting up over SMS is allowed. */
        default boolean allowSmsExchange() {
            // Off unless the host overrides it.
            return false;
        }

        /** Whether short codes are blocked. */
        default boolean blockShortCodes() {
            return false;
        }

        /** Ask before each automatic text to a number. */
        boolean askBeforeAutomaticTexts();

        /** Whether texts are compressed. */
        default boolean compressTexts() {
            // Compression is on unless the host overrides it.
            return true;
        }
    }

    /** The app's own log. */
    public interface Log {
        void warn(String message, Throwable problem);

        void error(String message, Throwable problem);

        void info(String message);
    }

    /** Phone number handling that depends on the host. */
    public interface Numbers {

        /** Do {@code stored} and {@code heard} name the same line? */
        boolean same(String stored, String heard);

        /** A number as it is stored. */
        String normalize(String number);
    }

    /** Where the time comes from, so tests don't have to wait for it. */
    public interface Clock {
        long now();
    }

    /** Schedules the engine's background work. */
    public interface Scheduler {

        /** By default, timers are handled by scheduling maintenance. */
        default void scheduleTimers(long at) {
            // A host with a single background job gets timers run at the same moment as
            // maintenance.
            scheduleMaintenance(at);
        }

        void scheduleMaintenance(long at);
    }

    /** A position in a chat: the message's id, its date and whether it was outgoing. */
    public static final class Entry {
        public final long id;
        public final long date;
        public final boolean outgoing;

        public Entry(long id, long date, boolean outgoing) {
            this.id = id;
            this.date = date;
            this.outgoing = outgoing;
        }
    }

    /** The saved conversations. */
    public interface MessageLog {

        /** Stores a received encrypted message; returns its id. */
        long addEncryptedIncoming(String plainText, long provider);

        /** Stores a sent encrypted message; returns its id. */
        long addEncryptedOutgoing(String plainText);

        /** Stores an encrypted message that failed to send; returns its id. */
        long addFailedEncryptedOutgoing(String plainText);

        /** Marks a message as delivered locally. */
        default void deliveredLocally(long id) {
        }

        /** Records that a message arrived that couldn't be read. */
        void addUnreadableIncoming(String address, long provider);

        /** Takes a message out of the conversation. */
        default void delete(long id) {
        }

        /** A message's date. */
        default long dateOf(long id) {
            // Zero when the host keeps no dates, so callers can't tell that apart from a real zero
            // date.
            return 0;
        }

        /** Everything in a conversation. Empty when a host doesn't have one. */
        default List<Entry> chat(String address) {
            return Collections.emptyList();
        }
    }

    /** Sending texts. */
    public interface Radio {

        /** Which SIM the given address is used through (by index). */
        default int sim(String address) {
            // The same value as UNKNOWN_SIM, so hosts without SIM choice report an unknown SIM.
            return -1;
        }

        /** Use the given SIM for the address. */
        default void useSim(String address, int sim) {
        }

        /** Whether the address is reached while roaming. */
        default boolean roaming(String address) {
            return false;
        }

        /** Plain text to an address. */
        void sendPlain(String address, String plainText);

        /** Ordered transport frames for one outgoing message to an address. */
        void sendFrames(String address, List<String> frames, long provider, int sim, boolean multipart);
    }

    /** What the engine tells the app about. */
    public interface Events {

        default void messagesChanged() {
        }

        void messageReceived(String address, String plainText);

        void encryptionOn(String address);

        void encryptionRequested(String address);

        void contactVerified(String address);

        void inPersonCodeReceived(String address);

        /**
         * Ignored unless the host overrides it.
         */
        default void newerWisp(String address, int version) {
        }

        /** They're using a different version. */
        void otherVersion(String address);

        /** Automatic texts are waiting for a choice, and how many. */
        void automaticTextsWaiting(String address, int count);

        void sendFailed(String address, int reason);
    }

    /** The user's own identity. */
    public interface Identity {

        /** Whether there is an identity. */
        boolean exists();

        /** The identity's keys. */
        IdentityKeys load() throws Exception;
    }
}
