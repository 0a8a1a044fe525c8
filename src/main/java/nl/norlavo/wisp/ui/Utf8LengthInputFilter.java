/*
 * Limits a text field's whole content to 200 UTF-8 bytes. An edit that fits is accepted unchanged.
 * Otherwise the inserted text is trimmed from its end until it fits.
 */
package nl.norlavo.wisp.ui;

import android.text.InputFilter;
import android.text.Spanned;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Utf8LengthInputFilter implements InputFilter {

    @Override // android.text.InputFilter
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String prefix = dest.subSequence(0, dstart).toString();
        Charset charset = StandardCharsets.UTF_8;
        int prefixLength = prefix.getBytes(charset).length;
        // Bytes still free within the 200-byte UTF-8 limit once the replaced range is removed
        int available = 200 - (dest.subSequence(dend, dest.length()).toString().getBytes(charset).length + prefixLength);
        CharSequence subSequence = source.subSequence(start, end);
        if (subSequence.toString().getBytes(charset).length <= available) {
            // Returning null tells Android to keep the original input.
            return null;
        }
        int keep = subSequence.length();
        // Each pass drops one char from the end. For example, with 3 bytes free, "aé€" (1+2+3
        // bytes) shrinks to "aé".
        while (keep > 0 && subSequence.subSequence(0, keep).toString().getBytes(StandardCharsets.UTF_8).length > available) {
            keep--;
        }
        // A lone high surrogate encodes as one replacement byte, so the loop can keep it; this
        // drops it so no emoji is left half kept.
        if (keep > 0 && Character.isHighSurrogate(subSequence.charAt(keep - 1))) {
            keep--;
        }
        return subSequence.subSequence(0, keep);
    }
}
