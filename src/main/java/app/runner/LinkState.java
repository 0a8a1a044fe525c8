/*
 * Plain mutable record of a link's mode, flags, retry count and level.
 */
package app.runner;

public final class LinkState {
    public int mode;
    public boolean locked;
    public boolean active;
    public boolean confirmed;
    public int retries;
    public int level;
}
