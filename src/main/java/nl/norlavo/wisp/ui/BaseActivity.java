package nl.norlavo.wisp.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.util.WindowInsetsHelper;

/**
 * Shared behaviour for every Wisp screen: an edge-to-edge window, a single IO
 * thread, and callbacks that are ignored once the activity is gone. A back
 * button with id {@code back} is wired up centrally.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** Background work; never block the UI thread. */
    protected final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Sets the layout edge-to-edge and pads its root for the system bars. */
    protected void setEdgeToEdgeContent(int layoutRes) {
        // Must precede setContentView. The layout must contain a view with id root to receive the
        // bar padding.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(layoutRes);
        WindowInsetsHelper.padForSystemBars(findViewById(R.id.root));
        // Optional. Layouts without a back view are fine.
        View back = findViewById(R.id.back);
        if (back != null) {
            back.setOnClickListener(v -> finish());
        }
    }

    /** Keeps the window out of screenshots and the recents switcher. */
    protected void preventScreenCapture() {
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE,
                android.view.WindowManager.LayoutParams.FLAG_SECURE);
    }

    /** Runs the callback on the UI thread unless the activity is gone. */
    protected void onMain(Runnable action) {
        main.post(() -> {
            // Checked when the callback runs, not when it is posted, because the activity may
            // finish in between.
            if (!isFinishing() && !isDestroyed()) {
                action.run();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Interrupts the running task and drops queued ones. Their onMain results are skipped
        // anyway once destroyed.
        io.shutdownNow();
        super.onDestroy();
    }
}
