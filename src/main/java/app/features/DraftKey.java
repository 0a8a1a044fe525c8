package app.features;

/**
 * Plain pair without equals or hashCode, so instances compare by identity.
 */
public final class DraftKey {
        public final long threadId;
        public final String address;

        public DraftKey(long threadId, String address) {
          this.threadId = threadId;
          this.address = address;
        }
}
