// Stand-in for androidx.core.content.ContextCompat (androidx.core, served only as an AAR): the
// framework's own calls, which the app's minimum SDK already has.
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.concurrent.Executor;

public class ContextCompat {
    protected ContextCompat() {
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    public static <T> T getSystemService(Context context, Class<T> serviceClass) {
        return context.getSystemService(serviceClass);
    }

    public static Executor getMainExecutor(Context context) {
        return context.getMainExecutor();
    }

    /** Starts the service in the foreground where the platform has that (API 26 and up). */
    public static void startForegroundService(Context context, android.content.Intent intent) {
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
