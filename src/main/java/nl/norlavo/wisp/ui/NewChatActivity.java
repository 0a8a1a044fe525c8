/*
 * Builds the screen for starting a conversation, or for sending shared content to one: a single
 * input field searches recent chats and phone contacts, and choosing a result opens its thread.
 * onCreate reads any shared text or photo from the launching intent, wires the listeners and picks
 * the keyboard from the contacts permission. onResume refreshes the permission card through
 * updateList and queues a background task on executor. onSearchChanged rebuilds all adapter rows
 * from recentChats and contacts, and openContact forwards the chosen address with the shared text
 * or photo and then finishes. The digitsMode and permanentlyDenied fields carry state between
 * these steps.
 */
package nl.norlavo.wisp.ui;

import app.messaging.NotificationHelper;
import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import nl.norlavo.wisp.R;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import app.session.SecureMessenger;
import app.features.SmsFacade;
import compat.IntentExtras;

public class NewChatActivity extends BaseWispActivity {

    public static final int REQUEST_CODE_UNUSED = 0;

    /**
     * Created with the activity as its field initializer; onSearchChanged swaps its whole items
     * list rather than editing rows.
     */
    public final ChatListAdapter adapter = new ChatListAdapter(this);
    public EditText inputField;
    public MaterialButton keyboardButton;
    public View contactsCard;
    public TextView contactsText;
    public MaterialButton contactsButton;

    public String sharedText;
    public Uri sharedPhoto;
    /**
     * True while the field uses the phone keypad; updateList forces it back to true whenever
     * READ_CONTACTS is missing.
     */
    public boolean digitsMode;
    /**
     * While true, updateList shows the denied text and the settings button instead of the allow
     * ones; onResume clears it once the permission is granted.
     */
    public boolean permanentlyDenied;
    /**
     * When the query is empty, only the first five of these are shown, in list order.
     */
    public ArrayList<ChatItem> recentChats = new ArrayList<>();
    public ArrayList<ChatItem> contacts = new ArrayList<>();

    /**
     * Registered as a field initializer, so the launcher exists before onCreate runs.
     */
    public final ActivityResultLauncher permissionLauncher =
            registerForResult(new MultiCallback(6, this), new ActivityResultContracts.RequestPermission());

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithInsets(R.layout.activity_new_chat);

        // Either extra marks the launch as a share, which switches the title to the share wording.
        sharedText = getIntent().getStringExtra("nl.norlavo.wisp.SHARED_TEXT");
        sharedPhoto = (Uri) IntentExtras.getUriExtra(getIntent(), "nl.norlavo.wisp.SHARED_PHOTO");
        if (sharedText != null || sharedPhoto != null) {
            ((TextView) findViewById(R.id.title)).setText(R.string.share_to);
        }

        inputField = findViewById(R.id.field);
        NotificationHelper.applyIncognitoKeyboard(new TextView[] {inputField});
        keyboardButton = findViewById(R.id.keyboard);
        contactsCard = findViewById(R.id.contacts_card);
        contactsText = findViewById(R.id.contacts_text);
        contactsButton = findViewById(R.id.contacts_button);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        inputField.addTextChangedListener(
                new TextChangeDispatcher(5, this));
        inputField.setOnEditorActionListener(
                new EditorActionListener(this, REQUEST_CODE_UNUSED));
        keyboardButton.setOnClickListener(
                new NewChatClickListener(this, REQUEST_CODE_UNUSED));
        // Uses the same listener class as the keyboard button, constructed with 1 rather than 0.
        contactsButton.setOnClickListener(
                new NewChatClickListener(this, 1));

