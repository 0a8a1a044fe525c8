package nl.norlavo.wisp.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;

import nl.norlavo.wisp.R;

/** A row of the shared list screen (item_list_row): tick, text, who ticked it, unsent mark, drag handle. */
public final class ContactViewHolder extends RecyclerView.ViewHolder {
    public final MaterialCheckBox check;
    public final TextView name;
    public final TextView sub;
    public final ImageView unsent;
    public final ImageView handle;

    public ContactViewHolder(View view) {
        super(view);
        check = view.findViewById(R.id.check);
        name = view.findViewById(R.id.name);
        sub = view.findViewById(R.id.sub);
        unsent = view.findViewById(R.id.unsent);
        handle = view.findViewById(R.id.handle);
    }
}
