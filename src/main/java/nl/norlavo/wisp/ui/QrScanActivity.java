/*
 * Shows a camera preview for reading a QR code, with close and torch buttons and touch handling on
 * the preview. onCreate sets the prompt from the "prompt" extra or a default string. If the native
 * reader is unavailable it stops with a message; otherwise it starts the camera now or requests
 * CAMERA first through QrScanCallback. startCamera waits for the camera provider and finishes on
 * the main thread. The activity owns a single-thread executor and shuts it down in onDestroy.
 */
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

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;

import nl.norlavo.wisp.R;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

public class QrScanActivity extends BaseWispActivity {

    public static final int NONE = 0;
    public static final int DEFAULT_FLAGS = 0;
    public static final int REQUEST_CODE_UNUSED = 0;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ActivityResultLauncher permissionLauncher =
            registerForResult(new QrScanCallback(this), new ActivityResultContracts.RequestPermission());
    public PreviewView previewView;
    public LifecycleCamera camera;
    /**
     * Volatile, so a write from one thread is seen by other threads without locking.
     */
    public volatile boolean scanned;
    public boolean torchOn;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);
        previewView = findViewById(R.id.scan_preview);
        String prompt = getIntent().getStringExtra("prompt");
        ((TextView) findViewById(R.id.scan_prompt))
                .setText(prompt == null ? getString(R.string.qr_scan_prompt) : prompt);
        findViewById(R.id.scan_close).setOnClickListener(new ActionClickListener(7, this));
        ImageButton torch = findViewById(R.id.scan_torch);
        torch.setOnClickListener(
                new app.listeners.ClickDispatcher(this, 19, torch));
        previewView.setOnTouchListener(
                new ScanFocusListener(this));
        // The close and torch listeners are already set here, but with no reader the camera is
        // never started and the permission is never requested.
        if (!QrReader.available) {
            ((TextView) findViewById(R.id.scan_prompt))
                    .setText(R.string.qr_scan_unavailable);
            return;
        }
        if (checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            permissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    public final void startCamera() {
        // The camera provider is initialised once; the use cases are bound on the main thread
        // when it is ready.
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        future.addListener(new UiTask(this, 23, future), getMainExecutor());
    }

    @Override
    public final void onDestroy() {
        // shutdown lets tasks already queued finish but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }
}
