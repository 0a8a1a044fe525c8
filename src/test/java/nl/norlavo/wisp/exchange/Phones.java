package nl.norlavo.wisp.exchange;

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

import nl.norlavo.wisp.host.Host;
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
            Recorder.RECEIPTS.clear();
            return sent;
        }
    }

    /** Switches to the phone named so; the app starts again as a new process with its files. */
    Application use(Application app, String phone) throws Exception {
        if (phone.equals(current)) {
            return app;
        }
        // The app's start-up work on this phone ends before its files go aside.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("fill-dates")) thread.join(10_000);
        }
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
        return Host.start();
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


    /** Switches phones and gives the app its role again, as it holds it on each phone. */
    void to(Application app, String phone) throws Exception {
        use(app, phone);
        SmsRole.hold(app);
    }

    static final String ME = "+31611111111";
    static final String PEER = "+31622222222";

    /** Me and the peer, each with an identity and the SMS role; the app runs as me. */
    static Phones two(Application app) throws Exception {
        Phones phones = new Phones(Files.createTempDirectory("phones"), "peer");
        SmsRole.hold(app);
        identity(app, 2);
        phones.to(app, "me");
        identity(app, 1);
        return phones;
    }

    /** A phone with an identity of its own. */
    static void identity(Application app, int seedByte) throws Exception {
        byte[] seed = new byte[32];
        java.util.Arrays.fill(seed, (byte) seedByte);
        nl.norlavo.wisp.crypto.IdentityStore.storeSeed(app, seed);
    }

}
