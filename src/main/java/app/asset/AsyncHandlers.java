package app.asset;

import android.os.Handler;
import android.os.Looper;

public abstract class AsyncHandlers {
        /**
         * Asynchronous handlers skip vsync synchronization barriers. Requires API 28 or later.
         */
        public static Handler createAsync(Looper looper) {
        return Handler.createAsync(looper);
        }
}
