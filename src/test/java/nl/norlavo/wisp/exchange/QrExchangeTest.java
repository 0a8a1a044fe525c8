/*
 * Drives the in-person key exchange screen between two simulated phones (Phones) that share one
 * Robolectric process. A test switches phones by sending one screen to the background, swapping
 * the app's files and bringing the other phone's screen back. codesCrossed gives the common start,
 * in which each side has texted its code and received the other's. From there the tests show and
 * scan QR codes through a fake camera image, page a bigger code over four frames, share and paste
 * setups through the clipboard, pair by sound, and touch phones over NFC. For NFC, the Tap and
 * Card shadows join the reader's IsoDep to the card service through queues that the test carries
 * from phone to phone.
 */
package nl.norlavo.wisp.exchange;

import static nl.norlavo.wisp.exchange.Phones.ME;
import static nl.norlavo.wisp.exchange.Phones.PEER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import nl.norlavo.wisp.ui.SoundPairingActivity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import app.exchange.PendingQr;
import app.nfc.CardService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import android.widget.TextView;
import android.content.ClipData;
import android.content.ClipboardManager;
import nl.norlavo.wisp.ui.ThreadActivity;
import android.view.WindowManager;
import com.google.android.material.slider.Slider;

import androidx.camera.lifecycle.ProcessCameraProvider;

import java.time.Duration;
import java.util.List;

import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import org.robolectric.shadows.ShadowDialog;
import android.os.Looper;
import org.robolectric.shadows.ShadowToast;

