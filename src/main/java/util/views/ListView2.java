package util.views;

/**
 * A list that reads through to another list.
 *
 * @param <E> the type of elements
 */
public final class ListView2<E> extends IndexedList<E> {

    public final GameActionListener<E> list;
    
    /**
     * Reads and size go straight to the given list, so later changes to it show here.
     */
    public ListView2(GameActionListener<E> list) {
        super();
        this.list = list;
    }

    @Override
    public final E get(int index) {
        return list.get(index);
    }
    @Override
    public final GameState<E> backingCollection() {
        return list;
    }
    @Override
    public final int size() {
        return list.size();
    }
}
