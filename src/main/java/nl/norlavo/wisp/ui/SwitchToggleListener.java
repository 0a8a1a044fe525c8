package nl.norlavo.wisp.ui;

import android.widget.CompoundButton;

import app.features.GameHelper;
import app.media.SongPlayer2;
import app.messaging.MessageUtils;

/**
 * Switch listener whose behaviour is chosen by {@code kind}: the singing settings
 * in {@link MusicActivity} or the readable setting in {@link ContactSecurityActivity}.
 */
public final class SwitchToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final int kind;
    public final BaseWispActivity host;

    public SwitchToggleListener(BaseWispActivity host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (kind) {
            /* Stores and applies the singing switch. */
            case 0: {
                MusicActivity activity = (MusicActivity) host;
// apply() writes to disk in the background, but the in-memory preferences change at once, so later
// reads in this handler see the new value.
GameHelper.musicPrefs(activity).edit().putBoolean("sing", isChecked).apply();
SongPlayer2.INSTANCE.setSinging(isChecked);
activity.updateSingHint();
        break;
    }
            /* Stores the recorded-tone switch. */
            case 1: {
                MusicActivity activity = (MusicActivity) host;
// Only stored; unlike the other switches, nothing is started or refreshed here.
GameHelper.musicPrefs(activity).edit().putBoolean("recorded", isChecked).apply();
        break;
    }
            /* Stores the choir switch. */
            case 2: {
                MusicActivity activity = (MusicActivity) host;
GameHelper.musicPrefs(activity).edit().putBoolean("sing_choir", isChecked).apply();
// Stored first, so that startSingingIfEnabled runs after the new value is in the preferences.
GameHelper.startSingingIfEnabled(activity);
        break;
    }
            /* Stores the vibrato switch. */
            case 3: {
                MusicActivity activity = (MusicActivity) host;
GameHelper.musicPrefs(activity).edit().putBoolean("sing_vibrato", isChecked).apply();
GameHelper.startSingingIfEnabled(activity);
        break;
    }
            /* Stores the readable setting for the contact. */
            default: {
                ContactSecurityActivity activity = (ContactSecurityActivity) host;
MessageUtils.setReadable(activity, activity.contactAddress, isChecked);
// The safety number is reloaded after the readable flag is set.
activity.loadSafetyNumber();
        break;
    }
        }
    }
}
