package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * Opens the QR scanner with a prompt and gives back the text of the code it read, or null when it
 * was closed without one.
 */
public final class QrScanContract extends ActivityResultContract<String, String> {

    @Override
    public Intent createIntent(Context context, String prompt) {
        return new Intent(context, QrScanActivity.class).putExtra("prompt", prompt);
    }

    @Override
    public String parseResult(int resultCode, Intent intent) {
        return resultCode == Activity.RESULT_OK && intent != null ? intent.getStringExtra("text") : null;
    }
}
