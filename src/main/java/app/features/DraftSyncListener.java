package app.features;

import android.content.Context;

import app.session.MessageMatcher;

import java.util.List;

public final class DraftSyncListener implements MessageMatcher {
        public final Context context;

        public DraftSyncListener(Context context) {
            this.context = context;
            }

        @Override public final boolean isValid(String key) {
            return false;
            }

        /**
         * The long argument is used as the thread id. Each body must be a String and is saved as a
         * held message. Always returns false, like isValid.
         */
        @Override public final boolean checkBundle(String threadIdStr, long ts, List bodies) {
            long threadId = ts;
            Context context = this.context;

            List list = bodies;
            for (Object next : list) {
                SmsRepository.saveHeldMessage(threadId, context, threadIdStr, (String) next);
              }
            return false;
            }
}
