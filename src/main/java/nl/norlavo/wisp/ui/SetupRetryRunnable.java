package nl.norlavo.wisp.ui;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import app.core.WispUtils;
import app.math.BackupKeyStore;
import nl.norlavo.wisp.R;

/**
 * Mode 0 (on the screen's executor): makes a new identity from 32 random bytes, stores it through
 * its recovery phrase, notes when it was made and opens the phrase screen. Mode 1 (on the main
 * thread): the identity could not be stored, so the create button comes back for another try.
 */
public final class SetupRetryRunnable implements Runnable {
    public final IdentitySetupActivity activity;
    public final MaterialButton button;
    public final int mode;

    public SetupRetryRunnable(IdentitySetupActivity activity, MaterialButton button, int mode) {
        this.activity = activity;
        this.button = button;
        this.mode = mode;
    }

    @Override
    public void run() {
        IdentitySetupActivity activity = this.activity;
        if (mode != 0) {
            button.setEnabled(true);
            Toast.makeText(activity, R.string.identity_locked, Toast.LENGTH_LONG).show();
            return;
        }
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        try {
            ArrayList<String> words = WispUtils.getBip39Instance().toMnemonic(seed);
            BackupKeyStore.storeWords(activity.getApplicationContext(), words);
            // A new identity starts with its phrase not yet written down and checked.
            activity.getSharedPreferences("identity", Context.MODE_PRIVATE).edit()
                    .putLong("created_at", System.currentTimeMillis())
                    .putBoolean("phrase_confirmed", false)
                    .apply();
            activity.postToMain(new ActionRunnable(5, activity));
        } catch (Exception e) {
            Log.w("IdentitySetup", "Identity not stored", e);
            activity.postToMain(new SetupRetryRunnable(activity, button, 1));
        } finally {
            Arrays.fill(seed, (byte) 0);
        }
    }
}
