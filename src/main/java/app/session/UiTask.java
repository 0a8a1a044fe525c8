package app.session;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;

import app.chat.ChatMessage;
import app.features.SmsRepository;
import app.synth.Song;
import app.synth.Song2;
import nl.norlavo.wisp.search.TextSearch;
import nl.norlavo.wisp.ui.CacheUpdateRunnable;
import nl.norlavo.wisp.ui.ChatAdapter;
import nl.norlavo.wisp.ui.ContactSecurityActivity;
import nl.norlavo.wisp.ui.MultiActionRunnable;
import nl.norlavo.wisp.ui.MusicActivity;
import nl.norlavo.wisp.ui.SoundPlayer;
import nl.norlavo.wisp.ui.ThreadActivity;
import nl.norlavo.wisp.ui.UiActionRunnable;

/**
 * Work handed on with one object and one number, picked by kind: 1 a disappearing time chosen on
 * the security screen, 2 the length of a song in a chat, 3 a received song for the music screen,
 * 4 a decoded voice note to play, 5 the search index of a chat.
 */
public final class UiTask implements Runnable {
    public final Object target;
    public final Object arg;
    public final long value;
    public final int kind;

    public UiTask(Object target, Object arg, long value, int kind) {
        this.target = target;
        this.arg = arg;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                // A period was picked for the contact: the proposal goes out off the main thread.
                ContactSecurityActivity activity = (ContactSecurityActivity) target;
                activity.executor.execute(new MultiActionRunnable(activity, value, 0));
                return;
            }
            case 2: {
                // Runs on the adapter's executor: a song's length is its bars at its tempo.
                ChatAdapter adapter = (ChatAdapter) target;
                Song pattern = ((Song2) arg).buildPattern();
                int seconds = (int) Math.round(pattern.bars * pattern.beatsPerBar * 60.0 / pattern.bpm);
                adapter.mainHandler.post(new CacheUpdateRunnable(adapter, value, seconds));
                return;
            }
            case 3: {
                // A song that could not be read leaves the music screen on what it plays.
                if (arg != null) {
                    ((MusicActivity) target).selectSong((Song2) arg);
                }
                return;
            }
            case 4:
                ((SoundPlayer) target).play(value, (short[]) arg);
                return;
            default: {
                // The ids and folded texts of the whole thread, oldest first, for searching it.
                ThreadActivity activity = (ThreadActivity) target;
                ArrayList messages = SmsRepository.loadThreadMessages(Integer.MAX_VALUE, value, (Context) arg).messages;
                long[] ids = new long[messages.size()];
                String[] texts = new String[messages.size()];
                for (int i = 0; i < ids.length; i++) {
                    ChatMessage message = (ChatMessage) messages.get(i);
                    ids[i] = message.id;
                    texts[i] = TextSearch.fold(message.text == null ? "" : message.text).text;
                }
                activity.mainHandler.post(new UiActionRunnable(activity, 6, new Pair(ids, texts)));
            }
        }
    }
}
