/*
 * Starts a new request record for `key` in slot 0. If a settled request exists, the latest one is
 * first rewritten with attempt 3; then a fresh `RetryState` is written with the given kind,
 * attempt 0, start `time` and end set to the current millis. Always returns TRUE.
 */
package app.session;

import app.features.MessageStore;

public final class StateWriteTask implements Task {
    public final int kind;
    public final long time;
    public final SecureMessenger owner;
    public final String key;

    public StateWriteTask(int kind, long time, SecureMessenger owner, String key) {
        this.kind = kind;
        this.time = time;
        this.owner = owner;
        this.key = key;
    }

    @Override
    public final Object run() {
        SecureMessenger secureMessenger = this.owner;
        MessageStore messageStore = secureMessenger.store;
        String str = this.key;
        RetryState r = SecureMessenger.latestSettled(messageStore.getRequests(str, 0));
        if (r != null) {
            messageStore.setRequest(str, 0, r.withAttempt(3));
        }
        messageStore.setRequest(str, 0, new RetryState(this.kind, 0, this.time, System.currentTimeMillis()));
        return Boolean.TRUE;
    }
}
