/*
 * Dispatches a click on a conversation screen to one of many actions, chosen by an integer code
 * that is fixed when the listener is built, so one listener class can serve many buttons and menu
 * items. Each case reads or changes the shared ThreadActivity instance: its input field, address,
 * conversation, flags and backgroundExecutor. Quick UI work such as dialogs, toasts, bottom sheets
 * and activity launches runs directly on the click. Heavier work is handed to backgroundExecutor
 * as a runnable built with its own numeric code. Some cases take a snapshot of the input text
 * before clearing or reusing it, so the order of reading and clearing matters.
 */
package nl.norlavo.wisp.ui;

import app.messaging.NotificationHelper;
import app.messaging.MessageUtils;
import app.core.ConversationKeys;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;

import app.share.ShareDialog;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.engine.DisguiseCodec;
import app.features.SmsFacade;

/**
 * Routes a {@link ThreadActivity} widget click to the handler for the
 * action identified by {@link #actionId}.
 */
public final class ActivityClickListener implements View.OnClickListener {
    /**
     * The screen whose state every case reads and changes.
     */
    public final ThreadActivity activity;
    /**
     * Selects the branch in onClick. Values 0 to 28 have their own cases, and any other value,
     * including a negative one, goes to the default branch.
     */
    public final int actionId;

    public ActivityClickListener(ThreadActivity activity, int actionId) {
        this.activity = activity;
        this.actionId = actionId;
    }

