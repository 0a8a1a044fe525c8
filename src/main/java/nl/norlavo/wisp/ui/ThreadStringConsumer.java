package nl.norlavo.wisp.ui;

import java.util.function.Consumer;

import identity.Identity;

/**
 * Resends the received string into thread through the activity.
 */
public final class ThreadStringConsumer implements Consumer {
   public final int kind;
   public final ThreadActivity activity;
   public final Identity thread;

   public ThreadStringConsumer(ThreadActivity activity, Identity thread, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.thread = thread;
   }

   @Override
   public final void accept(Object value) {
      int kind = this.kind;
      Identity thread = this.thread;
      ThreadActivity activity = this.activity;
      String text = (String)value;
      // Case 0 and the default are identical, so every kind value makes the same resendMessage
      // call.
      switch(kind) {
      case 0:
         int flags = ThreadActivity.DEFAULT_FLAGS;
         activity.resendMessage(thread, text);
         break;
      default:
         flags = ThreadActivity.DEFAULT_FLAGS;
         activity.resendMessage(thread, text);
      }

   }
}
