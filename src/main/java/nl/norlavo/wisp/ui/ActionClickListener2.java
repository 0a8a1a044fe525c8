/*
 * One dialog click listener serves many dialogs. The kind field picks the behaviour, and target is
 * cast to the type that behaviour needs, so each kind must be paired with the right target or
 * onClick throws ClassCastException when the button is tapped. Kinds 6 and 7 only record the click
 * in the object passed in, so the caller can read it afterwards.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import app.features.SmsFacade;
import app.game.GameEvent;
import nl.norlavo.wisp.R;
import app.session.SecureMessenger;

public final class ActionClickListener2 implements DialogInterface.OnClickListener {

    /**
     * Selects the branch in onClick; any value outside 0 to 8 falls to the default branch.
     */
    public final int kind;

    public final Object target;

    public ActionClickListener2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int k = this.kind;
        Object t = this.target;
        switch (k) {
            case 0:
                BackupActivity b = (BackupActivity) t;
                b.yubikeyManager.stop();
                b.setButtonsEnabled(false);
                return;
            case 1:
                ((Runnable) t).run();
                return;
            case 2:
                BaseWispActivity s = (BaseWispActivity) t;
                s.startActivity(new Intent(s, SettingsActivity.class));
                return;
            case 3:
                GameActivity g = (GameActivity) t;
                g.submitMove(GameEvent.giveUpText(g.gameKind));
                return;
            case 4:
                IdentityActivity i = (IdentityActivity) t;
                WispUtils.showAuthPrompt(i, i.getString(R.string.auth_subtitle_phrase_request), new IdentityAction(i, 1));
                return;
            case 5:
                MainActivity a = (MainActivity) t;
                a.startActivity(new Intent(a, DefaultSmsHelpActivity.class));
                return;
            case 6:
                AtomicBoolean state = (AtomicBoolean) t;
                state.set(true);
                return;
            case 7:
                int[] out = (int[]) t;
                // which is the tapped button constant or list position, so a caller that passes an
                // int[1] reads the choice from out[0].
                out[0] = which;
                return;
            case 8:
                SettingsActivity cx = (SettingsActivity) t;
                SecureMessenger prefs = SmsFacade.store;
                // apply() writes asynchronously; the flag is set to false in the private
                // wisp_settings preferences.
                cx.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).edit().putBoolean("ask_before_automatic", false).apply();
                return;
            default:
                // The target is cast to SoundPairingActivity, so any other target type fails here.
                Activity tx = (SoundPairingActivity) t;
                tx.finish();
                return;
        }
    }
}
