/*
 * Lets an auto-complete field treat each run of non-whitespace characters as one token and end a
 * completed token with a space.
 */
package nl.norlavo.wisp.ui;

import android.widget.MultiAutoCompleteTextView;

/** Splitst tekst in tokens op witruimte. */
public final class WhitespaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {
    @Override public final int findTokenStart(CharSequence text, int cursor) {
        // Walks back until the previous character is whitespace or the text starts. For "ab cd"
        // with the cursor at 5 the start is 3.
        int start = cursor;
        while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))) start--;
        return start;
    }

    @Override public final int findTokenEnd(CharSequence text, int cursor) {
        int end = cursor;
        while (end < text.length() && !Character.isWhitespace(text.charAt(end))) end++;
        return end;
    }

    @Override public final CharSequence terminateToken(CharSequence text) {
        // Text that already ends in whitespace is returned as is, so no second space is added.
        if (text.length() > 0 && Character.isWhitespace(text.charAt(text.length() - 1))) return text;
        return text + " ";
    }
}