        // Start on the keyboard matching what we can do.
        boolean haveContacts =
                checkSelfPermission(Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED;
        // Without READ_CONTACTS the field starts on the phone keypad; with it, it starts on
        // letters for name search.
        setDigitsMode(!haveContacts);
        inputField.requestFocus();

        // Only on a fresh launch (savedInstanceState is null), so the lookup does not run again
        // when the activity is recreated. Shared text accepted by SecureMessenger.hasRequestCode
        // gets the lookup with 0.
        if (sharedText != null && savedInstanceState == null
                && SecureMessenger.hasRequestCode(sharedText)) {
            // The root content is hidden before the lookup is queued and handed to the task, since
            // nothing else in this class makes it visible again.
            View content = findViewById(android.R.id.content);
            content.setVisibility(View.INVISIBLE);
            executor.execute(
                    new SharedContentLookup(
                            this,
                            getApplicationContext(),
                            sharedText,
                            content,
                            REQUEST_CODE_UNUSED));
        } else if (sharedText != null && savedInstanceState == null
                && !NotificationHelper.getSharedChats(this).isEmpty()) {
            View content = findViewById(android.R.id.content);
            content.setVisibility(View.INVISIBLE);
            // Same lookup, passed 1 instead of 0, for shared text without a request code when
            // shared chats exist.
            executor.execute(
                    new SharedContentLookup(
                            this,
                            getApplicationContext(),
                            sharedText,
                            content,
                            1));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // If the user granted the permission elsewhere, the denied state is dropped before
        // updateList redraws the card.
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            permanentlyDenied = false;
        }
        updateList();
        executor.execute(
                new UiTask(
                        this, getApplicationContext(), 16));
    }

