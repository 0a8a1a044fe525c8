/*
 * Immutable wrapper holding a single int value.
 */
package nl.norlavo.wisp.ui;

public final class IndexHolder {
    public final int value;
    
    public IndexHolder(int value) {
        this.value = value;
    }
}
