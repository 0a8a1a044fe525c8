/*
 * Callback interface whose single method, onDismiss, takes no arguments and returns nothing.
 */
package nl.norlavo.wisp.ui;

public interface ActionCallback {

    void onDismiss();

}
