package nl.norlavo.wisp.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What the composer keeps of a draft.
 */
public final class DraftText {

    private DraftText() {}

    /**
     * What is worth keeping of the text in the field, if anything: blank text is not kept.
     */
    @Nullable
    public static String toSave(@Nullable String text) {
        // Whitespace-only text counts as blank, but text that is kept is not trimmed.
        return text == null || text.trim().isEmpty() ? null : text;
    }

    /**
     * Shared text joins an existing draft on a new line, unless the draft already is or ends
     * with it.
     */
    @NonNull
    public static String combine(@Nullable String draft, @Nullable String shared) {
        boolean noDraft = draft == null || draft.isEmpty();
        boolean noShared = shared == null || shared.isEmpty();
        // Both missing gives "", never null.
        if (noDraft) return noShared ? "" : shared;
        // The same shared text isn't appended twice, e.g. draft "a\nb" with shared "b" stays
        // "a\nb".
        if (noShared || draft.equals(shared) || draft.endsWith("\n" + shared)) return draft;
        return draft + "\n" + shared;
    }
}
