package nl.norlavo.wisp.secure;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.norlavo.wisp.drawing.Drawing;
import nl.norlavo.wisp.engine.Arriving;
import nl.norlavo.wisp.engine.ContactStatus;
import nl.norlavo.wisp.engine.ExchangeException;
import nl.norlavo.wisp.engine.LocalTransport;
import nl.norlavo.wisp.engine.NumberRules;
import nl.norlavo.wisp.engine.OtherNumber;
import nl.norlavo.wisp.engine.PendingAutomatic;
import nl.norlavo.wisp.engine.Platform;
import nl.norlavo.wisp.engine.Secret;
import nl.norlavo.wisp.engine.WispEngine;
import nl.norlavo.wisp.music.Song;
import nl.norlavo.wisp.voice.VoiceNote;

/**
 * Wisp's secure messaging. This is the one class the app talks to: it hands
 * each request to the shared engine and keeps Wisp's settings.
 */
public final class SecureMessaging {
    /**
     * One preferences file holds every Wisp setting. Renaming it or any key below leaves saved
     * choices behind and brings back the defaults.
     */
    private static final String SETTINGS = "wisp_settings";

    /**
     * Holds only static members, so it is never instantiated.
     */
    private SecureMessaging() {
    }

    /**
     * Listeners told when something may have changed, so presentation can
     * refresh whatever screen the user is looking at.
     */
    private static final List<Runnable> CHANGE_LISTENERS = new CopyOnWriteArrayList<>();

    /** Registers a listener to be called whenever {@link #fireChanged()} is called. */
    public static void addChangeListener(Runnable listener) {
        // Duplicates are kept, so a listener added twice is run twice per fire.
        CHANGE_LISTENERS.add(listener);
    }

    /** Removes a listener previously registered with {@link #addChangeListener}. */
    public static void removeChangeListener(Runnable listener) {
        // Removes only one occurrence; a listener added twice stays registered once.
        CHANGE_LISTENERS.remove(listener);
    }

    /** Notifies every registered listener that something may have changed. */
    public static void fireChanged() {
        // Iterates a snapshot, so a listener may add or remove listeners, including itself, while
        // this loop runs without a ConcurrentModificationException. Changes made during the loop
        // take effect on the next fire.
        for (Runnable listener : CHANGE_LISTENERS) {
            // Runs on the caller's thread. An exception thrown here propagates to the caller and
            // the remaining listeners are skipped.
            listener.run();
        }
    }

    /**
     * Volatile so a thread taking the unlocked fast path in engine(Context) sees a fully built
     * engine, never a partly constructed one.
     */
    private static volatile WispEngine engine;

    /** The single shared engine, created on first use. */
    static WispEngine engine(Context context) {
        // Read the field once into a local so the fast path costs a single volatile read. Once the
        // engine exists, no lock is taken.
        WispEngine ready = engine;
        if (ready != null) {
            return ready;
        }
        synchronized (SecureMessaging.class) {
            // Checked again under the lock because another thread may have created the engine
            // between the first check and taking the lock.
            if (engine == null) {
                // Only the first caller's context is used to build the engine. The contexts passed
                // on every later call are ignored for engine creation.
                engine = new WispEngine(AndroidPlatform.create(context), new SecureRandom());
            }
            return engine;
        }
    }

    /** What to show in this conversation's title. */
    public static ContactStatus status(Context context, String address) {
        return engine(context).status(address);
    }

    /** Sends a message to a number without a local transport. */
    public static boolean send(Context context, String number, String body) {
        return send(context, number, body, null);
    }

    /** Sends {@code body} to {@code number}, encrypted by Wisp when it should be. */
    public static boolean send(Context context, String number, String body,
            LocalTransport local) {
        // Read before sending: sending may turn a waiting conversation into
        // an encrypted one, but this text was written before that.
        boolean encrypt = status(context, number).isEncrypted();
        // The status read above is not refreshed after this call. It reflects the conversation as
        // it was when the text was written.
        boolean sent = engine(context).send(number, body, local);
        if (sent && encrypt) {
            // Only a text that was both sent and written into an encrypted conversation is passed
            // on; plain or failed sends are not.
            SecureGames.onText(context, number, body, true);
        }
        return sent;
    }

    /** Hands a locally delivered message to the engine. */
    public static boolean receiveLocal(Context context, String address, String body) {
        boolean accepted = engine(context).receiveLocal(address, body);
        // Listeners are notified whether or not the engine accepted the message.
        fireChanged();
        return accepted;
    }

