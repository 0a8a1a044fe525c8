/*
 * Single-method callback with no arguments or result, used to signal that something has finished.
 */
package app.media;

public interface OnFinishListener {
    void onFinished();
}
