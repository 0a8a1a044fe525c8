/*
 * Carries three untyped values and an integer kind, and when run performs the one action that kind
 * selects, casting each value to the type that branch expects. Kinds 0 through 22 each have their
 * own branch, and any other value falls to the default, which logs a Future and removes it from a
 * list. Several branches do non-UI work such as sending, decoding, loading or verifying, then hand
 * the result back through an activity's postToMain or a Handler. Others build dialogs, views,
 * toasts or intents directly and so must run where UI calls are allowed. A mismatch between kind
 * and the stored values shows up as a ClassCastException at the first cast.
 */
package nl.norlavo.wisp.ui;

import androidx.core.content.ContextCompat;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.appcompat.app.AlertController.AlertParams;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.attachment.Attachment;
import app.attachment.Sketch;
import keys.SessionKey;
import app.chat.ChatMessage;
import app.color.DispatchRunnable;
import app.core.SmsTask;
import app.features.DraftKey;
import app.features.MessageStore;
import app.features.SmsFacade;
import app.features.SmsRepository;
import app.list.codec.ListChange;
import app.list.codec.ListStore;
import app.math.WireFrames;
import app.media.SingingVoice;
import app.media.VoiceEntry;
import app.messaging.ContactNames;
import app.runner.MultiTaskRunnable;
import app.runner.SoundLink;
import java.util.concurrent.Future;
import app.session.CodedException;
import app.session.MessageMatcher;
import app.session.SecureMessenger;
import app.sms.MessageUtils;
import app.synth.Song2;
import app.voice.VoiceNote;

import nl.norlavo.wisp.R;

/**
 * Runnable whose work is chosen by {@code kind}; the three captured values are
 * read as that kind needs them.
 */
public final class DispatchTask implements Runnable {

    /**
     * First value for the chosen branch; in most branches it is the activity, controller or layout
     * the work belongs to, and its real type depends on kind.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    /**
     * Selects the branch in run; it is set once by a constructor, so a given task does the same
     * work each time it runs.
     */
    public final int kind;

    /**
     * Does its work on the calling thread. Branches 2, 3, 8, 9, 10, 12, 13, 14, 19 and 20 touch
     * views, start activities or show dialogs and toasts directly, while others post a follow-up
     * task instead.
     */
    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Sends the sketch to the drawing's address as a sealed attachment built from the
                // arguments 1 and 1 and the sketch's encoded form. Both the attachment's display
                // text and its bytes are passed to sendSealedText.
                DrawingActivity drawingActivity = (DrawingActivity) this.first;
                Sketch sketch = (Sketch) this.second;
                MessageMatcher messageMatcher = (MessageMatcher) this.third;
                String recipient = drawingActivity.address;
                SecureMessenger securemessenger = SmsFacade.getStore(drawingActivity);
                Sketch sketch1 = sketch;
                Attachment attachment = new Attachment(1, 1, sketch1.encode());
                // The send result is handed back to the activity through postToMain in either case.
                boolean flag = securemessenger.sendSealedText(recipient, attachment, attachment.toDisplayText(), attachment.toBytes(), messageMatcher);
                drawingActivity.postToMain(new MultiTaskRunnable(2, drawingActivity, flag));
                return;

            // Runs the task now and schedules the next one 15 seconds later.
            case 1:
                ((Runnable)this.first).run();
                // The next task is read from next[0] only here, after the current one has run, so
                // the slot can be filled or replaced after this task is built.
                Handler handler = (Handler) this.second;
                final Runnable[] next = (Runnable[])this.third;

                handler.postDelayed(
                    next[0],
                    15000L
                );
                return;
            case 2:
                final androidx.appcompat.app.AppCompatDialog bottomDialog3 = (com.google.android.material.bottomsheet.BottomSheetDialog)this.first;
                final Activity activity = (Activity)this.second;
                final CodedException ex = (CodedException)this.third;

                // The sheet is dismissed first, so it closes even when the activity is finishing
                // and no alert follows.
                bottomDialog3.dismiss();

