package app.chat;

import android.content.Context;
import android.telephony.SubscriptionInfo;

import java.util.ArrayList;
import java.util.List;

import app.math.BackupKeyStore;
import nl.norlavo.wisp.sms.Sims;

/**
 * The SIMs a chat can send from (the SIM chooser's list): the active subscriptions in slot order,
 * each with its slot number and carrier name, and the subscription the chat's texts go out on now.
 */
public final class ChatSession {
    /** Subscription ids of the active SIMs; fewer than two means there is nothing to choose. */
    public final int[] simSlots;
    /** Slot of each SIM counted from 1, parallel to simSlots. */
    public final int[] slots;
    /** Carrier or user name of each SIM, parallel to simSlots. */
    public final String[] names;
    /** The subscription the address's texts go out on now, or -1. */
    public final int current;

    public ChatSession(int[] simSlots, int[] slots, String[] names, int current) {
        this.simSlots = simSlots;
        this.slots = slots;
        this.names = names;
        this.current = current;
    }

    /** Lists the SIMs for a chat; without the phone-state permission the list is empty. */
    public static ChatSession open(Context context, String address) {
        List<SubscriptionInfo> active = new ArrayList<>(Sims.active(context));
        active.sort((a, b) -> Integer.compare(a.getSimSlotIndex(), b.getSimSlotIndex()));
        int size = active.size();
        int[] ids = new int[size];
        int[] slots = new int[size];
        String[] names = new String[size];
        for (int i = 0; i < size; i++) {
            SubscriptionInfo info = active.get(i);
            ids[i] = info.getSubscriptionId();
            slots[i] = info.getSimSlotIndex() + 1;
            CharSequence name = info.getDisplayName();
            names[i] = name == null ? null : name.toString();
        }
        return new ChatSession(ids, slots, names, BackupKeyStore.subscriptionIdFor(context, address));
    }
}
