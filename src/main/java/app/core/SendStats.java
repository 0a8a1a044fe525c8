package app.core;

import android.content.Context;

/** The monthly counts of sent texts, per SIM, that the monthly limit warns about. */
public abstract class SendStats {

    /** Counts one sent text on the SIM; see WispUtils.recordSimSentStats. */
    public static void recordSimSentStats(Context context, boolean automatic, boolean encrypted, int subscriptionId) {
        WispUtils.recordSimSentStats(context, automatic, encrypted, subscriptionId);
    }
}
