package nl.norlavo.wisp.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.camera.lifecycle.LifecycleCamera;
import androidx.camera.view.PreviewView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import activity.BaseActivity;
import callbacks.CallbackFutures;
import camera.CameraXInitializer;
import deferred.DeferredFuture;
import delegate.ContextFunction;
import app.delegate.DelegatingAdapter;
import app.delegate.TaskDispatcher;
import executors.CameraExecutors;
import executors.DirectExecutor;
import futures.FutureChain;
import futures.FutureTransforms;
import listeners.TargetClickListener;
import nl.norlavo.wisp.R;
import app.result.ResultLauncher;

public class QrScanActivity extends BaseActivity {

    public static final int NONE = 0;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ResultLauncher permissionLauncher =
            M(new CameraPermissionCallback(this), new androidx.fragment.app.f0_2(5));
    public PreviewView previewView;
    public LifecycleCamera camera;
    /**
     * volatile so a write from one thread is seen by others.
     */
    public volatile boolean scanned;
    public boolean torchOn;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);
        previewView = findViewById(R.id.scan_preview);
        // An optional "prompt" extra replaces the default prompt.
        String prompt = getIntent().getStringExtra("prompt");
        ((TextView) findViewById(R.id.scan_prompt))
                .setText(prompt == null ? getString(R.string.qr_scan_prompt) : prompt);
        findViewById(R.id.scan_close).setOnClickListener(new ClickDispatcher(7, this));
        ImageButton torch = findViewById(R.id.scan_torch);
        torch.setOnClickListener(
                new TargetClickListener(this, 19, torch));
        previewView.setOnTouchListener(
                new ScanFocusListener(this));
        // Without the reader, the screen shows the unavailable text and never requests the camera
        // or its permission.
        if (!QrReader.available) {
            ((TextView) findViewById(R.id.scan_prompt))
                    .setText(R.string.qr_scan_unavailable);
            return;
        }
        if (checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            // The permission callback handles the result.
            permissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    public final void startCamera() {
        // Initialise the camera provider once, then continue on the main thread.
        androidx.camera.lifecycle.d_2 provider = androidx.camera.lifecycle.d_2.g;
        DeferredFuture initFuture;
        // Holding the provider's lock means only one init future is ever created. Later calls
        // reuse the stored one.
        synchronized (provider.a) {
            initFuture = provider.b;
            if (initFuture == null) {
                CameraXInitializer initializer = new CameraXInitializer(this);
                initFuture = CallbackFutures.fromCallback(
                        new TaskDispatcher(provider, 1, initializer));
                provider.b = initFuture;
            }
        }
        androidx.camera.lifecycle.c_2 onReady = new androidx.camera.lifecycle.c_2(0, this);
        ContextFunction run = new ContextFunction(2, onReady);
        DirectExecutor direct = CameraExecutors.direct();
        // The transform runs on the direct executor, in whichever thread completes the init. Only
        // the listener below runs on the main thread.
        FutureChain future =
                FutureTransforms.transform(
                        initFuture,
                        new DelegatingAdapter(14, run),
                        direct);
        future.addListener(new UiTask(this, 23, future), getMainExecutor());
    }

    @Override
    public final void onDestroy() {
        // Queued tasks may still finish, but no new ones are accepted.
        executor.shutdown();
        super.onDestroy();
    }
}
