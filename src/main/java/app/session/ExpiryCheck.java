/*
 * Predicate testing whether something is older than start: kinds 0 to 5 take a Long timestamp in
 * milliseconds, and any other kind takes a ChatMessage.
 */
package app.session;

import app.chat.ChatMessage;

import java.util.function.Predicate;

public final class ExpiryCheck implements Predicate {
   public final int kind;
   public final long start;

   public ExpiryCheck(int kind, long start) {
      this.kind = kind;
      this.start = start;
   }

   @Override
   public final boolean test(Object value) {
      int kind = this.kind;
      long start = this.start;
      switch(kind) {
      case 0:
         // 86,400,000 ms is 24 hours; for example, start 100,000,000 and value 13,600,000 differ
         // by exactly that and pass.
         return start - (Long)value >= 86400000L;
      case 1:
         // 900,000 ms is 15 minutes, the same threshold kind 5 uses.
         return start - (Long)value >= 900000L;
      case 2:
         return start - (Long)value >= 60L * 60L * 1000L;
      case 3:
         return start - (Long)value >= 60L * 60L * 1000L;
      case 4:
         return start - (Long)value >= 60L * 60L * 1000L;
      case 5:
         return start - (Long)value >= 900000L;
      default:
         ChatMessage message = (ChatMessage)value;
         // Strictly earlier: a message stamped exactly at start fails.
         return message.time < start;
      }
   }
}
