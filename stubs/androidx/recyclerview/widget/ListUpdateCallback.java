// Stand-in for androidx.recyclerview.widget.ListUpdateCallback (androidx.recyclerview, served only
// as an AAR).
package androidx.recyclerview.widget;

public interface ListUpdateCallback {
    void onInserted(int position, int count);

    void onRemoved(int position, int count);

    void onChanged(int position, int count, Object payload);
}
