/*
 * Takes a file opened with ACTION_VIEW and forwards its URI to BackupActivity with a read grant
 * and the opened_file extra, then finishes on every path. If starting with the grant throws
 * SecurityException, it tries once more without the clip data or grant flag. Any other failure, or
 * a missing URI or wrong action, shows a toast instead.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import nl.norlavo.wisp.R;

public class OpenBackupActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent source = getIntent();
        Uri uri = source == null ? null : source.getData();
        if (uri == null || !Intent.ACTION_VIEW.equals(source.getAction())) {
            Toast.makeText(this, R.string.backup_read_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Intent backup =
                new Intent(this, BackupActivity.class)
                        .setData(uri)
                        .putExtra("opened_file", true)
                        .addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The URI is also put into ClipData so the read-grant flag applies to it.
        backup.setClipData(ClipData.newRawUri("backup", uri));
        try {
            startActivity(backup);
        } catch (SecurityException e) {
            backup.setClipData(null);
            // setFlags replaces every flag, so the retry keeps NEW_TASK and drops the read grant.
            backup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(backup);
            } catch (RuntimeException inner) {
                Toast.makeText(this, R.string.backup_read_failed, Toast.LENGTH_SHORT).show();
            }
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.backup_read_failed, Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
