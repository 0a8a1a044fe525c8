package nl.norlavo.wisp.ui;

import android.content.DialogInterface;

import com.google.android.material.materialswitch.MaterialSwitch;

import app.features.SmsFacade;
import nl.norlavo.wisp.voice.AudioFocus;
import app.voice.VoiceRecorder;

/**
 * Dismiss handler: either resyncs a settings switch with the stored value, or flags a recorder to stop.
 */
public final class SettingsDismissListener implements DialogInterface.OnDismissListener {

    public final int kind;

    public final Object owner;
    public final Object target;

    public SettingsDismissListener(Object owner, int kind, Object target) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
    }

    /**
     * Kind 0 needs a SettingsActivity owner and a MaterialSwitch target. Any other kind needs a
     * VoiceRecorder owner and an AudioFocus target, or the casts throw.
     */
    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (this.kind) {
        // The switch is reloaded from the stored setting, so a dismissed dialog leaves no unsaved
        // toggle on screen.
        case 0:
            ((MaterialSwitch) target).setChecked(SmsFacade.isAskBeforeAutomatic(((SettingsActivity) this.owner)));
            return;
        default:
            final VoiceRecorder ref = ((VoiceRecorder) this.owner);
            final AudioFocus sem = (AudioFocus) this.target;
            // The stop flag is set first and the release comes second; keep this order so the flag
            // is already in place when the release takes effect.
            ref.stopRequested = true;
            sem.abandon();
            return;
        }
    }
}
