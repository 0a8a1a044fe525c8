// Stand-in for androidx.core.app.RemoteInput (androidx.core, served only as an AAR): a text field
// of a notification action; the typed reply comes back in the intent, read with
// getResultsFromIntent.
package androidx.core.app;

import android.content.Intent;
import android.os.Bundle;

public final class RemoteInput {
    private final String resultKey;
    private final CharSequence label;

    RemoteInput(String resultKey, CharSequence label) {
        this.resultKey = resultKey;
        this.label = label;
    }

    android.app.RemoteInput toAndroid() {
        return new android.app.RemoteInput.Builder(resultKey).setLabel(label).build();
    }

    public static Bundle getResultsFromIntent(Intent intent) {
        return android.app.RemoteInput.getResultsFromIntent(intent);
    }

    public static final class Builder {
        private final String resultKey;
        private CharSequence label;

        public Builder(String resultKey) {
            if (resultKey == null) throw new IllegalArgumentException("Result key can't be null");
            this.resultKey = resultKey;
        }

        public Builder setLabel(CharSequence label) {
            this.label = label;
            return this;
        }

        public RemoteInput build() {
            return new RemoteInput(resultKey, label);
        }
    }
}
