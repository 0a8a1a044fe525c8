package nl.norlavo.wisp.ui;

import java.util.function.Function;

/**
 * Calls function with a null argument and drops its return value.
 */
public final class FunctionRunnable implements Runnable {
   public final int kind;
   public final Function function;

   public FunctionRunnable(Function function, int kind) {
      this.kind = kind;
      this.function = function;
   }

   @Override
   public final void run() {
      int kind = this.kind;
      Function function = this.function;
      // Both kind values do the same call; only the unused flags value differs.
      switch(kind) {
      case 0:
         int flags = CombinedChatActivity.DEFAULT_FLAGS;
         function.apply(null);
         break;
      default:
         flags = ThreadActivity.DEFAULT_FLAGS;
         function.apply(null);
      }

   }
}
