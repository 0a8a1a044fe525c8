package app.features;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.core.ConversationKeys;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ChatUtils {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs draft work one task at a time, in submission order. Kind 0 makes it the
     * daemon "wisp-drafts" thread.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));

    public static String combinedAddress(Context context, String participantsStr) {
        // The prefix keeps combined keys apart from plain address keys.
        return "combined:" + ConversationKeys.keyFor(context, participantsStr);
    }
}
