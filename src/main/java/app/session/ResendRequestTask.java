package app.session;

/**
 * After a message was kept for a newer version (kind 0 a whole message, 1 one item of it): the
 * screens refresh and the user hears of it like of any received message.
 */
public final class ResendRequestTask implements Runnable {
    public final SecureMessenger messenger;
    public final String number;
    public final int kind;

    public ResendRequestTask(SecureMessenger messenger, String number, int kind) {
        this.messenger = messenger;
        this.number = number;
        this.kind = kind;
    }

    @Override
    public void run() {
        this.messenger.context.extra.messageReceived(this.number, this.kind == 0
                ? "This message needs a newer version of Hibbem. It's kept here and appears after you update."
                : "Part of this message needs a newer version of Hibbem.");
    }
}