                // The error code picks a string resource through PhoneGameHelper.errorMessageRes.
                // The message is resolved before the finishing check and is then set by writing
                // the builder's params directly.
                final String message = activity.getString(PhoneGameHelper.errorMessageRes(ex.code));
                // On a finishing activity the alert is skipped, so the error is dropped without
                // any dialog.
                if (!activity.isFinishing()) {
                    final MaterialAlertDialogBuilder c = new MaterialAlertDialogBuilder(activity);
                    c.P.mMessage = message;
                    c.setPositiveButton(android.R.string.ok, null);
                    c.show();
                }
                return;
            case 3:
                androidx.appcompat.app.AppCompatDialog bd = (com.google.android.material.bottomsheet.BottomSheetDialog)this.first;
                Activity aco = (Activity)this.second;
                Exception error = (Exception)this.third;

                bd.dismiss();

                // String.valueOf gives the exception's class name and message, or the text null
                // when no exception was passed.
                final String string10 = aco.getString(R.string.error_unexpected, new Object[] { String.valueOf(error) });
                if (!aco.isFinishing()) {
                    final MaterialAlertDialogBuilder c = new MaterialAlertDialogBuilder(aco);
                    c.P.mMessage = string10;
                    c.setPositiveButton(android.R.string.ok, null);
                    c.show();
                }
                return;

            case 4:
                GameActivity gameActivity = (GameActivity)this.first;
                Context context5 = (Context)this.second;
                SoundLink soundLink = (SoundLink)this.third;

                // Only a false result from applyWaitingMove posts ActivityTask kind 11 to the main
                // thread; a true result ends the task with nothing posted.
                if (!SmsFacade.applyWaitingMove(
                    context5,
                    gameActivity.address,
                    gameActivity.gameKind,
                    soundLink
                )) {
                    gameActivity.postToMain(new ActivityTask(gameActivity, 11));
                }
                return;
            case 5:
                final VoiceRecordTouchListener voiceRecordTouchListener = (VoiceRecordTouchListener)this.first;
                final VoiceNote sendVoiceNoteCommand = (VoiceNote)this.second;
                final androidx.appcompat.app.AppCompatActivity baseActivity2 = (androidx.appcompat.app.AppCompatActivity)this.third;

                // Decoding runs on whichever thread runs this task, and only the finished samples
                // reach the listener's handler. The third value is cast to AudioEngine when the
                // UiTask is built, so it must really be one.
                final short[] samples = MessageUtils.decodeVoice(sendVoiceNoteCommand);
                voiceRecordTouchListener.handler.post(new UiTask((AudioEngine)baseActivity2, samples));
                return;

            case 6:
                // Gathers what SmsTask needs for the current list: the list itself, the contact's
                // name and two sizes, fs and fu. Both sizes stay at zero when there is nothing to
                // measure.
                ListActivity listActivity = (ListActivity)this.first;

                Context context = (Context)this.second;
                String text = (String)this.third;

                ListStore list = app.features.ListStore.findList(listActivity.listId, context, listActivity.address);

                String contactName = ContactNames.lookupName(context, listActivity.address);
                int fs = 0;
                int fu = 0;
                // Sizes of the next change to the list, with and without the given text.
                if(list != null && (list.pendingCount() > 0 || !list.hasPending())) {
                    // Sizes are computed only when a list was found and either its pendingCount is
                    // above zero or it has no pending state. A list with pending state but a count
                    // of zero or less is skipped, as is a null list; then fs and fu stay zero and
                    // SmsTask still receives the possibly null list.
                    long now = System.currentTimeMillis();
                    ListChange test;

                    // With pending state the trial change is an update, otherwise a full snapshot.
                    // Both trials share one timestamp, and each starts from its own reload of
                    // list.toBytes() rather than from list itself.
                    if (list.hasPending()) {
                        test = ListStore.load(list.toBytes()).createUpdate(now, text);
                    } else {
                        test = ListStore.load(list.toBytes()).snapshot(now, text);
                    }

                    ListChange test2;

                    if (list.hasPending()) {
                        // The second trial passes null instead of the text, measuring the change
                        // that would go out without it.
                        test2 = ListStore.load(list.toBytes()).createUpdate(now, null);
                    } else {
                        test2 = ListStore.load(list.toBytes()).snapshot(now, null);
                    }

                    fs = 0;
                    if (test != null) {
                        // fs is the frame count for the change made with the text, counting one
                        // byte beyond its encoded length; a null change leaves it at zero.
                        fs = WireFrames.frameCount(test.toBytes().length + 1);
                    }

                    fu = 0;
                    if (test2 != null) {
                        int bytel = test2.toBytes().length + 1;
                        // Room left in the frames of the change made without the text: the frame
                        // capacity minus 52, minus the change's own length, minus one more byte,
                        // and never below zero. If paddedLength(101) returned 160 for a 100-byte
                        // change (bytel 101), fu would be 160 - 52 - 101 - 1 = 6.
                        fu = Math.max(0, WireFrames.paddedLength(bytel) - 52 - bytel - 1);
                    }
                }
                // SmsTask is posted on every path, including a missing list, so the follow-up
                // always runs.
                listActivity.postToMain(new SmsTask(listActivity, list, contactName, fs, fu));
                return;

