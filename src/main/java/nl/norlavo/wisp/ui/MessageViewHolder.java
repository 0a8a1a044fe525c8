/*
 * Holds the bubble, meta and reactions text views of one message row, looked up once when the
 * row's view is made so binding need not search the layout again.
 */
package nl.norlavo.wisp.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import nl.norlavo.wisp.R;

/** A message bubble row of the chat (item_message_in / item_message_out). */
public final class MessageViewHolder extends RecyclerView.ViewHolder {
    public final TextView bubble;
    public final TextView meta;
    public final TextView reactions;

    public MessageViewHolder(View view) {
        super(view);
        bubble = view.findViewById(R.id.bubble);
        meta = view.findViewById(R.id.meta);
        reactions = view.findViewById(R.id.reactions);
    }
}
