package nl.norlavo.wisp.media;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.android.providers.keystore.AndroidKeyStoreProvider;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.features.SmsFacade;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.SmsDelivery;
import nl.norlavo.wisp.host.SmsRole;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Two phones with the app, taking turns in one test while their users set them up: the app's
 * files and the device keystore's keys of the phone not in hand are kept aside, and a switch starts
 * the app as a new process on the other phone's files. Texts one phone sends are recorded and
 * handed to the other as SMS_DELIVER. A phone's files can then be handed to a process of its own
 * (see Beside), which takes them as its phone's.
 */
final class Phones {
    static final String ME = "+31611111111";
    static final String PEER = "+31622222222";

    /** Every text the app hands to SmsManager, in order. */
    @Implements(SmsManager.class)
    public static class Recorder extends ShadowSmsManager {
        static final List<String[]> SENT = new ArrayList<>();

        @Implementation
        @Override
        protected void sendTextMessage(String to, String sc, String text, PendingIntent sent, PendingIntent delivered) {
            super.sendTextMessage(to, sc, text, sent, delivered);
            record(to, text);
        }

        @Implementation
        @Override
        protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts,
                ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
            super.sendMultipartTextMessage(to, sc, parts, sent, delivered);
            record(to, String.join("", parts));
        }

        /** As the phone splits a long text into SMS parts (Robolectric has no SMS service to ask). */
        @Implementation
        protected ArrayList<String> divideMessage(String text) throws Exception {
            @SuppressWarnings("unchecked") ArrayList<String> parts = (ArrayList<String>) SmsMessage.class
                    .getMethod("fragmentText", String.class).invoke(null, text);
            return parts;
        }

        private static synchronized void record(String to, String text) {
            SENT.add(new String[] {to, text});
        }
    }

    private final Path aside;
    private final Map<String, Map<String, Object>> keys = new HashMap<>();
    private String current;

    private Phones(Path aside, String first) {
        this.aside = aside;
        this.current = first;
    }

    /** Me and the peer, each the default SMS app with an identity of its own; the app runs as me. */
    static Phones two(Application app) throws Exception {
        Phones phones = new Phones(Files.createTempDirectory("phones"), "peer");
        phones.to(app, "peer");
        identity(app, 2);
        phones.to(app, "me");
        identity(app, 1);
        return phones;
    }

    /** As two, with encryption set up between them over SMS: the peer asks, I accept, the peer takes my answer. */
    static Phones paired(Application app) throws Exception {
        Phones phones = two(app);
        phones.to(app, "peer");
        SmsFacade.startSmsExchange(app, ME);
        phones.to(app, "me");
        deliverAll(app, takeSent(), PEER);
        SmsFacade.getStore(app).acceptSetup(PEER, false);
        phones.to(app, "peer");
        deliverAll(app, takeSent(), ME);
        phones.to(app, "me");
        deliverAll(app, takeSent(), PEER);
        return phones;
    }

    /** Switches to the phone named so, as its user holds it: the app starts as a new process on its files. */
    void to(Application app, String phone) throws Exception {
        if (!phone.equals(current)) {
            putAside(app);
            move(app.getDataDir().toPath(), aside.resolve(current));
            move(aside.resolve(phone), app.getDataDir().toPath());
            Map<String, Object> store = keystore();
            keys.put(current, new HashMap<>(store));
            store.clear();
            store.putAll(keys.getOrDefault(phone, Map.of()));
            current = phone;
            Host.start();
        }
        SmsRole.hold(app);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** The files of a phone not in hand, its keystore's keys beside them, for a process of its own. */
    Path files(String phone) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(aside.resolve(phone + ".keys")))) {
            out.writeObject(new HashMap<>(keys.get(phone)));
        }
        return aside.resolve(phone);
    }

    /** This process is the phone whose files these are (see files): the app starts on them. */
    @SuppressWarnings("unchecked")
    static void arrive(Application app, Path files) throws Exception {
        putAside(app);
        try (var old = Files.walk(app.getDataDir().toPath())) {
            old.sorted(java.util.Comparator.reverseOrder()).filter(p -> !p.equals(app.getDataDir().toPath()))
                    .forEach(p -> p.toFile().delete());
        }
        move(files, app.getDataDir().toPath());
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(files.resolveSibling(files.getFileName() + ".keys")))) {
            keystore().putAll((Map<String, Object>) in.readObject());
        }
        Host.start();
        SmsRole.hold(app);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** The app's work on this phone's files ends and nothing of them stays open. */
    private static void putAside(Application app) throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("fill-dates")) {
                thread.join(10_000);
            }
        }
        settle();
        Class.forName("android.app.QueuedWork").getMethod("waitToFinish").invoke(null);
        Method active = SQLiteDatabase.class.getDeclaredMethod("getActiveDatabases");
        active.setAccessible(true);
        for (Object db : (List<?>) active.invoke(null)) {
            ((SQLiteDatabase) db).close();
        }
        Field prefs = Class.forName("android.app.ContextImpl").getDeclaredField("sSharedPrefsCache");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> keystore() throws Exception {
        Field field = AndroidKeyStoreProvider.class.getDeclaredField("KEYS");
        field.setAccessible(true);
        return (Map<String, Object>) field.get(null);
    }

    private static void move(Path from, Path to) throws Exception {
        Files.createDirectories(from);
        Files.createDirectories(to);
        for (File file : from.toFile().listFiles()) {
            Files.move(file.toPath(), to.resolve(file.getName()));
        }
    }

    /** A phone with an identity of its own, on which setting up over SMS is allowed. */
    static void identity(Application app, int seedByte) throws Exception {
        byte[] seed = new byte[32];
        java.util.Arrays.fill(seed, (byte) seedByte);
        nl.norlavo.wisp.crypto.IdentityStore.storeSeed(app, seed);
        app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("allow_sms_exchange", true).commit();
    }

    /** The texts sent since the last call, as {to, body}. */
    static List<String[]> takeSent() {
        synchronized (Recorder.class) {
            List<String[]> sent = new ArrayList<>(Recorder.SENT);
            Recorder.SENT.clear();
            return sent;
        }
    }

    /** The texts sent that the other phone sent to this one reach it, from that phone's number. */
    static void deliverAll(Application app, List<String[]> sent, String from) {
        String to = from.equals(ME) ? PEER : ME;
        for (String[] text : sent) {
            if (text[0].equals(to)) {
                SmsDelivery.deliver(app, from, text[1]);
            }
        }
        settle();
    }

    /** Waits until the app has handled what it was handed so far. */
    static void settle() {
        Host.until(() -> true);
        for (java.util.concurrent.ExecutorService shared : new java.util.concurrent.ExecutorService[] {
                nl.norlavo.wisp.sms.SmsDeliverReceiver.deliveryExecutor, app.features.ChatUtils.executor}) {
            java.util.concurrent.Future<?> done = shared.submit(() -> { });
            Host.until(done::isDone);
        }
    }

}
