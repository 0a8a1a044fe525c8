/*
 * Prepares a stored list for sending and queues it. run() finds the list by index for the address
 * and builds either an incremental update or a full snapshot on a byte-level copy. It then saves
 * the copy, notifies listeners and hands the payload, the original list and the copy to a
 * SetupTask on ListStore.saveExecutor. The callback gets FALSE when the list is missing or the
 * save fails, and TRUE when there is nothing to send. Otherwise SetupTask receives it.
 */
package app.features;

import android.content.Context;
import android.util.Log;

import app.list.codec.ListChange;
import app.runner.SoundLink;
import app.session.MessageMatcher;

import nl.norlavo.wisp.ui.ListResultConsumer;

public final class ListSendTask implements Runnable {
   public final Context context;
   public final String address;
   public final int gameKind;
   public final ListResultConsumer callback;
   public final boolean flag;
   public final String name;
   public final MessageMatcher matcher;

   public ListSendTask(Context context, String address, int gameKind, ListResultConsumer callback, boolean flag, String name, SoundLink matcher) {
      this.context = context;
      this.address = address;
      this.gameKind = gameKind;
      this.callback = callback;
      this.flag = flag;
      this.name = name;
      this.matcher = matcher;
   }

   @Override
   public final void run() {
      int gameKind = this.gameKind;
      Context context = this.context;
      String address = this.address;
      app.list.codec.ListStore list = ListStore.findList(gameKind, context, address);
      ListResultConsumer callback = this.callback;
      if (list == null) {
         callback.accept(Boolean.FALSE);
         return;
      }

      // work on a copy so the stored list only changes once it has been saved
      app.list.codec.ListStore copy = app.list.codec.ListStore.load(list.toBytes());
      long now = System.currentTimeMillis();
      boolean flag = this.flag;
      String name = this.name;
      ListChange update;
      // hasPending is checked on the original list. Example: with flag false and pending changes,
      // only an update is built. With flag true, a full snapshot is built even when changes are
      // pending.
      if (!flag && list.hasPending()) {
         update = copy.createUpdate(now, name);
      } else {
         update = copy.snapshot(now, name);
      }

      // No update means there is nothing to send, which counts as success.
      if (update == null) {
         callback.accept(Boolean.TRUE);
         return;
      }

      byte[] payload = update.toBytes();

      try {
         ListStore.saveList(context, address, copy);
      } catch (Exception e) {
         Log.w("WispLists", "Could not keep the list before sending", e);
         callback.accept(Boolean.FALSE);
         return;
      }

      SmsFacade.notifyListeners();
      // The payload was serialised before saving, and listeners see the saved copy before the send
      // is queued.
      ListStore.saveExecutor.execute(new SetupTask(context, address, payload, this.matcher, list, copy, callback, 0));
   }
}
