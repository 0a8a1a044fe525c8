/*
 * A draughts move: path lists the squares from the origin through each landing, and captured lists
 * the taken squares in jump order. notation joins the whole path with 'x' for captures and prints
 * only the first two squares as "from-to" otherwise; hashCode uses only path, which agrees with
 * equals.
 */
package app.game;

import java.util.Arrays;

public final class Move {

   public final int path[];
   public final int captured[];

   public Move(int[] path, int[] captured) {
      this.path = path;
      this.captured = captured;
   }

   public int[] getPath() {
      return path.clone();
   }

   public String notation() {
      if (captured.length > 0) {
         StringBuilder sb = new StringBuilder();

         for (int i = 0; i < path.length; ++i) {
            if (i > 0)
               sb.append('x');
            sb.append(path[i]);
         }
         return sb.toString();
      }
      return path[0] + "-" + path[1];
   }

   @Override
   public boolean equals(Object o) {
      return (o instanceof Move) && Arrays.equals(path, ((Move) o).path)
            && Arrays.equals(captured, ((Move) o).captured);
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(path);
   }

   @Override
   public String toString() {
      return notation();
   }
}
