/*
 * Does game-storage work for a GameActivity, chosen by kind. Kind 0 loads the saved game, the
 * contact name and a waiting-move flag, then posts them back to the activity through
 * ActionRunnable2. Kind 1 and every other value update the stored game and then call
 * SmsFacade.notifyListeners. Failed storage reads and writes are logged or replaced with defaults
 * inside try blocks, so they do not stop the final post or notify.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.List;

import app.core.ConversationKeys;
import app.features.GameHelper;
import app.features.MediaEngine;
import app.features.SmsFacade;
import app.game.GameNode;
import app.game.GameType;
import app.game.ModeOperator;
import app.game.StateOperator;
import app.messaging.ContactNames;
import app.session.CompositeKey;
import app.session.SecureMessenger;
import app.store.ActivityHost;

public final class GameTaskRunnable implements Runnable {
   public final int kind;
   public final GameActivity activity;
   /**
    * Used for every storage call; activity only supplies the address and the game kind.
    */
   public final Context context;

   public GameTaskRunnable(GameActivity activity, Context context, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.context = context;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0: {
         GameActivity activity = this.activity;
         String address = activity.address;
         Context context = this.context;
         boolean canPlay = GameHelper.isGameAvailable(context, address);
         GameNode game = null;
         // When games are unavailable, or the stored game cannot be read, game stays null and is
         // passed on as null.
         if (canPlay) {
            String gameAddress = activity.address;
            GameType type = activity.gameKind;
            try {
               game = GameHelper.getRepository(context).load(type, ConversationKeys.keyFor(context, gameAddress));
            } catch (Exception e) {
               // Only the exception's simple class name is logged, not its message.
               Log.w("WispGames", "unreadable game: ".concat(e.getClass().getSimpleName()));
            }
         }

         String name = ContactNames.lookupName(context, activity.address);
         String movesAddress = activity.address;
         SecureMessenger messenger = SmsFacade.getStore(context);
         List waiting;
         try {
            waiting = messenger.store.getWaitingMoves(messenger.canonicalAddress(movesAddress));
         } catch (Exception e) {
            MediaEngine logger = messenger.context.eighth;
            MediaEngine.logWarning("Could not read the waiting moves", e);
            // A failed read counts as no waiting moves.
            waiting = Collections.emptyList();
         }

         boolean hasWaiting = false;
         for(Object o : waiting) {
            // Only waiting entries for this activity's game kind count, so an entry of another
            // kind leaves hasWaiting false.
            if (((CompositeKey)o).kind == activity.gameKind.code) {
               hasWaiting = true;
            }
         }

         activity.postToMain(new ActionRunnable2(activity, game, name, hasWaiting, 1));
         return;
      }
      case 1: {
         Context context = this.context;
         String address = this.activity.address;
         try {
            ActivityHost repository = GameHelper.getRepository(context);
            String key = ConversationKeys.keyFor(context, address);
            // Writes the SEA_BATTLE entry regardless of the activity's own gameKind.
            repository.update(key, GameType.SEA_BATTLE, new StateOperator(0, repository));
         } catch (Exception e) {
            Log.w("WispGames", "saving a game failed: ".concat(e.getClass().getSimpleName()));
         }

         // Listeners are notified even when the update above failed.
         SmsFacade.notifyListeners();
         return;
      }
      default: {
         Context context = this.context;
         GameActivity activity = this.activity;
         String address = activity.address;
         GameType type = activity.gameKind;
         try {
            // Unlike case 1, this updates the entry for the activity's own game kind, using
            // ModeOperator(2).
            GameHelper.getRepository(context).update(ConversationKeys.keyFor(context, address), type, new ModeOperator(2));
         } catch (Exception e) {
            Log.w("WispGames", "saving a game failed: ".concat(e.getClass().getSimpleName()));
         }

         SmsFacade.notifyListeners();
      }
      }
   }
}
