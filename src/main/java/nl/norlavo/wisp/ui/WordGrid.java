/*
 * Fills a LinearLayout with a numbered word list in two equal columns, the first holding the first
 * half of the words and the second the rest. populate clears the layout, makes it horizontal and
 * adds two weighted vertical stacks. It then appends one row per word: a muted, right-aligned
 * number followed by the word.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Locale;

import nl.norlavo.wisp.R;

/** A two-column grid of numbered words, one column read, then the next. */
final class WordGrid {
    /**
     * Only the static method is used; no instances are made.
     */
    private WordGrid() {
    }

    static void populate(LinearLayout list, List<String> words) {
        Context context = list.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        // Clearing first means calling populate again on the same layout replaces the list instead
        // of adding to it.
        list.removeAllViews();
        // Laid by hand: two weighted columns read as 1..N, N+1..2N.
        list.setOrientation(LinearLayout.HORIZONTAL);
        // Rounds up: 5 words give 3 to the first column and 2 to the second, and an empty list
        // leaves both columns empty.
        int each = (words.size() + 1) / 2;
        for (int column = 0; column < 2; column++) {
            LinearLayout stack = new LinearLayout(context);
            stack.setOrientation(LinearLayout.VERTICAL);
            list.addView(stack, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The min keeps the second column from running past the end when the count is odd.
            for (int at = column * each;
                 at < Math.min(words.size(), (column + 1) * each); at++) {
                LinearLayout entry = new LinearLayout(context);
                entry.setOrientation(LinearLayout.HORIZONTAL);
                entry.setGravity(Gravity.CENTER_VERTICAL);
                int pad = Math.round(7 * density);
                entry.setPadding(0, pad, 0, pad);

                TextView number = new TextView(context);
                // Formatted with the device locale, so the number uses that locale's digits.
                number.setText(String.format(Locale.getDefault(),
                        "%d", at + 1));
                number.setTextColor(ContextCompat.getColor(
                        context, R.color.muted));
                number.setTextSize(13);
                // Tabular figures give every digit the same width, so the right-aligned numbers
                // line up in their fixed 22dp slot.
                number.setFontFeatureSettings("tnum");
                number.setGravity(Gravity.END);
                entry.addView(number, new LinearLayout.LayoutParams(
                        Math.round(22 * density),
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                TextView word = new TextView(context);
                word.setText(words.get(at));
                word.setTextColor(ContextCompat.getColor(
                        context, R.color.on_bg));
                word.setTextSize(17);
                word.setTypeface(Typeface.create(
                        "sans-serif-medium", Typeface.NORMAL));
                LinearLayout.LayoutParams wordParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                wordParams.setMarginStart(Math.round(12 * density));
                entry.addView(word, wordParams);
                stack.addView(entry);
            }
        }
    }
}
