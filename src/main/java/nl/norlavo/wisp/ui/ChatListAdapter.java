/*
 * Backs two lists with one adapter, switching on the mode fixed by the constructor. Mode 0, built
 * from a ListActivity, shows checklist rows from ListItem2 items with a check box, strike-through
 * when done, an attribution subtitle and a drag handle. Mode 1, built from a NewChatActivity,
 * shows ContactRow items as section headers or person rows, including a row for texting a number.
 * getItemViewType, onCreateViewHolder and onBindViewHolder must agree on the header/person split
 * by kind.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import listeners.BasicHolder;
import app.listeners.ClickDispatcher;
import app.list.codec.ListItem2;
import app.messaging.NotificationHelper;
import nl.norlavo.wisp.R;
import androidx.recyclerview.widget.RecyclerView.Adapter;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;
import androidx.core.content.ContextCompat;
import app.util.MathUtil;

public final class ChatListAdapter extends Adapter {
    public final int mode;
    public final BaseWispActivity activity;
    /**
     * Holds ListItem2 objects in mode 0 and ContactRow objects in mode 1; binding casts without
     * checks, so an item of the other type fails with a ClassCastException.
     */
    public ArrayList items;
    public ChatListAdapter(NewChatActivity activity) {
        this.items = new ArrayList();
        this.mode = 1;
        this.activity = activity;
    }

    public ChatListAdapter(ListActivity activity) {
        this.items = new ArrayList();
        this.mode = 0;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        switch (mode) {
            case 0:
                return items.size();
            default:
                return items.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // In mode 1, kinds 0 and 1 are headers (type 0) and every other kind is a person row (type
        // 1).
        switch (mode) {
            case 0:
                return super.getItemViewType(position);
            default:
                ContactRow row = (ContactRow) items.get(position);
                int kind = row.kind;
                return kind == 0 || kind == 1 ? 0 : 1;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        switch (mode) {
            case 0:
                return new ContactViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_row, parent, false));
            default:
                // The header layout's root is cast straight to TextView in onBindViewHolder.
                View view = LayoutInflater.from(parent.getContext()).inflate(type == 0 ? R.layout.item_new_chat_header : R.layout.item_new_chat_person, parent, false);
                return new BasicHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holderBase, int position) {
        switch (mode) {
            case 0: {
                ContactViewHolder holder = (ContactViewHolder) holderBase;
                ListItem2 item = (ListItem2) items.get(position);
                holder.check.setChecked(item.checked);
                holder.name.setText(item.name);
                boolean done = item.checked;
                boolean unsent = item.pending;
                ListActivity activity = (ListActivity) this.activity;
                // Color, strike flag, subtitle and handle are set in both states because holders
                // are recycled and would otherwise keep a previous row's look.
                holder.name.setTextColor(activity.getColor(done ? R.color.muted : R.color.on_bg));
                int paintFlags = holder.name.getPaintFlags();
                // Sets or clears only the strike-through bit, leaving the other paint flags as
                // they are.
                holder.name.setPaintFlags(done ? (paintFlags | Paint.STRIKE_THRU_TEXT_FLAG) : (paintFlags & ~Paint.STRIKE_THRU_TEXT_FLAG));
                String doneBy = null;
                // The unsent label takes precedence; the done-by line appears only for checked
                // items with a non-negative checkedBy.
                if (unsent) {
                    doneBy = activity.getString(R.string.list_row_unsent);
                } else if (done && item.checkedBy >= 0) {
                    // A checker equal to the owner id is shown as "you"; any other checker is
                    // shown with the list's name.
                    String who = item.checkedBy == activity.listModel.ownerId ? activity.getString(R.string.list_you) : activity.listName;
                    doneBy = activity.getString(R.string.list_row_done_by, who);
                }
                holder.sub.setText(doneBy);
                holder.sub.setVisibility(doneBy == null ? View.GONE : View.VISIBLE);
                holder.unsent.setVisibility(unsent ? View.VISIBLE : View.GONE);
                String state = activity.getString(done ? R.string.list_cd_done : R.string.list_cd_open);
                // Joins name, state and subtitle with commas so a screen reader announces the
                // whole row at once.
                holder.itemView.setContentDescription(item.name + ", " + state + (doneBy != null ? ", " + doneBy : ""));
                holder.itemView.setOnClickListener(new ClickDispatcher(this, 11, item));
                holder.handle.setVisibility(done ? View.GONE : View.VISIBLE);
                // Done rows get no handle, and the listener is cleared so a recycled holder cannot
                // start a drag.
                holder.handle.setOnTouchListener(done ? null : new DragStartTouchListener(this, holder));
                break;
            }
            default: {
                NewChatActivity activity = (NewChatActivity) this.activity;
                ContactRow row = (ContactRow) items.get(position);
                View view = holderBase.itemView;

                int kind = row.kind;
                // Kind 0 is the recent header and kind 1 the contacts header; nothing else is
                // bound for them.
                if (kind == 0 || kind == 1) {
                    ((TextView) view).setText(kind == 0 ? R.string.new_chat_recent : R.string.new_chat_contacts);
                    break;
                } else {
                    TextView avatar = (TextView) view.findViewById(R.id.avatar);
                    TextView nameView = (TextView) view.findViewById(R.id.name);
                    TextView detailView = (TextView) view.findViewById(R.id.detail);
                    View encryptedChip = view.findViewById(R.id.chip);

                    String label;
                    String detail;
                    boolean encrypted;
                    boolean interactive;
                    String address = row.text;
                    boolean hasMatch;

                    // Builds a fresh accent circle with a plus sign in place of a contact avatar.
                    if (kind == 3) {
                        // Row for texting a number that is not a contact
                        GradientDrawable circleFill = new GradientDrawable();
                        circleFill.setShape(GradientDrawable.OVAL);
                        circleFill.setColor(ContextCompat.getColor(view.getContext(), R.color.accent));
                        avatar.setBackground(circleFill);
                        avatar.setText("+");
                        avatar.setTextColor(ContextCompat.getColor(view.getContext(), R.color.on_accent));

                        // formatNumber can return null when it cannot format; the raw address is
                        // used then.
                        String formatted = PhoneNumberUtils.formatNumber(address, Locale.getDefault().getCountry());
                        if (formatted == null) formatted = address;
                        nameView.setText(activity.getString(R.string.new_chat_text_number, formatted));

                        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE);
                        boolean shortCode;
                        // With blocking on, an address counts as a short code if it is null,
                        // contains any letter, or has fewer than 8 digits; e.g. "12345" has 5
                        // digits and is blocked, while "+31 6 1234 5678" has 11 and is not.
                        // Blocked rows are dimmed and marked non-interactive, but the click
                        // listener is still attached.
                        if (prefs.getBoolean("block_short_codes", false)) {
                            shortCode = address == null || address.matches(".*[A-Za-z].*") || address.replaceAll("[^0-9]", "").length() < 8;
                        } else {
                            shortCode = false;
                        }
                        interactive = !shortCode;
                        detailView.setText(shortCode ? R.string.new_chat_short_code : R.string.new_chat_not_in_contacts);
                        encryptedChip.setVisibility(View.GONE);
                        encrypted = false;
                    } else {
                        // Any kind other than 0, 1 and 3 is treated as a contact row backed by
                        // row.item.
                        ChatItem item = row.item;
                        label = item.name;
                        detail = item.name;
                        address = item.address;
                        ChatItem item2 = row.item;
                        NotificationHelper.setAvatar(avatar, label, address);
                        avatar.setTextColor(-1);
                        nameView.setText(label);

                        String country = Locale.getDefault().getCountry();
                        String formatted = PhoneNumberUtils.formatNumber(address, country);
                        if (formatted == null) formatted = address;
                        // If the contact's name is just its number, raw or formatted, the detail
                        // line is hidden; otherwise it shows the formatted number, followed by " ·
                        // " and detail when detail is not empty.
                        hasMatch = label.equals(address) || label.equals(formatted);
                        if (!hasMatch) {
                            detail = detail.isEmpty() ? formatted : MathUtil.concat(formatted, " · ", detail);
                        } else {
                            detail = "";
                        }
                        detailView.setText(detail);
                        detailView.setVisibility(hasMatch ? View.GONE : View.VISIBLE);
                        // The chip needs both the row's showChip flag and an encrypted item, while
                        // the lock badge below depends only on encryption.
                        boolean showEncrypted = row.showChip && item2.encrypted;
                        encryptedChip.setVisibility(showEncrypted ? View.VISIBLE : View.GONE);
                        interactive = true;
                        encrypted = item2.encrypted;
                    }
                    // Forces the detail visible for kind 3, since a recycled holder may come from
                    // a contact row that hid it.
                    if (kind == 3) detailView.setVisibility(View.VISIBLE);

                    Drawable lockBadge = encrypted ? ContextCompat.getDrawable(view.getContext(), R.drawable.ic_lock_small) : null;
                    if (lockBadge != null) lockBadge.setTint(ContextCompat.getColor(view.getContext(), R.color.seal));
                    nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, lockBadge, null);
                    // A null description lets accessibility fall back to the visible text when the
                    // row is not encrypted.
                    nameView.setContentDescription(encrypted ? nameView.getText() + ", " + activity.getString(R.string.new_chat_encrypted) : null);
                    // Alpha 0.5 marks blocked short-code rows.
                    view.setAlpha(interactive ? 1.0F : 0.5F);
                    view.setOnClickListener(new ClickDispatcher(this, 18, row));
                }
            }
        }
    }
}
