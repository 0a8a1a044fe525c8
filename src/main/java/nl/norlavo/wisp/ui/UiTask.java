/*
 * Runs one of many small jobs, chosen by an action code and given a target object and an argument
 * that each branch casts to the types it expects. Some branches only touch views, which Android
 * allows only on the main thread. Others do lookups first, such as SMS stores, contacts, camera
 * setup or an HMAC, and then post a follow-up runnable to the main thread. Case 26 posts a new
 * UiTask with case 27, so building a board and showing it are chained. A target or argument of the
 * wrong type for its action fails with a ClassCastException when run.
 */
package nl.norlavo.wisp.ui;

import com.google.common.util.concurrent.ListenableFuture;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.Preview;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.CameraSelector;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.os.Trace;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.ChatMessage;
import app.util.ActionKind;
import app.features.MessageStore;
import app.features.SmsFacade;
import app.features.SmsRepository;
import app.game.GameNode;
import app.game.Maze;
import app.media.SingingVoice;
import app.messaging.ContactNames;
import app.runner.MultiTaskRunnable;
import app.session.ChatEntry;
import app.session.ChunkInfo;
import nl.norlavo.wisp.voice.AudioFocus;
import app.session.SecureMessenger;
import app.synth.Genre;
import app.synth.Song2;
import util.views.MapKeyFunction;
import app.voice.ConversationEvent;
import app.voice.VoiceRecorder;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import nl.norlavo.wisp.R;

public final class UiTask implements Runnable {

    /**
     * Selects the branch in run(); 0 to 28 have their own cases, and any other value falls to the
     * default sound-pairing branch.
     */
    public final int action;
    /**
     * Object the action works on; its required type differs per action and is only checked by the
     * cast inside run().
     */
    public final Object target;
    /**
     * Second input, cast per action; for cases 16, 28 and the default it holds the activity or
     * controller while target holds a Context.
     */
    public final Object arg;

