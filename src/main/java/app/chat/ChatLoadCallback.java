package app.chat;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.math.BackupKeyStore;

/**
 * The number side of the SIM chooser for a person with several numbers: the numbers, their labels
 * as shown, the one texted last, the one checked at first, and the SIM each number goes out on
 * (groups: number to subscription id), so that checking a number checks its SIM.
 */
public final class ChatLoadCallback {
    public final List numbers;
    public final ArrayList labels;
    public final String latest;
    public final String selected;
    public final HashMap groups;

    public ChatLoadCallback(List numbers, ArrayList labels, String latest, String selected, HashMap groups) {
        this.numbers = numbers;
        this.labels = labels;
        this.latest = latest;
        this.selected = selected;
        this.groups = groups;
    }

    /** Number to the subscription id its texts go out on; numbers without one are left out. */
    public static HashMap load(Context context, List numbers) {
        HashMap<String, Integer> groups = new HashMap<>();
        for (Object number : numbers) {
            int id = BackupKeyStore.subscriptionIdFor(context, (String) number);
            if (id != -1) {
                groups.put((String) number, id);
            }
        }
        return groups;
    }
}
