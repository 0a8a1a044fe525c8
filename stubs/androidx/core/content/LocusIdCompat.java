// Stand-in for androidx.core.content.LocusIdCompat (androidx.core, served only as an AAR): the id
// that ties a notification to a conversation shortcut.
package androidx.core.content;

import android.content.LocusId;
import android.text.TextUtils;

public final class LocusIdCompat {
    private final String id;

    public LocusIdCompat(String id) {
        if (TextUtils.isEmpty(id)) throw new IllegalArgumentException("id cannot be empty");
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public LocusId toLocusId() {
        return new LocusId(id);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocusIdCompat && id.equals(((LocusIdCompat) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
