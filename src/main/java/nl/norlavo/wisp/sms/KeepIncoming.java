package nl.norlavo.wisp.sms;

/**
 * Runs the processing of an incoming message. A failure is logged; if the message had not been
 * stored yet, the fallback runs so it is still kept.
 */
final class KeepIncoming {

    private KeepIncoming() {}

    static void process(Work work, Runnable ifNotYetStored, Log log) {
        // An array because the lambda given to work cannot assign a local. Once work reports the
        // message stored, a later failure no longer runs the fallback.
        boolean[] stored = {false};
        try {
            work.run(() -> stored[0] = true);
        } catch (Exception e) {
            log.error("Failed to process incoming SMS", e);
            if (!stored[0]) {
                // Nothing was kept yet: fall back, and log if that fails too.
                try {
                    ifNotYetStored.run();
                } catch (Exception inner) {
                    log.error("Could not store the incoming SMS at all", inner);
                }
            }
        }
    }

    interface Work {
        void run(Runnable stored) throws Exception;
    }

    interface Log {
        void error(String message, Throwable error);
    }
}
