/*
 * Runs one of sixteen small tasks chosen by an integer action code. Each task casts target to the
 * type its code expects, so a mismatched pair fails with ClassCastException at run time. Codes 0
 * to 14 have their own cases, and every other value falls to the default, which shows a toast on a
 * VerifyPhraseActivity. Most cases only touch views or finish activities. Cases 3, 8 and 12 first
 * gather data, then pass a follow-up task on through runOnUiThread or postToMain, so the lookup
 * and the view update stay separate.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import app.features.SetupTask;
import app.features.SmsFacade;
import app.game.GameEvent;
import app.game.GameType;
import app.messaging.ContactNames;
import app.messaging.LastSmsTimeFunction;
import app.messaging.MessageUtils;
import app.messaging.NotificationHelper;
import app.runner.MultiTaskRunnable;
import app.chat.ChatSession;
import androidx.core.content.pm.ShortcutManagerCompat;
import app.chat.ChatLoadCallback;
import nl.norlavo.wisp.R;
import m.HostTask;

public final class ActionRunnable implements Runnable {
   /**
    * Selects the case in run; any value outside 0 to 14 is handled by the default case.
    */
   public final int action;
   /**
    * Its runtime type must match the case that action selects; see the casts in run.
    */
   public final Object target;

   public ActionRunnable(int action, Object target) {
      this.action = action;
      this.target = target;
   }

   @Override
   public final void run() {
      switch(this.action) {
      case 0: {
         Context context = (Context)this.target;
         // Clear the dynamic shortcuts, then remove any ids that are still reported.
         try {
            // Any RuntimeException from this call is swallowed, so this case never fails because
            // of it.
            ShortcutManagerCompat.removeAllDynamicShortcuts(context);
         } catch (RuntimeException ignored) {
         }
         break;
      }
      case 1:
         ((BubbleProgressDrawable)this.target).invalidateSelf();
         break;
      case 2: {
         GameActivity activity = ((MoveSelectionController)this.target).host;
         GameType type = GameType.CHESS;
         Pattern footer = GameEvent.footerPattern;
         // Posts the draw claim as a move message made of a fixed symbol, the chess label and the
         // claim text. MoveSelectionController offers this action through getActions.
         activity.submitMove("\ud83c\udfae " + type.label + ": I claim a draw.");
         break;
      }
      case 3: {
         CombineActivity activity = (CombineActivity)this.target;
         List contacts = SmsFacade.getContacts(activity, activity.address);
         // With fewer than two contacts, nothing is opened or posted.
         if (contacts.size() >= 2) {
            String latest = NotificationHelper.latestBy(contacts, new LastSmsTimeFunction(activity, 1));
            String name = MessageUtils.firstKnownName(activity, contacts);
            ArrayList named = MessageUtils.withContactNames(activity, contacts, name);
            ChatSession session = ChatSession.open(activity, latest);
            HashMap names = ChatLoadCallback.load(activity, contacts);
            // All the lookups above finish before the SetupTask is queued on the UI thread, and it
            // receives every result plus the constant 2.
            activity.runOnUiThread(new SetupTask(activity, name, session, contacts, named, latest, names, 2));
         }
         break;
      }
      case 4: {
         DrawingActivity activity = (DrawingActivity)this.target;
         int[] colours = DrawingActivity.COLOUR_INDICES;
         Toast.makeText(activity, R.string.drawing_photo_failed, Toast.LENGTH_LONG).show();
         break;
      }
      case 5: {
         IdentitySetupActivity activity = (IdentitySetupActivity)this.target;
         activity.startActivity(RecoveryPhraseActivity.newIntent(activity, true));
         activity.finish();
         break;
      }
      case 6: {
         Activity activity = (LockActivity)this.target;
         // Both lock flags are set before finish, so they are already in place when the activity
         // closes.
         AppLockCallbacks.locked = true;
         AppLockCallbacks.backgroundedAt = 0L;
         activity.finish();
         // Called right after finish with 0 and 0, which turns off the closing animation.
         activity.overridePendingTransition(0, 0);
         break;
      }
      case 7: {
         Activity activity = (Activity)this.target;
         activity.startActivity((new Intent(activity, GameActivity.class)).putExtra("phone", true));
         break;
      }
      case 8: {
         QrExchangeActivity activity = (QrExchangeActivity)((HostTask)this.target).host;
         // Reads the flagged status for the activity's address and passes it to MultiTaskRunnable
         // with code 4.
         boolean available = SmsFacade.getStatus(activity, activity.address).flagged;
         activity.postToMain(new MultiTaskRunnable(4, activity, available));
         break;
      }
      case 9: {
         TextView view = (TextView)this.target;
         view.setText(R.string.identity_locked);
         break;
      }
      case 10:
         Toast.makeText((BaseWispActivity)this.target, R.string.secret_not_sent, Toast.LENGTH_LONG).show();
         break;
      case 11:
         ((GameControlsPanel)this.target).host.updateUi();
         break;
      case 12: {
         SoundPairingActivity activity = (SoundPairingActivity)this.target;
         String name = ContactNames.lookupName(activity, activity.address);
         activity.postToMain(new UiActionRunnable(activity, 0, name));
         break;
      }
      case 13: {
         SoundPairingActivity activity = (SoundPairingActivity)((HostTask)this.target).host;
         // Only pairing state 2 reacts, and in any other state this case does nothing. The pill is
         // refreshed before the rest of the UI.
         if (activity.pairingState == 2) {
            activity.arrived = true;
            activity.statusPrefix = activity.getString(R.string.sound_playing_again, activity.peerName);
            activity.updatePill();
            activity.updateUi();
         }
         break;
      }
      case 14:
         ((SudokuView)this.target).host.updateUi();
         break;
      // Reached for every action code not listed above, not only 15.
      default: {
         VerifyPhraseActivity activity = (VerifyPhraseActivity)this.target;
         Toast.makeText(activity, R.string.identity_locked, Toast.LENGTH_LONG).show();
      }
      }

   }
}
