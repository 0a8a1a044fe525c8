package nl.norlavo.wisp.ui;

/**
 * What a screen does after every change of its sound pill (the host of its SoundPillController):
 * kind 6 redraws the shared list screen, kind 11 marks the chat whose sound link is on, so that a
 * drawing, list, game or song opened from it uses that link.
 */
public final class ActivityCallback implements Runnable {
    public final int kind;
    public final Object host;

    public ActivityCallback(int kind, Object host) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void run() {
        if (kind == 6) {
            ListActivity list = (ListActivity) host;
            if (list.listModel != null) list.refreshViews();
            return;
        }
        ThreadActivity chat = (ThreadActivity) host;
        if (chat.chatSession.state.active) {
            PhoneGameHelper.openChatAddress = chat.address;
        } else if (chat.address.equals(PhoneGameHelper.openChatAddress)) {
            PhoneGameHelper.openChatAddress = null;
        }
    }
}
