/*
 * Shows the conversation list and steps the user through becoming the default SMS app, granting
 * contacts and notification permissions, and setting up an identity. Each step runs only once the
 * previous one is satisfied: onCreate or onDismiss asks for the SMS role, then runtime
 * permissions, then opens identity setup. updateHeader reads the role and identity state to pick
 * the header text and whether the list or the set-default empty state is shown. Loading runs on a
 * single background executor and is triggered from onStart, onResume, updateHeader and the SMS
 * content observer. The static deleteThread removes one conversation from the SMS provider and
 * clears the app's own per-address data for it.
 */
package nl.norlavo.wisp.ui;

import app.core.ConversationKeys;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import android.app.role.RoleManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import actions.ItemActionHandler;
import app.chat.ChatInfo;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import app.features.ChatUtils;
import app.features.GameHelper;
import app.features.ListStore;
import app.features.MessageStore;
import app.features.ResultSupplier;
import app.features.SmsFacade;
import listing.ScrollHandler;
import app.messaging.MessageUtils;
import app.messaging.NotificationHelper;
import nl.norlavo.wisp.R;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import app.session.CallbackHandler;
import app.session.SecureMessenger;
import app.math.BackupKeyStore;
import app.math.WispUtils;
import androidx.fragment.app.FragmentManager;

public class MainActivity extends BaseWispActivity implements ActionCallback {
    public static final int REQUEST_CODE_UNUSED;
    public ConversationAdapter messageAdapter;
    /**
     * Single thread, so the tasks queued from onStart, onResume and updateHeader run one at a time
     * in the order they were queued; it is shut down in onDestroy, so nothing may be queued after
     * that.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ActivityResultLauncher roleRequestLauncher;
    public final ActivityResultLauncher permissionLauncher;

    // Has the permission dialog been shown in this session?
    public boolean permissionRequested;
    /**
     * Bound in onCreate; updateHeader fills these to switch between the list and the set-default
     * empty state.
     */
    public View emptyState;
    public TextView emptyTitle;
    public TextView emptyBody;
    public MaterialButton emptyButton;
    public View identityRow;
    public TextView identityLabel;
    public ExtendedFloatingActionButton fab;
    /**
     * Created in onCreate, registered in onStart and unregistered in onStop, so SMS changes are
     * only observed while the activity is visible.
     */
    public ChangeObserver smsObserver;

    static {
        REQUEST_CODE_UNUSED = 0;
    }

    public MainActivity() {
        // Result launchers must be registered before the activity reaches STARTED, which doing it
        // in the constructor guarantees.
        roleRequestLauncher = registerForResult(new MainActivityCallback(this, 0), new ActivityResultContracts.StartActivityForResult());
        permissionLauncher = registerForResult(new MainActivityCallback(this, 1), new ActivityResultContracts.RequestMultiplePermissions());
    }

