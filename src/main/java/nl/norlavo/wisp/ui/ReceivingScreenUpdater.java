/*
 * Applies one snapshot of conversation state to a ThreadActivity when it is run. The record's
 * components are first copied into locals. They are then written into the activity's fields,
 * adapter and views in a fixed sequence: title and adapter data, the receiving-request row, the
 * setup hint and banner flags, input field state, the rebuilt game bars, toolbar buttons, and last
 * the message list. The list is submitted with a scroll-restoring task built from the scroll
 * position read just before. Nothing is touched once the activity is destroyed.
 */
package nl.norlavo.wisp.ui;

import androidx.core.content.ContextCompat;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import app.game.GameEvent;
import app.game.GameNode;
import app.game.GameType;
import gamebar.GameOfferController;
import app.share.ShareDialog;
import app.setup.ReportBitSet;
import app.util.ActionKind;
import app.messaging.NotificationHelper;
import app.core.ReceivingItem;
import app.session.CompositeKey;
import app.session.Header;
import app.session.ListRecord;
import app.session.SecureMessenger;

/**
 * Each component is one value of the snapshot. Several do not match the activity field they end up
 * in: chatSoundOn is stored as lockDimmed, muted as bannerBlocked, paused as overLimit, and
 * showTurnsOn as isBlocked.
 */
