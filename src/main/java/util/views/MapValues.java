package util.views;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Spliterator;
import java.util.function.Consumer;

/**
 * This class contains the implementations of the methods
 * of the values map view.
 *
 * @param <K> the type of keys
 * @param <V> the type of values
 */
public final class MapValues<K,V> extends GameState<V> {
    public final Section<K,V> map;

    public MapValues(Section<K,V> map) {
        this.map = map;
    }

    /**
     * A null argument matches an entry that holds a null value; this
     * scans every entry until one value equals it.
     */
    @Override
    public final boolean contains(Object o) {
        var vi = map.entrySet().readOnlyIterator();
        while (vi.hasNext()) if (Objects.equals(o, ((Map.Entry<?, ?>) vi.next()).getValue())) return true;
        return false;
    }
    @Override
    public final ReadOnlyIterator readOnlyIterator() {
        return new RunnableDispatcher<>(this);
    }
    @Override
    public final void forEach(Consumer<? super V> action) {
        Objects.requireNonNull(action);
        var vi = new MatchVariant<K,V>(1, action);
        // The action sees one value per entry, in the map's own entry order.
        map.forEach(vi);
    }
    @Override
    public final Iterator<V> iterator() {
        return new RunnableDispatcher<>(this);
    }
    @Override
    public final int size() { return map.entries.size(); }
    @Override
    public final Spliterator<V> spliterator() {
        Spliterator<Map.Entry<K,V>> s = map.entrySet().spliterator();
        var v = new MapKeyFunction<K,V>(1);
        Objects.requireNonNull(s);
        return new DisguisedSms<>(s, v);
    }
}