            case 7:
                ListActivity ah = (ListActivity)this.first;
                Context contextp = (Context)this.second;
                Set<Integer> excludedIds = (Set<Integer>)this.third;

                // Lists are loaded for the shown address; the loop skips both the ids in
                // excludedIds and the current listId.
                ArrayList<ListStore> alsl = app.features.ListStore.loadLists(contextp, ah.address);

                ListStore target = null;

                // Keeps the last list that is neither excluded nor the one shown.
                for (ListStore loadedList : alsl) {
                    if (!excludedIds.contains(loadedList.id) && loadedList.id != ah.listId) {
                        target = loadedList;
                    }
                }

                // When every list is excluded or none were loaded, nothing is posted; otherwise
                // DispatchRunnable kind 2 receives the chosen id.
                if (target != null) {
                    int targetId = target.id;

                    ah.postToMain(new DispatchRunnable(ah, targetId, 2));
                }
                return;

            case 8:
                MainActivity mainActivity = (MainActivity)this.first;

                Context toastContext = (Context)this.second;
                String unblocked = (String)this.third;
                
                // The text comes from mainActivity's resources with the unblocked value filled in,
                // while the toast itself uses the separate context passed as the second value.
                Toast.makeText(toastContext, mainActivity.getString(R.string.unblocked_done, new Object[]{unblocked}), Toast.LENGTH_SHORT).show();

                return;
            case 9:
                Activity sa = (Activity)this.first;
                String listAddress = (String)this.second;
                ListStore ls = (ListStore)this.third;

                // Opens the list screen for the given list's id and address; ls is dereferenced
                // for its id.
                sa.startActivity(ListActivity.newIntent(ls.id, sa, listAddress));

                return;
            case 10:
                MusicActivity musicActivity = (MusicActivity)this.first;

                ArrayList<VoiceEntry> voices = (ArrayList<VoiceEntry>)this.second;

                SingingVoice singingVoice = (SingingVoice)this.third;

