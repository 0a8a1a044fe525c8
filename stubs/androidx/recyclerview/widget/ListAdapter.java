// Stand-in for androidx.recyclerview.widget.ListAdapter (androidx.recyclerview, served only as an
// AAR): an adapter over a list that is replaced whole with submitList; the change is worked out
// with DiffUtil and reported item by item, then the commit callback runs.
package androidx.recyclerview.widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final DiffUtil.ItemCallback<T> diffCallback;
    private List<T> current = Collections.emptyList();

    protected ListAdapter(DiffUtil.ItemCallback<T> diffCallback) {
        this.diffCallback = diffCallback;
    }

    public void submitList(List<T> list) {
        submitList(list, null);
    }

    public void submitList(List<T> list, Runnable commitCallback) {
        List<T> previous = current;
        if (list == previous) {
            if (commitCallback != null) commitCallback.run();
            return;
        }
        List<T> next = list == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(list));
        // The diff is worked out and applied at once on the calling thread, before submitList
        // returns, unlike the library, which computes it on a background thread and applies it
        // later on the main thread.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return previous.size();
            }

            @Override
            public int getNewListSize() {
                return next.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                T oldItem = previous.get(oldItemPosition);
                T newItem = next.get(newItemPosition);
                if (oldItem == null || newItem == null) return oldItem == newItem;
                return diffCallback.areItemsTheSame(oldItem, newItem);
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                T oldItem = previous.get(oldItemPosition);
                T newItem = next.get(newItemPosition);
                if (oldItem == null || newItem == null) return oldItem == newItem;
                return diffCallback.areContentsTheSame(oldItem, newItem);
            }

            @Override
            public Object getChangePayload(int oldItemPosition, int newItemPosition) {
                T oldItem = previous.get(oldItemPosition);
                T newItem = next.get(newItemPosition);
                return oldItem == null || newItem == null ? null : diffCallback.getChangePayload(oldItem, newItem);
            }
        });
        current = next;
        result.dispatchUpdatesTo(this);
        if (commitCallback != null) commitCallback.run();
    }

    public List<T> getCurrentList() {
        return current;
    }

    protected T getItem(int position) {
        return current.get(position);
    }

    @Override
    public int getItemCount() {
        return current.size();
    }
}
