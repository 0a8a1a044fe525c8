package app.features;

import android.media.CamcorderProfile;
import android.util.Log;

/**
 * profileKind records which constructor ran (15, 4, 2, 7 or the caller's value). Only the two
 * camcorder methods read it, and both branches make the same call.
 */
public class MediaEngine {
	public final int profileKind;

	public MediaEngine(int kind) {
		this.profileKind = kind;
	}

	/**
	 * Every log method writes under the "WispEngine" tag.
	 */
	public static void logInfo(String msg) {
		Log.i("WispEngine", msg);
        }
	public static void logWarning(String msg, Exception e) {
        Log.w("WispEngine", msg, e);
        }

	public static void logError(String msg, Exception e) {
		Log.e("WispEngine", msg, e);
        }

	public static android.graphics.Path createLinePath(float startX, float startY, float endX, float endY) {
			android.graphics.Path path = new android.graphics.Path();
			path.moveTo(startX, startY);
			path.lineTo(endX, endY);
			return path;
        }

	public MediaEngine(int kind, Object obj) {
		this.profileKind = kind;
                }

	public CamcorderProfile getCamcorderProfile(int cameraId, int quality) {
		switch (profileKind) {
			case 6:
				return CamcorderProfile.get(cameraId, quality);
			default:
				return CamcorderProfile.get(cameraId, quality);
		}
	}

	public boolean hasCamcorderProfile(int cameraId, int quality) {
		switch (profileKind) {
			case 6:
				return CamcorderProfile.hasProfile(cameraId, quality);
			default:
				return CamcorderProfile.hasProfile(cameraId, quality);
		}
	}

}
