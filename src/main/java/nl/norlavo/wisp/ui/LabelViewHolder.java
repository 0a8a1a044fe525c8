package nl.norlavo.wisp.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import nl.norlavo.wisp.R;

/** Holds a row that shows a single label. */
public final class LabelViewHolder extends ViewHolder {
    /**
     * Bound to the view with id label in the row layout.
     */
    public final TextView label;

    public LabelViewHolder(View view) {
        super(view);
        label = view.findViewById(R.id.label);
    }
}
