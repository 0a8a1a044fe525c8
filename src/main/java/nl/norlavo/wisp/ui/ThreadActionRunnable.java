/*
 * Performs thread-screen actions by mode on the activity's address. Mode 0 only scrolls to the
 * last message. The other modes change conversation state through SmsFacade or its store, and most
 * then notify listeners; all of them reload the messages.
 */
package nl.norlavo.wisp.ui;

import app.features.SmsFacade;
import app.session.SecureMessenger;

public final class ThreadActionRunnable implements Runnable {
  public final int mode;

  public final ThreadActivity activity;

  public ThreadActionRunnable(ThreadActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0:
        activity.messagesView.scrollToPosition(activity.messageAdapter.getItemCount() - 1);
        return;
      case 1:
        var address3 = activity.address;
        var context3 = SmsFacade.getStore(activity);
        var store3 = context3.store;
        // Case 1 works on the canonical address when clearing flag 3, while case 2 passes the raw
        // address to setConversationTimer.
        var conv3 = context3.canonicalAddress(address3);
        store3.clearFlag(conv3, 3);
        SmsFacade.notifyListeners();
        activity.loadMessages();
        return;
      case 2:
        var address2 = activity.address;
        var store2 = SmsFacade.getStore(activity);
        store2.setConversationTimer(address2, 3);
        SmsFacade.notifyListeners();
        activity.loadMessages();
        return;
      case 3:
        var address4 = activity.address;
        var store4 = SmsFacade.getStore(activity);
        var canonical = store4.canonicalAddress(address4);
        // The read of the requests and the write back both happen while holding store4.lock, so
        // nothing else synchronized on it can change them in between.
        synchronized (store4.lock) {
          var raw = store4.store.getRequests(canonical, 1);
          var metadata = SecureMessenger.latestSettled(raw);
          // With no settled entry nothing is rewritten, but listeners are still notified and
          // messages reloaded.
          if (metadata != null) {
            store4.store.setRequest(canonical, 1, metadata.withAttempt(3));
          }
        }
        SmsFacade.notifyListeners();
        activity.loadMessages();
        return;
      case 4:
        SmsFacade.resetEncryption(activity, activity.address);
        activity.loadMessages();
        return;
      case 5:
        // Mode 5 and every other mode make the same clearSetup call followed by a reload.
        SmsFacade.clearSetup(
            activity, activity.address);
        activity.loadMessages();
        return;
      default:
        SmsFacade.clearSetup(
            activity, activity.address);
        activity.loadMessages();
        return;
    }
  }
}
