/*
 * Handles two settings switches, chosen by mode. In mode 0, turning the switch on writes a
 * preference directly, while turning it off opens a confirmation dialog whose dismiss listener
 * receives the switch. Any other mode guards the app lock. It reverts the user's toggle at once,
 * then either starts an auth prompt that carries the requested state, or shows a notice when
 * enabling is attempted without a secure screen lock.
 */
package nl.norlavo.wisp.ui;

import android.app.KeyguardManager;
import android.content.Context;
import android.widget.CompoundButton;

import com.google.android.material.materialswitch.MaterialSwitch;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.features.SmsFacade;
import app.session.SecureMessenger;
import nl.norlavo.wisp.R;

public final class SettingsSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final int mode;
    public final SettingsActivity activity;
    public final MaterialSwitch switchView;

    public SettingsSwitchListener(SettingsActivity settingsActivity, MaterialSwitch materialSwitch, int mode) {
        this.mode = mode;
        this.activity = settingsActivity;
        this.switchView = materialSwitch;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (mode) {
            case 0: {
                Context context = this.activity;
                MaterialSwitch materialSwitch = this.switchView;

                if (isChecked) {
                    SecureMessenger store = SmsFacade.store;
                    // Turning on needs no confirmation; the value goes straight into the
                    // wisp_settings preferences.
                    context.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).edit().putBoolean("ask_before_automatic", true).apply();
                    return;
                }
                // This branch writes nothing itself; the dialog's buttons and dismiss listener
                // decide what follows.
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                builder.setTitle(R.string.ask_automatic_off_title);
                builder.setMessage(R.string.ask_automatic_off_body);
                builder.setPositiveButton(R.string.ask_automatic_off_go, new ActionClickListener2(8, context));

                builder.setNegativeButton(R.string.ask_automatic_off_keep, null);
                SettingsDismissListener settingsDismissListener = new SettingsDismissListener(context, 0, materialSwitch);
                // The dismiss listener is set on the builder's params directly and is given the
                // switch, so it runs however the dialog closes.
                builder.P.mOnDismissListener = settingsDismissListener;
                builder.show();
                return;
            }
            default: {
                SettingsActivity settingsActivity = this.activity;
                MaterialSwitch materialSwitch = this.switchView;
                // setChecked below fires this listener again, and this guard makes that nested
                // call return early.
                if (settingsActivity.unusedFlag) {
                    return;
                }
                settingsActivity.unusedFlag = true;
                // This reverts the visible state; the requested value goes on, in isChecked, to
                // the prompt's runnable.
                materialSwitch.setChecked(!isChecked);
                settingsActivity.unusedFlag = false;
                KeyguardManager keyguardManager = settingsActivity.getSystemService(KeyguardManager.class);
                // Disabling always goes to the prompt, but enabling does so only when the device
                // has a secure lock. A null KeyguardManager counts as having no lock.
                if (!isChecked || (keyguardManager != null && keyguardManager.isDeviceSecure())) {

                    WispUtils.showAuthPrompt(settingsActivity, settingsActivity.getString(R.string.settings_app_lock), new ActivityRunnable(settingsActivity, isChecked, materialSwitch, 7));
                    return;
                }
                // Enabling without a screen lock ends here with a notice, and the switch stays
                // reverted.
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(settingsActivity);
                builder.setMessage(R.string.settings_app_lock_no_screen_lock);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();

                return;
            }
        }
    }
}
