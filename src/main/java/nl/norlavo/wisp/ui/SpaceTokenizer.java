/*
 * Splits text for a MultiAutoCompleteTextView at whitespace, so only the word around the cursor is
 * completed, and appends a space after a chosen completion.
 */
package nl.norlavo.wisp.ui;

import android.widget.MultiAutoCompleteTextView;

/** Tokens are separated by whitespace. */
final class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {
    @Override public int findTokenStart(CharSequence text, int cursor) {
        // Walks back to just after the previous whitespace; in "see ca" with the cursor at 6, the
        // start is 4.
        int start = cursor;
        while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))) {
            start--;
        }
        return start;
    }

    @Override public int findTokenEnd(CharSequence text, int cursor) {
        int end = cursor;
        while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
            end++;
        }
        return end;
    }

    @Override public CharSequence terminateToken(CharSequence token) {
        // An empty token, or one not already ending in whitespace, gets a single space appended.
        return token.length() > 0
                && Character.isWhitespace(token.charAt(token.length() - 1))
                ? token : token + " ";
    }
}
