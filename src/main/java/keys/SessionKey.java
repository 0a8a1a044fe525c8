package keys;

import nl.norlavo.wisp.ui.BackupActivity;
import nl.norlavo.wisp.ui.ByteCallback;

/**
 * One YubiKey request of the backup screen: the screen that waits for the tap and what gets the
 * key's response once it has answered.
 */
public final class SessionKey {
    public final BackupActivity activity;
    public final int kind;
    public final ByteCallback callback;

    public SessionKey(BackupActivity activity, int kind, ByteCallback callback) {
        this.activity = activity;
        this.kind = kind;
        this.callback = callback;
    }
}
