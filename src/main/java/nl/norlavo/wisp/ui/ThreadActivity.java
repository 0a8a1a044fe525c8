/*
 * Runs the screen for one SMS conversation, keyed by the address taken from the launching intent.
 * Messages load on a single-thread background executor. A second single-thread executor takes the
 * sends and tasks that carry an attached sound link. updateSecurityBanner reads the conversation
 * record and sets the flags isReadable, isQuietReadable, isDisguised, isShareAvailable and
 * isDisguisedShare, which sendText and updateCostHint later read to pick a send path and a cost
 * line. Search works over a whole-thread index held in searchResults and steps through matches in
 * findResults. onCreate wires the views, onStart registers observers and loads messages, and
 * onStop unregisters them in reverse.
 */
package nl.norlavo.wisp.ui;

import app.session.CallbackHandler;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import app.attachment.Attachment;
import app.attachment.Sketch;
import codec.Compressor;
import app.messaging.MessageUtils;
import app.messaging.NotificationHelper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.media.SongPlayer2;
import app.game.GameNode;
import app.game.GameType;
import app.listeners.ClickDispatcher;
import listeners.IntClick;
import app.chat.ChatMessage;
import app.chat.ReplyInfo;
import app.synth.Song2;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.util.AddressUtils;
import nl.norlavo.wisp.engine.DisguiseCodec;
import app.voice.VoiceNote;
import androidx.core.content.ContextCompat;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import nl.norlavo.wisp.search.TextSearch;
import app.core.ConversationKeys;
import session.BannerState;
import app.session.CompositeKey;
import app.session.RangeInfo;
import app.session.DisappearUtil;
import app.session.LabelSecret;
import app.session.ListRecord;
import app.session.TimedFlag;
import nl.norlavo.wisp.engine.PasswordHint;
import nl.norlavo.wisp.engine.PendingAutomatic;
import app.session.EmojiKey;
import app.session.Reactions;
import app.session.SecureMessenger;
import app.session.UiTask2;
import app.session.TextSplitter;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import app.math.WireFrames;
import nl.norlavo.wisp.sms.Sims;
import nl.norlavo.wisp.sms.SmsRole;
import app.runner.SoundLink;
import app.features.ActionTask;
import app.features.ResultSupplier;
import app.features.ChatUtils;
import android.util.Pair;
import app.features.SmsFacade;
import gamebar.GameOfferController;
import listing.ScrollHandler;
import androidx.recyclerview.widget.ItemTouchHelper;
import app.util.ActionKind;

/**
 * Activity that also serves as its own ChatSheetListener and AudioEngine, so the adapter, sheets
 * and sound code call back into the methods below.
 */
public class ThreadActivity extends BaseWispActivity implements ChatSheetListener, AudioEngine
{
	/**
	 * Given its value 0 only in the static initializer below, not at the declaration.
	 */
	public static final int REQUEST_NONE;
	// The same constant under the names the screen's helpers read.
	public static final int DEFAULT_FLAGS = 0, FLAGS = 0, DEFAULT_STATE = 0, INIT_MARKER = 0;
	public          EditText           searchInput;
	public          TextView           searchCount;
	public          SoundPillController chatSession;
	public          ImageButton        searchOlderButton;
	public          ImageButton        searchNewerButton;
	public          boolean            firstLoadDone;
	/**
	 * first is a long[] of message ids and second a String[] of texts at the same indexes;
	 * performSearch checks the folded query against second. Null until loaded and again after
	 * hideSearch, and while null search does nothing.
	 */
	public          Pair               searchResults;  // ids and texts of the whole thread, loaded for search
	public          TextView           titleView;
	public          TextView           avatarView;
	public          TextView           securityLabel;
	public          TextView           bannerText;
	public          ImageView          lockIcon;
	public          View               bannerView;
	/**
	 * True between onResume and onPause; volatile so code running off the main thread sees the
	 * latest value.
	 */
	public volatile boolean            resumed;
	public          MaterialButton     bannerPrimaryButton;
	public          MaterialButton     bannerSecondaryButton;
	public          boolean            searchOpened;
	/**
	 * Volatile and may be null before the first load; readers copy it into a local or check for
	 * null before using it.
	 */
	public volatile ListRecord         conversation;
	/**
	 * When true the secure lock icon is drawn in the seal colour at half alpha instead of full.
	 */
	public          boolean            lockDimmed;
	public          boolean            draftRestored;
	/**
	 * updatePasswordHint keeps the hint hidden while the trimmed input equals this text.
	 */
	public          String             lastHintText;
	public          VoiceRecordTouchListener voiceRecorder;
	public volatile boolean            messagesLoading;
	public          boolean            scrollPending;
	public volatile boolean            reachedStart;
	public          boolean            waitingHasDetails;
	public          boolean            shareWaitingAnswer;
	/**
	 * Extra bytes sent with the next text; sendText takes and clears it, hides the reply bar, and
	 * the cost hint counts frames differently while it is set.
	 */
	public          byte[]             pendingAttachment;
	public          boolean            shareWaitingFirst;
	public          boolean            shareExpired;
	public          boolean            sharedSetup;
	/**
	 * Makes updateSecurityBanner choose the over-limit banner when no kind above it in priority
	 * applies.
	 */
	public          boolean            overLimit;
	public          boolean            isRoaming;
	/**
	 * This flag and the four after it are recomputed by updateSecurityBanner each time it runs,
	 * and sendText and updateCostHint read them.
	 */
	public          boolean            isReadable;
	public          boolean            isQuietReadable;
	public          boolean            isDisguised;
	public          boolean            isShareAvailable;
	public          boolean            isDisguisedShare;
	public          View               shareRow;
	public          TextView           shareRowText;
	public          TextView           disguiseShareView;
	/**
	 * Default banner text colours, captured in onCreate so updateSecurityBanner can reset them
	 * before a branch paints the text red or in the disguise colour.
	 */
	public          ColorStateList     bannerTextColors;
	/**
	 * Captured the first time a coloured hint is set, so the normal hint colours can be put back
	 * later.
	 */
	public          ColorStateList     hintTextColors;
	/**
	 * When set, this banner takes priority over the request and encryption banners, and it also
	 * hides the readable and disguised warnings.
	 */
	public          boolean            bannerBlocked;
	public          boolean            bannerSpam;
	public          String             address;
	/**
	 * onPause saves the draft only while this is true; onCreate sets it when the activity is
	 * rebuilt from saved state.
	 */
	public          boolean            pendingDraftSave;
	public          String             contactName;
	public          RecyclerView       messagesView;
	public          String             otherNumber;
	public          ChatAdapter        messageAdapter;
	public          ChangeObserver  smsObserver;
	public          EditText           inputField;
	/**
	 * A value above 0 is drawn as a digit beside the send button and named in its content
	 * description; 0 or below means no SIM is shown.
	 */
	public          int                simSlot;
	public          ImageButton        sendButton;
	/**
	 * When true with a SIM shown, a pin mark appears and the fixed-SIM description is used.
	 */
	public          boolean            simFixed;
	public          ImageButton        voiceButton;
	public          GameOfferController        gameMenu;
	public          ImageButton        attachButton;
	public          ImageButton        gameButton;
	/**
	 * release stores a task here before it launches the record-audio permission request.
	 */
	public          Runnable           pendingAction;
	// Set by ReceivingScreenUpdater: games may be offered, music is on, the sound link button shows,
	// the number may be added to contacts, older messages can still be loaded.
	public          boolean            isBlocked;
	public          boolean            isSpam;
	public          boolean            pendingReply;
	public          boolean            isRecordingAudio;
	public          boolean            draftPending;
	public          View               topBar;
	public          View               searchBar;
	/**
	 * Single thread, so tasks run one at a time in the order they were submitted; onDestroy stops
	 * it with shutdownNow.
	 */
	public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor ();
	public final Handler mainHandler = new Handler (Looper.getMainLooper ());
	/**
	 * -1 until a message id is stored.
	 */
	public volatile long lastMessageId = -1L;
	public boolean autoScroll = true;
	/**
	 * Plays voice samples and message audio; writeSamples plays under id -2, and onItemPinned
	 * compares currentId to decide between stop and play.
	 */
	public final SoundPlayer messageLoaderInstance = new SoundPlayer (this, new ThreadCallbacks (this, 0));
	public final ActivityResultLauncher startForResultLauncher;
	public final ActivityResultLauncher recordPermissionLauncher;
	public final ActivityResultLauncher permissionLauncher;
	/**
	 * Takes sends and tasks made while a sound link is attached; onDestroy calls shutdown, not
	 * shutdownNow, so tasks already queued still run.
	 */
	public final ExecutorService chatExecutor;
	/**
	 * Number of messages a load asks for, starting at 300; the shown code only raises it, through
	 * Math.max in scrollToMessage and onTimeChanged.
	 */
	public int pageSize;
	public boolean showNotEncrypted;
	/**
	 * -1 means the over-limit banner uses the overall monthly counts; 0 or more selects per-SIM
	 * counts, shown as quota + 1.
	 */
	public int activeSimSlotIndex;
	/**
	 * Posted every 20 seconds while disguise is active, so the minutes left are refreshed; removed
	 * at the start of updateSecurityBanner and in onDestroy.
	 */
	public final ThreadActionTask2 hideHintTask;
	public final ThreadActionTask2 smsCallback;
	/**
	 * The first element, when there is one, makes the allow/deny banner outrank every other
	 * banner.
	 */
	public ArrayList pendingRequests;
	/**
	 * onRequestReceived opens a game only when this list holds a GameNode of the same type.
	 */
	public List gameInvites;
	/**
	 * Ids of matching messages in index order, as Longs; findMatchIndex points into it, with -1
	 * for no match.
	 */
	public List findResults;
	public int findMatchIndex;
	/**
	 * Id to scroll to once a larger load finishes, or -1 for none.
	 */
	public long pendingScrollId;
	/**
	 * hideSearch turns it off, so Back goes back to normal handling once search is closed.
	 */
	public final androidx.activity.OnBackPressedCallback backCallback;
	public final ThreadTickListener networkListener;
	/**
	 * onResume passes this list to a background DispatchTask when it is not empty.
	 */
	public volatile List recentMessages;
	/**
	 * updateCostHint checks these entries against the encoded text to list the reactions that fit
	 * into the same send.
	 */
	public List reactionSets;
	/**
	 * updateCostHint casts each entry to CompositeKey and shows the first game move that fits
	 * without adding a frame.
	 */
	public List moveSets;
	public final ActivityResultLauncher setupResultLauncher;

	static
	{
		REQUEST_NONE = 0;
	}