    /**
     * Every case ends with return, so no case falls through into the next.
     */
    @Override
    public void onClick(View v) {
        switch (actionId) {
            case 0: {
                // String.trim strips only characters up to U+0020, unlike the code-point stripping
                // in cases 8 and 9. Input made only of spaces becomes empty, and the click then
                // does nothing.
                String sendRaw = activity.inputField.getText().toString().trim();
                if (sendRaw.isEmpty()) return;
                // Sending is skipped without any message unless the app holds the SMS role.
                if (!app.math.WispUtils.isSmsRoleHeld(activity)) return;
                // A blocked conversation needs confirmation first. The trimmed text is captured in
                // the positive-button listener, so the text sent is the text at click time even if
                // the field changes while the dialog is open.
                if (activity.conversation != null && activity.conversation.isBlocked()) {
                    MaterialAlertDialogBuilder dlg = new MaterialAlertDialogBuilder(activity);
                    dlg.setMessage(R.string.other_number_plain_send);
                    dlg.setNegativeButton(android.R.string.cancel, null);
                    dlg.setPositiveButton(R.string.other_number_send_anyway,
                            new DialogClickListener2(activity, 8, sendRaw));
                    dlg.show();
                } else if ((activity.isDisguised || activity.isDisguisedShare)
                        && (activity.chatSession == null || activity.chatSession.activePlayer() == null)
                        && !DisguiseCodec.fits(sendRaw, SmsFacade.isCompressTexts(activity))) {
                    // Shown when the disguised encoding would not fit, checked with the current
                    // compression setting. The check is skipped when a chat session has an active
                    // player. The input is left as it is so the user can shorten it.
                    Toast.makeText(activity, R.string.disguise_too_long, Toast.LENGTH_LONG).show();
                } else {
                    activity.sendText(sendRaw);
                }
                return;
            }
            case 1: {
                ThreadActivity a = activity;
                // Confirms before stopping the wait. The negative button has no listener and only
                // dismisses the dialog; the positive one runs action code 1 through
                // ThreadActionClickListener2.
                MaterialAlertDialogBuilder dlg = new MaterialAlertDialogBuilder(a);
                dlg.setTitle(R.string.stop_waiting_title);
                dlg.setMessage(R.string.stop_waiting_body);
                dlg.setNegativeButton(R.string.stop_waiting_keep, null);
                dlg.setPositiveButton(R.string.stop_waiting, new ThreadActionClickListener2(a, 1));
                dlg.show();
                return;
            }
            case 2: {
                // Queued on backgroundExecutor so the work stays off the click thread.
                activity.backgroundExecutor.execute(new ThreadActionTask2(activity, 12));
                return;
            }
            case 3: {
                ThreadActivity a = activity;
                // Any missing link gives null and ends in the empty-paste toast: no clipboard
                // service, no clip, or a clip with zero items.
                android.content.ClipboardManager cm = a.getSystemService(android.content.ClipboardManager.class);
                android.content.ClipData cd = cm == null ? null : cm.getPrimaryClip();
                // coerceToText also turns a URI or intent item into text, so non-text clips can
                // still pass the emptiness check.
                CharSequence clip = cd == null || cd.getItemCount() == 0
                    ? null : cd.getItemAt(0).coerceToText(a);
                if (clip == null || clip.toString().trim().isEmpty()) {
                    Toast.makeText(a, R.string.paste_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Address and text are read on the click thread before the task is queued, so the
                // task does not read these activity fields later.
                String text = clip.toString();
                String addr = a.address;
                a.backgroundExecutor.execute(new PasteProcessRunnable(1, addr, text, a, false));
                return;
            }
            case 4: {
                ThreadActivity a = activity;
                // Read before any change, so the toggle and the toast below both use the disguise
                // state as it was at click time.
                boolean wasDisguised = NotificationHelper.isSharingDisguised(a, a.address);
                String addr = a.address;
                // The stored set changes only when the conversation is already shared in some
                // form. If it is neither shared nor disguised, nothing is written, but the "on"
                // toast still shows.
                if (wasDisguised || NotificationHelper.isSharing(a, addr)) {
                    String k = ConversationKeys.keyFor(a, addr);
                    android.content.SharedPreferences.Editor ed = a.getApplicationContext()
                        .getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).edit();
                    // The set returned by getStringSet is copied because Android does not allow
                    // changing that instance. For example, with stored {k1, k} and wasDisguised
                    // true, {k1} is written; with stored {k1} and wasDisguised false, {k1, k} is
                    // written.
                    java.util.Set<String> cur = new java.util.HashSet<>(
                        a.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE)
                            .getStringSet("sharing_disguised", Collections.emptySet()));
                    if (wasDisguised) { cur.remove(k); } else { cur.add(k); }
                    ed.putStringSet("sharing_disguised", cur).apply();
                }
                if (!wasDisguised) {
                    Toast.makeText(a,
                        a.getString(R.string.share_disguise_on,
                            a.contactName != null ? a.contactName : a.address),
                        Toast.LENGTH_LONG).show();
                }
                // The banner is refreshed only when a conversation is loaded.
                if (a.conversation != null) a.updateSecurityBanner(a.conversation);
                return;
            }
            case 5: {
                ThreadActivity a = activity;
                // Captured before setSharing turns sharing off, because the toast depends on the
                // earlier disguise state.
                boolean wasDisguised = NotificationHelper.isSharingDisguised(a, a.address);
                NotificationHelper.setSharing(a, a.address, false);
                if (wasDisguised) {
                    Toast.makeText(a, R.string.share_stopped_disguised,
                        Toast.LENGTH_LONG).show();
                }
                if (a.conversation != null) a.updateSecurityBanner(a.conversation);
                return;
            }
            case 6: {
                ThreadActivity a = activity;
                // Drops the pending attachment, hides the reply bar, and recalculates the cost
                // hint so it no longer counts the attachment.
                a.pendingAttachment = null;
                a.findViewById(R.id.reply_bar).setVisibility(View.GONE);
                a.updateCostHint();
                return;
            }
            case 7: {
                ThreadActivity a = activity;
                com.google.android.material.bottomsheet.BottomSheetDialog sheet = new com.google.android.material.bottomsheet.BottomSheetDialog(a);
                LinearLayout col = new LinearLayout(a);
                col.setOrientation(LinearLayout.VERTICAL);
                // Converts 8 dp to pixels. At density 2.75 this is round(22.0) = 22 px, which
                // gives 44 px of bottom padding here and 66 px of side padding on the title.
                int pad8 = Math.round(a.getResources().getDisplayMetrics().density * 8.0F);
                col.setPadding(0, pad8, 0, pad8 * 2);

                TextView title = new TextView(a);
                title.setText(R.string.attach_title);
                title.setTextSize(13);
                title.setTextColor(a.getColor(R.color.muted));
                title.setPadding(pad8 * 3, pad8, pad8 * 3, pad8);
                // Marks the title as a heading for accessibility services.
                title.setAccessibilityHeading(true);
                col.addView(title);

                // Each item gets the sheet, the column to add to, an icon, a label, a cost text
                // and a task (codes 22 to 28). Drawing, secret, list and contact are added on
                // every opening; the other items appear only when their flag is set.
                a.addAttachItem(sheet, col, R.drawable.ic_pen, R.string.attach_drawing,
                    R.string.attach_drawing_cost, new ThreadActionTask2(a, 22));
                if (SmsFacade.isVoiceNotesEnabled(a)) {
                    a.addAttachItem(sheet, col, R.drawable.ic_mic, R.string.attach_voice,
                        R.string.attach_voice_cost, new ThreadActionTask2(a, 23));
                }
                a.addAttachItem(sheet, col, R.drawable.ic_key, R.string.attach_secret,
                    R.string.attach_secret_cost, new ThreadActionTask2(a, 24));
                a.addAttachItem(sheet, col, R.drawable.ic_list, R.string.attach_list,
                    R.string.attach_list_cost, new ThreadActionTask2(a, 25));
                a.addAttachItem(sheet, col, R.drawable.ic_contact, R.string.attach_contact,
                    R.string.attach_contact_cost, new ThreadActionTask2(a, 26));
                if (a.isBlocked) {
                    a.addAttachItem(sheet, col, R.drawable.ic_game, R.string.attach_game,
                        R.string.attach_game_cost, new ThreadActionTask2(a, 27));
                }
                if (a.isSpam) {
                    a.addAttachItem(sheet, col, R.drawable.ic_music, R.string.attach_song,
                        R.string.attach_song_cost, new ThreadActionTask2(a, 28));
                }

                // The content view is set only after all items have been added to the column.
                sheet.setContentView(col);
                sheet.show();
                return;
            }
            case 8: {
                ThreadActivity a = activity;
                String content = a.inputField.getText().toString();
                // strip leading and trailing whitespace code points
                int start = 0;
                int end = content.length();
                while (start < end) {
                    int codePoint = content.codePointAt(start);
                    if (!Character.isWhitespace(codePoint)) break;
                    start += Character.charCount(codePoint);
                }
                // This loop stops at start, so all-whitespace input ends with start equal to end
                // and gives an empty snapshot.
                while (end > start) {
                    int codePoint = Character.codePointBefore(content, end);
                    if (!Character.isWhitespace(codePoint)) break;
                    end -= Character.charCount(codePoint);
                }
                String snap = content.substring(start, end);
                // The field is cleared only after the snapshot is taken. Swapping these two steps
                // would pass an empty string to the dialog.
                a.inputField.setText("");
                // The dialog gets the same ThreadCallbacks code 8 that cases 12 and 14 use.
                WispUtils.showSecretDialog(a, a.backgroundExecutor, a.address, snap,
                    new ThreadCallbacks(a, 8));
                return;
            }
            case 9: {
                ThreadActivity a = activity;
                String content = a.inputField.getText().toString();
                // strip leading and trailing whitespace code points
                int start = 0;
                int end = content.length();
                while (start < end) {
                    int codePoint = content.codePointAt(start);
                    if (!Character.isWhitespace(codePoint)) break;
                    start += Character.charCount(codePoint);
                }
                while (end > start) {
                    int codePoint = Character.codePointBefore(content, end);
                    if (!Character.isWhitespace(codePoint)) break;
                    end -= Character.charCount(codePoint);
                }
                // Uses the same stripping as case 8, but keeps the field's text. The result is
                // stored in lastHintText before updatePasswordHint runs.
                a.lastHintText = content.substring(start, end);
                a.updatePasswordHint();
                return;
            }
            case 10: {
                ThreadActivity a = activity;
                // showNotEncrypted chooses between the contact's security screen and identity
                // setup.
                Intent securityIntent = a.showNotEncrypted
                    ? ContactSecurityActivity.createIntent(a, a.address)
                    : new Intent(a, IdentitySetupActivity.class);
                a.startActivity(securityIntent);
                return;
            }
            case 11: {
                ThreadActivity a = activity;
                a.finish();
                return;
            }
            case 12: {
                ThreadActivity a = activity;
                ShareDialog sd = new ShareDialog(a, a.backgroundExecutor, a.address,
                    new ThreadCallbacks(a, 8));
                // Falls back to the raw address when no contact name is known.
                String e = a.contactName != null ? a.contactName : a.address;
                sd.show(e, a.gameInvites);
                return;
            }
            case 13: {
                ThreadActivity a = activity;
                String addr = a.address;
                Intent musicIntent = new Intent(a, MusicActivity.class)
                    .putExtra("address", addr);
                a.startActivity(musicIntent);
                return;
            }
            case 14: {
                ThreadActivity a = activity;
                // Passing null instead of a snapshot opens the secret dialog with no prefilled
                // text and leaves the input field untouched.
                WispUtils.showSecretDialog(a, a.backgroundExecutor, a.address, null,
                    new ThreadCallbacks(a, 8));
                return;
            }
            case 15: {
                ThreadActivity a = activity;
                // The menu is anchored to the clicked view. The add-to-contacts item (id 4, order
                // 3) is added only when isRecordingAudio is set; without that flag this code adds
                // no items.
                PopupMenu pm = new PopupMenu(a, v);
                if (a.isRecordingAudio) {
                    pm.getMenu().add(0, 4, 3, R.string.add_to_contacts);
                }
                pm.setOnMenuItemClickListener(new MenuItemClickHandler(a, 1));
                pm.show();
                return;
            }
            case 16: {
                ThreadActivity a = activity;
                // Marks the conversation as not readable, then refreshes the banner if a
                // conversation is loaded.
                MessageUtils.setReadable(a, a.address, false);
                if (a.conversation != null) a.updateSecurityBanner(a.conversation);
                return;
            }
            case 17: {
                ThreadActivity a = activity;
                // This and the later executor cases differ only in the runnable class and code
                // they queue; change a code here only together with the runnable that reads it.
                a.backgroundExecutor.execute(new ThreadActionRunnable(a, 2));
                return;
            }
            case 18: {
                ThreadActivity a = activity;
                a.backgroundExecutor.execute(new ThreadActionTask2(a, 4));
                return;
            }
            case 19: {
                ThreadActivity a = activity;
                a.backgroundExecutor.execute(new ThreadActionTask2(a, 0));
                return;
            }
            case 20: {
                ThreadActivity a = activity;
                a.startActivity(ContactSecurityActivity.createIntent(a, a.address));
                return;
            }
            case 21: {
                ThreadActivity a = activity;
                a.backgroundExecutor.execute(new ThreadActionTask2(a, 3));
                return;
            }
            case 22: {
                ThreadActivity a = activity;
                a.backgroundExecutor.execute(new ThreadActionTask2(a, 2));
                return;
            }
            case 23: {
                ThreadActivity a = activity;
                a.backgroundExecutor.execute(new ThreadActionTask2(a, 8));
                return;
            }
            case 24: {
                ThreadActivity a = activity;
                a.backgroundExecutor.execute(new ThreadActionRunnable(a, 1));
                return;
            }
            case 25: {
                ThreadActivity a = activity;
                // Starts the QR exchange with a null third argument; case 28 builds the same
                // intent.
                a.startActivity(QrExchangeActivity.createSharedIntent(a, a.address, null));
                return;
            }
            case 26: {
                ThreadActivity a = activity;
                // Clears the disguise-until setting for this address, then refreshes the banner if
                // a conversation is loaded.
                NotificationHelper.clearDisguiseUntil(a, a.address);
                if (a.conversation != null) a.updateSecurityBanner(a.conversation);
                return;
            }
            case 27: {
                ThreadActivity a = activity;
                a.backgroundExecutor.execute(new ThreadActionTask2(a, 6));
                return;
            }
            case 28: {
                ThreadActivity a = activity;
                a.startActivity(QrExchangeActivity.createSharedIntent(a, a.address, null));
                return;
            }
            default: {
                ThreadActivity a = activity;
                // Reached for any actionId outside 0 to 28.
                a.backgroundExecutor.execute(new ThreadActionRunnable(a, 4));
                return;
            }
        }
    }
}
