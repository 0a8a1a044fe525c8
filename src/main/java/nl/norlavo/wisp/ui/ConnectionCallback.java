/*
 * Each stage of the key exchange posts its outcome back to the owner's activity through
 * runOnUiThread. A success posts a DispatchTask with code 22 carrying the response bytes, and a
 * failure posts a UiActionRunnable with code 14 carrying the session key. The mode 1 stage closes
 * the smart card channel on both paths before anything is reported.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;


import java.io.IOException;

import com.yubico.yubikit.core.YubiKeyDevice;
import com.yubico.yubikit.core.smartcard.SmartCardConnection;
import com.yubico.yubikit.core.util.Callback;
import com.yubico.yubikit.core.util.Result;
import com.yubico.yubikit.yubiotp.Slot;
import com.yubico.yubikit.yubiotp.YubiOtpSession;

import keys.SessionKey;

/**
 * Mode 0 takes a tapped YubiKey and requests a connection. Any other mode takes the resulting
 * connection, has the key answer the payload as an HMAC-SHA1 challenge (slot 2) and reports to
 * the owner's activity.
 */
public final class ConnectionCallback implements Callback {
    public final SessionKey callback;
    public final YubiKeyReader owner;
    public final int mode;
    public final byte[] payload;

    public ConnectionCallback(YubiKeyReader owner, byte[] payload, SessionKey callback, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
        this.callback = callback;
    }

    @Override public final void invoke(Object targetObject) {
        switch (this.mode) {
            case 0:
                YubiKeyDevice reader = (YubiKeyDevice)targetObject;
                YubiKeyReader ctx = this.owner;
                // The new instance differs only in its mode, so the second stage keeps the same
                // owner, payload and session key.
                ConnectionCallback callback = new ConnectionCallback(ctx, this.payload, this.callback, 1);
                reader.requestConnection(SmartCardConnection.class, callback);
                return;
            default:
                byte[] edd = this.payload;
                SessionKey sessionKey = this.callback;
                Result<SmartCardConnection, IOException> result = (Result<SmartCardConnection, IOException>)targetObject;
                YubiKeyReader owner = this.owner;
                // The activity is cast to BackupActivity outside the try, so a mismatched owner
                // throws ClassCastException to the caller instead of reaching the code 14 report.
                Activity activity = (BackupActivity)owner.activity;

                try {
                    // A failed request throws here, which sends it to the outer handler.
                    SmartCardConnection channel = result.getValue();
                    try {
                        byte[] decrypted = new YubiOtpSession(channel).calculateHmacSha1(Slot.TWO, edd, null);
                        // runOnUiThread moves handling of the response onto the activity's main
                        // thread.
                        activity.runOnUiThread(new DispatchTask(owner, sessionKey, decrypted, 22));
                    } catch (Throwable e) {
                        try {
                            channel.close();
                        } catch (Throwable closeError) {
                            e.addSuppressed(closeError);
                        }
                        throw e;
                    }
                    channel.close();
                } catch (Exception e) {
                    activity.runOnUiThread(new UiActionRunnable(owner, 14, sessionKey));
                }

        }
    }
}
