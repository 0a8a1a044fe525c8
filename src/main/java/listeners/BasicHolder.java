package listeners;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A row holder that keeps only its view; the adapter finds the row's parts when it binds. */
public final class BasicHolder extends RecyclerView.ViewHolder {
    public BasicHolder(View view) {
        super(view);
    }
}
