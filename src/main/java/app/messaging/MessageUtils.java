/*
 * Static helpers for numbers with contact names, the system blocked-numbers list, times and
 * relative dates, avatars, notification files in the cache's notify folder, sms URIs and
 * per-conversation flags. Those flags live in the "wisp_settings" and "wisp_combined" preference
 * files under ConversationKeys.keyFor of the address. Blocking, unblocking and block checks run
 * only after canBlockNumbers passes, and appVersion holds the app version after its first
 * successful read.
 */
package app.messaging;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.BlockedNumberContract;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.core.ConversationKeys;
import app.features.SmsFacade;
import app.features.SmsRepository;
import app.math.WispUtils;
import app.session.Version;
import app.util.MathUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import android.icu.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import nl.norlavo.wisp.ui.BaseWispActivity;

import nl.norlavo.wisp.R;

import app.util.ActionKind;

/** Utility helpers. */
public abstract class MessageUtils {

    /**
     * Filled by getAppVersion; volatile so other threads see the stored Version. Two first calls
     * may both read the package info, and the later write replaces the earlier.
     */
    public static volatile Version appVersion;

    public static boolean isReadableGroup(Context c, List addrs) {
        // Fewer than two addresses returns false before get(0) runs; otherwise the first address's
        // key must be in the combined set, and only then is its SmsFacade status checked for
        // encryption.
        return addrs.size() > 1 && getCombinedNumbers(c).contains(ConversationKeys.keyFor(c, (String) addrs.get(0))) && SmsFacade.getStatus(c, (String) addrs.get(0)).isEncrypted();
    }

    public static ArrayList withContactNames(Context c, List addrs, String notThis) {
        ArrayList out = new ArrayList(addrs.size());
        for (int i = 0; i < addrs.size(); i++) {
            String addr = (String) addrs.get(i);
            String name = ContactNames.lookupName(c, addr);
            // lookupName returns the number itself when it finds nothing, so an equal result means
            // no name. The check is exact: a formatted number that differs from addr is treated
            // like a name, and any name equal to notThis is left off.
            if (name.equals(addr)) {
                name = null;
            }
            if (name != null && !name.equals(notThis)) {
                addr = MathUtil.joinWith(addr, " · ", name);
            }
            out.add(addr);
        }
        return out;
    }

    /** Local-midnight timestamp for the day containing the given time. */
    public static long startOfDay(long millis) {
        // Uses the default time zone; clearing HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND turns
        // 14:35:12.500 into 00:00:00.000 of the same day.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(11, 0);
        c.set(12, 0);
        c.set(13, 0);
        c.set(14, 0);
        return c.getTimeInMillis();
    }

    public static String firstKnownName(Context t, List n) {
        // Returns the first address whose lookup differs from the address itself. If none does,
        // the first address is returned, and an empty list throws.
        for (int i = 0; i < n.size(); i++) {
            String name = (String) n.get(i);
            String contact = ContactNames.lookupName(t, name);
            if (contact.equals(name)) {
                contact = null;
            }
            if (contact != null) {
                return contact;
            }
        }
        return (String) n.get(0);
    }

    /** Unblocks a number. */
    public static void unblockNumber(Context context, String n) {
        if (canBlockNumbers(context)) {
            try {
                // Holds the raw number and its non-empty key once each, in that order, so equal
                // forms are unblocked once. An exception is logged and skips the forms not yet
                // handled.
                LinkedHashSet forms = new LinkedHashSet();
                forms.add(n);
                String canonical = ConversationKeys.keyFor(context, n);
                if (!canonical.isEmpty()) {
                    forms.add(canonical);
                }
                Iterator it = forms.iterator();
                while (it.hasNext()) {
                    BlockedNumberContract.unblock(context, (String) it.next());
                }
            } catch (Exception e) {
                Log.w("Blocking", "Couldn't unblock", e);
            }
        }
    }

    /** True if we could block numbers right now. */
    public static boolean canBlockNumbers(Context context) {
        try {
            // The second check runs only if the SMS role is held, and any exception counts as not
            // allowed.
            return WispUtils.isSmsRoleHeld(context) && BlockedNumberContract.canCurrentUserBlockNumbers(context);
        } catch (Exception e) {
            return false;
        }
    }

