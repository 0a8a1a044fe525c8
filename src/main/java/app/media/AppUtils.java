/*
 * Combines an abstract callback contract (completion, typeface, reset and multiplier changes) with
 * static helpers whose only shared state is the cached instrument bank. The helpers cover X25519
 * key agreement and key-pair creation, a once-per-process asset load, Kotlin class boxing, camera
 * capability and flash checks, phone-number regex selection, validation and matching, and turning
 * theme attributes into integers or motion-easing interpolators. The phone helpers form a chain:
 * getPhoneNumberPattern picks a built-in or validated custom regex, and matchesPattern applies it
 * to input stripped of separators, treating a null pattern as accepting everything.
 * resolveInterpolator relies on matchesFunction and parseControlPoint to parse cubic-bezier and
 * path strings.
 */
package app.media;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Path;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.animation.AnimationUtils;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.util.PathParser;
import android.view.animation.PathInterpolator;

import androidx.camera.camera2.internal.compat.quirk.DeviceQuirks;
import androidx.camera.camera2.internal.compat.quirk.FlashAvailabilityBufferUnderflowQuirk;
import androidx.camera.core.CameraUnavailableException;
import androidx.camera.core.InitializationException;

import app.features.GameHelper;
import app.synth.SoundBank;
import app.math.BackupKeyStore;
import app.logging.Logger2;
import keys.EphemeralKeyPair;

import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;

