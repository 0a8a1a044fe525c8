/*
 * Supplier that defers a call to addEncryptedIncoming, with the stored time and key, on the
 * generator at session.context.secondary, and returns that call's long result.
 */
package app.session;


import java.util.function.LongSupplier;

public final class LongTask implements LongSupplier {
   public final int kind;
   public final SecureMessenger session;
   public final String key;
   public final long time;

   /**
    * Parameters arrive as kind, time, session, key, an order unlike the fields'.
    */
   public LongTask(int kind, long time, SecureMessenger session, String key) {
      this.kind = kind;
      this.session = session;
      this.key = key;
      this.time = time;
   }

   @Override
   public final long getAsLong() {
      // Every branch makes the same call, so kind does not change the result. The generator is
      // looked up through the session each time getAsLong runs, not captured at construction.
      switch(this.kind) {
      case 0:
         IdGenerator generator0 = this.session.context.secondary;
         long time0 = this.time;
         return generator0.addEncryptedIncoming(time0, this.key);
      case 1:
         IdGenerator generator1 = this.session.context.secondary;
         long time1 = this.time;
         return generator1.addEncryptedIncoming(time1, this.key);
      case 2:
         IdGenerator generator2 = this.session.context.secondary;
         long time2 = this.time;
         return generator2.addEncryptedIncoming(time2, this.key);
      case 3:
         IdGenerator generator3 = this.session.context.secondary;
         long time3 = this.time;
         return generator3.addEncryptedIncoming(time3, this.key);
      default:
         IdGenerator generator = this.session.context.secondary;
         return generator.addEncryptedIncoming(this.time, this.key);
      }
   }
}
