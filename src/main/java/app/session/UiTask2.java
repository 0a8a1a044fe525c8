/*
 * Carries one deferred UI or background action in four untyped slots, target, text, extra and
 * payload, and runs it by switching on type. Each case casts the slots to the types it expects, so
 * a task must be built with its values in the matching slots. Some cases chain: type 6 loads lists
 * and posts a type 7 task to the activity's UI thread, and type 8 builds picker rows that each run
 * a type 9 task. Results of background work go back through runOnUiThread, a Handler or
 * postToMain.
 */
package app.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import nl.norlavo.wisp.ui.BaseWispActivity;
import app.chat.ChatMessage;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import app.music.FavoritesStore;
import app.features.DraftKey;
import app.features.GameHelper;
import app.features.SmsFacade;
import app.features.SmsRepository;
import app.list.codec.ListItem2;
import app.list.codec.ListStore;
import nl.norlavo.wisp.crypto.IdentityStore;
import app.math.WireFrames;
import app.media.SingingVoice;
import app.runner.SoundLink;
import nl.norlavo.wisp.ui.DialogBuilder;
import app.synth.Song2;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.ui.ActionRunnable;
import nl.norlavo.wisp.ui.ActivityTask;
import nl.norlavo.wisp.ui.CombineActivity;
import nl.norlavo.wisp.ui.CombineClickListener;
import nl.norlavo.wisp.ui.ContextActionRunnable;
import nl.norlavo.wisp.ui.DispatchTask;
import nl.norlavo.wisp.ui.GameActivity;
import nl.norlavo.wisp.ui.ListActivity;
import nl.norlavo.wisp.ui.MusicActivity;
import nl.norlavo.wisp.ui.MusicTask;
import nl.norlavo.wisp.ui.OpenAddressRunnable;
import nl.norlavo.wisp.ui.RecoveryPhraseActivity;
import nl.norlavo.wisp.ui.ThreadActivity;
import nl.norlavo.wisp.ui.UiActionRunnable;
import nl.norlavo.wisp.ui.UiTask;
import nl.norlavo.wisp.ui.VerifyPhraseActivity;
import nl.norlavo.wisp.ui.WispUtils;

public final class UiTask2 implements Runnable {
    /**
     * Selects the case in run(); values 0 to 16 are handled and any other value throws.
     */
    public final int type;
    public final Object target;
    public final Object text;
    public final Object extra;
    public final Object payload;

    /**
     * General form: each argument goes to the slot of the same name.
     */
    public UiTask2(Object target, Object text, Object extra, Object payload, int type) {
        this.type = type;
        this.target = target;
        this.text = text;
        this.extra = extra;
        this.payload = payload;
    }

    /**
     * Builds a type 6 task. The context goes to target, the address to text, the activity to
     * payload and the display name to extra, matching what case 6 reads.
     */
    public UiTask2(Context context, String text, Activity activity, String extra) {
        this.type = 6;
        this.target = context;
        this.text = text;
        this.payload = activity;
        this.extra = extra;
    }

    public UiTask2(BaseWispActivity activity, Object extra, String text, Object payload, int type) {
        this.type = type;
        this.target = activity;
        this.extra = extra;
        this.text = text;
        this.payload = payload;
    }

    /**
     * Cases 6 and 8 use this overload to build type 7 and type 9 tasks. With an Activity and two
     * Strings, Java picks it over the all-Object form, so payload receives the second argument.
     */
    public UiTask2(Activity activity, Object payload, String text, String extra, int type) {
        this.type = type;
        this.target = activity;
        this.payload = payload;
        this.text = text;
        this.extra = extra;
    }

