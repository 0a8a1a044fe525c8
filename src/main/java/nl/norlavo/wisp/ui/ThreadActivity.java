package nl.norlavo.wisp.ui;

import app.session.CallbackHandler;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import callbacks.ActivityCallback;
import codec.CompactMessage;
import codec.Drawing;
import codec.Compressor;
import app.messaging.MessageUtils;
import app.messaging.NotificationHelper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.media.SongPlayer2;
import games.GameEntry;
import app.game.GameType;
import listeners.DialogClick;
import listeners.IntClick;
import app.chat.ChatMessage;
import app.chat.ReplyInfo;
import music.Song;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.engine.DisguiseCodec;
import outgoing.OutgoingItem;
import androidx.core.content.ContextCompat;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import search.TextFolding;
import sending.Addresses;
import sending.Quota;
import session.BannerState;
import app.session.CompositeKey;
import session.DisappearTimer;
import app.session.DisappearUtil;
import app.session.LabelSecret;
import app.session.ListRecord;
import session.MessageSummary;
import session.PasswordPatterns;
import session.PendingRequest;
import session.ReactionFit;
import app.session.Reactions;
import app.session.SecureMessenger;
import session.SessionTask;
import app.session.TextSplitter;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import sms.Parts;
import sms.Sims;
import sms.SmsRole;
import sound.SoundClip;
import store.ChoiceTask;
import store.DraftSaver;
import store.DraftWork;
import store.Pair;
import app.features.SmsFacade;
import summary.ChatSummary;
import swipe.ScrollWatcher;
import swipe.SwipeHelper;
import app.util.ActionKind;

/**
 * Chat screen for one address. Work leaves the main thread on two single-thread executors, so
 * tasks on each one run one at a time in the order they were queued: chatExecutor takes work that
 * carries an attached sound, and backgroundExecutor takes everything else.
 */
public class ThreadActivity extends BaseWispActivity implements ChatSheetListener, AudioEngine
{
	public static final int REQUEST_NONE;
	public          EditText           searchInput;
	public          TextView           searchCount;
	public          SoundPillController chatSession;
	public          ImageButton        searchOlderButton;
	public          ImageButton        searchNewerButton;
	public          boolean            firstLoadDone;
	public          Pair               searchResults;  // ids and texts of the whole thread, loaded for search
	public          TextView           titleView;
	public          TextView           avatarView;
	public          TextView           securityLabel;
	public          TextView           bannerText;
	public          ImageView          lockIcon;
	public          View               bannerView;
	public volatile boolean            resumed;
	public          MaterialButton     bannerPrimaryButton;
	public          MaterialButton     bannerSecondaryButton;
	public          boolean            searchOpened;
	public volatile ListRecord         conversation;
	public          boolean            lockDimmed;
	public          boolean            draftRestored;
	public          String             lastHintText;
	public          VoiceRecordTouchListener voiceRecorder;
	public volatile boolean            messagesLoading;
	public          boolean            scrollPending;
	public volatile boolean            reachedStart;
	public          boolean            waitingHasDetails;
	public          boolean            shareWaitingAnswer;
	public          byte[]             pendingAttachment;
	public          boolean            shareWaitingFirst;
	public          boolean            shareExpired;
	public          boolean            sharedSetup;
	public          boolean            overLimit;
	public          boolean            isRoaming;
	public          boolean            isReadable;
	public          boolean            isQuietReadable;
	public          boolean            isDisguised;
	public          boolean            isShareAvailable;
	public          boolean            isDisguisedShare;
	public          View               shareRow;
	public          TextView           shareRowText;
	public          TextView           disguiseShareView;
	public          ColorStateList     bannerTextColors;
	public          ColorStateList     hintTextColors;
	public          boolean            bannerBlocked;
	public          boolean            bannerSpam;
	public          String             address;
	public          boolean            pendingDraftSave;
	public          String             contactName;
	public          RecyclerView       messagesView;
	public          String             otherNumber;
	public          ChatAdapter        messageAdapter;
	public          ThreadSmsObserver  smsObserver;
	public          EditText           inputField;
	public          int                simSlot;
	public          ImageButton        sendButton;
	public          boolean            simFixed;
	public          ImageButton        voiceButton;
	public          ChatSummary        gameMenu;
	public          ImageButton        attachButton;
	public          ImageButton        gameButton;
	public          Runnable           afterPermission;
	public          View               topBar;
	public          View               searchBar;
	/**
	 * Because this executor runs one task at a time, the StartupTask queued first in onCreate
	 * always runs before the loads queued later in onStart.
	 */
	public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor ();
	public final Handler mainHandler = new Handler (Looper.getMainLooper ());
	/**
	 * -1 means no message id is known yet.
	 */
	public volatile long lastMessageId = -1L;
	public boolean autoScroll = true;
	public final SoundPlayer messageLoaderInstance = new SoundPlayer (this, new ThreadResultCallback (this, 0));
	public final ActivityResultLauncher startForResultLauncher;
	public final ActivityResultLauncher recordPermissionLauncher;
	public final ActivityResultLauncher permissionLauncher;
	public final ExecutorService chatExecutor;
	public int pageSize;
	public boolean showNotEncrypted;
	public int activeSimSlotIndex;
	public final ThreadRunnable hideHintTask;
	public final ThreadRunnable smsCallback;
	public ArrayList pendingRequests;
	public List games;
	public List findResults;
	public int findMatchIndex;
	public long pendingScrollId;
	public final androidx.activity.OnBackPressedCallback backCallback;
	public final ThreadNetworkListener networkListener;
	public volatile List recentMessages;
	public List reactionSets;
	public List moveSets;
	public final ActivityResultLauncher setupResultLauncher;

	static
	{
		REQUEST_NONE = 0;
	}

	public ThreadActivity ()
	{
		ActivityResultContracts.StartActivityForResult startContract = new ActivityResultContracts.StartActivityForResult ();
		startForResultLauncher = registerForResult (new ThreadResultCallback (this, 4), startContract);
		ActivityResultContracts.RequestPermission recordContract = new ActivityResultContracts.RequestPermission ();
		recordPermissionLauncher = registerForResult (new ThreadResultCallback (this, 5), recordContract);
		ActivityResultContracts.RequestPermission permissionContract = new ActivityResultContracts.RequestPermission ();
		permissionLauncher = registerForResult (new ThreadResultCallback (this, 6), permissionContract);
		chatExecutor = Executors.newSingleThreadExecutor ();
		// This is a starting page size. scrollToMessage and jumpToMessage only ever raise it,
		// never lower it.
		pageSize = 300;
		showNotEncrypted = true;
		// A negative value makes the over-limit banner show the total count instead of a per-SIM
		// count.
		activeSimSlotIndex = -1;
		hideHintTask = new ThreadRunnable (this, 19);
		smsCallback = new ThreadRunnable (this, 20);
		pendingRequests = new ArrayList<> ();
		// Every list field starts as the same immutable empty list. Code replaces these lists and
		// never adds to them in place.
		List empty = Collections.EMPTY_LIST;
		games = empty;
		findResults = empty;
		// -1 means no current match and nothing waiting to be scrolled to.
		findMatchIndex = -1;
		pendingScrollId = -1L;
		backCallback = new androidx.fragment.app.b0_2 (4, this);
		networkListener = new ThreadNetworkListener (this);
		recentMessages = empty;
		reactionSets = empty;
		moveSets = empty;
		ActivityResultContracts.StartActivityForResult setupContract = new ActivityResultContracts.StartActivityForResult ();
		setupResultLauncher = registerForResult (new ThreadResultCallback (this, 7), setupContract);
	}

	/**
	 * Builds one summary per message, in the same order. An empty input gives an empty list.
	 */
	public static ArrayList toSummaries (List messages)
	{
		ArrayList summaries = new ArrayList<> (messages.size ());
		for (ChatMessage message : (List<ChatMessage>) messages)
		{
			summaries.add (new MessageSummary (message.id, message.body, message.preview ()));
		}
		return summaries;
	}

	public static Intent createIntent (Context context, String address)
	{
		// The extra key has to match the one onCreate reads, or the screen finishes straight away.
		return new Intent (context, ThreadActivity.class).putExtra ("nl.norlavo.wisp.ADDRESS", address);
	}

	@Override
	public final boolean running ()
	{
		// Returns true only when RECORD_AUDIO is granted, because 0 is
		// PackageManager.PERMISSION_GRANTED.
		return checkSelfPermission ("android.permission.RECORD_AUDIO") == 0;
	}

