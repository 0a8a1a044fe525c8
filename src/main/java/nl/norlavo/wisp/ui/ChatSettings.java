/*
 * Mutable holder of per-chat settings whose defaults are enabled, an empty filter and mode 2, with
 * the other fields zero or null.
 */
package nl.norlavo.wisp.ui;

public final class ChatSettings {
    public boolean enabled = true;
    public String filter = "";
    public int level;
    public int index;
    public int count;
    public int mode = 2;
    public String label;
    public boolean locked;
    public int[] values;

}
