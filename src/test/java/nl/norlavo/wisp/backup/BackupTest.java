package nl.norlavo.wisp.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.yubico.yubikit.android.YubiKitManager;
import com.yubico.yubikit.yubiotp.Slot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import app.delegate.BackupPayload;
import app.math.BackupCodec;
import app.math.BackupKeyStore;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.crypto.IdentityStore;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.host.SmsSeed;
import nl.norlavo.wisp.ui.BackupActivity;
import nl.norlavo.wisp.ui.MainActivity;
import nl.norlavo.wisp.ui.OpenBackupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    static final byte[] SEED = new byte[32];
    static {
        for (int i = 0; i < 32; i++) SEED[i] = (byte) (3 * i + 5);
    }

    @After
    public void keyAway() {
        Screens.close();
        YubiKitManager.removeKey();
    }

    /** A used phone: Wisp is the SMS app, has an identity and the seeded texts. */
    static Application phone() throws Exception {
        Application app = Host.start();
        SmsRole.hold(app);
        IdentityStore.storeSeed(app, SEED);
        SmsSeed.load(app, Paths.get("src/test/resources/sms-seed.tsv"));
        return app;
    }

    static void nfc(Application app, boolean on) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(on);
    }

    static BackupActivity open(Application app) {
        return Screens.start(BackupActivity.class, new Intent(app, BackupActivity.class)).get();
    }

    static int texts(Application app) {
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** A document of the phone's storage, as the system's document provider serves it. */
    static Uri document(Application app, byte[][] content) {
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Abackup" + content.hashCode());
        shadowOf(app.getContentResolver()).registerOutputStreamSupplier(uri, () -> new ByteArrayOutputStream() {
            @Override
            public void close() {
                content[0] = toByteArray();
            }
        });
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content[0]));
        return uri;
    }

    /** The system file picker: the user picks or names the document. */
    static Intent pick(Activity activity, Uri document) {
        Host.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document));
        return request.intent;
    }

    /** Makes a backup file through the screen, as the user does. */
    static Uri create(Application app, byte[][] content, boolean yubikey) {
        BackupActivity screen = open(app);
        if (yubikey) screen.yubikeySwitch.setChecked(true);
        screen.createButton.performClick();
        Uri file = document(app, content);
        Intent picker = pick(screen, file);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        Host.until(() -> app.getString(R.string.backup_saved).equals(screen.statusText.getText().toString()));
        assertTrue(screen.createButton.isEnabled());
        return file;
    }

    /** Restores a file through the screen; returns the result dialog's message. */
    static String restore(BackupActivity screen, Uri file) {
        screen.restoreButton.performClick();
        Intent picker = pick(screen, file);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        return awaitResult(screen);
    }

    static String awaitResult(BackupActivity screen) {
        String done = screen.getString(R.string.backup_restored_title);
        Host.until(() -> ShadowDialog.getLatestDialog() != null && done.equals(title(ShadowDialog.getLatestDialog())));
        List<String> texts = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return String.join("\n", texts);
    }

    static String title(android.app.Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts.isEmpty() ? null : texts.get(0);
    }

    static void collect(View view, List<String> out) {
        if (view instanceof TextView t && view.getVisibility() == View.VISIBLE) out.add(t.getText().toString());
        if (view instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
    }

    @Test
    public void backupScreenIsSecureAndSaysWhyNoYubiKey() throws Exception {
        Application app = phone();
        nfc(app, false);
        BackupActivity screen = open(app);
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertFalse(screen.yubikeySwitch.isEnabled());
        assertEquals(app.getString(R.string.backup_yubikey_no_nfc), screen.yubikeySwitch.getText().toString());
        nfc(app, true);
        assertTrue(open(app).yubikeySwitch.isEnabled());
    }

    @Test
    public void createWritesAnEncryptedBackupOfTheTexts() throws Exception {
        Application app = phone();
        long before = System.currentTimeMillis();
        byte[][] content = new byte[1][];
        create(app, content, false);
        byte[] blob = content[0];
        BackupPayload payload = BackupPayload.parse(BackupCodec.decrypt(BackupKeyStore.loadIdentity(app).backupKey, blob, null));
        assertEquals(6, payload.messages.size());
        assertTrue(app.getSharedPreferences("wisp_backup", 0).getLong("last_backup", 0) >= before);
    }

    @Test
    public void restoreBringsTheTextsBackInFourSteps() throws Exception {
        Application app = phone();
        Uri file = create(app, new byte[1][], false);
        app.getContentResolver().delete(Telephony.Sms.CONTENT_URI, null, null);
        BackupActivity screen = open(app);
        String message = restore(screen, file);
        assertTrue(message, message.replace("\n", "").contains(app.getString(R.string.backup_restored_body, 0, 6).replace("\n", "")));
        assertEquals(app.getString(R.string.backup_restored, 0, 6), screen.statusText.getText().toString());
        assertEquals(6, texts(app));
        // The steps dialog showed the four steps, and was closed.
        List<String> steps = new ArrayList<>();
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing() && d.findViewById(R.id.restore_steps) != null) collect(d.findViewById(R.id.restore_steps), steps);
        }
        assertTrue(steps.toString(), steps.contains(app.getString(R.string.restore_step_opened)));
        assertTrue(steps.toString(), steps.contains(app.getResources().getQuantityString(R.plurals.restore_step_contacts_done, 0, 0)));
        assertTrue(steps.toString(), steps.contains(app.getString(R.string.restore_step_settings)));
        assertEquals(4, ((ViewGroup) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.restore_steps) != null).findFirst().get()
                .findViewById(R.id.restore_steps)).getChildCount());
    }

    @Test
    public void aYubiKeyBackupOpensOnlyWithTheSameKey() throws Exception {
        Application app = phone();
        nfc(app, true);
        byte[] secret = "0123456789abcdefghij".getBytes();
        YubiKitManager.setKey(Slot.TWO, secret);
        byte[][] content = new byte[1][];
        Uri file = create(app, content, true);
        byte[] blob = content[0];
        assertEquals(1, blob[BackupCodec.magic.length + 1] & 1);

        app.getContentResolver().delete(Telephony.Sms.CONTENT_URI, null, null);
        YubiKitManager.setKey(Slot.TWO, "another key's secret".getBytes());
        BackupActivity screen = open(app);
        screen.restoreButton.performClick();
        pick(screen, file);
        Host.until(() -> screen.getString(R.string.backup_wrong_identity).equals(screen.statusText.getText().toString()));
        assertEquals(0, texts(app));

        YubiKitManager.setKey(Slot.TWO, secret);
        restore(screen, file);
        assertEquals(6, texts(app));
    }

    @Test
    public void aBackupFileOpenedFromAnotherAppIsRestoredAfterAsking() throws Exception {
        Application app = phone();
        Uri file = create(app, new byte[1][], false);
        app.getContentResolver().delete(Telephony.Sms.CONTENT_URI, null, null);
        Intent view = new Intent(Intent.ACTION_VIEW, file);
        OpenBackupActivity opener = Screens.start(OpenBackupActivity.class, view).get();
        Intent forwarded = shadowOf(opener).getNextStartedActivity();
        assertTrue(opener.isFinishing());
        BackupActivity screen = Screens.start(BackupActivity.class, forwarded).get();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.backup_open_title), title(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitResult(screen);
        assertEquals(6, texts(app));
    }

    @Test
    public void aMonthWithoutBackupBringsAReminderThatCanBeStopped() throws Exception {
        Application app = phone();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.getSharedPreferences("wisp_backup", 0).edit()
                .putLong("last_backup", System.currentTimeMillis() - 40L * 86_400_000L).commit();
        Screens.start(MainActivity.class);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Host.until(() -> shadowOf(manager).getNotification(0xBAC0) != null);
        Notification reminder = shadowOf(manager).getNotification(0xBAC0);
        assertEquals(app.getString(R.string.backup_reminder_title), reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getResources().getQuantityString(R.plurals.backup_reminder_text, 40, 40),
                reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(BackupActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntents()[shadowOf(reminder.contentIntent).getSavedIntents().length - 1].getComponent().getClassName());
        reminder.actions[1].actionIntent.send();
        Host.until(() -> shadowOf(manager).getNotification(0xBAC0) == null);
        assertFalse(app.getSharedPreferences("wisp_backup", 0).getBoolean("remind", true));
        assertEquals(app.getString(R.string.backup_reminder_off), ShadowToast.getTextOfLatestToast());
    }
}
