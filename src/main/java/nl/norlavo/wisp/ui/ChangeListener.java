package nl.norlavo.wisp.ui;

/**
 * Told which choice was made in a picker: the value, its position and whether it is to be kept
 * (for example a SIM chosen for a conversation and whether it stays fixed).
 */
public interface ChangeListener {
    void onChanged(String value, int index, boolean enabled);
}
