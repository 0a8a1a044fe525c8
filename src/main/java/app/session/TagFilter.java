/*
 * Predicate whose mode picks the test: mode 1 matches the Integer 3, mode 2 accepts a NoteEvent
 * with KEYS sound, and mode 0 or any other mode checks a String for the "#w" prefix. A value of
 * the wrong type throws ClassCastException.
 */
package app.session;

import app.synth.NoteEvent;
import app.synth.SoundType;

import java.util.function.Predicate;

public final class TagFilter implements Predicate {
   public final int mode;

   public TagFilter(int mode) {
      this.mode = mode;
   }

   @Override
   public final boolean test(Object value) {
      switch(this.mode) {
      case 0:
         return ((String)value).startsWith("#w");
      case 1:
         return (Integer)value == 3;
      case 2:
         if (((NoteEvent)value).sound == SoundType.KEYS) {
            return true;
         }

         return false;
      default:
         return ((String)value).startsWith("#w");
      }
   }
}