    /**
     * Whether Wisp would put {@code number}'s next message straight out as
     * SMS, rather than holding it for a tap.
     */
    public static boolean maySend(Context context, String number) {
        return engine(context).maySend(number);
    }

    /**
     * Hands Wisp a received text. Returns true when it was Wisp's own, and
     * false when it is ordinary.
     */
    public static boolean handleIncoming(Context context, String number, String body, long smsId,
                                         int smsDb) {
        boolean handled = engine(context).handleIncoming(number, body, smsId, smsDb);
        // Listeners are told only when the text was Wisp's own. Ordinary texts leave the screen to
        // its usual refresh.
        if (handled) {
            fireChanged();
        }
        return handled;
    }

    /** Asks again about a request or confirmation that already came through. */
    public static void askAgain(Context context, String number) {
        engine(context).askAgain(number);
        fireChanged();
    }

    /** Stops whatever is waiting right now. See {@link WispEngine#stopWaiting}. */
    public static void stopWaiting(Context context, String number) {
        engine(context).stopWaiting(number);
        fireChanged();
    }

    /** What this conversation is expecting next, and when it started waiting. */
    public static List<Arriving> arriving(Context context, String number) {
        return engine(context).arriving(number);
    }

    /** Notes an unencrypted text received from {@code number}. */
    public static boolean noteUnencryptedIncoming(Context context, String number) {
        return engine(context).noteUnencryptedIncoming(number);
    }

    /**
     * Listeners are notified after the engine call.
     */
    public static void keepEncryption(Context context, String number) {
        engine(context).keepEncryption(number);
        fireChanged();
    }

    /** Wisp has asked before; this tells it what was decided. */
    public static void confirmOtherNumber(Context context, String number) {
        engine(context).confirmOtherNumber(number);
        fireChanged();
    }

    public static void declineOtherNumber(Context context, String number) {
        engine(context).declineOtherNumber(number);
        fireChanged();
    }

    public static void forgetOtherNumber(Context context, String number) {
        engine(context).forgetOtherNumber(number);
        fireChanged();
    }

    public static List<OtherNumber> otherNumbers(Context context, String number) {
        return engine(context).otherNumbers(number);
    }

    public static boolean proposeTimer(Context context, String number, long seconds) {
        // Listeners are notified even when nothing was sent, so a failed proposal still refreshes
        // the screen.
        boolean sent = engine(context).proposeTimer(number, seconds);
        fireChanged();
        return sent;
    }

    public static boolean acceptTimer(Context context, String number) {
        boolean sent = engine(context).acceptTimer(number);
        fireChanged();
        return sent;
    }

    public static void declineTimer(Context context, String number) {
        engine(context).declineTimer(number);
        fireChanged();
    }

    public static boolean withdrawTimer(Context context, String number) {
        boolean sent = engine(context).withdrawTimer(number);
        fireChanged();
        return sent;
    }

    /** Which of the visible rows have run out their timer. */
    public static Set<Long> expired(Context context, String number,
                                    List<Platform.Entry> visible) {
        return engine(context).expired(number, visible);
    }

    /** See {@link WispEngine#disappears}. */
    public static boolean disappears(Context context, String number, long smsId) {
        return engine(context).disappears(number, smsId);
    }

    /** Tells the engine these rows have been seen. */
    public static void read(Context context, String number, List<Platform.Entry> visible) {
        engine(context).read(number, visible);
    }

    public static int sweepTimers(Context context) {
        // Returns the engine's count without notifying listeners.
        return engine(context).sweepTimers();
    }

    /**
     * Listeners are notified after the engine's maintenance returns.
     */
    public static void maintenance(Context context) {
        engine(context).maintenance();
        fireChanged();
    }

    /** Begins the key exchange over SMS. */
    public static void startSmsExchange(Context context, String number) throws ExchangeException {
        engine(context).startSmsExchange(number);
    }

    /** Accepts an incoming Wisp request. */
    public static void acceptRequest(Context context, String number) throws ExchangeException {
        engine(context).acceptRequest(number);
    }

    public static void declineRequest(Context context, String number) {
        engine(context).declineRequest(number);
    }

    public static void cancelOutgoing(Context context, String number) {
        engine(context).cancelOutgoing(number);
    }

    public static void onFrameSendFailed(Context context, String number, int messageId, int partLast) {
        engine(context).onFrameSendFailed(number, messageId, partLast);
    }

