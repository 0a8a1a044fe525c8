package app.delegate;

import android.content.Context;
import android.content.Intent;
import android.content.LocusId;
import android.content.pm.ShortcutInfo;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.u_2;
import androidx.fragment.app.v0_2;
import androidx.lifecycle.Observer;
import androidx.lifecycle.s_2;
import androidx.profileinstaller.ProfileInstallReceiver;

import app.asset.LoadCallback;

import app.camera.CameraCaptureResult;
import app.camera.CameraListener;
import app.camera.CaptureCallback;
import app.camera.CaptureTags;

import app.camerautil.Logger2;

import app.cancel.CancelListener;

import app.captureresult.TaggedCaptureResult;

import app.checks.ParamChecks;

import app.compat.CompatApi;

import app.completer.Completer;
import app.completer.CompleterResolver;

import app.concurrent.DeferredFuture;

import app.consumer.ValueConsumer;

import app.coordinator.ChildLayoutParams;

import app.digest.HashFunction;

import app.function.ValueFunction;

import app.futures.AsyncFunction;
import app.futures.FutureChain;
import app.futures.Futures;
import app.futures.ListFuture;

import app.game.BattleUtils;
import app.game.Segment;

import app.imageinfo.CaptureImageInfo;

import app.kem.ChatSession;
import app.kem.MlKemEncapsKey;
import app.kem.MlKemParams;
import app.kem.PkeEngine;
import app.kem.SeedExpander;

import app.listeners.PopupContentView;

import app.locus.LocusKey;

import app.math.BackupKeyStore;

import app.menu.CascadingMenuInfo;
import app.menu.CascadingPopup;
import app.menu.Engine;
import app.menu.HoverRunnable;
import app.menu.MenuEntry;
import app.menu.MenuModel;
import app.menu.SubMenuModel;

import app.menuwidget.ActionPresenter;
import app.menuwidget.MenuHoverListener;

import app.observe.ValueObserver;

import app.people.PersonBundles;
import app.people.ShortcutPerson;

import app.result.ResultCallback;

import app.session.IntKeyExtractor;
import app.session.KeyIndex;

import app.shortcut.ShortcutData;

import app.textview.TextViewHelper;

import app.view.compat.InsetsCallback;
import app.view.compat.ViewTags;
import app.view.compat.WindowInsetsCompat;

import camera.Drum;
import camera.SizedImageProxy;

import security.keys.SecretBytes;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/**
 * Each constructor picks a kind and a delegate. Each interface method casts the delegate to the
 * one type it needs, so calling a method that doesn't match the delegate's type throws
 * ClassCastException.
 */
