// Stand-in for com.yubico.yubikit.android.YubiKitManager (yubikit android, served only as an
// AAR): starts and stops NFC discovery of YubiKeys for an activity. Discovery needs the phone's
// NFC to be present and on (NfcAdapter). The key is the host's: setKey programs a slot of the key
// held to the phone, which every running discovery then finds, as a tap would; removeKey takes
// it away.
package com.yubico.yubikit.android;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;

import com.yubico.yubikit.android.transport.nfc.NfcConfiguration;
import com.yubico.yubikit.android.transport.nfc.NfcNotAvailable;
import com.yubico.yubikit.android.transport.nfc.NfcYubiKeyDevice;
import com.yubico.yubikit.core.util.Callback;
import com.yubico.yubikit.yubiotp.Slot;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class YubiKitManager {
    /** The running discoveries, by activity. */
    private static final Map<Activity, Callback<? super NfcYubiKeyDevice>> DISCOVERIES =
            new LinkedHashMap<>();
    private static final Executor DISPATCH = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "yubikit-discovery");
        thread.setDaemon(true);
        return thread;
    });
    /** The secrets of the key in the field, or null when there is none. */
    private static Map<Slot, byte[]> key;

    private final Context context;

    public YubiKitManager(Context context) {
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    public void startNfcDiscovery(NfcConfiguration configuration, Activity activity,
            Callback<? super NfcYubiKeyDevice> listener) throws NfcNotAvailable {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null) {
            throw new NfcNotAvailable("NFC unavailable on this device", false);
        }
        if (!adapter.isEnabled()) {
            throw new NfcNotAvailable("NFC is disabled", true);
        }
        synchronized (YubiKitManager.class) {
            DISCOVERIES.put(activity, listener);
            if (key != null) {
                tap(key, listener);
            }
        }
    }

    public void stopNfcDiscovery(Activity activity) {
        synchronized (YubiKitManager.class) {
            DISCOVERIES.remove(activity);
        }
    }

    /**
     * Host hook: programs a slot of the key held to the phone with an HMAC-SHA1 secret (null
     * clears the slot). The key, changed, is tapped again for every running discovery.
     */
    public static synchronized void setKey(Slot slot, byte[] secret) {
        EnumMap<Slot, byte[]> next = new EnumMap<>(Slot.class);
        if (key != null) {
            next.putAll(key);
        }
        if (secret == null) {
            next.remove(slot);
        } else {
            next.put(slot, secret.clone());
        }
        key = Collections.unmodifiableMap(next);
        for (Callback<? super NfcYubiKeyDevice> listener : DISCOVERIES.values()) {
            tap(key, listener);
        }
    }

    /** Host hook: the key leaves the field. */
    public static synchronized void removeKey() {
        key = null;
    }

    private static void tap(Map<Slot, byte[]> secrets,
            Callback<? super NfcYubiKeyDevice> listener) {
        NfcYubiKeyDevice device = new NfcYubiKeyDevice(secrets, () -> {
            synchronized (YubiKitManager.class) {
                return key == secrets;
            }
        });
        DISPATCH.execute(() -> listener.invoke(device));
    }
}
