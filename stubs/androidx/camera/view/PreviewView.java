// Stand-in for androidx.camera.view.PreviewView (CameraX, served only as an AAR): a FrameLayout
// that shows a Preview's frames, filling the view and cropping the frame's overflow at the centre,
// and maps touches on it to points on the frame for focusing.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Rational;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    private final ImageView image;
    private volatile Bitmap shown;

    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Takes the preview's frames and shows them on the main thread. */
    public Preview.SurfaceProvider getSurfaceProvider() {
        return request -> request.provideBitmapSink(getContext().getMainExecutor(), frame -> {
            shown = frame;
            image.setImageBitmap(frame);
        });
    }

    /** The frame now shown, or null before the first one. */
    public Bitmap getBitmap() {
        return shown;
    }

    /** Maps view coordinates to the shown frame's normalized coordinates. */
    public MeteringPointFactory getMeteringPointFactory() {
        int viewWidth = Math.max(1, getWidth());
        int viewHeight = Math.max(1, getHeight());
        Bitmap frame = shown;
        return new MeteringPointFactory(new Rational(viewWidth, viewHeight)) {
            @Override
            protected PointF convertPoint(float x, float y) {
                if (frame == null) {
                    return new PointF(x / viewWidth, y / viewHeight);
                }
                // The frame is scaled to cover the view and centred, as CENTER_CROP draws it.
                float scale = Math.max((float) viewWidth / frame.getWidth(),
                        (float) viewHeight / frame.getHeight());
                float left = (viewWidth - frame.getWidth() * scale) / 2f;
                float top = (viewHeight - frame.getHeight() * scale) / 2f;
                return new PointF((x - left) / scale / frame.getWidth(),
                        (y - top) / scale / frame.getHeight());
            }
        };
    }
}
