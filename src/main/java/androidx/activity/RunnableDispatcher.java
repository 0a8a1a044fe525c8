package androidx.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.widget.Toast;

import androidx.emoji2.emojipicker.EmojiView;
import androidx.emoji2.text.EmojiCompat;
import androidx.lifecycle.LiveData;

import appcompat.AlertDialog;
import appcompat.AlertParams;
import appcompat.AppDialog;
import appcompat.BaseActivity;
import appcompat.ScopedTask;

import app.attachment.Sketch;

import backup.RestoreResult;

import base.CallbackExecutor;
import base.Logger2;

import camera.ResultCallback;
import camera.SurfaceRequest;

import checks.Preconditions;

import app.color.ColorConstants;

import connection.ClosableConnection;
import connection.ConnectionFactory;

import contacts.ContactEntry;

import app.core.ConversationKeys;
import core.CoreUtils;

import app.delegate.BackupPayload;
import app.delegate.TaskDispatcher;

import dialog.DialogBuilder;

import app.features.GameHelper;
import features.ObservableData;
import app.features.ResultSupplier;
import app.features.SmsFacade;

import function.Consumer;

import app.game.GameMessage;
import app.game.GameNode;
import app.game.GameType;

import impl.DeferrableSurface;
import impl.ObserverHandle;
import impl.SortComparator;
import impl.ValueEvent;

import listeners.BundledEmojiListLoader;
import listeners.EmojiConfig;
import app.listeners.GameBoard;

import app.math.BackupCodec;
import app.math.BackupException;
import app.math.BackupKeyStore;

import app.media.SongPlayer2;

import message.ChatMessage;

import app.messaging.LastSmsTimeFunction;
import app.messaging.MessageUtils;
import app.messaging.NotificationHelper;
import app.messaging.PhoneNumbers;

import net.Connection;

import processing.CameraController;
import processing.CameraCoordinator;
import processing.FrameCallback;
import processing.PreviewTarget;

import result.ConnectResult;

import runner.MoveHeader;
import app.runner.SoundLink;

import app.session.ExpiryCheck;
import app.session.KeyIndex;
import app.session.SecureMessenger;
import app.session.Validity;

import surface.SurfaceReleaser;

import transport.ConnectionSession;

import app.util.GlRendererController;
import util.GlSurfaceConfig;
import app.util.MathUtil;
import util.TextureCallback;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.ui.BackupActivity;
import nl.norlavo.wisp.ui.BackupFailureTask;
import nl.norlavo.wisp.ui.BackupPasswordTask;
import nl.norlavo.wisp.ui.BackupUiTask;
import nl.norlavo.wisp.ui.BaseWispActivity;
import nl.norlavo.wisp.ui.ChatLoadResult;
import nl.norlavo.wisp.ui.CombineActivity;
import nl.norlavo.wisp.ui.CombinedChatActivity;
import nl.norlavo.wisp.ui.CombinedChatConsumer;
import nl.norlavo.wisp.ui.CombinedChatRefresher;
import nl.norlavo.wisp.ui.CombinedChatRunnable;
import nl.norlavo.wisp.ui.ConnectionCallback;
import nl.norlavo.wisp.ui.ContactSecurityActivity;
import nl.norlavo.wisp.ui.GameActionMenu;
import nl.norlavo.wisp.ui.GameActivity;
import nl.norlavo.wisp.ui.PhoneGameHelper;
import nl.norlavo.wisp.ui.ThreadActivity;
import nl.norlavo.wisp.ui.ThreadTextConsumer;
import nl.norlavo.wisp.ui.WispUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs one of several small deferred actions; {@code kind} selects the action and
 * {@code primary}/{@code secondary} carry its two captured values.
 */
public final class RunnableDispatcher implements Runnable {
    public final int kind;
    public final Object primary;
    public final Object secondary;

