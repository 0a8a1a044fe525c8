package app.view.compat;

/**
 * Told when an animation runs: unlock when it starts, lock when it is cancelled, close when it
 * ends (a view property animation listener under the app's own names).
 */
public interface BoardCallback {
    void lock();

    void unlock();

    void close();
}
