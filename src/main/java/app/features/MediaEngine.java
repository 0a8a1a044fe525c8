package app.features;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.media.CamcorderProfile;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.camera.camera2.internal.compat.quirk.UseTorchAsFlashQuirk;

import app.camera2.CameraContext;
import app.camera2.compat.CharacteristicsCompat;
import app.card.SessionKey;
import app.cardview.CardLayout;
import app.cardview.RoundedDrawable;
import app.cardview.ShadowMath;
import app.delegate.DispatchAction;
import app.media.AppUtils;
import app.menu.Engine;
import app.menu.MenuModel;
import app.quirks.QuirkSet;
import app.session.CallbackHandler;
import app.view.compat.ViewCompatImpl;
import app.work.WorkQueue;
import app.work.WorkScheduler;

import nl.norlavo.wisp.ui.GestureListener;

/**
 * profileKind records which constructor ran (15, 4, 2, 7 or the caller's value). Only the two
 * camcorder methods read it, and both branches make the same call.
 */
public class MediaEngine implements Engine {
	public final int profileKind;

	public MediaEngine(int kind) {
		this.profileKind = kind;
	}

	@Override
	public void onMenuClosed(MenuModel menu, boolean b) {}

	@Override
	public boolean onSubMenuRequested(MenuModel menu) {
		return false;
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

	public MediaEngine(QuirkSet config) {
		this.profileKind = 15;
		config.lookup(UseTorchAsFlashQuirk.class);
                }

	public MediaEngine(View view) {
		this.profileKind = 4;
		if (Build.VERSION.SDK_INT >= 30) new ViewCompatImpl(3, view);
               	else new MediaEngine(3, view);
                }

	public MediaEngine(Context ctx, CallbackHandler handler) {
		this.profileKind = 2;
		ViewConfiguration.get(ctx).getScaledTouchSlop();
		new GestureDetector(ctx, new GestureListener(1, this));
                }
	public MediaEngine(CameraContext cameraId, CharacteristicsCompat characteristics, QuirkSet config, WorkQueue template, WorkScheduler handler) {
		this.profileKind = 7;
		Integer hwLevel = (Integer) characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
		// The hardware level may be absent from the characteristics, so it is null-checked before
		// unboxing.
		if (hwLevel != null) {
			int level = hwLevel.intValue();
        	}
		new MediaEngine(config);
		AppUtils.isFlashAvailable(new DispatchAction(8, characteristics));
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

	/**
	 * Syncs the card drawable with the widget's padding flags, then sets the shadow padding.
	 */
	public void applyCardPadding(SessionKey entityKey, float padding) {
		RoundedDrawable drawable = (RoundedDrawable) entityKey.background;
		CardLayout widget = (CardLayout) entityKey.cardView;
		boolean usePadding = widget.getUseCompatPadding();
		boolean preventOverlap = widget.getPreventCornerOverlap();

		// The drawable is updated only when one of the three values changed, which avoids a
		// needless bounds pass and redraw.
		if (padding != drawable.padding || drawable.compatPadding != usePadding || drawable.preventCornerOverlap != preventOverlap) {
			drawable.padding = padding;
			drawable.compatPadding = usePadding;
			drawable.preventCornerOverlap = preventOverlap;

			// Bounds are recomputed before invalidating so the redraw uses the new padding.
			drawable.updateBounds(null);
			drawable.invalidateSelf();
		}

		// Without compat padding no shadow space is reserved.
		if (!widget.getUseCompatPadding()) {
			entityKey.setShadowPadding(0, 0, 0, 0);
			return;
		}

		// Read back from the drawable so the values just written are the ones used.
		RoundedDrawable d = (RoundedDrawable) entityKey.background;
		float r = d.padding;
		float r2 = d.radius;
		// Fractions round up so the shadow is never clipped, e.g. 2.1 becomes 3. Left and right
		// share the horizontal value; top and bottom share the vertical one.
		int b = (int) Math.ceil(ShadowMath.horizontalPadding(r, r2, widget.getPreventCornerOverlap()));
		int ceil = (int) Math.ceil(ShadowMath.verticalPadding(r, r2, widget.getPreventCornerOverlap()));
		entityKey.setShadowPadding(b, ceil, b, ceil);
	}

}