    /**
     * Message ids are read before the provider delete because the rows can no longer be found
     * afterwards. If the query fails the list stays empty and the method still goes on. Everything
     * after the labelled block runs even when the provider delete failed: notifications, shortcut,
     * pin, mute, card flag and the games, lists, reactions and waiting_moves rows for the address.
     */
    public static void deleteThread(Context context, ChatInfo chat) {
        long threadId = chat.threadId;
        ArrayList messageIds = new ArrayList<>();
        // Only the _id column of the thread's messages is read, with the thread id bound as a
        // selection argument.
        try (Cursor cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[] { "_id" }, "thread_id = ?", new String[] { String.valueOf(threadId) }, null)) {
            // A content provider query may return null, which counts as no rows.
            while (cursor != null && cursor.moveToNext()) {
                messageIds.add(Long.valueOf(cursor.getLong(0)));
            }
        } catch (Exception e) {
            Log.w("SmsRepository", "deleteThread query failed", e);
        }
        // The local message rows are only removed when the provider delete went through.
        deleteRows: {
            try {
                // The thread id is appended to the conversations URI, so thread 42 becomes that
                // URI followed by /42, which deletes the whole thread.
                context.getContentResolver().delete(ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId), null, null);
            } catch (Exception e) {
                Log.w("SmsRepository", "deleteThread failed", e);
                break deleteRows;
            }
            MessageStore.getInstance(context).deleteByIds(messageIds);
            MessageStore.getInstance(context).deleteByIds(messageIds);
        }
        NotificationHelper.cancelNotification(context, chat.threadId);
        try {
            // The shortcut id is derived from the address. A RuntimeException here is swallowed so
            // the remaining cleanup still runs.
            ShortcutManagerCompat.removeLongLivedShortcuts(context, Collections.singletonList(MessageUtils.chatId(context, chat.address)));
        } catch (RuntimeException e) {
        }
        ExecutorService tasksExecutor = ChatUtils.executor;
        Context applicationContext = context.getApplicationContext();
        ResultSupplier addressTask = new ResultSupplier(0, applicationContext, chat.address);
        // Queued on the shared ChatUtils executor with the application context, so it can finish
        // after this method returns.
        ChatUtils.executor.execute(new androidx.emoji2.text.l_2(addressTask, null, applicationContext, 11));
        NotificationHelper.setPinned(context, chat.address, false);
        // A mute-until time of 0 clears any mute.
        NotificationHelper.setMuteUntil(0L, context, chat.address);
        NotificationHelper.setCardHidden(context, chat.address, false);
        MessageStore gameStore = MessageStore.getInstance(context);
        String gameAddress = ConversationKeys.keyFor(context, chat.address);
        // Each table delete holds the MessageStore instance's lock, so it is serialized with any
        // other code that synchronizes on the same instance.
        synchronized (gameStore) {
            gameStore.helper.getWritableDatabase().delete("games", "address = ?", new String[] { gameAddress });
        }
        ExecutorService listExecutor = ListStore.saveExecutor;
        MessageStore listStore = MessageStore.getInstance(context);
        String listAddress = ConversationKeys.keyFor(context, chat.address);
        synchronized (listStore) {
            listStore.helper.getWritableDatabase().delete("lists", "address = ?", new String[] { listAddress });
        }
        // Games and lists rows are matched by ConversationKeys.keyFor, while reactions and
        // waiting_moves are matched by canonicalAddress. Changing only one key form changes which
        // rows match.
        SecureMessenger keyResolver = SmsFacade.store;
        MessageStore reactionStore = MessageStore.getInstance(context);
        String reactionAddress = SmsFacade.getStore(context).canonicalAddress(chat.address);
        synchronized (reactionStore) {
            reactionStore.helper.getWritableDatabase().delete("reactions", "address = ?", new String[] { reactionAddress });
        }
        MessageStore moveStore = MessageStore.getInstance(context);
        String moveAddress = SmsFacade.getStore(context).canonicalAddress(chat.address);
        synchronized (moveStore) {
            moveStore.helper.getWritableDatabase().delete("waiting_moves", "address = ?", new String[] { moveAddress });
        }
    }

    /**
     * Skipped while permissionRequested is set, so identity setup is not opened on top of the
     * permission dialog that requestRuntimePermissions launched.
     */
    public final void launchIdentitySetupIfNeeded() {
        if (!permissionRequested && WispUtils.isSmsRoleHeld(this) && !BackupKeyStore.hasIdentity(this)) {
            startActivity(new Intent(this, IdentitySetupActivity.class));
        }
    }

    /**
     * The header has three states: no SMS role shows the muted tagline and cannot be clicked; role
     * without identity shows the setup prompt in the seal colour; with identity it shows ready
     * (muted) or backup (seal), depending on the phrase_confirmed preference.
     */
    public final void updateHeader() {
        int sealColor = ContextCompat.getColor(this, R.color.seal);
        int mutedColor = ContextCompat.getColor(this, R.color.muted);
        if (!WispUtils.isSmsRoleHeld(this)) {
            this.identityLabel.setText(R.string.tagline);
            this.identityLabel.setTextColor(mutedColor);
            this.identityRow.setOnClickListener(null);
            this.identityRow.setClickable(false);
        } else if (!BackupKeyStore.hasIdentity(this)) {
            this.identityLabel.setText(R.string.header_setup);
            this.identityLabel.setTextColor(sealColor);
            this.identityRow.setOnClickListener(new MainMenuClickListener(this, 1));
        } else {
            boolean confirmed = getSharedPreferences("identity", Context.MODE_PRIVATE).getBoolean("phrase_confirmed", false);
            this.identityLabel.setText(confirmed ? R.string.header_ready : R.string.header_backup);
            this.identityLabel.setTextColor(confirmed ? mutedColor : sealColor);
            this.identityRow.setOnClickListener(new MainMenuClickListener(this, 2));
        }
        View wordmark = this.findViewById(R.id.wordmark);
        // setOnClickListener also makes a view clickable, so the wordmark follows the identity
        // row: it is clickable in the two role-held branches and not in the no-role branch, where
        // the listener was cleared.
        boolean clickable = this.identityRow.hasOnClickListeners();
        wordmark.setOnClickListener(clickable ? new MainMenuClickListener(this, 3) : null);
        wordmark.setClickable(clickable);
        if (!WispUtils.isSmsRoleHeld(this)) {
            // Without the SMS role the list is emptied and the set-default empty state is shown;
            // nothing is loaded.
            this.messageAdapter.submitList(new ArrayList<>(), null);
            this.fab.setVisibility(View.GONE);
            this.emptyTitle.setText(R.string.set_default_title);
            this.emptyBody.setText(R.string.set_default_body);
            this.emptyButton.setVisibility(View.VISIBLE);
            this.findViewById(R.id.empty_help).setVisibility(View.VISIBLE);
            this.emptyState.setVisibility(View.VISIBLE);
            return;
        }
        this.fab.setVisibility(View.VISIBLE);
        // With the role held, the list is loaded off the main thread; the empty state's visibility
        // is not touched here.
        this.executor.execute(new MainStartupRunnable(this, 3));
    }

    /**
     * Returns true only when a permission dialog was launched, which tells callers to wait instead
     * of continuing to identity setup. Returns false when nothing is missing.
     */
    public final boolean requestRuntimePermissions() {
        ArrayList permissions = new ArrayList<>();
        if (this.checkSelfPermission("android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
            permissions.add("android.permission.READ_CONTACTS");
        }
        // POST_NOTIFICATIONS is only a runtime permission from API 33, so it is not requested on
        // older versions.
        if (Build.VERSION.SDK_INT >= 33 && this.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            permissions.add("android.permission.POST_NOTIFICATIONS");
        }
        if (permissions.isEmpty()) {
            return false;
        }
        this.permissionRequested = true;
        String[] requested = (String[]) permissions.toArray(new String[0]);
        this.permissionLauncher.launch(requested);
        return true;
    }

    @Override
    public final void onDismiss() {
        // Without the role, the system role request is shown if RoleManager offers the SMS role;
        // if not, nothing happens. With the role, the method moves on to permissions, and to
        // identity setup if none are missing.
        if (!WispUtils.isSmsRoleHeld(this)) {
            RoleManager roleManager = this.getSystemService(RoleManager.class);
            if (roleManager != null && roleManager.isRoleAvailable("android.app.role.SMS")) {
                this.roleRequestLauncher.launch(roleManager.createRequestRoleIntent("android.app.role.SMS"));
                return;
            }
        } else if (!this.requestRuntimePermissions()) {
            this.launchIdentitySetupIfNeeded();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drawing edge to edge, with the root insets listener handling padding.
        WindowCompat.setDecorFitsSystemWindows(this.getWindow(), false);
        this.setContentView(R.layout.activity_main);
        View root = this.findViewById(R.id.root);
        CallbackHandler insetsHandler = new CallbackHandler(5);
        ViewCompat.setOnApplyWindowInsetsListener(root, insetsHandler);
        RecyclerView list = this.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        ItemActionHandler actionHandler = new ItemActionHandler(7, this);
        this.messageAdapter = new ConversationAdapter(actionHandler);
        list.setAdapter(this.messageAdapter);
        this.emptyState = this.findViewById(R.id.empty_state);
        this.emptyTitle = this.findViewById(R.id.empty_title);
        this.emptyBody = this.findViewById(R.id.empty_body);
        this.emptyButton = this.findViewById(R.id.empty_button);
        this.emptyButton.setOnClickListener(new MainMenuClickListener(this, 4));
        this.findViewById(R.id.empty_help).setOnClickListener(new MainMenuClickListener(this, 5));
        this.findViewById(R.id.settings).setOnClickListener(new MainMenuClickListener(this, 6));
        this.findViewById(R.id.music).setOnClickListener(new MainMenuClickListener(this, 7));
        this.findViewById(R.id.phone_game).setOnClickListener(new MainMenuClickListener(this, 8));
        this.identityRow = this.findViewById(R.id.identity_row);
        this.identityLabel = this.findViewById(R.id.identity_label);
        this.fab = this.findViewById(R.id.fab);
        this.fab.setOnClickListener(new MainMenuClickListener(this, 0));
        list.addOnScrollListener(new ScrollHandler(2, this));
        this.smsObserver = new ChangeObserver(this, this.mainHandler, 1);
        // On recreation the first-run flow is skipped, so the intro, the permission request or
        // identity setup is not started a second time.
        if (savedInstanceState != null) {
            return;
        }
        // The intro is shown only if it has not been seen and no identity exists. If an intro
        // fragment is already attached, neither branch acts.
        if (!this.getApplicationContext().getSharedPreferences("intro", Context.MODE_PRIVATE).getBoolean("seen", false) && !BackupKeyStore.hasIdentity(this)) {
            FragmentManager fragments = getSupportFragmentManager();
            if (fragments.findFragmentByTag("intro") == null) {
                // Shows the intro dialog through the host's fragment manager.
                androidx.fragment.app.DialogFragment intro = new IntroDialogFragment();
                FragmentManager fragmentManager = fragments;
                intro.show(fragmentManager, "intro");
                return;
            }
        } else if (WispUtils.isSmsRoleHeld(this) && !this.requestRuntimePermissions()) {
            this.launchIdentitySetupIfNeeded();
        }
    }

    @Override
    public final void onDestroy() {
        // shutdownNow also interrupts a task that is running.
        this.executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Optional entry buttons follow their feature settings on every resume; music defaults to
        // hidden.
        this.findViewById(R.id.music).setVisibility(this.getApplicationContext().getSharedPreferences("wisp_music", Context.MODE_PRIVATE).getBoolean("enabled", false) ? View.VISIBLE : View.GONE);
        this.findViewById(R.id.phone_game).setVisibility(!GameHelper.isGamesEnabled(this) ? View.GONE : View.VISIBLE);
        this.updateHeader();
        this.executor.execute(new MainStartupRunnable(this, 2));
    }

    @Override
    public final void onStart() {
        super.onStart();
        // notifyForDescendants is true, so changes to any message URI under the SMS URI also
        // notify the observer.
        this.getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, this.smsObserver);
        // The initial load is queued only when the app holds the SMS role.
        if (WispUtils.isSmsRoleHeld(this)) {
            this.executor.execute(new MainStartupRunnable(this, 0));
        }
    }

    @Override
    public final void onStop() {
        this.getContentResolver().unregisterContentObserver(this.smsObserver);
        super.onStop();
    }
}
