/*
 * Handles radio-group checks in one of two modes, chosen by kind. In mode 0 it finds the group of
 * the checked answer in the owner's groups map, then checks every child of the answers group whose
 * tag matches that group. In any other mode it saves the chosen voice mode to the wisp_settings
 * preferences and turns the auto switch on or off to match.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.view.View;
import android.widget.RadioGroup;

import com.google.android.material.materialswitch.MaterialSwitch;

import app.chat.ChatLoadCallback;
import app.features.SmsFacade;
import app.session.SecureMessenger;
import nl.norlavo.wisp.R;

public final class CheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
    public final int kind;
    public final Object owner;
    public final View view;

    public CheckedChangeListener(Object owner, View view, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.view = view;
    }

    @Override
    public final void onCheckedChanged(RadioGroup g, int id) {
        switch (kind) {
          case 0: {
            ChatLoadCallback owner = (ChatLoadCallback) this.owner;
            RadioGroup answers = (RadioGroup) view;
            // look up the group of the checked answer by its tag
            View checked = g.findViewById(id);
            Integer group;
            // A cleared group passes an id that matches no child, which gives null here and so an
            // early return.
            if (checked == null) {
                group = null;
            } else {
                group = (Integer) owner.groups.get((String) checked.getTag());
            }
            if (group == null) {
                return;
            }
            for (int i = 0; i < answers.getChildCount(); i++) {
                View answer2 = answers.getChildAt(i);
                // The child's tag must be an Integer with the same value, because equals does not
                // match a String tag holding the same digits.
                if (group.equals(answer2.getTag())) {
                    answers.check(answer2.getId());
                }
            }
            return;
          }
          default: {
            SettingsActivity owner = (SettingsActivity) this.owner;
            MaterialSwitch auto = (MaterialSwitch) view;
            // Choosing voice_1300 stores 4 and disables the auto switch; any other choice stores 8
            // and enables it.
            int mode = id == R.id.voice_1300 ? 4 : 8;
            SecureMessenger s = SmsFacade.store;
            owner.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).edit().putInt(
                    "voice_mode", mode).apply();
            auto.setEnabled(id != R.id.voice_1300);
          }
        }
    }
}