	/**
	 * Each result launcher is registered here, in field initialisation, so it exists before
	 * onCreate; each one gets its own ThreadCallbacks with a distinct number.
	 */
	public ThreadActivity ()
	{
		ActivityResultContracts.StartActivityForResult startContract = new ActivityResultContracts.StartActivityForResult ();
		startForResultLauncher = registerForResult (new ThreadCallbacks (this, 4), startContract);
		ActivityResultContracts.RequestPermission recordContract = new ActivityResultContracts.RequestPermission ();
		recordPermissionLauncher = registerForResult (new ThreadCallbacks (this, 5), recordContract);
		ActivityResultContracts.RequestPermission permissionContract = new ActivityResultContracts.RequestPermission ();
		permissionLauncher = registerForResult (new ThreadCallbacks (this, 6), permissionContract);
		chatExecutor = Executors.newSingleThreadExecutor ();
		pageSize = 300;
		showNotEncrypted = true;
		activeSimSlotIndex = -1;
		hideHintTask = new ThreadActionTask2 (this, 19);
		smsCallback = new ThreadActionTask2 (this, 20);
		pendingRequests = new ArrayList<> ();
		// Collections.EMPTY_LIST is immutable, so these lists must be replaced with new lists,
		// never added to.
		List empty = Collections.EMPTY_LIST;
		gameInvites = empty;
		findResults = empty;
		findMatchIndex = -1;
		pendingScrollId = -1L;
		backCallback = new androidx.fragment.app.BackPressHandler (4, this);
		networkListener = new ThreadTickListener (this);
		recentMessages = empty;
		reactionSets = empty;
		moveSets = empty;
		ActivityResultContracts.StartActivityForResult setupContract = new ActivityResultContracts.StartActivityForResult ();
		setupResultLauncher = registerForResult (new ThreadCallbacks (this, 7), setupContract);
	}

	/**
	 * Maps each ChatMessage, in order, to a TimedFlag of its id, time and direction; the list is
	 * sized to the input, and an empty list gives an empty result.
	 */
	public static ArrayList toSummaries (List messages)
	{
		ArrayList summaries = new ArrayList<> (messages.size ());
		for (ChatMessage message : (List<ChatMessage>) messages)
		{
			summaries.add (new TimedFlag (message.id, message.time, message.isOutgoing ()));
		}
		return summaries;
	}

	/**
	 * Sets the extra key that onCreate reads first, before it looks at the intent's data URI.
	 */
	public static Intent createIntent (Context context, String address)
	{
		return new Intent (context, ThreadActivity.class).putExtra ("nl.norlavo.wisp.ADDRESS", address);
	}

