package session;

/** What the primary button of the setup-request banner offers: Accept, or set up another way. */
public final class BannerState {
    /** SMS setup is on, so the request can be accepted by SMS. */
    public boolean canAccept;
}
