package app.listeners

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.PersistableBundle
import android.view.View
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.Toast


import com.google.android.material.button.MaterialButton

import java.util.ArrayList
import java.util.Collections

import app.features.ListStore
import app.attachment.Sketch
import app.game.GameType
import app.game.TextSegment
import app.list.codec.ListItem2
import app.messaging.MessageUtils
import app.session.LabelSecret
import app.session.Validity
import app.chat.ChatInfo
import app.chat.ChatMessage
import nl.norlavo.wisp.ui.DialogBuilder
import com.google.android.material.bottomsheet.BottomSheetDialog
import androidx.appcompat.app.AlertController.AlertParams
import nl.norlavo.wisp.ui.BaseWispActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import nl.norlavo.wisp.R
import nl.norlavo.wisp.ui.CombinedChatActivity
import nl.norlavo.wisp.ui.ContactSecurityActivity
import nl.norlavo.wisp.ui.IdentitySetupActivity
import nl.norlavo.wisp.ui.ListActivity
import nl.norlavo.wisp.ui.MainActivity
import nl.norlavo.wisp.ui.NewChatActivity
import nl.norlavo.wisp.ui.QrScanActivity
import nl.norlavo.wisp.ui.SettingsActivity
import nl.norlavo.wisp.ui.ThreadActivity
import nl.norlavo.wisp.ui.SetupRetryRunnable
import nl.norlavo.wisp.ui.MessageViewHolder
import nl.norlavo.wisp.ui.PendingAction
import nl.norlavo.wisp.ui.ChatListAdapter
import nl.norlavo.wisp.ui.OpenAddressRunnable
import nl.norlavo.wisp.ui.ActionConsumer
import nl.norlavo.wisp.ui.ChatSheetListener
import nl.norlavo.wisp.ui.ContactRow
import nl.norlavo.wisp.ui.ChatAdapter
import nl.norlavo.wisp.ui.DialogClickListener2
import nl.norlavo.wisp.ui.ListEntry
import nl.norlavo.wisp.ui.PhoneGameHelper
import nl.norlavo.wisp.ui.SelectionConsumer
import nl.norlavo.wisp.ui.ConversationAdapter

/** Click listener shared by several views; [caseIndex] selects which action runs. */
class ClickDispatcher(@JvmField val target: Any, @JvmField val caseIndex: Int, @JvmField val payload: Any) : View.OnClickListener {

    /**
     * Routes to case 15 with the sketch as payload, so a click on the bound view opens that sketch
     * through the adapter's host activity.
     */
    constructor(adapter: ChatAdapter, message: ChatMessage, sketch: Sketch) : this(adapter, 15, sketch)

