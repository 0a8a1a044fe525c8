package app.session;

/** A message kept for a newer version that this version can show now: its text goes on the row. */
public final class KeptMessageTask implements Task {
    public final SecureMessenger messenger;
    public final long smsId;
    public final String text;

    public KeptMessageTask(SecureMessenger messenger, long smsId, String text) {
        this.messenger = messenger;
        this.smsId = smsId;
        this.text = text;
    }

    @Override
    public Object run() {
        this.messenger.store.setNote(this.smsId, this.text);
        this.messenger.store.forgetKept(this.smsId);
        return null;
    }
}
