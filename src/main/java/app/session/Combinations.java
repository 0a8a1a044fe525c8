/*
 * Builds byte-array combinations and picks indices from boolean flags; both helpers are static and
 * share no state with the label, count and options fields.
 */
package app.session;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class Combinations {
   public final String label;
   public final int count;
   public final ArrayList options;

   public Combinations(int count, String label, ArrayList options) {
      this.label = label;
      this.count = count;
      this.options = options;
   }

   /**
    * Concatenates one entry from each group, in group order, for each combination until limit
    * results exist, with the first group's index changing fastest. Example: groups [[a,b],[c]]
    * give a+c, then b+c, after which every index wraps and the loop ends. A limit of zero or less
    * returns an empty list, no groups yield one empty array, and an empty group throws
    * IndexOutOfBoundsException.
    */
   public static ArrayList combine(int limit, ArrayList groups) {
      ArrayList result = new ArrayList();
      int size = groups.size();
      int[] indices = new int[size];

      while(result.size() < limit) {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();

         int i;
         for(i = 0; i < size; ++i) {
            byte[] part = (byte[])((List)groups.get(i)).get(indices[i]);
            stream.write(part, 0, part.length);
         }

         result.add(stream.toByteArray());

         // Advance the indices like an odometer; stop once every combination was produced.
         for(i = 0; i < size; ++i) {
            ++indices[i];
            if (indices[i] != ((List)groups.get(i)).size()) {
               break;
            }

            indices[i] = 0;
         }

         // i reaches size only when every index wrapped back to 0, meaning all combinations were
         // emitted.
         if (i == size) {
            break;
         }
      }

      return result;
   }

   public static ArrayList falseIndices(boolean[] values) {
      ArrayList result = new ArrayList();

      for(int i = 0; i < values.length; ++i) {
         if (!values[i]) {
            result.add(i);
         }
      }

      // With no false entry, every index is returned instead; an empty input still yields an empty
      // list.
      if (result.isEmpty()) {
         for(int i = 0; i < values.length; ++i) {
            result.add(i);
         }
      }

      return result;
   }
}
