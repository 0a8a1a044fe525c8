/*
 * Applies one of two GameNode updates chosen by kind. Kind 0 casts argument to ActivityHost, whose
 * random must be a SecureRandom, and attaches a BattleUtils.randomFleet fleet and a fresh 16-byte
 * key through withAnswer. Other kinds cast argument to a tag String and set it on a rebuilt state,
 * but only when its kind supports tags and its status is 5.
 */
package app.game;

import app.store.ActivityHost;
import app.delegate.DelegatingAdapter;

import java.security.SecureRandom;
import java.util.function.UnaryOperator;

public final class StateOperator implements UnaryOperator {
   public final int kind;
   public final Object argument;

   public StateOperator(int kind, Object argument) {
      this.kind = kind;
      this.argument = argument;
   }

   @Override
   public Object apply(Object input) {
      switch (kind) {
         case 0: {
            ActivityHost host = (ActivityHost) argument;
            GameNode s = (GameNode) input;
            SecureRandom rng = (SecureRandom) host.random;
            DelegatingAdapter fleet = BattleUtils.randomFleet(rng);
            byte[] key = new byte[16];
            rng.nextBytes(key);
            return s.withAnswer(fleet, key);
         }
         default: {
            String tag = (String) argument;
            GameNode state = (GameNode) input;
            if (state.kind.supportsTag() && state.status == 5) {
               GameStateBuilder b = new GameStateBuilder(state);
               b.tag = tag;
               state = new GameNode(b);
            }
            return state;
         }
      }
   }
}
