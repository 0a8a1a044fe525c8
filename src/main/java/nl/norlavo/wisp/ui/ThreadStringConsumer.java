/*
 * Forwards each accepted string, together with the stored thread, to the activity's resend. Both
 * kind values take this same path, and a value that is not a String fails the cast.
 */
package nl.norlavo.wisp.ui;

import java.util.function.Consumer;

import app.chat.ChatMessage;

public final class ThreadStringConsumer implements Consumer {
   public final int kind;
   public final ThreadActivity activity;
   public final ChatMessage thread;

   public ThreadStringConsumer(ThreadActivity activity, ChatMessage thread, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.thread = thread;
   }

   @Override
   public final void accept(Object value) {
      int kind = this.kind;
      ChatMessage thread = this.thread;
      ThreadActivity activity = this.activity;
      String text = (String)value;
      switch(kind) {
      case 0:
         activity.resend(thread, text);
         break;
      default:
         activity.resend(thread, text);
      }

   }
}
