/*
 * Holds a start time, end time and enabled flag; the constructor does not check their order.
 */
package app.session;

public final class TimedFlag {
   public final long startTime;
   public final long endTime;
   public final boolean enabled;

   public TimedFlag(long startTime, long endTime, boolean enabled) {
      this.startTime = startTime;
      this.endTime = endTime;
      this.enabled = enabled;
   }
}
