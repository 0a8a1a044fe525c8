/*
 * Serves QrScanActivity twice: as the camera permission result callback, which starts the camera
 * or shows a prompt that the camera is needed, and as the CameraX analyzer that decodes frames
 * until a QR code is read.
 */
package nl.norlavo.wisp.ui;

import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import nl.norlavo.wisp.R;

public final class QrScanCallback implements ActivityResultCallback, ImageAnalysis.Analyzer {
    public final QrScanActivity activity;

    public QrScanCallback(QrScanActivity qrScanActivity) {
        this.activity = qrScanActivity;
    }

    @Override
    public void onActivityResult(Object obj) {
        Boolean granted = (Boolean) obj;
        QrScanActivity qrScanActivity = this.activity;
        if (granted) {
            qrScanActivity.startCamera();
        } else {
            ((TextView) qrScanActivity.findViewById(R.id.scan_prompt)).setText(R.string.qr_scan_needs_camera);
        }
    }

    @Override
    public void analyze(ImageProxy sizedImageProxy) {
        QrScanActivity qrScanActivity = this.activity;
        try {
            // scanned is checked before and after decoding, so once a code has been read later
            // frames are skipped and only closed.
            if (qrScanActivity.scanned) {
                return;
            }
            // Only the first plane is decoded, together with its row stride, the frame size and
            // the rotation.
            ImageProxy.PlaneProxy keyBytes = sizedImageProxy.getPlanes()[0];
            String decode = QrReader.decode(keyBytes.getBuffer(), sizedImageProxy.getWidth(), sizedImageProxy.getHeight(), keyBytes.getRowStride(), sizedImageProxy.getImageInfo().getRotationDegrees());
            if (decode != null && !qrScanActivity.scanned) {
                qrScanActivity.scanned = true;
                qrScanActivity.runOnUiThread(new UiTask(qrScanActivity, 22, decode));
            }
        } finally {
            // The frame is closed in finally on every path, including the early return and
            // exceptions; CameraX delivers no further frames to the analyzer until it is closed.
            sizedImageProxy.close();
        }
    }
}
