package nl.norlavo.wisp.ui;

import android.view.MotionEvent;
import android.view.View;

import androidx.camera.core.CameraControl;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;

import java.util.concurrent.TimeUnit;

/**
 * Tap-to-focus on the QR preview. It builds a metering point from the touch position and sends a
 * focus action to the camera control.
 */
public final class ScanFocusListener implements View.OnTouchListener {
    public final QrScanActivity activity;

    public ScanFocusListener(QrScanActivity qrScanActivity) {
        this.activity = qrScanActivity;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        QrScanActivity qrScanActivity = this.activity;
        // Only a finger lift with a bound camera focuses. Every event is consumed either way.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP && qrScanActivity.camera != null) {
            MeteringPointFactory meteringPointFactory = qrScanActivity.previewView.getMeteringPointFactory();
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            // The factory maps the touch position from view coordinates to the camera's.
            MeteringPoint point = meteringPointFactory.createPoint(x, y);
            CameraControl cameraControl = qrScanActivity.camera.getCameraControl();
            // The focus is cancelled again after 4 seconds.
            FocusMeteringAction focusMeteringAction = new FocusMeteringAction.Builder(point)
                    .setAutoCancelDuration(4L, TimeUnit.SECONDS)
                    .build();
            cameraControl.startFocusAndMetering(focusMeteringAction);
            // performClick keeps accessibility click handling working for a view that consumes
            // touches itself.
            view.performClick();
            return true;
        }
        return true;
    }
}
