package nl.norlavo.wisp.sms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import nl.norlavo.wisp.secure.PhoneNumbers;

/**
 * Which SIM subscription each contact's messages go out on, remembered per contact.
 */
public final class Sims {

    /**
     * getDefaultSmsSubscriptionId also returns -1 (INVALID_SUBSCRIPTION_ID) when none is set, so
     * DEFAULT doubles as "no subscription".
     */
    public static final int DEFAULT = -1;

    private static final String PREFS = "wisp_sims";

    private Sims() {}

    /** Where this contact was last heard from, so replies can keep going out the same number. */
    public static void noteIncoming(Context context, String address, Intent delivered) {
        // An intent without the extra yields DEFAULT and leaves the stored choice unchanged.
        int id = delivered.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, DEFAULT);
        if (id != DEFAULT && address != null) {
            use(context, address, id);
        }
    }

    /** Where the message that just arrived came in. */
    public static int incoming(Intent delivered) {
        return delivered.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, DEFAULT);
    }

    /** The line a given contact's messages should go or be filed against. */
    public static int resolved(Context context, String address) {
        // This returns DEFAULT only when no pin is usable and the system has no default SMS
        // subscription either.
        int id = forAddress(context, address);
        return id != DEFAULT ? id : SubscriptionManager.getDefaultSmsSubscriptionId();
    }

    public static void use(Context context, String address, int subscriptionId) {
        prefs(context).edit().putInt(PhoneNumbers.normalize(context, address), subscriptionId).apply();
    }

    /** The subscription to send a given contact's messages from, or DEFAULT if none is pinned. */
    public static int forAddress(Context context, String address) {
        // A stored pin stays stored even when its SIM is not ready. Only this answer falls back,
        // so the pin applies again once the SIM returns.
        SharedPreferences prefs = prefs(context);

        // Exact match first: the key is normalised when it is written.
        int pinned = prefs.getInt(PhoneNumbers.normalize(context, address), DEFAULT);

        // Otherwise look for a stored key that names the same number.
        if (pinned == DEFAULT) {
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                // The fallback scans every stored contact, and the first key naming the same
                // number wins. The instanceof test skips values of any other type.
                if (entry.getValue() instanceof Integer
                        && PhoneNumbers.same(context, entry.getKey(), address)) {
                    pinned = (Integer) entry.getValue();
                    break;
                }
            }
        }
        // A pinned subscription counts only while its SIM is ready; otherwise use the default.
        if (pinned != DEFAULT && telephony(context, pinned).getSimState()
                != TelephonyManager.SIM_STATE_READY) {
            return DEFAULT;
        }
        return pinned;
    }

    /**
     * The SmsManager for this contact: the subscription pinned for it if that is still usable,
     * otherwise the system default.
     */
    static SmsManager smsManager(Context context, String address) {
        int subscriptionId = forAddress(context, address);
        // SmsManager.getDefault is deprecated from API 31. There the manager comes from the system
        // service and is scoped with createForSubscriptionId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SmsManager base = context.getSystemService(SmsManager.class);
            return subscriptionId == DEFAULT ? base : base.createForSubscriptionId(subscriptionId);
        }
        return subscriptionId == DEFAULT
                ? SmsManager.getDefault()
                : SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
    }

    /** Whether the line this contact's messages go out on is roaming. */
    public static boolean roaming(Context context, String address) {
        // With no usable pin, this reports roaming for the default SMS subscription.
        return telephony(context, forAddress(context, address)).isNetworkRoaming();
    }

    /** The number of SIM slots whose SIM is ready. */
    public static int readyCount(Context context) {
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        // getPhoneCount is deprecated from API 30 in favour of getActiveModemCount.
        int slots = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? telephony.getActiveModemCount() : telephony.getPhoneCount();
        int ready = 0;
        for (int slot = 0; slot < slots; slot++) {
            if (telephony.getSimState(slot) == TelephonyManager.SIM_STATE_READY) {
                ready++;
            }
        }
        return ready;
    }

    /** Whether the application may read phone state, which listing subscriptions needs. */
    public static boolean mayList(Context context) {
        return context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** The active subscriptions; empty without permission or when none are reported. */
    public static List<SubscriptionInfo> active(Context context) {
        if (!mayList(context)) {
            return Collections.emptyList();
        }
        List<SubscriptionInfo> list = context.getSystemService(SubscriptionManager.class)
                .getActiveSubscriptionInfoList();
        // A null list from the system is reported as no subscriptions.
        return list == null ? Collections.emptyList() : list;
    }

    private static TelephonyManager telephony(Context context, int subscriptionId) {
        TelephonyManager base = context.getSystemService(TelephonyManager.class);
        // When neither a pin nor a default SMS subscription exists, the unscoped manager is
        // returned.
        int id = subscriptionId != DEFAULT ? subscriptionId
                : SubscriptionManager.getDefaultSmsSubscriptionId();
        return id == DEFAULT ? base : base.createForSubscriptionId(id);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The subscription's SIM slot counted from 1, or 0 when its SIM is in no slot. */
    public static int slot(int subscriptionId) {
        return Math.max(0, SubscriptionManager.getSlotIndex(subscriptionId) + 1);
    }
}
