package app.features;

import app.session.Task;

/**
 * Bundles the writes for one thread id into a single Task.
 */
public final class DraftWriteTask implements Task {
        public final long threadId;
        public final boolean hasText;
        public final MessageStore store;
        public final String text;
        public final int op;
        public final byte[] payload;
        public final boolean markRead;

        public DraftWriteTask(boolean hasText, MessageStore store, long threadId,
            String text, int op, byte[] payload, boolean markRead) {
          this.hasText = hasText;
          this.store = store;
          this.threadId = threadId;
          this.text = text;
          this.op = op;
          this.payload = payload;
          this.markRead = markRead;
          }

        /**
         * Order is fixed: text first, then data chosen by op (1 primary, 2 secondary, anything
         * else none), then the read mark. Always returns null.
         */
        @Override public final Object run() {
          boolean hb = hasText;

          MessageStore s = store;
          long tid = threadId;

          if (hb) s.setNote(tid, text);

          int o = op;
          byte[] p = payload;

          if (o == 1) s.setSealedPayload(tid, p);
          if (o == 2) s.setMarker(tid, p);
          if (markRead) s.setKeptBatch(tid, null);

          return null;
          }
}