	@Override
	public final boolean isRunning ()
	{
		// Returns true only when RECORD_AUDIO is granted.
		return checkSelfPermission ("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Passes no view, so showMessageActions falls back to the plain dialog list instead of the
	 * anchored menu.
	 */
	@Override
	public final void onItemDeleted (ChatMessage chatMessage)
	{
		onItemMenuOpened (chatMessage, null);
	}

	/**
	 * True only while the session has a sound link attached; false when the session itself is
	 * null.
	 */
	@Override
	public final boolean isPaused ()
	{
		SoundPillController session = chatSession;
		return session != null && session.attachedSound () != null;
	}

	/**
	 * Uses the message's own address when it has one and the thread address otherwise, then hands
	 * the work to the background executor.
	 */
	@Override
	public final void onItemMuted (ChatMessage chatMessage)
	{
		String messageAddress = chatMessage.address;
		String target = messageAddress == null ? address : messageAddress;
		DispatchTask task = new DispatchTask (this, chatMessage, target, 18);
		backgroundExecutor.execute (task);
	}

	public final void setBannerAction (BannerState band)
	{
		// canAccept mirrors conv.muted, so turning SMS setup off swaps Accept for "set up
		// another way".
		if (band.canAccept)
		{
			bannerPrimaryButton.setText (R.string.banner_accept);
			bannerPrimaryButton.setOnClickListener (new ThreadClickListener (this, 14));
			return;
		}
		bannerPrimaryButton.setText (R.string.banner_set_up_another_way);
		bannerPrimaryButton.setOnClickListener (new ThreadClickListener (this, 15));
	}

	/**
	 * Inflates the row with the list as parent for layout params but does not attach it, then adds
	 * it by hand; the ClickDispatcher gets the dialog and the action to run.
	 */
	public final void addAttachItem (BottomSheetDialog dialog, LinearLayout list, int iconRes, int titleRes, int subtitleRes, Runnable action)
	{
		String title = getString (titleRes);
		String subtitle = getString (subtitleRes);
		View row = getLayoutInflater ().inflate (R.layout.item_attach, list, false);
		((ImageView) row.findViewById (R.id.icon)).setImageResource (iconRes);
		((TextView) row.findViewById (R.id.title)).setText (title);
		((TextView) row.findViewById (R.id.cost)).setText (subtitle);
		row.setOnClickListener (new ClickDispatcher (dialog, 21, action));
		list.addView (row);
	}

	/**
	 * Encrypted actions need all of these: a loaded conversation whose isDeleted is true, not
	 * blocked, an enabled input and the default SMS role. updatePasswordHint and updateInputState
	 * both gate on this.
	 */
	public final boolean canSendEncrypted ()
	{
		return conversation != null && conversation.isDeleted () && !conversation.isBlocked () && inputField.isEnabled () && SmsRole.isDefault (this);
	}

	/**
	 * Returns the screen to the top bar and resets every piece of search state. searchResults is
	 * nulled before the text is cleared, and performSearch does nothing while it is null;
	 * highlight id -1 with a null query clears the adapter's marks.
	 */
	public final void hideSearch ()
	{
		searchBar.setVisibility (View.GONE);
		topBar.setVisibility (View.VISIBLE);
		backCallback.setEnabled (false);
		getSystemService (InputMethodManager.class).hideSoftInputFromWindow (searchInput.getWindowToken (), 0);
		searchResults = null;
		findResults = Collections.EMPTY_LIST;
		findMatchIndex = -1;
		pendingScrollId = -1L;
		searchInput.setText ("");
		messageAdapter.setHighlightQuery (-1L, null);
	}

	@Override
	public final void onAttachmentAdded (Sketch drawing, String mimeType)
	{
		PhoneGameHelper.showContactMenu (this, drawing, mimeType);
	}

	/**
	 * Chooses the executor by whether a sound link is attached: with one, the function runs on
	 * chatExecutor together with that link; otherwise it runs on backgroundExecutor. A null
	 * session counts as no link.
	 */
	public final void runWithSession (Function function)
	{
		SoundPillController session = chatSession;
		SoundLink sound;
		if (session == null)
		{
			sound = null;
		}
		else
		{
			sound = session.attachedSound ();
		}
		if (sound != null)
		{
			UiActionRunnable task = new UiActionRunnable (function, 5, sound);
			chatExecutor.execute (task);
			return;
		}
		FunctionRunnable task = new FunctionRunnable (function, 1);
		backgroundExecutor.execute (task);
	}

	/**
	 * Scrolls directly when the adapter already holds the message. Otherwise it finds the id's
	 * index in the search index and grows the load size to reach it. Example: 2000 ids with the
	 * match at index 1500 gives 2000 - 1500 + 50 = 550, so pageSize becomes max(300, 550) = 550.
	 */
	public final void scrollToMessage (long id)
	{
		if (messageAdapter.findPositionById (id) >= 0)
		{
			scrollToPosition (id);
			return;
		}
		Pair index = searchResults;
		int found = -1;
		if (index != null)
		{
			long[] ids = (long[]) index.first;
			for (int i = 0; i < ids.length; i++)
			{
				if (ids[i] == id)
				{
					found = i;
					break;
				}
			}
		}
		// An id that is not in the index, or no index at all, leaves everything unchanged.
		if (found < 0)
		{
			return;
		}
		// Load enough history to reach the match, with some room above it.
		pageSize = Math.max (pageSize, ((long[]) searchResults.first).length - found + 50);
		// Remembered so the view can scroll once the larger load has arrived.
		pendingScrollId = id;
		loadMessages ();
	}

	@Override
	public final void stop ()
	{
		updateInputState ();
	}

	@Override
	public final void onThreadOpened (Sketch drawing)
	{
		PhoneGameHelper.showDrawingDialog (this, drawing);
	}

	/**
	 * Every call queues a new GameLoaderTask; since the executor has one thread, repeated loads
	 * run one after another, never at the same time.
	 */
	public final void loadMessages ()
	{
		Context applicationContext = getApplicationContext ();
		GameLoaderTask loader = new GameLoaderTask (this, applicationContext, 1);
		backgroundExecutor.execute (loader);
	}

	@Override
	public final void release ()
	{
		// Stored before the launch so the task is in place when the permission result comes back.
		pendingAction = new ThreadActionTask2 (this, 29);
		recordPermissionLauncher.launch ("android.permission.RECORD_AUDIO");
	}

	/**
	 * Adds a note about the number this conversation was meant for, unless pinned is TRUE. FALSE
	 * selects the other-number wording and null selects the plain one. When formatNumber gives
	 * null, the raw label is used. Without a record or label the result is empty.
	 */
	public final String meantForSuffix ()
	{
		ListRecord record = conversation;
		if (record != null && record.label != null && !Boolean.TRUE.equals (record.pinned))
		{
			String formatted = PhoneNumberUtils.formatNumber (record.label, Locale.getDefault ().getCountry ());
			String number = formatted == null ? record.label : formatted;
			return " " + getString (Boolean.FALSE.equals (record.pinned) ? R.string.banner_meant_for_other : R.string.banner_meant_for, number);
		}
		return "";
	}

	@Override
	public final void writeSamples (short[] samples)
	{
		messageLoaderInstance.play (-2L, samples);
	}

	/**
	 * Reads the attached sound link, which may be null, and passes it with the message and
	 * reaction to a background UiTask2.
	 */
	public final void resend (ChatMessage msg, String reaction)
	{
		ReplyInfo pendingReply = msg.reply;
		// Sending the reaction that is already there takes it back.
		String value = pendingReply != null && reaction.equals (pendingReply.reaction) ? "" : reaction;
		SoundLink sound = chatSession.attachedSound ();
		UiTask2 task = new UiTask2 (this, msg, value, sound, 14);
		backgroundExecutor.execute (task);
	}

	@Override
	public final void start2 ()
	{
		messageLoaderInstance.stop ();
	}

	public final void runBannerAction (ThreadCallbacks callback)
	{
		// Disabled first so the button cannot be tapped again while the queued task waits to run.
		bannerPrimaryButton.setEnabled (false);
		UiActionRunnable task = new UiActionRunnable (this, 4, callback);
		backgroundExecutor.execute (task);
	}

	@Override
	public final void onTabSelected (int choice)
	{
		String address = this.address;
		Context applicationContext = getApplicationContext ();
		// The address is copied into a local, and the task gets the application context rather
		// than the activity.
		ActionTask task = new ActionTask (applicationContext, address, choice, this, 3);
		backgroundExecutor.execute (task);
	}

	/**
	 * Does nothing until the index is loaded. The query is trimmed and folded, then matched as a
	 * substring against each stored text in index order. Example: a folded query found in texts 1
	 * and 2 gives findResults [id1, id2] and findMatchIndex 1. A blank query gives no matches and
	 * index -1.
	 */
	public final void performSearch ()
	{
		if (searchResults != null)
		{
			String query = searchInput.getText ().toString ();
			Pair index = searchResults;
			String folded = TextSearch.fold (query.trim ()).text;
			List matches;
			if (folded.isEmpty ())
			{
				matches = Collections.EMPTY_LIST;
			}
			else
			{
				ArrayList found = new ArrayList<> ();
				for (int i = 0; i < ((long[]) index.first).length; i++)
				{
					if (((String[]) index.second)[i].contains (folded))
					{
						found.add (Long.valueOf (((long[]) index.first)[i]));
					}
				}
				matches = found;
			}
			findResults = matches;
			// Most recent match first.
			findMatchIndex = matches.size () - 1;
			updateSearchControls ();
			// The raw query, not the folded one, goes to the adapter for highlighting; with no
			// match, id -1 is passed.
			messageAdapter.setHighlightQuery (findMatchIndex >= 0 ? ((Long) findResults.get (findMatchIndex)).longValue () : -1L, query);
			if (findMatchIndex >= 0)
			{
				scrollToMessage ((Long) findResults.get (findMatchIndex));
			}
		}
	}

	@Override
	public final void setSource (VoiceNote item)
	{
		String address = this.address;
		runWithSession (new SecretSendFunction (this, address, item, 1));
	}

	/**
	 * Places the message one third of the list height below the top, rather than at the edge; ids
	 * that are not loaded are ignored.
	 */
	public final void scrollToPosition (long id)
	{
		int position = messageAdapter.findPositionById (id);
		if (position < 0)
		{
			return;
		}
		((LinearLayoutManager) messagesView.getLayoutManager ()).scrollToPositionWithOffset (position, messagesView.getHeight () / 3);
	}

	/**
	 * Tries to read a song request from the message payload; a payload that fails to parse with
	 * IllegalArgumentException, or no payload, shows the actions without song entries. With a
	 * song, a background UiTask2 takes over before the menu shows.
	 */
	@Override
	public final void onItemMenuOpened (ChatMessage chatMessage, View view)
	{
		byte[] payload = chatMessage.payload;
		Song2 song;
		if (payload != null)
		{
			try
			{
				song = Attachment.fromBytes (payload).readRequest ();
			}
			catch (IllegalArgumentException e)
			{
				song = null;
			}
		}
		else
		{
			song = null;
		}
		if (song == null)
		{
			showMessageActions (chatMessage, view, null, false);
			return;
		}
		UiTask2 task = new UiTask2 (this, song, chatMessage, view, 15);
		backgroundExecutor.execute (task);
	}

	/**
	 * Clears the field and saves a null draft, through the same ResultSupplier path that onPause
	 * uses, so the sent text does not come back as a draft.
	 */
	public final void sendText (String text)
	{
		inputField.setText ("");
		String addr = address;
		Context applicationContext = getApplicationContext ();
		ResultSupplier saver = new ResultSupplier (0, applicationContext, addr);
		ChatUtils.executor.execute (new androidx.emoji2.text.l_2 (saver, null, applicationContext, 11));
		SoundLink sound = chatSession.attachedSound ();
		byte[] attachment = pendingAttachment;
		boolean encrypted = conversation != null && conversation.isDeleted ();
		// The pending attachment is taken and the reply bar hidden before any path is chosen, so
		// it is used up by this send whichever path runs.
		if (attachment != null)
		{
			pendingAttachment = null;
			findViewById (R.id.reply_bar).setVisibility (View.GONE);
			updateCostHint ();
		}
		// Since && binds tighter than ||, this reads as: attachment and encryption, and either no
		// readable, disguise or share mode at all, or a sound link attached. With a sound link,
		// the send goes to chatExecutor.
		if (attachment != null && encrypted && (!isReadable && !isQuietReadable && !isDisguised && !isShareAvailable || sound != null))
		{
			if (sound != null)
			{
				chatExecutor.execute (new SoundSendTask (this, addr, text, attachment, sound, 7));
				return;
			}
			backgroundExecutor.execute (new UiTask2 ((Object) this, addr, text, attachment, 12));
			return;
		}
		// A sound link without an attachment also sends on chatExecutor.
		if (sound != null)
		{
			chatExecutor.execute (new UiTask2 ((Object) this, addr, text, sound, 13));
			return;
		}
		// The readable path is skipped when neither readable flag is set, or when
		// isReadableFallback no longer holds for the address at send time. In that case share mode
		// comes first, then disguise, then plain, each checked again with NotificationHelper.
		if (!isReadable && !isQuietReadable || !MessageUtils.isReadableFallback (this, addr))
		{
			if (isShareAvailable && NotificationHelper.isSharing (this, addr))
			{
				// The text is disguised when the share itself is disguised, or when disguise mode
				// is on for this thread.
				boolean disguised = NotificationHelper.isSharingDisguised (this, addr) || isDisguised && NotificationHelper.isDisguised (this, addr);
				backgroundExecutor.execute (new PasteProcessRunnable (0, addr, text, this, disguised));
				return;
			}
			if (isDisguised && NotificationHelper.isDisguised (this, addr))
			{
				backgroundExecutor.execute (new ThreadActionRunnable2 (this, addr, text, 1));
				return;
			}
			backgroundExecutor.execute (new ThreadActionRunnable2 (this, addr, text, 2));
			return;
		}
		// Only reached when a readable mode is set and the fallback still holds.
		backgroundExecutor.execute (new ThreadActionRunnable2 (this, addr, text, 0));
	}

	/**
	 * Acts only on a reaction that is still pending, offering to send it now or remove it; every
	 * other icon tap does nothing here.
	 */
	@Override
	public final void onItemIconClicked (ChatMessage chatMessage, View view)
	{
		ReplyInfo reply = chatMessage.reply;
		if (reply != null && reply.reaction != null && reply.pending)
		{
			String title = getString (R.string.reaction_waiting, contactName);
			PendingAction sendNow = new PendingAction (getString (R.string.reaction_send_now), true, new ThreadActionTask2 (this, 13));
			PendingAction remove = new PendingAction (getString (R.string.reaction_remove), false, new ThreadTask (this, chatMessage, 5));
			ArrayList options = new ArrayList<> (2);
			options.add (sendNow);
			options.add (remove);
			PhoneGameHelper.showOptions (view, title, Collections.unmodifiableList (options));
		}
	}

	/**
	 * Builds the action list in order: reply when allowed, like or unlike when a song was found,
	 * then copy and delete for me, which are always present. With an attached view it shows the
	 * anchored menu, offering quick reactions only when a reply is allowed.
	 */
	public final void showMessageActions (ChatMessage chatMessage, View view, Song2 song, boolean liked)
	{
		// Replies need an encrypted-capable conversation, an enabled input, and a message that is
		// neither failed nor hidden.
		boolean canReply = conversation != null && conversation.isDeleted () && inputField.isEnabled () && !chatMessage.isFailed () && !chatMessage.isHidden ();
		ArrayList actions = new ArrayList<> ();
		if (canReply)
		{
			actions.add (new ListEntry (R.drawable.ic_reply, getString (R.string.action_reply), false, new ThreadTask (this, chatMessage, 1)));
		}
		if (song != null)
		{
			actions.add (new ListEntry (liked ? R.drawable.ic_heart : R.drawable.ic_heart_outline,
					getString (liked ? R.string.action_unlike_song : R.string.action_like_song), false, new ThreadSaveRunnable (this, song, liked)));
		}
		actions.add (new ListEntry (R.drawable.ic_copy, getString (R.string.action_copy), false, new ThreadTask (this, chatMessage, 2)));
		actions.add (new ListEntry (R.drawable.ic_delete, getString (R.string.action_delete_for_me), true, new ThreadTask (this, chatMessage, 3)));
		if (view != null && view.isAttachedToWindow ())
		{
			List reactions = canReply ? Reactions.QUICK : Collections.EMPTY_LIST;
			ReplyInfo reply = chatMessage.reply;
			PhoneGameHelper.showMessageMenu (this, view, reactions, reply == null ? null : reply.reaction, new ThreadStringConsumer (this, chatMessage, 0), new ThreadTask (this, chatMessage, 4), actions);
			return;
		}
		// Not on screen: fall back to a plain list of the same actions.
		ArrayList labels = new ArrayList<> ();
		for (int i = 0; i < actions.size (); i++)
		{
			labels.add (((ListEntry) actions.get (i)).label);
		}
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder (this);
		// Each label keeps its position, so ListItemClickListener can map the tapped row back to
		// the same entry in actions.
		builder.setItems ((CharSequence[]) labels.toArray (new CharSequence[0]), new ListItemClickListener (2, actions));
		builder.show ();
	}

	@Override
	public final void onItemUpdated (ChatMessage chatMessage, LabelSecret labelSecret)
	{
		ThreadActionTask2 doneTask = new ThreadActionTask2 (this, 18);
		// PhoneGameHelper gets the background executor and a ThreadActionTask2 to run when it is
		// done.
		PhoneGameHelper.updateMessage (this, backgroundExecutor, chatMessage, labelSecret, doneTask);
	}

	/**
	 * Shows "none" only when there is typed text, the index is loaded and nothing matched. Higher
	 * indexes are newer. Example: 5 results at index 4 enables Older (4 > 0) and disables Newer (4
	 * < 4 fails). Disabled buttons are dimmed to alpha 0.38.
	 */
	public final void updateSearchControls ()
	{
		boolean empty = searchInput.getText ().toString ().trim ().isEmpty ();
		if (findResults.isEmpty ())
		{
			searchCount.setText (!empty && searchResults != null ? getString (R.string.search_none) : "");
		}
		else
		{
			searchCount.setText (getString (R.string.search_count, Integer.valueOf (findMatchIndex + 1), Integer.valueOf (findResults.size ())));
		}
		searchOlderButton.setEnabled (findMatchIndex > 0);
		searchNewerButton.setEnabled (findMatchIndex >= 0 && findMatchIndex < findResults.size () - 1);
		searchOlderButton.setAlpha (searchOlderButton.isEnabled () ? 1f : 0.38f);
		searchNewerButton.setAlpha (searchNewerButton.isEnabled () ? 1f : 0.38f);
	}

	/**
	 * The SIM digit needs a slot above 0, share mode off and the send button visible. The content
	 * description is left alone in share mode, because updateSecurityBanner sets the share
	 * wording.
	 */
	public final void updateSendButtons ()
	{
		TextView sim = (TextView) findViewById (R.id.send_sim);
		boolean simShown = simSlot > 0 && !isShareAvailable && sendButton.getVisibility () == View.VISIBLE;
		sim.setVisibility (simShown ? View.VISIBLE : View.GONE);
		findViewById (R.id.send_sim_pin).setVisibility (simShown && simFixed ? View.VISIBLE : View.GONE);
		if (simShown)
		{
			sim.setText (String.valueOf (simSlot));
		}
		if (!isShareAvailable)
		{
			sendButton.setContentDescription (simSlot <= 0
					? getString (R.string.cd_send)
					: getString (simFixed ? R.string.cd_send_sim_fixed : R.string.cd_send_sim, Integer.valueOf (simSlot)));
		}
	}

	/**
	 * Recomputes the lock, the status line, the mode flags, the send button look, the input hint
	 * and the banner from one conversation record. At the end it refreshes the cost hint and input
	 * state, which read those flags. A kind outside the handled ordinals throws
	 * IncompatibleClassChangeError.
	 */
	public final void updateSecurityBanner (ListRecord conv)
	{
		boolean secure = conv.isDeleted ();
		int green = ContextCompat.getColor(this, R.color.seal);
		int muted = ContextCompat.getColor(this, R.color.muted);
		lockIcon.setImageResource (secure ? R.drawable.ic_lock : R.drawable.ic_lock_open);
		// Keeps the low 24 colour bits and sets alpha to 0x80, so a dimmed lock is the seal colour
		// at half opacity.
		lockIcon.setColorFilter (!secure ? muted : lockDimmed ? green & 0xffffff | 0x80000000 : green);
		ArrayList requests = pendingRequests;
		boolean over = overLimit;
		PendingAutomatic request;
		// Banner kinds, by priority: 1 pending request, 2 in person, 3 other number, 4 disappearing offer,
		// 5 unencrypted, 6 key changed, 7 over limit, 8 request, 9 set up again, 10 new identity,
		// 11 answered elsewhere, 12 continue, 13 continuing, 14 waiting, 15 reconnect, 16 none.
		int banner;
		// A queued request outranks everything. Otherwise the checks below run in the order of the
		// list above, and the first true one sets the banner kind.
		if (requests != null && !requests.isEmpty ())
		{
			request = (PendingAutomatic) requests.get (0);
			banner = 1;
		}
		else
		{
			request = null;
			if (conv.archived)
			{
				banner = 2;
			}
			else
			{
				// favorite or kind 3 counts as an incoming setup; with readOnly it takes the
				// new-identity kind, otherwise hidden picks set-up-again over request.
				boolean incoming = conv.favorite || conv.kind == 3;
				if (incoming && conv.readOnly)
				{
					banner = 10;
				}
				else if (incoming)
				{
					banner = conv.hidden ? 9 : 8;
				}
				else if (conv.name != null)
				{
					banner = 11;
				}
				else if (conv.version == 2)
				{
					banner = 12;
				}
				else if (conv.version == 3)
				{
					banner = 13;
				}
				else if (conv.isBlocked () && conv.policy.state == 1)
				{
					banner = 3;
				}
				else if (conv.isDeleted () && conv.key.size != null)
				{
					banner = 4;
				}
				else if (conv.isDeleted () && conv.sortOrder >= 2)
				{
					banner = 5;
				}
				else if (conv.locked && conv.isDeleted ())
				{
					banner = 6;
				}
				else if (over)
				{
					banner = 7;
				}
				else if (conv.kind == 2)
				{
					banner = 14;
				}
				else if (conv.kind == 5)
				{
					banner = 15;
				}
				else
				{
					banner = 16;
				}
			}
		}
		int status;
		// The status index comes from the conversation kind, with blocked, flagged and version
		// choosing between pairs of labels for some kinds.
		switch (ActionKind.ordinal (conv.kind))
		{
			case 0:
				status = conv.isBlocked () ? 8 : 6;
				break;
			case 1:
				status = 3;
				break;
			case 2:
				status = 4;
				break;
			case 3:
				status = conv.flagged ? 1 : 2;
				break;
			case 4:
				status = conv.version != 1 ? 7 : 5;
				break;
			default:
				throw new IncompatibleClassChangeError ();
		}
		// Also copied into BannerState.canAccept, and the request banners append the SMS-setup-off
		// note when it is false.
		boolean smsSetupOn = conv.muted;
		BannerState bannerState = new BannerState ();
		bannerState.canAccept = smsSetupOn;
		String label;
		switch (ActionKind.ordinal (status))
		{
			case 0:
				label = getString (R.string.status_encrypted_verified);
				break;
			case 1:
				label = getString (R.string.status_encrypted);
				break;
			case 2:
				label = getString (R.string.status_waiting);
				break;
			case 3:
				label = getString (R.string.status_request);
				break;
			case 4:
				label = getString (R.string.status_reconnect);
				break;
			case 5:
				label = getString (showNotEncrypted ? R.string.not_encrypted : R.string.status_no_identity);
				break;
			case 6:
				label = getString (R.string.status_continue);
				break;
			case 7:
				label = getString (R.string.status_other_number, otherNumber);
				break;
			default:
				throw new IncompatibleClassChangeError ();
		}
		// The other-number suffix is added only on a secure conversation that has a policy.
		if (conv.policy != null && secure)
		{
			label = label + getString (R.string.status_other_number_suffix, otherNumber);
		}
		// A positive start on the key adds the disappearing-message duration to the status line.
		if (conv.key.start > 0L)
		{
			RangeInfo timer = conv.key;
			label = label + getString (R.string.status_disappearing_suffix, DisappearUtil.formatDuration (timer.start));
		}
		securityLabel.setText (label);
		securityLabel.setTextColor (!secure ? muted : green);
		boolean readableFallback = MessageUtils.isReadableFallback (this, address);
		// Readable mode needs a secure, unblocked conversation with the fallback on; quiet
		// readable needs the reverse of secure plus support from SecureMessenger for the address.
		isReadable = secure && !conv.isBlocked () && readableFallback;
		isQuietReadable = !secure && !conv.isBlocked () && readableFallback && SecureMessenger.supportsQuietReadable (address);
		ChatAdapter adapter = messageAdapter;
		boolean unencrypted = !secure;
		// The adapter is rebound in full only when the value actually changes, which avoids
		// redrawing every bubble on each refresh.
		if (unencrypted != adapter.highlightEnabled)
		{
			adapter.highlightEnabled = unencrypted;
			adapter.notifyItemRangeChanged (0, adapter.getItemCount ());
		}
		int red = ContextCompat.getColor(this, R.color.error);
		// Removed before it may be posted again below, so at most one refresh waits in the queue.
		mainHandler.removeCallbacks (hideHintTask);
		if (isReadable)
		{
			// Readable mode overrides the status text and draws both label and lock in the error
			// colour with the open-lock image.
			securityLabel.setText (R.string.readable_status);
			securityLabel.setTextColor (red);
			lockIcon.setImageResource (R.drawable.ic_lock_open);
			lockIcon.setColorFilter (red);
		}
		else if (isQuietReadable)
		{
			securityLabel.setText (R.string.readable_quiet_status);
		}
		isDisguised = secure && !isReadable && !conv.isBlocked () && NotificationHelper.isDisguised (this, address);
		int disguise = ContextCompat.getColor(this, R.color.disguise);
		if (isDisguised)
		{
			// Rounds the remaining milliseconds up to whole minutes: 61000 gives 120999 / 60000 =
			// 2, 60000 gives 1, and 0 gives 0.
			securityLabel.setText (getString (R.string.disguise_status,
					Integer.valueOf ((int) ((NotificationHelper.getDisguiseRemaining (this, address) + 59999L) / 60000L))));
			securityLabel.setTextColor (disguise);
			lockIcon.setColorFilter (disguise);
			// Keep the minutes left up to date.
			mainHandler.postDelayed (hideHintTask, 20000L);
		}
		// Share mode also excludes readable mode and needs the default SMS role; it does not
		// exclude disguise, so both can be set together.
		isShareAvailable = secure && !isReadable && !conv.isBlocked () && SmsRole.isDefault (this) && NotificationHelper.isSharing (this, address);
		// Called only after isShareAvailable is updated, because the SIM digit depends on it.
		updateSendButtons ();
		shareRow.setVisibility (isShareAvailable ? View.VISIBLE : View.GONE);
		if (isShareAvailable)
		{
			shareRowText.setText (getString (R.string.share_row, contactName == null ? address : contactName));
		}
		boolean shareDisguised = isShareAvailable && NotificationHelper.isSharingDisguised (this, address);
		isDisguisedShare = shareDisguised;
		disguiseShareView.setText (shareDisguised ? R.string.share_disguised : R.string.share_disguise);
		disguiseShareView.setContentDescription (getString (isDisguisedShare ? R.string.cd_share_disguised : R.string.cd_share_disguise));
		disguiseShareView.setTextColor (isDisguisedShare ? disguise : ContextCompat.getColor(this, R.color.accent));
		disguiseShareView.setTypeface (null, isDisguisedShare ? Typeface.BOLD : Typeface.NORMAL);
		boolean accented = isDisguised || isDisguisedShare;
		sendButton.setImageResource (isShareAvailable ? R.drawable.ic_share : R.drawable.ic_send);
		float density = getResources ().getDisplayMetrics ().density;
		// Start padding 4dp for the send icon and end padding 2dp for the share icon, converted to
		// pixels with the display density.
		sendButton.setPaddingRelative (Math.round ((isShareAvailable ? 0 : 4) * density), sendButton.getPaddingTop (),
				Math.round ((isShareAvailable ? 2 : 0) * density), sendButton.getPaddingBottom ());
		String description;
		if (isShareAvailable)
		{
			description = getString (R.string.cd_share_send);
		}
		else
		{
			description = simSlot <= 0
					? getString (R.string.cd_send)
					: getString (simFixed ? R.string.cd_send_sim_fixed : R.string.cd_send_sim, Integer.valueOf (simSlot));
		}
		sendButton.setContentDescription (description);
		// Error red takes precedence, then the disguise colour; null falls back to the button's
		// default tint.
		sendButton.setBackgroundTintList (isReadable ? ColorStateList.valueOf (red) : accented ? ColorStateList.valueOf (disguise) : null);
		// Without the default SMS role, the hint and colour set in onCreate are left as they are.
		if (SmsRole.isDefault (this))
		{
			if (conv.isBlocked ())
			{
				inputField.setHint (getString (R.string.message_hint_other_number, otherNumber));
			}
			else
			{
				inputField.setHint (isReadable ? R.string.message_hint_readable
						: accented ? R.string.message_hint_disguised
						: secure ? R.string.message_hint_encrypted
						: conv.kind == 5 ? R.string.message_hint_regular
						: R.string.message_hint);
			}
			if (hintTextColors == null)
			{
				hintTextColors = inputField.getHintTextColors ();
			}
			// Hint colours keep their RGB with alpha set to 0xaa, a little fainter than the full
			// colour.
			inputField.setHintTextColor (isReadable ? ColorStateList.valueOf (red & 0xffffff | 0xaa000000)
					: accented ? ColorStateList.valueOf (disguise & 0xffffff | 0xaa000000) : hintTextColors);
		}
		String pending = contactName;
		if (pending == null)
		{
			pending = address;
		}
		if (conversation != null && conversation.favorite)
		{
			NotificationHelper.setCardHidden (this, address, false);
		}
		// Reset before the branches because earlier runs may have left the text red or in the
		// disguise colour.
		bannerText.setTextColor (bannerTextColors);
		// Order of precedence: readable warning, disguise warning, blocked, spam, then the kind
		// chosen above; bannerBlocked suppresses the first two.
		if (isReadable && !bannerBlocked)
		{
			bannerView.setVisibility (View.VISIBLE);
			bannerText.setText (getString (R.string.readable_banner) + "\n" + getString (R.string.readable_banner_body, pending));
			bannerText.setTextColor (ContextCompat.getColor(this, R.color.error));
			bannerPrimaryButton.setText (R.string.readable_encrypt_again);
			bannerPrimaryButton.setOnClickListener (new ActivityClickListener (this, 16));
			bannerSecondaryButton.setVisibility (View.GONE);
		}
		else if (isDisguised && !bannerBlocked)
		{
			bannerView.setVisibility (View.VISIBLE);
			bannerText.setText (getString (R.string.disguise_banner,
					Integer.valueOf ((int) ((NotificationHelper.getDisguiseRemaining (this, address) + 59999L) / 60000L))) + "\n"
					+ getString (R.string.disguise_banner_body, pending));
			bannerText.setTextColor (ContextCompat.getColor(this, R.color.disguise));
			bannerPrimaryButton.setText (R.string.disguise_stop);
			bannerPrimaryButton.setOnClickListener (new ActivityClickListener (this, 26));
			bannerSecondaryButton.setVisibility (View.GONE);
		}
		else if (bannerBlocked)
		{
			bannerView.setVisibility (View.VISIBLE);
			bannerText.setText (R.string.banner_blocked);
			bannerPrimaryButton.setText (R.string.action_unblock);
			bannerPrimaryButton.setOnClickListener (new ThreadClickListener (this, 4));
			bannerSecondaryButton.setVisibility (View.GONE);
		}
		else if (bannerSpam)
		{
			bannerView.setVisibility (View.VISIBLE);
			bannerText.setText (R.string.banner_spam);
			bannerPrimaryButton.setText (R.string.action_block);
			bannerPrimaryButton.setOnClickListener (new ThreadMenuClickListener (this, pending, 7));
			bannerSecondaryButton.setText (R.string.action_not_spam);
			bannerSecondaryButton.setOnClickListener (new ThreadClickListener (this, 5));
			bannerSecondaryButton.setVisibility (View.VISIBLE);
		}
		else
		{
			// Kind 16 hides the banner. The secondary button is made visible again here because
			// earlier branches may have hidden it; cases that need no second button hide it once
			// more.
			bannerView.setVisibility (banner == 16 ? View.GONE : View.VISIBLE);
			bannerSecondaryButton.setVisibility (View.VISIBLE);
			int shareContinue = R.string.banner_share_continue;
			switch (ActionKind.ordinal (banner))
			{
				case 0:
				{
					Resources resources = getResources ();
					int count = request.sms;
					String kind = request.kind;
					// Three known request kinds are turned into readable phrases; any other kind
					// is shown as received.
					switch (kind)
					{
						case "resend":
							kind = "resend pieces of a message they didn't get";
							break;
						case "resume":
							kind = "continue encryption: they restored a backup";
							break;
						case "request-missing":
							kind = "ask for missing pieces of a long message";
							break;
						default:
							break;
					}
					// The plural form is chosen by the request's sms count, which is also passed
					// as the first format argument.
					bannerText.setText (resources.getQuantityString (R.plurals.banner_automatic, count, Integer.valueOf (count), pending, kind));
					bannerPrimaryButton.setText (R.string.banner_allow);
					bannerPrimaryButton.setOnClickListener (new ThreadActionClickListener (this, request, 0));
					bannerSecondaryButton.setText (R.string.banner_deny);
					bannerSecondaryButton.setOnClickListener (new ThreadActionClickListener (this, request, 1));
					break;
				}
				case 1:
					bannerText.setText (getString (sharedSetup ? R.string.banner_shared_setup : R.string.banner_in_person, pending));
					bannerPrimaryButton.setText (!sharedSetup ? R.string.security_in_person : shareContinue);
					bannerPrimaryButton.setOnClickListener (new ThreadClickListener (this, 8));
					bannerSecondaryButton.setVisibility (View.GONE);
					break;
				case 2:
					bannerText.setText (getString (R.string.banner_other_number, otherNumber, address));
					bannerPrimaryButton.setText (R.string.banner_other_number_yes);
					bannerPrimaryButton.setOnClickListener (new ActivityClickListener (this, 17));
					bannerSecondaryButton.setText (R.string.banner_other_number_no);
					bannerSecondaryButton.setOnClickListener (new ActivityClickListener (this, 18));
					break;
				case 3:
				{
					// A size of 0 offers to turn disappearing messages off instead of showing a
					// duration.
					long ttl = conversation.key.size;
					bannerText.setText (ttl == 0L ? getString (R.string.banner_disappearing_off, pending)
							: getString (R.string.banner_disappearing, pending, DisappearUtil.formatDuration (ttl)));
					bannerPrimaryButton.setText (R.string.banner_ok);
					bannerPrimaryButton.setOnClickListener (new ThreadClickListener (this, 6));
					bannerSecondaryButton.setText (R.string.banner_decline);
					bannerSecondaryButton.setOnClickListener (new ThreadClickListener (this, 7));
					break;
				}
				case 4:
					bannerText.setText (getString (R.string.banner_unencrypted, pending));
					bannerPrimaryButton.setText (R.string.banner_keep_encryption);
					bannerPrimaryButton.setOnClickListener (new ActivityClickListener (this, 19));
					bannerSecondaryButton.setText (R.string.banner_turn_off);
					bannerSecondaryButton.setOnClickListener (new ThreadMenuClickListener (this, pending, 0));
					break;
				case 5:
					bannerText.setText (getString (R.string.banner_key_changed, pending));
					bannerPrimaryButton.setText (R.string.banner_verify);
					bannerPrimaryButton.setOnClickListener (new ActivityClickListener (this, 20));
					bannerSecondaryButton.setVisibility (View.GONE);
					break;
				case 6:
				{
					// With a SIM index, the counts and limit are per SIM and the SIM is shown
					// one-based; otherwise the monthly totals are used.
					int quota = activeSimSlotIndex;
					if (quota >= 0)
					{
						bannerText.setText (getString (R.string.banner_over_limit_sim,
								Integer.valueOf (app.core.WispUtils.getSimMonthlyCount (this, quota)), Integer.valueOf ((quota + 1)),
								Integer.valueOf (app.core.WispUtils.getSimLimit (this, quota))));
					}
					else
					{
						bannerText.setText (getString (R.string.banner_over_limit,
								Integer.valueOf (app.core.WispUtils.getMonthlyCount (this)), Integer.valueOf (app.core.WispUtils.getMonthlyLimit (this))));
					}
					bannerPrimaryButton.setText (android.R.string.ok);
					bannerPrimaryButton.setOnClickListener (new IntClick (this, quota, 3));
					bannerSecondaryButton.setVisibility (View.GONE);
					break;
				}
				case 7:
				{
					// meantForSuffix may add the intended-number note; the SMS-setup-off note is
					// appended only when setup is off.
					String line = getString (R.string.banner_request, pending) + meantForSuffix ();
					bannerText.setText (!smsSetupOn ? line + " " + getString (R.string.banner_sms_setup_off_suffix) : line);
					setBannerAction (bannerState);
					bannerSecondaryButton.setText (R.string.banner_decline);
					bannerSecondaryButton.setOnClickListener (new ActivityClickListener (this, 22));
					break;
				}
				case 8:
				case 9:
				{
					// banner 9 uses the set-up-again wording; the other kind in this pair uses the
					// new-identity wording.
					String line = getString (banner == 9 ? R.string.banner_set_up_again : R.string.banner_set_up_again_new_identity, pending) + meantForSuffix ();
					bannerText.setText (!smsSetupOn ? line + " " + getString (R.string.banner_sms_setup_off_suffix) : line);
					setBannerAction (bannerState);
					bannerSecondaryButton.setText (R.string.banner_decline);
					bannerSecondaryButton.setOnClickListener (new ActivityClickListener (this, 21));
					break;
				}
				case 10:
					bannerText.setText (getString (R.string.banner_answer_elsewhere, pending, conversation.name, conversation.title));
					bannerPrimaryButton.setText (R.string.banner_answer_mine);
					bannerPrimaryButton.setOnClickListener (new ActivityClickListener (this, 23));
					bannerSecondaryButton.setText (R.string.banner_answer_not_mine);
					bannerSecondaryButton.setOnClickListener (new ActivityClickListener (this, 24));
					break;
				case 11:
					bannerText.setText (getString (R.string.banner_continue, pending));
					bannerPrimaryButton.setText (R.string.banner_continue_go);
					bannerPrimaryButton.setOnClickListener (new ThreadClickListener (this, 2));
					bannerSecondaryButton.setText (R.string.banner_set_up_again_instead);
					bannerSecondaryButton.setOnClickListener (new ThreadMenuClickListener (this, pending, 2));
					break;
				case 12:
					bannerText.setText (getString (R.string.banner_continuing, pending));
					bannerPrimaryButton.setText (R.string.banner_continue_again);
					bannerPrimaryButton.setOnClickListener (new ThreadClickListener (this, 3));
					bannerSecondaryButton.setText (R.string.banner_set_up_again_instead);
					bannerSecondaryButton.setOnClickListener (new ThreadMenuClickListener (this, pending, 3));
					break;
				case 13:
				{
					bannerText.setText (getString (R.string.banner_waiting, pending));
					// An expired share replaces the waiting text and offers to start again or
					// cancel.
					if (shareExpired)
					{
						bannerText.setText (getString (R.string.banner_share_expired, pending));
						bannerPrimaryButton.setText (R.string.banner_share_start_again);
						bannerPrimaryButton.setOnClickListener (new ActivityClickListener (this, 25));
						bannerSecondaryButton.setText (R.string.banner_cancel);
						bannerSecondaryButton.setOnClickListener (new ActivityClickListener (this, 27));
						break;
					}
					boolean first = shareWaitingFirst;
					// Neither share flag set: waiting details, when available, come with a cancel
					// button; otherwise cancel becomes the only button.
					if (!first && !shareWaitingAnswer)
					{
						if (waitingHasDetails)
						{
							bannerPrimaryButton.setText (R.string.banner_waiting_details);
							bannerPrimaryButton.setOnClickListener (new ThreadMenuClickListener (this, pending, 1));
							bannerSecondaryButton.setText (R.string.banner_cancel);
							bannerSecondaryButton.setOnClickListener (new ThreadClickListener (this, 0));
							break;
						}
						bannerPrimaryButton.setText (R.string.banner_cancel);
						bannerPrimaryButton.setOnClickListener (new ThreadClickListener (this, 1));
						bannerSecondaryButton.setVisibility (View.GONE);
						break;
					}
					bannerText.setText (getString (first ? R.string.banner_share_waiting_first : R.string.banner_share_waiting_answer, pending));
					bannerPrimaryButton.setText (shareWaitingFirst ? R.string.banner_share_again : shareContinue);
					bannerPrimaryButton.setOnClickListener (new ActivityClickListener (this, 28));
					bannerSecondaryButton.setText (R.string.banner_cancel);
					bannerSecondaryButton.setOnClickListener (new ActivityClickListener (this, 29));
					break;
				}
				case 14:
					bannerText.setText (getString (R.string.banner_reconnect, pending));
					bannerPrimaryButton.setText (R.string.banner_set_up);
					bannerPrimaryButton.setOnClickListener (new ThreadMenuClickListener (this, pending, 4));
					bannerSecondaryButton.setVisibility (View.GONE);
					break;
				case 15:
				{
					ListRecord current = conversation;
					boolean offerEncrypt;
					// The encrypt offer needs kind 1, no policy, showNotEncrypted, no blocked
					// banner, the default SMS role and support for the address. It is also skipped
					// once the conversation's key is in the hidden set stored in the wisp_chats
					// preferences.
					if (current != null && current.kind == 1 && current.policy == null && showNotEncrypted && !bannerBlocked && SmsRole.isDefault (this)
							&& SecureMessenger.canOfferEncryption (address))
					{
						offerEncrypt = !getApplicationContext ().getSharedPreferences ("wisp_chats", 0)
								.getStringSet ("encrypt_card_hidden", new HashSet<> ()).contains (ConversationKeys.keyFor (this, address));
					}
					else
					{
						offerEncrypt = false;
					}
					if (offerEncrypt)
					{
						// Turns the banner back on, since kind 16 hid it above; without the offer
						// it stays hidden.
						bannerView.setVisibility (View.VISIBLE);
						bannerText.setText (getString (R.string.banner_encrypt, pending));
						bannerPrimaryButton.setText (R.string.banner_encrypt_go);
						bannerPrimaryButton.setOnClickListener (new ThreadMenuClickListener (this, pending, 5));
						bannerSecondaryButton.setText (R.string.banner_encrypt_hide);
						bannerSecondaryButton.setOnClickListener (new ThreadMenuClickListener (this, pending, 6));
					}
					break;
				}
				default:
					break;
			}
		}
		updateCostHint ();
		updateInputState ();
	}

	@Override
	public final ExecutorService executor ()
	{
		return backgroundExecutor;
	}

	public final void retryPending (ChatMessage msg)
	{
		// Retries only when encrypted sending is possible and the input is enabled.
		if (conversation != null && conversation.isDeleted () && inputField.isEnabled ())
		{
			backgroundExecutor.execute (new ThreadTask (this, msg, 0));
		}
	}

	@Override
	public final void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		// Queued first on the background executor, so it runs before any load this screen queues
		// later.
		backgroundExecutor.execute (new ModeTaskRunnable (1));
		WindowCompat.setDecorFitsSystemWindows (getWindow (), false);
		setContentView (R.layout.activity_thread);
		// Edge-to-edge layout; the root's inset listener takes over padding from the system bars.
		ViewCompat.setOnApplyWindowInsetsListener (findViewById (R.id.root), new CallbackHandler (5));

		Intent intent = getIntent ();
		// The extra from createIntent wins, and the data URI is read only when it is missing.
		address = intent.getStringExtra ("nl.norlavo.wisp.ADDRESS");
		if (address == null)
		{
			address = AddressUtils.fromUri (intent.getData ());
		}
		// Without an address the screen finishes before any view or session is set up. Android
		// then calls onDestroy without onStart, and onDestroy's null check on address covers this.
		if (address == null || address.isEmpty ())
		{
			finish ();
			return;
		}
		titleView      = (TextView) findViewById (R.id.title);
		avatarView     = (TextView) findViewById (R.id.avatar);
		inputField     = (EditText) findViewById (R.id.input);
		NotificationHelper.applyIncognitoKeyboard (inputField);
		sendButton     = (ImageButton) findViewById (R.id.send);
		messagesView   = (RecyclerView) findViewById (R.id.messages);
		securityLabel  = (TextView) findViewById (R.id.security_label);
		lockIcon       = (ImageView) findViewById (R.id.lock_icon);
		bannerView     = findViewById (R.id.banner);
		bannerText     = (TextView) findViewById (R.id.banner_text);
		bannerTextColors = bannerText.getTextColors ();
		bannerPrimaryButton   = (MaterialButton) findViewById (R.id.banner_primary);
		bannerSecondaryButton = (MaterialButton) findViewById (R.id.banner_secondary);
		// Names the click action for accessibility services; the header opens the security screen.
		ViewCompat.replaceAccessibilityAction (findViewById (R.id.contact_header), AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, getString (R.string.cd_security), null);
		findViewById (R.id.contact_header).setOnClickListener (new ActivityClickListener (this, 10));
		titleView.setText (address);
		NotificationHelper.setAvatar (avatarView, address, address);
		findViewById (R.id.back).setOnClickListener (new ActivityClickListener (this, 11));
		topBar         = findViewById (R.id.top_bar);
		searchBar      = findViewById (R.id.search_bar);
		searchInput    = (EditText) findViewById (R.id.search_input);
		NotificationHelper.applyIncognitoKeyboard (searchInput);
		searchCount    = (TextView) findViewById (R.id.search_count);
		searchOlderButton = (ImageButton) findViewById (R.id.search_older);
		searchNewerButton = (ImageButton) findViewById (R.id.search_newer);

		findViewById (R.id.search).setOnClickListener (new ThreadClickListener (this, 9));

		ActivityCallback sessionCallback = new ActivityCallback (11, this);
		// The session gets both executors, so it can run work on either.
		chatSession = new SoundPillController (this, address, PhoneGameHelper.SOUND_REGISTRY, backgroundExecutor, chatExecutor, sessionCallback);
		findViewById (R.id.sound).setOnClickListener (new ThreadClickListener (this, 10));
		((SoundPillView) findViewById (R.id.sound_row)).setOnStop (new ThreadActionTask2 (this, 21));

		findViewById (R.id.search_close).setOnClickListener (new ThreadClickListener (this, 11));
		searchOlderButton.setOnClickListener (new ThreadClickListener (this, 12));
		searchNewerButton.setOnClickListener (new ThreadClickListener (this, 13));

		searchInput.addTextChangedListener (new ThreadTextWatcher (this, 1));

		searchInput.setOnEditorActionListener (new EditorActionListener (this, 1));

		getOnBackPressedDispatcher ().addCallback (this, backCallback);

		// Starts with no index and no results, so the count is blank and both arrows are disabled
		// at index -1.
		updateSearchControls ();

		gameMenu = new GameOfferController (this);
		gameButton = (ImageButton) findViewById (R.id.game);
		gameButton.setOnClickListener (new ActivityClickListener (this, 12));
		findViewById (R.id.music).setOnClickListener (new ActivityClickListener (this, 13));
		findViewById (R.id.secret).setOnClickListener (new ActivityClickListener (this, 14));
		findViewById (R.id.more).setOnClickListener (new ActivityClickListener (this, 15));

		LinearLayoutManager lm = new LinearLayoutManager (this, RecyclerView.VERTICAL, false);
		// Fills the list from the bottom, so the newest messages sit above the input when the
		// thread is short.
		lm.setStackFromEnd(true);

		messagesView.setLayoutManager (lm);

		ChatAdapter adapter = new ChatAdapter (this, this);
		messageAdapter = adapter;
		ChatCardLoader cardLoader = new ChatCardLoader (this, 1);
		adapter.executor = backgroundExecutor;
		adapter.timeFormatter = cardLoader;
		messagesView.setAdapter (adapter);

		ActivityPredicate swipeFilter = new ActivityPredicate (2, this);
		ThreadConsumer swipeAction = new ThreadConsumer (this, 1);
		// 72dp in pixels; at density 2.0 that is 144 pixels of swipe.
		float swipeDistance = messagesView.getResources ().getDisplayMetrics ().density * 72.0f;
		new ItemTouchHelper (new SwipeToTriggerCallback (messageAdapter, swipeFilter, swipeDistance, swipeAction)).attachToRecyclerView (messagesView);
		messagesView.addOnScrollListener(new ScrollHandler (3, this));
		messagesView.addOnLayoutChangeListener (new ThreadLayoutListener (this));

		String smsBody = intent.getStringExtra ("sms_body");
		String extraText = intent.getStringExtra ("android.intent.extra.TEXT");
		Uri uri = intent.getData ();
		String uriBody = null;
		// Reads a body parameter from an sms-style URI. Example: "sms:+15550100?body=Hi%20there"
		// gives "Hi there". Only the first body= part counts, and a URI without '?' gives none.
		if (uri != null)
		{
			String ssp = uri.getEncodedSchemeSpecificPart ();
			if (ssp != null)
			{
				int q = ssp.indexOf ('?');
				if (q >= 0)
				{
					for (String part : ssp.substring (q + 1).split ("&"))
					{
						if (part.startsWith ("body="))
						{
							uriBody = Uri.decode (part.substring (5));
							break;
						}
					}
				}
			}
		}
		// The first non-empty of the offered texts wins.
		String[] candidates = { smsBody, extraText, uriBody };
		String sharedIntentText = null;
		for (String candidate : candidates)
		{
			if (candidate != null && !candidate.isEmpty ())
			{
				sharedIntentText = candidate;
				break;
			}
		}
		// Only on a fresh start, so rebuilding the activity does not open the exchange screen
		// again for the same intent.
		boolean isSetupShare = sharedIntentText != null && savedInstanceState == null && SecureMessenger.hasRequestCode (sharedIntentText);
		if (isSetupShare)
		{
			startActivity (QrExchangeActivity.createSharedIntent (this, address, sharedIntentText));
		}

		// While sharing is active for the address, shared text goes straight to
		// PasteProcessRunnable in disguised form and is not placed in the field.
		boolean isDisguisedMessage = !isSetupShare && sharedIntentText != null && savedInstanceState == null && NotificationHelper.isSharing (this, address);
		// Plain shared text becomes the draft only when it went to neither the exchange screen nor
		// the share path.
		String draft = !isDisguisedMessage && !isSetupShare ? sharedIntentText : null;
		if (isDisguisedMessage)
		{
			backgroundExecutor.execute (new PasteProcessRunnable (1, address, sharedIntentText, this, true));
		}
		if (draft != null)
		{
			inputField.setText (draft);
		}

		// On a rebuild only the save flag is set and no stored draft is read. On a fresh start
		// with the default role, the restorer runs on ChatUtils.executor and is handed the shared
		// draft.
		if (savedInstanceState != null)
		{
			pendingDraftSave = true;
		}
		else if (SmsRole.isDefault (this))
		{
			ThreadTextConsumer restorer = new ThreadTextConsumer (this, draft, 1);
			Context applicationContext = getApplicationContext ();
			ChatUtils.executor.execute (new androidx.emoji2.text.l_2 (applicationContext, address, restorer, 13));
		}

		// Added after the draft is set, so filling the field above does not fire this watcher.
		inputField.addTextChangedListener (new ThreadTextWatcher (this, 0));

		sendButton.setOnClickListener (new ActivityClickListener (this, 0));

		shareRow     = findViewById (R.id.share_row);
		shareRowText = (TextView) findViewById (R.id.share_row_text);
		findViewById (R.id.share_paste).setOnClickListener (new ActivityClickListener (this, 3));
		disguiseShareView = (TextView) findViewById (R.id.share_disguise);
		disguiseShareView.setOnClickListener (new ActivityClickListener (this, 4));
		findViewById (R.id.share_stop).setOnClickListener (new ActivityClickListener (this, 5));

		voiceButton = (ImageButton) findViewById (R.id.voice);
		// Touch, not click: recording lasts as long as the finger stays down.
		voiceRecorder = new VoiceRecordTouchListener (this);
		voiceButton.setOnTouchListener (voiceRecorder);

		attachButton = (ImageButton) findViewById (R.id.attach);
		attachButton.setOnClickListener (new ActivityClickListener (this, 7));

		findViewById (R.id.password_hint_secret).setOnClickListener (new ActivityClickListener (this, 8));
		findViewById (R.id.password_hint_close).setOnClickListener (new ActivityClickListener (this, 9));

		// Without the default SMS role the field is disabled; canSendEncrypted and the cost hint
		// both treat a disabled field as unable to send.
		if (!SmsRole.isDefault (this))
		{
			inputField.setEnabled (false);
			inputField.setHint (R.string.hint_not_default);
		}
		// Runs after the enabled state is final, because it reads inputField.isEnabled.
		updateSendEnabled ();
		// Created here but registered in onStart and unregistered in onStop.
		smsObserver = new ChangeObserver (this, mainHandler, 2);
	}

	@Override
	public final void onDestroy ()
	{
		mainHandler.removeCallbacks (hideHintTask);
		// shutdownNow drops queued background work and interrupts the running task, while
		// chatExecutor only stops taking new tasks, so sound sends already queued still finish.
		backgroundExecutor.shutdownNow ();
		chatExecutor.shutdown ();
		// The open chat suppresses its own notifications; a finished screen must stop doing so.
		if (isFinishing () && address != null && address.equals (PhoneGameHelper.openChatAddress))
		{
			PhoneGameHelper.openChatAddress = null;
		}
		super.onDestroy ();
	}

	@Override
	public final void onPause ()
	{
		// Cleared before anything else, so code that checks resumed sees the screen as paused
		// right away.
		resumed = false;
		VoiceRecordTouchListener recorder = voiceRecorder;
		// A recording in state 1 is cancelled, so it does not keep going after the screen leaves.
		if (recorder != null && recorder.state == 1)
		{
			recorder.cancelRecording (0);
		}
		if (pendingDraftSave && inputField.isEnabled ())
		{
			String addr = address;
			String text = inputField.getText ().toString ();
			Context applicationContext = getApplicationContext ();
			ResultSupplier saver = new ResultSupplier (0, applicationContext, addr);
			// A blank field saves null rather than whitespace.
			String draft = text == null || text.trim ().isEmpty () ? null : text;
			// ChatUtils.executor is not shut down in onDestroy, so this save still runs when the
			// screen is being destroyed.
			ChatUtils.executor.execute (new androidx.emoji2.text.l_2 (saver, draft, applicationContext, 11));
		}
		super.onPause ();
	}

	@Override
	public final void onResume ()
	{
		super.onResume ();
		resumed = true;
		List away = recentMessages;
		Context applicationContext = getApplicationContext ();
		// Nothing is queued when the list is empty.
		if (!away.isEmpty ())
		{
			backgroundExecutor.execute (new DispatchTask (this, applicationContext, away, 17));
		}
	}

	@Override
	public final void onStart ()
	{
		super.onStart ();
		// Watches all SMS content URIs, descendants included, for as long as the screen is
		// started.
		getContentResolver ().registerContentObserver (Telephony.Sms.CONTENT_URI, true, smsObserver);
		SmsFacade.addListener (smsCallback);
		SongPlayer2.INSTANCE.listeners.addIfAbsent (networkListener);
		// Messages reload on every start, so changes made while stopped appear on return.
		loadMessages ();
		ImageButton[] lateButtons = { sendButton, attachButton };
		// The long-press SIM chooser is attached only when two or more SIMs are ready, and removed
		// otherwise, because the count may change between starts.
		if (Sims.readyCount (this) < 2)
		{
			for (View b : lateButtons)
			{
				b.setOnLongClickListener (null);
				b.setLongClickable (false);
			}
		}
		else
		{
			for (View b : lateButtons)
			{
				b.setOnLongClickListener (new LongClickHandler (this, 1));
				ViewCompat.replaceAccessibilityAction (b, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK, getString (R.string.sim_choose_action), null);
			}
		}
		// Paired with chatSession.stop in onStop.
		chatSession.start ();
	}

	@Override
	public final void onStop ()
	{
		// Playback stops first, then each registration made in onStart is removed.
		messageLoaderInstance.stop ();
		chatSession.stop ();
		SongPlayer2.INSTANCE.listeners.remove (networkListener);
		getContentResolver ().unregisterContentObserver (smsObserver);
		SmsFacade.removeListener (smsCallback);
		super.onStop ();
	}

	@Override
	public final void onDefaultAction ()
	{
		ListRecord record = conversation;
		// Disguise is offered only for a conversation whose isDeleted is true and that is not
		// blocked; the contact name falls back to the address.
		if (record != null && record.isDeleted () && !record.isBlocked ())
		{
			String addr = address;
			String name = contactName;
			PhoneGameHelper.requestDisguise (this, addr, name == null ? addr : name, new UiActionRunnable (this, 2, record));
		}
	}

	/**
	 * A step that would leave the results list is ignored. Example: index 2 of 5 with delta -1
	 * moves to index 1 and scrolls to that id.
	 */
	public final void moveSearchIndex (int delta)
	{
		int next = findMatchIndex + delta;
		if (next >= 0 && next < findResults.size ())
		{
			findMatchIndex = next;
			long id = (Long) findResults.get (next);
			updateSearchControls ();
			messageAdapter.setHighlightQuery (id, searchInput.getText ().toString ());
			scrollToMessage (id);
		}
	}

	/**
	 * Blank input or a disabled field hides the hint. Otherwise there are three paths: share and
	 * disguise lines, a normal or encrypted SMS count, and a readable-mode count with characters
	 * left.
	 */
	public final void updateCostHint ()
	{
		TextView hint = (TextView) findViewById (R.id.cost_hint);
		String text = inputField.getText ().toString ().trim ();
		if (text.isEmpty () || !inputField.isEnabled ())
		{
			hint.setVisibility (View.GONE);
			return;
		}
		boolean encrypting = conversation != null && conversation.isDeleted ();
		SoundPillController session;
		// A sound link counts only on an encrypted conversation, and it then takes the normal path
		// even in a readable mode.
		boolean soundGoesAlong = encrypting && (session = chatSession) != null && session.attachedSound () != null;
		if (!isReadable && !isQuietReadable || soundGoesAlong)
		{
			if (isShareAvailable && !soundGoesAlong)
			{
				boolean compact = SmsFacade.isCompressTexts (this);
				boolean disguisedText = isDisguised || isDisguisedShare;
				hint.setText (disguisedText && !DisguiseCodec.fits (text, compact)
						? getString (R.string.cost_disguised_too_long)
						: getString (disguisedText ? R.string.cost_shared_disguised : R.string.cost_shared));
				hint.setTextColor (ContextCompat.getColor(this, !disguisedText ? R.color.accent : R.color.disguise));
				hint.setVisibility (View.VISIBLE);
				return;
			}
			if (isDisguised && !soundGoesAlong)
			{
				boolean compact = SmsFacade.isCompressTexts (this);
				String cost;
				if (DisguiseCodec.fits (text, compact))
				{
					// Cost is ceil((encoded length + 53) / 16): an encoded length of 40 gives 93 /
					// 16 = 5.8125, shown as 6.
					cost = getString (R.string.cost_disguised,
							Integer.valueOf ((int) Math.ceil ((DisguiseCodec.encode (text, compact).length + 53) / 16.0)));
				}
				else
				{
					cost = getString (R.string.cost_disguised_too_long);
				}
				hint.setText (isRoaming ? getString (R.string.cost_hint_roaming, cost) : cost);
				hint.setTextColor (ContextCompat.getColor(this, R.color.disguise));
				hint.setVisibility (View.VISIBLE);
				return;
			}
			hint.setTextColor (ContextCompat.getColor(this, R.color.muted));
			boolean compact = SmsFacade.isCompressTexts (this);
			// Plain SMS uses Android's calculateLength, whose result holds the message count at
			// index 0 and the code units left at index 2; encrypted text leaves counts null and
			// never reads it.
			int[] counts = encrypting ? null : SmsMessage.calculateLength (text, false);
			int messages;
			if (encrypting)
			{
				if (pendingAttachment != null)
				{
					// With an attachment, the count is the frame count of the text packed with a
					// three-byte key array.
					messages = WireFrames.frameCount (SecureMessenger.packTextAndKey (text, new byte[3]).length);
				}
				else
				{
					messages = SecureMessenger.smsSegmentCost (text, compact);
				}
			}
			else
			{
				// At least 1, so an empty count never shows "0 texts".
				messages = Math.max (1, counts[0]);
			}
			SoundPillController currentSession;
			String cost;
			if (encrypting && (currentSession = chatSession) != null && currentSession.attachedSound () != null)
			{
				cost = getString (R.string.chat_sound_cost);
			}
			else
			{
				cost = getResources ().getQuantityString (R.plurals.cost_hint_texts, messages, Integer.valueOf (messages));
			}
			if (encrypting)
			{
				cost = getString (R.string.cost_hint_encrypted, cost);
			}
			if (encrypting)
			{
				List builders = reactionSets;
				byte[] rider = pendingAttachment;
				List<String> packed;
				// Reactions are checked only when some are pending; the text is packed the way it
				// would be sent, compressed when enabled and compressText returns a result.
				if (!builders.isEmpty () && !text.isEmpty ())
				{
					byte[] encoded;
					if (rider != null)
					{
						encoded = SecureMessenger.packTextAndKey (text, rider);
					}
					else
					{
						Attachment compactMessage = compact ? Attachment.compressText (text) : null;
						encoded = compactMessage != null ? compactMessage.toBytes () : Compressor.plainBytes (text);
					}
					ArrayList<String> emojis = new ArrayList<> ();
					packed = emojis;
					for (EmojiKey fit : (List<EmojiKey>) SecureMessenger.takeFittingReactions (builders, encoded))
					{
						if (!fit.text.isEmpty ())
						{
							emojis.add (fit.text);
						}
					}
				}
				else
				{
					packed = Collections.EMPTY_LIST;
				}
				if (!packed.isEmpty ())
				{
					// Reactions that fit are joined with spaces after a middle dot.
					cost = cost + " \u00b7 " + getString (R.string.cost_reaction_goes_along, String.join (" ", packed));
				}
				// The first pending game move that fits without adding a text rides along.
				CompositeKey follows = null;
				if (pendingAttachment == null)
				{
					List moves = moveSets;
					if (!moves.isEmpty () && !text.isEmpty ())
					{
						Attachment compactMessage = compact ? Attachment.compressText (text) : null;
						byte[] encoded = compactMessage != null ? compactMessage.toBytes () : Compressor.plainBytes (text);
						int parts = WireFrames.frameCount (encoded.length);
						for (Object candidate : moves)
						{
							CompositeKey move = (CompositeKey) candidate;
							byte[] withMove = SecureMessenger.appendItem (encoded, SecureMessenger.encodeText (move.label));
							// A move is chosen only when appending it keeps the frame count
							// unchanged. Example: text alone takes 3 frames; with a move it takes
							// 3, so that move is chosen, while 4 would move on to the next one.
							if (withMove != null && WireFrames.frameCount (withMove.length) <= parts)
							{
								follows = move;
								break;
							}
						}
					}
				}
				GameType game = follows == null ? null : GameType.fromId (follows.kind);
				if (game != null)
				{
					cost = cost + " \u00b7 " + getString (R.string.cost_move_goes_along, WispUtils.getGameName (this, game).toLowerCase (Locale.ROOT));
				}
			}
			// Characters left are shown unless show_chars_left is set to false in wisp_settings.
			if (getApplicationContext ().getSharedPreferences ("wisp_settings", 0).getBoolean ("show_chars_left", true))
			{
				cost = encrypting
						? getString (R.string.cost_hint_about_left, cost, Integer.valueOf (SecureMessenger.maxFittingLength (text, compact)))
						: getString (R.string.cost_hint_left, cost, Integer.valueOf (counts[2]));
			}
			hint.setText (isRoaming ? getString (R.string.cost_hint_roaming, cost) : cost);
			hint.setVisibility (View.VISIBLE);
			return;
		}
		int[] counts = SmsMessage.calculateLength (text, false);
		int chunks = TextSplitter.split (text).size ();
		// The readable count is the number of TextSplitter pieces, unless SMS counting gives fewer
		// messages. Example: an SMS count of 2 against 3 pieces is truncated, so 2 sends with the
		// plural texts line and counts[2] as characters left.
		boolean truncated = Math.max (1, counts[0]) < chunks;
		int sends = truncated
				? Math.max (1, counts[0])
				: chunks;
		String cost = isReadable
				? getString (sends == 1
				? R.string.cost_readable
				: R.string.cost_readable_many, Integer.valueOf (sends))
				: truncated
				? getResources ().getQuantityString (R.plurals.cost_hint_texts, sends, Integer.valueOf (sends))
				: getString (sends == 1
				? R.string.cost_compressed
				: R.string.cost_compressed_many, Integer.valueOf (sends));
		int about = truncated
				? counts[2]
				: 0;
		ArrayList parts;
		int lo;
		// Runs only when not truncated, since sends equals chunks then; a truncated count has
		// sends below chunks.
		if (chunks <= sends && !(parts = TextSplitter.split (text)).isEmpty ())
		{
			// How many more characters fit in the last piece: double, then bisect.
			String segment = (String) parts.get (parts.size () - 1);
			int[] cps = segment.codePoints ().toArray ();
			int hi = 1;
			lo = 0;
			// Doubles hi while the prefix of that many code points still encodes within 116 bytes,
			// up to 1024; lo keeps the last size that fit.
			for (; hi < 1024 && TextSplitter.encode (TextSplitter.prefix (segment, cps, hi)).length <= 116; hi *= 2)
			{
				lo = hi;
			}
			// Bisects between lo and hi. Example: if 37 fit and 38 do not, the doubling ends at lo
			// 32 and hi 64, and the midpoints 48, 40, 36, 38 and 37 leave lo at 37. (lo + hi) >>>
			// 1 is computed with + first.
			while (hi - lo > 1)
			{
				int mid = lo + hi >>> 1;
				if (TextSplitter.encode (TextSplitter.prefix (segment, cps, mid)).length <= 116)
				{
					lo = mid;
				}
				else
				{
					hi = mid;
				}
			}
		}
		else
		{
			lo = 0;
		}
		// Shows the larger of the SMS count's characters left and the bisected room, which is 0
		// when neither applies.
		String line = getString (R.string.cost_hint_about_left, cost, Integer.valueOf (Math.max (about, lo)));
		hint.setText (isRoaming ? getString (R.string.cost_hint_roaming, line) : line);
		hint.setTextColor (ContextCompat.getColor(this, isReadable ? R.color.error : R.color.muted));
		hint.setVisibility (View.VISIBLE);
	}

	/**
	 * Shows the password hint when the trimmed input looks like a password. The trim uses
	 * Character.isWhitespace on code points, which also removes Unicode spaces. The hint is hidden
	 * when encrypted sending is not possible or the text equals lastHintText.
	 */
	public final void updatePasswordHint ()
	{
		String chat = inputField.getText ().toString ();
		int end = chat.length ();
		int start;
		int codePoint;
		for (start = 0; start < end; start += Character.charCount (codePoint))
		{
			codePoint = chat.codePointAt (start);
			if (!Character.isWhitespace (codePoint))
			{
				break;
			}
		}
		int before;
		for (; end > start; end -= Character.charCount (before))
		{
			before = Character.codePointBefore (chat, end);
			if (!Character.isWhitespace (before))
			{
				break;
			}
		}
		String trimmed = chat.substring (start, end);
		boolean looksLikePassword = false;
		if (canSendEncrypted () && !trimmed.equals (lastHintText))
		{
			int passwordEnd = trimmed.length ();
			int passwordStart;
			int first;
			for (passwordStart = 0; passwordStart < passwordEnd; passwordStart += Character.charCount (first))
			{
				first = trimmed.codePointAt (passwordStart);
				if (!Character.isWhitespace (first))
				{
					break;
				}
			}
			int last;
			for (; passwordEnd > passwordStart; passwordEnd -= Character.charCount (last))
			{
				last = Character.codePointBefore (trimmed, passwordEnd);
				if (!Character.isWhitespace (last))
				{
					break;
				}
			}
			String password = trimmed.substring (passwordStart, passwordEnd);
			int length = password.codePointCount (0, password.length ());
			// Accepts 8 to 64 code points, so a surrogate pair counts as one character.
			if (length >= 8 && length <= 64)
			{
				int index = 0;
				int letters = 0;
				int digits = 0;
				int symbols = 0;
				boolean plain = true;
				// Only printable ASCII and letters, no spaces.
				while (index < password.length ())
				{
					int cp = password.codePointAt (index);
					index += Character.charCount (cp);
					if (Character.isWhitespace (cp))
					{
						plain = false;
						break;
					}
					if (Character.isLetter (cp))
					{
						// Each class is stored as 0 or 1, so the sum below counts how many of
						// letters, ASCII digits and printable ASCII symbols occur.
						letters = 1;
						continue;
					}
					if (cp >= 48 && cp <= 57)
					{
						digits = 1;
						continue;
					}
					if (cp > 32 && cp < 127)
					{
						symbols = 1;
						continue;
					}
					// Anything else, such as an emoji or a control character, makes the text not
					// plain.
					plain = false;
					break;
				}
				// Needs at least two character classes, five distinct code points, and no match
				// for the link, domain, email or phone pattern. Example: "Tr0ub4dor" passes, while
				// "aaaaaaa1" has only two distinct code points and fails.
				if (plain && letters + digits + symbols >= 2 && password.codePoints ().distinct ().count () >= 5L
						&& !PasswordHint.LINK.matcher (password).matches ()
						&& !PasswordHint.DOMAIN.matcher (password).matches ()
						&& !PasswordHint.EMAIL.matcher (password).matches ()
						&& !PasswordHint.PHONE.matcher (password).matches ())
				{
					looksLikePassword = true;
				}
			}
		}
		findViewById (R.id.password_hint).setVisibility (looksLikePassword ? View.VISIBLE : View.GONE);
	}

	/**
	 * Scrolls to a message already loaded; otherwise it raises the load to at least 1000 messages
	 * and scrolls once that load arrives.
	 */
	@Override
	public final void onTimeChanged (long id)
	{
		if (messageAdapter.findPositionById (id) >= 0)
		{
			scrollToPosition (id);
			return;
		}
		pageSize = Math.max (pageSize, 1000);
		pendingScrollId = id;
		loadMessages ();
	}

	/**
	 * Send needs an enabled field and non-blank text; a disabled button fades to 0.35 alpha and
	 * 0.9 scale over 120 ms.
	 */
	public final void updateSendEnabled ()
	{
		boolean hasContent = inputField.isEnabled () && inputField.getText ().toString ().trim ().length () > 0;
		sendButton.setEnabled (hasContent);
		sendButton.animate ().alpha (hasContent ? 1f : 0.35f).scaleX (hasContent ? 1f : 0.9f).scaleY (!hasContent ? 0.9f : 1f).setDuration (120L).start ();
	}

	/**
	 * Tapping the message that is already playing stops it; any other message starts playback on
	 * the background executor.
	 */
	@Override
	public final void onItemPinned (ChatMessage chatMessage)
	{
		long id = chatMessage.id;
		SoundPlayer player = messageLoaderInstance;
		if (player.currentId == id)
		{
			player.stop ();
			return;
		}
		MultiActionRunnable task = new MultiActionRunnable (player, id, 2);
		backgroundExecutor.execute (task);
	}

	/**
	 * Sets which controls show from the recorder state, where 0 is not recording. The voice button
	 * replaces send only when encrypted sending is possible, the field is blank, voice notes are
	 * on, and the state is not 2. Any recording hides the field and send in favour of the record
	 * bar.
	 */
	public final void updateInputState ()
	{
		boolean canSend = canSendEncrypted ();
		VoiceRecordTouchListener recorder = voiceRecorder;
		int rec = recorder == null ? 0 : recorder.state;
		boolean empty = inputField.getText ().toString ().trim ().isEmpty ();
		boolean voiceVisible = canSend && empty && SmsFacade.isVoiceNotesEnabled (this) && rec != 2;
		boolean voiceWas = voiceButton.getVisibility () == View.VISIBLE;

		inputField.setVisibility (rec == 0 ? View.VISIBLE : View.GONE);
		findViewById (R.id.record_bar).setVisibility (rec == 0 ? View.GONE : View.VISIBLE);
		attachButton.setVisibility (canSend && rec == 0 ? View.VISIBLE : View.GONE);
		voiceButton.setVisibility (voiceVisible ? View.VISIBLE : View.GONE);
		sendButton.setVisibility (voiceVisible || rec != 0 ? View.GONE : View.VISIBLE);
		updateSendButtons ();

		// Fades in over 100 ms only when the button was hidden before, so repeated calls do not
		// restart the fade.
		if (voiceVisible && !voiceWas)
		{
			voiceButton.setAlpha (0f);
			voiceButton.animate ().alpha (1f).setDuration (100L).start ();
		}
	}

	@Override
	public final Activity activity ()
	{
		return this;
	}

	@Override
	public final void onRequestReceived (GameType type)
	{
		// Opens the game screen for the first invite of the same type; without one nothing
		// happens.
		List entries = gameInvites;
		if (entries != null)
		{
			for (Object entry : entries)
			{
				if (((GameNode) entry).kind == type)
				{
					startActivity (GameActivity.createIntent (this, type, address));
					return;
				}
			}
		}
	}

	@Override
	public final void onAnyAction ()
	{
		ListRecord record = conversation;
		// When the in-person setup is already done, a toast with the contact name or address is
		// shown instead of opening the exchange screen.
		if (record != null && record.isDeleted () && record.flagged && !record.archived)
		{
			String name = contactName;
			Toast.makeText (this, getString (R.string.in_person_line_done, name == null ? address : name), Toast.LENGTH_LONG).show ();
			return;
		}
		startActivity (QrExchangeActivity.createIntent (this, address));
	}

	@Override
	public final void onItemRead (ChatMessage chatMessage)
	{
		// Playback stops before the music screen opens, and the thread address and message id go
		// along as extras.
		messageLoaderInstance.stop ();
		String addr = address;
		long id = chatMessage.id;
		startActivity (new Intent (this, MusicActivity.class).putExtra ("address", addr).putExtra ("message", id));
	}
}
