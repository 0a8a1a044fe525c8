/*
 * Holds a timestamp, tag, two flags and a hash; the constructor copies the hash array, so a null
 * hash throws NullPointerException.
 */
package app.session;

public final class Record {
   public final byte[] hash;
   public final boolean flagA;
   public final String tag;
   public final boolean flagB;
   public final long time;

   public Record(long time, String tag, boolean flagA, boolean flagB, byte[] hash) {
      this.hash = hash.clone();
      this.flagA = flagA;
      this.tag = tag;
      this.flagB = flagB;
      this.time = time;
   }
}
