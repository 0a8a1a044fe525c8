package nl.norlavo.wisp.ui;

/**
 * The pure decision of {@link AppLock}, separated from its Android state so
 * that it can be tested and read in a single place.
 */
final class AppLockPolicy {

    /** Background time after which an unlocked app locks again. */
    static final long GRACE_MS = 30_000L;

    private AppLockPolicy() {
    }

    static boolean shouldLock(boolean enabled, boolean unlocked, long backgroundSince, long now) {
        if (!enabled) {
            return false;
        }
        if (!unlocked) {
            return true;
        }
        // 0 means no background period since unlocking. For example, stopping at 100_000 locks at
        // 130_001 but not at 130_000. A now earlier than backgroundSince also locks.
        return backgroundSince > 0L && (now < backgroundSince || now - backgroundSince > GRACE_MS);
    }
}