    /**
     * General form with the target first, then the action code, then the argument.
     */
    public UiTask(Object obj, int action, Object obj2) {
        this.action = action;
        this.target = obj;
        this.arg = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                // A non-null argument selects the still-not-heard message; a null argument selects
                // the SMS-failed message.
                Toast.makeText((Context) this.target, this.arg != null ? R.string.held_still_not_heard : R.string.held_sms_failed, Toast.LENGTH_LONG).show();
                return;
            case 1:
                VoiceRecordTouchListener voiceRecordTouchListener = (VoiceRecordTouchListener) this.target;
                VoiceRecorder voiceRecorder = (VoiceRecorder) this.arg;
                // Finishes only while the listener is still in state 1 and still owns this very
                // recorder, so a delayed task left over from an earlier recording does nothing.
                if (voiceRecordTouchListener.state == 1 && voiceRecordTouchListener.session == voiceRecorder) {
                    voiceRecordTouchListener.finishRecording();
                    return;
                }
                return;
            case 2:
                ((VoiceRecorder) this.target).record((ConversationEvent) this.arg);
                return;
            case 3:
                ((AudioEngine) this.target).writeSamples((short[]) this.arg);
                return;
            case 4:
                IdentityActivity identityActivity = (IdentityActivity) this.target;
                // The show-phrase button is enabled only once the fingerprint text is in place.
                identityActivity.fingerprintView.setText((String) this.arg);
                identityActivity.showPhraseButton.setEnabled(true);
                return;
            case 5:
                ListActivity listActivity = (ListActivity) this.target;
                Integer num = (Integer) this.arg;
                listActivity.getClass();
                // An id of 0 closes the screen; any other value becomes the list id and is saved
                // along with the current selection and note.
                if (num.intValue() == 0) {
                    listActivity.finish();
                    return;
                } else {
                    listActivity.listId = num;
                    listActivity.persistSelectionAndNote();
                    return;
                }
            case 6:
                ListActivity listActivity2 = (ListActivity) this.target;
                // The sending flag is cleared whatever the outcome. On success the note field is
                // emptied, on failure a toast appears, and in both cases the state is persisted
                // afterwards.
                listActivity2.sending = false;
                if (((Boolean) this.arg)) {
                    listActivity2.noteField.setText("");
                } else {
                    Toast.makeText(listActivity2, R.string.list_send_failed, Toast.LENGTH_LONG).show();
                }
                listActivity2.persistSelectionAndNote();
                return;
            case 7:
                ListActivity listActivity3 = (ListActivity) this.target;
                EditText editText = (EditText) this.arg;
                // Flag 1 is InputMethodManager.SHOW_IMPLICIT, asking for the soft keyboard on the
                // given field.
                listActivity3.getSystemService(InputMethodManager.class).showSoftInput(editText, 1);
                return;
            case 8:
                MainActivity mainActivity = (MainActivity) this.target;
                List<Object> list = (List) this.arg;
                // Skips the update once the activity is destroyed, since its views may no longer
                // be usable.
                if (mainActivity.isDestroyed()) {
                    return;
                }
                RecyclerView recyclerView = (RecyclerView) mainActivity.findViewById(R.id.list);
                // canScrollVertically(-1) is false when the list sits at its top; the negation and
                // the RecyclerView go into the runnable handed to submitList with the new list.
                boolean canScrollVertically = recyclerView.canScrollVertically(-1);
                MultiTaskRunnable entry = new MultiTaskRunnable(recyclerView, !canScrollVertically);
                mainActivity.messageAdapter.submitList(list, entry);
                boolean empty = list.isEmpty();
                // The empty-state texts are reset to the defaults and the help views hidden on
                // every update; the empty panel is visible only when the new list has no entries.
                mainActivity.emptyTitle.setText(R.string.empty_title);
                mainActivity.emptyBody.setText(R.string.empty_body);
                mainActivity.emptyButton.setVisibility(View.GONE);
                mainActivity.findViewById(R.id.empty_help).setVisibility(View.GONE);
                mainActivity.emptyState.setVisibility(empty ? View.VISIBLE : View.GONE);
                return;
            case 9:
                ((Dialog) this.target).dismiss();
                ((Runnable) this.arg).run();
                return;
            case 10:
                Activity activity = (Activity) this.target;
                ChatMessage chatMessage = (ChatMessage) this.arg;
                // Deletes by message id, using the application context rather than the activity
                // itself.
                SmsRepository.deleteMessage(activity.getApplicationContext(), chatMessage.id);
                return;
            case 11:
                MusicActivity activity2 = (MusicActivity) this.target;
                SingingVoice singingVoice = (SingingVoice) this.arg;
                // The voices are listed here, and then the list and the voice object go to the UI
                // thread as a DispatchTask with code 10.
                ArrayList listVoices = singingVoice.listVoices();
                activity2.runOnUiThread(new DispatchTask(activity2, listVoices, singingVoice, 10));
                return;
            case 12:
                MusicActivity musicActivity = (MusicActivity) this.target;
                TextView textView = (TextView) this.arg;
                // Looks up a contact name for the activity's address, then posts it to the main
                // thread together with the TextView that should show it.
                String lookupName = ContactNames.lookupName(musicActivity, musicActivity.address);
                musicActivity.postToMain(new MusicTitleTask(musicActivity, textView, lookupName, 1));
                return;
            case 13:
                MusicActivity musicActivity2 = (MusicActivity) this.target;
                List<Song2> list2 = (List) this.arg;
                // Rebuilds the liked list from scratch: old rows are removed, and the empty label
                // and the list swap visibility depending on whether any songs remain.
                musicActivity2.likedList.removeAllViews();
                musicActivity2.likedEmpty.setVisibility(list2.isEmpty() ? View.VISIBLE : View.GONE);
                musicActivity2.likedList.setVisibility(list2.isEmpty() ? View.GONE : View.VISIBLE);
                LayoutInflater from = LayoutInflater.from(musicActivity2);
                for (Song2 song2 : list2) {
                    View inflate = from.inflate(R.layout.item_liked_song, musicActivity2.likedList, false);
                    ((TextView) inflate.findViewById(R.id.title)).setText(song2.generateName());
                    Genre fromCode = Genre.fromCode(song2.style);
                    ((TextView) inflate.findViewById(R.id.style)).setText(fromCode != null ? fromCode.label : "");
                    // A tap on the row uses TrackClickListener code 0 and the unlike button code
                    // 1, each bound to this row's song.
                    inflate.setOnClickListener(new TrackClickListener(musicActivity2, song2, 0));
                    inflate.findViewById(R.id.unlike).setOnClickListener(new TrackClickListener(musicActivity2, song2, 1));
                    musicActivity2.likedList.addView(inflate);
                }
                return;
            case 14:
                Activity activity3 = (MusicActivity) this.target;
                androidx.appcompat.app.AlertDialog exportDialog = (androidx.appcompat.app.AlertDialog) this.arg;
                // Does nothing if the screen is already gone; otherwise it closes the export
                // dialog and shows the failure toast.
                if (activity3.isDestroyed()) {
                    return;
                }
                exportDialog.dismiss();
                Toast.makeText(activity3, R.string.music_export_failed, Toast.LENGTH_LONG).show();
                return;
            case 15:
                SingingVoice singingVoice2 = (SingingVoice) this.target;
                String str = (String) this.arg;
                // Speech is stopped before the cache entry for the given string is cleared.
                singingVoice2.tts.stop();
                singingVoice2.clearCache(str);
                return;
            case 16:
                NewChatActivity newChatActivity = (NewChatActivity) this.arg;
                Context context2 = (Context) this.target;
                // Start time for the timing log written at the end of this branch.
                long elapsedRealtime = SystemClock.elapsedRealtime();
                // Every known recipient address is bucketed by its last seven digits, so that a
                // contact number is only compared against addresses in the same bucket.
                ArrayList recipientAddresses = SmsRepository.getRecipientAddresses(context2, false);
                HashMap hashMap = new HashMap();
                Iterator it = recipientAddresses.iterator();
                while (it.hasNext()) {
                    String str2 = (String) it.next();
                    ((List) hashMap.computeIfAbsent(PhoneGameHelper.last7Digits(str2), new MapKeyFunction(14))).add(str2);
                }
                ArrayList arrayList = new ArrayList();
                // The recent list takes at most five addresses from the query run with flag true,
                // keeps only those isWithoutLetters accepts, and marks each as recent but not
                // encrypted, named by its contact lookup.
                Iterator it2 = SmsRepository.getRecipientAddresses(context2, true).iterator();
                while (it2.hasNext()) {
                    String str3 = (String) it2.next();
                    if (arrayList.size() >= 5) {
                        break;
                    } else if (SecureMessenger.isWithoutLetters(str3)) {
                        String lookupName2 = ContactNames.lookupName(context2, str3);
                        arrayList.add(new ChatItem(lookupName2, str3, "", false, true));
                    }
                }
                ArrayList arrayList2 = new ArrayList();
                // Contacts are read only when READ_CONTACTS is granted; otherwise the contact list
                // stays empty.
                if (newChatActivity.checkSelfPermission("android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
                    String[] projection = {"display_name", "data1", "data2", "data3"};
                    try {
                        // Phone rows come sorted by display name, and columns 0 to 3 follow the
                        // projection: name, number, type and custom label.
                        Cursor query = context2.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, "display_name COLLATE LOCALIZED ASC");
                        try {
                            while (query != null && query.moveToNext()) {
                                String number = query.getString(1);
                                // Rows without a number are skipped, and a row without a name uses
                                // its number as the name.
                                if (number == null) {
                                    continue;
                                }
                                String name = query.getString(0);
                                CharSequence typeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context2.getResources(), query.getInt(2), query.getString(3));
                                if (name == null) {
                                    name = number;
                                }
                                String label = typeLabel != null ? typeLabel.toString() : "";
                                // A contact counts as recent when it matches an address already messaged
                                List knownAddresses = (List) hashMap.get(PhoneGameHelper.last7Digits(number));
                                boolean recent = false;
                                if (knownAddresses != null) {
                                    Iterator it3 = knownAddresses.iterator();
                                    while (it3.hasNext()) {
                                        // PhoneNumberUtils.compare decides the match, so two
                                        // differently written forms of one number can still mark
                                        // the contact as recent.
                                        if (PhoneNumberUtils.compare((String) it3.next(), number)) {
                                            recent = true;
                                            break;
                                        }
                                    }
                                }
                                arrayList2.add(new ChatItem(name, number, label, false, recent));
                            }
                        } catch (Throwable th) {
                            // The cursor is closed before the error is rethrown, and a failure
                            // while closing is attached to it as suppressed.
                            if (query != null) {
                                try {
                                    query.close();
                                } catch (Throwable th2) {
                                    th.addSuppressed(th2);
                                }
                            }
                            throw th;
                        }
                        if (query != null) {
                            query.close();
                        }
                    } catch (Exception unused) {
                    }
                }
                ArrayList arrayList3 = new ArrayList();
                HashMap hashMap2 = new HashMap();
                Iterator it4 = arrayList2.iterator();
                // Skip contacts that repeat the same name and number
                contacts:
                while (it4.hasNext()) {
                    ChatItem chatItem = (ChatItem) it4.next();
                    // Contacts are grouped by name. A row is dropped only when an earlier row has
                    // both the same name and an equal address, so one name with two numbers still
                    // gives two entries.
                    List list3 = (List) hashMap2.computeIfAbsent(chatItem.name, new MapKeyFunction(13));
                    Iterator it5 = list3.iterator();
                    while (it5.hasNext()) {
                        if (java.util.Objects.equals(((ChatItem) it5.next()).address, chatItem.address)) {
                            continue contacts;
                        }
                    }
                    list3.add(chatItem);
                    arrayList3.add(chatItem);
                }
                // The lists go to the screen now with code 0, before the slower encryption check;
                // a second post with code 1 comes only if that check finds peers.
                newChatActivity.postToMain(new SetChatListsTask(newChatActivity, arrayList, arrayList3, 0));
                // Time taken to build the lists, used in the log line below.
                long elapsedRealtime2 = SystemClock.elapsedRealtime();
                ArrayList encryptedPeers;
                try {
                    // Collects the addresses of stored contacts that have a session. Any failure
                    // logs a warning and ends the task, so no second post is made.
                    SecureMessenger store = SmsFacade.getStore(context2);
                    encryptedPeers = new ArrayList();
                    MessageStore messageStore = store.store;
                    ArrayList chats = messageStore.getContacts();
                    Iterator chatIterator = chats.iterator();
                    while (chatIterator.hasNext()) {
                        ChatEntry chatEntry = (ChatEntry) chatIterator.next();
                        if (messageStore.hasSession(chatEntry.address)) {
                            encryptedPeers.add(chatEntry.address);
                        }
                    }
                } catch (Exception e) {
                    Log.w("NewChat", "No encryption status", e);
                    return;
                }
                // With no session peers there is nothing to mark, and the lists sent above are the
                // only ones posted.
                if (encryptedPeers.isEmpty()) {
                    return;
                }
                HashMap hashMap3 = new HashMap();
                Iterator it6 = encryptedPeers.iterator();
                while (it6.hasNext()) {
                    String str4 = (String) it6.next();
                    ((List) hashMap3.computeIfAbsent(PhoneGameHelper.last7Digits(str4), new MapKeyFunction(14))).add(str4);
                }
                ArrayList arrayList4 = new ArrayList();
                Iterator it7 = arrayList.iterator();
                while (it7.hasNext()) {
                    ChatItem recentItem = (ChatItem) it7.next();
                    // Recent items match by exact string equality within their digit bucket, while
                    // contacts further down use PhoneNumberUtils.compare.
                    List sameDigits = (List) hashMap3.get(PhoneGameHelper.last7Digits(recentItem.address));
                    boolean encrypted = false;
                    if (sameDigits != null) {
                        Iterator it9 = sameDigits.iterator();
                        while (it9.hasNext()) {
                            if (java.util.Objects.equals((String) it9.next(), recentItem.address)) {
                                encrypted = true;
                                break;
                            }
                        }
                    }
                    // A new ChatItem is built only when the encryption flag differs; otherwise the
                    // existing item is reused unchanged.
                    if (encrypted != recentItem.encrypted) {
                        recentItem = new ChatItem(recentItem.name, recentItem.address, recentItem.label, encrypted, recentItem.recent);
                    }
                    arrayList4.add(recentItem);
                }
                ArrayList arrayList5 = new ArrayList();
                Iterator it8 = arrayList3.iterator();
                while (it8.hasNext()) {
                    ChatItem contactItem = (ChatItem) it8.next();
                    // Each contact is checked against the session bucket sharing its last seven
                    // digits.
                    List sameContactDigits = (List) hashMap3.get(PhoneGameHelper.last7Digits(contactItem.address));
                    boolean contactEncrypted = false;
                    if (sameContactDigits != null) {
                        Iterator it10 = sameContactDigits.iterator();
                        while (it10.hasNext()) {
                            if (PhoneNumberUtils.compare((String) it10.next(), contactItem.address)) {
                                contactEncrypted = true;
                                break;
                            }
                        }
                    }
                    if (contactEncrypted != contactItem.encrypted) {
                        contactItem = new ChatItem(contactItem.name, contactItem.address, contactItem.label, contactEncrypted, contactItem.recent);
                    }
                    arrayList5.add(contactItem);
                }
                // Logs the contact count, the time until the first post, and the total time
                // including the session lookup.
                Log.d("NewChat", arrayList3.size() + " contacts listed in " + (elapsedRealtime2 - elapsedRealtime) + " ms, locks after " + (SystemClock.elapsedRealtime() - elapsedRealtime) + " ms");
                newChatActivity.postToMain(new SetChatListsTask(newChatActivity, arrayList4, arrayList5, 1));
                return;
            case 17:
                SoundPlayer soundPlayer = (SoundPlayer) this.target;
                AudioFocus[] keyIndexArr = (AudioFocus[]) this.arg;
                // Stops only if the player's session is still the one held in the array's first
                // slot, so a stale callback from an earlier session does nothing.
                if (soundPlayer.session == keyIndexArr[0]) {
                    soundPlayer.stop();
                    return;
                }
                return;
            case 18:
                SoundPlayer soundPlayer2 = (SoundPlayer) this.target;
                // Same guard for the track: only the track this task was created for can stop the
                // player.
                if (soundPlayer2.track == ((AudioTrack) this.arg)) {
                    soundPlayer2.stop();
                    return;
                }
                return;
            case 19:
                QrExchangeActivity qrExchangeActivity = (QrExchangeActivity) this.target;
                // Stores the chunks to share, sets state 9 and then redraws.
                qrExchangeActivity.shareChunks = (List) this.arg;
                qrExchangeActivity.state = 9;
                qrExchangeActivity.updateUi();
                return;
            case 20:
                QrExchangeActivity qrExchangeActivity2 = (QrExchangeActivity) this.target;
                ChunkInfo offsetPair = (ChunkInfo) this.arg;
                // The result's count field is turned into an ordinal. 0 sets state 6 and may ask
                // about the sharing setting; 1 shows the returned chunks as case 19 does; 2
                // reports offset and length as incomplete; 3 sets state 7 with a you-go-first
                // message; 4 reports the peer as not set up. Anything else is ignored.
                int i16 = ActionKind.ordinal(offsetPair.count);
                if (i16 != 0) {
                    if (i16 == 1) {
                        qrExchangeActivity2.shareChunks = (List) offsetPair.values;
                        qrExchangeActivity2.state = 9;
                        qrExchangeActivity2.updateUi();
                        return;
                    } else if (i16 != 2) {
                        if (i16 != 3) {
                            if (i16 != 4) {
                                return;
                            }
                            qrExchangeActivity2.showErrorText(qrExchangeActivity2.getString(R.string.share_paste_not_setup, qrExchangeActivity2.peerName));
                            return;
                        }
                        qrExchangeActivity2.state = 7;
                        qrExchangeActivity2.updateUi();
                        qrExchangeActivity2.showErrorText(qrExchangeActivity2.getString(R.string.share_paste_you_go_first, qrExchangeActivity2.peerName));
                        return;
                    } else {
                        qrExchangeActivity2.showErrorText(qrExchangeActivity2.getString(R.string.share_paste_incomplete, Integer.valueOf(offsetPair.offset), Integer.valueOf(offsetPair.length)));
                        return;
                    }
                }
                qrExchangeActivity2.state = 6;
                qrExchangeActivity2.updateUi();
                // The setting prompt appears only while allow_sharing in the wisp_settings
                // preferences is false or absent.
                if (!qrExchangeActivity2.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).getBoolean("allow_sharing", false)) {
                    MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(qrExchangeActivity2);
                    dialogBuilder.setTitle(R.string.share_setting_title);
                    dialogBuilder.setMessage(R.string.share_setting_body);
                    dialogBuilder.setNegativeButton(R.string.share_setting_later, null);
                    dialogBuilder.setPositiveButton(R.string.share_setting_on, new QrPermissionClickListener(qrExchangeActivity2, 1));
                    dialogBuilder.show();
                }
                return;
            case 21:
                QrExchangeActivity qrExchangeActivity3 = (QrExchangeActivity) this.target;
                // State 8 only when the argument is exactly FALSE and withoutCode is not set;
                // TRUE, null or withoutCode all give state 7.
                qrExchangeActivity3.state = (!Boolean.FALSE.equals(((Boolean) this.arg)) || qrExchangeActivity3.withoutCode) ? 7 : 8;
                qrExchangeActivity3.updateUi();
                return;
            case 22:
                final QrScanActivity qrScanActivity = (QrScanActivity) this.target;
                final String str7 = (String) this.arg;
                qrScanActivity.getClass();
                final Intent putExtra = new Intent().putExtra("text", str7);
                // The scanned text goes back under the "text" extra.
                qrScanActivity.setResult(Activity.RESULT_OK, putExtra);
                // Finishing right after setResult returns the scanned text to the caller.
                qrScanActivity.finish();
                return;
            case 23:
                QrScanActivity qrScanActivity2 = (QrScanActivity) this.target;
                ListenableFuture future = (ListenableFuture) this.arg;
                try {
                    // future.get() blocks until the camera provider is ready. Any failure here or
                    // during binding logs an error and switches the prompt to the unavailable
                    // text.
                    ProcessCameraProvider provider = (ProcessCameraProvider) future.get();
                    Preview preview = new Preview.Builder().build();
                    preview.setSurfaceProvider(qrScanActivity2.previewView.getSurfaceProvider());
                    // Frames of about 1920x1080, only the latest kept while one is analysed.
                    ImageAnalysis analysis = new ImageAnalysis.Builder()
                            .setResolutionSelector(new ResolutionSelector.Builder()
                                    .setResolutionStrategy(new ResolutionStrategy(new Size(1920, 1080),
                                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                                    .build())
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build();
                    // Frames are analysed by QrScanCallback on the activity's executor, not on the
                    // main thread.
                    analysis.setAnalyzer(qrScanActivity2.executor, new QrScanCallback(qrScanActivity2));
                    Trace.beginSection("CX:unbindAll");
                    try {
                        // Unbinds all earlier use cases, so the back camera ends up bound only to
                        // this preview and analysis pair; the call is wrapped in a trace section.
                        provider.unbindAll();
                    } finally {
                        Trace.endSection();
                    }
                    qrScanActivity2.camera = provider.bindToLifecycle(qrScanActivity2, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
                    // The torch button is shown only when the bound camera reports a flash unit.
                    qrScanActivity2.findViewById(R.id.scan_torch).setVisibility(qrScanActivity2.camera.getCameraInfo().hasFlashUnit() ? View.VISIBLE : View.GONE);
                } catch (Exception e2) {
                    Log.e("QrScan", "Camera failed", e2);
                    ((TextView) qrScanActivity2.findViewById(R.id.scan_prompt)).setText(R.string.qr_scan_unavailable);
                }
                return;
            case 24:
                RestorePhraseActivity restorePhraseActivity = (RestorePhraseActivity) this.target;
                final List list5 = (List) this.arg;
                // Replaces the word input's suggestions with the given list, shown in a one-line
                // dropdown layout.
                restorePhraseActivity.wordInput.setAdapter(new ArrayAdapter(restorePhraseActivity, android.R.layout.simple_dropdown_item_1line, list5));
                return;
            case 25:
                ((FleetPanel) this.target).host.submitMove((String) this.arg);
                return;
            case 26:
                GameControlsPanel gameControlsPanel = (GameControlsPanel) this.target;
                // The board is built here, and then case 27 is posted to the UI handler, which
                // stores the maze and redraws the host.
                Maze maze = ((GameNode) this.arg).buildBoard();
                gameControlsPanel.uiHandler.post(new UiTask(gameControlsPanel, 27, maze));
                return;
            case 27:
                GameControlsPanel gameControlsPanel2 = (GameControlsPanel) this.target;
                gameControlsPanel2.puzzle = (Maze) this.arg;
                gameControlsPanel2.host.updateUi();
                return;
            case 28:
                SoundPillController soundPillController = (SoundPillController) this.arg;
                Context context3 = (Context) this.target;
                byte[] linkKey;
                String code = null;
                String str8 = soundPillController.peerId;
                // A null status description leaves the code and the link key null; those nulls are
                // still posted below.
                String status = SmsFacade.getStatus(context3, str8).description;
                if (status == null) {
                    linkKey = null;
                } else {
                    // The stored link key is fetched only when there is a status. If it comes back
                    // null, the HMAC key falls back to the UTF-8 bytes of "safety:" plus the
                    // status.
                    linkKey = SmsFacade.getStore(context3).getLinkKey(str8);
                }
                if (status != null) {
                    try {
                        Mac mac = Mac.getInstance("HmacSHA256");
                        byte[] key = linkKey != null ? linkKey : "safety:".concat(status).getBytes(StandardCharsets.UTF_8);
                        mac.init(new SecretKeySpec(key, "HmacSHA256"));
                        // The code is an HMAC-SHA256 of a fixed ASCII label, so the same key
                        // always yields the same code.
                        byte[] doFinal = mac.doFinal("wisp-sound-code".getBytes(StandardCharsets.US_ASCII));
                        // 20 bits of the MAC, written as four base-32 characters
                        int bits = ((doFinal[0] & 255) << 12) | ((doFinal[1] & 255) << 4) | ((doFinal[2] & 255) >> 4);
                        StringBuilder sb = new StringBuilder();
                        // Takes five bits at a time from high to low. Bytes 0xAB, 0xCD, 0xEF give
                        // bits 0xABCDE, split into groups 21, 15, 6 and 30, which the alphabet
                        // turns into "NF6Y".
                        for (int i21 = 3; i21 >= 0; i21--) {
                            sb.append("0123456789ABCDEFGHJKMNPQRSTVWXYZ".charAt((bits >> (i21 * 5)) & 31));
                        }
                        code = sb.toString();
                    } catch (GeneralSecurityException unused2) {
                        // A crypto failure gives the placeholder code instead of ending the task,
                        // so a result is still posted.
                        code = "----";
                    }
                }
                // Status, code and key go to the controller's main handler as a BackgroundTask
                // with code 6.
                soundPillController.mainHandler.post(new BackgroundTask(soundPillController, status, code, linkKey, context3, 6));
                return;
            default:
                SoundPairingActivity soundPairingActivity = (SoundPairingActivity) this.arg;
                Context context4 = (Context) this.target;
                // Checks for a recent request from the peer and whether its thread holds more than
                // one recent message; both results go to the activity as ActionRunnable2 code 3.
                Boolean verified = SmsFacade.checkRecentRequest(context4, soundPairingActivity.address);
                String peerAddress = soundPairingActivity.address;
                SecureMessenger messenger = SmsFacade.getStore(context4);
                String threadId = messenger.canonicalAddress(peerAddress);
                // More than one message within the last 15 minutes
                boolean recentActivity = messenger.getRecentItems(System.currentTimeMillis() - 900000L, threadId).size() > 1;
                soundPairingActivity.postToMain(new ActionRunnable2(soundPairingActivity, verified, recentActivity, context4, 3));
                return;
        }
    }

    /**
     * Alternate form used for cases 16, 28 and the default: the worker object goes in arg and the
     * Context in target.
     */
    public UiTask(Object obj, Context context, int action) {
        this.action = action;
        this.arg = obj;
        this.target = context;
    }

    /**
     * Shortcut for action 3, which writes the samples to the audio engine.
     */
    public UiTask(AudioEngine audioEngine, short[] samples) {
        this.action = 3;
        this.target = audioEngine;
        this.arg = samples;
    }
}
