/*
 * Background work for the drawing screen, picked by mode, that always reports back through
 * activity.postToMain. Mode 0 checks whether the address's SMS status is encrypted and, if it is
 * not, looks up the contact name. The other mode decodes the image at the URI into a flat array of
 * ARGB pixels.
 */
package nl.norlavo.wisp.ui;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;

import app.features.SmsFacade;
import app.messaging.ContactNames;

/** Cases: 0 = check the secure status and contact for the URI, other = decode the image at the URI into pixels. */
public final class ImageLoadRunnable implements Runnable {
    public final int mode;
    public final DrawingActivity activity;
    public final Uri uri;

    public ImageLoadRunnable(DrawingActivity activity, Uri uri, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                boolean canSecure = SmsFacade.getStatus(activity, activity.address).isEncrypted();
                // The contact name is looked up only when the status is not encrypted; otherwise
                // null is passed on.
                String contact = canSecure ? null : ContactNames.lookupName(activity, activity.address);
                activity.postToMain(new ActionRunnable2(activity, canSecure, uri, contact));
                break;
            default:
                try {
                    ImageDecoder.Source source = ImageDecoder.createSource(activity.getContentResolver(), uri);
                    Bitmap bmp = ImageDecoder.decodeBitmap(source, new ImageDownscaleListener());
                    int w = bmp.getWidth();
                    int h = bmp.getHeight();
                    // One int per pixel, row by row: a 1000 by 800 image gives 800,000 ints, about
                    // 3.2 MB.
                    int[] px = new int[w * h];
                    bmp.getPixels(px, 0, w, 0, 0, w, h);
                    // The bitmap is released once its pixels are copied, so only the int array
                    // lives on.
                    bmp.recycle();
                    activity.postToMain(new DrawingStateRunnable(activity, px, w, h));
                } catch (Exception | OutOfMemoryError e) {
                    activity.postToMain(new ActionRunnable(4, activity));
                }
                break;
        }
    }
}
