package nl.norlavo.wisp.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.activity.RunnableDispatcher;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.session.CallbackHandler;

/**
 * Base class for Wisp screens: a background executor, a {@link Handler} on the main
 * thread and {@link #setContentWithInsets(int)}, which sets the layout, handles the
 * root view's window insets and wires up the back button.
 */
public abstract class BaseWispActivity extends AppCompatActivity {

    /** Single background thread of this screen; shut down in onDestroy. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Handler on the main thread. */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Posts {@code task} to the main thread. */
    public final void postToMain(Runnable task) {
        RunnableDispatcher wrapped = new RunnableDispatcher(this, 20, task);
        // Posted even when called from the main thread, so the task always runs later.
        mainHandler.post(wrapped);
    }

    /**
     * Sets {@code layoutRes} as content view, installs a window insets listener on the
     * root view and attaches a click listener to the back button if there is one.
     */
    public final void setContentWithInsets(int layoutRes) {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(layoutRes);
        View root = findViewById(nl.norlavo.wisp.R.id.root);
        CallbackHandler listener = new CallbackHandler(5);
        ViewCompat.setOnApplyWindowInsetsListener(root, listener);
        View back = findViewById(nl.norlavo.wisp.R.id.back);
        // Layouts without a back view are allowed.
        if (back != null) {
            back.setOnClickListener(new ActionClickListener(1, this));
        }
    }

    /**
     * Registers {@code callback} for the result of {@code contract}; call it before the screen
     * is created (a field initialiser or the constructor).
     */
    public final ActivityResultLauncher registerForResult(ActivityResultCallback callback,
            ActivityResultContract contract) {
        return registerForActivityResult(contract, callback);
    }

    @Override
    public void onDestroy() {
        // Interrupts a running task and drops queued ones before the activity goes away. Any
        // submit made after this throws RejectedExecutionException.
        executor.shutdownNow();
        super.onDestroy();
    }
}
