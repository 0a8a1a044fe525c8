package common;

import java.util.Arrays;

/**
 * Steadies the signal bars of a sound pill: it keeps the last few levels reported and shows the
 * highest of them, so the bars do not flicker between frames. Setting count to 0 starts over.
 */
public final class StateBox {
    public final byte[] levels;
    /** How many levels were reported since the start. */
    public int count;

    public StateBox(int window, byte initial) {
        this.levels = new byte[window];
        Arrays.fill(this.levels, initial);
    }

    /** Records level and returns the highest level of the window. */
    public synchronized int lookup(int level) {
        levels[count % levels.length] = (byte) level;
        count++;
        int highest = 0;
        for (int i = 0; i < Math.min(count, levels.length); i++) {
            highest = Math.max(highest, levels[i]);
        }
        return highest;
    }
}
