package nl.norlavo.wisp.ui;

/**
 * When a requested phrase may be shown, counted from asking for it in this boot of the phone.
 *
 * <p>After a reboot the wait starts over.</p>
 */
final class PhraseDelay {

    /** The pending request, as stored: ask time in elapsed time, and the boot it was made in. */
    static final class Request {
        /**
         * Elapsed milliseconds since boot. They only mean something together with boot, the boot
         * they were taken in.
         */
        final long elapsed;
        final int boot;

        Request(long elapsed, int boot) {
            this.elapsed = elapsed;
            this.boot = boot;
        }
    }

    enum State { NONE, WAITING, READY }

    /** How long it waits. */
    static final long WAIT_MS = 24 * 60 * 60 * 1000;

    /** How long after the wait a requested phrase can be shown. */
    static final long SHOWABLE_MS = 24 * 60 * 60 * 1000;

    private PhraseDelay() {}

    /** The request after a possible reboot has happened: a new boot starts the wait over. */
    static Request current(Request request, long nowElapsed, int boot) {
        if (request == null) {
            return null;
        }
        // Elapsed time below the stored stamp can't happen within one boot, so it is handled like
        // a reboot.
        if (request.boot != boot || nowElapsed < request.elapsed) {
            // Rebooted since asking (or the elapsed time went back): begin the wait again, right
            // now.
            return new Request(nowElapsed, boot);
        }
        return request;
    }

    static State state(Request request, long nowElapsed) {
        if (request == null) {
            return State.NONE;
        }
        // Example: asked at 1,000 and now at 86,401,000 gives 86,400,000 waited, which is READY.
        // It stays READY until 172,801,000, then becomes NONE.
        long waited = nowElapsed - request.elapsed;
        if (waited < WAIT_MS) {
            return State.WAITING;
        }
        if (waited < WAIT_MS + SHOWABLE_MS) {
            return State.READY;
        }
        return State.NONE;
    }

    /** How much of the wait is left. */
    static long remaining(Request request, long nowElapsed) {
        // This is 0 once the wait is over. The request must not be null.
        return Math.max(0, WAIT_MS - (nowElapsed - request.elapsed));
    }

    /** How much longer a ready phrase can still be shown. */
    static long showableFor(Request request, long nowElapsed) {
        return Math.max(0, WAIT_MS + SHOWABLE_MS - (nowElapsed - request.elapsed));
    }
}
