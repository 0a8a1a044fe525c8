package androidx.activity;

import android.content.Context;

import java.util.ArrayList;

import app.core.ConversationKeys;
import app.features.MessageStore;
import app.features.SmsFacade;
import camera.WispSupport;

/**
 * The app's deferred actions with three captured values; {@code kind} picks the action and the
 * types the values must have.
 */
public final class l_2 implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public l_2(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 4: {
                // Deletes one shared list of a conversation.
                Context context = (Context) first;
                MessageStore store = MessageStore.getInstance(context);
                String conversation = ConversationKeys.keyFor(context, (String) second);
                synchronized (store) {
                    store.db().delete("lists", "address = ? AND list_id = ?",
                            new String[] {conversation, String.valueOf(third)});
                }
                SmsFacade.notifyListeners();
                return;
            }
            case 9: {
                // Takes one number off the not-spam list.
                Context context = (Context) first;
                ArrayList numbers = (ArrayList) second;
                WispSupport.setNotSpam(context, (String) numbers.get((Integer) third), false);
                SmsFacade.notifyListeners();
                return;
            }
            case 7: {
                // Shows the strokes traced from the photo in place of the drawing, unless the
                // drawing was edited after the trace started.
                nl.norlavo.wisp.ui.DrawingActivity activity = (nl.norlavo.wisp.ui.DrawingActivity) first;
                if ((Integer) second != activity.editCount) {
                    return;
                }
                nl.norlavo.wisp.ui.DrawingHistory state = activity.canvas.state;
                state.pending.clear();
                state.pending.addAll((java.util.List) third);
                state.queue.clear();
                state.count = 0;
                activity.canvas.notifyChanged();
                return;
            }
            case 8: {
                // Lets the user hear the voice picked in the list; cancelling the list restores
                // the saved one (UiTask 15) and picking it stops this speech (UiTask2 10).
                app.media.SingingVoice voice = (app.media.SingingVoice) first;
                voice.setVoice(((String[]) second)[(Integer) third]);
                voice.tts.speak("home", android.speech.tts.TextToSpeech.QUEUE_FLUSH, null, "preview");
                return;
            }
            default:
                throw new UnsupportedOperationException("l_2 kind " + kind);
        }
    }
}
