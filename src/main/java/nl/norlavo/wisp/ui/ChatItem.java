package nl.norlavo.wisp.ui;

import java.text.Normalizer;
import java.util.Locale;

/**
 * One person in the new-chat list: a recent conversation or a contact's number.
 */
public final class ChatItem {
    public final String name;
    /** The phone number. */
    public final String address;
    /** The number's label (for example "Mobile"); empty when there is none. */
    public final String label;
    /** Whether the conversation with this number is encrypted. */
    public final boolean encrypted;
    /** Whether there is a recent conversation with this number. */
    public final boolean recent;
    /** The name with accents stripped and lowercased, the form a search is compared in. */
    public final String searchName;

    public ChatItem(String name, String address, String label, boolean encrypted, boolean recent) {
        this.name = name;
        this.address = address;
        this.label = label;
        this.encrypted = encrypted;
        this.recent = recent;
        this.searchName = Normalizer.normalize(name, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT);
    }
}