    public static String qrCreateInit(Context context, String number) throws ExchangeException {
        return engine(context).qrCreateInit(number);
    }

    /** Answers a scanned init; returns the reply to show back. */
    public static String qrRespond(Context context, String number, String scannedInit)
            throws ExchangeException {
        return engine(context).qrRespond(number, scannedInit);
    }

    /** Finishes the exchange with the scanned reply. */
    public static void qrComplete(Context context, String number, String scannedReply)
            throws ExchangeException {
        engine(context).qrComplete(number, scannedReply);
    }

    /** The same exchange, carried by sound. */
    public static String soundRespond(Context context, String number, String scannedWords)
            throws ExchangeException {
        // The same engine call as qrRespond, with its extra flag set to false.
        return engine(context).qrRespond(number, scannedWords, false);
    }

    public static void soundComplete(Context context, String number, String scannedWords)
            throws ExchangeException {
        // The same engine call as qrComplete, with its extra flag set to false.
        engine(context).qrComplete(number, scannedWords, false);
    }

    /** Whether this phone sounds first; may be null. */
    public static Boolean soundGoesFirst(Context context, String number) {
        // Three states: true, false, or null when the engine has no answer for this number.
        return engine(context).soundGoesFirst(number);
    }

    /** Starts an in-person exchange. */
    public static void startInPerson(Context context, String number) throws ExchangeException {
        engine(context).startInPerson(number);
    }

    /** Sends the code again. */
    public static void resendCode(Context context, String number) throws ExchangeException {
        engine(context).resendCode(number);
    }

    /** Sends the code on the other person's SIM. */
    public static void sendCodeOnTheirSim(Context context, String number) throws ExchangeException {
        engine(context).sendCodeOnTheirSim(number);
    }

    /** Either side, mid-exchange: waiting for their code, or showing your own. */
    public static WispEngine.InPerson inPerson(Context context, String number) {
        return engine(context).inPerson(number);
    }

    /** The code an earlier chat's in-person exchange left for this address, if any. */
    public static String codeFromOtherChat(Context context, String number) {
        return engine(context).codeFromOtherChat(number);
    }

    /**
     * Whether Wisp asks before a reply it sent by itself reaches the carrier.
     * True by default.
     */
    public static boolean askBeforeAutomaticTexts(Context context) {
        // Going through the application context means every caller reads the same private file,
        // whatever context it holds.
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return prefs.getBoolean("ask_before_automatic", true);
    }

    public static void setAskBeforeAutomaticTexts(Context context, boolean on) {
        // apply() updates the in-memory copy at once, so a read right after sees the new value.
        // The write to disk happens in the background.
        context.getApplicationContext()
                .getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .edit().putBoolean("ask_before_automatic", on).apply();
    }

    public static boolean voiceNotes(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return prefs.getBoolean("voice_notes", true);
    }

    public static void setVoiceNotes(Context context, boolean on) {
        context.getApplicationContext().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .edit().putBoolean("voice_notes", on).apply();
        // Listeners are notified here. setVoiceMode and the other voice filter setters do not
        // notify them.
        fireChanged();
    }

    /** The voice note mode; 8 by default. */
    public static int voiceMode(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        // Callers receive 8 until a mode has been saved.
        return prefs.getInt("voice_mode", 8);
    }

    public static void setVoiceMode(Context context, int mode) {
        context.getApplicationContext()
                .getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .edit().putInt("voice_mode", mode).apply();
    }

    /** On by default. */
    public static boolean voiceHighPass(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return prefs.getBoolean("voice_highpass", true);
    }

    public static void setVoiceHighPass(Context context, boolean on) {
        context.getApplicationContext()
                .getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .edit().putBoolean("voice_highpass", on).apply();
    }

    public static boolean voiceTrim(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return prefs.getBoolean("voice_trim", true);
    }

    public static void setVoiceTrim(Context context, boolean on) {
        context.getApplicationContext()
                .getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .edit().putBoolean("voice_trim", on).apply();
    }

    public static boolean voiceNormalize(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return prefs.getBoolean("voice_normalize", true);
    }

    public static void setVoiceNormalize(Context context, boolean on) {
        context.getApplicationContext()
                .getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .edit().putBoolean("voice_normalize", on).apply();
    }

    /** On by default. */
    public static boolean voiceEq(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return prefs.getBoolean("voice_eq", true);
    }

