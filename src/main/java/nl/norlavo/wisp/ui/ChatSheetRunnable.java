/*
 * Builds and shows the action sheet for one conversation: a header with the contact tile, name and
 * a detail line, followed by pin, mark-unread, mute, security, delete and block items. Each item
 * gets its own task object that carries the activity, the chat and a small action code, so the
 * behaviour lives in SmsStateTask, MuteBlockRunnable, MainThreadActionRunnable and
 * MainActivityTask. All values are captured in the constructor and read once in run.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import app.chat.ChatInfo;
import nl.norlavo.wisp.R;

public final class ChatSheetRunnable implements Runnable {

    public final MainActivity mainActivity;

    public final ChatInfo chat;

    public final boolean encrypted;

    public final Context context;

    public final String name;

    public final boolean blockable;

    public final boolean blocked;

    public ChatSheetRunnable(MainActivity mainActivity, String name, ChatInfo chat, boolean encrypted, Context context, boolean blockable, boolean blocked) {
        this.mainActivity = mainActivity;
        this.name = name;
        this.chat = chat;
        this.encrypted = encrypted;
        this.context = context;
        this.blockable = blockable;
        this.blocked = blocked;
    }

    @Override
    public final void run() {
        MainActivity a = mainActivity;
        // Showing a dialog for a destroyed activity fails, so run does nothing once the activity
        // is gone.
        if (a.isDestroyed()) {
            return;
        }
        ChatInfo chat = this.chat;
        String name = this.name;
        // When the display name equals the address there is no separate number to show, so phone
        // is null.
        String phone = name.equals(chat.address) ? null : chat.address;
        // Example with name Ann and address 555: encrypted gives the number-encrypted string with
        // 555, and plain gives just 555. When the name is 555 itself, encrypted gives the plain
        // encrypted string and plain gives null.
        String detail = phone == null ? (encrypted ? a.getString(R.string.chat_sheet_encrypted) : null) : (encrypted ? a.getString(R.string.chat_sheet_number_encrypted, phone) : phone);
        DialogBuilder builder = new DialogBuilder(a);
        // The container is passed for layout params but the view is not attached, so it can be
        // filled in before addView below.
        View header = a.getLayoutInflater().inflate(R.layout.item_attach, builder.container, false);
        builder.addIconTile(header, name, chat.address, 44);

        TextView nameView = header.findViewById(R.id.title);
        nameView.setText(name);
        nameView.setTextSize(18f);
        nameView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        nameView.setAccessibilityHeading(true);
        TextView phoneView = header.findViewById(R.id.cost);
        phoneView.setText(detail);
        // Hides the detail row when there is nothing to show, rather than leaving an empty line.
        phoneView.setVisibility(detail == null || detail.isEmpty() ? View.GONE : View.VISIBLE);
        header.setBackground(null);
        builder.container.addView(header);
        builder.addDivider();
        
        builder.addItem(R.drawable.ic_pin,
                a.getString(chat.pinned ? R.string.action_unpin : R.string.action_pin),
                a.getString(chat.pinned ? R.string.chat_sheet_unpin : R.string.chat_sheet_pin), 
                new SmsStateTask(a, this.context, chat, 0));
                
        // Mark unread is offered only when the chat has no unread messages.
        if (chat.unreadCount == 0) {
            builder.addItem(R.drawable.ic_mark_unread,
                    a.getString(R.string.action_mark_unread),
                    a.getString(R.string.chat_sheet_mark_unread), 
                    new SmsStateTask(a, this.context, chat, 1));
        }
        
        builder.addItem(R.drawable.ic_bell_off,
                a.getString(chat.muted ? R.string.action_unmute : R.string.action_mute),
                a.getString(chat.muted ? R.string.chat_sheet_unmute : R.string.chat_sheet_mute),
                new MuteBlockRunnable(a, chat, name, 0));
                
        builder.addItem(R.drawable.ic_lock,
                a.getString(R.string.action_security),
                encrypted ? a.getString(R.string.chat_sheet_security_encrypted)
                        : a.getString(R.string.chat_sheet_security_plain, name),
                new MainThreadActionRunnable(a, chat, 0));
                
        builder.addDivider();
        
        builder.addErrorItem(R.drawable.ic_delete,
                a.getString(R.string.action_delete),
                a.getString(R.string.chat_sheet_delete),
                new MainThreadActionRunnable(a, chat, 1));
                
        // Non-blockable chats get neither item; blocked chats get a normal unblock item, and
        // others get a block item styled through addErrorItem.
        if (blockable && this.blocked) {
            builder.addItem(R.drawable.ic_block,
                    a.getString(R.string.action_unblock),
                    a.getString(R.string.chat_sheet_unblock), 
                    new MainActivityTask(a, this.context, chat, name, 1));
        } else if (blockable) {
            builder.addErrorItem(R.drawable.ic_block,
                    a.getString(R.string.action_block),
                    a.getString(R.string.chat_sheet_block), 
                    new MuteBlockRunnable(a, chat, name, 1));
        }
        builder.show();
    }
}
