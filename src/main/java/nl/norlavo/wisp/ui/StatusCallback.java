/*
 * Declares one callback that takes a status text, a pending outgoing count and a listening flag.
 */
package nl.norlavo.wisp.ui;

public interface StatusCallback {
    void onStatusChanged(String status, int pendingOutgoing, boolean listening);
}
