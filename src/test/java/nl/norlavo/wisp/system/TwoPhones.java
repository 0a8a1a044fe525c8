package nl.norlavo.wisp.system;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.android.providers.keystore.AndroidKeyStoreProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

import app.core.WispUtils;
import app.math.BackupKeyStore;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.sms.SmsDeliverReceiver;

import org.robolectric.shadows.ShadowLooper;

/**
 * Two phones with the app, taking turns in one test: the app's files and the device keystore's
 * keys of the phone not in use are kept aside, and a switch starts the app as a new process on the
 * other phone's files. What one phone sends (see Radio) reaches the other as SMS_DELIVER.
 */
final class TwoPhones {
    private final Path aside;
    private final Map<String, Map<String, Object>> keys = new HashMap<>();
    private String current;
    Application app;

    TwoPhones(String first) throws Exception {
        aside = Files.createTempDirectory("phones");
        current = first;
        app = Host.start();
        Radio.take();
    }

    /** The phone with this number, as its user has it: the default SMS app, with an identity that sets up over SMS. */
    Application be(String number) throws Exception {
        if (!number.equals(current)) {
            Class.forName("android.app.QueuedWork").getMethod("waitToFinish").invoke(null);
            Method open = SQLiteDatabase.class.getDeclaredMethod("getActiveDatabases");
            open.setAccessible(true);
            for (Object db : (List<?>) open.invoke(null)) {
                ((SQLiteDatabase) db).close();
            }
            Field prefs = Class.forName("android.app.ContextImpl").getDeclaredField("sSharedPrefsCache");
            prefs.setAccessible(true);
            prefs.set(null, null);
            move(app.getDataDir(), aside.resolve(current).toFile());
            move(aside.resolve(number).toFile(), app.getDataDir());
            Field field = AndroidKeyStoreProvider.class.getDeclaredField("KEYS");
            field.setAccessible(true);
            @SuppressWarnings("unchecked") Map<String, Object> store = (Map<String, Object>) field.get(null);
            keys.put(current, new HashMap<>(store));
            store.clear();
            store.putAll(keys.getOrDefault(number, Map.of()));
            current = number;
            app = Host.start();
        }
        SmsRole.hold(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return withIdentity(app, number);
    }

    /** The phone gets an identity of its own, if it has none, and allows setting up over SMS. */
    static Application withIdentity(Application app, String number) throws Exception {
        if (!BackupKeyStore.hasIdentity(app)) {
            byte[] entropy = MessageDigest.getInstance("SHA-256").digest(number.getBytes(StandardCharsets.UTF_8));
            BackupKeyStore.storeWords(app, WispUtils.getBip39Instance().toMnemonic(entropy));
            app.getSharedPreferences("wisp_settings", 0).edit().putBoolean("allow_sms_exchange", true).commit();
        }
        return app;
    }

    /** Hands the texts sent so far to the other phone, but those whose index is lost on the way. */
    Application relay(String from, String to, IntPredicate lost) throws Exception {
        List<String[]> sent = Radio.take();
        be(to);
        for (int i = 0; i < sent.size(); i++) {
            if (!lost.test(i)) {
                app.sendBroadcast(Pdus.deliverLong(app, from, sent.get(i)[1]));
            }
        }
        // The texts are handled one after another on the receiver's worker.
        ShadowLooper.idleMainLooper();
        SmsDeliverReceiver.deliveryExecutor.submit(() -> { }).get();
        return app;
    }

    Application relay(String from, String to) throws Exception {
        return relay(from, to, i -> false);
    }

    private static void move(File from, File to) throws Exception {
        from.mkdirs();
        to.mkdirs();
        for (File file : from.listFiles()) {
            Files.move(file.toPath(), to.toPath().resolve(file.getName()));
        }
    }
}
