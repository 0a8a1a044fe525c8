/*
 * Handles the buttons of two settings dialogs. Kind 0 parses the limit typed into an EditText,
 * saves it in shared preferences, then refreshes the statistics and notifies listeners. Any other
 * kind passes the list and index on to the executor.
 */
package nl.norlavo.wisp.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;

import app.core.WispUtils;
import app.features.SmsFacade;

/**
 * Dialog buttons of {@link SettingsActivity}: store a typed limit, or hand a picked entry to the executor.
 */
public final class SettingsClickListener2 implements DialogInterface.OnClickListener {

    public final int kind;

    public final SettingsActivity activity;

    public final Object payload;

    /**
     * Kind 0 saves a per-SIM limit for a non-negative index and the overall monthly limit for a
     * negative one.
     */
    public final int index;

    public SettingsClickListener2(SettingsActivity activity, Object payload, int index, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
        case 0:
            final EditText input = (EditText) payload;
            // OK stores the typed limit, never below zero; text that is no number is ignored.
            int limit;
            try {
                // For example, " 250 " saves 250 and "-5" saves 0.
                limit = Integer.parseInt(input.getText().toString().trim());
            } catch (NumberFormatException ignored) {
                return;
            }
            if (index >= 0) {
                WispUtils.getSimStatsPrefs(activity).edit()
                        .putInt(index + ".limit", Math.max(0, limit)).apply();
            } else {
                WispUtils.getStatsPrefs(activity).edit()
                        .putInt("monthly_limit", Math.max(0, limit)).apply();
            }
            activity.updateSmsStats();
            SmsFacade.notifyListeners();
            return;
        default:
            // payload must be an ArrayList here.
            activity.executor.execute(new androidx.activity.l_2(activity, (ArrayList) payload, index, 9));
            return;
        }
    }
}