import org.bouncycastle.crypto.agreement.X25519Agreement;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.bouncycastle.math.ec.rfc7748.X25519;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public abstract class AppUtils {
    /**
     * Process-wide cache guarded by the AppUtils.class lock in loadInstruments; stays null until a
     * load succeeds.
     */
    public static SoundBank instruments;
    /**
     * Latches a failed load, so later calls return null at once instead of reading the asset
     * again.
     */
    public static boolean instrumentsLoadFailed;

    public abstract void onComplete();

    public abstract void onTypefaceChanged(Typeface selectedTypeface, boolean changed);

    /**
     * Empty default body, so subclasses override it only when a reset matters to them.
     */
    public void onReset() {
    }

    public abstract void onValueChanged(int selectedMultiplier);

    /**
     * Computes the raw 32-byte X25519 shared secret from a 32-byte private scalar and a 32-byte
     * peer key, turning every failure into a GeneralSecurityException.
     */
    public static byte[] x25519Agree(byte[] privateKey, byte[] peerPublicKey) throws GeneralSecurityException {
        if (privateKey == null || privateKey.length != 32 || peerPublicKey == null || peerPublicKey.length != 32) {
            throw new GeneralSecurityException("Bad X25519 key length");
        }
        byte[] shared = new byte[32];
        try {
            X25519Agreement x25519 = new X25519Agreement();
            x25519.init(new X25519PrivateKeyParameters(privateKey, 0));
            x25519.calculateAgreement(new X25519PublicKeyParameters(peerPublicKey, 0), shared, 0);
        } catch (RuntimeException e) {
            throw new GeneralSecurityException("X25519 agreement failed", e);
        }
        // ORs every byte together; the result stays zero only when all 32 output bytes are zero,
        // which X25519 yields for low-order peer points, and that case is rejected.
        int zero = 0;
        for (byte b : shared) {
            zero |= b;
        }
        if (zero == 0) {
            throw new GeneralSecurityException("Low-order X25519 public key");
        }
        return shared;
    }

    /// The instrument bank, loaded once per process from `assets/music/instruments.hbank` and cached. `null` when
    /// the "recorded" music preference is off or the asset failed to load, so callers just check for null.
    public static SoundBank loadInstruments(Context ctx) {
        // The preference check runs before the lock, so with "recorded" off (it defaults to on)
        // null is returned without touching the cache.
        if (!GameHelper.musicPrefs(ctx).getBoolean("recorded", true)) {
            return null;
        }
        // The class-level lock makes the asset read happen at most once even when several threads
        // call at the same time.
        synchronized (AppUtils.class) {
            if (instruments != null || instrumentsLoadFailed) {
                return instruments;
            }
            long startNanos = System.nanoTime();
            try (InputStream in = ctx.getApplicationContext().getAssets().open("music/instruments.hbank")) {
                instruments = SoundBank.load(in);
                Log.i("WispSongs", "Instruments read in " + ((System.nanoTime() - startNanos) / 1_000_000) + " ms");
            } catch (IOException | RuntimeException e) {
                instrumentsLoadFailed = true;
                Log.w("WispSongs", "Instruments couldn't be read: " + e.getClass().getSimpleName());
            }
            return instruments;
        }
    }

    /// Creates an [EphemeralKeyPair] from 32 fresh random bytes and the encoded point derived from them;
    /// throws [IllegalStateException] if the derived point fails the curve check.
    public static EphemeralKeyPair generateCurve25519KeyPair(SecureRandom random) {
        // A fresh 32-byte private scalar is drawn from the caller's SecureRandom.
        byte[] privateKey = new X25519PrivateKeyParameters(random).getEncoded();
        byte[] publicKey = BackupKeyStore.keyBytes(privateKey);

        byte[] extended = new byte[32];
        // Bouncy Castle prunes the scalar, multiplies the Edwards base point, throws
        // IllegalStateException when the point fails the curve check, and encodes the point's
        // Montgomery u = (1 + y)/(1 − y).
        X25519.scalarMultBase(privateKey, 0, extended, 0);

        byte[] reversedPrivateKey = new byte[32];
        System.arraycopy(extended, 0, reversedPrivateKey, 0, 32);
        byte[] sharedSecret = BackupKeyStore.keyBytes(reversedPrivateKey);

        return new EphemeralKeyPair(publicKey, sharedSecret);
    }

    /**
     * Maps a Kotlin class to its Java class, replacing each of the nine primitive types with its
     * wrapper; int gives Integer.class and void gives Void.class, while String.class comes back
     * unchanged.
     */
    public static final Class toBoxedClass(KClass kClass) {
        Intrinsics.checkNotNullParameter(kClass, "<this>");
        // The cast expects the KClass to be a ClassBasedDeclarationContainer; any other
        // implementation throws ClassCastException.
        Class cls = ((ClassBasedDeclarationContainer) kClass).getJClass();
        if (cls.isPrimitive()) {
            switch (cls.getName()) {
                case "double":
                    return Double.class;
                case "int":
                    return Integer.class;
                case "byte":
                    return Byte.class;
                case "char":
                    return Character.class;
                case "long":
                    return Long.class;
                case "void":
                    return Void.class;
                case "boolean":
                    return Boolean.class;
                case "float":
                    return Float.class;
                case "short":
                    return Short.class;
            }
        }
        return cls;
    }

    /**
     * True for values of the form name(...), e.g. "cubic-bezier(0.4,0,0.2,1)" with "cubic-bezier";
     * the text inside the parentheses is not checked.
     */
    public static boolean matchesFunction(String attributeValue, String functionString) {
        return attributeValue.startsWith(functionString + "(") && attributeValue.endsWith(")");
    }

    /**
     * Float.parseFloat trims surrounding spaces, so " 0.2" gives 0.2, and throws
     * NumberFormatException on non-numeric text; values outside the closed range 0 to 1, such as
     * 1.5, are rejected.
     */
    public static float parseControlPoint(String[] bezierParams, int index) {
        float controlPoint = Float.parseFloat(bezierParams[index]);
        if (controlPoint < 0.0f || controlPoint > 1.0f) {
            throw new IllegalArgumentException("Motion easing control point value must be between 0 and 1; instead got: "
                    + controlPoint);
        }
        return controlPoint;
    }

    /**
     * The query asks for a phone-number regex for the trimmed country, or "my country" when it is
     * null or blank; Uri.encode percent-escapes spaces and punctuation so the text fits in one
     * query parameter.
     */
    public static String buildPhoneSearchUrl(String country) {
        String phoneNumberPrompt = "java regex that matches every mobile phone number in "
                + ((country == null || country.trim().isEmpty()) ? "my country" : country.trim())
                + ", both with the international prefix and in national format";
        String q = Uri.encode(phoneNumberPrompt);
        return "https://www.google.com/search?q=" + q;
    }

    /**
     * True only when the camera lists the BACKWARD_COMPATIBLE capability; a missing capability
     * array counts as false.
     */
    public static boolean isBackwardCompatible(String cameraId, CameraManager cameraManagerCompat) throws InitializationException {
        // Under Robolectric the characteristics are never read and the camera counts as
        // compatible.
        if ("robolectric".equals(Build.FINGERPRINT)) {
            return true;
        }
        int[] availableCapabilities;
        try {
            availableCapabilities =
                    cameraManagerCompat.getCameraCharacteristics(cameraId).get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        } catch (CameraAccessException e) {
            // Access failures become an InitializationException that keeps the platform's reason
            // code.
            throw new InitializationException(new CameraUnavailableException(e.getReason(), e));
        }
        if (availableCapabilities != null) {
            for (int capability : availableCapabilities) {
                if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every failure mode reduces to false: a BufferUnderflowException is logged at debug level on
     * devices flagged with the quirk and as an error elsewhere, and a missing key is logged as a
     * warning.
     */
    public static boolean isFlashAvailable(CameraCharacteristics characteristics) {
        Boolean available;
        try {
            available =
                    characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        } catch (BufferUnderflowException e) {
            if (DeviceQuirks.get(FlashAvailabilityBufferUnderflowQuirk.class) != null) {
                Logger2.debug(
                        "FlashAvailability",
                        String.format(
                                "Device is known to throw an exception while checking flash availability. "
                                        + "Flash is not available. [Manufacturer: %s, Model: %s, API Level: %d].",
                                Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT));
            } else {
                Logger2.error(
                        "FlashAvailability",
                        String.format(
                                "Exception thrown while checking for flash availability on device not known to throw "
                                        + "exceptions during this check. Please file an issue at "
                                        + "https://issuetracker.google.com/issues/new?component=618491&template=1257717 "
                                        + "with this error message [Manufacturer: %s, Model: %s, API Level: %d].\n"
                                        + "Flash is not available.",
                                Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT),
                        e);
            }
            // Setting false here skips the null warning below, so an underflow is logged only
            // once.
            available = false;
        }
        if (available == null) {
            Logger2.warn("FlashAvailability", "Characteristics did not contain key FLASH_INFO_AVAILABLE. Flash is "
                    + "not available.");
        }
        return available != null ? available : false;
    }

    /**
     * Tests the whole input after removing whitespace, parentheses, hyphens, dots and slashes,
     * keeping the plus sign; "+31 (6) 12-34.56/78" becomes "+31612345678", which the nl_mobile
     * pattern accepts. Null input is tested as the empty string and an invalid pattern returns
     * false.
     */
    public static boolean matchesPattern(String pattern, String cipherText) {
        if (pattern == null) return true;
        try {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile(pattern)
                .matcher(cipherText != null
                    ? cipherText.replaceAll("[\\s()\\-./]", "") : "");
            return m.matches();
        } catch (java.util.regex.PatternSyntaxException e) {
            return false;
        }
    }

    /**
     * Two selection keys map to built-in patterns, and "custom" gives the trimmed text only when
     * validatePattern accepts it; any other case returns null, which matchesPattern treats as no
     * filter.
     */
    public static String getPhoneNumberPattern(String selection, String custom) {
        if ("nl_mobile".equals(selection)) {
            // Both built-ins accept +31, 0031 or a leading 0 as prefix; this one then takes only 6
            // plus a digit from 1 to 5 or 8 plus seven digits, or 97 plus nine digits.
            return "(?:\\+31|0031|0)(?:6[1-58]\\d{7}|97\\d{9})";
        }
        if ("nl".equals(selection)) {
            return "(?:\\+31|0031|0)(?:[1-57]\\d{8}|8[1-9]\\d{7}|6[1-58]\\d{7}|97\\d{9})";
        }
        if ("custom".equals(selection) && custom != null && !custom.trim().isEmpty()
                && validatePattern(custom) == null) {
            return custom.trim();
        }
        return null;
    }

    /**
     * Returns the data only for a decimal integer; a null result or any other type, hexadecimal
     * integers included, gives the fallback.
     */
    public static int resolveIntAttr(Context context, int attr, int fallback) {
        TypedValue v = app.core.AppUtils.resolveThemeAttribute(context, attr);
        return (v != null && v.type == TypedValue.TYPE_INT_DEC) ? v.data : fallback;
    }

    /**
     * An unresolved attribute gives the fallback, a cubic-bezier(...) string becomes a four-point
     * PathInterpolator, a path(...) string becomes a PathInterpolator along that path, and any
     * other string is loaded as an interpolator resource by its id.
     */
    public static TimeInterpolator resolveInterpolator(Context context, int themeAttr, TimeInterpolator fallback) {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, an @interpolator reference resolves to a string holding its file
        // path, with resourceId kept for the last branch.
        if (!context.getTheme().resolveAttribute(themeAttr, typedValue, true)) {
            return fallback;
        }
        if (typedValue.type != TypedValue.TYPE_STRING) {
            // This should cause a crash.
            throw new IllegalArgumentException("Motion easing theme attribute must be an @interpolator resource"
                    + " for ?attr/motionEasing*Interpolator attributes or a string for ?attr/motionEasing* "
                    + "attributes.");
        }
        String motionEasingAttributeValue = String.valueOf(typedValue.string);
        if (matchesFunction(motionEasingAttributeValue, "cubic-bezier")
                || matchesFunction(motionEasingAttributeValue, "path")) {
            if (matchesFunction(motionEasingAttributeValue, "cubic-bezier")) {
                // substring 'cubic-bezier(' and ')' to get the values.
                String letters = motionEasingAttributeValue.substring(
                        "cubic-bezier(".length(), motionEasingAttributeValue.length() - 1);
                // Splitting keeps spaces around each part, which parseFloat then trims;
                // "cubic-bezier(0.4, 0, 0.2, 1)" gives four parts.
                String[] bezierParams = letters.split(",");
                if (bezierParams.length != 4) {
                    throw new IllegalArgumentException(
                            "Motion easing theme attribute must have 4 control points if using bezier curve format; "
                                    + "instead got: " + bezierParams.length);
                }
                float x1 = parseControlPoint(bezierParams, 0);
                float y1 = parseControlPoint(bezierParams, 1);
                float x2 = parseControlPoint(bezierParams, 2);
                float y2 = parseControlPoint(bezierParams, 3);
                return new PathInterpolator(x1, y1, x2, y2);
            } else if (matchesFunction(motionEasingAttributeValue, "path")) {
                // 'path('.length() is 5 chars
                String pathString = motionEasingAttributeValue.substring(
                        5, motionEasingAttributeValue.length() - 1);
                Path path = new Path();
                PathParser.PathData pathDataNodes = new PathParser.PathData(pathString);
                try {
                    // A parse error is rethrown with the path text in its message.
                    PathParser.createPathFromPathData(path, pathDataNodes);
                } catch (RuntimeException e) {
                    throw new RuntimeException("Error in parsing " + pathString, e);
                }
                return new PathInterpolator(path);
            } else {
                throw new IllegalArgumentException("Invalid motion easing type: " + motionEasingAttributeValue);
            }
        } else {
            // Strings in neither function form are treated as resolved resource references and
            // loaded through AnimationUtils.
            return AnimationUtils.loadInterpolator(context, typedValue.resourceId);
        }
    }

    /**
     * Returns null when the trimmed pattern compiles, else a user-facing message: null or blank
     * input gives "Enter a pattern", and a syntax error gives its description plus a 1-based
     * position, so index 3 reads "(at position 4)"; a negative index leaves the position out.
     */
    public static String validatePattern(String pattern) {
        if (pattern == null || pattern.trim().isEmpty()) return "Enter a pattern";
        try {
            java.util.regex.Pattern.compile(pattern.trim());
            return null;
        } catch (java.util.regex.PatternSyntaxException e) {
            return "Not a valid pattern: " + e.getDescription()
                + (e.getIndex() >= 0 ? " (at position " + (e.getIndex() + 1) + ")" : "");
        }
    }
}