                // Stops before building any dialog when the activity is already destroyed.
                if (musicActivity.isDestroyed()) {
                    return;
                }
                // With no voices, only the music_voice_none dialog appears, and the saved choice
                // is neither read nor shown.
                if (voices.isEmpty()) {
                    MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(musicActivity);
                    dialogBuilder.setMessage(R.string.music_voice_none);
                    dialogBuilder.setPositiveButton(android.R.string.ok, null);
                    dialogBuilder.show();
                } else {
                    // The saved voice name is read from the wisp_music preferences under
                    // sing_voice and is null when nothing was saved.
                    final SharedPreferences mySharedPreferences = musicActivity.getApplicationContext().getSharedPreferences("wisp_music", Context.MODE_PRIVATE);
                    final String string = mySharedPreferences.getString("sing_voice", null);
                    // Both arrays keep index 0 for the automatic option. array holds the labels
                    // shown and array2 the matching voice names, with array2[0] left null.
                    final String[] array = new String[voices.size() + 1];
                    final String[] array2 = new String[voices.size() + 1];
                    int n;
                    array[n = 0] = musicActivity.getString(R.string.music_voice_automatic);
                    int length2 = 0;
                    while (n < voices.size()) {
                        array[n + 1] = voices.get(n).label;
                        array2[n + 1] = voices.get(n).name;
                        // The checked index starts at 0 (automatic) and moves to a voice whose
                        // name matches the saved one. For voices a and b with b saved, array
                        // becomes automatic, label a, label b, and length2 ends as 2. If two
                        // voices share the saved name, the later one wins.
                        if (array2[n + 1].equals(string)) {
                            length2 = n + 1;
                        }
                        ++n;
                    }
                    // The checked index is wrapped in a one-element array so the single-choice
                    // listener and the positive-button listener are handed the same slot.
                    final int[] array3 = { length2 };
                    final MaterialAlertDialogBuilder dialogBuilder2 = new MaterialAlertDialogBuilder(musicActivity);
                    dialogBuilder2.setTitle(R.string.music_voice_title);
                    final MusicActivity activity2 = musicActivity;
                    final SingingVoice selectedVoice = singingVoice;

                    // The items, their click listener, the checked item and single-choice mode are
                    // set directly on the builder's params rather than through builder methods.
                    final AlertParams params = dialogBuilder2.P;

                    params.mItems = array;
                    params.mOnClickListener = new ChoiceClickListener2(activity2, array3, selectedVoice, array2);
                    params.mCheckedItem = length2;
                    params.mIsSingleChoice = true;

                    dialogBuilder2.setPositiveButton(R.string.music_voice_pick, new ChoiceClickListener2(activity2, selectedVoice, array2, array3));
                    // The cancel listener gets the saved name read above, the value from before
                    // the dialog opened.
                    dialogBuilder2.setNegativeButton(android.R.string.cancel, new DialogClickListener(activity2, selectedVoice, string, 4));
                    dialogBuilder2.show();
                }
                
                return;
            case 11:
                 MusicActivity musicActivity2 = (MusicActivity)this.first;
                 Song2 song = (Song2)this.second;
                 String songArg = (String)this.third;
                
                 // Shares the song to this activity's own address, passing the extra string along.
                 musicActivity2.shareSong(song, musicActivity2.address, songArg);
                return;

            case 12:
                // Lays the words out as a numbered two-column grid inside container, replacing
                // whatever it held, and enables the reveal button when done.
                LinearLayout container = (LinearLayout)this.first;
                ArrayList<String> words = (ArrayList<String>)this.second;
                View revealButton = (MaterialButton)this.third;
                Context ctx = container.getContext();
                float density = ctx.getResources().getDisplayMetrics().density;

                container.removeAllViews();
                container.setOrientation(LinearLayout.HORIZONTAL);
                // half rounds up, so the first column takes the extra word. Twelve words give
                // columns 1–6 and 7–12, five words give 1–3 and 4–5, and an empty list gives two
                // empty columns.
                int half = (words.size() + 1) / 2;
                for (int col = 0; col < 2; col++) {
                    LinearLayout column = new LinearLayout(ctx);
                    column.setOrientation(LinearLayout.VERTICAL);
                    // Width 0 with weight 1 makes the two columns share the container's width
                    // equally.
                    container.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                    int startIndex = col * half;
                    int endIndex = Math.min(words.size(), startIndex + half);
                    for (int i = startIndex; i < endIndex; i++) {
                        LinearLayout row = new LinearLayout(ctx);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        // Sizes in dp become pixels by multiplying by density and rounding. At
                        // density 2.0, the 7 dp padding becomes 14 px, the 22 dp number width 44
                        // px and the 12 dp margin 24 px.
                        row.setPadding(0, Math.round(7.0f * density), 0, Math.round(7.0f * density));
                        TextView numText = new TextView(ctx);
                        numText.setText(String.format(Locale.getDefault(), "%d", i + 1));
                        numText.setTextColor(ContextCompat.getColor(ctx, R.color.muted));
                        numText.setTextSize(13.0f);
                        // Tabular figures give every digit the same width, so the end-aligned
                        // numbers line up and the words start at the same place in each row.
                        numText.setFontFeatureSettings("tnum");
                        numText.setGravity(Gravity.END);
                        row.addView(numText, new LinearLayout.LayoutParams(Math.round(22.0f * density), ViewGroup.LayoutParams.WRAP_CONTENT));

                        TextView wordText = new TextView(ctx);
                        wordText.setText(words.get(i));
                        wordText.setTextColor(ContextCompat.getColor(ctx, R.color.on_bg));
                        wordText.setTextSize(17.0f);
                        wordText.setTypeface(Typeface.create("sans-serif-medium", 0));

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.setMarginStart(Math.round(12.0f * density));
                        row.addView(wordText, lp);

                        column.addView(row);
                    }
                }

