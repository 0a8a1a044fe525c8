package nl.norlavo.wisp.ui;

import android.widget.RadioGroup;

/** Runs its task whenever the checked button of a radio group changes. */
public final class CheckedChangeRunner implements RadioGroup.OnCheckedChangeListener {
    public final Runnable task;

    public CheckedChangeRunner(Runnable task) {
        this.task = task;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        task.run();
    }
}
