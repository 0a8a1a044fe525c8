package app.session;

import java.util.List;

/**
 * Implementors supply checkBundle and isValid; matches falls back to isValid.
 */
public interface MessageMatcher {
    boolean checkBundle(String source, long time, List visible);

    /** By default only the last argument decides. */
    default boolean matches(int kind, int type, String message, String sessionId) {
        return isValid(sessionId);
    }

    boolean isValid(String plain);
}
