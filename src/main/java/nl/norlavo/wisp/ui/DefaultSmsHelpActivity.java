/*
 * Helps the user make this app the default SMS app. It shows whether the role is held and wires
 * three help buttons to DefaultSmsClickListener variants 0, 1 and 2. The status text and the
 * set-default button are refreshed on every resume, so they reflect a choice made in another
 * screen. A result launcher for started activities is registered in the constructor.
 */
package nl.norlavo.wisp.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;

import app.math.WispUtils;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import nl.norlavo.wisp.R;

public class DefaultSmsHelpActivity extends BaseWispActivity {
    public static final int REQUEST_CODE = 0;
    public final ActivityResultLauncher permissionLauncher;

    public DefaultSmsHelpActivity() {
        ActivityResultContracts.StartActivityForResult factory = new ActivityResultContracts.StartActivityForResult();
        MultiCallback callback = new MultiCallback(2, this);
        this.permissionLauncher = registerForResult(callback, factory);
    }

    public final void updateStatus() {
        // The role check drives the status text, its colour and the button visibility together.
        boolean isDefault = WispUtils.isSmsRoleHeld(this);
        TextView statusView = (TextView) findViewById(R.id.help_status);
        statusView.setText(isDefault ? R.string.help_status_done : R.string.help_status_not_yet);
        int colorId = isDefault ? R.color.seal : R.color.on_bg;
        statusView.setTextColor(ContextCompat.getColor(this, colorId));
        // The set-default button is hidden once the role is held.
        findViewById(R.id.help_set_default).setVisibility(isDefault ? View.GONE : View.VISIBLE);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithInsets(R.layout.activity_default_sms_help);

        findViewById(R.id.help_set_default).setOnClickListener(
                new DefaultSmsClickListener(this, 0));
        findViewById(R.id.help_open_app_info).setOnClickListener(
                new DefaultSmsClickListener(this, 1));
        findViewById(R.id.help_open_default_apps).setOnClickListener(
                new DefaultSmsClickListener(this, 2));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Refreshed here rather than in onCreate, so returning from another screen updates the
        // status.
        updateStatus();
    }
}
