/*
 * Bundles a label and a raw list with two one-shot latches, each opened by a single countDown,
 * which threads can await to signal readiness and completion.
 */
package app.runner;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public final class ExchangeState {

    public final CountDownLatch readyLatch = new CountDownLatch(1);
    public final CountDownLatch doneLatch = new CountDownLatch(1);
    public final String label;
    public final ArrayList items;

    public ExchangeState(String str, ArrayList arrayList) {
        this.label = str;
        this.items = arrayList;
    }
}
