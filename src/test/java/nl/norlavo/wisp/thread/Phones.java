package nl.norlavo.wisp.thread;

import android.app.Application;
import android.app.PendingIntent;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.android.providers.keystore.AndroidKeyStoreProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.features.SmsFacade;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.host.SmsDelivery;
import nl.norlavo.wisp.host.SmsRole;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Two phones in one Robolectric test: the app's data folder and the keystore keys of the phone not
 * in use are kept aside, and switching starts the app again as a new process on the other phone's
 * files. Texts that one phone sends are recorded (Robolectric keeps only the last) and handed to
 * the other as the OS would, as SMS_DELIVER broadcasts.
 */
final class Phones {
    /** Every text the app hands to SmsManager, in order. */
    @Implements(SmsManager.class)
    public static class Recorder extends ShadowSmsManager {
        static final List<String[]> SENT = new ArrayList<>();
        static final List<PendingIntent> RECEIPTS = new ArrayList<>();

        @Implementation
        @Override
        protected void sendTextMessage(String to, String sc, String text, PendingIntent sent, PendingIntent delivered) {
            super.sendTextMessage(to, sc, text, sent, delivered);
            record(to, text, sent);
        }

        @Implementation
        @Override
        protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts,
                ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
            super.sendMultipartTextMessage(to, sc, parts, sent, delivered);
            record(to, String.join("", parts), sent == null || sent.isEmpty() ? null : sent.get(0));
        }

        /** As the phone splits a long text into SMS parts (Robolectric has no SMS service to ask). */
        @Implementation
        protected ArrayList<String> divideMessage(String text) throws Exception {
            @SuppressWarnings("unchecked") ArrayList<String> parts = (ArrayList<String>) SmsMessage.class
                    .getMethod("fragmentText", String.class).invoke(null, text);
            return parts;
        }

