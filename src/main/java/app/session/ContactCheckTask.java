/*
 * Checks a request list that MessageStore keeps per number and, when the stored entry fits the
 * expected RetryState, writes back a copy with a new attempt value. Mode 0 reads list 1's latest
 * settled entry and also records a timer change; any other mode looks up list 0 by the expected
 * kind. run returns Boolean.TRUE when it wrote and Boolean.FALSE otherwise.
 */
package app.session;

import app.features.MessageStore;

import java.util.ArrayList;

/** Marks a matching stored retry entry as handled; the mode picks which list. */
public final class ContactCheckTask implements Task {
    /**
     * A value of 0 selects the list-1 branch; any other value selects the list-0 branch.
     */
    public final int mode;

    public final SecureMessenger messenger;
    public final String sessionId;
    public final RetryState expected;

    public ContactCheckTask(SecureMessenger messenger, String sessionId, RetryState state, int i) {
        this.mode = i;
        this.messenger = messenger;
        this.sessionId = sessionId;
        this.expected = state;
    }

    @Override
    public final Object run() {
        switch (this.mode) {
            case 0: {
                SecureMessenger messenger = this.messenger;
                MessageStore messageStore = messenger.store;
                String number = this.sessionId;
                RetryState result = SecureMessenger.latestSettled(messageStore.getRequests(number, 1));
                // Only the kind is compared; a match is saved with attempt 1, and its start is
                // passed to recordTimerChange.
                if (result != null && result.kind == this.expected.kind) {
                    messageStore.setRequest(number, 1, result.withAttempt(1));
                    messenger.recordTimerChange(result.start, number);
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }
            default: {
                MessageStore messageStore2 = this.messenger.store;
                String number2 = this.sessionId;
                ArrayList entries2 = messageStore2.getRequests(number2, 0);
                RetryState result2 = SecureMessenger.findEntryByTag(this.expected.kind, entries2);
                // Only an entry still at attempt 0 is moved to 2, so running again on the same
                // entry returns FALSE.
                if (result2 != null && result2.attempt == 0) {
                    messageStore2.setRequest(number2, 0, result2.withAttempt(2));
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }
        }
    }
}
