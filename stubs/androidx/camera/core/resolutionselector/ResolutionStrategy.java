// Stand-in for androidx.camera.core.resolutionselector.ResolutionStrategy (CameraX, served only
// as an AAR): the frame size a use case asks for, and what to do when the camera has no such
// size. The stand-in camera makes frames no larger than the bound size.
package androidx.camera.core.resolutionselector;

import android.util.Size;

public final class ResolutionStrategy {
    public static final int FALLBACK_RULE_NONE = 0;
    public static final int FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1;
    public static final int FALLBACK_RULE_CLOSEST_HIGHER = 2;
    public static final int FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER = 3;
    public static final int FALLBACK_RULE_CLOSEST_LOWER = 4;

    /** The camera's largest frame size. */
    public static final ResolutionStrategy HIGHEST_AVAILABLE_STRATEGY =
            new ResolutionStrategy(null, FALLBACK_RULE_NONE);

    private final Size boundSize;
    private final int fallbackRule;

    public ResolutionStrategy(Size boundSize, int fallbackRule) {
        this.boundSize = boundSize;
        this.fallbackRule = fallbackRule;
    }

    public Size getBoundSize() {
        return boundSize;
    }

    public int getFallbackRule() {
        return fallbackRule;
    }
}
