/*
 * Holds a settable current activity host and a fixed fallback host.
 */
package runtime.handles;

public abstract class Defaults {
    public static host.ActivityHost current;
    public static final host.ActivityHost EMPTY = new host.ActivityHost(null, null, null, 4);
}