public record ReceivingScreenUpdater(
    ThreadActivity activity,
    String opponentName,
    HashMap<Integer, ThreeFieldKey> displayNames,
    String sessionTitle,
    boolean chatSoundOn,
    int pendingCount,
    boolean simFixed,
    ListRecord playerState,
    ArrayList inbox,
    ArrayList<Header> pendingRequests,
    ArrayList<ReceivingItem> disguisedItems,
    String setupHint,
    ReportBitSet setupAction,
    boolean canSend,
    boolean canReceive,
    boolean keepScreenOn,
    boolean wantsNotify,
    boolean blocked,
    boolean paused,
    int progress,
    boolean locked,
    boolean muted,
    boolean hideSend,
    boolean isNewChat,
    List<CompositeKey> chatMembers,
    boolean canPlay,
    boolean showTurnsOn,
    ArrayList<GameNode> games,
    HashMap<GameType, Boolean> acceptedMap,
    boolean hasMore,
    List recentList,
    boolean scrollToTop,
    ArrayList highlights,
    List filterItems
) implements Runnable {

    @Override
    public void run() {
        // Every component is copied into a local under the name used below, so this block is the
        // only mapping from component to meaning.
        ThreadActivity self = activity;
        String title = opponentName;
        Map<Integer, ThreeFieldKey> names = displayNames;
        String otherNumber = sessionTitle;
        boolean isSending = chatSoundOn;
        int simSlot = pendingCount;
        boolean simFixed = this.simFixed;
        ListRecord conversation = playerState;
        ArrayList pendingMessages = inbox;
        List<Header> pendingReplies = pendingRequests;
        ArrayList<ReceivingItem> pendingDisguised = disguisedItems;
        String setupHint = this.setupHint;
        ReportBitSet setupDraft = setupAction;
        boolean isAwaitingReply = canSend;
        boolean isShareOffered = canReceive;
        boolean isFirstRequest = keepScreenOn;
        boolean isShareExpired = wantsNotify;
        boolean isSmsSetupOff = blocked;
        boolean isRoaming = paused;
        int activeSimSlot = progress;
        boolean isRoamingSim = locked;
        boolean bannerBlocked = muted;
        boolean bannerSpam = hideSend;
        boolean showNotEncrypted = isNewChat;
        List<CompositeKey> moveSets = chatMembers;
        boolean sendingEnabled = canPlay;
        boolean showTurnsOn = showTurnsOn();
        ArrayList<GameNode> gameInvites = games;
        HashMap<GameType, Boolean> gameAccepted = acceptedMap;
        boolean showJump = hasMore;
        List reactionSets = recentList;
        boolean draftPending = scrollToTop;
        ArrayList recentMessages = highlights;
        List messages = filterItems;
        // A destroyed activity's views must not be touched, so the whole update is dropped and
        // nothing below runs.
        if (self.isDestroyed()) return;
        self.titleView.setText(title);
        self.contactName = title;
        // Rebinding every row only when the name really changes keeps an unchanged refresh from
        // redrawing the whole list. A null title leaves the adapter's owner name as it was.
        if (title != null && !title.equals(self.messageAdapter.ownerName)) {
            self.messageAdapter.ownerName = title;
            self.messageAdapter.notifyItemRangeChanged(0, self.messageAdapter.getItemCount());
        }
        // The name map is compared with Map.equals, so a new map with equal entries causes no
        // rebind. displayNames must be non-null here or this call throws.
        if (!names.equals(self.messageAdapter.groupStats)) {
            self.messageAdapter.groupStats = names;
            self.messageAdapter.notifyItemRangeChanged(0, self.messageAdapter.getItemCount());
        }
        self.otherNumber = otherNumber;
        self.lockDimmed = isSending;
        self.simSlot = simSlot;
        self.simFixed = simFixed;
        // Called after the SIM slot and fixed flag are set, so it sees this snapshot's values.
        self.updateSendButtons();
        self.conversation = conversation;
        self.pendingRequests = pendingMessages;
        TextView hintView = self.findViewById(nl.norlavo.wisp.R.id.receiving_hint);
        View receivingRow = self.findViewById(nl.norlavo.wisp.R.id.receiving_row);
        // The colour is reset to muted first so the disguise colour set below does not stay from
        // an earlier run.
        hintView.setTextColor(ContextCompat.getColor(self, nl.norlavo.wisp.R.color.muted));
        // Disguised items only drive the row when there are no pending replies; replies take
        // precedence.
        if (pendingReplies.isEmpty() && !pendingDisguised.isEmpty()) {
            ReceivingItem first = pendingDisguised.get(0);
            String text;
            // With a known total the hint is formatted as count of total, e.g. count 2 and total
            // 5. Otherwise the plural resource picks its wording from count.
            if (first.total > 0) {
                text = self.getString(nl.norlavo.wisp.R.string.receiving_disguised_of,
                        first.count, first.total);
            } else {
                text = self.getResources().getQuantityString(
                        nl.norlavo.wisp.R.plurals.receiving_disguised, first.count, first.count);
            }
            StringBuilder hint = new StringBuilder(text);
            // Further items are summarised by how many follow the first, e.g. three disguised
            // items append the more text with 2.
            if (pendingDisguised.size() > 1) {
                hint.append(self.getString(nl.norlavo.wisp.R.string.receiving_more,
                        pendingDisguised.size() - 1));
            }
            hintView.setText(hint);
            hintView.setTextColor(ContextCompat.getColor(self, nl.norlavo.wisp.R.color.disguise));
            // No known request to withdraw or ask again about, so both buttons hide.
            self.findViewById(nl.norlavo.wisp.R.id.stop_waiting).setVisibility(View.GONE);
            self.findViewById(nl.norlavo.wisp.R.id.ask_again).setVisibility(View.GONE);
            receivingRow.setVisibility(View.VISIBLE);
        } else {
            // stop_waiting is shown again here even when the row then hides, undoing a GONE left
            // by an earlier disguised pass.
            self.findViewById(nl.norlavo.wisp.R.id.stop_waiting).setVisibility(View.VISIBLE);
            if (pendingReplies.isEmpty()) {
                receivingRow.setVisibility(View.GONE);
            } else {
                self.findViewById(nl.norlavo.wisp.R.id.stop_waiting).setOnClickListener(
                        new ActivityClickListener(self, 1));
                Header first = pendingReplies.get(0);
                // Only codes 0 and 1 have a text; any other code throws, so the first reply's type
                // must map to one of them.
                int nameRes = switch (ActionKind.codeOf(first.type)) {
                    case 0 -> nl.norlavo.wisp.R.string.receiving_message;
                    case 1 -> nl.norlavo.wisp.R.string.receiving_setup;
                    default -> throw new IncompatibleClassChangeError();
                };
                StringBuilder message = new StringBuilder(self.getString(
                        nameRes, first.flags, first.size));
                // A count of 3 or more appends the used-up text and shows ask-again. Counts 1 and
                // 2 only note that it was asked again, and 0 adds nothing. For example, count 2
                // gives the asked-again suffix and hides the button.
                boolean oneSegmentLeft = first.count >= 3;
                if (oneSegmentLeft) {
                    message.append(self.getString(nl.norlavo.wisp.R.string.receiving_used_up));
                } else if (first.count > 0) {
                    message.append(self.getString(nl.norlavo.wisp.R.string.receiving_asked_again));
                }
                View askAgain = self.findViewById(nl.norlavo.wisp.R.id.ask_again);
                askAgain.setVisibility(oneSegmentLeft ? View.VISIBLE : View.GONE);
                askAgain.setOnClickListener(new ActivityClickListener(self, 2));
                if (pendingReplies.size() > 1) {
                    message.append(self.getString(nl.norlavo.wisp.R.string.receiving_more,
                            pendingReplies.size() - 1));
                }
                hintView.setText(message);
                receivingRow.setVisibility(View.VISIBLE);
            }
        }
        TextView setupHintView = self.findViewById(nl.norlavo.wisp.R.id.sending_setup_hint);
        setupHintView.setText(setupHint);
        // A null hint hides the view. Clickability depends on setupDraft instead, so the hint can
        // be visible without a listener.
        setupHintView.setVisibility(setupHint != null ? View.VISIBLE : View.GONE);
        setupHintView.setOnClickListener(setupDraft == null ? null
                : new ActionClickListener3(self, isAwaitingReply, title));
        // These flags are all written before updateSecurityBanner is called, so any of them it
        // reads hold this snapshot's values.
        self.waitingHasDetails = isAwaitingReply;
        self.shareWaitingAnswer = isShareOffered;
        self.shareWaitingFirst = isFirstRequest;
        self.shareExpired = isShareExpired;
        self.sharedSetup = isSmsSetupOff;
        self.overLimit = isRoaming;
        self.activeSimSlotIndex = activeSimSlot;
        self.isRoaming = isRoamingSim;
        self.bannerBlocked = bannerBlocked;
        self.bannerSpam = bannerSpam;
        self.showNotEncrypted = showNotEncrypted;
        self.moveSets = moveSets;
        self.updateSecurityBanner(conversation);
        // Input field state is only changed while the SMS role is held; otherwise the field is
        // left as it was.
        if (app.math.WispUtils.isSmsRoleHeld(self)) {
            boolean canType = SecureMessenger.isWithoutLetters(self.address);
            // Typing is blocked for any conversation version other than 1; a null conversation
            // does not block.
            boolean continueBlocked = self.conversation != null
                    && self.conversation.version != 1;
            self.inputField.setEnabled(sendingEnabled && canType && !continueBlocked);
            // Hints are picked in priority order: an address that is not without letters, then
            // disabled sending, then a blocked continuation. Only the first two clear the typed
            // text, so a continuation block keeps any draft.
            if (!canType) {
                self.inputField.setText("");
                self.inputField.setHint(
                        self.getString(nl.norlavo.wisp.R.string.hint_named_sender, self.contactName));
            } else if (!sendingEnabled) {
                self.inputField.setText("");
                self.inputField.setHint(nl.norlavo.wisp.R.string.hint_short_code_blocked);
            } else if (continueBlocked) {
                // Version 3 names the contact in the hint; every other version except 1 gets the
                // generic continue-first text.
                self.inputField.setHint(self.conversation.version == 3
                        ? self.getString(nl.norlavo.wisp.R.string.hint_continuing, self.contactName)
                        : self.getString(nl.norlavo.wisp.R.string.hint_continue_first));
            }
            self.updateSendEnabled();
        }
        self.gameInvites = gameInvites;
        // Game kinds that have a move waiting to be sent.
        HashSet<Object> waitingKinds = new HashSet<>();
        for (CompositeKey entry : moveSets) {
            waitingKinds.add(entry.kind);
        }
        GameOfferController gameOffers = self.gameMenu;
        gameOffers.waitingKinds = waitingKinds;
        ExecutorService executor = self.backgroundExecutor;
        String address = self.address;
        ThreadCallbacks onChanged = new ThreadCallbacks(self, 8);
        // One ShareDialog serves every bar. Each GameTaskRunnable2 pairs it with the game type and
        // an action code.
        ShareDialog actions = new ShareDialog(self, executor, address, onChanged);
        Context context = gameOffers.host;
        ViewGroup container = gameOffers.container;
        // Bars are rebuilt from scratch on each run, so the old views are removed first.
        container.removeAllViews();
        for (GameNode game : gameInvites) {
            int state = game.status;
            GameType type = game.kind;
            // Games whose raw state is 4 are left out unless lateShown is set. This tests
            // game.status directly, not its ActionKind code.
            if (state == 4 && !game.tiebreak) {
                continue;
            }
            View bar = LayoutInflater.from(context).inflate(nl.norlavo.wisp.R.layout.item_game_bar, container,
                    false);
            // A type missing from gameAccepted counts as not accepted.
            Boolean accepted = gameAccepted.get(type);
            GameBarHolder row = new GameBarHolder(gameOffers, bar);
            TextView barTitle = row.title;
            boolean weAccepted = accepted != null && accepted;
            boolean newInvite = game.hasRank;
            int barState = game.status;
            String variant = game.boardSize;
            String gameName = WispUtils.getGameName(context, type);
            boolean hasSides = type.hasSides;
            String label = WispUtils.getGameTitle(context, type);
            // Go labels add the board size with x swapped for a multiplication sign, e.g. 9x9
            // shows as 9×9.
            if (type == GameType.GO && variant != null) {
                label = label + " \u00b7 " + variant.replace('x', '\u00d7');
            }
            // Race games always add a variant, falling back to the type's default when none is
            // stored.
            if (type.isRace()) {
                label = label + " \u00b7 " + (variant != null ? variant : type.defaultVariant());
            }
            row.icon.setImageResource(WispUtils.getGameIcon(type));
            barTitle.setText(label);
            // White is shown when acceptorPlaysWhite equals weAccepted. For example,
            // acceptorPlaysWhite true with weAccepted false gives black.
            String side = context.getString(type.acceptorPlaysWhite == weAccepted
                    ? nl.norlavo.wisp.R.string.game_white
                    : nl.norlavo.wisp.R.string.game_black);
            // Race states 1, 2 and 5, and state 4 without a new invite, break out of this block
            // early. Every other race state, including 4 with a new invite, falls through to the
            // general switch below.
            bar:
            {
                if (type.isRace()) {
                    // blackFirst decides which score is ours. A negative value means no time yet.
                    int ourTime = game.blackFirst ? game.scoreBlack : game.scoreWhite;
                    int theirTime = game.blackFirst ? game.scoreWhite : game.scoreBlack;
                    int raceState = ActionKind.codeOf(barState);
                    if (raceState == 1) {
                        row.setTextEmphasis(context.getString(nl.norlavo.wisp.R.string.game_card_race_invited, title),
                                false);
                        row.appendDetail(context.getString(nl.norlavo.wisp.R.string.game_card_race_clock));
                        row.setButtons(nl.norlavo.wisp.R.string.game_action_play,
                                new GameTaskRunnable2(actions, type, 7),
                                nl.norlavo.wisp.R.string.game_action_no_thanks,
                                new GameTaskRunnable2(actions, type, 8));
                        break bar;
                    }
                    if (raceState == 2) {
                        row.setTextEmphasis(context.getString(nl.norlavo.wisp.R.string.game_bar_crossed_race, gameName),
                                false);
                        row.setButtons(nl.norlavo.wisp.R.string.game_action_play,
                                new GameTaskRunnable2(actions, type, 9),
                                nl.norlavo.wisp.R.string.game_action_no_thanks,
                                new GameTaskRunnable2(actions, type, 10));
                        break bar;
                    }
                    if (raceState == 4) {
                        if (!newInvite) {
                            // Our time is shown if we have one. Their time is shown only when we
                            // have none, and with neither the bar shows the solving text.
                            if (ourTime >= 0) {
                                row.setTextEmphasis(context.getString(
                                        nl.norlavo.wisp.R.string.game_card_race_you_solved,
                                        GameEvent.duration(ourTime), title), false);
                            } else if (theirTime >= 0) {
                                row.setTextEmphasis(context.getString(
                                        nl.norlavo.wisp.R.string.game_card_race_they_solved, title,
                                        GameEvent.duration(theirTime)), true);
                            } else {
                                row.setTextEmphasis(context.getString(
                                        nl.norlavo.wisp.R.string.game_card_race_solving, title), true);
                            }
                            row.setOnClick(new GameTaskRunnable2(actions, type, 11));
                            break bar;
                        }
                    } else if (raceState == 5) {
                        row.setTextEmphasis(WispUtils.getGameResultText(context, game, title), false);
                        if (ourTime >= 0 && theirTime >= 0) {
                            row.appendDetail(context.getString(nl.norlavo.wisp.R.string.game_race_times,
                                    GameEvent.duration(ourTime), title, GameEvent.duration(theirTime)));
                        }
                        row.setOnClick(new GameTaskRunnable2(actions, type, 12));
                        row.setButtons(0, null, nl.norlavo.wisp.R.string.game_action_close,
                                new GameTaskRunnable2(actions, type, 13));
                        break bar;
                    }
                }
                // Codes outside 0 to 5 match no case and leave the bar with no text or buttons set
                // here.
                switch (ActionKind.codeOf(barState)) {
                    case 0:
                        row.setTextEmphasis(context.getString(nl.norlavo.wisp.R.string.game_going_asked, title), false);
                        row.appendDetail(context.getString(nl.norlavo.wisp.R.string.game_card_no_answer, title));
                        row.setButtons(0, null, nl.norlavo.wisp.R.string.game_action_withdraw,
                                new GameTaskRunnable2(actions, type, 20));
                        break;
                    case 1:
                        row.setTextEmphasis(hasSides
                                ? context.getString(nl.norlavo.wisp.R.string.game_card_invited, title, side)
                                : context.getString(nl.norlavo.wisp.R.string.game_card_invited_sea, title), false);
                        row.setButtons(nl.norlavo.wisp.R.string.game_action_play,
                                new GameTaskRunnable2(actions, type, 3),
                                nl.norlavo.wisp.R.string.game_action_no_thanks,
                                new GameTaskRunnable2(actions, type, 17));
                        break;
                    case 2:
                        row.setTextEmphasis(hasSides
                                ? context.getString(nl.norlavo.wisp.R.string.game_bar_crossed, gameName, side)
                                : context.getString(nl.norlavo.wisp.R.string.game_bar_crossed_sea), false);
                        row.setButtons(nl.norlavo.wisp.R.string.game_action_play,
                                new GameTaskRunnable2(actions, type, 18),
                                nl.norlavo.wisp.R.string.game_action_no_thanks,
                                new GameTaskRunnable2(actions, type, 19));
                        break;
                    case 3:
                        row.setTextEmphasis(context.getString(nl.norlavo.wisp.R.string.game_bar_late, title, gameName),
                                false);
                        row.setButtons(nl.norlavo.wisp.R.string.game_action_play,
                                new GameTaskRunnable2(actions, type, 21),
                                nl.norlavo.wisp.R.string.game_action_no_thanks,
                                new GameTaskRunnable2(actions, type, 22));
                        break;
                    case 4:
                        if (newInvite) {
                            row.setTextEmphasis(context.getString(nl.norlavo.wisp.R.string.game_bar_new_invite, title,
                                    gameName), false);
                            row.setButtons(nl.norlavo.wisp.R.string.game_action_start_over,
                                    new GameTaskRunnable2(actions, type, 4),
                                    nl.norlavo.wisp.R.string.game_action_keep_playing,
                                    new GameTaskRunnable2(actions, type, 5));
                        } else {
                            // Looked up by type.key in the set built from moveSets above.
                            boolean waiting = gameOffers.waitingKinds.contains(type.key);
                            // The checks run in order, so a double-pass ending shows scoring even
                            // when a move is waiting or it is our turn.
                            if (game.endsInDoublePass()) {
                                row.setTextEmphasis(context.getString(nl.norlavo.wisp.R.string.game_card_scoring), true);
                            } else if (waiting) {
                                row.setTextEmphasis(context.getString(nl.norlavo.wisp.R.string.game_card_move_waits),
                                        true);
                            } else if (game.isPending()) {
                                row.setTextEmphasis(context.getString(nl.norlavo.wisp.R.string.game_going_your_turn),
                                        true);
                            } else {
                                row.setTextEmphasis(context.getString(nl.norlavo.wisp.R.string.game_going_waiting,
                                        title), false);
                            }
                            // Index of a sent move that still needs resending, or -1.
                            int resendMove = -1;
                            if (!waiting) {
                                int pending = game.priority;
                                // Only a raw status of 5 with a priority inside the move list and
                                // isOwnIndex true qualifies. For example, priority 2 with 4 moves
                                // gives resendMove 2.
                                if (game.status == 5 && pending >= 0 && pending < game.moves.size()
                                        && game.isOwnIndex(pending)) {
                                    resendMove = pending;
                                }
                            }
                            // A waiting move takes the only button. Otherwise at most one detail
                            // is added: resend if there is a move to resend, else they-wait if we
                            // have a priority and the game is pending.
                            if (waiting) {
                                row.setButtons(nl.norlavo.wisp.R.string.game_send_waiting_now,
                                        new GameTaskRunnable2(actions, type, 6), 0, null);
                            } else if (resendMove >= 0) {
                                row.appendDetail(context.getString(nl.norlavo.wisp.R.string.game_bar_resend, title,
                                        GameEvent.moveName(type, resendMove)));
                            } else if (game.priority >= 0 && game.isPending()) {
                                row.appendDetail(context.getString(nl.norlavo.wisp.R.string.game_bar_they_wait,
                                        title));
                            }
                            // These notes are added after the branch above and do not depend on
                            // it.
                            if (game.problem != 1) {
                                row.appendDetail(context.getString(nl.norlavo.wisp.R.string.game_bar_problem, title));
                            }
                            if (game.color == 3) {
                                row.appendDetail(context.getString(nl.norlavo.wisp.R.string.game_draw_from_them,
                                        title));
                            }
                            row.setOnClick(new GameTaskRunnable2(actions, type, 14));
                        }
                        break;
                    case 5:
                        row.setTextEmphasis(WispUtils.getGameResultText(context, game, title), false);
                        // Tapping a finished game only opens it when it has moves; the close
                        // button is set either way.
                        if (!game.moves.isEmpty()) {
                            row.setOnClick(new GameTaskRunnable2(actions, type, 15));
                        }
                        row.setButtons(0, null, nl.norlavo.wisp.R.string.game_action_close,
                                new GameTaskRunnable2(actions, type, 16));
                        break;
                }
            }
            // Added to every bar, race bars included, whenever showTurnsOn is false.
            if (!showTurnsOn) {
                row.appendDetail(context.getString(nl.norlavo.wisp.R.string.game_bar_turns_on));
            }
            TextView detailView = row.detail;
            // Bars that got no actions show no buttons.
            row.buttons.setVisibility(row.buttonsShown ? View.VISIBLE : View.GONE);
            // The description reads the title, a comma and the text, plus a period and the detail
            // only when the detail is visible.
            bar.setContentDescription(barTitle.getText() + ", " + row.text.getText()
                    + (detailView.getVisibility() == View.VISIBLE ? ". " + detailView.getText() : ""));
            container.addView(bar);
        }
        // With no bars added, for example when every game was skipped, the container hides.
        container.setVisibility(container.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        self.isRecordingAudio = showJump;
        self.reactionSets = reactionSets;
        // The music preference defaults to false. conversation must be non-null here, unlike the
        // null check made above.
        boolean musicEnabled = self.getApplicationContext().getSharedPreferences(
                "wisp_music", android.content.Context.MODE_PRIVATE).getBoolean("enabled", false)
                    && conversation.isDeleted();
        boolean canGame = conversation.isDeleted()
                && !conversation.isBlocked() && app.math.WispUtils.isSmsRoleHeld(self);
        // The game, music and secret buttons are hidden on every run; musicEnabled and canGame
        // only feed the flags below.
        self.gameButton.setVisibility(View.GONE);
        self.findViewById(nl.norlavo.wisp.R.id.music).setVisibility(View.GONE);
        self.findViewById(nl.norlavo.wisp.R.id.secret).setVisibility(View.GONE);
        self.findViewById(nl.norlavo.wisp.R.id.more).setVisibility(
                showJump ? View.VISIBLE : View.GONE);
        self.isBlocked = showTurnsOn;
        self.isSpam = musicEnabled;
        // The sound option needs canGame and the chat_sound preference, which defaults to false.
        self.pendingReply = canGame && self.getApplicationContext().getSharedPreferences(
                "wisp_settings", android.content.Context.MODE_PRIVATE).getBoolean("chat_sound", false);
        self.findViewById(nl.norlavo.wisp.R.id.sound).setVisibility(
                self.pendingReply ? View.VISIBLE : View.GONE);
        // Turning the sound option off while a chat session is active resets that session.
        if (!self.pendingReply && self.chatSession != null && self.chatSession.state.active) {
            self.chatSession.reset();
        }
        self.updateInputState();
        self.updatePasswordHint();
        NotificationHelper.setAvatar(self.avatarView, title, self.address);
        // Scroll state before the new list is submitted.
        boolean wasAtBottom = !self.messagesView.canScrollVertically(1);
        LinearLayoutManager layoutManager = (LinearLayoutManager) self.messagesView.getLayoutManager();
        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        // Id of the first message at or after the first visible position, or -1.
        List shownAt = self.messageAdapter.getCurrentList();
        long topMessageId = -1;
        // Math.max starts the scan at 0 when findFirstVisibleItemPosition reports -1 for no
        // visible item. Entries that are not CacheKey are skipped.
        for (int i = Math.max(0, firstPosition); i < shownAt.size(); i++) {
            if (shownAt.get(i) instanceof CacheKey item) {
                topMessageId = item.identity.id;
                break;
            }
        }
        // Offset of the first visible row.
        int topVisible;
        // Child 0 is the top attached row; with no children the offset falls back to 0.
        View topView = self.messagesView.getChildAt(0);
        topVisible = topView == null ? 0 : topView.getTop();
        self.draftPending = draftPending;
        self.recentMessages = recentMessages;
        // ThreadScrollTask gets the bottom flag, anchor id and offset read above, so scrolling can
        // be restored once the adapter applies the list.
        self.messageAdapter.submitMessages(messages, new ThreadScrollTask(
                self, wasAtBottom, topMessageId, layoutManager, topVisible));
    }
}
