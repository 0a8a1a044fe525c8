package nl.norlavo.wisp.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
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
import java.util.concurrent.Future;

import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.sms.SmsDeliverReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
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

        @RealObject
        SmsManager manager;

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

        /** Robolectric's SmsManager has no telephony service to split a text; the framework's own rule does it. */
        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            return SmsMessage.fragmentText(text);
        }

        /** Records {to, text, subscription of the SIM it goes out on}. */
        private void record(String to, String text, PendingIntent receipt) {
            int sim = ReflectionHelpers.getField(manager, "mSubId");
            synchronized (Recorder.class) {
                SENT.add(new String[]{to, text, String.valueOf(sim)});
                RECEIPTS.add(receipt);
            }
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
        settle();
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

    /** Waits until the texts handed over so far are handled by the app's delivery worker. */
    static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Future<?> done = SmsDeliverReceiver.deliveryExecutor.submit(() -> { });
        Host.until(done::isDone);
    }

}
