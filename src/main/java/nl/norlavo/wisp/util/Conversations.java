/*
 * Publishes one long-lived conversation shortcut per address, keyed by "chat:" plus the normalised
 * number, so an address always maps to the same shortcut, Person key and locus id. publish builds
 * the shortcut from the Person made by person() and a drawn avatar, and returns the id so a
 * notification can be tied to it. remove and removeAll take shortcuts out again. Each shortcut
 * call catches RuntimeException, so a failure yields null or does nothing instead of throwing.
 */
package nl.norlavo.wisp.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.Person;
import androidx.core.content.LocusIdCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.norlavo.wisp.secure.PhoneNumbers;
import nl.norlavo.wisp.ui.AppLock;
import nl.norlavo.wisp.ui.ThreadActivity;

/**
 * Long-lived conversation shortcuts, one per conversation, opening its thread.
 */
public final class Conversations {

    private Conversations() {}

    /** The shortcut for a conversation, and the notification that belongs to it. */
    @NonNull
    public static String id(@NonNull Context context, @NonNull String address) {
        // Two spellings of a number that PhoneNumbers.normalize turns into the same string share
        // one shortcut and one notification.
        return "chat:" + PhoneNumbers.normalize(context, address);
    }

    /** Who the conversation's shortcut says it's with. */
    @NonNull
    public static Person person(@NonNull Context context, @NonNull String address,
                                @NonNull String name) {
        // The person's key is the shortcut id itself, which ties this Person to the same
        // conversation as its shortcut.
        return new Person.Builder()
                .setKey(id(context, address))
                .setName(name)
                .setIcon(IconCompat.createWithBitmap(avatar(context, name, address)))
                .build();
    }

    /**
     * Publishes or updates the shortcut for a conversation.
     *
     * @return the conversation id, or {@code null} when the app lock is enabled or publishing
     *     failed
     */
    @Nullable
    public static String publish(@NonNull Context context, @NonNull String address,
                                 @NonNull String name, @NonNull Person person) {
        // With the app lock enabled nothing is published, and the caller gets null instead of an
        // id.
        if (AppLock.enabled(context)) return null;
        String id = id(context, address);
        try {
            // A shortcut intent must carry an action, or the shortcut builder rejects it.
            Intent open = ThreadActivity.createIntent(context, address).setAction(Intent.ACTION_VIEW);
            ShortcutManagerCompat.pushDynamicShortcut(context,
                    new ShortcutInfoCompat.Builder(context, id)
                            .setLongLived(true)
                            .setShortLabel(name)
                            .setIcon(IconCompat.createWithBitmap(avatar(context, name, address)))
                            .setPerson(person)
                            .setLocusId(new LocusIdCompat(id))
                            .setIntent(open)
                            .build());
            return id;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Takes a conversation's shortcut out again. */
    public static void remove(@NonNull Context context, @NonNull String address) {
        try {
            ShortcutManagerCompat.removeLongLivedShortcuts(context,
                    Collections.singletonList(id(context, address)));
        } catch (RuntimeException ignored) {
        }
    }

    /** Clears every dynamic and cached shortcut we have. */
    public static void removeAll(@NonNull Context context) {
        try {
            // Removing dynamic shortcuts leaves the cached long-lived ones in place, so those are
            // looked up and removed in a second pass.
            ShortcutManagerCompat.removeAllDynamicShortcuts(context);
            List<String> all = new ArrayList<>();
            for (androidx.core.content.pm.ShortcutInfoCompat existing
                    : ShortcutManagerCompat.getShortcuts(context,
                    ShortcutManagerCompat.FLAG_MATCH_CACHED)) {
                all.add(existing.getId());
            }
            // Skips the removal call when no cached shortcuts were found.
            if (!all.isEmpty()) ShortcutManagerCompat.removeLongLivedShortcuts(context, all);
        } catch (RuntimeException ignored) {
        }
    }

    private static Bitmap avatar(@NonNull Context context, @NonNull String name,
                                 @NonNull String address) {
        // The avatar is 48dp in pixels, e.g. 48 × 2.625 = 126 px on a device with that density.
        int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Avatars.colorFor(address));
        float half = size / 2f;
        canvas.drawCircle(half, half, half, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size * 0.4f);
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // and centres the glyphs vertically; at 126 px the text size is 50.4 px.
        canvas.drawText(Avatars.initials(name), half, half - (paint.descent() + paint.ascent()) / 2f, paint);
        return bitmap;
    }
}
