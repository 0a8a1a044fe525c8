package compat;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/** Reads Uri extras with the typed call where the platform has it (API 33 and later). */
public final class IntentExtras {
    private IntentExtras() {
    }

    /** The Uri extra under name, or null when the intent carries none. */
    public static Object getUriExtra(Intent intent, String name) {
        return Build.VERSION.SDK_INT >= 33
                ? intent.getParcelableExtra(name, Uri.class)
                : intent.getParcelableExtra(name);
    }
}