                // Enabled only after every row has been added.
                revealButton.setEnabled(true);
                return;
            case 13:
                
                SettingsActivity settAct = (SettingsActivity)this.first;
                String[] names = (String[])this.second;
                ArrayList<String> callers = (ArrayList<String>)this.third;

                MaterialAlertDialogBuilder dil = new MaterialAlertDialogBuilder(settAct);
                dil.setTitle(R.string.settings_not_spam);
                // Item clicks go to DialogClickListener kind 6, which receives the settings
                // activity, the names shown and the callers list together.
                dil.setItems(names, new DialogClickListener(settAct, names, callers, 6));
                dil.setNegativeButton(android.R.string.cancel, null);
                dil.show();
                return;
            case 14:
                androidx.appcompat.app.AppCompatActivity baseAct = (SettingsActivity)this.first;

                MaterialSwitch materialSwitch = (MaterialSwitch)this.second;
                MaterialSwitch ms = (MaterialSwitch)this.third;
                
                // The second switch and the combined_only_help view are shown only while the first
                // switch is checked, and are removed from layout with GONE otherwise.
                ms.setVisibility(!materialSwitch.isChecked() ? View.GONE : View.VISIBLE);

                baseAct.findViewById(R.id.combined_only_help).setVisibility(!materialSwitch.isChecked() ? View.GONE : View.VISIBLE);
                return;
            case 15:
                SoundPillController invalSong = (SoundPillController)this.first;
                Context pillContext = (Context)this.second;
                SoundLink src = (SoundLink)this.third;

                String address = invalSong.address;
                // Held messages for the address are delivered locally in order. On the first
                // failure, StepRunnable kind 2 goes to the controller's handler and the rest are
                // not tried. With no held messages, or all of them delivered, nothing is posted.
                for (final DraftKey draft : (ArrayList<DraftKey>) SmsRepository.loadHeldMessages(pillContext, address)) {
                    if (!SmsFacade.deliverLocally(pillContext, address, draft, src)) {
                        invalSong.handler.post(new StepRunnable(invalSong, 2));
                        break;
                    }
                }
                return;
            case 16:
                SoundPairingActivity main0 = (SoundPairingActivity)this.first;
                
                Context contextmain0 = (Context)this.second;
                String sn = (String)this.third;

                // The code is checked against the pairing screen's address, and the boolean goes
                // back through postToMain as MultiTaskRunnable kind 6.
                boolean paired = SmsFacade.verifyCode(contextmain0, main0.address, sn);

                main0.postToMain(new MultiTaskRunnable(6, main0, paired));
                return;
            case 17:
                ThreadActivity main = (ThreadActivity)this.first;
                
                Context contextmain = (Context)this.second;
                List<ChatMessage> messages = (List<ChatMessage>)this.third;
                
                // The messages are turned into summaries by ThreadActivity.toSummaries before the
                // thread for this address is updated.
                SmsFacade.updateThread(contextmain, main.address, ThreadActivity.toSummaries(messages));
                return;
            case 18:
                ThreadActivity main1 = (ThreadActivity)this.first;

                ChatMessage cm = (ChatMessage)this.second;
                String rep = (String)this.third;

                // The message is removed by id from both the repository and the MessageStore
                // before its text is delivered again to rep, with null as the last argument.
                SmsRepository.deleteMessage(main1, cm.id);
                MessageStore.getInstance(main1).deleteById(cm.id);
                SmsFacade.deliverMessage(main1, rep, cm.text, null);
                return;
            case 19:
                ThreadActivity main2 = (ThreadActivity)this.first;

                byte[] embed = (byte[])this.second;
                ChatMessage cm0 = (ChatMessage)this.third;

