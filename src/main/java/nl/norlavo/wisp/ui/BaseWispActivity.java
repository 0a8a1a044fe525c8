package nl.norlavo.wisp.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.session.CallbackHandler;

/**
 * Base class for Wisp screens: a background executor, a {@link Handler} on the main
 * thread and {@link #setContentWithInsets(int)}, which sets the layout, handles the
 * root view's window insets and wires up the back button.
 */
public abstract class BaseWispActivity extends g.j_2 {

    /** Single background thread of this screen; shut down in onDestroy. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Handler on the main thread. */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Posts {@code task} to the main thread. */
    public final void postToMain(Runnable task) {
        androidx.activity.o_2 wrapped = new androidx.activity.o_2(this, 20, task);
        // Posted even when called from the main thread, so the task always runs later.
        mainHandler.post(wrapped);
    }

    /**
     * Sets {@code layoutRes} as content view, installs a window insets listener on the
     * root view and attaches a click listener to the back button if there is one.
     */
    public final void setContentWithInsets(int layoutRes) {
        g7.h.h(getWindow(), false);
        setContentView(layoutRes);
        View root = findViewById(nl.norlavo.wisp.R.id.root);
        CallbackHandler listener = new CallbackHandler(5);
        WeakHashMap weakHashMap = r1.m0_2.a;
        r1.c0_2.u(root, listener);
        View back = findViewById(nl.norlavo.wisp.R.id.back);
        // Layouts without a back view are allowed.
        if (back != null) {
            back.setOnClickListener(new ActionClickListener(1, this));
        }
    }

    @Override
    public void onDestroy() {
        // Interrupts a running task and drops queued ones before the activity goes away. Any
        // submit made after this throws RejectedExecutionException.
        executor.shutdownNow();
        super.onDestroy();
    }
}
