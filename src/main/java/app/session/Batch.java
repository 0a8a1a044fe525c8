package app.session;

import java.util.List;

/** The items of a batch message; unsupported when one of them needs a newer version to read. */
public final class Batch {
    public final List items;
    public final boolean unsupported;

    public Batch(List items, boolean unsupported) {
        this.items = items;
        this.unsupported = unsupported;
    }
}
