/*
 * Reads the raw privacy policy as UTF-8, converts it with MarkdownLite to HTML, and shows the
 * result as selectable text inside a scroll view in a dialog with a single OK button.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import nl.norlavo.wisp.R;

/**
 * Shows the privacy policy (raw/privacy_policy) in a reading window. The markup is turned into
 * HTML by {@link MarkdownLite}.
 */
final class PrivacyDialog {

    private PrivacyDialog() {}

    static void show(Context context) {
        TextView text = new TextView(context);
        // 22 dp in pixels; at density 2.0 that is 44 px at the sides and 22 px above and below.
        int pad = Math.round(22 * context.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad / 2, pad, pad / 2);
        text.setTextSize(15);
        text.setLineSpacing(0, 1.15f);
        text.setTextIsSelectable(true);
        text.setText(Html.fromHtml(MarkdownLite.toHtml(read(context)), Html.FROM_HTML_MODE_LEGACY));

        // The scroll view lets a policy longer than the screen be read.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(text);

        new MaterialAlertDialogBuilder(context)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static String read(Context context) {
        // try-with-resources closes the stream on every path.
        try (InputStream in = context.getResources().openRawResource(R.raw.privacy_policy)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // The resource is copied in 4 KB chunks until read reports no more bytes.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return "";
        }
    }
}
