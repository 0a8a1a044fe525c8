package nl.norlavo.wisp.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import nl.norlavo.wisp.drawing.Drawing;
import nl.norlavo.wisp.ui.DrawingDrawable;

/**
 * Notification pictures rendered into the cache and served through our file provider, with read
 * permission granted to SystemUI.
 */
public final class NotificationPictures {

    /** Cache subdirectory holding the pictures. */
    private static final String DIR = "notify";

    private NotificationPictures() {}

    /**
     * Renders {@code drawing} into the cache and grants SystemUI permission to read it.
     *
     * @return the URI of the picture, or {@code null} when the file couldn't be written
     */
    @Nullable
    public static Uri drawing(@NonNull Context context, int notificationId,
                              @NonNull Drawing drawing) {
        File dir = new File(context.getCacheDir(), DIR);
        // No directory, and none could be made: no picture.
        if (!dir.isDirectory() && !dir.mkdirs()) return null;

        // Several drawings in one batch must not overwrite each other.
        File file = new File(dir, notificationId + "-" + UUID.randomUUID() + ".png");
        // Always 512 by 512 pixels, whatever the screen density.
        int size = 512;
        DrawingDrawable source = new DrawingDrawable(context, drawing, size);
        // Bounds match the bitmap so the drawing fills it.
        source.setBounds(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        source.draw(canvas);

        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value is ignored for lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // A partly written file is not left behind.
            file.delete();
            return null;
        } finally {
            // The bitmap is only needed for encoding and is recycled on both paths.
            bitmap.recycle();
        }

        // The authority must match the provider declared as the package name plus ".files".
        Uri uri = FileProvider.getUriForFile(context,
                context.getPackageName() + ".files", file);
        // SystemUI reads the picture itself, so it needs its own grant.
        context.grantUriPermission("com.android.systemui", uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri;
    }

    /** Deletes the pictures of one notification. */
    public static void forget(@NonNull Context context, int notificationId) {
        File dir = new File(context.getCacheDir(), DIR);
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            // The dash keeps id 1 from matching pictures of 12: "12-…" doesn't start with "1-".
            if (file.getName().startsWith(notificationId + "-")) delete(context, file);
        }
    }

    /**
     * Deletes the pictures whose notification is no longer active.
     */
    public static void forgetGone(@NonNull Context context) {
        File[] files = new File(context.getCacheDir(), DIR).listFiles();
        if (files == null) return;
        Set<String> live = new HashSet<>();
        try {
            // If active notifications can't be read, live stays empty and every picture is
            // deleted.
            StatusBarNotification[] active = context.getSystemService(NotificationManager.class)
                    .getActiveNotifications();
            // Stored with the dash so it compares directly with the file name prefix.
            for (StatusBarNotification posted : active) live.add(posted.getId() + "-");
        } catch (RuntimeException e) {
        }
        for (File file : files) {
            String name = file.getName();
            int dash = name.indexOf('-');
            // A name without a dash gives an empty prefix, which never matches, so such files are
            // deleted too.
            if (!live.contains(name.substring(0, dash + 1))) delete(context, file);
        }
    }

    private static void delete(@NonNull Context context, @NonNull File file) {
        try {
            Uri uri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".files", file);
            // Revoked before deleting so SystemUI's grant doesn't outlive the file.
            context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (RuntimeException ignored) {
            // The file is deleted even when revoking fails.
        }
        file.delete();
    }
}
