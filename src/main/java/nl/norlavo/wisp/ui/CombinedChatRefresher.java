/*
 * Applies one load result of a combined chat to CombinedChatActivity as a main-thread Runnable. It
 * first stores the values on the activity's fields. It then fills the title, subtitle, avatar,
 * header description and send line, and sets the attach and SIM controls. Last it updates the
 * ChatAdapter and submits the new items. Nothing is touched once the activity is destroyed. The
 * scroll state is read before the items are submitted and is handed to submitMessages inside a
 * ChatScrollRunnable.
 */
package nl.norlavo.wisp.ui;

import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.messaging.NotificationHelper;
import app.math.WispUtils;

/**
 * Applies freshly loaded data of a combined chat to {@link CombinedChatActivity}'s
 * fields, header and message list on the main thread, unless the activity has
 * already been destroyed.
 */
public final class CombinedChatRefresher implements Runnable {

    public final CombinedChatActivity activity;
    public final boolean mine;
    public final List members;
    public final HashMap names;
    public final String contactKey;
    public final String displayName;
    public final HashMap verifiedMap;
    public final boolean muted;
    public final int simCount;
    public final String sendVia;
    public final boolean canAttach;
    public final boolean canSend;
    public final boolean showSimPin;
    public final HashMap avatars;
    public final HashMap titleMap;
    public final List items;

    public CombinedChatRefresher(CombinedChatActivity activity, boolean mine, List members, HashMap names, String contactKey, String displayName, HashMap verifiedMap, boolean muted, int simCount, String sendVia, boolean canAttach, boolean canSend, boolean showSimPin, HashMap avatars, HashMap titleMap, List items) {
        this.activity = activity;
        this.mine = mine;
        this.members = members;
        this.names = names;
        this.contactKey = contactKey;
        this.displayName = displayName;
        this.verifiedMap = verifiedMap;
        this.muted = muted;
        this.simCount = simCount;
        this.sendVia = sendVia;
        this.canAttach = canAttach;
        this.canSend = canSend;
        this.showSimPin = showSimPin;
        this.avatars = avatars;
        this.titleMap = titleMap;
        this.items = items;
    }

    @Override
    public final void run() {
        CombinedChatActivity activity = this.activity;
        boolean mine = this.mine;
        List members = this.members;
        HashMap names = this.names;
        String contactKey = this.contactKey;
        String displayName = this.displayName;
        HashMap verifiedMap = this.verifiedMap;
        boolean muted = this.muted;
        int simCount = this.simCount;
        String sendVia = this.sendVia;
        boolean canAttach = this.canAttach;
        boolean canSend = this.canSend;
        boolean showSimPin = this.showSimPin;
        Map avatars = this.avatars;
        HashMap titleMap = this.titleMap;
        List items = this.items;

// Checked first, as every later step uses the activity's views and adapter.
if (activity.isDestroyed()) return;
activity.sendingEnabled = mine;
activity.messages = members;
activity.contactNames = names;
activity.ownAddress = contactKey;
activity.ownerName = displayName;
activity.verifiedMap = verifiedMap;
activity.roaming = muted;
((android.widget.TextView) activity.findViewById(nl.norlavo.wisp.R.id.title)).setText(displayName);
// True only when verifiedMap holds Boolean.TRUE for contactKey; a missing key or a null value
// gives false, and attachEnabled then stays false whatever the SMS role.
boolean canSendNow = Boolean.TRUE.equals(verifiedMap.get(contactKey));
((android.widget.TextView) activity.findViewById(nl.norlavo.wisp.R.id.subtitle)).setText(activity.getString(nl.norlavo.wisp.R.string.combined_subtitle, members.size()));
activity.updateCostHint();
android.widget.TextView avatar = (android.widget.TextView) activity.findViewById(nl.norlavo.wisp.R.id.avatar);
// members must be non-empty: get(0) throws IndexOutOfBoundsException on an empty list.
NotificationHelper.setAvatar(avatar, displayName, (String) members.get(0));
activity.findViewById(nl.norlavo.wisp.R.id.contact_header).setContentDescription(activity.getString(nl.norlavo.wisp.R.string.cd_combined, displayName, members.size()));
android.widget.TextView sendTo = (android.widget.TextView) activity.findViewById(nl.norlavo.wisp.R.id.send_to);
// With simCount above zero the text also carries the count; for example, simCount 2 gives
// combined_to_via with displayName, sendVia and 2, while 0 falls back to combined_to without a
// count.
sendTo.setText(simCount > 0 ? activity.getString(nl.norlavo.wisp.R.string.combined_to_via, displayName, sendVia, simCount) : activity.getString(nl.norlavo.wisp.R.string.combined_to, displayName, sendVia));
View attach = activity.findViewById(nl.norlavo.wisp.R.id.attach);
activity.attachEnabled = canSendNow && WispUtils.isSmsRoleHeld(activity);
activity.updateControls();
android.view.View.OnClickListener attachMenu = new AttachMenuClickListener(activity, contactKey, displayName, sendVia, canAttach, canSend);
attach.setOnClickListener(attachMenu);
android.widget.TextView simBadge = (android.widget.TextView) activity.findViewById(nl.norlavo.wisp.R.id.send_sim);
simBadge.setVisibility(simCount > 0 ? View.VISIBLE : View.GONE);
simBadge.setText(String.valueOf(simCount));
View simPin = activity.findViewById(nl.norlavo.wisp.R.id.send_sim_pin);
// The pin needs both a SIM count above zero and showSimPin, while the badge above needs only the
// count.
simPin.setVisibility(simCount > 0 && showSimPin ? View.VISIBLE : View.GONE);
// Read before submitMessages changes the list: canScrollVertically(1) is false when the list
// cannot scroll further down, so atBottom is true at the end of the list.
boolean atBottom = !activity.messageList.canScrollVertically(1);
boolean keepScroll = activity.recordingPaused;
ChatAdapter cAdapter = activity.messageAdapter;
// A null displayName leaves the adapter's ownerName as it is; only a real change rebinds every
// row.
if (displayName != null ? !displayName.equals(cAdapter.ownerName) : false) {
    cAdapter.ownerName = displayName;
    int count = cAdapter.getItemCount();
    cAdapter.notifyItemRangeChanged(0, count, null);
}
ChatAdapter cAdapter2 = activity.messageAdapter;
// avatars must not be null; equals compares map contents, so an equal new map leaves the adapter
// and its rows untouched.
if (!avatars.equals(cAdapter2.groupStats)) {
    cAdapter2.groupStats = avatars;
    int count = cAdapter2.getItemCount();
    cAdapter2.notifyItemRangeChanged(0, count, null);
}
activity.messageAdapter.numberLabels = titleMap;
boolean finalKeepScroll = keepScroll;
boolean finalAtBottom = atBottom;
// The captured flags go to submitMessages in a ChatScrollRunnable, together with the new items.
activity.messageAdapter.submitMessages(items, new ChatScrollRunnable(activity, finalKeepScroll, finalAtBottom));
    }
}
