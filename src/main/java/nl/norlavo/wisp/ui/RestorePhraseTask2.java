package nl.norlavo.wisp.ui;

import java.util.ArrayList;
import java.util.Arrays;

import app.sms.MessageUtils;
import app.math.BackupKeyStore;
import app.math.Identity;
import app.core.WispUtils;

// 0: check the phrase against the backup and post the result · 1: store the words ·
// otherwise: restore with the words; each posts its outcome to the activity.
public final class RestorePhraseTask2 implements Runnable {

    public final RestorePhraseActivity activity;
    public final int mode;
    public final ArrayList words;

    public RestorePhraseTask2(RestorePhraseActivity activity, ArrayList words, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.words = words;
    }

    /**
     * No result is returned; every outcome reaches the activity only through postToMain.
     */
    @Override
    public void run() {
        int m = this.mode;
        ArrayList w = this.words;
        RestorePhraseActivity ra = this.activity;
        switch (m) {
            case 0: {
                // Compare the public key derived from the phrase with the backup's;
                // nothing is persisted and the seed is wiped afterwards.
                boolean match = false;
                try {
                    byte[] seed = WispUtils.getBip39Instance().toEntropy(w);
                    try {
                        byte[] pubkey = Identity.fromSeed(seed)
                                .getPublicKey();
                        byte[] expected = BackupKeyStore.loadIdentity(ra).getPublicKey();
                        match = Arrays.equals(pubkey, expected);
                    } finally {
                        // Runs in finally, so the seed is zeroed even when derivation or loading
                        // the backup throws.
                        Arrays.fill(seed, (byte) 0);
                    }
                } catch (Exception e) {
                    match = false;
                }
                // The words travel with the result so the activity can use them after a match.
                ra.postToMain(new ActivityRunnable(ra, match, w, 6));
                break;
            }
            case 1: {
                try {
                    BackupKeyStore.storeWords(ra.getApplicationContext(), w);
                    // Success posts mode 3 and any exception posts mode 4.
                    ra.postToMain(new RestorePhraseTask(ra, 3));
                } catch (Exception e) {
                    ra.postToMain(new RestorePhraseTask(ra, 4));
                }
                break;
            }
            default: {
                try {
                    // Success posts mode 0 and any exception posts mode 1.
                    MessageUtils.wipeAppData(ra, w);
                    ra.postToMain(new RestorePhraseTask(ra, 0));
                } catch (Exception e) {
                    ra.postToMain(new RestorePhraseTask(ra, 1));
                }
                break;
            }
        }
    }
}