    /**
     * Matches the card, keyboard toggle and hint to the current READ_CONTACTS state: the card is
     * shown only when the permission is denied, and the toggle only when it is granted.
     */
    public final void updateList() {
        boolean granted = checkSelfPermission(Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED;
        contactsCard.setVisibility(granted ? View.GONE : View.VISIBLE);
        contactsText.setText(
                permanentlyDenied
                        ? R.string.new_chat_denied_body
                        : R.string.new_chat_allow_body);
        contactsButton.setText(
                permanentlyDenied
                        ? R.string.new_chat_open_settings
                        : R.string.new_chat_allow);
        keyboardButton.setVisibility(granted ? View.VISIBLE : View.GONE);
        inputField.setHint(granted ? R.string.new_chat_hint_search : R.string.new_chat_hint);
        // With the toggle hidden the user could not leave letter mode, so the field is forced onto
        // the phone keypad; the digitsMode check skips an IME restart when it is already there.
        if (!granted && !digitsMode) setDigitsMode(true);
    }

    public final void setDigitsMode(boolean digits) {
        digitsMode = digits;
        // Saved because changing the input type can move the selection; it is restored clamped to
        // the text length, and skipped when getSelectionEnd reports -1 for no selection.
        int cursor = inputField.getSelectionEnd();
        inputField.setInputType(digits
                ? InputType.TYPE_CLASS_PHONE
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        if (cursor >= 0) inputField.setSelection(Math.min(cursor, inputField.length()));
        // The label names the mode a tap switches to, so digits mode offers letters.
        keyboardButton.setText(digits ? R.string.new_chat_letters : R.string.new_chat_digits);
        keyboardButton.setContentDescription(
                getString(digits ? R.string.cd_new_chat_letters : R.string.cd_new_chat_digits));
        // Make the IME re-read the inputType so it swaps layout.
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        if (imm != null) imm.restartInput(inputField);
    }

    /**
     * Empty query: a kind-0 row, up to five recent chats, then a kind-1 row and the contacts whose
     * number matches none of those recents. Otherwise a phone-like query matches digits inside
     * addresses, and any other query matches word prefixes of searchName with accents removed.
     */
    public final void onSearchChanged() {
        String query = inputField.getText().toString();
        ArrayList<ChatItem> r = recentChats, phone = contacts;
        if (query == null) query = "";
        query = query.trim();
        ArrayList<ContactRow> rows = new ArrayList<>();

        if (query.isEmpty()) {
            // Show recent chats
            List<ChatItem> recent =
                    r.subList(0, Math.min(5, r.size()));
            // With no recent chats the kind-0 row is left out as well.
            if (!recent.isEmpty()) rows.add(new ContactRow(0, null, null, false));
            for (ChatItem c : recent) rows.add(new ContactRow(2, c, null, false));
            // Show contacts without an existing thread
            boolean headerAdded = false;
            for (ChatItem c : phone) {
                boolean duplicate = false;
                // Contacts are compared only against the five recents shown, so a contact whose
                // thread falls beyond the fifth still appears.
                for (ChatItem existing : recent) {
                    if (app.core.WispUtils.isSamePhoneNumber(c.address, existing.address)) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    // The kind-1 row is added once, just before the first contact that survives;
                    // if every contact is a duplicate, it is never added.
                    if (!headerAdded) {
                        rows.add(new ContactRow(1, null, null, false));
                        headerAdded = true;
                    }
                    rows.add(new ContactRow(2, c, null, false));
                }
            }
        } else {
            // Show matching chats
            ArrayList<ChatItem> matches = new ArrayList<>();
            // Example: "+31 6-12" fits the pattern and has five digits, so it takes the phone
            // path; "12" is too short, "ann" fails the pattern, and "(-)" has no digits.
            boolean phoneLike = query.matches("\\+?[0-9 ()\\-.]{3,}")
                            && query.replaceAll("[^0-9]", "").length() >= 3;
            if (phoneLike) {
                // Match on the typed digits anywhere in the number
                String digits = query.replaceAll("[^0-9]", "");
                boolean hasExact = false;
                for (ChatItem c :
                        WispUtils.appendUnique(r, phone)) {
                    // Exact matches are inserted at index 0 so they lead the list; because each
                    // goes to the front, several exact matches end up in reverse order.
                    boolean exact = app.core.WispUtils.isSamePhoneNumber(query, c.address);
                    if (exact
                            || c.address.replaceAll("[^0-9]", "").contains(digits)) {
                        if (exact) {
                            matches.add(0, c);
                            hasExact = true;
                        } else {
                            matches.add(c);
                        }
                    }
                }
                // Offer the typed number when no exact match found
                if (!hasExact) rows.add(new ContactRow(3, null, query, false));
            } else {
                // NFD splits accented letters into base letters plus combining marks, which are
                // then stripped, so "Émile" becomes "emile". searchName is compared with no
                // further normalisation.
                String lq =
                        Normalizer.normalize(query, Normalizer.Form.NFD)
                                .replaceAll("\\p{M}+", "")
                                .toLowerCase(Locale.ROOT);
                for (ChatItem c :
                        WispUtils.appendUnique(r, phone)) {
                    String name = c.searchName;
                    // lq can be empty when the trimmed query consisted only of combining marks;
                    // then every chat and contact matches.
                    if (lq.isEmpty()
                            || name.startsWith(lq)
                            || Arrays.stream(name.split("[\\s\\-.,'()]+"))
                                    .anyMatch(w -> w.startsWith(lq))) {
                        matches.add(c);
                    }
                }
            }
            // Add the matches
            for (ChatItem c : matches) {
                // Match rows are built with true as the last argument, unlike the rows for an
                // empty query.
                rows.add(new ContactRow(2, c, null, true));
            }
        }

        adapter.items = rows;
        adapter.notifyDataSetChanged();
    }

    public final void openContact(ContactRow row) {
        // Kind-3 rows carry the typed number in text; every other row takes the address from its
        // chat item.
        String address = row.kind == 3 ? row.text : row.item.address;
        SecureMessenger messenger = SmsFacade.store;
        // The check runs only when the block_short_codes preference is on. For example, "12345"
        // has 5 digits and gets the dialog, while "+31 6 1234 5678" has 11 and passes; a null
        // address is refused too.
        if (getApplicationContext().getSharedPreferences("wisp_settings", MODE_PRIVATE)
                .getBoolean("block_short_codes", false)) {
            byte[] bytes = SecureMessenger.HEADER;
            // Block alphanumeric senders and numbers with fewer than 8 digits.
            if (address == null
                    || address.matches(".*[A-Za-z].*")
                    || address.replaceAll("[^0-9]", "").length() < 8) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setMessage(R.string.error_short_code_blocked);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
                return;
            }
        }
        Intent chat = ThreadActivity.createIntent(this, address);
        // Shared text travels to the thread as EXTRA_TEXT.
        if (sharedText != null) {
            chat.putExtra(Intent.EXTRA_TEXT, sharedText);
        }
        if (sharedPhoto != null) {
            Uri uri = sharedPhoto;
            // The drawing screen is stacked on top of the thread by startActivities, so leaving it
            // lands on the thread. The URI is put in ClipData as well because the read-grant flag
            // covers the data and clip data URIs, not URIs stored in extras.
            Intent draw =
                    new Intent(this, DrawingActivity.class)
                            .putExtra("address", address)
                            .putExtra("photo", uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            draw.setClipData(ClipData.newRawUri("", uri));
            startActivities(new Intent[] {chat, draw});
        } else {
            startActivity(chat);
        }
        // Finishing removes this picker, so going back does not return to it.
        finish();
    }
}
