/*
 * Edits one list kept with a contact, identified by an address and a list id. onCreate either
 * queues the creation of a new list, when the id is 0 and the "new" extra is set, or persists the
 * saved selection and note. refreshViews is the single redraw. It merges the model's item order
 * into the locally kept itemOrder, filters done items when hiding is on, and sets the status text
 * and colour and the labels of the send and nearby buttons. Edits, sends and deletions go through
 * ListStore on background executors. onStart and onStop start and pause the sound pill controller,
 * and refreshViews needs listModel to be set before it is called.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.messaging.NotificationHelper;
import app.list.codec.ListItem2;
import nl.norlavo.wisp.R;
import order.ItemOrder;
import android.widget.PopupMenu;
import app.runner.SoundLink;
import app.features.ListSendTask;
import app.features.ListStore;
import app.features.SmsFacade;

// A list kept with one contact: items are added, ticked off, reordered and
// sent to the contact as texts or by sound.
public class ListActivity extends BaseWispActivity {
    // The constant that helpers read to make sure the class is loaded.
    public static final int DEFAULT_FLAGS = 0, INIT_MARKER = 0;
    /**
     * Puts the id first in the argument order. An id of 0 without the "new" extra makes onCreate
     * close the screen straight away.
     */
    public static Intent newIntent(int id, Context context, String address) {
        return new Intent(context, ListActivity.class).putExtra("address", address).putExtra("list", id);
    }

    /**
     * The value 0 stands for a list not yet created. It is saved in onSaveInstanceState so it
     * survives recreation.
     */
    public int listId;
    public String address, listName = "";
    public app.list.codec.ListStore listModel;
    public EditText addField, noteField, titleField;
    public TextView statusView;
    public RecyclerView itemsRecycler;
    public ItemTouchHelper itemTouchHelper;
    public View emptyView, allRow;
    public MaterialCheckBox allCheckBox;
    public TextView allLabelView;
    public MaterialButton sendButton, hiddenDoneButton, statusActionButton;
    public Set<String> selectedIds;
    /**
     * Serves both as the plural quantity and as the number in the send-texts label.
     */
    public int pendingTextCount;
    /**
     * Guards sendItems against running twice, and keeps the send button disabled while it is set.
     */
    public boolean sending;
    // Done items listed here stay on screen even while done items are hidden.
    public final LinkedHashMap hiddenItemIds = new LinkedHashMap<>();
    /**
     * Removed from itemsRecycler's callbacks in setHideDone and onStop, so it is run as a posted
     * callback on that view.
     */
    public final ListActionRunnable refreshRunnable = new ListActionRunnable(this, 0);
    public PopupMenu currentPopup;
    // Local presentation order of the items by id.
    public final ItemOrder itemOrder = new ItemOrder();
    public final ChatListAdapter itemAdapter = new ChatListAdapter(this);

    /**
     * Trimmed blank input is ignored. The field is cleared before the item is queued, so a second
     * tap cannot add the same text again.
     */
    public final void addItemFromInput() {
        String item = addField.getText().toString().trim();
        if (item.isEmpty()) return;
        addField.setText("");
        ListStore.submitLoad(this, address, listId, new ListItemConsumer(item, 1));
    }

    // Saves the title when it was changed.
    public final void saveTitleIfChanged() {
        // With no model loaded there is no name to compare against. An empty title is not saved,
        // so clearing the field keeps the old name.
        if (listModel == null) return;
        String title = titleField.getText().toString().trim();
        if (!title.isEmpty() && !title.equals(listModel.getDisplayName()))
            ListStore.submitLoad(this, address, listId, new ListItemConsumer(title, 0));
    }

    public final boolean isHideDone() {
        // The setting is kept per list. For example, list 7 uses the key "hide_done:7", and the
        // default is to show done items.
        return getSharedPreferences("wisp_lists", MODE_PRIVATE).getBoolean("hide_done:" + listId, false);
    }

    public final void setHideDone(boolean hide) {
        // The pending refresh is dropped and the kept-visible ids are cleared, so done items the
        // user kept on screen follow the new setting. apply() updates the in-memory preferences at
        // once, so isHideDone in refreshViews already sees the new value.
        itemsRecycler.removeCallbacks(refreshRunnable);
        hiddenItemIds.clear();
        getSharedPreferences("wisp_lists", MODE_PRIVATE).edit()
                .putBoolean("hide_done:" + listId, hide).apply();
        if (listModel != null) refreshViews();
    }

    public final void persistSelectionAndNote() {
        // With no list created yet there is nothing to attach the selection or note to. Past this
        // guard the note is queued on every call as task 6, while the selection, task 7, is queued
        // only when it exists.
        if (listId == 0) return;
        Set<String> currentSelection = selectedIds;
        if (currentSelection != null)
            executor.execute(new DispatchTask(this, getApplicationContext(), currentSelection, 7));
        executor.execute(new DispatchTask(this, getApplicationContext(),
                noteField.getText().toString().trim(), 6));
    }

    /**
     * Registered with SmsFacade in onCreate and removed in onDestroy, so it is active for the
     * whole lifetime of the screen.
     */
    public final ListActionRunnable syncListener = new ListActionRunnable(this, 1);

    public SoundPillController soundPillController;

    public SoundPillView soundPillView;

    // Second executor handed to the sound pill controller.
    public final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();

    /**
     * When set, the title field is overwritten even while it has focus. It is reset after one
     * redraw.
     */
    public boolean titleNeedsRefresh;

    public MaterialButton nearbyButton;

    public SoundPillConfig lookingPillState, listeningPillState;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        address = getIntent().getStringExtra("address");

        // The saved state takes priority over the intent. The intent's id is used only on the
        // first creation.
        listId = savedInstanceState != null ? savedInstanceState.getInt("list")
                : getIntent().getIntExtra("list", 0);
        boolean fresh = listId == 0 && getIntent().getBooleanExtra("new", false);

        // Leaves before any layout is inflated. The null check on the controller in onDestroy
        // covers this early path, because the controller is built further down.
        if (address == null || (listId == 0 && !fresh)) {
            finish();
            return;
        }

        setContentWithInsets(R.layout.activity_list);

        // A known contact gets the chat strings and 77, an unknown one the list strings and 76.
        // The listening config uses the same number.
        boolean known = PhoneGameHelper.isActiveContact(address);
        int animRes = known ? 77 : 76;
        lookingPillState = known
                ? new SoundPillConfig(false, animRes,
                R.string.sound_pill_looking, R.string.chat_sound_looking_here,
                R.string.chat_sound_linked)
                : new SoundPillConfig(false, animRes,
                R.string.sound_pill_looking, R.string.list_link_looking,
                R.string.list_link_linked);
        listeningPillState = new SoundPillConfig(false, animRes,
                R.string.sound_pill_listening, R.string.list_receive_looking,
                R.string.list_receive_linked);
        soundPillController = new SoundPillController(this, address, lookingPillState,
                executor, singleExecutor, new ActivityCallback(6, this));
        // For a known contact the controller starts active, so the nearby button first reads as
        // stop.
        if (known) soundPillController.state.active = true;

        titleField = findViewById(R.id.title);
        statusView = findViewById(R.id.status);
        statusActionButton = findViewById(R.id.status_action);
        soundPillView = findViewById(R.id.link);
        emptyView = findViewById(R.id.empty);
        nearbyButton = findViewById(R.id.nearby);
        nearbyButton.setOnClickListener(new ListMenuClickListener(this, 0));
        sendButton = findViewById(R.id.send);
        allRow = findViewById(R.id.all_row);
        allCheckBox = findViewById(R.id.all_check);
        allLabelView = findViewById(R.id.all_label);
        addField = findViewById(R.id.add_field);
        itemsRecycler = findViewById(R.id.items);
        hiddenDoneButton = findViewById(R.id.hidden_done);
        hiddenDoneButton.setOnClickListener(new ListMenuClickListener(this, 3));
        itemsRecycler.setLayoutManager(new LinearLayoutManager(ListActivity.this, RecyclerView.VERTICAL, false));
        itemsRecycler.setAdapter(itemAdapter);
        ConversationDragCallback conversationDragCallback = new ConversationDragCallback(this);
        itemTouchHelper = new ItemTouchHelper(conversationDragCallback);
        itemTouchHelper.attachToRecyclerView(itemsRecycler);
        findViewById(R.id.back).setOnClickListener(new ListMenuClickListener(this, 4));
        findViewById(R.id.more).setOnClickListener(new ListMenuClickListener(this, 5));
        titleField.setOnFocusChangeListener(new FocusListener(this));
        titleField.setOnEditorActionListener(new EditorActionListener2(this, 0));
        findViewById(R.id.add).setOnClickListener(new ListMenuClickListener(this, 6));
        addField.setOnEditorActionListener(new EditorActionListener2(this, 1));
        sendButton.setOnClickListener(new ListMenuClickListener(this, 7));
        allRow.setOnClickListener(new ListMenuClickListener(this, 1));
        noteField = findViewById(R.id.note);
        NotificationHelper.applyIncognitoKeyboard(titleField, addField, noteField);
        noteField.addTextChangedListener(new TextChangeDispatcher(4, this));

        SmsFacade.addListener(syncListener);

        // A new list is created in the background and its result goes to ListResultConsumer 1. The
        // return skips persistSelectionAndNote, which would do nothing anyway while the id is 0.
        if (fresh) {
            ListStore.loadExecutor.execute(new androidx.emoji2.text.l_2(getApplicationContext(), address,
                    new ListResultConsumer(this, 1), 15));
            return;
        }
        persistSelectionAndNote();
    }

    @Override
    public final void onDestroy() {
        SmsFacade.removeListener(syncListener);
        if (soundPillController != null) soundPillController.pause();
        // Runs even when onCreate finished early, because the executor is built with the field.
        singleExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        saveTitleIfChanged();
        // An untitled list that was never sent and holds no items is deleted on leaving.
        if (isFinishing() && listModel != null && !listModel.hasPending()
                && listModel.buildList().isEmpty()
                && titleField.getText().toString().trim().isEmpty())
            ListStore.loadExecutor.execute(new androidx.activity.l_2(getApplicationContext(), address, listId, 4));
        super.onPause();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("list", listId);
    }

    @Override
    public final void onStart() {
        super.onStart();
        soundPillController.start();
    }

    @Override
    public final void onStop() {
        // Dropping the order makes the next refreshViews rebuild it from the model's order.
        // Dropping the kept ids hides done items again after the screen returns.
        itemsRecycler.removeCallbacks(refreshRunnable);
        hiddenItemIds.clear();
        itemOrder.ids = null;
        soundPillController.pause();
        super.onStop();
    }

    public final void sendItems(boolean answer) {
        // A second call while a send is in flight does nothing. sending is set and the views
        // redrawn before the task is queued, so the button shows the sending label and is disabled
        // at once.
        if (sending) return;
        saveTitleIfChanged();
        sending = true;
        refreshViews();
        // The active sound player, if any, is passed to the task as its mode. An empty note is
        // passed as null.
        SoundLink mode = soundPillController.activePlayer();
        String note = noteField.getText().toString().trim();
        ListResultConsumer onFinish = new ListResultConsumer(this, 0);
        ListStore.loadExecutor
                .execute(new ListSendTask(getApplicationContext(), address,
                        listId, onFinish, answer, note.isEmpty() ? null : note,
                        mode));
    }

    public final void refreshViews() {
        // The title is not overwritten while the user is typing in it unless a redraw is forced. A
        // name of "List" with nothing pending shows as an empty field.
        boolean fresh = titleNeedsRefresh || !titleField.hasFocus();
        if (fresh) {
            titleField.setText(listModel.hasPending() || !listModel.getDisplayName().equals("List") ? listModel.getDisplayName() : "");
            titleNeedsRefresh = false;
        }

        boolean hideDone = isHideDone();
        ArrayList<ListItem2> items = new ArrayList<>();
        ArrayList<ListItem2> all = listModel.buildList();
        // Keep the local order of known ids; an id not placed yet goes right
        // after the item that precedes it in the model's order.
        HashMap<String, ListItem2> byId = new HashMap<>();
        for (ListItem2 item : all) byId.put(item.key, item);
        ArrayList<String> orderedIds = new ArrayList<>();
        // Ids that are no longer in the model are dropped from the local order here.
        if (itemOrder.ids != null)
            for (String id : itemOrder.ids)
                if (byId.containsKey(id)) orderedIds.add(id);
        HashSet<String> placed = new HashSet<>(orderedIds);
        String previous = null;
        for (ListItem2 item : all) {
            String id = item.key;
            if (!placed.contains(id)) {
                // Example: with the local order [b, a] and the model order [a, c, b], c follows a,
                // so it goes to index 1 + 1 = 2, giving [b, a, c]. An unplaced first item goes to
                // the front.
                orderedIds.add(previous == null ? 0 : orderedIds.indexOf(previous) + 1, id);
                placed.add(id);
            }
            previous = id;
        }
        itemOrder.ids = orderedIds;
        ArrayList<ListItem2> arranged = new ArrayList<>(orderedIds.size());
        for (String id : orderedIds) arranged.add(byId.get(id));

        int open = 0, hiddenDone = 0, hiddenUnsent = 0;
        // Hidden items are all checked, so open counts every unchecked item whether or not done
        // items are hidden.
        for (ListItem2 item : arranged) {
            if (!item.checked) open++;
            // A done item is hidden only while hiding is on and its id is not kept in
            // hiddenItemIds. hiddenUnsent counts the hidden items that are still pending.
            if (item.checked && hideDone && !hiddenItemIds.containsKey(item.key)) {
                hiddenDone++;
                if (item.pending) hiddenUnsent++;
            } else {
                items.add(item);
            }
        }
        itemAdapter.items = items;
        itemAdapter.notifyDataSetChanged();

        hiddenDoneButton.setVisibility(hiddenDone > 0 ? View.VISIBLE : View.GONE);
        if (hiddenDone > 0)
            hiddenDoneButton.setText(hiddenUnsent > 0
                    ? getResources().getQuantityString(R.plurals.list_hidden_done_unsent, hiddenDone, hiddenDone, hiddenUnsent)
                    : getResources().getQuantityString(R.plurals.list_hidden_done, hiddenDone, hiddenDone));

        // Emptiness is taken from the full model list, not the filtered one. A list whose items
        // are all done and hidden still shows the recycler and the tick-all row.
        boolean empty = listModel.buildList().isEmpty();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        itemsRecycler.setVisibility(empty ? View.GONE : View.VISIBLE);
        boolean stillEmpty = listModel.buildList().isEmpty();
        allRow.setVisibility(stillEmpty ? View.GONE : View.VISIBLE);
        // Ticked only when the list has items and none of them is open.
        allCheckBox.setChecked(!stillEmpty && open == 0);
        allLabelView.setText(open > 0
                ? getString(R.string.list_all_open, open)
                : getString(R.string.list_all_done));
        allRow.setContentDescription(getString(open > 0
                ? R.string.list_tick_all : R.string.list_start_over));
        int unsent = listModel.pendingCount();
        Boolean verify = listModel.dirtyState;
        statusActionButton.setVisibility(View.GONE);
        int color = R.color.seal;
        String status;
        // A list with nothing pending reads as new, and pending entries take priority. Only when
        // nothing is left unsent is the received state checked, and error colour is the default
        // from there on.
        if (!listModel.hasPending()) {
            status = getString(R.string.list_status_new, listName);
        } else if (unsent > 0) {
            status = getResources().getQuantityString(R.plurals.list_status_unsent, unsent, unsent);
        } else {
            // Entries missing below the highest number received.
            TreeSet received = listModel.entryIds;
            // The gap count is the highest received id minus the base revision minus the number
            // received. For example, {5, 6, 8} with a base of 4 gives 8 − 4 − 3 = 1, so the list
            // reads as missing. {5, 6, 7} gives 0.
            int gaps = received.isEmpty() ? 0
                    : (int) (((Long) received.last()).longValue() - listModel.baseRevision - received.size());
            color = R.color.error;
            if (gaps > 0) {
                status = getString(R.string.list_status_missing, listName);
            } else if (Boolean.FALSE.equals(verify)) {
                status = getString(R.string.list_status_differs, listName);
                statusActionButton.setText(R.string.list_send_whole);
                statusActionButton.setOnClickListener(new ListMenuClickListener(this, 2));
                statusActionButton.setVisibility(View.VISIBLE);
            } else if (Boolean.TRUE.equals(verify)) {
                // The difference is clamped at zero, so a watermark ahead of the revision still
                // counts as in sync.
                if (Math.max(0L, listModel.revision - listModel.watermark) == 0L) {
                    status = getString(R.string.list_status_in_sync, listName);
                    color = R.color.accent;
                } else {
                    status = getString(R.string.list_status_sent, listName);
                    color = R.color.muted;
                }
            } else {
                status = getString(R.string.list_status_sent, listName);
                color = R.color.muted;
            }
        }
        statusView.setText(status);
        statusView.setTextColor(getColor(color));
        // Sending is allowed when entries are pending, or when there is nothing pending at all.
        boolean canSend = listModel.pendingCount() > 0 || !listModel.hasPending();
        sendButton.setEnabled(canSend && !sending);
        if (sending) {
            sendButton.setText(R.string.list_sending);
        } else if (!canSend) {
            sendButton.setText(R.string.list_send);
        } else if (soundPillController.activePlayer() != null) {
            sendButton.setText(R.string.list_send_by_sound);
        } else {
            sendButton.setText(getResources().getQuantityString(R.plurals.list_send_texts, pendingTextCount, pendingTextCount));
        }
        nearbyButton.setText(soundPillController.state.active
                ? R.string.list_nearby_stop : R.string.list_nearby);
        // Mode 1 hides the pill, but it is still bound with fresh state so it is current if shown
        // again.
        soundPillView.setVisibility(soundPillController.state.mode == 1 ? View.GONE : View.VISIBLE);
        soundPillController.bindPill(soundPillView, soundPillController.buildPillState());
    }

    /** The undo bar shown last for hidden items; a new tap dismisses it. */
    public com.google.android.material.snackbar.Snackbar sessionHelper;
}
