// Stand-in for androidx.recyclerview.widget.DiffUtil (androidx.recyclerview, served only as an
// AAR): finds the fewest removals and insertions that turn an old list into a new one (longest
// common run of "same" items), marks same items with changed contents, and tells an adapter.
package androidx.recyclerview.widget;

public class DiffUtil {
    private DiffUtil() {
    }

    /** Compares two lists by index. */
    public abstract static class Callback {
        public abstract int getOldListSize();

        public abstract int getNewListSize();

        public abstract boolean areItemsTheSame(int oldItemPosition, int newItemPosition);

        public abstract boolean areContentsTheSame(int oldItemPosition, int newItemPosition);

        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return null;
        }
    }

    /** Compares two items of a list. */
    public abstract static class ItemCallback<T> {
        public abstract boolean areItemsTheSame(T oldItem, T newItem);

        public abstract boolean areContentsTheSame(T oldItem, T newItem);

        public Object getChangePayload(T oldItem, T newItem) {
            return null;
        }
    }

    public static DiffResult calculateDiff(Callback callback) {
        int n = callback.getOldListSize();
        int m = callback.getNewListSize();
        // common[i][j]: length of the longest common run of same items of old[0, i) and new[0, j).
        int[][] common = new int[n + 1][m + 1];
        for (int i = 1; i <= n; i++) {
            for (int j = 1; j <= m; j++) {
                common[i][j] = callback.areItemsTheSame(i - 1, j - 1) ? common[i - 1][j - 1] + 1
                        : Math.max(common[i - 1][j], common[i][j - 1]);
            }
        }
        return new DiffResult(callback, common, n, m);
    }

    public static class DiffResult {
        private final Callback callback;
        private final int[][] common;
        private final int oldSize;
        private final int newSize;

        DiffResult(Callback callback, int[][] common, int oldSize, int newSize) {
            this.callback = callback;
            this.common = common;
            this.oldSize = oldSize;
            this.newSize = newSize;
        }

        public void dispatchUpdatesTo(RecyclerView.Adapter<?> adapter) {
            dispatchUpdatesTo(new ListUpdateCallback() {
                @Override
                public void onInserted(int position, int count) {
                    adapter.notifyItemRangeInserted(position, count);
                }

                @Override
                public void onRemoved(int position, int count) {
                    adapter.notifyItemRangeRemoved(position, count);
                }

                @Override
                public void onChanged(int position, int count, Object payload) {
                    adapter.notifyItemRangeChanged(position, count, payload);
                }
            });
        }

        /**
         * Walks both lists from their ends, so that each reported position is still right when
         * it is reported: everything before it is untouched old content.
         */
        public void dispatchUpdatesTo(ListUpdateCallback updates) {
            int i = oldSize;
            int j = newSize;
            while (i > 0 || j > 0) {
                if (i > 0 && j > 0 && callback.areItemsTheSame(i - 1, j - 1) && common[i][j] == common[i - 1][j - 1] + 1) {
                    if (!callback.areContentsTheSame(i - 1, j - 1)) {
                        updates.onChanged(i - 1, 1, callback.getChangePayload(i - 1, j - 1));
                    }
                    i--;
                    j--;
                } else if (i > 0 && (j == 0 || common[i - 1][j] >= common[i][j - 1])) {
                    updates.onRemoved(i - 1, 1);
                    i--;
                } else {
                    updates.onInserted(i, 1);
                    j--;
                }
            }
        }
    }
}