    @Override
    public final void run() {
        Object text = this.text;
        Object target = this.target;
        Object payload = this.payload;
        Object extra = this.extra;
        switch (type) {
            case 0: {
                SecureMessenger secureMessenger = (SecureMessenger) target;
                String address = (String) text;
                String tag = (String) extra;
                byte[] bytes = (byte[]) payload;
                // The final argument is the number of entries WireFrames.toIntList reads from the
                // sealed bytes.
                secureMessenger.queueAutomaticSend(address, tag, "resend-sealed", bytes, WireFrames.toIntList(bytes).size());
                return;
            }
            case 1: {
                Context context = (Context) target;
                String address = (String) text;
                ListStore list = (ListStore) extra;
                ListStore expected = (ListStore) payload;
                // The list is looked up again by id. If it no longer exists, nothing is restored
                // and no listeners are notified.
                ListStore current = app.features.ListStore.findList(list.id, context, address);
                if (current != null) {
                    try {
                        // only restore when nobody changed the list in the meantime
                        if (Arrays.equals(current.toBytes(), expected.toBytes())) {
                            app.features.ListStore.saveList(context, address, list);
                        }
                    } catch (Exception exception) {
                        // A failed save is only logged; listeners are still notified afterwards.
                        Log.w("WispLists", "Could not put a list back", exception);
                    }
                    SmsFacade.notifyListeners();
                }
                return;
            }
            case 2: {
                CombineActivity combineActivity = (CombineActivity) target;
                TextView textView = (TextView) extra;
                String name = (String) text;
                MaterialButton materialButton = (MaterialButton) payload;
                // The views belong to this activity, so they are left alone once it is destroyed.
                if (!combineActivity.isDestroyed()) {
                    textView.setText(combineActivity.getString(R.string.combine_explain_title, name));
                    materialButton.setText(combineActivity.getString(R.string.combine_explain_next, name));
                    materialButton.setVisibility(View.VISIBLE);
                    materialButton.setOnClickListener(new CombineClickListener(combineActivity, 1));
                    return;
                }
                return;
            }
            case 3: {
                Activity activity = (Activity) target;
                String address = (String) text;
                Handler handler = (Handler) extra;
                BottomSheetDialog bottomDialog = (BottomSheetDialog) payload;
                try {
                    // Failures reach the dialog only through handler.post. CodedException is
                    // caught first so it gets DispatchTask variant 2, while any other exception is
                    // logged and gets variant 3.
                    SmsFacade.startSmsExchange(activity, address);
                    return;
                } catch (CodedException e) {
                    handler.post(new DispatchTask(bottomDialog, activity, e, 2));
                    return;
                } catch (Exception e) {
                    Log.e("EncryptChoice", "SMS setup failed", e);
                    handler.post(new DispatchTask(bottomDialog, activity, e, 3));
                    return;
                }
            }
            case 4: {
                GameActivity gameActivity = (GameActivity) target;
                Context context = (Context) extra;
                String message = (String) text;
                SoundLink soundLink = (SoundLink) payload;
                // Only a failed delivery needs a reply, which posts ActivityTask variant 8 to the
                // main thread.
                if (!SmsFacade.deliverMessage(context, gameActivity.address, message, soundLink)) {
                    gameActivity.postToMain(new ActivityTask(gameActivity, 8));
                    return;
                }
                return;
            }
            case 5: {
                Context context = (Context) target;
                String address = (String) text;
                MessageMatcher messageMatcher = (MessageMatcher) extra;
                Activity activity = (Activity) payload;
                ArrayList heldMessages = SmsRepository.loadHeldMessages(context, address);
                int count = heldMessages.size();
                // Held messages are delivered in list order, and the loop stops at the first
                // failure, so later messages are not attempted. That failure is reported once
                // through a UiTask on the UI thread. An empty list does nothing.
                for (int index = 0; index < count; index++) {
                    if (!SmsFacade.deliverLocally(context, address, (DraftKey) heldMessages.get(index), messageMatcher)) {
                        activity.runOnUiThread(new UiTask(context, 0, messageMatcher));
                        return;
                    }
                }
                return;
            }
            case 6: {
                Context context = (Context) target;
                String address = (String) text;
                Activity activity = (Activity) payload;
                String name = (String) extra;
                // Lists are loaded on the calling thread, then shown on the activity's UI thread
                // by a type 7 task.
                ArrayList lists = app.features.ListStore.loadLists(context, address);
                activity.runOnUiThread(new UiTask2(activity, lists, address, name, 7));
                return;
            }
            case 7: {
                Activity activity = (Activity) target;
                ArrayList lists = (ArrayList) payload;
                String address = (String) text;
                String name = (String) extra;
                // A finishing activity gets neither the new-list screen nor the sheet.
                if (!activity.isFinishing()) {
                    if (lists.isEmpty()) {
                        // With no lists yet, the list screen opens directly in new-list mode
                        // instead of showing an empty sheet.
                        activity.startActivity(new Intent(activity, ListActivity.class).putExtra("address", address).putExtra("new", true));
                        return;
                    }
                    DialogBuilder activityHost = new DialogBuilder(activity, activity.getString(R.string.list_sheet_title, name));
                    int count = lists.size();
                    for (int index = 0; index < count; index++) {
                        int openCount;
                        ListStore listStore = (ListStore) lists.get(index);
                        ArrayList items = listStore.buildList();
                        int size = items.size();
                        // openCount counts unchecked items. A list of 5 items with 2 checked and 1
                        // pending shows the unsent subtitle with 3 and 1. With 0 pending it shows
                        // the plain subtitle with 3.
                        openCount = 0;
                        for (int itemIndex = 0; itemIndex < size; itemIndex++) {
                            if (!((ListItem2) items.get(itemIndex)).checked) {
                                openCount++;
                            }
                        }
                        activityHost.addItem(R.drawable.ic_list, listStore.getDisplayName(), listStore.pendingCount() > 0 ? activity.getString(R.string.list_choice_unsent, Integer.valueOf(openCount), Integer.valueOf(listStore.pendingCount())) : activity.getString(R.string.list_choice, Integer.valueOf(openCount)), new DispatchTask(activity, address, listStore, 9));
                    }
                    // The last row always offers a new list for this address.
                    activityHost.addItem(R.drawable.ic_add, activity.getString(R.string.list_new), activity.getString(R.string.list_new_sub), new OpenAddressRunnable(activity, address, 1));
                    BottomSheetDialog bottomDialog = activityHost.dialog;
                    bottomDialog.show();
                    return;
                }
                return;
            }
            case 8: {
                MusicActivity musicActivity = (MusicActivity) target;
                ArrayList addresses = (ArrayList) text;
                ArrayList names = (ArrayList) extra;
                Song2 song = (Song2) payload;
                // With no chats to pick, a plain alert is shown instead of the picker.
                if (addresses.isEmpty()) {
                    MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(musicActivity);
                    alertBuilder.setMessage(R.string.music_no_chats);
                    alertBuilder.setPositiveButton(android.R.string.ok, null);
                    alertBuilder.show();
                    return;
                }
                DialogBuilder dialogBuilder = new DialogBuilder(musicActivity, musicActivity.getString(R.string.music_pick_chat));
                // addresses and names are parallel lists read at the same index, so names must be
                // at least as long as addresses.
                for (int index = 0; index < addresses.size(); index++) {
                    String address = (String) addresses.get(index);
                    String name = (String) names.get(index);
                    // The subtitle is the address unless the name is the address itself. Each row
                    // shares the song into its chat through a type 9 task, and the casts select
                    // the overload that puts song in payload.
                    dialogBuilder.addIconTile(dialogBuilder.addItem(0, name, name.equals(address) ? null : address, new UiTask2((Activity) musicActivity, (Object) song, address, name, 9)), name, address, 40);
                }
                dialogBuilder.show();
                return;
            }
            case 9: {
                MusicActivity musicActivity = (MusicActivity) target;
                Song2 song = (Song2) payload;
                String address = (String) text;
                String name = (String) extra;
                musicActivity.shareSong(song, address, name);
                return;
            }
            case 10: {
                MusicActivity musicActivity = (MusicActivity) target;
                SingingVoice singingVoice = (SingingVoice) text;
                String[] voices = (String[]) extra;
                int[] selection = (int[]) payload;
                // Stops the current speech before switching voices; selection[0] holds the chosen
                // index into voices.
                singingVoice.tts.stop();
                String voice = voices[selection[0]];
                // apply() writes the preference asynchronously. After that, the chosen voice's
                // cache is cleared, singing restarts when enabled, and MusicTask variant 4 runs on
                // the UI thread.
                musicActivity.getApplicationContext().getSharedPreferences("wisp_music", Context.MODE_PRIVATE).edit().putString("sing_voice", voice).apply();
                SingingVoice.getInstance(musicActivity).clearCache(voice);
                GameHelper.startSingingIfEnabled(musicActivity);
                musicActivity.runOnUiThread(new MusicTask(musicActivity, 4));
                return;
            }
            case 11: {
                RecoveryPhraseActivity recoveryPhraseActivity = (RecoveryPhraseActivity) target;
                LinearLayout linearLayout = (LinearLayout) text;
                MaterialButton materialButton = (MaterialButton) extra;
                TextView errorView = (TextView) payload;
                try {
                    // Any exception, whether from loading the seed or from building the mnemonic,
                    // posts ActionRunnable variant 9 with the error view. On success the words go
                    // to a DispatchTask variant 12 together with the layout and button. The seed
                    // is wiped even when toMnemonic throws.
                    byte[] seed = IdentityStore.loadSeed(recoveryPhraseActivity.getApplicationContext());
                    ArrayList wordList;
                    try {
                        wordList = app.core.WispUtils.getBip39Instance().toMnemonic(seed);
                    } finally {
                        // wipe the seed from memory
                        Arrays.fill(seed, (byte) 0);
                    }
                    recoveryPhraseActivity.postToMain(new DispatchTask(linearLayout, wordList, materialButton, 12));
                } catch (Exception e) {
                    recoveryPhraseActivity.postToMain(new ActionRunnable(9, errorView));
                }
                return;
            }
            case 12: {
                ThreadActivity threadActivity = (ThreadActivity) target;
                String address = (String) text;
                String message = (String) extra;
                byte[] reference = (byte[]) payload;
                // The reference bytes are passed along with the text; the last argument is null.
                SmsFacade.sendWithReference(threadActivity, address, message, reference, null);
                return;
            }
            case 13: {
                ThreadActivity threadActivity = (ThreadActivity) target;
                String address = (String) text;
                String message = (String) extra;
                SoundLink soundLink = (SoundLink) payload;
                threadActivity.getClass();
                // The delivery result is ignored here, unlike in case 4.
                SmsFacade.deliverMessage(threadActivity, address, message, soundLink);
                return;
            }
            case 14: {
                ThreadActivity threadActivity = (ThreadActivity) target;
                ChatMessage chatMessage = (ChatMessage) extra;
                String reaction = (String) text;
                SoundLink soundLink = (SoundLink) payload;
                // If the send throws, the error is logged and the method returns: no sound is
                // played and messages are not reloaded.
                try {
                    // The target message is first passed through WispUtils.encryptForMessage, and
                    // that result is what sendReaction receives.
                    SmsFacade.sendReaction(threadActivity, threadActivity.address, WispUtils.encryptForMessage(threadActivity, chatMessage), reaction);
                } catch (Exception e) {
                    Log.w("WispThread", "Could not send a reaction", e);
                    return;
                }
                if (soundLink != null) {
                    // The sound plays on chatExecutor only when a SoundLink was given. Messages
                    // reload either way after a successful send.
                    threadActivity.chatExecutor.execute(new UiActionRunnable(threadActivity, 8, soundLink));
                }
                threadActivity.loadMessages();
                return;
            }
            case 15: {
                ThreadActivity threadActivity = (ThreadActivity) target;
                Song2 song = (Song2) text;
                ChatMessage chatMessage = (ChatMessage) extra;
                View view = (View) payload;
                // The favorites lookup runs on this thread; only its result and the views are
                // handed to the main handler.
                boolean contains = FavoritesStore.load(threadActivity).contains(song);
                threadActivity.mainHandler.post(new ContextActionRunnable(threadActivity, chatMessage, view, song, contains));
                return;
            }
            case 16: {
                VerifyPhraseActivity verifyPhraseActivity = (VerifyPhraseActivity) target;
                ArrayList wordList = (ArrayList) text;
                List suggestions = (List) extra;
                MaterialButton materialButton = (MaterialButton) payload;
                // The word list is stored before the inputs are set up. The button is enabled only
                // after every input has an adapter over the same suggestion list.
                verifyPhraseActivity.wordList = wordList;
                MaterialAutoCompleteTextView[] wordInputs = verifyPhraseActivity.wordInputs;
                int count = wordInputs.length;
                for (int index = 0; index < count; index++) {
                    wordInputs[index].setAdapter(new ArrayAdapter<>(verifyPhraseActivity, android.R.layout.simple_dropdown_item_1line, suggestions));
                }
                materialButton.setEnabled(true);
                return;
            }
            default:
                // No other type is built anywhere.
                throw new IllegalStateException("UiTask2 type " + this.type);
        }
    }
}
