package app.nfc;

public final class NfcException extends Exception {
        /**
         * Tells the caller whether the failed operation may be attempted again.
         */
        public final boolean retryable;
        public NfcException(String s, boolean retryable) {
            super(s);
            this.retryable = retryable;
            }
}