    /**
     * The view argument is ignored; each case casts target and payload to the types it expects, so
     * pairing a caseIndex with objects of other types throws ClassCastException on click, and any
     * caseIndex with no branch here (such as 0, 1 or above 21) makes the click do nothing.
     */
    override fun onClick(view: View?) {
        when (caseIndex) {
            // Dismisses the sheet before running the action, so whatever the action opens or
            // changes happens with the sheet already closed; the dialog must be a
            // BottomSheetDialog here, unlike case 3, which accepts any dialog type.
            2 -> {
                val actionSheetLauncher = target as DialogBuilder
                val action = payload as Runnable
                (actionSheetLauncher.dialog as BottomSheetDialog).dismiss()
                action.run()
            }
            3 -> {
                val dialogShowCallback = target as DialogBuilder
                val afterAction = payload as Runnable
                dialogShowCallback.dialog.dismiss()
                afterAction.run()
            }
            // Asks for confirmation before forgetting the other number; Cancel has no listener and
            // only closes the dialog, while the positive button hands the same Validity to
            // DialogClickListener2 in its case 3.
            4 -> {
                val contactSecurityActivity = target as ContactSecurityActivity
                val shortCode = payload as Validity
                val dialog = MaterialAlertDialogBuilder(contactSecurityActivity)
                dialog.setTitle(R.string.security_other_number_forget_title)
                (dialog.P as AlertParams).mMessage = contactSecurityActivity.getString(R.string.security_other_number_forget_body, shortCode.number)
                dialog.setNegativeButton(android.R.string.cancel, null)
                dialog.setPositiveButton(R.string.security_other_number_forget, DialogClickListener2(contactSecurityActivity, 3, shortCode))
                dialog.show()
            }
            // The chat count picks the screen: a count of 3 opens CombinedChatActivity for the
            // address, while a count of 1 or 0 opens ThreadActivity.
            5 -> {
                val conversationAdapter = target as ConversationAdapter
                val chatInfo = payload as ChatInfo
                val mainActivity = conversationAdapter.model.host as MainActivity
                mainActivity.startActivity(if (chatInfo.count > 1) CombinedChatActivity.createIntent(mainActivity, chatInfo.address) else ThreadActivity.createIntent(mainActivity, chatInfo.address))
            }
            // The runnable runs on a new thread named "sms-setup-cancel", so its work stays off
            // the main thread that delivers this click.
            6 -> {
                val identitySetupActivity = target as Activity
                val attachmentInfo = payload as String
                Thread(OpenAddressRunnable(identitySetupActivity, attachmentInfo, 0), "sms-setup-cancel").start()
            }
            7 -> {
                val dialog = target as BottomSheetDialog
                val actionSettings = payload as Activity
                dialog.dismiss()
                actionSettings.startActivity(Intent(actionSettings, SettingsActivity::class.java))
            }
            // The button is disabled before the retry is queued on the activity's executor, so
            // further taps are not delivered while it stays disabled.
            8 -> {
                val identitySetupActivity = target as IdentitySetupActivity
                val idleButton = payload as MaterialButton
                idleButton.isEnabled = false
                identitySetupActivity.executor.execute(SetupRetryRunnable(identitySetupActivity, idleButton, 0))
            }
            // Closes the popup first, then runs the callback held by the pending action.
            9 -> {
                val actionBarController = target as PopupWindow
                val pendingAction = payload as PendingAction
                actionBarController.dismiss()
                pendingAction.callback.run()
            }
            // Reloads the list for the activity's address and list id, with the consumer in mode 0
            // carrying the given list.
            10 -> {
                val listActivity = target as ListActivity
                val serverKey = payload as ArrayList<*>
                ListStore.submitLoad(listActivity, listActivity.address, listActivity.listId, SelectionConsumer(0, serverKey))
            }
            // Toggles an item and, when hiding done items is on, keeps a map of hidden ids whose
            // delayed refresh restarts on every tap.
            11 -> {
                val chatSheetListener = target as ChatListAdapter
                val conversationItem = payload as ListItem2
                val listActivity = chatSheetListener.activity as ListActivity
                val hideUndoRunnable = listActivity.refreshRunnable
                val hiddenItemIds = listActivity.hiddenItemIds
                val chatSessionManager = listActivity.sessionHelper
                // Any open session helper is closed before the list changes.
                if (chatSessionManager != null) {
                    chatSessionManager.dismiss()
                }
                if (listActivity.isHideDone) {
                    val isAdding = conversationItem.checked
                    val key = conversationItem.key
                    // A checked item is removed from the hidden map; an unchecked one is added
                    // under its key with its name.
                    if (isAdding) {
                        hiddenItemIds.remove(key)
                    } else {
                        hiddenItemIds[key] = conversationItem.name
                    }
                    // Any pending refresh is cancelled and reposted two seconds later only while
                    // the map is non-empty; for example, a tap at 0 s and another at 1 s make the
                    // refresh run at 3 s, and emptying the map cancels it.
                    listActivity.itemsRecycler.removeCallbacks(hideUndoRunnable)
                    if (!hiddenItemIds.isEmpty()) {
                        listActivity.itemsRecycler.postDelayed(hideUndoRunnable, 2000L)
                    }
                }
                // This reload runs whether or not hiding is on, with the consumer in mode 1
                // carrying the tapped item.
                ListStore.submitLoad(listActivity, listActivity.address, listActivity.listId, SelectionConsumer(1, conversationItem))
            }
            // Closes the about dialog, then opens a fixed web address through MessageUtils.
            12 -> {
                val mainActivity = target as MainActivity
                val aboutDialog = payload as Dialog
                aboutDialog.dismiss()
                MessageUtils.openUrl(mainActivity, "https://actie.unicef.nl/fundraisers/example-fundraiser")
            }
            // Closes the menu dialog before running the chosen entry's action.
            13 -> {
                val menuHandler = target as Dialog
                val menuItem = payload as ListEntry
                menuHandler.dismiss()
                menuItem.action.run()
            }
            // Forwards the string payload unchanged to the consumer.
            14 -> {
                val spotSheetListener = target as ActionConsumer
                val alertTag = payload as String
                spotSheetListener.accept(alertTag)
            }
            15 -> {
                val viewBinder = target as ChatAdapter
                val sketch = payload as Sketch
                (viewBinder.hostActivity as ChatSheetListener).onThreadOpened(sketch)
            }
            // The invite's kind must be a GameType and the adapter's host must implement
            // ChatSheetListener, or the click throws.
            16 -> {
                val viewBinder = target as ChatAdapter
                val invite = payload as TextSegment
                val gameType = invite.kind as GameType
                (viewBinder.hostActivity as ChatSheetListener).onRequestReceived(gameType)
            }
            // Shows a popup anchored on the holder's meta view with the explanatory string and an
            // empty action list.
            17 -> {
                val invalidBindingCallback = target as ChatAdapter
                val messageViewHolder = payload as MessageViewHolder
                PhoneGameHelper.showActionPopup(messageViewHolder.meta, invalidBindingCallback.context.getString(R.string.kept_for_newer_info), Collections.EMPTY_LIST)
            }
            18 -> {
                val chatSheetListener = target as ChatListAdapter
                val thread = payload as ContactRow
                (chatSheetListener.activity as NewChatActivity).openContact(thread)
            }
            // Does nothing while no camera is bound, leaving the torch flag and icon unchanged.
            19 -> {
                val qrScanActivity = target as QrScanActivity
                val imageView = payload as ImageButton
                val managedCamera = qrScanActivity.camera
                if (managedCamera != null) {
                    // The flag is flipped first, and both the torch request and the icon read the
                    // new value, so the icon shows the requested state.
                    qrScanActivity.torchOn = !qrScanActivity.torchOn
                    val cameraControl = managedCamera.cameraControl
                    val torchState = qrScanActivity.torchOn
                    cameraControl.enableTorch(torchState)
                    imageView.setImageResource(if (qrScanActivity.torchOn) R.drawable.ic_torch_on else R.drawable.ic_torch_off)
                }
            }
            // Copies the row's secret, which must be a String, to the clipboard; if the clipboard
            // service is null, nothing is copied and no toast appears.
            20 -> {
                val baseActivity = target as BaseWispActivity
                val secretRow = payload as LabelSecret
                val secret = secretRow.secret as String
                val clipboardManager = baseActivity.getSystemService(ClipboardManager::class.java)
                if (clipboardManager != null) {
                    val clipData = ClipData.newPlainText(baseActivity.getString(R.string.secret_clip_label), secret)
                    val extras = PersistableBundle()
                    // Marks the clip description as sensitive through the platform's extra, so
                    // systems that honour it can hide the copied text from clipboard previews.
                    extras.putBoolean("android.content.extra.IS_SENSITIVE", true)
                    clipData.description.extras = extras
                    clipboardManager.setPrimaryClip(clipData)
                    // Newer systems show their own confirmation when the clipboard changes
                    if (Build.VERSION.SDK_INT < 33) {
                        Toast.makeText(baseActivity, R.string.secret_copied, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // Same order as case 7: the sheet is dismissed before the payload runnable runs.
            21 -> {
                val dialog = target as BottomSheetDialog
                val findPcapDialog = payload as Runnable
                dialog.dismiss()
                findPcapDialog.run()
            }
        }
    }
}
