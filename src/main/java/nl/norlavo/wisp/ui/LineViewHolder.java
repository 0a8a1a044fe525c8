/*
 * Holds one list row and looks up its TextView with id line once, in the constructor, so binding
 * does not search the view again.
 */
package nl.norlavo.wisp.ui;

import android.view.View;
import android.widget.TextView;

import nl.norlavo.wisp.R;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

public final class LineViewHolder extends ViewHolder {
    public final TextView textView;
    public LineViewHolder(View view) {
        super(view);
        this.textView = (TextView) view.findViewById(R.id.line);
    }
}
