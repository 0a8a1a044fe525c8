/*
 * On a dialog button press, reads the checked radio button of one or two groups and takes its tag.
 * It passes the results with the check box state to callback.onStatusChanged. A non-null first
 * only decides whether the first group is read; hasSecond does the same for the second group.
 */
package nl.norlavo.wisp.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

/**
 * Reads the checked radio buttons and the check box of a dialog and reports them to
 * a {@link StatusCallback}; does nothing while a required choice is missing.
 */
public final class RadioDialogListener implements DialogInterface.OnClickListener {

    public final Object first;
    public final RadioGroup firstGroup;
    public final boolean hasSecond;
    public final RadioGroup secondGroup;
    public final StatusCallback callback;
    public final CheckBox checkBox;

    public RadioDialogListener(Object first, RadioGroup firstGroup, boolean hasSecond,
            RadioGroup secondGroup, StatusCallback callback, CheckBox checkBox) {
        this.first = first;
        this.firstGroup = firstGroup;
        this.hasSecond = hasSecond;
        this.secondGroup = secondGroup;
        this.callback = callback;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        View checkedFirst = null;
        if (first != null) {
            // With nothing checked, getCheckedRadioButtonId gives -1 and findViewById returns
            // null, which the guard below treats as a missing choice.
            checkedFirst = firstGroup.findViewById(firstGroup.getCheckedRadioButtonId());
        }
        View checkedSecond = null;
        if (hasSecond) {
            checkedSecond = secondGroup.findViewById(secondGroup.getCheckedRadioButtonId());
        }
        if ((first != null && checkedFirst == null) || (hasSecond && checkedSecond == null)) {
            return;
        }
        // First-group buttons must carry a String tag and second-group buttons an Integer tag;
        // without a second group the number passed on is -1.
        String firstResult = checkedFirst != null ? (String) checkedFirst.getTag() : null;
        int i2 = checkedSecond == null ? -1 : (Integer) checkedSecond.getTag();
        // checkBox must not be null, as it is read on every accepted press.
        boolean isChecked = checkBox.isChecked();
        callback.onStatusChanged(firstResult, i2, isChecked);
    }
}
