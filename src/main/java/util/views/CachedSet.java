package util.views;

/**
 * A set that builds its view on first request and keeps it.
 */
public abstract class CachedSet<E> extends AbstractHashSet<E> {
    public transient GameEvent<E> cached;
    @Override
    public final GameEvent<E> asView() {
        GameEvent<E> c = this.cached;
        if (c == null) {
            this.cached = c = this.createValue();
            return c;
        }
        return c;
    }
    public abstract GameEvent<E> createValue();
}