        private static synchronized void record(String to, String text, PendingIntent receipt) {
            SENT.add(new String[]{to, text});
            RECEIPTS.add(receipt);
        }
    }

    private final Path aside;
    private final Map<String, Map<String, Object>> keys = new ConcurrentHashMap<>();
    private String current;

    Phones(Path aside, String first) {
        this.aside = aside;
        this.current = first;
    }

    /** The texts sent since the last call, as {to, body}. */
    static List<String[]> takeSent() {
        synchronized (Recorder.class) {
            List<String[]> sent = new ArrayList<>(Recorder.SENT);
            Recorder.SENT.clear();
            return sent;
        }
    }

    /** The radio reports every text handed to it so far as sent, as the OS does with their sent intents. */
    static void radioSent(Application app) throws Exception {
        List<PendingIntent> receipts;
        synchronized (Recorder.class) {
            receipts = new ArrayList<>(Recorder.RECEIPTS);
            Recorder.RECEIPTS.clear();
        }
        for (PendingIntent receipt : receipts) {
            if (receipt != null) {
                receipt.send(app, android.app.Activity.RESULT_OK, null);
            }
        }
        Host.until(() -> true);
    }

    /** Switches to the phone named so; the app starts again as a new process with its files. */
    Application use(Application app, String phone) throws Exception {
        if (phone.equals(current)) {
            return app;
        }
        synchronized (Recorder.class) {
            Recorder.RECEIPTS.clear();
        }
        // The app's shared workers finish what this phone gave them before its files move.
        Screens.drain();
        Class<?> queuedWork = Class.forName("android.app.QueuedWork");
        queuedWork.getMethod("waitToFinish").invoke(null);
        Method active = SQLiteDatabase.class.getDeclaredMethod("getActiveDatabases");
        active.setAccessible(true);
        for (Object db : (List<?>) active.invoke(null)) {
            ((SQLiteDatabase) db).close();
        }
        Field prefs = Class.forName("android.app.ContextImpl").getDeclaredField("sSharedPrefsCache");
        prefs.setAccessible(true);
        prefs.set(null, null);
        move(app.getDataDir().toPath(), aside.resolve(current));
        move(aside.resolve(phone), app.getDataDir().toPath());
        Field field = AndroidKeyStoreProvider.class.getDeclaredField("KEYS");
        field.setAccessible(true);
        @SuppressWarnings("unchecked") Map<String, Object> store = (Map<String, Object>) field.get(null);
        keys.put(current, new ConcurrentHashMap<>(store));
        store.clear();
        store.putAll(keys.getOrDefault(phone, Map.of()));
        current = phone;
        Application started = Host.start();
        fresh(started);
        return started;
    }

    private static void move(Path from, Path to) throws Exception {
        Files.createDirectories(from);
        Files.createDirectories(to);
        File[] files = from.toFile().listFiles();
        for (File file : files) {
            Files.move(file.toPath(), to.resolve(file.getName()));
        }
    }

    /** Hands every text sent to {@code to} to the app as from {@code from}, and waits until it has handled them. */
    static List<String> deliverAll(Application app, List<String[]> sent, String from, String to) throws Exception {
        List<String> bodies = new ArrayList<>();
        for (String[] text : sent) {
            if (text[0].equals(to)) {
                bodies.add(text[1]);
                SmsDelivery.deliver(app, from, text[1]);
            }
        }
        settle();
        return bodies;
    }

    /** Waits until the app has handled every text handed to it so far. */
    static void settle() {
        Host.until(() -> true);
        java.util.concurrent.Future<?> done = nl.norlavo.wisp.sms.SmsDeliverReceiver.deliveryExecutor.submit(() -> { });
        Host.until(done::isDone);
    }

    static final String ME = "+31611111111";
    static final String PEER = "+31622222222";
    /** The peer's second SIM. */
    static final String PEER2 = "+31633333333";

    /**
     * Me and the peer, each with an identity and the SMS role, with encryption set up between them
     * over SMS: the peer asks, I accept, the peer takes my answer. The app runs as me afterwards.
     */
    static Phones paired(Application app) throws Exception {
        Phones phones = asked(app);
        SmsFacade.getStore(app).acceptSetup(PEER, false);
        phones.to(app, "peer");
        deliverAll(app, takeSent(), ME, PEER);
        phones.to(app, "me");
        deliverAll(app, takeSent(), PEER, ME);
        return phones;
    }

    /** The peer has asked me over SMS to set up encryption; the app runs as me, who has not answered. */
    static Phones asked(Application app) throws Exception {
        fresh(app);
        Phones phones = new Phones(Files.createTempDirectory("phones"), "peer");
        SmsRole.hold(app);
        identity(app, 2);
        SmsFacade.startSmsExchange(app, ME);
        phones.to(app, "me");
        identity(app, 1);
        deliverAll(app, takeSent(), PEER, ME);
        return phones;
    }

    /** The peer sends me an encrypted text, which I receive; the app runs as me afterwards. */
    void peerSays(Application app, String text) throws Exception {
        peerSays(app, PEER, text);
    }

    /** As peerSays, the texts going out on the peer's SIM of that number. */
    void peerSays(Application app, String from, String text) throws Exception {
        to(app, "peer");
        SmsFacade.deliverMessage(app, ME, text, null);
        List<String[]> sent = takeSent();
        to(app, "me");
        deliverAll(app, sent, from, ME);
    }

    /**
     * Screens left open, and the applications of earlier tests, no longer hear this phone's
     * changes (each test's application adds its own listener to the same static list).
     */
    static void fresh(Application app) {
        SmsFacade.listeners.clear();
    }

    /** Switches phones and gives the app its role again, as it holds it on each phone. */
    void to(Application app, String phone) throws Exception {
        use(app, phone);
        SmsRole.hold(app);
    }

    /** A phone with an identity of its own, on which setting up over SMS is allowed. */
    static void identity(Application app, int seedByte) throws Exception {
        byte[] seed = new byte[32];
        java.util.Arrays.fill(seed, (byte) seedByte);
        nl.norlavo.wisp.crypto.IdentityStore.storeSeed(app, seed);
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("allow_sms_exchange", true).commit();
    }

}
