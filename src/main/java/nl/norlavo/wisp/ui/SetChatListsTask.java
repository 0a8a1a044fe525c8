/*
 * Hands two lists to NewChatActivity and refreshes its search results. Both kinds do the same: the
 * first list becomes recentChats, the second becomes contacts, then onSearchChanged runs.
 */
package nl.norlavo.wisp.ui;

import java.util.ArrayList;

public final class SetChatListsTask implements Runnable {
    public final int kind;
    public final ArrayList contacts;
    public final NewChatActivity activity;
    public final ArrayList messages;

    /**
     * Arguments come as first list, second list, then kind; the lists are stored by reference and
     * not copied.
     */
    public SetChatListsTask(NewChatActivity newChatActivity, ArrayList arrayList, ArrayList arrayList2, int i) {
        this.kind = i;
        this.activity = newChatActivity;
        this.contacts = arrayList;
        this.messages = arrayList2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        NewChatActivity newChatActivity = this.activity;
        ArrayList arrayList = this.contacts;
        ArrayList arrayList2 = this.messages;
        switch (i) {
            case 0:
                // Both lists are set before the refresh, so the refresh never sees a new contacts
                // list with old messages.
                newChatActivity.recentChats = arrayList;
                newChatActivity.contacts = arrayList2;
                newChatActivity.onSearchChanged();
                return;
            default:
                newChatActivity.recentChats = arrayList;
                newChatActivity.contacts = arrayList2;
                newChatActivity.onSearchChanged();
                return;
        }
    }
}
