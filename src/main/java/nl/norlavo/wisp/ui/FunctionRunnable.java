/*
 * Adapts a Function into a Runnable: run applies it to null and drops the result, so the function
 * must accept a null argument.
 */
package nl.norlavo.wisp.ui;

import java.util.function.Function;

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
      // Both kind values do the same call.
      switch(kind) {
      case 0:
         function.apply(null);
         break;
      default:
         function.apply(null);
      }

   }
}