	@Override
	public final void onItemDeleted (ChatMessage chatMessage)
	{
		// Passing a null view means the menu cannot anchor to a row, so showMessageActions falls
		// back to the plain dialog list.
		onMessageLongClick (chatMessage, null);
	}

	@Override
	public final boolean paused ()
	{
		SoundPillController session = chatSession;
		return session != null && session.attachedSound () != null;
	}

	@Override
	public final void onItemMuted (ChatMessage chatMessage)
	{
		String messageAddress = chatMessage.address;
		// If the message carries its own address, that address wins over the thread's.
		String target = messageAddress == null ? address : messageAddress;
		TripleTask task = new TripleTask (this, chatMessage, target, 18);
		backgroundExecutor.execute (task);
	}

	public final void setBannerAction (BannerState band)
	{
		// canAccept mirrors conv.smsSetupOn, so turning SMS setup off swaps Accept for "set up
		// another way".
		if (band.canAccept)
		{
			bannerPrimaryButton.setText (R.string.banner_accept);
			bannerPrimaryButton.setOnClickListener (new BannerClickListener (this, 14));
			return;
		}
		bannerPrimaryButton.setText (R.string.banner_set_up_another_way);
		bannerPrimaryButton.setOnClickListener (new BannerClickListener (this, 15));
	}

	public final void addAttachItem (BottomSheetDialog dialog, LinearLayout list, int iconRes, int titleRes, int subtitleRes, Runnable action)
	{
		String title = getString (titleRes);
		String subtitle = getString (subtitleRes);
		View row = getLayoutInflater ().inflate (R.layout.item_attach, list, false);
		((ImageView) row.findViewById (R.id.icon)).setImageResource (iconRes);
		((TextView) row.findViewById (R.id.title)).setText (title);
		((TextView) row.findViewById (R.id.cost)).setText (subtitle);
		row.setOnClickListener (new DialogClick (dialog, 21, action));
		list.addView (row);
	}

	/**
	 * Sending encrypted needs all of these: an encrypted conversation, the number not switched to
	 * another one, an enabled input field, and this app as the default SMS app.
	 */
	public final boolean canSendEncrypted ()
	{
		return conversation != null && conversation.isEncrypted () && !conversation.isOtherNumber () && inputField.isEnabled () && SmsRole.isDefault (this);
	}