public final class DelegatingAdapter implements CameraCaptureResult, ValueObserver, Observer,
        CancelListener, CameraListener, InsetsCallback, CompleterResolver,
        AsyncFunction, ResultCallback, MenuHoverListener, LoadCallback, Engine {
    /**
     * Read only by attachCompleter, where 13 selects the FutureChain branch. The constructors here
     * set 8, 12, 16, 18 and 23.
     */
    public final int kind;
    public Object delegate;

    public DelegatingAdapter(int kind) {
        this.kind = kind;
    }

    public DelegatingAdapter(int kind, Object delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    public DelegatingAdapter(TextView adapted) {
        kind = 16;

        delegate = new TextViewHelper(adapted);
    }

    /**
     * Holds ship placements. isValid, rangesToString, parseRanges and toBytes all read the
     * delegate as this list.
     */
    public DelegatingAdapter(ArrayList<Segment> ships) {
        kind = 12;

        List<Segment> list = new ArrayList<>(ships);
        // The order fixed here is the order toBytes writes and the order parseRanges compares
        // against SHIP_SIZES, so changing either key affects both.
        list.sort(Comparator.comparingInt(new IntKeyExtractor(4))
                .thenComparingInt(new IntKeyExtractor(5)));
        // sorted read-only copy; null elements are rejected
        List<Segment> copy = new ArrayList<>(list.size());
        for (Segment segment : list) {
            copy.add(Objects.requireNonNull(segment));
        }
        delegate = Collections.unmodifiableList(copy);
    }

    /**
     * Null in, null out. The wrapper keeps the image's own size and timestamp but attaches default
     * tags and no capture result.
     */
    public static SizedImageProxy toImageProxy(Drum image) {
        if (image == null) {
            return null;
        } else {
            CaptureTags tags = CaptureTags.DEFAULT;
            return new SizedImageProxy(image, new Size(image.getWidth(), image.getHeight()),
                    new CaptureImageInfo(new TaggedCaptureResult(null, tags, image.getImageInfo().getTimestamp())));
        }
    }

    @Override
    public Drum acquireNextImage() {
        return toImageProxy(((KeyIndex) delegate).acquireNextImage());
    }

    @Override
    public int getWidth() {
        return ((KeyIndex) delegate).getWidth();
    }

    @Override
    public int getHeight() {
        return ((KeyIndex) delegate).getHeight();
    }

    @Override
    public int getMaxImages() {
        return ((KeyIndex) delegate).getMaxImages();
    }

    @Override
    public void clearOnImageAvailableListener() {
        ((KeyIndex) delegate).clearOnImageAvailableListener();
    }

    @Override
    public void close() {
        ((KeyIndex) delegate).close();
    }

    @Override
    public void setOnImageAvailableListener(
            CaptureCallback result, Executor executor) {
        ((KeyIndex) delegate).setOnImageAvailableListener(new TaskDispatcher(
                this, 0, result), executor);
    }

    @Override
    public Drum acquireLatestImage() {
        return toImageProxy(((KeyIndex) delegate).acquireLatestImage());
    }

    @Override
    public Surface getSurface() {
        return ((KeyIndex) delegate).getSurface();
    }

    @Override
    public int getImageFormat() {
        return ((KeyIndex) delegate).getImageFormat();
    }

    /**
     * Codes 6, 7 and 8 are failures and are logged as errors with obj as the cause, so for those
     * codes obj must be a Throwable or null. A code without a name, such as 9, logs an empty
     * message. The code is passed to the receiver in every case.
     */
    @Override
    public void onEvent(int i, Object obj) {
        String str = "";
        switch (i) {
            case 1: str = "RESULT_INSTALL_SUCCESS"; break;
            case 2: str = "RESULT_ALREADY_INSTALLED"; break;
            case 3: str = "RESULT_UNSUPPORTED_ART_VERSION"; break;
            case 4: str = "RESULT_NOT_WRITABLE"; break;
            case 5: str = "RESULT_DESIRED_FORMAT_UNSUPPORTED"; break;
            case 6: str = "RESULT_BASELINE_PROFILE_NOT_FOUND"; break;
            case 7: str = "RESULT_IO_EXCEPTION"; break;
            case 8: str = "RESULT_PARSE_EXCEPTION"; break;
            case 10: str = "RESULT_INSTALL_SKIP_FILE_SUCCESS"; break;
            case 11: str = "RESULT_DELETE_SKIP_FILE_SUCCESS"; break;
        }
        if (i == 6 || i == 7 || i == 8) {
            Log.e("ProfileInstaller", str, (Throwable) obj);
        } else {
            Log.d("ProfileInstaller", str);
        }
        ((ProfileInstallReceiver) this.delegate).setResultCode(i);
    }

    /**
     * Errors are only logged, never rethrown or passed to the consumer.
     */
    @Override
    public void onError(Throwable th) {
        Logger2.logError("ObserverToConsumerAdapter", "Unexpected error in Observable", th);
    }

    @Override
    public void onNewData(Object obj) {
        ((ValueConsumer) this.delegate).accept(obj);
    }

    @Override
    public void onCancel() {
        ((v0_2) this.delegate).a();
    }

    /**
     * A completer may be attached only once; a second call fails the state check. Any kind other
     * than 13 is treated as a ListFuture.
     */
    @Override
    public Object attachCompleter(Completer completer) {
        switch (kind) {
            case 13:
                FutureChain futureChain = (FutureChain) this.delegate;
                BackupKeyStore.checkState("The result can only set once!",
                        futureChain.completer == null);
                futureChain.completer = completer;
                return "FutureChain[" + futureChain + "]";
            default:
                ListFuture listFuture = (ListFuture) this.delegate;
                BackupKeyStore.checkState("The result can only set once!",
                        listFuture.completer == null);
                listFuture.completer = completer;
                return "ListFuture[" + this + "]";
        }
    }

    /**
     * The transform runs synchronously and its result is wrapped in an already-completed future.
     * An exception from it escapes this call instead of failing the future.
     */
    @Override
    public DeferredFuture apply(Object obj) {
        return Futures.immediateFuture(((ValueFunction) this.delegate).transform(obj));
    }

    @Override
    public void onCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public void onCloseMenu(MenuModel menuBuilder, boolean closeAllMenus) {
        // Closing a submenu closes its whole root menu before the presenter's callback is told.
        if (menuBuilder instanceof SubMenuModel) {
            ((SubMenuModel) menuBuilder).parentMenu.getRootMenu().close(false);
        }
        Engine callback = ((ActionPresenter) this.delegate).callback;
        if (callback != null) {
            callback.onCloseMenu(menuBuilder, closeAllMenus);
        }
    }

    /**
     * Returns false for the presenter's own menu and when no callback is set. Any other menu is
     * cast to SubMenuModel, and the getClass calls throw NullPointerException at once on a null
     * item or delegate.
     */
    @Override
    public boolean onOpenSubMenu(MenuModel menuBuilder) {
        if (menuBuilder != ((ActionPresenter) this.delegate).menu) {
            ((SubMenuModel) menuBuilder).item.getClass();
            ((ActionPresenter) this.delegate).getClass();
            Engine callback = ((ActionPresenter) this.delegate).callback;
            if (callback != null) {
                return callback.onOpenSubMenu(menuBuilder);
            }
        }
        return false;
    }

    /**
     * Only a change of insets does any work. Equal insets are returned untouched, without a new
     * layout pass.
     */
    @Override
    public WindowInsetsCompat onApplyInsets(
            View view, WindowInsetsCompat windowInsetsCompat) {
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.delegate;
        if (!Objects.equals(coordinatorLayout.b0, windowInsetsCompat)) {
            coordinatorLayout.b0 = windowInsetsCompat;
            boolean hasTopInset = windowInsetsCompat.getTopInset() > 0;
            coordinatorLayout.c0 = hasTopInset;
            // Drawing is skipped only when there is neither a top inset nor a background.
            coordinatorLayout.setWillNotDraw(!hasTopInset && coordinatorLayout.getBackground() == null);
            if (!windowInsetsCompat.impl.isConsumed()) {
                int childCount = coordinatorLayout.getChildCount();
                int i = 0;
                while (true) {
                    if (i >= childCount) {
                        break;
                    }
                    View childAt = coordinatorLayout.getChildAt(i);
                    WeakHashMap weakHashMap = ViewTags.tagMap;
                    if (childAt.getFitsSystemWindows() && ((ChildLayoutParams) childAt.getLayoutParams()).behavior != null && windowInsetsCompat.impl.isConsumed()) {
                        break;
                    }
                    i++;
                }
            }
            coordinatorLayout.requestLayout();
        }
        return windowInsetsCompat;
    }

    @Override
    public void onItemHoverEnter(MenuModel menu, MenuEntry item) {
        CascadingPopup popup = (CascadingPopup) this.delegate;
        // A null token clears every pending hover action, including those posted for other menus.
        popup.handler.removeCallbacksAndMessages(null);
        int size = popup.showingMenus.size();
        int i = -1;
        int i2 = 0;
        while (true) {
            if (i2 < size) {
                if (menu == ((CascadingMenuInfo) popup.showingMenus.get(i2)).menu) {
                    i = i2;
                    break;
                }
                i2++;
            } else {
                break;
            }
        }
        // Hovering over a menu that is not showing schedules nothing.
        if (i == -1) {
            return;
        }
        int i3 = i + 1;
        // The menu shown after the hovered one, or null when the hovered one is last.
        CascadingMenuInfo nextInfo = i3 < popup.showingMenus.size() ? (CascadingMenuInfo) popup.showingMenus.get(i3) : null;
        // Posted with the menu as token and 200 ms ahead, so onItemHoverExit can cancel exactly
        // this menu's pending action.
        popup.handler.postAtTime(new HoverRunnable(this, nextInfo, item, menu), menu, SystemClock.uptimeMillis() + 200);
    }

    @Override
    public void onItemHoverExit(MenuModel menu, MenuItem menuItem) {
        ((CascadingPopup) this.delegate).handler.removeCallbacksAndMessages(menu);
    }

    @Override
    public void onChanged(Object obj) {
        s_2 owner = (s_2) obj;
        DialogFragment dialogFragment = (DialogFragment) this.delegate;
        // Acts only once an owner is set and M0 is true. The fragment's view must not already sit
        // inside a container.
        if (owner != null && dialogFragment.M0) {
            View view = dialogFragment.J();
            if (view.getParent() != null) {
                throw new IllegalStateException("DialogFragment can not be attached to a container view");
            }
            if (dialogFragment.Q0 != null) {
                if (FragmentManager.isLoggingEnabled(3)) {
                    Log.d("FragmentManager", "DialogFragment " + this + " setting the content view on " + dialogFragment.Q0);
                }
                dialogFragment.Q0.setContentView(view);
            }
        }
    }

    // ===== Update dispatch =====

    public void dispatchUpdate() {
        ((u_2) delegate).O.N();
    }

    // ===== Battleship logic =====

    public boolean isValid() {
        // A layout is valid when the sizes match SHIP_SIZES as a multiset, every segment fits, no
        // cell is shared and no two ships touch, not even diagonally.
        List<Segment> s = (List<Segment>) delegate;
        int[] sizes = s.stream().mapToInt(new IntKeyExtractor(3)).sorted().toArray();
        int[] expected = BattleUtils.SHIP_SIZES.clone();
        Arrays.sort(expected);
        if (!Arrays.equals(sizes, expected)) {
            return false;
        }
        // The board is 10 by 10 with cell = row * 10 + column, so cell 23 is column 3, row 2. Each
        // entry holds the index of the occupying segment, or -1 when empty.
        int[] owner = new int[100];
        Arrays.fill(owner, -1);
        for (int i = 0; i < s.size(); i++) {
            Segment seg = s.get(i);
            // fits() is checked before a segment's cells are used as array indexes.
            if (!seg.fits()) {
                return false;
            }
            for (int cell : seg.cells()) {
                if (owner[cell] >= 0) {
                    return false;
                }
                owner[cell] = i;
            }
        }
        // Checks all eight neighbours of each occupied cell. Any neighbour owned by a different
        // segment rejects the layout.
        for (int cell = 0; cell < 100; cell++) {
            if (owner[cell] < 0) {
                continue;
            }
            int x = cell % 10;
            int y = cell / 10;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = x + dx;
                    int ny = y + dy;
                    if (nx < 0 || nx >= 10 || ny < 0 || ny >= 10) {
                        continue;
                    }
                    int neighbor = owner[ny * 10 + nx];
                    if (neighbor >= 0 && neighbor != owner[cell]) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * One first-last pair per segment, space-separated, in list order. An empty list gives an
     * empty string.
     */
    public String rangesToString() {
        List<Segment> s = (List<Segment>) delegate;
        StringBuilder sb = new StringBuilder();
        for (Segment seg : s) {
            int[] cells = seg.cells();
            if (sb.length() > 0) sb.append(' ');
            sb.append(BattleUtils.coordinateName(cells[0]))
              .append('-')
              .append(BattleUtils.coordinateName(cells[cells.length - 1]));
        }
        return sb.toString();
    }

    /**
     * Returns null for null text, any malformed token, or a set of ships not matching SHIP_SIZES.
     * Blank text also gives null, because splitting it leaves one empty token with no '-'.
     */
    public static DelegatingAdapter parseRanges(String s) {
        if (s == null) {
            return null;
        }
        ArrayList<Segment> segments = new ArrayList<>();
        for (String token : s.trim().split("\\s+")) {
            String[] ends = token.split("-");
            if (ends.length != 2) {
                return null;
            }
            int a = BattleUtils.parseCoordinate(ends[0]);
            int b = BattleUtils.parseCoordinate(ends[1]);
            if (a < 0 || b < 0) {
                return null;
            }
            // Ends may be given in either order; the lower cell becomes the start.
            int start = Math.min(a, b);
            int end = Math.max(a, b);
            // Same column is tested first, so a single-cell range counts as vertical with length
            // 1.
            boolean sameColumn = start % 10 == end % 10;
            if (!sameColumn && start / 10 != end / 10) {
                return null;
            }
            // Example lengths: 12-42 vertical gives (42 - 12) / 10 + 1 = 4, and 12-15 horizontal
            // gives 15 - 12 + 1 = 4.
            segments.add(new Segment(sameColumn ? (end - start) / 10 + 1 : end - start + 1, start, sameColumn));
        }
        DelegatingAdapter candidate = new DelegatingAdapter(segments);
        // Compared element by element after sorting, so unlike isValid the sorted order must match
        // SHIP_SIZES exactly.
        if (!Arrays.equals(((List<Segment>) candidate.delegate).stream().mapToInt(new IntKeyExtractor(2)).toArray(), BattleUtils.SHIP_SIZES)) {
            return null;
        }
        return candidate;
    }

    // one byte per segment: start cell times two, plus one when vertical
    public byte[] toBytes() {
        List<Segment> positions = (List<Segment>) delegate;
        byte[] protocol = new byte[positions.size()];
        for (int i = 0; i < protocol.length; i++) {
            Segment placement = positions.get(i);
            // Values reach 2 * 99 + 1 = 199, beyond a signed byte. For example, start 80
            // horizontal gives 160, stored as -96, so readers must treat these bytes as unsigned.
            protocol[i] = (byte) (2 * placement.start + (placement.vertical ? 1 : 0));
        }
        return protocol;
    }

    /**
     * Copies a platform shortcut into ShortcutData.
     */
    public DelegatingAdapter(Context context, ShortcutInfo shortcutInfo) {
        kind = 18;
        delegate = new ShortcutData();
        ((ShortcutData) delegate).context = context;
        ((ShortcutData) delegate).id = shortcutInfo.getId();
        shortcutInfo.getPackage();
        // Arrays.copyOf gives the stored array its own copy of the intents.
        Intent[] mIntents = shortcutInfo.getIntents();
        ((ShortcutData) delegate).intents = Arrays.copyOf(mIntents, mIntents.length);
        ((ShortcutData) delegate).activity = shortcutInfo.getActivity();
        ((ShortcutData) delegate).shortLabel = shortcutInfo.getShortLabel();
        ((ShortcutData) delegate).longLabel = shortcutInfo.getLongLabel();
        ((ShortcutData) delegate).disabledMessage = shortcutInfo.getDisabledMessage();
        shortcutInfo.getDisabledReason();
        ((ShortcutData) delegate).categories = shortcutInfo.getCategories();
        ShortcutPerson[] persons = null;
        PersistableBundle mExtras = shortcutInfo.getExtras();
        // People are stored in extras as a count plus bundles keyed extraPerson_1 to
        // extraPerson_N, counting from one. Without the count, persons stays null.
        if (mExtras != null && mExtras.containsKey("extraPersonCount")) {
            int personCount = mExtras.getInt("extraPersonCount");
            persons = new ShortcutPerson[personCount];
            for (int index = 0; index < personCount; index++) {
                persons[index] = PersonBundles.fromBundle(mExtras.getPersistableBundle("extraPerson_" + (index + 1)));
            }
        }
        ((ShortcutData) delegate).persons = persons;
        shortcutInfo.getUserHandle();
        shortcutInfo.getLastChangedTimestamp();
        // Runs only on API 30 and above.
        if (Build.VERSION.SDK_INT >= 30) {
            CompatApi.checkCached(shortcutInfo);
        }
        shortcutInfo.isDynamic();
        shortcutInfo.isPinned();
        shortcutInfo.isDeclaredInManifest();
        shortcutInfo.isImmutable();
        shortcutInfo.isEnabled();
        shortcutInfo.hasKeyFieldsOnly();
        LocusKey locusKey = null;
        // An empty locus id is rejected with IllegalArgumentException rather than stored.
        if (shortcutInfo.getLocusId() != null) {
            LocusId locusId = shortcutInfo.getLocusId();
            BackupKeyStore.checkNotNull(locusId, "locusId cannot be null");
            String id = locusId.getId();
            if (TextUtils.isEmpty(id)) {
                throw new IllegalArgumentException("id cannot be empty");
            }
            locusKey = new LocusKey(id);
        }
        ((ShortcutData) delegate).locusId = locusKey;
        ((ShortcutData) delegate).rank = shortcutInfo.getRank();
        ((ShortcutData) delegate).extras = shortcutInfo.getExtras();
    }

    /**
     * The popup wraps its content in both dimensions and is not focusable. The context is only
     * checked for null.
     */
    public DelegatingAdapter(Context context, PopupContentView yatzyView, View adapted) {
        kind = 8;

        ParamChecks.checkNotNull(context, "context");

        // width/height properly = -2 (WRAP_CONTENT)
        delegate = new PopupWindow(yatzyView, -2, -2, false);
    }

    /**
     * The delegate is the decor group's overlay.
     */
    public DelegatingAdapter(ViewGroup decorGroup) {
        kind = 23;
        Object overlay = decorGroup.getOverlay();
        delegate = overlay;
    }

    /**
     * Requires a SecureRandom delegate. Returns the shared secret and the ciphertext, in that
     * order.
     */
    public SecretBytes encapsulate(MlKemEncapsKey key) {
        MlKemParams level = key.params;
        SeedExpander kem = new SeedExpander(level.spec);
        kem.random = (SecureRandom) delegate;
        // These 32 random bytes form the message and also the first half of the hash input built
        // below.
        byte[] mlKemSharedBytes = new byte[32];
        ((SecureRandom) delegate).nextBytes(mlKemSharedBytes);
        byte[] keyCopy = BackupKeyStore.concat(key.encodedVector, key.seed);
        // The key is the encoded vector followed by the seed, and its length must match this
        // parameter set.
        if (keyCopy.length != kem.encapsKeyLength) {
            throw new IllegalArgumentException("Input validation Error: Type check failed for ml-kem encapsulation");
        }
        ChatSession keyPair = new ChatSession(kem, 1);
        PkeEngine params = kem.engine;
        params.getClass();
        int keylen = params.vectorBytes;
        byte[] expected = new byte[32];
        // Decoding and re-encoding the vector must reproduce the input bytes. A coefficient out of
        // range would not survive the round trip, which is what the modulus check catches.
        keyPair.decode(keyCopy);
        System.arraycopy(keyCopy, keylen, expected, 0, 32);
        byte[] combined = new byte[params.keyBytes];
        System.arraycopy(keyPair.encode(), 0, combined, 0, keylen);
        System.arraycopy(expected, 0, combined, keylen, 32);
        if (!Arrays.equals(combined, keyCopy)) {
            throw new IllegalArgumentException("Input validation: Modulus check failed for ml-kem encapsulation");
        }
        byte[][] components = new byte[2][];
        byte[] g = new byte[64];
        byte[] k = new byte[64];
        // g holds the message in bytes 0 to 31 and the key's hash in bytes 32 to 63.
        System.arraycopy(mlKemSharedBytes, 0, g, 0, 32);
        BackupPayload mlKemParams = kem.digests;
        HashFunction keyHash = (HashFunction) mlKemParams.keyDigest;
        keyHash.update(0, keyCopy.length, keyCopy);
        keyHash.doFinal(32, g);
        HashFunction seedHash = (HashFunction) mlKemParams.seedDigest;
        seedHash.update(0, 64, g);
        // k is the 64-byte hash of g. Its first half becomes the shared secret and its second half
        // the encryption randomness.
        seedHash.doFinal(0, k);
        // Encrypts the message under the key, using bytes 32 to 63 of k as randomness.
        byte[] K = params.encrypt(keyCopy, BackupKeyStore.copyRange(0, 32, g), BackupKeyStore.copyRange(32, 64, k));
        components[0] = new byte[kem.sharedSecretLength];
        components[1] = K;
        System.arraycopy(k, 0, components[0], 0, kem.sharedSecretLength);
        return new SecretBytes(components[0], components[1]);
    }

}
