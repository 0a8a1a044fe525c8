package app.chat;

import java.util.HashMap;
import java.util.List;

import nl.norlavo.wisp.ui.BaseWispActivity;
import nl.norlavo.wisp.ui.ChangeListener;
import nl.norlavo.wisp.ui.ChatSyncTask;

/**
 * Told the number and SIM picked in the SIM chooser of a person with several numbers. Kind 1 is
 * the combine screen, kind 2 the combined chat; the choice is stored by ChatSyncTask (its mode 0
 * and 1) on the screen's executor.
 */
public final class ChatPageCallback implements ChangeListener {
    public final BaseWispActivity activity;
    public final List numbers;
    public final HashMap groups;
    public final int kind;

    public ChatPageCallback(BaseWispActivity activity, List numbers, HashMap groups, int kind) {
        this.activity = activity;
        this.numbers = numbers;
        this.groups = groups;
        this.kind = kind;
    }

    @Override
    public void onChanged(String value, int index, boolean enabled) {
        activity.executor.execute(new ChatSyncTask(activity, numbers, value, enabled, index, groups, kind - 1));
    }
}
