/*
 * Popup menu listener shared by two screens: type 0 casts the target to GameActivity and any other
 * type casts it to ThreadActivity, so a mismatched pair fails with ClassCastException on the first
 * click. Items are matched by raw ids 1 to 4. Every branch returns true, so any click counts as
 * handled, including ids with no action.
 */
package nl.norlavo.wisp.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import nl.norlavo.wisp.R;
import androidx.activity.result.ActivityResultLauncher;
import app.runner.LinkState;

// 0: game menu · otherwise: thread menu.
public final class MenuItemClickHandler implements PopupMenu.OnMenuItemClickListener {

    public final BaseWispActivity target;
    public final int type;

    public MenuItemClickHandler(BaseWispActivity target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int t = this.type;
        BaseWispActivity o = this.target;
        switch (t) {
            case 0: {
                GameActivity gc = (GameActivity) o;
                int id = item.getItemId();
                if (id == 2) {
                    // The current number of moves is passed on to showAskAgain.
                    gc.showAskAgain(gc.gameState.moves.size());
                } else if (id == 1) {
                    // Sends a draw offer as an ordinary move: a fixed emoji prefix, a space, the
                    // game's display name, then ": draw?".
                    gc.submitMove("\ud83c\udfae " + gc.gameKind.displayName + ": draw?");
                } else if (id == 3) {
                    // Toggle listening; the microphone permission is asked for when missing.
                    SoundPillController session = gc.linkSession;
                    LinkState state = session.state;
                    // An active session is reset. Otherwise it is marked active and started, or
                    // the microphone permission is asked for first.
                    if (state.active) {
                        session.reset();
                    } else {
                        // active is set before the permission check, so while a request is pending
                        // the state already reads active although start() has not run.
                        state.active = true;
                        if (session.context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                                == PackageManager.PERMISSION_GRANTED) {
                            session.start();
                        } else {
                            session.resultLauncher.launch(Manifest.permission.RECORD_AUDIO);
                        }
                    }
                    // Runs after either branch so the link controls match the new state.
                    gc.updateLinkUi();
               } else if (id == 4) {
                    MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(gc);
                    // A phone game gets its own give-up wording. Otherwise the general one is
                    // used.
                    b.setMessage(gc.phoneGame != null
                            ? R.string.phone_game_give_up_confirm
                            : R.string.game_give_up_confirm);
                    b.setPositiveButton(R.string.game_give_up,
                            new ActionClickListener2(3, gc));
                    b.setNegativeButton(android.R.string.cancel, null);
                    b.show();
                }
                return true;
            }
            default: {
                ThreadActivity ta = (ThreadActivity) o;
                // Only item 4 does anything here. Other ids are consumed silently.
                if (item.getItemId() == 4) {
                    ActivityResultLauncher insertContact = ta.setupResultLauncher;
                    String address = ta.address;
                    Intent i = new Intent(
                            ContactsContract.Intents.Insert.ACTION);
                    // The raw-contact content type, together with the phone extra, opens the
                    // contacts insert screen with the thread's address filled in.
                    i.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                    i.putExtra(ContactsContract.Intents.Insert.PHONE, address);
                    // This contacts-app extra asks the editor to close after saving instead of
                    // staying open.
                    i.putExtra("finishActivityOnSaveCompleted", true);
                    // Launched through the thread screen's own launcher, so the result comes back
                    // to that activity.
                    insertContact.launch(i);
                }
                return true;
            }
        }
    }
}
