/*
 * Single Runnable that stands for fifteen separate UI actions, picked by mode 0 to 14. Any other
 * mode does nothing. In each mode, target and payload are cast to the types that action needs, so
 * the three constructor arguments must be chosen together. Several modes feed one another: mode 9
 * turns a picked contact into a StringListKey and posts mode 3 to the thread screen's main handler
 * to show the number chooser, and mode 4 posts mode 7 when reloading fails.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import m.HostTask;
import androidx.appcompat.app.AlertController.AlertParams;
import androidx.appcompat.app.AlertDialog;
import app.contact.ContactEntry;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.features.MessageStore;
import app.features.SmsFacade;
import nl.norlavo.wisp.crypto.IdentityStore;
import nl.norlavo.wisp.R;
import keys.SessionKey;
import app.session.CodedException;
import app.session.ListRecord;
import app.session.SecureMessenger;
import app.session.UiTask2;
import app.runner.SoundLink;
import app.voice.ConversationEvent;
import app.voice.VoiceNote;
import app.voice.VoiceRecorder;

public final class UiActionRunnable implements Runnable {

    public final int mode;
    /**
     * Its type depends on mode; each case casts it.
     */
    public final Object target;
    public final Object payload;

    public UiActionRunnable(Object target, int mode, Object payload) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void run() {
        int m = this.mode;
        switch (m) {
            case 0: {
                SoundPairingActivity a = (SoundPairingActivity) this.target;
                // A plain peer-name update, followed by a refresh.
                a.peerName = (String) this.payload;
                a.updateUi();
                return;
            }
            case 1: {
                HostTask holder = (HostTask) this.target;
                CodedException error = (CodedException) this.payload;
                // In this mode the target is a HostTask, and its host is the pairing activity.
                SoundPairingActivity a = (SoundPairingActivity) holder.host;
                a.stopSession();
                // The session is stopped before the state moves to 4. The error text is written
                // after updateUi, so it is the last change to the screen.
                a.pairingState = 4;
                a.updateUi();
                // A null error shows the silence message. Otherwise the error's code is mapped to
                // a string resource.
                String message = error == null ? a.getString(R.string.sound_failed_silence)
                        : a.getString(PhoneGameHelper.messageFor(error.code));
                a.errorText.setText(message);
                a.errorText.setVisibility(View.VISIBLE);
                return;
            }
            case 2: {
                ThreadActivity ta = (ThreadActivity) this.target;
                ListRecord s = (ListRecord) this.payload;
                ta.updateSecurityBanner(s);
                return;
            }
            case 3: {
                ThreadActivity ta = (ThreadActivity) this.target;
                StringListKey range = (StringListKey) this.payload;
                // Nothing is shown when the screen is already closing.
                if (ta.isFinishing()) return;
                // A null payload comes from mode 9 when no contact name or no phone number could
                // be read.
                if (range == null) {
                    Toast.makeText(ta, R.string.contact_none, Toast.LENGTH_LONG).show();
                    return;
                }
                ArrayList items = range.items;
                String address = ta.address;
                ThreadTextConsumer target = new ThreadTextConsumer(ta, address, 0);
                int count = items.size();
                String[] labels = new String[count];
                boolean[] checked = new boolean[count];
                for (int i = 0; i < count; i++) {
                    labels[i] = ((ContactEntry) items.get(i)).format();
                }
                // The first number is pre-checked. Mode 9 posts null rather than an empty list, so
                // at least one item exists; after its ordering, this is the contact's default
                // number.
                checked[0] = true;
                MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(ta);
                AlertParams params = b.P;
                params.mTitle = ta.getString(R.string.contact_send_title, range.key);
                params.mItems = labels;
                params.mCheckedItems = checked;
                params.mIsMultiChoice = true;
                b.setNegativeButton(android.R.string.cancel, null);
                // The positive button gets no listener here. The show listener receives the
                // dialog, contact, consumer and checked array, and the multi-choice list updates
                // that array in place as the user ticks items.
                b.setPositiveButton(R.string.contact_send, null);
                AlertDialog f = b.create();
                f.setOnShowListener(new ListDialogShowListener(ta, f, range, target, checked));
                f.show();
                return;
            }
            case 4: {
                ThreadActivity ta = (ThreadActivity) this.target;
                ThreadCallbacks s = (ThreadCallbacks) this.payload;
                try {
                    // A CodedException from the reload becomes an error dialog via mode 7.
                    // ThreadActionTask2 with code 11 and loadMessages run whether or not the
                    // reload fails.
                    s.reloadThread();
                } catch (CodedException e) {
                    ta.runOnUiThread(new UiActionRunnable(ta, 7, e));
                }
                ta.runOnUiThread(new ThreadActionTask2(ta, 11));
                ta.loadMessages();
                return;
            }
            case 5:
                Function function0 = (Function) this.target;
                SoundLink result0 = (SoundLink) this.payload;
                // The function's return value is discarded.
                function0.apply(result0);
                return;
            case 6: {
                // Ignore results once the screen is gone or the search bar is hidden.
                ThreadActivity s = (ThreadActivity) this.target;
                android.util.Pair r = (android.util.Pair) this.payload;
                // Results that arrive after the screen is destroyed or the search bar is hidden
                // are dropped.
                if (s.isDestroyed() || s.searchBar.getVisibility() != View.VISIBLE)
                    return;
                // The Pair is stored before performSearch runs, so the search works on these
                // results.
                s.searchResults = r;
                s.performSearch();
                return;
            }
            case 7: {
                ThreadActivity s = (ThreadActivity) this.target;
                CodedException e = (CodedException) this.payload;
                MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(s);
                // The error's code is turned into a message resource by
                // PhoneGameHelper.messageFor.
                b.setMessage(PhoneGameHelper.messageFor(e.code));
                b.setPositiveButton(android.R.string.ok, null);
                b.show();
                return;
            }
            case 8: {
                ThreadActivity ta = (ThreadActivity) this.target;
                SoundLink result = (SoundLink) this.payload;
                // Confirms the key exchange for this thread's address with the received SoundLink.
                SmsFacade.confirmKeyExchange(ta, ta.address, result);
                return;
            }
            case 9: {
                ThreadActivity ta = (ThreadActivity) this.target;
                Uri data = (Uri) this.payload;
                ContentResolver cr = ta.getContentResolver();
                ArrayList phones = new ArrayList();
                String contactName = null;
                String[] dataProjection = new String[] {
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.LABEL};
                try {
                    // A URI under the phone data table is a single picked number, read as one row.
                    // Any other URI is treated as a contact: its id and name are read first, then
                    // all of its phone rows.
                    if (data.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                        try (Cursor rc = cr.query(data, dataProjection, null, null, null)) {
                            if (rc != null && rc.moveToFirst()) {
                                contactName = rc.getString(0);
                                PhoneGameHelper.addPhoneIfNew(phones, rc.getString(1),
                                        rc.getInt(2), rc.getString(3));
                            }
                        }
                    } else {
                        String contactId = null;
                        try (Cursor cc = cr.query(data, new String[] {
                                ContactsContract.Contacts._ID,
                                ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
                            if (cc != null && cc.moveToFirst()) {
                                contactId = cc.getString(0);
                                contactName = cc.getString(1);
                            }
                        }
                        if (contactId != null) {
                            try (Cursor phCur = cr.query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    dataProjection,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    new String[] {contactId},
                                    ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY
                                            + " DESC, "
                                            + ContactsContract.CommonDataKinds.Phone.IS_PRIMARY
                                            + " DESC")) {
                                while (phCur != null && phCur.moveToNext()) {
                                    PhoneGameHelper.addPhoneIfNew(phones, phCur.getString(1),
                                            phCur.getInt(2), phCur.getString(3));
                                }
                            }
                        }
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    // Contact not readable: nothing to offer.
                }
                // A contact is only offered when it has both a name and at least one number. A
                // name with no phones still gives null.
                final StringListKey contact = (contactName == null || phones.isEmpty())
                        ? null : new StringListKey(contactName, phones);
                // Posted through the main handler, so this lookup can run off the main thread
                // while the dialog is built on it.
                ta.mainHandler.post(new UiActionRunnable(ta, 3, contact));
                return;
            }
            case 10: {
                VerifyPhraseActivity va = (VerifyPhraseActivity) this.target;
                MaterialButton b = (MaterialButton) this.payload;
                try {
                    byte[] seed = IdentityStore.loadSeed(va.getApplicationContext());
                    ArrayList words;
                    try {
                        words = app.core.WispUtils.getBip39Instance().toMnemonic(seed);
                    } finally {
                        // The seed is zeroed in finally, so it is wiped even when toMnemonic
                        // throws.
                        Arrays.fill(seed, (byte) 0);
                    }
                    va.getApplicationContext();
                    List list = app.core.WispUtils.getBip39Instance().words;
                    // On success the words, the full word list and the button go to UiTask2 with
                    // code 16. Any exception instead posts ActionRunnable with code 15.
                    va.postToMain(new UiTask2(va, words, list, b, 16));
                } catch (Exception e) {
                    va.postToMain(new ActionRunnable(15, va));
                }
                return;
            }
            case 11: {
                VoiceNote[] pending = (VoiceNote[]) this.target;
                Button send = (Button) this.payload;
                // The one-element array works as a shared slot. Send is clicked only when no voice
                // note is pending and the button is enabled.
                if (pending[0] == null && send.isEnabled()) {
                    send.performClick();
                }
                return;
            }
            case 12: {
                VoiceRecorder voice = (VoiceRecorder) this.target;
                Activity ta = (Activity) this.payload;
                SecureMessenger s0 = SmsFacade.store;
                // Each of the three audio options defaults to on when "wisp_settings" has no value
                // for it.
                boolean highPass = ta.getApplicationContext()
                        .getSharedPreferences("wisp_settings", Activity.MODE_PRIVATE)
                        .getBoolean("voice_highpass", true);
                boolean trimSilence = ta.getApplicationContext()
                        .getSharedPreferences("wisp_settings", Activity.MODE_PRIVATE)
                        .getBoolean("voice_trim", true);
                boolean normalize = ta.getApplicationContext()
                        .getSharedPreferences("wisp_settings", Activity.MODE_PRIVATE)
                        .getBoolean("voice_normalize", true);
                voice.record(new ConversationEvent(highPass, trimSilence, normalize));
                return;
            }
            case 13:
                SoundPlayer r0 = (SoundPlayer) this.target;
                short[] samples0 = (short[]) this.payload;
                // Plays the payload's samples with -1 as the first argument.
                r0.play(-1L, samples0);
                return;
            case 14: {
                YubiKeyReader s = (YubiKeyReader) this.target;
                SessionKey h = (SessionKey) this.payload;
                // The reader is stopped first. Then the tap prompt is dismissed, the buttons are
                // disabled and the failure status is shown.
                s.stop();
                BackupActivity ba = h.activity;
                ba.dismissTapDialog();
                ba.setButtonsEnabled(false);
                ba.showStatus(ba.getString(R.string.yubikey_failed));
                return;
            }
        }
    }
}
