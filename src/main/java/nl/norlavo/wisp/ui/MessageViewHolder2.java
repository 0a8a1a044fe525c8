package nl.norlavo.wisp.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import nl.norlavo.wisp.R;

/** The card of a received secret (item_secret): opened once with the view-once button. */
public final class MessageViewHolder2 extends RecyclerView.ViewHolder {
    public final View card;
    public final View viewOnce;
    public final TextView title;
    public final TextView meta;

    public MessageViewHolder2(View view) {
        super(view);
        card = view.findViewById(R.id.card);
        viewOnce = view.findViewById(R.id.view_once);
        title = view.findViewById(R.id.title);
        meta = view.findViewById(R.id.meta);
    }
}
