package app.listeners;

import android.view.View;

import app.chat.ChatInfo;
import nl.norlavo.wisp.ui.ConversationAdapter;
import nl.norlavo.wisp.ui.MainActivity;
import nl.norlavo.wisp.ui.MainActivityTask;

/** Long-click listener shared by list rows; caseIndex selects which action runs. */
public final class LongClickDispatcher implements View.OnLongClickListener {
    public final Object target;
    public final int caseIndex;
    public final Object payload;

    public LongClickDispatcher(Object target, int caseIndex, Object payload) {
        this.target = target;
        this.caseIndex = caseIndex;
        this.payload = payload;
    }

    @Override
    public boolean onLongClick(View view) {
        switch (caseIndex) {
            case 1: {
                // A conversation row: the block and setup state are read on the executor, which then
                // posts the chat's action sheet.
                ConversationAdapter adapter = (ConversationAdapter) target;
                ChatInfo chat = (ChatInfo) payload;
                MainActivity activity = (MainActivity) adapter.model.host;
                // A chat without a contact name is titled by its address.
                String name = chat.contactName != null ? chat.contactName : chat.address;
                activity.executor.execute(new MainActivityTask(activity, activity.getApplicationContext(), chat, name, 0));
                return true;
            }
            default:
                return false;
        }
    }
}
