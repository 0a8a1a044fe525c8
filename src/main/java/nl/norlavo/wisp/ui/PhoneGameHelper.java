package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import app.chat.ChatMessage;
import app.contact.ContactEntry;
import app.session.LabelSecret;
import app.session.Reactions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.engine.ExchangeException;

/**
 * Static helpers that the screens share: the phrase-request clock, error texts of an exchange,
 * contact cards, and the menus and pickers shown for a message.
 */
public final class PhoneGameHelper {

    /** Address of the conversation shown on screen now, or null; notifications check it. */
    public static volatile String openChatAddress;

    private PhoneGameHelper() {
    }

    /** The last seven digits of a number, which tell numbers written in different forms apart. */
    public static String last7Digits(String number) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        return digits.length() <= 7 ? digits.toString() : digits.substring(digits.length() - 7);
    }

    /**
     * The state of a phrase request asked at {@code stamp.time} (elapsedRealtime) seen at
     * {@code now}: 1 none (no request, or shown too late), 2 waiting (first 24 hours), 3 ready
     * (the 24 hours after that).
     */
    public static int ageBucket(TimedId stamp, long now) {
        if (stamp == null) {
            return 1;
        }
        long waited = now - stamp.time;
        if (waited < 86400000L) {
            return 2;
        }
        return waited < 172800000L ? 3 : 1;
    }

    /** The text of a refused exchange: codes 1..13 follow ExchangeException.Reason in order. */
    public static int errorMessageRes(int code) {
        return ExchangeErrors.message(ExchangeException.Reason.values()[code - 1]);
    }

    public static int messageFor(int code) {
        return errorMessageRes(code);
    }

    /** Adds a contact's number unless the same number (ignoring its layout) is already listed. */
    public static void addPhoneIfNew(List phones, String number, int type, String label) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        String digits = number.replaceAll("[^0-9+]", "");
        for (Object o : phones) {
            if (((ContactEntry) o).number.replaceAll("[^0-9+]", "").equals(digits)) {
                return;
            }
        }
        // A custom type carries its own label; the others get the system's name of the type.
        String typeLabel = type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM
                ? label : null;
        phones.add(new ContactEntry(number, typeLabel));
    }

    /** The contact's entries whose box is checked, in list order. */
    public static ArrayList<ContactEntry> selectedContacts(StringListKey contact, boolean[] checked) {
        ArrayList<ContactEntry> selected = new ArrayList<>();
        for (int i = 0; i < contact.items.size() && i < checked.length; i++) {
            if (checked[i]) {
                selected.add((ContactEntry) contact.items.get(i));
            }
        }
        return selected;
    }

    /** Opens the system's "add contact" screen filled with a received contact card. */
    public static Intent buildContactIntent(app.attachment.Sketch contact) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, contact.title);
        List numbers = contact.entries;
        String[] numberKeys = {ContactsContract.Intents.Insert.PHONE,
                ContactsContract.Intents.Insert.SECONDARY_PHONE,
                ContactsContract.Intents.Insert.TERTIARY_PHONE};
        for (int i = 0; i < numbers.size() && i < numberKeys.length; i++) {
            intent.putExtra(numberKeys[i], ((ContactEntry) numbers.get(i)).number);
        }
        return intent;
    }

    /** Puts a message's text on the clipboard. */
    public static void copyMessage(Activity activity, ChatMessage message) {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, message.text));
        Toast.makeText(activity, R.string.action_copy, Toast.LENGTH_SHORT).show();
    }

    /** Asks before deleting a message on this phone only; the delete runs on the executor. */
    public static void confirmDeleteMessage(Activity activity, Executor executor, ChatMessage message) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(R.string.action_delete_for_me);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.action_delete, new DialogClickListener(activity, executor, message));
        builder.show();
    }

    /** A list of all reactions; the chosen one goes to {@code onPicked}. */
    public static void showEmojiPicker(Activity activity, Consumer onPicked) {
        List<String> emojis = Reactions.EMOJIS;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setItems(emojis.toArray(new CharSequence[0]),
                (dialog, which) -> onPicked.accept(emojis.get(which)));
        builder.show();
    }

    /** A small menu at {@code anchor}: the title, then one entry per option. */
    public static void showOptions(View anchor, String title, List options) {
        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        menu.getMenu().add(Menu.NONE, -1, Menu.NONE, title).setEnabled(false);
        for (int i = 0; i < options.size(); i++) {
            menu.getMenu().add(Menu.NONE, i, Menu.NONE, ((PendingAction) options.get(i)).name);
        }
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() >= 0) {
                ((PendingAction) options.get(item.getItemId())).callback.run();
            }
            return true;
        });
        menu.show();
    }

    public static void showActionPopup(View anchor, String title, List options) {
        showOptions(anchor, title, options);
    }

    /**
     * The menu of a message: a row of quick reactions (the current one marked, "+" for more),
     * then the actions. Entries flagged true are drawn in the error colour.
     */
    public static void showMessageMenu(Activity activity, View anchor, List reactions,
            String current, Consumer onReaction, Runnable morePicker, List actions) {
        float density = activity.getResources().getDisplayMetrics().density;
        int pad = Math.round(12 * density);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(activity.getColor(R.color.surface));
        PopupWindow popup = new PopupWindow(column, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        if (!reactions.isEmpty()) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (Object r : reactions) {
                String emoji = (String) r;
                TextView view = new TextView(activity);
                view.setText(emoji);
                view.setTextSize(22);
                view.setPadding(pad, pad, pad, pad);
                if (emoji.equals(current)) {
                    view.setBackgroundColor(activity.getColor(R.color.bubble_in));
                }
                view.setOnClickListener(v -> {
                    popup.dismiss();
                    onReaction.accept(emoji);
                });
                row.addView(view);
            }
            TextView more = new TextView(activity);
            more.setText("+");
            more.setTextSize(22);
            more.setPadding(pad, pad, pad, pad);
            more.setOnClickListener(v -> {
                popup.dismiss();
                morePicker.run();
            });
            row.addView(more);
            column.addView(row);
        }
        for (Object o : actions) {
            ListEntry entry = (ListEntry) o;
            TextView view = new TextView(activity);
            view.setText(entry.label);
            view.setTextSize(16);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setPadding(pad * 2, pad, pad * 2, pad);
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(entry.id, 0, 0, 0);
            view.setCompoundDrawablePadding(pad);
            view.setTextColor(activity.getColor(entry.enabled ? R.color.error : R.color.on_bg));
            view.setOnClickListener(v -> {
                popup.dismiss();
                entry.action.run();
            });
            column.addView(view);
        }
        popup.setElevation(8 * density);
        popup.showAsDropDown(anchor);
    }

    /**
     * Opens a received secret once: it is wiped on a background thread (or, when more than seven
     * days old, marked as expired unopened) and then shown; done runs when the dialog closes.
     */
    public static void updateMessage(BaseWispActivity activity, Executor executor, ChatMessage message,
            LabelSecret secret, Runnable done) {
        boolean expired = System.currentTimeMillis() - message.time > 604800000L;
        executor.execute(new SecretExpiryRunnable(expired, secret, activity.getApplicationContext(),
                message, activity.mainHandler, activity, done));
    }

    public static void unlockThenRun(BaseWispActivity activity, Executor executor, ChatMessage message,
            LabelSecret secret, Runnable done) {
        updateMessage(activity, executor, message, secret, done);
    }

    public static void showReactionPicker(Activity activity, View anchor, List reactions,
            String current, Consumer onReaction, Runnable morePicker, List actions) {
        showMessageMenu(activity, anchor, reactions, current, onReaction, morePicker, actions);
    }

    // ── Games against the phone and alone ──────────────────────────────────

    /** Where the match with the phone is kept, and the strength last chosen. */
    private static final String GAME_PREFS = "wisp_phone_games";
    private static final String GAME_MATCH = "match";
    private static final String GAME_LEVEL = "level";

    /** The sound link a chat screen opens: the chat's own tone and texts. */
    public static final SoundPillConfig SOUND_REGISTRY = new SoundPillConfig(false, 77,
            R.string.sound_pill_looking, R.string.chat_sound_looking_here, R.string.chat_sound_linked);

    /** Whether this address is the chat open on screen now, whose sound link the game can share. */
    public static boolean isActiveContact(String address) {
        String open = openChatAddress;
        return address != null && address.equals(open);
    }

    /** The kept match with the phone, or null when there is none or it cannot be read. */
    public static app.game.Match loadSavedGame(Context context) {
        String kept = context.getSharedPreferences(GAME_PREFS, Context.MODE_PRIVATE).getString(GAME_MATCH, null);
        if (kept == null) return null;
        try {
            return app.game.Match.read(android.util.Base64.decode(kept, android.util.Base64.NO_WRAP),
                    new java.security.SecureRandom());
        } catch (java.io.IOException | RuntimeException unreadable) {
            android.util.Log.w("WispGames", "a kept phone game couldn't be read: " + unreadable.getClass().getSimpleName());
            return null;
        }
    }

    private static void keepGame(Context context, app.game.Match match) {
        byte[] bytes;
        synchronized (match) {
            bytes = match.toBytes();
        }
        context.getSharedPreferences(GAME_PREFS, Context.MODE_PRIVATE).edit()
                .putString(GAME_MATCH, android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)).commit();
    }

    /** Keeps the game screen's match with the phone for next time. */
    public static void saveGame(GameActivity activity) {
        app.game.Match match = activity.phoneGame;
        if (match != null) keepGame(activity, match);
    }

    /** Keeps a new match and opens it on the game screen. */
    public static void startGame(Activity activity, app.game.Match match) {
        keepGame(activity, match);
        activity.startActivity(new Intent(activity, GameActivity.class).putExtra("phone", true));
    }

    /**
     * A new game against the phone: the strength (kept for next time), then who starts; for games
     * with colours the buttons name the colour the player gets.
     */
    public static void showNewGameDialog(Activity activity, app.game.GameType type) {
        android.content.SharedPreferences prefs = activity.getSharedPreferences(GAME_PREFS, Context.MODE_PRIVATE);
        int[] level = {prefs.getInt(GAME_LEVEL, nl.norlavo.wisp.game.Strength.NORMAL.ordinal())};
        CharSequence[] levels = {activity.getString(R.string.phone_game_easy), activity.getString(R.string.phone_game_normal)};
        int youStart = !type.hasColours ? R.string.phone_game_you_start
                : type.whiteFirst ? R.string.game_new_white : R.string.game_new_black;
        int phoneStarts = !type.hasColours ? R.string.phone_game_phone_starts
                : type.whiteFirst ? R.string.game_new_black : R.string.game_new_white;
        new MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.phone_game_new, WispUtils.getGameTitle(activity, type)))
                .setSingleChoiceItems(levels, level[0], (dialog, which) -> {
                    level[0] = which;
                    prefs.edit().putInt(GAME_LEVEL, which).apply();
                })
                .setPositiveButton(youStart, new DialogChoiceListener(activity, type, level, 0))
                .setNegativeButton(phoneStarts, new DialogChoiceListener(activity, type, level, 1))
                .show();
    }

    /** A puzzle alone against the clock: pick its level, then it starts. */
    public static void showGameChooser(Activity activity, app.game.GameType type) {
        String[] levels = type.options.toArray(new String[0]);
        CharSequence[] labels = new CharSequence[levels.length];
        for (int i = 0; i < levels.length; i++) labels[i] = type.describeSize(levels[i]);
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.game_level_title)
                .setItems(labels, new DialogClickListener(activity, (Object) type, (Object) levels, 5))
                .show();
    }

    // ── Cards and modes in a chat ──────────────────────────────────────────

    /**
     * The menu of a received contact card: a chat with each of its numbers, or the card into the
     * contacts.
     */
    public static void showContactMenu(Activity activity, app.attachment.Sketch contact, String address) {
        ArrayList<ListEntry> entries = new ArrayList<>();
        ArrayList<CharSequence> labels = new ArrayList<>();
        for (Object o : contact.entries) {
            ContactEntry entry = (ContactEntry) o;
            entries.add(new ListEntry(R.drawable.ic_contact, entry.format(), false,
                    new androidx.activity.RunnableDispatcher(activity, 25, entry)));
        }
        entries.add(new ListEntry(R.drawable.ic_contact, activity.getString(R.string.add_to_contacts), false,
                new androidx.activity.RunnableDispatcher(activity, 24, contact)));
        for (ListEntry entry : entries) {
            labels.add(entry.label);
        }
        new MaterialAlertDialogBuilder(activity)
                .setTitle(contact.title)
                .setItems(labels.toArray(new CharSequence[0]), new ListItemClickListener(0, entries))
                .show();
    }

    /** A received drawing, shown large with its caption. */
    public static void showDrawingDialog(Activity activity, app.attachment.Sketch drawing) {
        int size = Math.round(300 * activity.getResources().getDisplayMetrics().density);
        android.widget.ImageView view = new android.widget.ImageView(activity);
        view.setImageDrawable(new PathProgressDrawable(activity, drawing, size));
        view.setContentDescription(activity.getString(R.string.cd_drawing, drawing.title));
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        if (!drawing.title.isEmpty()) {
            builder.setTitle(drawing.title);
        }
        builder.setView(view).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Disguising the texts to a contact for the next hour (DialogClickListener 0), or stopping it
     * when they are disguised already. onDone runs after the change.
     */
    public static void requestDisguise(Activity activity, String address, String name, Runnable onDone) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(R.string.disguise_link);
        builder.setMessage(activity.getString(R.string.disguise_banner_body, name));
        builder.setNegativeButton(android.R.string.cancel, null);
        if (app.messaging.NotificationHelper.isDisguised(activity, address)) {
            builder.setPositiveButton(R.string.disguise_stop, (dialog, which) -> {
                app.messaging.NotificationHelper.clearDisguiseUntil(activity, address);
                onDone.run();
            });
        } else {
            builder.setPositiveButton(android.R.string.ok, new DialogClickListener(activity, address, onDone, 0));
        }
        builder.show();
    }

    // ── SIM chooser ────────────────────────────────────────────────────────

    /**
     * The SIM chooser of a chat (mode 1), a combined chat (2) or the combine screen (3): with
     * numbers, which of the person's numbers to text (checking one checks its SIM), then which
     * SIM to send with when there are two or more, and whether the choice stays fixed. On OK the
     * listener gets the number (null without numbers), the subscription id (-1 without a SIM
     * choice) and the pin.
     */
    public static void showSimChoice(Activity activity, int mode, String name, app.chat.ChatSession session,
            app.chat.ChatLoadCallback numbers, boolean fixed, ChangeListener listener) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad / 2, pad, 0);
        android.widget.RadioGroup sims = new android.widget.RadioGroup(activity);
        for (int i = 0; i < session.simSlots.length; i++) {
            android.widget.RadioButton button = new android.widget.RadioButton(activity);
            button.setId(View.generateViewId());
            String label = activity.getString(R.string.sim_label, session.slots[i]);
            button.setText(TextUtils.isEmpty(session.names[i]) ? label : label + " \u00b7 " + session.names[i]);
            button.setTag(session.simSlots[i]);
            sims.addView(button);
            if (session.simSlots[i] == session.current) {
                sims.check(button.getId());
            }
        }
        android.widget.RadioGroup group = null;
        if (numbers != null) {
            group = new android.widget.RadioGroup(activity);
            group.setOnCheckedChangeListener(new CheckedChangeListener(numbers, sims, 0));
            String selected = numbers.selected != null ? numbers.selected : numbers.latest;
            for (int i = 0; i < numbers.numbers.size(); i++) {
                android.widget.RadioButton button = new android.widget.RadioButton(activity);
                button.setId(View.generateViewId());
                button.setText(activity.getString(R.string.number_label_to, numbers.labels.get(i)));
                button.setTag(numbers.numbers.get(i));
                group.addView(button);
                if (numbers.numbers.get(i).equals(selected)) {
                    group.check(button.getId());
                }
            }
            root.addView(group);
        }
        if (session.simSlots.length >= 2) {
            TextView header = new TextView(activity);
            header.setText(R.string.sim_choose_action);
            header.setPadding(0, pad / 2, 0, 0);
            root.addView(header);
            root.addView(sims);
        }
        android.widget.CheckBox pin = new android.widget.CheckBox(activity);
        pin.setText(R.string.action_pin);
        pin.setChecked(fixed);
        root.addView(pin);
        android.widget.RadioGroup numberGroup = group;
        new MaterialAlertDialogBuilder(activity)
                .setTitle(name)
                .setView(root)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    View number = numberGroup == null ? null
                            : numberGroup.findViewById(numberGroup.getCheckedRadioButtonId());
                    View sim = session.simSlots.length < 2 ? null : sims.findViewById(sims.getCheckedRadioButtonId());
                    // Without a number checked there is nothing to send to, and a chat's choice is
                    // its SIM.
                    if (numberGroup != null && number == null || mode == 1 && sim == null) {
                        return;
                    }
                    listener.onChanged(number == null ? null : (String) number.getTag(),
                            sim == null ? -1 : (Integer) sim.getTag(), pin.isChecked());
                })
                .show();
    }
}
