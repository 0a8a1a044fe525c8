/*
 * Key-value setting whose constructor limits the value to four kinds.
 */
package app.math;

import java.util.Set;

public final class Setting {
    public final String key;
    public final Object value; //String, Long, Boolean or a set of Strings

    public Setting(Object value, String key) {
        // Only the runtime class is checked, so an Integer is rejected and must be passed as a
        // Long.
        if (!(value instanceof Boolean) && !(value instanceof Long) && !(value instanceof String) && !(value instanceof Set)) {
            throw new IllegalArgumentException("A setting is a boolean, long, string or set of strings");
        }
        this.key = key;
        this.value = value;
    }
}
