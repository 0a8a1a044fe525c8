/*
 * Holds the views of one chat-list row, looked up by id once when the holder is built, so binding
 * a row later needs no more findViewById calls. A lookup that finds no view leaves its field null.
 * The casts expect the ids whose fields are typed TextView to name TextViews.
 */
package nl.norlavo.wisp.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import nl.norlavo.wisp.R;

public final class ChatListViewHolder extends RecyclerView.ViewHolder
{
    public final TextView avatar;
    public final View mutedIcon;
    public final TextView nameView;
    public final TextView numbersBadge;
    public final View pinnedIcon;
    public final TextView snippetView;
    public final TextView timeView;
    public final TextView unreadDot;

    public ChatListViewHolder(final View view) {
        super(view);
        this.numbersBadge = (TextView)view.findViewById(R.id.numbers_badge);
        this.pinnedIcon = view.findViewById(R.id.pinned);
        this.mutedIcon = view.findViewById(R.id.muted);
        this.avatar = (TextView)view.findViewById(R.id.avatar);
        this.nameView = (TextView)view.findViewById(R.id.name);
        this.timeView = (TextView)view.findViewById(R.id.time);
        this.snippetView = (TextView)view.findViewById(R.id.snippet);
        this.unreadDot = (TextView)view.findViewById(R.id.unread_dot);
    }
}