    /** Draws a round avatar: initials on a color picked from {@code seed}. */
    public static Bitmap createAvatar(Context c, String letters, String seed) {
        float dp = c.getResources().getDisplayMetrics().density;
        int size = Math.round(48.0f * dp);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint p = new Paint(1);
        // Only the letters and digits of seed feed the hash, so "+31 6-12" and "31612" get one
        // color. floorMod keeps the index in 0..7 even for a negative hash (-3 gives 5), so
        // AVATAR_COLORS must hold at least eight entries.
        p.setColor(seed == null ? NotificationHelper.AVATAR_COLORS[0] : NotificationHelper.AVATAR_COLORS[Math.floorMod(seed.replaceAll("[^0-9A-Za-z]", "").hashCode(), 8)]);
        float r = size / 2.0f;
        canvas.drawCircle(r, r, r, p);
        p.setColor(-1);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(size * 0.4f);
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // to center the initials vertically.
        canvas.drawText(NotificationHelper.avatarInitials(letters), r, r - ((p.ascent() + p.descent()) / 2.0f), p);
        return bmp;
    }

    /** Blocks a number so Android rejects its messages. */
    public static boolean blockNumber(Context context, String n) {
        if (!canBlockNumbers(context)) {
            return false;
        }
        try {
            // A number that is already blocked returns true without a second insert.
            if (isBlocked(context, n)) {
                return true;
            }
            String candidate = ConversationKeys.keyFor(context, n);
            // The key is stored only when it begins with '+'; otherwise the raw number goes into
            // original_number. Any failure is logged and returns false.
            if (!candidate.startsWith("+")) {
                candidate = n;
            }
            ContentValues values = new ContentValues();
            values.put("original_number", candidate);
            context.getContentResolver().insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, values);
            return true;
        } catch (Exception e) {
            Log.w("Blocking", "Couldn't block", e);
            return false;
        }
    }

    public static String formatTime(Context c, long millis) {
        return DateFormat.getTimeFormat(c).format(new Date(millis));
    }

    /** Returns two texts joined by a newline, without getting doubled. */
    public static String joinLines(String a, String b) {
        if (a == null || a.isEmpty()) {
            return b == null || b.isEmpty() ? "" : b;
        }
        if (b == null || b.isEmpty()) {
            return a;
        }
        // A b equal to a, or one that already ends a after a newline, is not added again: "hi\nyo"
        // joined with "yo" stays "hi\nyo".
        return (a.equals(b) || a.endsWith("\n" + b)) ? a : MathUtil.joinWith(a, "\n", b);
    }

    /** The combined numbers, or an empty set while combining is off. */
    public static HashSet getCombinedNumbers(Context c) {
        // Returns a copy of the stored set, so callers can change it without touching the
        // preference; while "enabled" is false the stored set is ignored.
        if (!getCombinedPrefs(c).getBoolean("enabled", false)) {
            return new HashSet();
        }
        return new HashSet(c.getApplicationContext().getSharedPreferences("wisp_combined", Context.MODE_PRIVATE).getStringSet("combined", new HashSet()));
    }

    public static String formatRelativeDate(BaseWispActivity a, long millis) {
        long now = System.currentTimeMillis();
        // Divides the gap between local midnights by 86,400,000 ms and rounds, so a 23- or 25-hour
        // day around a clock change still counts as one day. For example, 0 gives today, 1 gives
        // yesterday, and 2 through 6 give the weekday name.
        long daysAgo = Math.round((startOfDay(now) - startOfDay(millis)) / 8.64E7d);
        if (daysAgo == 0) {
            return a.getString(R.string.today);
        }
        if (daysAgo == 1) {
            return a.getString(R.string.yesterday);
        }
        if (daysAgo < 7) {
            return formatDate(millis, "EEEE");
        }
        Calendar msg = Calendar.getInstance();
        msg.setTimeInMillis(millis);
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        // Older dates show weekday, day and month within the current calendar year, and day, month
        // and year otherwise, each built as a locale skeleton.
        return msg.get(1) == today.get(1) ? formatDate(millis, "EEEdMMM") : formatDate(millis, "dMMMyyyy");
    }

    public static void deleteNotifyFile(Context context, File f) {
        try {
            // Revokes the read grant (flag 1) on the file's URI under the package name + ".files"
            // authority before deleting. getUriForFile throws for files outside the provider's
            // paths; that is ignored, so the delete still runs.
            context.revokeUriPermission(FileProvider.getUriForFile(context, context.getPackageName() + ".files", f), 1);
        } catch (RuntimeException ignored) {
        }
        f.delete();
    }

    /** The number to send to instead for this chat, or null if it isn't redirected. */
    public static String getFixedTarget(Context context, String addr) {
        String key = ConversationKeys.keyFor(context, addr);
        // The to_fixed flag and the to entry both sit in wisp_combined under the conversation key.
        // When the flag is set but there is no to entry, null is returned.
        if (!getCombinedPrefs(context).getBoolean("to_fixed:" + key, false)) {
            return null;
        }
        return context.getApplicationContext().getSharedPreferences("wisp_combined", Context.MODE_PRIVATE).getString("to:" + key, null);
    }

    /** Removes the notify files that belong to this notification id. */
    public static void cancelNotifications(Context c, int notificationId) {
        File dir = new File(c.getCacheDir(), "notify");
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Matching "<id>-" instead of the bare id keeps id 1 from deleting the files of id
                // 12.
                if (f.getName().startsWith(notificationId + "-")) {
                    deleteNotifyFile(c, f);
                }
            }
        }
    }

    /** Deletes leftover notify files that no notification is still using. */
    public static void clearStaleNotifications(Context context) {
        File[] files = new File(context.getCacheDir(), "notify").listFiles();
        if (files != null) {
            HashSet active = new HashSet();
            try {
                // If the active notifications can't be read, the set stays empty and every file is
                // deleted.
                StatusBarNotification[] posted = context.getSystemService(NotificationManager.class).getActiveNotifications();
                for (StatusBarNotification sbn : posted) {
                    active.add(sbn.getId() + "-");
                }
            } catch (RuntimeException ignored) {
            }
            for (File f : files) {
                String name = f.getName();
                // The name up to and including its first '-' must equal an active "<id>-". A name
                // with no '-' gives an empty prefix and is always deleted.
                if (!active.contains(name.substring(0, name.indexOf('-') + 1))) {
                    deleteNotifyFile(context, f);
                }
            }
        }
    }

    public static String extractNumber(Uri uri) {
        if (uri == null) {
            return null;
        }
        // For "smsto:+31612345678?body=hi" the part is "+31612345678?body=hi", and cutting at '?'
        // leaves the number. Decoding comes before the split on ',' or ';', so an encoded
        // separator also splits and only the first recipient is kept; a blank result gives null.
        String part = uri.getEncodedSchemeSpecificPart();
        if (part != null) {
            int q = part.indexOf(63);
            if (q >= 0) {
                part = part.substring(0, q);
            }
            String n = percentDecode(part).split("[,;]")[0].trim();
            if (!n.isEmpty()) {
                return n;
            }
        }
        return null;
    }

    public static int hexDigitValue(byte b) {
        // ASCII '0'–'9', 'a'–'f' and 'A'–'F' map to 0–15. Any other byte gives -1, which
        // percentDecode takes as no escape.
        if (b >= 48 && b <= 57) {
            return b - 48;
        }
        if (b >= 97 && b <= 102) {
            return (b - 97) + 10;
        }
        if (b >= 65 && b <= 70) {
            return (b - 65) + 10;
        }
        return -1;
    }

    /** The key of the chat with this number. */
    public static String chatId(Context c, String number) {
        return "chat:" + ConversationKeys.keyFor(c, number);
    }

    /** True if this number is on the system's blocked numbers list. */
    public static boolean isBlocked(Context context, String n) {
        if (canBlockNumbers(context)) {
            try {
                LinkedHashSet forms = new LinkedHashSet();
                forms.add(n);
                String canonical = ConversationKeys.keyFor(context, n);
                if (!canonical.isEmpty()) {
                    forms.add(canonical);
                }
                Iterator it = forms.iterator();
                while (it.hasNext()) {
                    if (BlockedNumberContract.isBlocked(context, (String) it.next())) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                Log.w("Blocking", "Couldn't check the blocked numbers", e);
                return false;
            }
        }
        return false;
    }

    public static long lastSmsTime(Context context, String address) {
        long threadId = SmsRepository.getThreadId(context, address);
        // A negative thread id gives 0 without any query.
        if (threadId < 0) {
            return 0L;
        }
        try {
            // Reads only the thread's received messages (type 1, the inbox), newest first, and
            // takes the first row's date in milliseconds. No rows give 0, and a missing SMS read
            // permission is logged and gives 0, while other exceptions propagate.
            Cursor c = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{"date"}, "thread_id = ? AND type = ?", new String[]{String.valueOf(threadId), String.valueOf(1)}, "date DESC");
            long j = 0;
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        j = c.getLong(0);
                    }
                } catch (Throwable th) {
                    try {
                        c.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
            }
            if (c != null) {
                c.close();
            }
            return j;
        } catch (SecurityException e) {
            Log.w("SmsRepository", "No SMS read access", e);
            return 0L;
        }
    }

    /** True if readable mode is allowed and turned on for this conversation. */
    public static boolean isReadable(Context context, String address) {
        // Needs both the global allow_readable switch and the conversation's readable_on:<key>
        // flag, each stored in wisp_settings.
        if (getSettingsPrefs(context).getBoolean("allow_readable", false)) {
            String canonical = ConversationKeys.keyFor(context, address);
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE);
            return prefs.getBoolean("readable_on:" + canonical, false);
        }
        return false;
    }

    /**
     * True while readable mode is on for the conversation, or, with readable texts allowed, for a
     * week after they sent a readable text (SmsFacade.registerSender).
     */
    public static boolean isReadableFallback(Context context, String address) {
        if (isReadable(context, address)) {
            return true;
        }
        // readable_until holds an epoch time in milliseconds, and the fallback lasts while that
        // time is later than now.
        return getSettingsPrefs(context).getBoolean("allow_readable", false)
                && getSettingsPrefs(context).getLong("readable_until:" + ConversationKeys.keyFor(context, address), 0L)
                > System.currentTimeMillis();
    }

    public static void openUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // With no app to handle the URL, the URL is shown in a long toast instead.
            Toast.makeText(activity, url, Toast.LENGTH_LONG).show();
        }
    }

    /** The version of this app, read from the package manager and cached. */
    public static Version getAppVersion(Context c) {
        Version v = appVersion;
        if (v != null) {
            return v;
        }
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            v = new Version(1, pi.getLongVersionCode(), pi.versionName);
            appVersion = v;
            return v;
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            // A failed read returns null without caching, so a later call tries again.
            return null;
        }
    }

    public static String formatDate(long millis, String pattern) {
        Locale locale = Locale.getDefault();
        // The pattern is a skeleton that getBestDateTimePattern turns into the field order and
        // separators of the default locale.
        return new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, pattern), locale).format(new Date(millis));
    }

    public static String percentDecode(String encoded) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(encoded.length());
        byte[] bytes = encoded.getBytes(StandardCharsets.UTF_8);
        int i = 0;
        while (i < bytes.length) {
            // A '%' followed by two hex digits becomes one byte, so "%C3%A9" decodes to "é". A '%'
            // without two valid hex digits after it, as in "%zz" or a trailing "%4", is copied as
            // it stands.
            if (bytes[i] == 37 && i + 2 < bytes.length) {
                int hi = hexDigitValue(bytes[i + 1]);
                int lo = hexDigitValue(bytes[i + 2]);
                if (hi >= 0 && lo >= 0) {
                    out.write((hi << 4) | lo);
                    i += 2;
                    i++;
                    continue;
                }
            }
            out.write(bytes[i]);
            i++;
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Preferences of the combined conversations. */
    public static SharedPreferences getCombinedPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("wisp_combined", Context.MODE_PRIVATE);
    }

    /** The app's settings preferences. */
    public static SharedPreferences getSettingsPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE);
    }

    public static boolean isSameDay(long a, long b) {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(a);
        Calendar cb = Calendar.getInstance();
        cb.setTimeInMillis(b);
        // Compares YEAR and DAY_OF_YEAR in the default time zone, so 23:59 and 00:01 of the next
        // day count as different days.
        return ca.get(1) == cb.get(1) && ca.get(6) == cb.get(6);
    }

    /** Turns readable mode on or off for a conversation. */
    public static void setReadable(Context c, String address, boolean readable) {
        String key = ConversationKeys.keyFor(c, address);
        // readable_until is removed in both cases, so any change made here also ends the week-long
        // fallback in isReadableFallback.
        SharedPreferences.Editor e = getSettingsPrefs(c).edit().remove("readable_until:" + key);
        if (readable) {
            e.putBoolean("readable_on:" + key, true);
        } else {
            e.remove("readable_on:" + key);
        }
        e.apply();
    }

    public static void setFixedTarget(Context c, String addr, String target, boolean fixed) {
        String key = ConversationKeys.keyFor(c, addr);
        // The flag is written even when target is null, and the to entry is then removed, so
        // getFixedTarget returns null. A non-null target is stored as its own conversation key,
        // not as typed.
        SharedPreferences.Editor e = getCombinedPrefs(c).edit().putBoolean("to_fixed:" + key, fixed);
        if (target == null) {
            e.remove("to:" + key);
        } else {
            e.putString(ActionKind.concat("to:", key), ConversationKeys.keyFor(c, target));
        }
        e.apply();
    }
}
