package nl.norlavo.wisp.ui;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.Rational;
import android.view.MotionEvent;
import android.view.View;

import b0.u1_2;
import o0.j_2;
import camera.v0_2;
import camera.w0_2;
import camera.w_2;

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
        int i = QrScanActivity.DEFAULT_FLAGS;
        // Action 1 is ACTION_UP, so only a finger lift with a bound camera focuses. Every event is
        // consumed either way.
        if (motionEvent.getAction() == 1 && qrScanActivity.camera != null) {
            w0_2 meteringPointFactory = qrScanActivity.previewView.getMeteringPointFactory();
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            j_2 factory = (j_2) meteringPointFactory;
            float[] fArr = {x, y};
            PointF pointF;
            // The factory's transform is read under its lock. With no matrix set yet, its preset
            // point e is used instead of the touch position.
            synchronized (factory) {
                Matrix matrix = factory.d;
                if (matrix == null) {
                    pointF = j_2.e;
                } else {
                    matrix.mapPoints(fArr);
                    pointF = new PointF(fArr[0], fArr[1]);
                }
            }
            float f = pointF.x;
            float f2 = pointF.y;
            Rational rational = meteringPointFactory.a;
            v0_2 point = new v0_2();
            point.a = f;
            point.b = f2;
            point.c = rational;
            u1_2 cameraControl = qrScanActivity.camera.N.a0;
            w_2 focusMeteringAction = new w_2(point);
            // The action's value a is 4 seconds, stored as 4000 ms.
            focusMeteringAction.a = TimeUnit.SECONDS.toMillis(4L);
            cameraControl.b(new w_2(focusMeteringAction));
            // performClick keeps accessibility click handling working for a view that consumes
            // touches itself.
            view.performClick();
            return true;
        }
        return true;
    }
}