                // A destroyed activity is left untouched; otherwise the embed bytes become the
                // pending attachment, and the reply bar is filled and shown.
                if (!main2.isDestroyed()) {
                    main2.pendingAttachment = embed;
                    ((TextView)main2.findViewById(R.id.reply_to)).setText(cm0.isOutgoing() ? main2.getString(R.string.reply_to_self) : main2.getString(R.string.reply_to, new Object[] { main2.contactName }));
                    ((TextView)main2.findViewById(R.id.reply_text)).setText(WispUtils.previewText(cm0));
                    main2.findViewById(R.id.reply_bar).setVisibility(View.VISIBLE);
                    main2.findViewById(R.id.reply_cancel).setOnClickListener(new ActivityClickListener(main2, 6));
                    main2.inputField.requestFocus();
                    // Focus moves to the input first so the soft keyboard targets it; flag 1 is
                    // SHOW_IMPLICIT.
                    main2.getSystemService(InputMethodManager.class).showSoftInput(main2.inputField, 1);
                    // Runs last, after pendingAttachment has been set and the reply bar shown.
                    main2.updateCostHint();
                }
                return;
            case 20:
                ThreadActivity main3 = (ThreadActivity)this.first;

                List<String> filtered = (List<String>)this.second;
                String caption = (String)this.third;

                // A null list means no share text was produced: the caption is put back in the
                // input field and a long toast is shown.
                if (filtered == null) {
                    main3.inputField.setText((CharSequence)caption);
                    Toast.makeText((Context)main3, R.string.share_not_made, Toast.LENGTH_LONG).show();
                }
                else {
                    // The lines are joined with newlines into one plain-text SEND intent.
                    final Intent putExtra = new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", String.join("\n", filtered));
                    try {
                        String name = main3.contactName;
                        // The chooser title falls back to the raw address when the contact has no
                        // name.
                        if (name == null)
                            name = main3.address;
                        main3.startActivity(Intent.createChooser(putExtra, main3.getString(R.string.share_title, new Object[] { name })));
                    }
                    catch (final ActivityNotFoundException e) {
                        // If no app can take the intent, a toast is shown instead of letting the
                        // exception escape.
                        Toast.makeText((Context)main3, R.string.share_no_app, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            case 21:
                VoiceNote[] note = (VoiceNote[])this.first;
                Handler handlerd = (Handler)this.second;
                SoundPlayer soundPlayer = (SoundPlayer)this.third;

                // Only the first note in the array is decoded; the samples reach the sound player
                // through UiActionRunnable kind 13 on the handler.
                final short[] msc = MessageUtils.decodeVoice(note[0]);

                handlerd.post(new UiActionRunnable(soundPlayer, 13, msc));
            return;

            case 22:
                YubiKeyReader keyIndex = (YubiKeyReader)this.first;

                SessionKey sessionKey = (SessionKey)this.second;
                byte[] readyPngBytes = (byte[])this.third;

                // The reader is stopped and the tap dialog dismissed before the bytes go to the
                // callback, so the callback runs after both.
                keyIndex.stop();
                sessionKey.activity.dismissTapDialog();
                sessionKey.callback.onBytes(readyPngBytes);
                return;
            default:
                // Every kind outside 0 to 22 lands here: the listener and batch are logged with
                // the Future as done, then the Future is removed from the batch list.
                List batch = (List)this.first;

                Object listener = this.second;

                Future future1 = (Future)this.third;

                Log.d("RequestMonitor", "RequestListener " + listener + " done " + batch);
                batch.remove(future1);
        }
    }
    
    /**
     * Always builds a kind 5 task, which decodes the voice note and posts the samples to the audio
     * engine through the listener's handler.
     */
    public DispatchTask(final VoiceRecordTouchListener voiceRecordTouchListener, final VoiceNote voiceNote, final AudioEngine audioEngine) {
        super();
        this.kind = 5;
        this.first = voiceRecordTouchListener;
        this.second = voiceNote;
        this.third = audioEngine;
    }
    
    /**
     * General form: nothing is checked here, so the caller must pass values whose types match what
     * the branch for kind casts them to.
     */
    public DispatchTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
