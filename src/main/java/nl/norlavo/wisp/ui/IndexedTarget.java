/*
 * Immutable pairing of an int index with a Stroke2, both set once at construction.
 */
package nl.norlavo.wisp.ui;

import app.attachment.Stroke2;

public final class IndexedTarget {
    public final int index;
    public final Stroke2 target;
    public IndexedTarget(int idx, Stroke2 path) { 
        index = idx; 
        target = path; 
    }
}
