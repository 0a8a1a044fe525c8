/*
 * Dialog click listener for the license screens. In mode 0, `which` picks an entry from
 * WispUtils.LICENSES: index 0 is the dialog title, index 1 a header line and index 2 a raw
 * resource id whose text follows the header. That dialog's OK button uses a mode-1 listener, which
 * reopens the list through WispUtils.showLicenses, so the user moves back and forth between the
 * list and one license.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

// 0: show one license text in a scrolling dialog · otherwise: show the license list again.
public final class TextDialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final Context context;

    public TextDialogClickListener(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        switch (mode) {
            case 0:
                // `which` is the tapped row of the license list and must be a valid index into
                // LICENSES.
                Object[] license = WispUtils.LICENSES[which];
                Context ctx = context;
                TextView tv = new TextView(ctx);
                // 20 dp converted to pixels; at density 2.0 this gives 40 px on the sides and
                // bottom, and 20 px on top.
                int pad = Math.round(20 * ctx.getResources().getDisplayMetrics().density);
                tv.setPadding(pad, pad / 2, pad, pad);
                tv.setTextIsSelectable(true);
                StringBuilder body = new StringBuilder()
                        .append(license[1]).append("\n\n");
                try (InputStream in = ctx.getResources().openRawResource((Integer) license[2])) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
                    // Decoding happens only after the whole stream is buffered, so a UTF-8
                    // character split between chunks stays intact.
                    body.append(buf.toString(StandardCharsets.UTF_8.name()));
                } catch (Exception ignored) {
                }
                tv.setText(body.toString());
                tv.setTextSize(12);
                tv.setTypeface(Typeface.MONOSPACE);
                ScrollView scroll = new ScrollView(ctx);
                scroll.addView(tv);
                MaterialAlertDialogBuilder ab = new MaterialAlertDialogBuilder(ctx);
                ab.P.mTitle = (String) license[0];
                ab.P.mView = scroll;
                ab.setPositiveButton(android.R.string.ok,
                        new TextDialogClickListener(ctx, 1));
                ab.show();
                break;
            default:
                WispUtils.showLicenses(context);
                break;
        }
    }
}
