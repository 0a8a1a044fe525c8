/*
 * Sends text from the thread screen through SmsFacade. firstText and secondText are passed on in
 * that order, and the action picks the call: 0 uses sendPlainCompressed, 1 uses sendMessage, and
 * every other value uses deliverMessage with a null matcher. The runnable does no thread switching
 * itself, so the send happens on whichever thread runs it.
 */
package nl.norlavo.wisp.ui;

import app.features.SmsFacade;

public final class ThreadActionRunnable2 implements Runnable {
    public final ThreadActivity activity;
    public final String firstText;
    public final String secondText;
    public final int action;

    public ThreadActionRunnable2(ThreadActivity activity, String firstText, String secondText, int action) {
        this.action = action;
        this.activity = activity;
        this.firstText = firstText;
        this.secondText = secondText;
    }

    @Override public final void run() {
        int action = this.action;
        String secondText = this.secondText;
        String firstText = this.firstText;
        ThreadActivity activity = this.activity;
        switch (action) {
            case 0:
                SmsFacade.sendPlainCompressed(activity, firstText, secondText);
                break;
            case 1:
                SmsFacade.sendMessage(activity, firstText, secondText);
                break;
            case 2:
                SmsFacade.deliverMessage(activity, firstText, secondText, null);
                break;
            default:
                SmsFacade.deliverMessage(activity, firstText, secondText, null);
        }
    }
}
