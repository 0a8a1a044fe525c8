/*
 * Shows one conversation's message list and compose bar, and sends actions on a message (menus,
 * reactions, playback, disguise requests, replies) either to dialogs or onto a single-threaded
 * background executor. The volatile fields (ownAddress, messages, contactNames, verifiedMap and
 * the flags) can be written from other threads, so methods read each one once into a local before
 * acting or handing it to a task, which gives that task one consistent snapshot. Resources follow
 * the lifecycle: the SMS content observer and the SmsFacade listener exist only between onStart
 * and onStop, the draft is saved in onPause, and the executor is shut down in onDestroy.
 * updateControls and updateCostHint rebuild the compose bar and its cost hint from the current
 * text, the recorder state and the contact's modes.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.RunnableDispatcher;
import androidx.emoji2.text.l_2;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.attachment.Sketch;
import app.chat.ChatMessage;
import app.chat.ReplyInfo;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.features.ChatUtils;
import app.features.ResultSupplier;
import app.features.SmsFacade;
import app.game.GameType;
import app.math.WireFrames;
import app.math.WispUtils;
import app.messaging.MessageUtils;
import app.messaging.NotificationHelper;
import listing.ScrollHandler;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.activity.result.ActivityResultLauncher;
import app.session.LabelSecret;
import app.session.Reactions;
import app.session.Record;
import app.session.SecureMessenger;
import app.session.TextSplitter;
import androidx.core.content.ContextCompat;
import app.voice.VoiceNote;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.engine.DisguiseCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CombinedChatActivity extends BaseWispActivity
        implements ChatSheetListener, AudioEngine {

    /**
     * DEFAULT_FLAGS is 0 and is passed as the variant selector to helper constructors such as
     * ChatBarClickListener, CombinedChatConsumer and ListItemClickListener.
     */
    public static final int DEFAULT_FLAGS = 0, INIT_MARKER = 0;
    /**
     * Variant 0 for CombinedChatActionRunnable and BatchActionRunnable callbacks.
     */
    private static final int DEFAULT_FLAG_SMS_APP = 0;

    /**
     * Tasks run one at a time in submission order, so this screen's background work never
     * overlaps. After the shutdown in onDestroy, further execute calls throw
     * RejectedExecutionException.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler2 = new Handler(Looper.getMainLooper());
    /**
     * One player serves voice-note playback (onItemPinned) and live samples (writeSamples). It is
     * stopped when another screen opens, in start2 and in onStop.
     */
    public final SoundPlayer audioPlayer = new SoundPlayer(this, new CombinedChatCallbacks(this));

    /**
     * Used by release() to request RECORD_AUDIO. The result callback is bound in the constructor.
     */
    public final ActivityResultLauncher permissionLauncher;

    public volatile boolean resumed;
    public volatile boolean sendingEnabled;
    public volatile boolean roaming;
    public volatile boolean recordingPaused;
    public volatile String ownAddress;
    public volatile int maxMessageLength = 150;
    /**
     * Maps a message id to the sender's address. It starts as an empty immutable map, so early
     * lookups return null and getContactName falls back to ownAddress.
     */
    public volatile Map contactNames = Collections.EMPTY_MAP;
    /**
     * Keyed by address. Only a Boolean.TRUE value counts as verified, so a missing or null entry
     * is treated as unverified.
     */
    public volatile Map verifiedMap = Collections.EMPTY_MAP;
    public volatile List messages = Collections.EMPTY_LIST;

    public String contactAddress;
    public EditText inputField;
    public RecyclerView messageList;
    public ChatAdapter messageAdapter;
    public VoiceRecordTouchListener voiceRecorder;
    public boolean attachEnabled;
    /**
     * Set by release() just before the microphone permission request is launched.
     */
    public Runnable pendingAction;
    public String ownerName;
    /**
     * When non-null, updateCostHint counts wire frames of the packed payload instead of using the
     * plain encrypted segment cost.
     */
    public byte[] encryptionKey;

    // Notified of changes in the SMS provider while the activity is started.
    public final ChangeObserver smsObserver = new ChangeObserver(this, mainHandler2, 0);

    /**
     * A single instance, so onStop removes the same object that onStart added to SmsFacade.
     */
    public final CombinedChatActionRunnable readStateRunnable = new CombinedChatActionRunnable(this, 0);

    /**
     * The "contact" extra is read back in onCreate into contactAddress.
     */
    public static Intent createIntent(Context context, String contact) {
        return new Intent(context, CombinedChatActivity.class).putExtra("contact", contact);
    }

    public CombinedChatActivity() {
        ActivityResultContracts.RequestPermission factory = new ActivityResultContracts.RequestPermission();
        CombinedChatCallbacks callbacks = new CombinedChatCallbacks(this);
        this.permissionLauncher = registerForResult(callbacks, factory);
    }

    @Override
    public final boolean isRunning() {
        // This is true only while the microphone
        // permission is granted.
        return checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Passes the message and its lock state to PhoneGameHelper, which receives the background
     * executor and a variant-0 callback.
     */
    @Override
    public final void onItemUpdated(ChatMessage message, LabelSecret lockState) {
        CombinedChatActionRunnable callback = new CombinedChatActionRunnable(this, DEFAULT_FLAG_SMS_APP);
        PhoneGameHelper.unlockThenRun(this, backgroundExecutor, message, lockState, callback);
    }

    @Override
    public final void onItemDeleted(ChatMessage message) {
        // A null anchor makes onItemMenuOpened use its plain dialog fallback.
        onItemMenuOpened(message, null);
    }

    @Override
    public final void onItemMuted(ChatMessage message) {
        // The message's own address is preferred. Only when it is null is the id-based lookup
        // used.
        String name = message.address;
        if (name == null) {
            name = getContactName(message);
        }
        l_2 task = new l_2(this, message, name, 25);
        backgroundExecutor.execute(task);
    }

    public final void updateDefaultSmsState() {
        Context context = getApplicationContext();
        RunnableDispatcher task = new RunnableDispatcher(this, 23, context);
        backgroundExecutor.execute(task);
    }

    /**
     * Example: if contactNames has no entry for id 42, the result is ownAddress, which can itself
     * be null before it loads.
     */
    public final String getContactName(ChatMessage message) {
        String name = (String) contactNames.get(message.id);
        return name != null ? name : ownAddress;
    }

    @Override
    public final void onItemSelected(ChatMessage message) {
        String address = getContactName(message);
        // Unverified or unknown addresses return silently. Only verified contacts reach the
        // disguise request.
        if (!Boolean.TRUE.equals(verifiedMap.get(address))) {
            return;
        }
        CombinedChatActionRunnable callback = new CombinedChatActionRunnable(this, DEFAULT_FLAG_SMS_APP);
        PhoneGameHelper.requestDisguise(this, address, ownerName, callback);
    }

    @Override
    public final void onItemLongPressed(ChatMessage message) {
        String address = getContactName(message);
        CombinedChatRunnable task = new CombinedChatRunnable(this, address, 1);
        backgroundExecutor.execute(task);
    }

    @Override
    public final void onItemRead(ChatMessage message) {
        // Playback is stopped before leaving, so audio does not keep running behind MusicActivity.
        audioPlayer.stop();
        String address = getContactName(message);
        long id = message.id;
        Intent intent = new Intent(this, MusicActivity.class);
        intent.putExtra("address", address);
        intent.putExtra("message", id);
        startActivity(intent);
    }

    @Override
    public final void onAttachmentAdded(Sketch sketch, String address) {
        PhoneGameHelper.showContactMenu(this, sketch, address);
    }

    @Override
    public final void onThreadOpened(Sketch sketch) {
        PhoneGameHelper.showDrawingDialog(this, sketch);
    }

    /**
     * Scans every record of every listed address and returns the address whose record has flagA
     * set, a non-empty tag, a hash equal to payload and the newest time. For example, if A matches
     * at time 100 and B at time 200, B is returned. Because the comparison is strict, a tie keeps
     * the address seen first. If nothing matches, current comes back unchanged.
     */
    public final String findLatestMatchingAddress(List list, byte[] payload, String current) {
        long latest = Long.MIN_VALUE;
        for (Object address : list) {
            List reactions = SmsFacade.getReactions(this, (String) address);
            for (Object obj : reactions) {
                Record record = (Record) obj;
                if (record.flagA && !record.tag.isEmpty()
                        && Arrays.equals(record.hash, payload) && record.time > latest) {
                    current = (String) address;
                    latest = record.time;
                }
            }
        }
        return current;
    }

    public final void sendReply(ChatMessage source, String targetAddress) {
        ReplyInfo reply = source.reply;
        // When targetAddress equals the reaction already stored on the reply, an empty string is
        // passed on instead of the repeated value.
        String replyAddress = (reply != null && targetAddress.equals(reply.reaction)) ? "" : targetAddress;
        String sender = ownAddress;
        List currentMessages = messages;
        // The messages snapshot is taken before this check. Without an own address nothing is
        // queued.
        if (sender == null) {
            return;
        }
        backgroundExecutor.execute(new BackgroundTask(this, source, currentMessages, sender, replyAddress, 0));
    }

    @Override
    public final void onItemPinned(ChatMessage message) {
        long id = message.id;
        // Works as a toggle. Pinning the message that is playing stops it; any other message is
        // handed to a background task built around the player.
        if (audioPlayer.currentId == id) {
            audioPlayer.stop();
            return;
        }
        MultiActionRunnable callback = new MultiActionRunnable(audioPlayer, id, 2);
        backgroundExecutor.execute(callback);
    }

    @Override
    public final void onItemIconClicked(ChatMessage message, View anchor) {
        ReplyInfo reply = message.reply;
        // The popup is offered only for a reaction that exists and is still pending.
        if (reply == null || reply.reaction == null || !reply.pending) {
            return;
        }

        // "Send now" works on the whole messages snapshot, while "remove" works on this message
        // only.
        PendingAction send = new PendingAction(
                getString(R.string.reaction_send_now), true,
                new BatchActionRunnable(this, messages, DEFAULT_FLAG_SMS_APP));
        PendingAction remove = new PendingAction(
                getString(R.string.reaction_remove), false,
                new ChatTaskRunnable(this, message, 5));

        ArrayList<PendingAction> actions = new ArrayList<>(2);
        PendingAction[] items = {send, remove};
        for (PendingAction a : items) {
            actions.add(a);
        }

        String resolved = getString(R.string.reaction_waiting, ownerName);
        // The list is wrapped as unmodifiable before it reaches the popup.
        PhoneGameHelper.showActionPopup(anchor, resolved, Collections.unmodifiableList(actions));
    }

    @Override
    public final void onItemMenuOpened(ChatMessage message, View anchor) {
        // This single flag controls both the Reply entry and whether any emoji are offered.
        boolean canReply = message.secure && !message.isHidden() && !message.isFailed();

        ArrayList<ListEntry> entries = new ArrayList<>();
        if (canReply) {
            entries.add(new ListEntry(R.drawable.ic_reply, getString(R.string.action_reply),
                    false, new ChatTaskRunnable(this, message, 1)));
        }
        entries.add(new ListEntry(R.drawable.ic_copy, getString(R.string.action_copy),
                false, new ChatTaskRunnable(this, message, 2)));
        entries.add(new ListEntry(R.drawable.ic_delete, getString(R.string.action_delete_for_me),
                true, new ChatTaskRunnable(this, message, 3)));

        // With no anchor, as in onItemDeleted, or with a detached one, a plain dialog is shown
        // instead of the reaction picker. The listener gets the same entries list, so label i
        // triggers entry i.
        if (anchor == null || !anchor.isAttachedToWindow()) {
            ArrayList<CharSequence> labels = new ArrayList<>();
            for (Object e : entries) {
                labels.add(((ListEntry) e).label);
            }
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setItems(
                    labels.toArray(new CharSequence[0]),
                    new ListItemClickListener(DEFAULT_FLAGS, entries));
            builder.show();
            return;
        }

        // Messages that cannot be replied to get an empty emoji list, so the picker shows only the
        // menu entries.
        List<String> emojis = canReply ? Reactions.EMOJIS : Collections.EMPTY_LIST;
        ReplyInfo reply = message.reply;
        String currentEmoji = (reply != null) ? reply.reaction : null;
        ChatTextConsumer onEmoji = new ChatTextConsumer(this, message, DEFAULT_FLAGS);
        PhoneGameHelper.showReactionPicker(this, anchor, emojis, currentEmoji,
                onEmoji, new ChatTaskRunnable(this, message, 4), entries);
    }

    @Override
    public final void onRequestReceived(GameType type) {
        List currentMessages = messages;
        l_2 task = new l_2(this, currentMessages, type, 27);
        backgroundExecutor.execute(task);
    }

    @Override
    public final void release() {
        // The action is stored before the launch, so it is already in place when the permission
        // result arrives.
        CombinedChatActionRunnable updateRunnable = new CombinedChatActionRunnable(this, 1);
        pendingAction = updateRunnable;
        String permission = "android.permission.RECORD_AUDIO";
        permissionLauncher.launch(permission);
    }

    @Override
    public final void start2() {
        audioPlayer.stop();
    }

    @Override
    public final void onTabSelected(int action) {
        List currentMessages = messages;
        // The qualified name refers to a different class from the imported l_2 that has the same
        // simple name.
        backgroundExecutor.execute(new androidx.activity.l_2(this, currentMessages, action, 5));
    }

    @Override
    public final void setSource(VoiceNote note) {
        String account = ownAddress;
        // Without an own address the voice note is dropped and no task is queued.
        if (account != null) {
            CombinedChatTask callback = new CombinedChatTask(this, account, note, DEFAULT_FLAGS);
            backgroundExecutor.execute(callback);
        }
    }

    @Override
    public final void stop() {
        updateControls();
    }

    @Override
    public final void writeSamples(short[] samples) {
        // Samples are played under the fixed id -2L rather than a message id.
        audioPlayer.play(-2L, samples);
    }

    @Override
    public final void onTimeChanged(long id) {
        // A negative position means the message is not in the adapter, so nothing scrolls.
        // Otherwise the item is placed a third of the list height from the top; for a 1200px list
        // that offset is 400px.
        int position = messageAdapter.findPositionById(id);
        if (position >= 0) {
            LinearLayoutManager layout = (LinearLayoutManager) messageList.getLayoutManager();
            layout.scrollToPositionWithOffset(position, messageList.getHeight() / 3);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithInsets(R.layout.activity_combined_chat);

        contactAddress = getIntent().getStringExtra("contact");
        messageList = (RecyclerView) findViewById(R.id.list);
        inputField = (EditText) findViewById(R.id.input);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        // Items stack from the bottom, so a short conversation sits against the compose bar.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);

        messageAdapter = new ChatAdapter(this, this);
        ChatCardLoader adapterExecutor = new ChatCardLoader(this, DEFAULT_FLAGS);
        // The adapter's background loads share this activity's serial executor, so they queue
        // behind the activity's own tasks.
        messageAdapter.executor = backgroundExecutor;
        messageAdapter.timeFormatter = adapterExecutor;

        messageList.setAdapter(messageAdapter);

        ChatAdapter adapter = messageAdapter;
        ActivityPredicate inSelectionMode =
                new ActivityPredicate(DEFAULT_FLAGS, this);
        CombinedChatConsumer onSwipeReply =
                new CombinedChatConsumer(this, DEFAULT_FLAGS);

        Resources res = messageList.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // A 72dp swipe distance converted to pixels. At density 2.75 it is 198px.
        float threshold = metrics.density * 72.0f;

        SwipeToTriggerCallback callback = new SwipeToTriggerCallback(
                adapter, inSelectionMode, threshold, onSwipeReply);
        ItemTouchHelper swipeHelper = new ItemTouchHelper(callback);
        swipeHelper.attachToRecyclerView(messageList);

        ScrollHandler scrollListener = new ScrollHandler(1, this);
        messageList.addOnScrollListener(scrollListener);

        voiceRecorder = new VoiceRecordTouchListener(this);
        View voiceButton = findViewById(R.id.voice);
        voiceButton.setOnTouchListener(voiceRecorder);

        View sendButton = findViewById(R.id.send);
        sendButton.setOnClickListener(new ChatBarClickListener(this, DEFAULT_FLAGS));
        sendButton.setOnLongClickListener(new LongClickHandler(this, DEFAULT_FLAGS));
        // The same listener class with different variants serves send, send_to, reply_cancel and
        // contact_header.
        findViewById(R.id.send_to).setOnClickListener(new ChatBarClickListener(this, 1));

        inputField.addTextChangedListener(new TextChangeDispatcher(1, this));

        String address = contactAddress;
        CombinedChatConsumer nameConsumer =
                new CombinedChatConsumer(this, 1);
        ExecutorService volatileExecutor =
                ChatUtils.executor;
        Context applicationContext = getApplicationContext();
        // The name lookup runs on ChatUtils.executor with the application context, not on this
        // activity's executor.
        volatileExecutor.execute(
                new l_2(applicationContext, address, nameConsumer, 14));

        findViewById(R.id.reply_cancel).setOnClickListener(
                new ChatBarClickListener(this, 2));
        findViewById(R.id.contact_header).setOnClickListener(
                new ChatBarClickListener(this, 3));
    }

    @Override
    public final void onDestroy() {
        // Tasks already queued may still run, but no new ones are accepted after this.
        backgroundExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        resumed = false;
        String address = contactAddress;
        String text = inputField.getText().toString();
        ExecutorService executor = ChatUtils.executor;
        Context context = getApplicationContext();
        ResultSupplier supplier = new ResultSupplier(1, context, address);
        // A draft that is empty or only whitespace is stored as null.
        if (text == null || text.trim().isEmpty()) {
            text = null;
        }
        executor.execute(new l_2(supplier, text, context, 11));
        VoiceRecordTouchListener recorder = voiceRecorder;
        // A recording in state 1 is cancelled when the screen loses focus.
        if (recorder != null && recorder.state == 1) {
            recorder.cancelRecording(DEFAULT_FLAGS);
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // Checked again on every resume because the default SMS app can change while this screen
        // is hidden. Without the role, input is disabled and the hint explains why.
        boolean roleHeld = WispUtils.isSmsRoleHeld(this);
        inputField.setEnabled(roleHeld);
        inputField.setHint(roleHeld ? R.string.message_hint : R.string.hint_not_default);
        updateDefaultSmsState();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // notifyForDescendants is true, so changes to individual message URIs under the SMS
        // provider are reported as well.
        getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, smsObserver);
        SmsFacade.addListener(readStateRunnable);
    }

    @Override
    public final void onStop() {
        audioPlayer.stop();
        getContentResolver().unregisterContentObserver(smsObserver);
        SmsFacade.removeListener(readStateRunnable);
        super.onStop();
    }

    /**
     * State 0 means not recording: the input is shown and the record bar hidden; any other state
     * swaps them. The voice button appears only when attachments are enabled, the text is blank,
     * voice notes are on and the state is not 2. The send frame is shown only when neither the
     * voice button nor recording is showing. Example: idle with blank text shows voice; typing one
     * letter hides voice and shows send.
     */
    public final void updateControls() {
        VoiceRecordTouchListener recorder = voiceRecorder;
        // The recorder is null until onCreate has run, so calls made before then do nothing.
        if (recorder == null) {
            return;
        }
        int recordState = recorder.state;
        boolean inputEmpty = inputField.getText().toString().trim().isEmpty();
        boolean showVoice = attachEnabled && inputEmpty
                && SmsFacade.isVoiceNotesEnabled(this) && recordState != 2;

        inputField.setVisibility(recordState == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.record_bar).setVisibility(recordState == 0 ? View.GONE : View.VISIBLE);
        findViewById(R.id.attach).setVisibility(attachEnabled && recordState == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.voice).setVisibility(showVoice ? View.VISIBLE : View.GONE);
        findViewById(R.id.send_frame).setVisibility(showVoice || recordState != 0 ? View.GONE : View.VISIBLE);
    }

    public final void updateCostHint() {
        TextView hintView = (TextView) findViewById(R.id.cost_hint);
        String text = inputField.getText().toString().trim();
        String address = ownAddress;

        if (text.isEmpty() || address == null) {
            hintView.setVisibility(View.GONE);
            return;
        }

        boolean verified = Boolean.TRUE.equals(verifiedMap.get(address));
        boolean compressed = SmsFacade.isCompressTexts(this);
        boolean readable = MessageUtils.isReadable(this, address);

        // The modes are checked in priority order, readable first, then sharing, then disguised;
        // anything else falls to the normal SMS hint.
        int mode;
        if (readable) {
            mode = 1;
        } else if (NotificationHelper.isSharing(this, address)) {
            mode = 2;
        } else if (NotificationHelper.isDisguised(this, address)) {
            mode = 3;
        } else {
            mode = 4;
        }

        if (mode == 1) {
            List parts = TextSplitter.split(text);
            int count = parts.size();
            // Readable text shows the number of parts TextSplitter produces, using the singular
            // string for one part, in the error colour.
            int resId = (count == 1) ? R.string.cost_readable : R.string.cost_readable_many;
            hintView.setText(getString(resId, count));
            hintView.setTextColor(ContextCompat.getColor(this, R.color.error));
            hintView.setVisibility(View.VISIBLE);
            return;
        }

        if (mode == 2 || mode == 3) {
            // In sharing mode the text counts as hidden only if sharing is disguised or the
            // contact is also disguised.
            boolean hiddenNow = mode == 3
                    || NotificationHelper.isSharingDisguised(this, address)
                    || NotificationHelper.isDisguised(this, address);

            CharSequence costText;
            // The too-long warning takes precedence over both the shared and the disguised cost
            // texts.
            if (hiddenNow && !DisguiseCodec.fits(text, compressed)) {
                costText = getString(R.string.cost_disguised_too_long);
            } else if (mode == 2) {
                int res = hiddenNow ? R.string.cost_shared_disguised : R.string.cost_shared;
                costText = getString(res);
            } else {
                byte[] encoded = DisguiseCodec.encode(text, compressed);
                // Example: 27 encoded bytes give ceil(80/16) = 5 tones; 28 bytes give ceil(81/16)
                // = 6.
                int tones = (int) Math.ceil((encoded.length + 53) / 16.0);
                costText = getString(R.string.cost_disguised, tones);
            }

            hintView.setText(costText);
            int color = hiddenNow ? R.color.disguise : R.color.accent;
            hintView.setTextColor(ContextCompat.getColor(this, color));
            hintView.setVisibility(View.VISIBLE);
            return;
        }

        hintView.setTextColor(ContextCompat.getColor(this, R.color.muted));

        // Computed only for unverified contacts. SmsMessage.calculateLength returns the segment
        // count at index 0 and the code units left in the current segment at index 2.
        int[] segmentInfo = verified ? null : SmsMessage.calculateLength(text, false);
        int segments;
        if (verified) {
            if (encryptionKey != null) {
                // Only the length of the packed result is used, turned into a frame count.
                int payloadLen = SecureMessenger.packTextAndKey(
                        text, new byte[3]).length;
                segments = WireFrames.frameCount(payloadLen);
            } else {
                segments = SecureMessenger.smsSegmentCost(text, compressed);
            }
        } else {
            segments = Math.max(1, segmentInfo[0]);
        }

        String costMessage = getResources().getQuantityString(
                R.plurals.cost_hint_texts, segments, segments);
        if (verified) {
            costMessage = getString(R.string.cost_hint_encrypted, costMessage);
        }

        // When the setting is absent, the remaining-space text is shown.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE);
        // When the setting has never been stored, the remaining-space text is shown.
        if (prefs.getBoolean("show_chars_left", true)) {
            CharSequence spaceRemaining;
            if (verified) {
                int maxLength = SecureMessenger.maxFittingLength(text, compressed);
                spaceRemaining = getString(R.string.cost_hint_about_left, costMessage, maxLength);
            } else {
                spaceRemaining = getString(R.string.cost_hint_left, costMessage, segmentInfo[2]);
            }
            costMessage = (String) spaceRemaining;
        }

        // The roaming wrapper is applied last, so it surrounds all other hint text.
        if (roaming) {
            costMessage = getString(R.string.cost_hint_roaming, costMessage);
        }

        hintView.setText(costMessage);
        hintView.setVisibility(View.VISIBLE);
    }

    @Override
    public final ExecutorService executor() {
        return backgroundExecutor;
    }

    @Override
    public final Activity activity() {
        return this;
    }
}