    public static void setVoiceEq(Context context, boolean on) {
        context.getApplicationContext()
                .getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .edit().putBoolean("voice_eq", on).apply();
    }

    /** Sends an already-recorded, already-encoded voice note as an encrypted message. */
    public static boolean sendVoice(Context context, String number, VoiceNote note) {
        return engine(context).sendVoice(number, note);
    }

    /** Sends a hand-drawn image. */
    public static boolean sendDrawing(Context context, String number, Drawing drawing) {
        return engine(context).sendDrawing(number, drawing);
    }

    /** Sends a secret. */
    public static boolean sendSecret(Context context, String number, Secret secret) {
        return engine(context).sendSecret(number, secret);
    }

    /** Tells the engine a secret is gone. */
    public static void secretGone(Context context, long myId, String number) throws Exception {
        // Listeners are notified only after the engine returns without throwing.
        engine(context).secretGone(myId, number);
        fireChanged();
    }

    /** Sends a song choice. */
    public static boolean sendSong(Context context, String number, Song song) {
        return engine(context).sendSong(number, song);
    }

    /** A voice note Wisp received and kept, or null. */
    public static VoiceNote voice(Context context, long messageId) throws Exception {
        // A missing recording gives null without parsing. Exceptions from the store or from
        // parsing reach the caller.
        byte[] recorded = SecureStore.get(context).voice(messageId);
        return recorded == null ? null : VoiceNote.parse(recorded);
    }

    /**
     * Whether a reply to an unencrypted text may start the exchange over SMS
     * by itself. Off by default.
     */
    public static boolean allowSmsExchange(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return prefs.getBoolean("allow_sms_exchange", false);
    }

    public static void setAllowSmsExchange(Context context, boolean on) {
        context.getApplicationContext().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .edit().putBoolean("allow_sms_exchange", on).apply();
        fireChanged();
    }

    /** Whether texts are compressed before being sent. On by default. */
    public static boolean compressTexts(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return prefs.getBoolean("compress_texts", true);
    }

    public static void setCompressTexts(Context context, boolean on) {
        context.getApplicationContext().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .edit().putBoolean("compress_texts", on).apply();
        fireChanged();
    }

    /** Whether to show how many characters are left in a draft. Off by default. */
    public static boolean showCharsLeft(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return prefs.getBoolean("show_chars_left", false);
    }

    public static void setShowCharsLeft(Context context, boolean on) {
        context.getApplicationContext().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .edit().putBoolean("show_chars_left", on).apply();
        fireChanged();
    }

    /** Whether short code senders are refused. Off by default. */
    public static boolean blockShortCodes(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return prefs.getBoolean("block_short_codes", false);
    }

    public static void setBlockShortCodes(Context context, boolean on) {
        context.getApplicationContext().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .edit().putBoolean("block_short_codes", on).apply();
        fireChanged();
    }

    /** Which numbers are allowed to send messages; "all" by default. */
    public static String numbersRule(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .getString("numbers_rule", "all");
    }

    /** The custom allow pattern; empty by default. */
    public static String numbersCustom(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .getString("numbers_custom", "");
    }

    /** Saves the number-allowing rule and its custom pattern. */
    public static void setNumbersRule(Context context, String rule, String custom) {
        context.getApplicationContext().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .edit().putString("numbers_rule", rule)
                .putString("numbers_custom", custom == null ? "" : custom).apply();
    }

    /** The pattern that currently allows numbers, built from the saved rule. */
    public static String allowedNumbersPattern(Context context) {
        // Rebuilt from both saved settings on every call, so a change through setNumbersRule
        // applies on the next call.
        return NumberRules.pattern(numbersRule(context), numbersCustom(context));
    }

    /** Messages Wisp is keeping back rather than sending itself. */
    public static List<PendingAutomatic> pendingAutomatic(Context context, String number) {
        return engine(context).pendingAutomatic(number);
    }

    /** The person agreed to this one text. */
    public static void approveAutomatic(Context context, long id) {
        // Listeners are not notified here.
        engine(context).approveAutomatic(id);
    }

    /** The person refused this one text. */
    public static void denyAutomatic(Context context, long id) {
        engine(context).denyAutomatic(id);
    }

    /** Records that {@code fingerprint} was checked for this number. */
    public static boolean markVerified(Context context, String number, String fingerprint) {
        return engine(context).markVerified(number, fingerprint);
    }

    /** Forgets everything about this number. */
    public static void reset(Context context, String number) {
        engine(context).reset(number);
    }

}
