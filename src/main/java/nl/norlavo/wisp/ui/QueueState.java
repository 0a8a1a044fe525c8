/*
 * A plain mutable holder with no methods, so each caller reads and writes its flags, counters and
 * collections directly.
 */
package nl.norlavo.wisp.ui;

import app.attachment.PreviewConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;

public final class QueueState {
    public PreviewConfig current;
    public boolean busy;
    public boolean finished;
    public int count;
    public final ArrayList pending = new ArrayList();
    public int index = 0;
    public final ArrayDeque queue = new ArrayDeque();
}
