/*
 * Static helpers for a runtime permission check combined with its app-op, number clamping, loose
 * phone-number comparison, lazy loading of the BIP39 word list, theme-aware attribute lookup, and
 * monthly SMS send counters. The counters live in two SharedPreferences files: "wisp_stats" holds
 * totals and a global month count, and "wisp_stats_sims" holds per-subscription keys prefixed
 * "<id>.". Month counts reset lazily: each write compares the stored month with currentMonth() and
 * restarts at 1 on a change, and each read returns 0 for a stale month.
 */
package app.core;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraDevice;
import android.os.Binder;
import android.os.Process;
import android.util.Log;
import android.util.TypedValue;


import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import app.math.BackupKeyStore;
import nl.norlavo.wisp.crypto.Bip39;

public abstract class WispUtils {

    /**
     * The argument is ignored; every helper shown is static.
     */
    public WispUtils(boolean simulationMode) {
    }

    /**
     * Returns 0 when granted, -1 when the permission is denied or no package can be found, and -2
     * when the permission is held but its app-op is not MODE_ALLOWED.
     */
    public static int checkAppPermission(Context context, String permission) {
        int pid = Process.myPid();
        int uid = Process.myUid();
        String packageName = context.getPackageName();

        if (context.checkPermission(permission, pid, uid) == -1) {
            return -1;
        }

        String permissionToOp = AppOpsManager.permissionToOp(permission);

        // A permission with no app-op is decided by the permission check alone.
        if (permissionToOp == null) {
            return 0;
        }

        if (packageName == null) {
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
            if (packagesForUid != null && packagesForUid.length > 0) {
                packageName = packagesForUid[0];
            } else {
                return -1;
            }
        }

        int opMode;

        // For this context's own package, the op must be allowed both for the binder calling uid
        // and for this uid with the op package name.
        if (Process.myUid() == uid && Objects.equals(context.getPackageName(), packageName)) {
            AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
            opMode = appOps.unsafeCheckOpNoThrow(permissionToOp, Binder.getCallingUid(), packageName);
            if (opMode == AppOpsManager.MODE_ALLOWED) {
                String contextPackage = context.getOpPackageName();
                opMode = appOps.unsafeCheckOpNoThrow(permissionToOp, uid, contextPackage);
            }
        } else {
            opMode = context.getSystemService(AppOpsManager.class).unsafeCheckOpNoThrow(permissionToOp, uid, packageName);
        }

        // Any non-allowed mode, including MODE_DEFAULT, maps to -2.
        return opMode == AppOpsManager.MODE_ALLOWED ? 0 : -2;
    }

    public static float clampFloat(float value, float min, float max) {
        // min is tested first, so with min > max the result is min below min and max otherwise.
        return value < min ? min : (value > max ? max : value);
    }

