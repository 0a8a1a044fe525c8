/*
 * A Function that allocates an empty array whose length comes from the source object, not from the
 * Integer passed to apply; kind selects which type the source is cast to.
 */
package app.session;

import nl.norlavo.wisp.crypto.Frames.Frame;
import app.runner.Layout2;

import java.util.function.Function;

public final class ArrayFactory implements Function {
   public final int kind;
   public final Object source;

   public ArrayFactory(int kind, Object source) {
      this.kind = kind;
      this.source = source;
   }

   @Override
   public final Object apply(Object value) {
      int kind = this.kind;
      Object source = this.source;
      switch(kind) {
      case 0:
         Frame frame = (Frame)source;
         Integer frameSize = (Integer)value;
         return new Frame[frame.total];
      default:
         Layout2 layout = (Layout2)source;
         Integer layoutSize = (Integer)value;
         // Every kind other than 0 lands here, giving layout.count null rows; a source that is not
         // a Layout2 throws ClassCastException.
         return new byte[layout.count][];
      }
   }
}
