/*
 * Transforms a GameNode by mode: mode 0 rebuilds a status 1 state with phase 4, mode 1 calls
 * withTurn(true) on a status 4 state with tiebreak set, and any other mode stamps the current
 * time; states not matching return unchanged.
 */
package app.game;

import java.util.function.UnaryOperator;

public final class ModeOperator implements UnaryOperator {
   public final int mode;

   public ModeOperator(int mode) {
      this.mode = mode;
   }

   @Override
   public Object apply(Object o) {
      GameNode state = (GameNode) o;
      int mode = this.mode;
      switch (mode) {
         case 0: {
            if (state.status == 1) {
               GameStateBuilder b = new GameStateBuilder(state);
               b.phase = 4;
               state = new GameNode(b);
            }
            break;
         }
         case 1: {
            if (state.status == 4 && state.tiebreak) {
               state = state.withTurn(true);
               break;
            }
            break;
         }
         default: {
            state = state.withTime(System.currentTimeMillis());
            break;
         }
      }
      return state;
   }
}
