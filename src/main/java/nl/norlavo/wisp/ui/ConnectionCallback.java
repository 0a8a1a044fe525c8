package nl.norlavo.wisp.ui;

import android.app.Activity;

import java.io.IOException;

import camera.CameraResult;
import camera.CameraSurfaceHandler;
import channel.ReadableChannel;
import crypto.Decryptor;
import keys.SessionKey;
import nfc.NfcConnection;
import nfc.NfcReader;
import app.session.KeyIndex;

/**
 * Mode 0 takes an NfcReader and requests a connection. Any other mode takes the resulting
 * CameraResult, decrypts the payload and reports to the owner's activity.
 */
public final class ConnectionCallback implements CameraSurfaceHandler {
    public final SessionKey callback;
    public final KeyIndex owner;
    public final int mode;
    public final byte[] payload;

    public ConnectionCallback(KeyIndex owner, byte[] payload, SessionKey callback, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
        this.callback = callback;
    }

    @Override public final void onResult(Object targetObject) {
        switch (this.mode) {
            case 0:
                NfcReader reader = (NfcReader)targetObject;
                KeyIndex ctx = this.owner;

                // The follow-up uses mode 1, so its result lands in the default branch.
                ConnectionCallback callback = new ConnectionCallback(ctx, this.payload, this.callback, 1);
                // A closed reader gets an immediate failure result instead of a request.
                if (reader.closed.get()) {
                    IOException err = new IOException("Can't requestConnection after calling remove()");
                    callback.onResult(new CameraResult(null, err));
                } else {
                    reader.executor.submit(new androidx.activity.o_2(reader, 13, callback));
                }

                return;
            default:
                byte[] edd = this.payload;
                SessionKey sessionKey = this.callback;
                CameraResult result = (CameraResult)targetObject;
                KeyIndex owner = this.owner;
                Activity activity = (BackupActivity)owner.activity;

                try {
                    Object value = result.value;
                    // A missing value means the request failed, and rethrowing sends it to the
                    // outer handler.
                    if (value == null) {
                        throw result.error;
                    }

                    ReadableChannel channel = (ReadableChannel)value;

                    try {
                        byte[] decrypted = (new Decryptor(channel)).decrypt(edd);
                        activity.runOnUiThread(new DispatchTask(owner, sessionKey, decrypted, 22));
                    } catch (Throwable e) {
                        // The channel is closed on failure too. A close error is attached as
                        // suppressed so the first error is kept.
                        try {
                            ((NfcConnection)channel).close();
                        } catch (Throwable closeError) {
                            e.addSuppressed(closeError);
                        }

                        throw e;
                    }

                    ((NfcConnection) channel).close();
                } catch (Exception e) {
                    // Any exception, including a failed request, is reported on the UI thread.
                    activity.runOnUiThread(new UiActionRunnable(owner, 14, sessionKey));
                }

        }
    }
}