import app.features.MessageStore;
import app.features.SmsFacade;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.ui.QrExchangeActivity;
import nl.norlavo.wisp.ui.QrScanActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phones.Recorder.class, QrExchangeTest.Tap.class, QrExchangeTest.Card.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrExchangeTest {

    /**
     * The phones held together: the reader's IsoDep talks to the other phone's card service. Its
     * last command, the one that finishes, waits for the test to carry it to the card phone.
     */
    @Implements(IsoDep.class)
    public static class Tap extends ShadowIsoDep {
        /**
         * Card service that non-finishing commands go to; the NFC test sets it before the tap.
         */
        static volatile CardService card;
        /**
         * Finishing commands the reader thread sent; the test takes them to the card phone.
         */
        static final BlockingQueue<byte[]> FINISH = new LinkedBlockingQueue<>();
        /**
         * Responses the card service sent later through sendResponseApdu.
         */
        static final BlockingQueue<byte[]> VERDICT = new LinkedBlockingQueue<>();
        /**
         * Replies the test hands back to a reader thread blocked on a finishing command.
         */
        static final BlockingQueue<byte[]> BACK = new LinkedBlockingQueue<>();

        @Implementation
        @Override
        protected byte[] transceive(byte[] apdu) throws IOException {
            // The length check keeps a one-byte command from indexing past its end. A command with
            // 0x21 in its second byte is parked in FINISH, and the reader thread then waits up to
            // 20 seconds on BACK. On timeout poll returns null, and that null becomes the
            // transceive result.
            if (apdu.length > 1 && apdu[1] == 0x21) {
                FINISH.add(apdu);
                try {
                    return BACK.poll(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // An interrupt during the wait surfaces as the IOException that transceive is
                    // allowed to throw.
                    throw new IOException(e);
                }
            }
            // Every other command is answered at once by the card service, called with null
            // extras.
            return card.processCommandApdu(apdu, null);
        }
    }

    /** What the card service answers later goes back over the tap. */
    @Implements(HostApduService.class)
    public static class Card {
        @Implementation
        protected void sendResponseApdu(byte[] response) {
            // Queues the late response for the test instead of sending it anywhere, because the
            // reader sits on the other simulated phone.
            Tap.VERDICT.add(response);
        }
    }

    Application app;
    Phones phones;
    // My screen, opened to PEER; theirs is opened on the peer's phone to ME.
    ActivityController<QrExchangeActivity> mine;
    ActivityController<QrExchangeActivity> theirs;

    @After
    public void nothingInFront() {
        Screens.close();
        // Clears the fake camera image so that it cannot reach a later test.
        ProcessCameraProvider.setCameraImage(null);
    }

    // When true, open builds the shared-setup intent instead of the in-person one; only the
    // share-and-paste test sets it.
    boolean shared;

    ActivityController<QrExchangeActivity> open(Application app, String address) {
        return Screens.start(QrExchangeActivity.class, shared
                ? QrExchangeActivity.createSharedIntent(app, address, null)
                : QrExchangeActivity.createIntent(app, address));
    }

    static List<String[]> sent() {
        // Waits under the Recorder lock until at least one text is in, then takes and clears
        // everything recorded so far.
        Host.until(() -> { synchronized (Phones.Recorder.class) { return !Phones.Recorder.SENT.isEmpty(); } });
        return Phones.takeSent();
    }

    static void awaitButton(QrExchangeActivity screen, int text) {
        String wanted = screen.getString(text);
        // Resolves the string once and compares it with the button text on each check.
        Host.until(() -> wanted.equals(screen.primaryButton.getText().toString()));
    }

    /** Leaves the phone in the user's hand for the other one: this screen goes to the background. */
    void to(String phone, ActivityController<QrExchangeActivity> leaving, ActivityController<QrExchangeActivity> coming) throws Exception {
        // Background work is settled both before and after pause and stop, so that work queued by
        // stopping also ends before the files move away.
        if (leaving != null) {
            quiet(leaving.get());
            leaving.pause().stop();
            quiet(leaving.get());
        }
        // Lets SMS deliveries still in flight finish on this phone's files before the swap.
        Phones.settle();
        phones.to(app, phone);
        // The arriving screen is restarted and resumed as if brought back to the front, now on the
        // other phone's files.
        if (coming != null) coming.restart().resume();
    }

    /**
     * Time passes on the phone: the main thread's clock moves on, and what the wall clock dated
     * (the codes kept, the screen's start) lies that much further back. Robolectric leaves
     * System.currentTimeMillis to the host, so those dates are moved instead of the clock.
     */
    static void pass(QrExchangeActivity screen, Duration time) {
        quiet(screen);
        // Moves every stored code's "at" back by the duration; for 31 seconds, a code sent just
        // now reads as 31000 ms old.
        MessageStore.getInstance(screen).db().execSQL("UPDATE in_person_codes SET at = at - ?", new Object[] {time.toMillis()});
        // The screen's start time is moved back by the same amount, so timers measured from it
        // agree with the codes.
        screen.startedAt -= time.toMillis();
        // Runs the main-looper tasks that come due within the duration.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Waits until the screen's background work and what it posts are done. */
    static void quiet(QrExchangeActivity screen) {
        // Each round submits an empty task to the screen's executor and waits for it, so work
        // queued before it is done. The three rounds also catch work that an earlier round's tasks
        // queued again.
        for (int i = 0; i < 3; i++) {
            java.util.concurrent.Future<?> done = screen.executor.submit(() -> { });
            Host.until(done::isDone);
        }
    }

    /** Both open the in-person screen for each other and the texted codes cross; the app runs as me. */
    void codesCrossed() throws Exception {
        app = Host.start();
        phones = Phones.two(app);
        // My screen opens and texts my code to the peer; sent keeps that text for later delivery.
        mine = open(app, PEER);
        List<String[]> myCode = sent();
        // Leaves my screen in the background and switches to the peer's phone.
        to("peer", mine, null);
        theirs = open(app, ME);
        List<String[]> theirCode = sent();
        // My code arrives on the peer's phone as a text from ME.
        Phones.deliverAll(app, myCode, ME, PEER);
        awaitChoice(theirs.get());
        // Back on my phone, my screen returns and then receives the peer's code.
        to("me", theirs, mine);
        Phones.deliverAll(app, theirCode, PEER, ME);
        awaitChoice(mine.get());
    }

    /** In person: the choice who shows first. Shared: the first steps of who goes first. */
    void awaitChoice(QrExchangeActivity screen) {
        // In person, the choice shows as the show-mine button.
        if (!shared) {
            awaitButton(screen, R.string.qr_show_mine);
            return;
        }
        String mine = screen.getString(R.string.share_setup_share_mine);
        String theirs = screen.getString(R.string.share_setup_paste, screen.peerName);
        // In shared mode either side may go first, so either button text counts as the choice.
        Host.until(() -> mine.equals(screen.primaryButton.getText().toString())
                || theirs.equals(screen.primaryButton.getText().toString()));
    }

    /** What a camera held close to the screen sees of the code it shows. */
    static Bitmap shownCode(QrExchangeActivity screen) {
        Bitmap code = ((BitmapDrawable) screen.qrView.getDrawable()).getBitmap();
        // Scaling 8 times with filtering off keeps each module a sharp block; a 50-pixel code
        // becomes 400 pixels.
        return Bitmap.createScaledBitmap(code, code.getWidth() * 8, code.getHeight() * 8, false);
    }

    /** The screen opened the scanner; the camera sees the picture, and the scanner's answer comes back. */
    static void scan(QrExchangeActivity screen, Bitmap seen) {
        // Waits for the screen to launch an activity for a result and checks that it is the
        // scanner.
        Host.until(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(QrScanActivity.class.getName(), request.intent.getComponent().getClassName());
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The fake camera image is set before the scanner starts, so the scanner sees it from its
        // first frame.
        ProcessCameraProvider.setCameraImage(seen);
        ActivityController<QrScanActivity> scanner = Screens.start(QrScanActivity.class, request.intent);
        // The scanner finishes once it has read something, and its result is then taken from its
        // shadow.
        Host.until(() -> scanner.get().isFinishing());
        ShadowActivity result = shadowOf(scanner.get());
        ProcessCameraProvider.setCameraImage(null);
        scanner.pause().stop().destroy();
        // Feeds the scanner's result back to the screen, as the system would on return.
        shadowOf(screen).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
    }

    @Test
    public void theTextedCodesCrossThenTheChoiceShows() throws Exception {
        codesCrossed();
        QrExchangeActivity screen = mine.get();
        assertTrue(screen.bodyView.getText().toString().startsWith(app.getString(R.string.qr_codes_ok)));
        assertEquals(app.getString(R.string.qr_receive_theirs), screen.secondaryButton.getText().toString());
    }

    @Test
    public void codesShownAndScannedInTurnSetUpEncryption() throws Exception {
        codesCrossed();
        QrExchangeActivity screen = mine.get();
        screen.primaryButton.performClick();
        awaitButton(screen, R.string.qr_scan_their_reply);
        Host.until(() -> screen.qrView.getDrawable() != null);
        assertEquals(View.VISIBLE, screen.qrView.getVisibility());
        Bitmap first = shownCode(screen);

        to("peer", mine, theirs);
        QrExchangeActivity peer = theirs.get();
        // On the peer's phone, receive-theirs opens the scanner, which reads my shown code.
        peer.secondaryButton.performClick();
        scan(peer, first);
        // Once it has read my code, the peer's screen is done and shows its reply code.
        awaitButton(peer, R.string.qr_done);
        Host.until(() -> peer.qrView.getDrawable() != null);
        Bitmap reply = shownCode(peer);

        to("me", theirs, mine);
        // Back on my phone, scanning the reply finishes my side.
        screen.primaryButton.performClick();
        scan(screen, reply);
        awaitButton(screen, R.string.qr_done);
        assertEquals(app.getString(R.string.qr_done_title), screen.titleView.getText().toString());
        assertEquals(app.getString(R.string.qr_done_body, screen.peerName), screen.bodyView.getText().toString());
        // Each phone marks the other as encrypted only on its own files, so the peer's side is
        // checked after switching back to it.
        assertTrue(SmsFacade.getStatus(app, PEER).isEncrypted());
        screen.primaryButton.performClick();
        assertTrue(screen.isFinishing());

        to("peer", mine, theirs);
        peer.primaryButton.performClick();
        assertTrue(peer.isFinishing());
        assertTrue(SmsFacade.getStatus(app, ME).isEncrypted());
    }

    @Test
    public void aLateCodeCanBeResentOrGoneWithout() throws Exception {
        app = Host.start();
        phones = Phones.two(app);
        mine = open(app, PEER);
        QrExchangeActivity screen = mine.get();
        sent();
        // Right after sending, the primary button offers a resend.
        awaitButton(screen, R.string.qr_resend_code);
        screen.primaryButton.performClick();
        // An immediate resend is refused with the too-soon error, and no text goes out.
        Host.until(() -> screen.errorView.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.error_too_soon), screen.errorView.getText().toString());
        assertTrue(Phones.takeSent().isEmpty());

        // After 31 seconds pass, the resend goes through and a toast confirms it.
        pass(screen, Duration.ofSeconds(31));
        screen.primaryButton.performClick();
        List<String[]> again = sent();
        assertEquals(PEER, again.get(0)[0]);
        Host.until(() -> app.getString(R.string.qr_code_resent).equals(ShadowToast.getTextOfLatestToast()));

        // The going-without-a-code option stays hidden until two more minutes have passed.
        assertEquals(View.GONE, screen.secondaryButton.getVisibility());
        pass(screen, Duration.ofMinutes(2));
        Host.until(() -> screen.secondaryButton.getVisibility() == View.VISIBLE);
        assertTrue(screen.bodyView.getText().toString().endsWith(app.getString(R.string.qr_code_slow, screen.peerName)));
        assertEquals(app.getString(R.string.qr_without_code), screen.secondaryButton.getText().toString());
        screen.secondaryButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitButton(screen, R.string.qr_show_mine);
        assertTrue(screen.bodyView.getText().toString().startsWith(app.getString(R.string.qr_choose_without_code)));
    }

    /** The scanner the screen opened reads the picture and hands back what it read. */
    static Intent scanned(QrExchangeActivity screen, Bitmap seen) {
        Host.until(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        // The prompt is peeked before scan takes the started activity away.
        Intent prompt = shadowOf(screen).peekNextStartedActivityForResult().intent;
        scan(screen, seen);
        return prompt;
    }

    @Test
    public void aBiggerCodeComesInFourFramesReadOneByOne() throws Exception {
        codesCrossed();
        QrExchangeActivity screen = mine.get();
        screen.primaryButton.performClick();
        awaitButton(screen, R.string.qr_scan_their_reply);
        assertEquals(app.getString(R.string.qr_smaller), screen.sizeToggleButton.getText().toString());
        screen.sizeToggleButton.performClick();
        // The toggle splits the code into four frames and flips its own label to bigger.
        Host.until(() -> screen.pendingFrames.size() == 4);
        assertEquals(app.getString(R.string.qr_bigger), screen.sizeToggleButton.getText().toString());
        // After 1300 ms the screen has moved on to frame 1, and it shows that very bitmap
        // (identity, not equality).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(1, screen.lastState);
        assertTrue(((BitmapDrawable) screen.qrView.getDrawable()).getBitmap() == screen.pendingFrames.get(1));
        List<Bitmap> frames = new java.util.ArrayList<>();
        // Each frame is scaled as shownCode does, ready for the peer's camera.
        for (Object frame : screen.pendingFrames) {
            Bitmap b = (Bitmap) frame;
            frames.add(Bitmap.createScaledBitmap(b, b.getWidth() * 8, b.getHeight() * 8, false));
        }

        to("peer", mine, theirs);
        QrExchangeActivity peer = theirs.get();
        peer.secondaryButton.performClick();
        // Read out of turn, one frame twice: the scanner comes back until all four are in.
        int[] order = {2, 0, 0, 3, 1};
        int[] counted = {1, 2, 2, 3};
        for (int i = 0; i < order.length; i++) {
            Intent prompt = scanned(peer, frames.get(order[i]));
            // The first scan's prompt is not a progress prompt, so it is not checked.
            if (i > 0) {
                assertEquals(app.getString(R.string.qr_scan_progress, counted[i - 1], 4), prompt.getStringExtra("prompt"));
            }
        }
        awaitButton(peer, R.string.qr_done);
        Host.until(() -> peer.qrView.getDrawable() != null);
        // Reading a frame twice leaves no error shown.
        assertEquals(View.GONE, peer.errorView.getVisibility());
    }

    @Test
    public void theShownCodeIsBrightAndCanBeSwappedForScanning() throws Exception {
        codesCrossed();
        QrExchangeActivity screen = mine.get();
        screen.primaryButton.performClick();
        awaitButton(screen, R.string.qr_scan_their_reply);
        // Showing a code raises the window to full brightness and keeps the screen on.
        assertEquals(1f, screen.getWindow().getAttributes().screenBrightness, 0f);
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ((Slider) screen.findViewById(R.id.brightness)).setValue(0.6f);
        // The brightness slider writes straight to the window's brightness.
        assertEquals(0.6f, screen.getWindow().getAttributes().screenBrightness, 0.001f);

        assertEquals(app.getString(R.string.qr_swap_to_scan), screen.secondaryButton.getText().toString());
        // Swapping to scan opens the scanner with the scan-first prompt, hides the code and hands
        // brightness back to the system.
        screen.secondaryButton.performClick();
        Host.until(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        assertEquals(app.getString(R.string.qr_scan_prompt_first, screen.peerName),
                shadowOf(screen).peekNextStartedActivityForResult().intent.getStringExtra("prompt"));
        assertEquals(View.GONE, screen.qrView.getVisibility());
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, screen.getWindow().getAttributes().screenBrightness, 0f);
        quiet(screen);
        // After the swap, no record is stored for the peer at index 0.
        assertEquals(null, SmsFacade.getStore(app).store.getRecord(SmsFacade.getStore(app).canonicalAddress(PEER), 0));
    }

    @Test
    public void leavingWhileTheFirstCodeShowsDropsTheSetup() throws Exception {
        codesCrossed();
        QrExchangeActivity screen = mine.get();
        screen.primaryButton.performClick();
        awaitButton(screen, R.string.qr_scan_their_reply);
        quiet(screen);
        String key = SmsFacade.getStore(app).canonicalAddress(PEER);
        // Showing the first code stores a record for the peer at index 0.
        assertNotNull(SmsFacade.getStore(app).store.getRecord(key, 0));
        screen.findViewById(R.id.back).performClick();
        mine.pause().stop().destroy();
        // Going back and destroying the screen removes that record.
        Host.until(() -> SmsFacade.getStore(app).store.getRecord(key, 0) == null);
    }

    /** The chooser the screen opened to share a text with another app: the text. */
    static String shared(QrExchangeActivity screen) {
        // Waits for the share chooser and returns the text that the wrapped send intent carries.
        Host.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The user copies the text that came through the other app, and taps the button that pastes it. */
    static void paste(QrExchangeActivity screen, String text) {
        screen.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("setup", text));
        String paste = screen.getString(R.string.share_setup_paste, screen.peerName);
        // The paste button is primary or secondary depending on the side, so whichever shows the
        // paste text is picked.
        View button = paste.equals(screen.primaryButton.getText().toString()) ? screen.primaryButton : screen.secondaryButton;
        assertEquals(paste, ((TextView) button).getText().toString());
        button.performClick();
    }

    @Test
    public void setUpThroughAnotherAppByShareAndPaste() throws Exception {
        shared = true;
        codesCrossed();
        // Whichever side shows share-mine goes first; if that is the peer, the test switches to
        // the peer's phone first.
        boolean meFirst = app.getString(R.string.share_setup_share_mine).equals(mine.get().primaryButton.getText().toString());
        ActivityController<QrExchangeActivity> first = meFirst ? mine : theirs;
        ActivityController<QrExchangeActivity> second = meFirst ? theirs : mine;
        if (!meFirst) to("peer", mine, theirs);

        first.get().primaryButton.performClick();
        String setup = shared(first.get());
        assertTrue(first.get().findViewById(R.id.share_steps).getVisibility() == View.VISIBLE);

        // The second phone pastes the setup and then shares its answer back.
        to(meFirst ? "peer" : "me", first, second);
        paste(second.get(), setup);
        awaitButton(second.get(), R.string.share_setup_share_answer);
        second.get().primaryButton.performClick();
        String answer = shared(second.get());

        to(meFirst ? "me" : "peer", second, first);
        paste(first.get(), answer);
        String write = app.getString(R.string.share_done_write, first.get().peerName);
        Host.until(() -> write.equals(first.get().primaryButton.getText().toString()));
        assertEquals(app.getString(R.string.share_done_body, first.get().peerName), first.get().bodyView.getText().toString());
        // The first side is encrypted as soon as it has pasted the answer, and its write button
        // opens the conversation.
        assertTrue(SmsFacade.getStatus(app, meFirst ? PEER : ME).isEncrypted());
        first.get().primaryButton.performClick();
        assertEquals(ThreadActivity.class.getName(), shadowOf(first.get()).getNextStartedActivity().getComponent().getClassName());

        to(meFirst ? "peer" : "me", first, second);
        // The second side leaves through the secondary button.
        second.get().secondaryButton.performClick();
        assertTrue(second.get().isFinishing());
        // Their side holds the answered setup until the first text arrives.
        String other = meFirst ? ME : PEER;
        assertNotNull(SmsFacade.getStore(app).loadProvisionalSession(SmsFacade.getStore(app).canonicalAddress(other)));
    }

    static void nfc(Application app) {
        // Marks NFC and host card emulation as present and turns the adapter on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    @Test
    public void holdingThePhonesTogetherSetsUpOverNfc() throws Exception {
        nfc(Host.start());
        codesCrossed();
        QrExchangeActivity screen = mine.get();
        screen.primaryButton.performClick();
        awaitButton(screen, R.string.qr_scan_their_reply);
        // With NFC available, the showing-first body mentions touching phones.
        assertEquals(app.getString(R.string.qr_showing_first_body_nfc, screen.peerName), screen.bodyView.getText().toString());
        quiet(screen);
        // The code served over NFC is kept and set again after each switch, under the class lock,
        // so the card service serves this code on both phones.
        PendingQr served = PendingQr.current;
        assertNotNull(served);

        to("peer", mine, theirs);
        QrExchangeActivity peer = theirs.get();
        peer.secondaryButton.performClick();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        // On the peer's phone, receive-theirs turns on reader mode instead of opening a scanner.
        assertTrue(shadowOf(adapter).isInReaderMode());
        assertEquals(null, shadowOf(peer).peekNextStartedActivityForResult());

        // The phones touch: mine, in front, serves its code to the peer's reader.
        synchronized (PendingQr.class) {
            PendingQr.current = served;
        }
        Tap.card = Robolectric.setupService(CardService.class);
        // A mock tag with an ISO-DEP technology and id bytes 1 to 4.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ReflectionHelpers.ClassParameter.from(byte[].class, new byte[] {1, 2, 3, 4}),
                ReflectionHelpers.ClassParameter.from(int[].class, new int[] {TagTechnology.ISO_DEP}),
                ReflectionHelpers.ClassParameter.from(Bundle[].class, new Bundle[] {new Bundle()}),
                ReflectionHelpers.ClassParameter.from(long.class, 0L));
        // Dispatch runs on its own thread because the finishing transceive blocks on BACK while
        // the test switches phones.
        Thread reader = new Thread(() -> shadowOf(adapter).dispatchTagDiscovered(tag), "nfc-reader");
        reader.start();
        // Waits up to 20 seconds for the reader to reach its finishing command.
        byte[] finish = Tap.FINISH.poll(20, TimeUnit.SECONDS);
        assertNotNull(finish);

        to("me", theirs, mine);
        synchronized (PendingQr.class) {
            PendingQr.current = served;
        }
        // On my phone, the card service takes the finishing command and answers null right away;
        // its real answer comes later through VERDICT.
        assertEquals(null, Tap.card.processCommandApdu(finish, null));
        awaitButton(screen, R.string.qr_done);
        assertTrue(SmsFacade.getStatus(app, PEER).isEncrypted());
        Host.until(() -> !Tap.VERDICT.isEmpty());
        byte[] verdict = Tap.VERDICT.take();

        to("peer", mine, theirs);
        // Hands the verdict to the blocked reader on the peer's phone, then waits for that thread
        // to end.
        Tap.BACK.add(verdict);
        reader.join(20_000);
        awaitButton(peer, R.string.qr_done);
        assertTrue(SmsFacade.getStatus(app, ME).isEncrypted());
    }

    @Test
    public void bySoundPairingStartsOnceTheCodesCrossed() throws Exception {
        codesCrossed();
        QrExchangeActivity screen = mine.get();
        screen.findViewById(R.id.by_sound).performClick();
        // By sound opens pairing for a result, addressed to the peer.
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SoundPairingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(PEER, intent.getStringExtra("address"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<SoundPairingActivity> sound = Screens.start(SoundPairingActivity.class, intent);
        SoundPairingActivity pairing = sound.get();
        assertEquals(app.getString(R.string.sound_start), pairing.primaryButton.getText().toString());
        pairing.primaryButton.performClick();
        // Once microphone permission is granted, pairing reaches state 2 and shows its running
        // title with no error.
        Host.until(() -> pairing.pairingState == 2);
        assertEquals(app.getString(R.string.sound_running_title), pairing.titleView.getText().toString());
        assertEquals(View.GONE, pairing.errorText.getVisibility());
        assertEquals(app.getString(R.string.sound_stop), pairing.primaryButton.getText().toString());
        // Stopping returns the button to start.
        pairing.primaryButton.performClick();
        assertEquals(app.getString(R.string.sound_start), pairing.primaryButton.getText().toString());
        sound.pause().stop().destroy();
    }
}
