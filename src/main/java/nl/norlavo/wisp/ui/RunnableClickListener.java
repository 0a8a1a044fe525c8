/*
 * Click listener that runs its stored Runnable; every kind value, 0, 1, 2 or any other, runs the
 * same action.
 */
package nl.norlavo.wisp.ui;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int kind;
    public final Runnable action;

    public RunnableClickListener(Runnable action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0, 1 -> {
                action.run();
            }
            case 2 -> {
                action.run();
            }
            default -> {
                action.run();
            }
        }
    }
}
