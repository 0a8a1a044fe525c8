package app.session;

/** Where an in-person code exchange with a contact stands within the last 15 minutes. */
public final class SetupState {
    /** Our code went out. */
    public final boolean sentByUs;
    /** We hold their code. */
    public final boolean active;
    /** Their setup arrived, without a code from them. */
    public final boolean waiting;
    /** Their code is the kind shared through another app. */
    public final boolean shared;
    /** Both codes are known. */
    public final boolean complete;

    public SetupState(boolean sentByUs, boolean active, boolean waiting, boolean shared) {
        this.sentByUs = sentByUs;
        this.active = active;
        this.waiting = waiting;
        this.shared = shared;
        this.complete = sentByUs && active;
    }
}