    public static int clampInt(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * The "00" test runs on the raw input: "0031 6-123" gives "316123", while "+31 6-123" keeps
     * every digit as "316123" and "(00)12" keeps "0012".
     */
    public static String normalizeDigits(String input) {
        String digitsOnly = input.replaceAll("[^0-9]", "");

        if (input.startsWith("00")) {
            return digitsOnly.substring(2);
        }

        return digitsOnly;
    }

    /**
     * Lazy, double-checked initialisation locked on Bip39.class; words are trimmed, blank lines
     * are skipped, and the list is presized for 2048 entries.
     */
    public static Bip39 getBip39Instance() {
        Bip39 instance = Bip39.instance;
        if (instance != null) {
            return instance;
        }

        Class cls = Bip39.class;

        synchronized (cls) {
            if (Bip39.instance == null) {
                try {
                    // Class.getResourceAsStream resolves a relative name against Bip39's own
                    // package.
                    InputStream is = cls.getResourceAsStream("bip39_english.txt");

                    try {
                        if (is == null) {
                            // IllegalStateException is not an IOException, so it passes the outer
                            // catch and reaches the caller unwrapped.
                            throw new IllegalStateException("bip39_english.txt missing");
                        }

                        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                        ArrayList<String> wordList = new ArrayList(2048);

                        String line;
                        while ((line = reader.readLine()) != null) {
                            if (!line.trim().isEmpty()) {
                                wordList.add(line.trim());
                            }
                        }

                        Bip39.instance = new Bip39(wordList);
                    } catch (Throwable throwable) {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Throwable t) {
                                throwable.addSuppressed(t);
                            }
                        }
                        throw throwable;
                    }

                    if (is != null) {
                        is.close();
                    }

                } catch (IOException e) {
                    // Read and close failures are wrapped, so callers only see unchecked
                    // exceptions.
                    throw new IllegalStateException("Could not read the word list", e);
                }
            }

            return Bip39.instance;
        }
    }

    /**
     * A resource id is resolved through the context so theme-dependent color lists resolve; inline
     * colors fall back to the TypedArray.
     */
    public static ColorStateList resolveThemeColorStateList(
        Context context,
        TypedArray ta,
        int attrIndex
    ) {

        if (ta.hasValue(attrIndex)) {
            int resId = ta.getResourceId(attrIndex, 0);
            if (resId != 0) {
                ColorStateList themeColor = context.getColorStateList(resId);
                if (themeColor != null) {
                    return themeColor;
                }
            }
        }

        return ta.getColorStateList(attrIndex);
    }

    /**
     * Same lookup order as resolveThemeColorStateList.
     */
    public static ColorStateList resolveColorStateList(Context context, TypedArray attrs, int index) {
        if (attrs.hasValue(index)) {
            int resId = attrs.getResourceId(index, 0);

            if (resId != 0) {
                ColorStateList csl = context.getColorStateList(resId);
                if (csl != null) {
                    return csl;
                }
            }
        }

        return attrs.getColorStateList(index);
    }

    public static int resolveDimensionPixelSize(Context context, TypedArray attrs, int index, int defaultValue) {
        TypedValue typedValue = new TypedValue();

        // A theme attribute reference is resolved against the current theme
        if (attrs.getValue(index, typedValue) && typedValue.type == 2) {
            TypedArray resolved = context.getTheme().obtainStyledAttributes(new int[]{typedValue.data});
            int resolvedValue = resolved.getDimensionPixelSize(0, defaultValue);
            // The temporary TypedArray is recycled before returning.
            resolved.recycle();
            return resolvedValue;
        }

        return attrs.getDimensionPixelSize(index, defaultValue);
    }

    public static Drawable resolveDrawable(Context context, TypedArray attrs, int index) {
        if (attrs.hasValue(index)) {
            int resId = attrs.getResourceId(index, 0);

            if (resId != 0) {
                // As with colors, a resource id is resolved through the context first, and the
                // TypedArray value is the fallback.
                Drawable drawable = context.getDrawable(resId);
                if (drawable != null) {
                    return drawable;
                }
            }
        }

        return attrs.getDrawable(index);
    }

    public static boolean isLargeFont(Context context) {
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    public static int getMonthlyLimit(Context context) {
        // Defaults to 500 when no limit has been stored.
        return getStatsPrefs(context).getInt("monthly_limit", 500);
    }

    public static int getSimLimit(Context context, int subscriptionId) {
        // Subscription 3 reads "3.limit" and falls back to the global monthly limit.
        return getSimStatsPrefs(context).getInt(subscriptionId + ".limit", getMonthlyLimit(context));
    }

    public static SharedPreferences getStatsPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("wisp_stats", Context.MODE_PRIVATE);
    }

    /**
     * Matches numbers written with different formatting or prefixes: "+31 6 1234 5678" against
     * "06-12345678" cleans to "+31612345678" and "0612345678", a mixed case whose local part
     * "612345678" ends the prefixed "31612345678" with 2 extra digits, so the result is true.
     */
    public static boolean isSamePhoneNumber(String number1, String number2) {
        if (number1 == null || number2 == null) {
            return false;
        }

        // Invisible format characters such as direction marks are stripped first, then spaces,
        // brackets, dashes, dots and slashes.
        String cleanNumber1 = number1.replaceAll("\\p{Cf}", "").replaceAll("[\\s()\\-./]", "");
        String cleanNumber2 = number2.replaceAll("\\p{Cf}", "").replaceAll("[\\s()\\-./]", "");

        // Letters, or a '+' anywhere but the start, make the numbers unequal.
        if (!cleanNumber1.matches("\\+?[0-9]+") || !cleanNumber2.matches("\\+?[0-9]+")) {
            return false;
        }

        String digits1 = cleanNumber1.replaceAll("[^0-9]", "");
        String digits2 = cleanNumber2.replaceAll("[^0-9]", "");

        // Numbers with fewer than 7 digits are reported as different.
        if (digits1.length() < 7 || digits2.length() < 7) {
            return false;
        }

        boolean hasPrefix1 = cleanNumber1.startsWith("+") || cleanNumber1.startsWith("00");
        boolean hasPrefix2 = cleanNumber2.startsWith("+") || cleanNumber2.startsWith("00");

        if (hasPrefix1 && hasPrefix2) {
            // normalizeDigits drops a leading "00", and the digit filter drops '+', so "+4412..."
            // and "004412..." both become "4412...".
            return normalizeDigits(cleanNumber1).equals(normalizeDigits(cleanNumber2));
        }

        if (!hasPrefix1 && !hasPrefix2) {
            // Both local: one leading trunk zero is dropped from each before comparing.
            String formatted1 = digits1.startsWith("0") ? digits1.substring(1) : digits1;
            String formatted2 = digits2.startsWith("0") ? digits2.substring(1) : digits2;
            return formatted1.equals(formatted2);
        }

        // One number is international, the other local: the local one must end the international one
        String prefixedDigits = hasPrefix1 ? normalizeDigits(cleanNumber1) : normalizeDigits(cleanNumber2);
        String unprefixedDigits = hasPrefix1 ? cleanNumber2 : cleanNumber1;
        String normalizedUnprefixed = unprefixedDigits.replaceAll("[^0-9]", "");

        if (normalizedUnprefixed.startsWith("0")) {
            normalizedUnprefixed = normalizedUnprefixed.substring(1);
        }

        // The prefixed number may be at most 3 digits longer, allowing a country code of up to 3
        // digits.
        return normalizedUnprefixed.length() >= 7
            && prefixedDigits.endsWith(normalizedUnprefixed)
            && (prefixedDigits.length() - normalizedUnprefixed.length() <= 3);
    }

    /**
     * Bumps sent_total on every call and sent_automatic or sent_encrypted when their flags are
     * set, and restarts month_count at 1 when the month changed.
     */
    public static void recordSentStats(Context context, boolean isNewContact, boolean hasKey) {
        SharedPreferences prefs = getStatsPrefs(context);
        String currentMonth = currentMonth();

        SharedPreferences.Editor editor = prefs
            .edit()
            .putLong("sent_total", prefs.getLong("sent_total", 0L) + 1L)
            .putString("month", currentMonth);

        // Reads the stored month before apply(), so it sees the previous month, not the value just
        // put on the editor.
        String storedMonth = prefs.getString("month", null);
        int monthCount = prefs.getInt("month_count", 0);
        editor.putInt("month_count", currentMonth.equals(storedMonth) ? monthCount + 1 : 1);

        if (isNewContact) {
            editor.putLong("sent_automatic", prefs.getLong("sent_automatic", 0L) + 1L);
        }

        if (hasKey) {
            editor.putLong("sent_encrypted", prefs.getLong("sent_encrypted", 0L) + 1L);
        }

        editor.apply();
    }

    /**
     * Locked on WispUtils.class so concurrent sends don't lose counts; a negative subscription id
     * updates only the global counters.
     */
    public static synchronized void recordSimSentStats(Context context, boolean isNewContact, boolean hasKey, int subscriptionId) {
        recordSentStats(context, isNewContact, hasKey);

        if (subscriptionId < 0) {
            return;
        }

        SharedPreferences prefs = getSimStatsPrefs(context);
        String currentMonth = currentMonth();
        String prefix = subscriptionId + ".";
        String storedMonth = prefs.getString(prefix + "month", null);
        int monthCount = prefs.getInt(prefix + "count", 0);
        int automaticCount = prefs.getInt(prefix + "automatic", 0);

        SharedPreferences.Editor editor = prefs
            .edit()
            .putString(prefix + "month", currentMonth)
            .putInt(prefix + "count", currentMonth.equals(storedMonth) ? monthCount + 1 : 1);

        String automaticKey = prefix + "automatic";
        if (isNewContact) {
            editor.putInt(automaticKey, currentMonth.equals(storedMonth) ? automaticCount + 1 : 1);
        } else {
            // On a new month the automatic count restarts at 1 if this send counts, otherwise at
            // 0.
            editor.putInt(automaticKey, currentMonth.equals(storedMonth) ? automaticCount : 0);
        }

        editor.apply();
    }

    public static SharedPreferences getSimStatsPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("wisp_stats_sims", Context.MODE_PRIVATE);
    }

    public static String currentMonth() {
        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(now);
        // Calendar field 1 is YEAR and field 2 is the zero-based MONTH, so January gives "-01";
        // Locale.ROOT keeps ASCII digits.
        return String.format(Locale.ROOT, "%04d-%02d", calendar.get(1), calendar.get(2) + 1);
    }

    public static int getMonthlyCount(Context context) {
        SharedPreferences prefs = getStatsPrefs(context);
        String storedMonth = prefs.getString("month", null);
        int monthCount = prefs.getInt("month_count", 0);
        // A count stored under an earlier month reads as 0 until the next send rewrites it.
        return currentMonth().equals(storedMonth) ? monthCount : 0;
    }

    public static int getSimMonthlyCount(Context context, int subscriptionId) {
        SharedPreferences prefs = getSimStatsPrefs(context);
        String storedMonth = prefs.getString(subscriptionId + ".month", null);
        int monthCount = prefs.getInt(subscriptionId + ".count", 0);
        // Same stale-month rule, using the "<id>.month" and "<id>.count" keys.
        return currentMonth().equals(storedMonth) ? monthCount : 0;
    }
}