	/**
	 * Drops the loaded search index along with the matches, so the next search starts with no
	 * results until the index is set again. Highlighting id -1 clears the highlight.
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
		messageAdapter.highlight (-1L, null);
	}

	@Override
	public final void onAttachmentAdded (Drawing drawing, String mimeType)
	{
		PhoneGameHelper.shareDrawing (this, drawing, mimeType);
	}

	/**
	 * When a sound is attached, the work goes to chatExecutor with the sound. Otherwise it goes to
	 * backgroundExecutor without one.
	 */
	public final void runWithSession (Function function)
	{
		SoundPillController session = chatSession;
		SoundClip sound;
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
			PairTask task = new PairTask (function, 5, sound);
			chatExecutor.execute (task);
			return;
		}
		FunctionTask task = new FunctionTask (function, 1);
		backgroundExecutor.execute (task);
	}

	/**
	 * A message already in the adapter is scrolled to at once. Otherwise its position in the
	 * search index decides how much history to load.
	 */
	public final void scrollToMessage (long id)
	{
		if (messageAdapter.positionOf (id) >= 0)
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
		// Stops when there is no index or the id is not in it. Nothing loads and nothing scrolls.
		if (found < 0)
		{
			return;
		}
		// Load enough history to reach the match, with some room above it.
		pageSize = Math.max (pageSize, ((long[]) searchResults.first).length - found + 50);
		pendingScrollId = id;
		loadMessages ();
	}

	@Override
	public final void stop ()
	{
		updateInputState ();
	}

	@Override
	public final void onDrawingOpened (Drawing drawing)
	{
		PhoneGameHelper.openDrawing (this, drawing);
	}

	public final void loadMessages ()
	{
		Context applicationContext = getApplicationContext ();
		ThreadLoader loader = new ThreadLoader (this, applicationContext, 1);
		backgroundExecutor.execute (loader);
	}

	@Override
	public final void requestRecordPermission ()
	{
		afterPermission = new ThreadRunnable (this, 29);
		recordPermissionLauncher.launch ("android.permission.RECORD_AUDIO");
	}

	/**
	 * intendedForMe has three states. TRUE or an unknown number adds nothing. FALSE picks the
	 * "meant for another" wording. null picks plain "meant for".
	 */
	public final String meantForSuffix ()
	{
		ListRecord record = conversation;
		if (record != null && record.intendedNumber != null && !Boolean.TRUE.equals (record.intendedForMe))
		{
			String formatted = PhoneNumberUtils.formatNumber (record.intendedNumber, Locale.getDefault ().getCountry ());
			// formatNumber can return null for input it cannot format, so the raw number is used
			// then.
			String number = formatted == null ? record.intendedNumber : formatted;
			return " " + getString (Boolean.FALSE.equals (record.intendedForMe) ? R.string.banner_meant_for_other : R.string.banner_meant_for, number);
		}
		return "";
	}

	@Override
	public final void writeSamples (short[] samples)
	{
		messageLoaderInstance.play (-2L, samples);
	}

	/**
	 * chatSession is set in onCreate, so this method must not run before that.
	 */
	public final void resend (ChatMessage msg, String reaction)
	{
		ReplyInfo pendingReply = msg.reply;
		// Sending the reaction that is already there takes it back.
		String value = pendingReply != null && reaction.equals (pendingReply.reaction) ? "" : reaction;
		SoundClip sound = chatSession.attachedSound ();
		SessionTask task = new SessionTask (this, msg, value, sound, 14);
		backgroundExecutor.execute (task);
	}

	@Override
	public final void stopPlayback ()
	{
		messageLoaderInstance.stop ();
	}

	public final void runBannerAction (ThreadResultCallback callback)
	{
		// The button stays disabled while the task runs, so a second tap cannot queue the same
		// action again.
		bannerPrimaryButton.setEnabled (false);
		PairTask task = new PairTask (this, 4, callback);
		backgroundExecutor.execute (task);
	}

	@Override
	public final void runWithChoice (int choice)
	{
		String address = this.address;
		Context applicationContext = getApplicationContext ();
		ChoiceTask task = new ChoiceTask (applicationContext, address, choice, this, 3);
		backgroundExecutor.execute (task);
	}

	/**
	 * Does nothing until searchResults has been loaded. The query is folded the same way as the
	 * indexed texts in searchResults.second, so contains() compares like with like.
	 */
	public final void performSearch ()
	{
		if (searchResults != null)
		{
			String query = searchInput.getText ().toString ();
			Pair index = searchResults;
			String folded = (String) TextFolding.fold (query.trim ()).first;
			List matches;
			// A blank or whitespace-only query gives no matches instead of matching everything.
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
			messageAdapter.highlight (findMatchIndex >= 0 ? ((Long) findResults.get (findMatchIndex)).longValue () : -1L, query);
			if (findMatchIndex >= 0)
			{
				scrollToMessage ((Long) findResults.get (findMatchIndex));
			}
		}
	}

	@Override
	public final void sendItem (OutgoingItem item)
	{
		String address = this.address;
		runWithSession (new ItemSender (this, address, item, 1));
	}

	/**
	 * Puts the row a third of the way down the list instead of at the edge. An id missing from the
	 * adapter is ignored.
	 */
	public final void scrollToPosition (long id)
	{
		int position = messageAdapter.positionOf (id);
		if (position < 0)
		{
			return;
		}
		((LinearLayoutManager) messagesView.getLayoutManager ()).scrollToPositionWithOffset (position, messagesView.getHeight () / 3);
	}

	@Override
	public final void onMessageLongClick (ChatMessage chatMessage, View view)
	{
		byte[] payload = chatMessage.payload;
		Song song;
		if (payload != null)
		{
			// A payload that does not parse is treated as "not a song", so the plain menu still
			// opens.
			try
			{
				song = CompactMessage.fromBytes (payload).song ();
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
		SessionTask task = new SessionTask (this, song, chatMessage, view, 15);
		backgroundExecutor.execute (task);
	}

	/**
	 * The input and the stored draft are cleared before routing, so the text cannot be sent twice
	 * from a draft. The pending attachment is used by this send only.
	 */
	public final void sendText (String text)
	{
		inputField.setText ("");
		String addr = address;
		Context applicationContext = getApplicationContext ();
		DraftSaver saver = new DraftSaver (0, applicationContext, addr);
		DraftWork.EXECUTOR.execute (new androidx.emoji2.text.l_2 (saver, null, applicationContext, 11));
		SoundClip sound = chatSession.attachedSound ();
		byte[] attachment = pendingAttachment;
		boolean encrypted = conversation != null && conversation.isEncrypted ();
		if (attachment != null)
		{
			pendingAttachment = null;
			findViewById (R.id.reply_bar).setVisibility (View.GONE);
			updateCostHint ();
		}
		// && binds tighter than ||, so this reads: attachment and encrypted and (no special send
		// mode is on, or a sound is attached).
		if (attachment != null && encrypted && (!isReadable && !isQuietReadable && !isDisguised && !isShareAvailable || sound != null))
		{
			if (sound != null)
			{
				chatExecutor.execute (new SoundSendTask (this, addr, text, attachment, sound, 7));
				return;
			}
			backgroundExecutor.execute (new SessionTask (this, addr, text, attachment, 12));
			return;
		}
		// A sound goes on chatExecutor, the same executor runWithSession uses for sound work.
		if (sound != null)
		{
			chatExecutor.execute (new SessionTask (this, addr, text, sound, 13));
			return;
		}
		// The readable flags are checked again here against the current fallback setting. Only
		// when a readable mode is on and the fallback still holds does the text take the kind-0
		// route at the end.
		if (!isReadable && !isQuietReadable || !MessageUtils.isReadableFallback (this, addr))
		{
			// Order of the checks: sharing first, then disguise, then the ordinary route.
			if (isShareAvailable && NotificationHelper.isSharing (this, addr))
			{
				// A shared send is disguised if sharing itself is disguised, or if disguise is on
				// for this chat.
				boolean disguised = NotificationHelper.isShareDisguised (this, addr) || isDisguised && NotificationHelper.isDisguised (this, addr);
				backgroundExecutor.execute (new ShareSendTask (0, addr, text, this, disguised));
				return;
			}
			if (isDisguised && NotificationHelper.isDisguised (this, addr))
			{
				backgroundExecutor.execute (new SendTask (this, addr, text, 1));
				return;
			}
			backgroundExecutor.execute (new SendTask (this, addr, text, 2));
			return;
		}
		backgroundExecutor.execute (new SendTask (this, addr, text, 0));
	}

	@Override
	public final void onReactionClick (ChatMessage chatMessage, View view)
	{
		// Only a reaction still waiting to go out opens this menu. Taps on other reactions are
		// ignored.
		ReplyInfo reply = chatMessage.reply;
		if (reply != null && reply.reaction != null && reply.pending)
		{
			String title = getString (R.string.reaction_waiting, contactName);
			MenuOption sendNow = new MenuOption (getString (R.string.reaction_send_now), true, new ThreadRunnable (this, 13));
			MenuOption remove = new MenuOption (getString (R.string.reaction_remove), false, new MessageAction (this, chatMessage, 5));
			ArrayList options = new ArrayList<> (2);
			options.add (sendNow);
			options.add (remove);
			PhoneGameHelper.showOptions (view, title, Collections.unmodifiableList (options));
		}
	}

	public final void showMessageActions (ChatMessage chatMessage, View view, Song song, boolean liked)
	{
		// Reply and quick reactions need an encrypted, enabled conversation and a message that has
		// neither failed nor been deleted.
		boolean canReply = conversation != null && conversation.isEncrypted () && inputField.isEnabled () && !chatMessage.isFailed () && !chatMessage.isDeleted ();
		ArrayList actions = new ArrayList<> ();
		if (canReply)
		{
			actions.add (new ActionItem (R.drawable.ic_reply, getString (R.string.action_reply), false, new MessageAction (this, chatMessage, 1)));
		}
		if (song != null)
		{
			actions.add (new ActionItem (liked ? R.drawable.ic_heart : R.drawable.ic_heart_outline,
					getString (liked ? R.string.action_unlike_song : R.string.action_like_song), false, new LikeSongAction (this, song, liked)));
		}
		actions.add (new ActionItem (R.drawable.ic_copy, getString (R.string.action_copy), false, new MessageAction (this, chatMessage, 2)));
		actions.add (new ActionItem (R.drawable.ic_delete, getString (R.string.action_delete_for_me), true, new MessageAction (this, chatMessage, 3)));
		// The anchored menu needs the view on screen. A detached or null view falls through to the
		// dialog.
		if (view != null && view.isAttachedToWindow ())
		{
			List reactions = canReply ? Reactions.QUICK : Collections.EMPTY_LIST;
			ReplyInfo reply = chatMessage.reply;
			PhoneGameHelper.showMessageMenu (this, view, reactions, reply == null ? null : reply.reaction, new ReactionPicker (this, chatMessage, 0), new MessageAction (this, chatMessage, 4), actions);
			return;
		}
		// Not on screen: fall back to a plain list of the same actions.
		ArrayList labels = new ArrayList<> ();
		for (int i = 0; i < actions.size (); i++)
		{
			labels.add (((ActionItem) actions.get (i)).label);
		}
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder (this);
		builder.setItems ((CharSequence[]) labels.toArray (new CharSequence[0]), new ItemsClick (2, actions));
		builder.show ();
	}

	@Override
	public final void onItemUpdated (ChatMessage chatMessage, LabelSecret labelSecret)
	{
		ThreadRunnable doneTask = new ThreadRunnable (this, 18);
		PhoneGameHelper.updateMessage (this, backgroundExecutor, chatMessage, labelSecret, doneTask);
	}

	/**
	 * The counter is 1-based. "None" shows only when there is a non-blank query and a loaded
	 * index. Otherwise the counter stays empty.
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
		// Matches are kept with the newest last, so "older" steps toward index 0. A disabled
		// button is drawn at 38% alpha.
		searchOlderButton.setEnabled (findMatchIndex > 0);
		searchNewerButton.setEnabled (findMatchIndex >= 0 && findMatchIndex < findResults.size () - 1);
		searchOlderButton.setAlpha (searchOlderButton.isEnabled () ? 1f : 0.38f);
		searchNewerButton.setAlpha (searchNewerButton.isEnabled () ? 1f : 0.38f);
	}

	public final void updateSendButtons ()
	{
		TextView sim = (TextView) findViewById (R.id.send_sim);
		// simSlot <= 0 means no slot is picked, so no badge shows. The badge is also hidden while
		// the share button replaces send.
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
	 * Recomputes every mode flag (readable, quiet readable, disguised, share) from conv. Callers
	 * rely on these flags being current after this returns.
	 */
	public final void updateSecurityBanner (ListRecord conv)
	{
		boolean secure = conv.isEncrypted ();
		int green = ContextCompat.getColor(this, R.color.seal);
		int muted = ContextCompat.getColor(this, R.color.muted);
		lockIcon.setImageResource (secure ? R.drawable.ic_lock : R.drawable.ic_lock_open);
		// Dimming keeps the RGB of green and sets alpha to 0x80, which is about 50% opacity.
		lockIcon.setColorFilter (!secure ? muted : lockDimmed ? green & 0xffffff | 0x80000000 : green);
		ArrayList requests = pendingRequests;
		boolean over = overLimit;
		PendingRequest request;
		// Banner kinds, by priority: 1 pending request, 2 in person, 3 other number, 4 disappearing offer,
		// 5 unencrypted, 6 key changed, 7 over limit, 8 request, 9 set up again, 10 new identity,
		// 11 answered elsewhere, 12 continue, 13 continuing, 14 waiting, 15 reconnect, 16 none.
		int banner;
		// A pending request outranks every other kind. Only the first request in the list is
		// shown.
		if (requests != null && !requests.isEmpty ())
		{
			request = (PendingRequest) requests.get (0);
			banner = 1;
		}
		else
		{
			request = null;
			if (conv.inPersonPending)
			{
				banner = 2;
			}
			else
			{
				// State 3 counts as incoming even without setupIncoming.
				boolean incoming = conv.setupIncoming || conv.state == 3;
				if (incoming && conv.newIdentity)
				{
					banner = 10;
				}
				else if (incoming)
				{
					banner = conv.setupAgain ? 9 : 8;
				}
				else if (conv.answerDevice != null)
				{
					banner = 11;
				}
				else if (conv.continueState == 2)
				{
					banner = 12;
				}
				else if (conv.continueState == 3)
				{
					banner = 13;
				}
				else if (conv.isOtherNumber () && conv.numberChange.state == 1)
				{
					banner = 3;
				}
				else if (conv.isEncrypted () && conv.disappearing.proposedMs != null)
				{
					banner = 4;
				}
				else if (conv.isEncrypted () && conv.unencryptedCount >= 2)
				{
					banner = 5;
				}
				else if (conv.keyChanged && conv.isEncrypted ())
				{
					banner = 6;
				}
				else if (over)
				{
					banner = 7;
				}
				else if (conv.state == 2)
				{
					banner = 14;
				}
				else if (conv.state == 5)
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
		switch (ActionKind.ordinal (conv.state))
		{
			case 0:
				status = conv.isOtherNumber () ? 8 : 6;
				break;
			case 1:
				status = 3;
				break;
			case 2:
				status = 4;
				break;
			case 3:
				status = conv.verified ? 1 : 2;
				break;
			case 4:
				status = conv.continueState != 1 ? 7 : 5;
				break;
			default:
				// Any state outside the five handled values throws instead of showing a wrong
				// label.
				throw new IncompatibleClassChangeError ();
		}
		boolean smsSetupOn = conv.smsSetupOn;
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
		// These suffixes are added to whichever label was picked above.
		if (conv.numberChange != null && secure)
		{
			label = label + getString (R.string.status_other_number_suffix, otherNumber);
		}
		if (conv.disappearing.timerMs > 0L)
		{
			DisappearTimer timer = conv.disappearing;
			label = label + getString (R.string.status_disappearing_suffix, DisappearUtil.formatDuration (timer.timerMs));
		}
		securityLabel.setText (label);
		securityLabel.setTextColor (!secure ? muted : green);
		boolean readableFallback = MessageUtils.isReadableFallback (this, address);
		isReadable = secure && !conv.isOtherNumber () && readableFallback;
		isQuietReadable = !secure && !conv.isOtherNumber () && readableFallback && SecureMessenger.supportsQuietReadable (address);
		ChatAdapter adapter = messageAdapter;
		boolean unencrypted = !secure;
		// Every row is rebound only when the encryption state actually changes.
		if (unencrypted != adapter.unencrypted)
		{
			adapter.unencrypted = unencrypted;
			adapter.notifyItemRangeChanged (0, adapter.getItemCount ());
		}
		int red = ContextCompat.getColor(this, R.color.error);
		// Any earlier refresh is removed first, so at most one refresh is ever waiting.
		mainHandler.removeCallbacks (hideHintTask);
		// Readable mode overrides the label, icon and colours set above.
		if (isReadable)
		{
			securityLabel.setText (R.string.readable_status);
			securityLabel.setTextColor (red);
			lockIcon.setImageResource (R.drawable.ic_lock_open);
			lockIcon.setColorFilter (red);
		}
		else if (isQuietReadable)
		{
			securityLabel.setText (R.string.readable_quiet_status);
		}
		// Disguise and share both require that readable mode is off, so readable always wins.
		isDisguised = secure && !isReadable && !conv.isOtherNumber () && NotificationHelper.isDisguised (this, address);
		int disguise = ContextCompat.getColor(this, R.color.disguise);
		if (isDisguised)
		{
			securityLabel.setText (getString (R.string.disguise_status,
					Integer.valueOf ((int) ((NotificationHelper.disguiseRemainingMs (this, address) + 59999L) / 60000L))));
			securityLabel.setTextColor (disguise);
			lockIcon.setColorFilter (disguise);
			// Keep the minutes left up to date.
			mainHandler.postDelayed (hideHintTask, 20000L);
		}
		isShareAvailable = secure && !isReadable && !conv.isOtherNumber () && SmsRole.isDefault (this) && NotificationHelper.isSharing (this, address);
		updateSendButtons ();
		shareRow.setVisibility (isShareAvailable ? View.VISIBLE : View.GONE);
		if (isShareAvailable)
		{
			shareRowText.setText (getString (R.string.share_row, contactName == null ? address : contactName));
		}
		boolean shareDisguised = isShareAvailable && NotificationHelper.isShareDisguised (this, address);
		isDisguisedShare = shareDisguised;
		disguiseShareView.setText (shareDisguised ? R.string.share_disguised : R.string.share_disguise);
		disguiseShareView.setContentDescription (getString (isDisguisedShare ? R.string.cd_share_disguised : R.string.cd_share_disguise));
		disguiseShareView.setTextColor (isDisguisedShare ? disguise : ContextCompat.getColor(this, R.color.accent));
		disguiseShareView.setTypeface (null, isDisguisedShare ? Typeface.BOLD : Typeface.NORMAL);
		boolean accented = isDisguised || isDisguisedShare;
		sendButton.setImageResource (isShareAvailable ? R.drawable.ic_share : R.drawable.ic_send);
		float density = getResources ().getDisplayMetrics ().density;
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
		sendButton.setBackgroundTintList (isReadable ? ColorStateList.valueOf (red) : accented ? ColorStateList.valueOf (disguise) : null);
		if (SmsRole.isDefault (this))
		{
			if (conv.isOtherNumber ())
			{
				inputField.setHint (getString (R.string.message_hint_other_number, otherNumber));
			}
			else
			{
				inputField.setHint (isReadable ? R.string.message_hint_readable
						: accented ? R.string.message_hint_disguised
						: secure ? R.string.message_hint_encrypted
						: conv.state == 5 ? R.string.message_hint_regular
						: R.string.message_hint);
			}
			// The theme's hint colours are captured once, before any override, so they can be
			// restored when no mode is active.
			if (hintTextColors == null)
			{
				hintTextColors = inputField.getHintTextColors ();
			}
			// Keeps the RGB and sets alpha to 0xaa, which is about 67% opacity.
			inputField.setHintTextColor (isReadable ? ColorStateList.valueOf (red & 0xffffff | 0xaa000000)
					: accented ? ColorStateList.valueOf (disguise & 0xffffff | 0xaa000000) : hintTextColors);
		}
		String pending = contactName;
		if (pending == null)
		{
			pending = address;
		}
		if (conversation != null && conversation.setupIncoming)
		{
			NotificationHelper.setRequestPending (this, address, false);
		}
		// The colour is reset first because the readable and disguise banners override it.
		bannerText.setTextColor (bannerTextColors);
		// Banner precedence: blocked beats everything, then readable, then disguised, then spam,
		// then the kinds computed above.
		if (isReadable && !bannerBlocked)
		{
			bannerView.setVisibility (View.VISIBLE);
			bannerText.setText (getString (R.string.readable_banner) + "\n" + getString (R.string.readable_banner_body, pending));
			bannerText.setTextColor (ContextCompat.getColor(this, R.color.error));
			bannerPrimaryButton.setText (R.string.readable_encrypt_again);
			bannerPrimaryButton.setOnClickListener (new ThreadActionListener (this, 16));
			bannerSecondaryButton.setVisibility (View.GONE);
		}
		else if (isDisguised && !bannerBlocked)
		{
			bannerView.setVisibility (View.VISIBLE);
			bannerText.setText (getString (R.string.disguise_banner,
					Integer.valueOf ((int) ((NotificationHelper.disguiseRemainingMs (this, address) + 59999L) / 60000L))) + "\n"
					+ getString (R.string.disguise_banner_body, pending));
			bannerText.setTextColor (ContextCompat.getColor(this, R.color.disguise));
			bannerPrimaryButton.setText (R.string.disguise_stop);
			bannerPrimaryButton.setOnClickListener (new ThreadActionListener (this, 26));
			bannerSecondaryButton.setVisibility (View.GONE);
		}
		else if (bannerBlocked)
		{
			bannerView.setVisibility (View.VISIBLE);
			bannerText.setText (R.string.banner_blocked);
			bannerPrimaryButton.setText (R.string.action_unblock);
			bannerPrimaryButton.setOnClickListener (new BannerClickListener (this, 4));
			bannerSecondaryButton.setVisibility (View.GONE);
		}
		else if (bannerSpam)
		{
			bannerView.setVisibility (View.VISIBLE);
			bannerText.setText (R.string.banner_spam);
			bannerPrimaryButton.setText (R.string.action_block);
			bannerPrimaryButton.setOnClickListener (new NamedClickListener (this, pending, 7));
			bannerSecondaryButton.setText (R.string.action_not_spam);
			bannerSecondaryButton.setOnClickListener (new BannerClickListener (this, 5));
		}
		else
		{
			bannerView.setVisibility (banner == 16 ? View.GONE : View.VISIBLE);
			// Made visible again here because earlier branches hide it. Each case that has no
			// second action hides it again.
			bannerSecondaryButton.setVisibility (View.VISIBLE);
			int shareContinue = R.string.banner_share_continue;
			switch (ActionKind.ordinal (banner))
			{
				case 0:
				{
					Resources resources = getResources ();
					int count = request.count;
					String kind = request.kind;
					// Known request kinds are replaced with a phrase. An unknown kind is shown as
					// it arrived.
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
					bannerText.setText (resources.getQuantityString (R.plurals.banner_automatic, count, Integer.valueOf (count), pending, kind));
					bannerPrimaryButton.setText (R.string.banner_allow);
					bannerPrimaryButton.setOnClickListener (new RequestClickListener (this, request, 0));
					bannerSecondaryButton.setText (R.string.banner_deny);
					bannerSecondaryButton.setOnClickListener (new RequestClickListener (this, request, 1));
					break;
				}
				case 1:
					bannerText.setText (getString (sharedSetup ? R.string.banner_shared_setup : R.string.banner_in_person, pending));
					bannerPrimaryButton.setText (!sharedSetup ? R.string.security_in_person : shareContinue);
					bannerPrimaryButton.setOnClickListener (new BannerClickListener (this, 8));
					bannerSecondaryButton.setVisibility (View.GONE);
					break;
				case 2:
					bannerText.setText (getString (R.string.banner_other_number, otherNumber, address));
					bannerPrimaryButton.setText (R.string.banner_other_number_yes);
					bannerPrimaryButton.setOnClickListener (new ThreadActionListener (this, 17));
					bannerSecondaryButton.setText (R.string.banner_other_number_no);
					bannerSecondaryButton.setOnClickListener (new ThreadActionListener (this, 18));
					break;
				case 3:
				{
					// Kind 4 is only chosen when proposedMs is not null. A proposal of 0 means
					// turning the timer off.
					long ttl = conversation.disappearing.proposedMs;
					bannerText.setText (ttl == 0L ? getString (R.string.banner_disappearing_off, pending)
							: getString (R.string.banner_disappearing, pending, DisappearUtil.formatDuration (ttl)));
					bannerPrimaryButton.setText (R.string.banner_ok);
					bannerPrimaryButton.setOnClickListener (new BannerClickListener (this, 6));
					bannerSecondaryButton.setText (R.string.banner_decline);
					bannerSecondaryButton.setOnClickListener (new BannerClickListener (this, 7));
					break;
				}
				case 4:
					bannerText.setText (getString (R.string.banner_unencrypted, pending));
					bannerPrimaryButton.setText (R.string.banner_keep_encryption);
					bannerPrimaryButton.setOnClickListener (new ThreadActionListener (this, 19));
					bannerSecondaryButton.setText (R.string.banner_turn_off);
					bannerSecondaryButton.setOnClickListener (new NamedClickListener (this, pending, 0));
					break;
				case 5:
					bannerText.setText (getString (R.string.banner_key_changed, pending));
					bannerPrimaryButton.setText (R.string.banner_verify);
					bannerPrimaryButton.setOnClickListener (new ThreadActionListener (this, 20));
					bannerSecondaryButton.setVisibility (View.GONE);
					break;
				case 6:
				{
					// A negative index shows the total count and limit, not a per-SIM one.
					int quota = activeSimSlotIndex;
					if (quota >= 0)
					{
						bannerText.setText (getString (R.string.banner_over_limit_sim,
								Integer.valueOf (Quota.sentOnSim (this, quota)), Integer.valueOf (Sims.slotNumber (quota)),
								Integer.valueOf (Quota.limitOnSim (this, quota))));
					}
					else
					{
						bannerText.setText (getString (R.string.banner_over_limit,
								Integer.valueOf (Quota.sent (this)), Integer.valueOf (Quota.limit (this))));
					}
					bannerPrimaryButton.setText (android.R.string.ok);
					bannerPrimaryButton.setOnClickListener (new IntClick (this, quota, 3));
					bannerSecondaryButton.setVisibility (View.GONE);
					break;
				}
				case 7:
				{
					String line = getString (R.string.banner_request, pending) + meantForSuffix ();
					bannerText.setText (!smsSetupOn ? line + " " + getString (R.string.banner_sms_setup_off_suffix) : line);
					setBannerAction (bannerState);
					bannerSecondaryButton.setText (R.string.banner_decline);
					bannerSecondaryButton.setOnClickListener (new ThreadActionListener (this, 22));
					break;
				}
				case 8:
				case 9:
				{
					// Case 8 is kind 9 (set up again) and case 9 is kind 10 (new identity), so
					// banner == 9 picks the first wording.
					String line = getString (banner == 9 ? R.string.banner_set_up_again : R.string.banner_set_up_again_new_identity, pending) + meantForSuffix ();
					bannerText.setText (!smsSetupOn ? line + " " + getString (R.string.banner_sms_setup_off_suffix) : line);
					setBannerAction (bannerState);
					bannerSecondaryButton.setText (R.string.banner_decline);
					bannerSecondaryButton.setOnClickListener (new ThreadActionListener (this, 21));
					break;
				}
				case 10:
					bannerText.setText (getString (R.string.banner_answer_elsewhere, pending, conversation.answerDevice, conversation.answerDetail));
					bannerPrimaryButton.setText (R.string.banner_answer_mine);
					bannerPrimaryButton.setOnClickListener (new ThreadActionListener (this, 23));
					bannerSecondaryButton.setText (R.string.banner_answer_not_mine);
					bannerSecondaryButton.setOnClickListener (new ThreadActionListener (this, 24));
					break;
				case 11:
					bannerText.setText (getString (R.string.banner_continue, pending));
					bannerPrimaryButton.setText (R.string.banner_continue_go);
					bannerPrimaryButton.setOnClickListener (new BannerClickListener (this, 2));
					bannerSecondaryButton.setText (R.string.banner_set_up_again_instead);
					bannerSecondaryButton.setOnClickListener (new NamedClickListener (this, pending, 2));
					break;
				case 12:
					bannerText.setText (getString (R.string.banner_continuing, pending));
					bannerPrimaryButton.setText (R.string.banner_continue_again);
					bannerPrimaryButton.setOnClickListener (new BannerClickListener (this, 3));
					bannerSecondaryButton.setText (R.string.banner_set_up_again_instead);
					bannerSecondaryButton.setOnClickListener (new NamedClickListener (this, pending, 3));
					break;
				case 13:
				{
					bannerText.setText (getString (R.string.banner_waiting, pending));
					// An expired share replaces the waiting text and actions.
					if (shareExpired)
					{
						bannerText.setText (getString (R.string.banner_share_expired, pending));
						bannerPrimaryButton.setText (R.string.banner_share_start_again);
						bannerPrimaryButton.setOnClickListener (new ThreadActionListener (this, 25));
						bannerSecondaryButton.setText (R.string.banner_cancel);
						bannerSecondaryButton.setOnClickListener (new ThreadActionListener (this, 27));
						break;
					}
					boolean first = shareWaitingFirst;
					if (!first && !shareWaitingAnswer)
					{
						if (waitingHasDetails)
						{
							bannerPrimaryButton.setText (R.string.banner_waiting_details);
							bannerPrimaryButton.setOnClickListener (new NamedClickListener (this, pending, 1));
							bannerSecondaryButton.setText (R.string.banner_cancel);
							bannerSecondaryButton.setOnClickListener (new BannerClickListener (this, 0));
							break;
						}
						bannerPrimaryButton.setText (R.string.banner_cancel);
						bannerPrimaryButton.setOnClickListener (new BannerClickListener (this, 1));
						bannerSecondaryButton.setVisibility (View.GONE);
						break;
					}
					bannerText.setText (getString (first ? R.string.banner_share_waiting_first : R.string.banner_share_waiting_answer, pending));
					bannerPrimaryButton.setText (shareWaitingFirst ? R.string.banner_share_again : shareContinue);
					bannerPrimaryButton.setOnClickListener (new ThreadActionListener (this, 28));
					bannerSecondaryButton.setText (R.string.banner_cancel);
					bannerSecondaryButton.setOnClickListener (new ThreadActionListener (this, 29));
					break;
				}
				case 14:
					bannerText.setText (getString (R.string.banner_reconnect, pending));
					bannerPrimaryButton.setText (R.string.banner_set_up);
					bannerPrimaryButton.setOnClickListener (new NamedClickListener (this, pending, 4));
					bannerSecondaryButton.setVisibility (View.GONE);
					break;
				// Kind 16 hides the banner above. This case may show it again, only to offer
				// encryption.
				case 15:
				{
					ListRecord current = conversation;
					boolean offerEncrypt;
					if (current != null && current.state == 1 && current.numberChange == null && showNotEncrypted && !bannerBlocked && SmsRole.isDefault (this)
							&& SecureMessenger.canOfferEncryption (address))
					{
						// A dismissed offer is stored under Addresses.key for this address. A
						// missing set counts as nothing dismissed.
						offerEncrypt = !getApplicationContext ().getSharedPreferences ("wisp_chats", 0)
								.getStringSet ("encrypt_card_hidden", new HashSet<> ()).contains (Addresses.key (this, address));
					}
					else
					{
						offerEncrypt = false;
					}
					if (offerEncrypt)
					{
						bannerView.setVisibility (View.VISIBLE);
						bannerText.setText (getString (R.string.banner_encrypt, pending));
						bannerPrimaryButton.setText (R.string.banner_encrypt_go);
						bannerPrimaryButton.setOnClickListener (new NamedClickListener (this, pending, 5));
						bannerSecondaryButton.setText (R.string.banner_encrypt_hide);
						bannerSecondaryButton.setOnClickListener (new NamedClickListener (this, pending, 6));
					}
					break;
				}
				default:
					break;
			}
		}
		// The hint and input controls read the flags set above, so they must be updated last.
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
		if (conversation != null && conversation.isEncrypted () && inputField.isEnabled ())
		{
			backgroundExecutor.execute (new MessageAction (this, msg, 0));
		}
	}

	@Override
	public final void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		// Queued before anything else on backgroundExecutor, so it runs before the first message
		// load.
		backgroundExecutor.execute (new StartupTask (1));
		WindowCompat.setDecorFitsSystemWindows (getWindow (), false);
		setContentView (R.layout.activity_thread);
		ViewCompat.setOnApplyWindowInsetsListener (findViewById (R.id.root), new CallbackHandler (5));

		Intent intent = getIntent ();
		address = intent.getStringExtra ("nl.norlavo.wisp.ADDRESS");
		if (address == null)
		{
			address = MessageUtils.addressFromUri (intent.getData ());
		}
		// Without an address the screen cannot work, so it finishes before any view is bound.
		if (address == null || address.isEmpty ())
		{
			finish ();
			return;
		}
		titleView      = (TextView) findViewById (R.id.title);
		avatarView     = (TextView) findViewById (R.id.avatar);
		inputField     = (EditText) findViewById (R.id.input);
		NotificationHelper.styleInput (inputField);
		sendButton     = (ImageButton) findViewById (R.id.send);
		messagesView   = (RecyclerView) findViewById (R.id.messages);
		securityLabel  = (TextView) findViewById (R.id.security_label);
		lockIcon       = (ImageView) findViewById (R.id.lock_icon);
		bannerView     = findViewById (R.id.banner);
		bannerText     = (TextView) findViewById (R.id.banner_text);
		bannerTextColors = bannerText.getTextColors ();
		bannerPrimaryButton   = (MaterialButton) findViewById (R.id.banner_primary);
		bannerSecondaryButton = (MaterialButton) findViewById (R.id.banner_secondary);
		ViewCompat.replaceAccessibilityAction (findViewById (R.id.contact_header), AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, getString (R.string.cd_security), null);
		findViewById (R.id.contact_header).setOnClickListener (new ThreadActionListener (this, 10));
		titleView.setText (address);
		NotificationHelper.bindAvatar (avatarView, address, address);
		findViewById (R.id.back).setOnClickListener (new ThreadActionListener (this, 11));
		topBar         = findViewById (R.id.top_bar);
		searchBar      = findViewById (R.id.search_bar);
		searchInput    = (EditText) findViewById (R.id.search_input);
		NotificationHelper.styleInput (searchInput);
		searchCount    = (TextView) findViewById (R.id.search_count);
		searchOlderButton = (ImageButton) findViewById (R.id.search_older);
		searchNewerButton = (ImageButton) findViewById (R.id.search_newer);

		findViewById (R.id.search).setOnClickListener (new BannerClickListener (this, 9));

		ActivityCallback sessionCallback = new ActivityCallback (11, this);
		chatSession = new SoundPillController (this, address, PhoneGameHelper.SOUND_REGISTRY, backgroundExecutor, chatExecutor, sessionCallback);
		findViewById (R.id.sound).setOnClickListener (new BannerClickListener (this, 10));
		((SoundPillView) findViewById (R.id.sound_row)).setOnStop (new ThreadRunnable (this, 21));

		findViewById (R.id.search_close).setOnClickListener (new BannerClickListener (this, 11));
		searchOlderButton.setOnClickListener (new BannerClickListener (this, 12));
		searchNewerButton.setOnClickListener (new BannerClickListener (this, 13));

		searchInput.addTextChangedListener (new ThreadTextWatcher (this, 1));

		searchInput.setOnEditorActionListener (new EditorActionListener (this, 1));

		// Passes the thread and executors in, and is started and stopped with the screen.
		getOnBackPressedDispatcher ().addCallback (this, backCallback);

		updateSearchControls ();

		gameMenu = new ChatSummary (this);
		gameButton = (ImageButton) findViewById (R.id.game);
		gameButton.setOnClickListener (new ThreadActionListener (this, 12));
		findViewById (R.id.music).setOnClickListener (new ThreadActionListener (this, 13));
		findViewById (R.id.secret).setOnClickListener (new ThreadActionListener (this, 14));
		findViewById (R.id.more).setOnClickListener (new ThreadActionListener (this, 15));

		LinearLayoutManager lm = new LinearLayoutManager (this, RecyclerView.VERTICAL, false);
		lm.setStackFromEnd(true);

		messagesView.setLayoutManager (lm);

		ChatAdapter adapter = new ChatAdapter (this, this);
		messageAdapter = adapter;
		ChatCardLoader cardLoader = new ChatCardLoader (this, 1);
		adapter.executor = backgroundExecutor;
		adapter.cardLoader = cardLoader;
		messagesView.setAdapter (adapter);

		SwipeFilter swipeFilter = new SwipeFilter (2, this);
		SwipeAction swipeAction = new SwipeAction (this, 1);
		// A 72 dp swipe is turned into pixels. At density 2.75 that is 198 px.
		float swipeDistance = messagesView.getResources ().getDisplayMetrics ().density * 72.0f;
		new SwipeHelper (new SwipeReplyCallback (messageAdapter, swipeFilter, swipeDistance, swipeAction)).attach (messagesView);
		messagesView.addOnScrollListener(new ScrollWatcher (3, this));
		messagesView.addOnLayoutChangeListener (new ThreadLayoutListener (this));

		String smsBody = intent.getStringExtra ("sms_body");
		String extraText = intent.getStringExtra ("android.intent.extra.TEXT");
		Uri uri = intent.getData ();
		String uriBody = null;
		if (uri != null)
		{
			String ssp = uri.getEncodedSchemeSpecificPart ();
			if (ssp != null)
			{
				// Reads the body from a URI such as "sms:123?body=Hi%20there". Only the first
				// body= part is used, and it is decoded before use.
				int q = ssp.indexOf ('?');
				if (q >= 0)
				{
					for (String part : ssp.substring (q + 1).split ("&"))
					{
						if (part.startsWith ("body="))
						{
							uriBody = MessageUtils.decodeBody (part.substring (5));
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
		// Setup and shared messages are handled only on a fresh start, so recreating the screen
		// does not repeat them.
		boolean isSetupShare = sharedIntentText != null && savedInstanceState == null && SecureMessenger.isSetupMessage (sharedIntentText);
		if (isSetupShare)
		{
			startActivity (QrExchangeActivity.forSetupText (this, address, sharedIntentText));
		}

		// While sharing is on, offered text is sent disguised at once instead of becoming a draft.
		boolean isDisguisedMessage = !isSetupShare && sharedIntentText != null && savedInstanceState == null && NotificationHelper.isSharing (this, address);
		String draft = !isDisguisedMessage && !isSetupShare ? sharedIntentText : null;
		if (isDisguisedMessage)
		{
			backgroundExecutor.execute (new ShareSendTask (1, address, sharedIntentText, this, true));
		}
		if (draft != null)
		{
			inputField.setText (draft);
		}

		// After recreation the field gets its text back from the saved view state, so saving can
		// start at once. On a fresh start the stored draft is loaded instead.
		if (savedInstanceState != null)
		{
			pendingDraftSave = true;
		}
		else if (SmsRole.isDefault (this))
		{
			DraftRestorer restorer = new DraftRestorer (this, draft, 1);
			Context applicationContext = getApplicationContext ();
			DraftWork.EXECUTOR.execute (new androidx.emoji2.text.l_2 (applicationContext, address, restorer, 13));
		}

		inputField.addTextChangedListener (new ThreadTextWatcher (this, 0));

		sendButton.setOnClickListener (new ThreadActionListener (this, 0));

		shareRow     = findViewById (R.id.share_row);
		shareRowText = (TextView) findViewById (R.id.share_row_text);
		findViewById (R.id.share_paste).setOnClickListener (new ThreadActionListener (this, 3));
		disguiseShareView = (TextView) findViewById (R.id.share_disguise);
		disguiseShareView.setOnClickListener (new ThreadActionListener (this, 4));
		findViewById (R.id.share_stop).setOnClickListener (new ThreadActionListener (this, 5));

		voiceButton = (ImageButton) findViewById (R.id.voice);
		// Touch, not click: recording lasts as long as the finger stays down.
		voiceRecorder = new VoiceRecordTouchListener (this);
		voiceButton.setOnTouchListener (voiceRecorder);

		attachButton = (ImageButton) findViewById (R.id.attach);
		attachButton.setOnClickListener (new ThreadActionListener (this, 7));

		findViewById (R.id.password_hint_secret).setOnClickListener (new ThreadActionListener (this, 8));
		findViewById (R.id.password_hint_close).setOnClickListener (new ThreadActionListener (this, 9));

		// Every send and hint check reads isEnabled, so disabling the field here turns all of them
		// off when the app is not the default SMS app.
		if (!SmsRole.isDefault (this))
		{
			inputField.setEnabled (false);
			inputField.setHint (R.string.hint_not_default);
		}
		updateSendEnabled ();
		// Created here, registered in onStart and unregistered in onStop.
		smsObserver = new ThreadSmsObserver (this, mainHandler, 2);
	}

	@Override
	public final void onDestroy ()
	{
		mainHandler.removeCallbacks (hideHintTask);
		// shutdownNow interrupts the running task and drops queued ones. shutdown on chatExecutor
		// lets already queued sound work finish.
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
		resumed = false;
		VoiceRecordTouchListener recorder = voiceRecorder;
		// A recording in state 1 is put back to 0 when the screen leaves the foreground.
		if (recorder != null && recorder.state == 1)
		{
			recorder.setState (0);
		}
		if (pendingDraftSave && inputField.isEnabled ())
		{
			String addr = address;
			String text = inputField.getText ().toString ();
			Context applicationContext = getApplicationContext ();
			DraftSaver saver = new DraftSaver (0, applicationContext, addr);
			// A blank field stores null, which clears the saved draft instead of saving
			// whitespace.
			String draft = text == null || text.trim ().isEmpty () ? null : text;
			// DraftWork.EXECUTOR is not shut down in onDestroy, so this save still runs when the
			// screen is being destroyed.
			DraftWork.EXECUTOR.execute (new androidx.emoji2.text.l_2 (saver, draft, applicationContext, 11));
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
		// Messages gathered while away are handled only when there are any.
		if (!away.isEmpty ())
		{
			backgroundExecutor.execute (new TripleTask (this, applicationContext, away, 17));
		}
	}

	@Override
	public final void onStart ()
	{
		super.onStart ();
		// Registered with notifyForDescendants true, so changes to any single SMS row also reach
		// the observer. Each registration here is undone in onStop.
		getContentResolver ().registerContentObserver (Telephony.Sms.CONTENT_URI, true, smsObserver);
		SmsFacade.addListener (smsCallback);
		SongPlayer2.INSTANCE.listeners.addIfAbsent (networkListener);
		loadMessages ();
		ImageButton[] lateButtons = { sendButton, attachButton };
		// Long-press to choose a SIM is offered only with two or more SIMs. Otherwise it is
		// removed, so a SIM removed while away takes effect.
		if (Sims.count (this) < 2)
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
				b.setOnLongClickListener (new SimPickerLongClick (this, 1));
				ViewCompat.replaceAccessibilityAction (b, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK, getString (R.string.sim_choose_action), null);
			}
		}
		chatSession.start ();
	}

	@Override
	public final void onStop ()
	{
		messageLoaderInstance.stop ();
		chatSession.stop ();
		SongPlayer2.INSTANCE.listeners.remove (networkListener);
		getContentResolver ().unregisterContentObserver (smsObserver);
		SmsFacade.removeListener (smsCallback);
		super.onStop ();
	}

	@Override
	public final void openVerification ()
	{
		ListRecord record = conversation;
		if (record != null && record.isEncrypted () && !record.isOtherNumber ())
		{
			String addr = address;
			String name = contactName;
			PhoneGameHelper.showVerification (this, addr, name == null ? addr : name, new PairTask (this, 2, record));
		}
	}

	/**
	 * Moves by delta and ignores steps past either end of the matches.
	 */
	public final void moveSearchIndex (int delta)
	{
		int next = findMatchIndex + delta;
		if (next >= 0 && next < findResults.size ())
		{
			findMatchIndex = next;
			long id = (Long) findResults.get (next);
			updateSearchControls ();
			messageAdapter.highlight (id, searchInput.getText ().toString ());
			scrollToMessage (id);
		}
	}

	public final void updateCostHint ()
	{
		TextView hint = (TextView) findViewById (R.id.cost_hint);
		String text = inputField.getText ().toString ().trim ();
		// An empty field or a disabled field shows no hint.
		if (text.isEmpty () || !inputField.isEnabled ())
		{
			hint.setVisibility (View.GONE);
			return;
		}
		boolean encrypting = conversation != null && conversation.isEncrypted ();
		SoundPillController session;
		boolean soundGoesAlong = encrypting && (session = chatSession) != null && session.attachedSound () != null;
		// A sound overrides the readable modes, because encrypted text with a sound takes the
		// sound route.
		if (!isReadable && !isQuietReadable || soundGoesAlong)
		{
			if (isShareAvailable && !soundGoesAlong)
			{
				boolean compact = SmsFacade.useCompactEncoding (this);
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
				boolean compact = SmsFacade.useCompactEncoding (this);
				String cost;
				if (DisguiseCodec.fits (text, compact))
				{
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
			boolean compact = SmsFacade.useCompactEncoding (this);
			// calculateLength returns the message count in [0] and the code units left in the last
			// part in [2].
			int[] counts = encrypting ? null : SmsMessage.calculateLength (text, false);
			int messages;
			if (encrypting)
			{
				if (pendingAttachment != null)
				{
					messages = Parts.forBytes (SecureMessenger.encodeWithReply (text, new byte[3]).length);
				}
				else
				{
					messages = SecureMessenger.countParts (text, compact);
				}
			}
			else
			{
				// At least one message, even when the count comes back as 0.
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
				byte[] noReply = SecureMessenger.NO_REPLY;
				List<String> packed;
				// Reactions that fit are worked out only when there is text and at least one
				// reaction waiting.
				if (!builders.isEmpty () && !text.isEmpty ())
				{
					byte[] encoded;
					if (rider != null)
					{
						encoded = SecureMessenger.encodeWithReply (text, rider);
					}
					else
					{
						CompactMessage compactMessage = compact ? CompactMessage.fromText (text) : null;
						encoded = compactMessage != null ? compactMessage.toBytes () : Compressor.compress (text);
					}
					ArrayList<String> emojis = new ArrayList<> ();
					packed = emojis;
					for (ReactionFit fit : (List<ReactionFit>) SecureMessenger.reactionsThatFit (builders, encoded))
					{
						if (!fit.emoji.isEmpty ())
						{
							emojis.add (fit.emoji);
						}
					}
				}
				else
				{
					packed = Collections.EMPTY_LIST;
				}
				if (!packed.isEmpty ())
				{
					cost = cost + " \u00b7 " + getString (R.string.cost_reaction_goes_along, String.join (" ", packed));
				}
				// The first pending game move that fits without adding a text rides along.
				CompositeKey follows = null;
				// Moves are considered only without a reply attachment. A null from appendMove
				// means the move does not fit.
				if (pendingAttachment == null)
				{
					List moves = moveSets;
					if (!moves.isEmpty () && !text.isEmpty ())
					{
						CompactMessage compactMessage = compact ? CompactMessage.fromText (text) : null;
						byte[] encoded = compactMessage != null ? compactMessage.toBytes () : Compressor.compress (text);
						int parts = Parts.forBytes (encoded.length);
						for (Object candidate : moves)
						{
							CompositeKey move = (CompositeKey) candidate;
							byte[] withMove = SecureMessenger.appendMove (encoded, SecureMessenger.encodeMove (move.move));
							if (withMove != null && Parts.forBytes (withMove.length) <= parts)
							{
								follows = move;
								break;
							}
						}
					}
				}
				GameType game = follows == null ? null : GameType.fromId (follows.gameId);
				if (game != null)
				{
					cost = cost + " \u00b7 " + getString (R.string.cost_move_goes_along, WispUtils.getGameName (this, game).toLowerCase (Locale.ROOT));
				}
			}
			// The setting defaults to on when it has never been stored.
			if (getApplicationContext ().getSharedPreferences ("wisp_settings", 0).getBoolean ("show_chars_left", true))
			{
				cost = encrypting
						? getString (R.string.cost_hint_about_left, cost, Integer.valueOf (SecureMessenger.charsLeft (text, compact)))
						: getString (R.string.cost_hint_left, cost, Integer.valueOf (counts[2]));
			}
			hint.setText (isRoaming ? getString (R.string.cost_hint_roaming, cost) : cost);
			hint.setVisibility (View.VISIBLE);
			return;
		}
		int[] counts = SmsMessage.calculateLength (text, false);
		int chunks = TextSplitter.split (text).size ();
		// When there are fewer SMS messages than chunks, the SMS count and its chars-left figure
		// are used instead of the chunk count.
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
		if (chunks <= sends && !(parts = TextSplitter.split (text)).isEmpty ())
		{
			// How many more characters fit in the last piece: double, then bisect.
			String segment = (String) parts.get (parts.size () - 1);
			int[] cps = segment.codePoints ().toArray ();
			int hi = 1;
			lo = 0;
			// Invariant: prefix(lo) encodes to 116 bytes or fewer, and prefix(hi) encodes to more,
			// or hi has reached 1024. Doubling stops at the first power of two that no longer
			// fits. This needs the encoded length to never shrink as the prefix grows.
			for (; hi < 1024 && TextSplitter.encode (TextSplitter.prefix (segment, cps, hi)).length <= 116; hi *= 2)
			{
				lo = hi;
			}
			while (hi - lo > 1)
			{
				// + binds before >>>, so this is (lo + hi) >>> 1. If 37 fits and 38 does not,
				// doubling ends at lo 32 and hi 64, and bisection ends at lo 37.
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
		// The larger of the SMS figure and the bisection result is shown.
		String line = getString (R.string.cost_hint_about_left, cost, Integer.valueOf (Math.max (about, lo)));
		hint.setText (isRoaming ? getString (R.string.cost_hint_roaming, line) : line);
		hint.setTextColor (ContextCompat.getColor(this, isReadable ? R.color.error : R.color.muted));
		hint.setVisibility (View.VISIBLE);
	}

	public final void updatePasswordHint ()
	{
		String chat = inputField.getText ().toString ();
		int end = chat.length ();
		int start;
		int codePoint;
		// Trims by code point with Character.isWhitespace, which removes more kinds of space than
		// String.trim.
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
		// Text equal to lastHintText never shows the hint, and neither does a chat that cannot
		// send encrypted.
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
			// Length is counted in code points, not chars.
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
						letters = 1;
						continue;
					}
					// Only ASCII digits count as digits. Other digits fail every test below, so
					// they end the check as not plain.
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
					plain = false;
					break;
				}
				// Needs at least two of the three classes and five different code points.
				// "aaaa1111" has only two distinct, so it fails.
				if (plain && letters + digits + symbols >= 2 && password.codePoints ().distinct ().count () >= 5L
						&& !PasswordPatterns.FIRST_EXCLUSION.matcher (password).matches ()
						&& !PasswordPatterns.SECOND_EXCLUSION.matcher (password).matches ()
						&& !PasswordPatterns.THIRD_EXCLUSION.matcher (password).matches ()
						&& !PasswordPatterns.FOURTH_EXCLUSION.matcher (password).matches ())
				{
					looksLikePassword = true;
				}
			}
		}
		findViewById (R.id.password_hint).setVisibility (looksLikePassword ? View.VISIBLE : View.GONE);
	}

	@Override
	public final void jumpToMessage (long id)
	{
		if (messageAdapter.positionOf (id) >= 0)
		{
			scrollToPosition (id);
			return;
		}
		// When the message is not loaded, at least 1000 messages are loaded, because this path has
		// no search index to size the page from.
		pageSize = Math.max (pageSize, 1000);
		pendingScrollId = id;
		loadMessages ();
	}

	public final void updateSendEnabled ()
	{
		// A field holding only whitespace keeps send disabled.
		boolean hasContent = inputField.isEnabled () && inputField.getText ().toString ().trim ().length () > 0;
		sendButton.setEnabled (hasContent);
		sendButton.animate ().alpha (hasContent ? 1f : 0.35f).scaleX (hasContent ? 1f : 0.9f).scaleY (!hasContent ? 0.9f : 1f).setDuration (120L).start ();
	}

	@Override
	public final void onItemPinned (ChatMessage chatMessage)
	{
		long id = chatMessage.id;
		SoundPlayer player = messageLoaderInstance;
		// Tapping the message that is already playing stops it.
		if (player.currentId == id)
		{
			player.stop ();
			return;
		}
		MultiActionRunnable task = new MultiActionRunnable (player, id, 2);
		backgroundExecutor.execute (task);
	}

	public final void updateInputState ()
	{
		boolean canSend = canSendEncrypted ();
		VoiceRecordTouchListener recorder = voiceRecorder;
		// A missing recorder counts as state 0, the input showing. Any other state swaps the field
		// for the record bar, and state 2 also hides the voice button.
		int rec = recorder == null ? 0 : recorder.state;
		boolean empty = inputField.getText ().toString ().trim ().isEmpty ();
		boolean voiceVisible = canSend && empty && SmsFacade.voiceNotesEnabled (this) && rec != 2;
		boolean voiceWas = voiceButton.getVisibility () == View.VISIBLE;

		inputField.setVisibility (rec == 0 ? View.VISIBLE : View.GONE);
		findViewById (R.id.record_bar).setVisibility (rec == 0 ? View.GONE : View.VISIBLE);
		attachButton.setVisibility (canSend && rec == 0 ? View.VISIBLE : View.GONE);
		voiceButton.setVisibility (voiceVisible ? View.VISIBLE : View.GONE);
		sendButton.setVisibility (voiceVisible || rec != 0 ? View.GONE : View.VISIBLE);
		updateSendButtons ();

		// The voice button fades in only when it turns visible, not on every refresh.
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
	public final void openGame (GameType type)
	{
		List entries = games;
		if (entries != null)
		{
			// Opens only a game listed for this chat. Other types are ignored.
			for (Object entry : entries)
			{
				if (((GameEntry) entry).type == type)
				{
					startActivity (GameActivity.createIntent (this, type, address));
					return;
				}
			}
		}
	}

	@Override
	public final void startInPersonSetup ()
	{
		ListRecord record = conversation;
		// An encrypted, verified chat with no in-person setup pending gets a toast instead of a
		// new exchange.
		if (record != null && record.isEncrypted () && record.verified && !record.inPersonPending)
		{
			String name = contactName;
			Toast.makeText (this, getString (R.string.in_person_line_done, name == null ? address : name), Toast.LENGTH_LONG).show ();
			return;
		}
		startActivity (QrExchangeActivity.createIntent (this, address));
	}

	@Override
	public final void openMusic (ChatMessage chatMessage)
	{
		// Playback stops before the music screen opens.
		messageLoaderInstance.stop ();
		String addr = address;
		long id = chatMessage.id;
		startActivity (new Intent (this, MusicActivity.class).putExtra ("address", addr).putExtra ("message", id));
	}
}