    /**
     * Argument order is primary, kind, secondary. kind must match the types the chosen case casts
     * primary and secondary to.
     */
    public RunnableDispatcher(Object primary, int kind, Object secondary) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final void run() {
        // Each case casts its two values to fixed types. A mismatched kind fails here with a
        // ClassCastException, not at construction.
        switch (this.kind) {
            case 0: {
                BaseActivity activity = (BaseActivity) this.primary;
                BackPressDispatcher dispatcher = (BackPressDispatcher) this.secondary;
                activity.lifecycleRegistry.addObserver(new BackInvokerObserver(dispatcher, activity));
                return;
            }
            case 1: {
                DeferrableSurface deferrableSurface = (DeferrableSurface) this.primary;
                String creationStackTrace = (String) this.secondary;
                try {
                    // Future.get blocks until termination, so this must not run on a thread that
                    // has to complete that future.
                    deferrableSurface.terminationFuture.get();
                    // The total count is decremented only on a normal termination. On failure the
                    // counters are left untouched.
                    deferrableSurface.printGlobalDebugCounts(DeferrableSurface.TOTAL_COUNT.decrementAndGet(),
                            DeferrableSurface.USED_COUNT.get(), "Surface terminated");
                    return;
                } catch (Exception e) {
                    Logger2.error("DeferrableSurface",
                            "Unexpected surface termination for " + deferrableSurface + "\nStack Trace:\n" + creationStackTrace);
                    // closed and useCount are read under the surface's lock so the message reports
                    // a consistent pair.
                    synchronized (deferrableSurface.lock) {
                        String message = String.format("DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                                deferrableSurface, deferrableSurface.closed, deferrableSurface.useCount);
                        // This is rethrown after logging so the failure reaches the executor
                        // running this task.
                        throw new IllegalArgumentException(message, e);
                    }
                }
            }
            case 2: {
                ObservableData holder = (ObservableData) this.primary;
                ObserverHandle handle = (ObserverHandle) this.secondary;
                ((LiveData) holder.liveData).removeObserver(handle);
                return;
            }
            case 3: {
                ObserverHandle handle = (ObserverHandle) this.primary;
                ValueEvent event = (ValueEvent) this.secondary;
                // The active flag is checked at delivery time. A value queued before the handle
                // was removed is dropped instead of reaching a removed observer.
                if (handle.active.get()) {
                    handle.observer.onNewData(event.value);
                }
                return;
            }
            case 4: {
                CharSequence emoji = (CharSequence) this.primary;
                EmojiView view = (EmojiView) this.secondary;
                Bitmap bitmap = view.drawTo;
                if (emoji != null) {
                    // Drawing happens only if the view is still bound to this emoji. A view
                    // rebound in the meantime keeps its content but is still invalidated below.
                    if (emoji.equals(view.bindContext)) {
                        CharSequence processed;
                        if (EmojiConfig.emojiCompatLoaded) {
                            // process may return null, and the unprocessed text is drawn in that
                            // case.
                            processed = EmojiCompat.get().process(emoji, 0, emoji.length());
                            if (processed == null) {
                                processed = emoji;
                            }
                        } else {
                            processed = emoji;
                        }
                        boolean drawIndicator;
                        if (view.willDrawVariantIndicator) {
                            // When indicators are enabled, the variant table must already be
                            // loaded. Otherwise this throws instead of silently drawing no
                            // indicator.
                            Map variants = BundledEmojiListLoader.variantsLookup;
                            if (variants == null) {
                                throw new IllegalStateException("BundledEmojiListLoader.load is not called or complete");
                            }
                            drawIndicator = variants.containsKey(emoji);
                        } else {
                            drawIndicator = false;
                        }
                        TextPaint textPaint = view.textPaint;
                        // The bitmap is cleared to transparent first so the previous emoji doesn't
                        // show through.
                        bitmap.eraseColor(0);
                        Canvas canvas = new Canvas(bitmap);
                        // Spanned results are laid out with StaticLayout so their spans get drawn.
                        // Plain text is centred by hand.
                        if (processed instanceof Spanned) {
                            Spanned spanned = (Spanned) processed;
                            StaticLayout build = StaticLayout.Builder.obtain(spanned, 0, spanned.length(), textPaint, canvas.getWidth())
                                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                                    .setLineSpacing(0.0f, 1.0f)
                                    .setIncludePad(false)
                                    .build();
                            build.draw(canvas);
                        } else {
                            float measureText = textPaint.measureText(processed, 0, processed.length());
                            // x centres the text: on a 100 px canvas with 60 px of text, x = 20. A
                            // baseline at -top puts the glyph's top at y = 0.
                            canvas.drawText(processed, 0, processed.length(), (canvas.getWidth() - measureText) / 2,
                                    -textPaint.getFontMetrics().top, textPaint);
                        }
                        if (drawIndicator) {
                            Drawable drawable = view.getContext().getDrawable(R.drawable.variant_availability_indicator);
                            if (drawable != null) {
                                int width = canvas.getWidth();
                                int height = canvas.getHeight();
                                int indicatorWidth = view.getContext().getResources()
                                        .getDimensionPixelSize(R.dimen.variant_availability_indicator_width);
                                int indicatorHeight = view.getContext().getResources()
                                        .getDimensionPixelSize(R.dimen.variant_availability_indicator_height);
                                // The indicator is pinned to the bottom-right corner. A 120x120
                                // canvas with a 12x8 indicator gives bounds (108, 112) to (120,
                                // 120).
                                drawable.setBounds(new Rect(width - indicatorWidth, height - indicatorHeight, width, height));
                            }
                            drawable.draw(canvas);
                        }
                        view.setContentDescription(emoji);
                    }
                    view.invalidate();
                } else {
                    // With a null emoji the bitmap is only cleared, and no invalidate follows.
                    bitmap.eraseColor(0);
                }
                return;
            }
            case 5: {
                ScopedTask task = (ScopedTask) this.primary;
                Runnable runnable = (Runnable) this.secondary;
                // scheduleNext sits in finally so a throwing runnable doesn't stall the queued
                // tasks. The exception still propagates.
                try {
                    runnable.run();
                } finally {
                    task.scheduleNext();
                }
                return;
            }
            case 6: {
                SoundLink link = (SoundLink) this.primary;
                String move = (String) this.secondary;
                try {
                    // Only a move the board accepts is queued. A rejected move sends nothing.
                    if (link.board.tryMove(move)) {
                        BlockingQueue outbox = link.outbox;
                        MoveHeader header = link.header;
                        // packet: type byte, 6 bytes of encoded move, trailing header byte
                        byte[] packet = new byte[8];
                        // The type byte depends only on whether the header has a key: 5 with a
                        // key, 2 without.
                        packet[0] = (byte) (header.key != null ? 5 : 2);
                        // encode must return at least 6 bytes, and only the first 6 are copied.
                        System.arraycopy(header.encode(move), 0, packet, 1, 6);
                        packet[7] = header.version;
                        // BlockingQueue.add throws when a bounded queue is full. That is caught
                        // below and only logged, so the move is not sent.
                        outbox.add(packet);
                    }
                } catch (RuntimeException e) {
                    Log.w("WispLocalLink", "couldn't take a move", e);
                }
                return;
            }
            case 7:
                ((ColorConstants) this.primary).onTypeface((Typeface) this.secondary);
                return;
            case 8: {
                CameraCoordinator coordinator = (CameraCoordinator) this.primary;
                PreviewTarget target = (PreviewTarget) this.secondary;
                Surface surface = target.getSurface(coordinator.executor, new SurfaceReleaser(coordinator, 1, target));
                coordinator.controller.registerOutputSurface(surface);
                coordinator.outputSurfaces.put(target, surface);
                return;
            }
            case 9: {
                CameraCoordinator coordinator = (CameraCoordinator) this.primary;
                SurfaceRequest surfaceRequest = (SurfaceRequest) this.secondary;
                // inputCount is incremented before the checks, so a request is counted even if a
                // check below throws.
                coordinator.inputCount++;
                CameraController controller = coordinator.controller;
                // This must run on the GL thread after initialisation, because the texture id
                // belongs to that GL context.
                Preconditions.checkInitialized(controller.initialized, true);
                Preconditions.checkGlThread(controller.glThread);
                int textureId = controller.textureId;
                SurfaceTexture texture = new SurfaceTexture(textureId);
                Size resolution = surfaceRequest.resolution;
                // The buffer size follows the requested resolution.
                texture.setDefaultBufferSize(resolution.getWidth(), resolution.getHeight());
                Surface surface = new Surface(texture);
                CallbackExecutor executor = coordinator.executor;
                surfaceRequest.setTransformationInfoListener(executor, new TaskDispatcher(coordinator, 3, surfaceRequest));
                surfaceRequest.provideSurface(surface, executor, new FrameCallback(coordinator, surfaceRequest, texture, surface));
                // Frame callbacks are delivered on glHandler.
                texture.setOnFrameAvailableListener(coordinator, coordinator.glHandler);
                return;
            }
            case 10: {
                PreviewTarget target = (PreviewTarget) this.primary;
                ((Consumer) ((AtomicReference) this.secondary).get()).accept(new ResultCallback(target));
                return;
            }
            case 11: {
                GlRendererController controller = (GlRendererController) this.primary;
                SurfaceRequest surfaceRequest = (SurfaceRequest) this.secondary;
                // inputCount is incremented before the checks, so a request is counted even if a
                // check below throws.
                controller.inputCount++;
                GlSurfaceConfig config = controller.config;
                boolean front = surfaceRequest.isPrimary;
                Size resolution = surfaceRequest.resolution;
                Preconditions.checkInitialized(config.initialized, true);
                Preconditions.checkGlThread(config.glThread);
                // isPrimary selects which of the two texture ids backs the new surface.
                int textureId = front ? config.primaryTextureId : config.secondaryTextureId;
                SurfaceTexture texture = new SurfaceTexture(textureId);
                texture.setDefaultBufferSize(resolution.getWidth(), resolution.getHeight());
                Surface surface = new Surface(texture);
                surfaceRequest.provideSurface(surface, controller.executor, new TextureCallback(controller, texture, surface));
                // Only the secondary texture registers a frame listener. The primary texture is
                // just stored.
                if (front) {
                    controller.primaryTexture = texture;
                } else {
                    controller.secondaryTexture = texture;
                    texture.setOnFrameAvailableListener(controller, controller.glHandler);
                }
                return;
            }
            case 12: {
                GlRendererController controller = (GlRendererController) this.primary;
                PreviewTarget target = (PreviewTarget) this.secondary;
                Surface surface = target.getSurface(controller.executor, new SurfaceReleaser(controller, 2, target));
                controller.config.registerOutputSurface(surface);
                controller.outputSurfaces.put(target, surface);
                return;
            }
            case 13: {
                ConnectionFactory factory = (ConnectionFactory) this.primary;
                ConnectionCallback callback = (ConnectionCallback) this.secondary;
                try {
                    Connection connection = factory.open();
                    // The connection is closed after the callback returns, and also when the
                    // callback throws. A failing close then rides along as a suppressed exception.
                    try {
                        callback.onResult(new ConnectResult(connection, null));
                    } catch (Throwable e) {
                        try {
                            ((ClosableConnection) connection).close();
                        } catch (Throwable suppressed) {
                            e.addSuppressed(suppressed);
                        }
                        throw e;
                    }
                    ((ClosableConnection) connection).close();
                } catch (IOException ioe) {
                    callback.onResult(new ConnectResult(null, ioe));
                } catch (Exception e) {
                    String message = "openConnection(" + ConnectionSession.class.getSimpleName() + ") exception: "
                            + e.getMessage();
                    IOException wrapped = new IOException(message);
                    callback.onResult(new ConnectResult(null, wrapped));
                }
                return;
            }
            case 14:
                ((ThreadTextConsumer) this.primary).accept((String) this.secondary);
                return;
            case 15:
                ((CombinedChatConsumer) this.primary).accept((String) this.secondary);
                return;
            case 16: {
                SongPlayer2 player = (SongPlayer2) this.primary;
                KeyIndex[] indexes = (KeyIndex[]) this.secondary;
                // Only the first array element is used.
                KeyIndex keyIndex = indexes[0];
                // Advancing happens only if the player's current index is still the captured one.
                // A callback that arrives after the player moved on returns without advancing.
                synchronized (player) {
                    if (player.current != keyIndex) {
                        return;
                    }
                }
                player.advance();
                return;
            }
            case 17: {
                BackupActivity backupActivity = (BackupActivity) this.primary;
                RestoreResult restoreResult = (RestoreResult) this.secondary;
                backupActivity.dismissPendingDialog();
                int restoredCount = restoreResult.restoredCount;
                int messageCount = restoreResult.messageCount;
                backupActivity.showStatus(backupActivity.getString(R.string.backup_restored,
                        new Object[] { restoredCount, messageCount }));
                DialogBuilder builder = new DialogBuilder(backupActivity);
                builder.setTitle(R.string.backup_restored_title);
                // Newlines become <br> because Html.fromHtml treats a plain line break as
                // whitespace.
                Spanned body = Html.fromHtml(backupActivity.getString(R.string.backup_restored_body,
                        new Object[] { restoredCount, messageCount }).replace("\n", "<br>"), 0);
                ((AlertParams) builder.params).message = body;
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
                return;
            }
            case 18: {
                BackupActivity backupActivity = (BackupActivity) this.primary;
                String suffix = (String) this.secondary;
                backupActivity.saveFileLauncher.launch("hibbem-backup-" + suffix + ".hibbembak");
                return;
            }
            case 19: {
                BackupActivity backupActivity = (BackupActivity) this.primary;
                Uri uri = (Uri) this.secondary;
                try {
                    InputStream inputStream = backupActivity.getContentResolver().openInputStream(uri);
                    try {
                        if (inputStream == null) {
                            throw new IOException("No input stream");
                        }
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[16384];
                        while (true) {
                            int read = inputStream.read(buffer);
                            // read returns -1 at end of stream, and a return of 0 is also treated
                            // as the end.
                            if (read <= 0) {
                                break;
                            }
                            byteArrayOutputStream.write(buffer, 0, read);
                            // This caps the read at 209715200 bytes (200 MiB). The check runs
                            // after each write, so up to one extra 16384-byte buffer is held
                            // before it throws.
                            if (byteArrayOutputStream.size() > 209715200) {
                                throw new IOException("Too large");
                            }
                        }
                        byte[] data = byteArrayOutputStream.toByteArray();
                        BackupCodec.checkHeader(data);
                        byte[] magic = BackupCodec.MAGIC;
                        // the flag byte after the magic tells whether a 32-byte block follows
                        byte[] keyMaterial;
                        // The byte at magic.length + 1 is the flag. Bit 0 set means key material
                        // is present, and the data then goes to the password task instead of
                        // straight to encryptBackup.
                        if ((data[magic.length + 1] & 1) == 0) {
                            keyMaterial = null;
                        } else {
                            int length = magic.length;
                            // This needs length + 50 bytes because the key material is the 32
                            // bytes from offset length + 18 up to length + 49. With a 4-byte magic
                            // that is bytes 22 to 53, so the minimum size is 54.
                            if (data.length < length + 50) {
                                throw new BackupException(1);
                            }
                            keyMaterial = Arrays.copyOfRange(data, length + 18, length + 50);
                        }
                        if (keyMaterial == null) {
                            backupActivity.encryptBackup(data, null);
                        } else {
                            // The raw data stays on the activity until the password task picks it
                            // up.
                            backupActivity.pendingSecret = data;
                            backupActivity.postToMain(new BackupPasswordTask(backupActivity, keyMaterial, 0));
                        }
                    } catch (Throwable e) {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Throwable suppressed) {
                                e.addSuppressed(suppressed);
                            }
                        }
                        throw e;
                    }
                    inputStream.close();
                } catch (BackupException e) {
                    backupActivity.postToMain(new BackupFailureTask(backupActivity, e, 0));
                } catch (Exception e) {
                    backupActivity.postToMain(new BackupUiTask(backupActivity, 2));
                }
                return;
            }
            case 20: {
                Activity activity = (BaseWispActivity) this.primary;
                Runnable runnable = (Runnable) this.secondary;
                // The runnable is skipped once the activity is finishing or destroyed, so deferred
                // work doesn't touch an activity that is going away.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    runnable.run();
                }
                return;
            }
            case 21: {
                BackupPayload payload = (BackupPayload) this.primary;
                GameNode node = (GameNode) this.secondary;
                payload.apply(node.kind);
                return;
            }
            case 22: {
                CombineActivity activity = (CombineActivity) this.primary;
                String address = (String) this.secondary;
                activity.startActivity(CombinedChatActivity.createIntent(activity, address));
                // finish comes after startActivity, so the combined screen replaces this one.
                activity.finish();
                return;
            }
            case 23: {
                CombinedChatActivity activity = (CombinedChatActivity) this.primary;
                Context context = (Context) this.secondary;
                List<String> addresses = SmsFacade.addressesFor(context, activity.contactAddress);
                // If the addresses can't be combined, one address is picked and the single-address
                // screen is opened. With exactly one address no selection is made.
                if (!MessageUtils.canCombine(context, addresses)) {
                    String address = addresses.size() > 1
                            ? NotificationHelper.selectAddress(addresses, new LastSmsTimeFunction(context, 1))
                            : addresses.get(0);
                    activity.handler.post(new CombinedChatRunnable(activity, address, 0));
                } else {
                    SecureMessenger messenger = SmsFacade.messenger(context);
                    synchronized (messenger.syncLock) {
                        messenger.sync();
                    }
                    String lastUsed = MessageUtils.lastUsedAddress(context, addresses.get(0));
                    LastSmsTimeFunction byLastSms = new LastSmsTimeFunction(context, 0);
                    // prefer the address matching the last used one, else pick by last SMS time
                    String subscription = null;
                    boolean matched = false;
                    if (lastUsed != null) {
                        for (String address : addresses) {
                            if (CoreUtils.matches(address, lastUsed)) {
                                subscription = address;
                                matched = true;
                                break;
                            }
                        }
                    }
                    if (!matched) {
                        subscription = NotificationHelper.selectAddress(addresses, byLastSms);
                    }
                    String contactIdentity = MessageUtils.identityFor(context, addresses);
                    ArrayList messages = new ArrayList<>();
                    HashMap labelsById = new HashMap<>();
                    HashMap addressesById = new HashMap<>();
                    ArrayList sessionIds = new ArrayList<>();
                    ArrayList metadata = new ArrayList<>();
                    int maxMessageLength = activity.maxMessageLength;
                    HashMap summaries = new HashMap<>();
                    int size = addresses.size();
                    long[] newestTimestamps = new long[size];
                    boolean[] truncated = new boolean[addresses.size()];
                    int index = -1;
                    boolean hasMore = false;
                    for (String address : addresses) {
                        index++;
                        metadata.addAll(SmsFacade.metadataFor(context, address));
                        ChatLoadResult chatLoadResult = ChatLoadResult.load(context, address, -1L, maxMessageLength,
                                activity.includeAll, activity.includeAll);
                        long sessionId = chatLoadResult.sessionId;
                        long newest = 0L;
                        // A negative sessionId means this address contributes no messages, labels
                        // or session id, and its newest timestamp stays 0.
                        if (sessionId >= 0L) {
                            sessionIds.add(Long.valueOf(sessionId));
                            hasMore |= chatLoadResult.hasMore;
                            summaries.putAll(chatLoadResult.summaries);
                            ArrayList loaded = chatLoadResult.messages;
                            // An address counts as truncated only when more messages exist and at
                            // least one was loaded. The timestamp of element 0 is recorded as that
                            // address's newest.
                            truncated[index] = chatLoadResult.hasMore && !loaded.isEmpty();
                            if (!loaded.isEmpty()) {
                                newest = ((ChatMessage) loaded.get(0)).timestamp;
                            }
                            newestTimestamps[index] = newest;
                            String label = PhoneNumbers.label(address, addresses);
                            int count = loaded.size();
                            for (int i = 0; i < count; i++) {
                                ChatMessage chatMessage = (ChatMessage) loaded.get(i);
                                messages.add(chatMessage);
                                labelsById.put(chatMessage.snowflakeId, label);
                                addressesById.put(chatMessage.snowflakeId, address);
                            }
                        }
                    }
                    messages.sort(new SortComparator(4));
                    // cutoff is the largest newest-timestamp among truncated addresses. For
                    // example, truncated addresses at 1000 and 1500 give a cutoff of 1500. If no
                    // address is truncated, it stays at MIN_VALUE and no message is removed.
                    long cutoff = Long.MIN_VALUE;
                    for (int i = 0; i < size; i++) {
                        if (truncated[i]) {
                            cutoff = Math.max(cutoff, newestTimestamps[i]);
                        }
                    }
                    if (cutoff != Long.MIN_VALUE) {
                        messages.removeIf(new ExpiryCheck(6, cutoff));
                    }
                    List merged = WispUtils.merge(context, metadata, messages, contactIdentity,
                            !hasMore ? null : new ResultSupplier(context, sessionIds));
                    HashMap contactValues = new HashMap<>();
                    for (String address : addresses) {
                        contactValues.put(address, SmsFacade.contactFor(context, address).summary());
                    }
                    boolean networkRoaming = BackupKeyStore.telephony(context,
                            BackupKeyStore.subscriptionId(context, subscription)).isNetworkRoaming();
                    int simSlot = BackupKeyStore.simSlot(context, subscription);
                    boolean simEnabled = BackupKeyStore.simEnabled(context, subscription);
                    String subscriptionLabel = PhoneNumbers.label(subscription, addresses);
                    boolean gameEnabled = GameHelper.isEnabled(context, subscription);
                    boolean musicEnabled = MathUtil.readBoolean(context, "wisp_music", 0, "enabled", false);
                    // All loaded values reach the activity through its handler in a single post.
                    activity.handler.post(new CombinedChatRefresher(activity, hasMore, addresses, addressesById, subscription,
                            contactIdentity, contactValues, networkRoaming, simSlot, subscriptionLabel, gameEnabled,
                            musicEnabled, simEnabled, summaries, labelsById, merged));
                }
                return;
            }
            case 24: {
                Activity activity = (BaseActivity) this.primary;
                Sketch contact = (Sketch) this.secondary;
                try {
                    activity.startActivity(PhoneGameHelper.buildContactIntent(contact));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.contact_no_contacts_app, Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 25: {
                Activity activity = (BaseActivity) this.primary;
                activity.startActivity(ThreadActivity.createIntent(activity,
                        ConversationKeys.keyFor(activity, ((ContactEntry) this.secondary).addressString)));
                return;
            }
            case 26: {
                ContactSecurityActivity activity = (ContactSecurityActivity) this.primary;
                Validity validity = (Validity) this.secondary;
                String address = validity.address;
                SecureMessenger messenger = SmsFacade.messenger(activity);
                // The identity key is removed under keyLock. Listeners are notified and the safety
                // number reloaded only after the lock is released.
                synchronized (messenger.keyLock) {
                    messenger.keyStore.remove(messenger.identityKey(address));
                }
                SmsFacade.notifyChanged();
                activity.loadSafetyNumber();
                return;
            }
            case 27: {
                ContactSecurityActivity activity = (ContactSecurityActivity) this.primary;
                AppDialog dialog = (AlertDialog) this.secondary;
                NotificationHelper.startReadable(activity, activity.contactAddress);
                MessageUtils.setReadable(activity, activity.contactAddress, true);
                dialog.dismiss();
                Toast.makeText(activity, R.string.readable_started, Toast.LENGTH_SHORT).show();
                activity.loadSafetyNumber();
                return;
            }
            case 28: {
                GameActivity activity = (GameActivity) this.primary;
                String move = (String) this.secondary;
                activity.submitMove(move);
                return;
            }
            default: {
                // Every kind not matched above lands here, including values above 28.
                GameBoard menu = (GameActionMenu) this.primary;
                GameNode node = (GameNode) this.secondary;
                ((GameActivity) menu.owner).submitMove(GameMessage.create(GameType.GO, node.moves.size(), "pass"));
                return;
            }
        }
    }
}
