/*
 * Builds the bytes for a labelled secret, wraps them in a frame and hands them to the messenger
 * with the caller's matcher. The result is the Boolean outcome in mode 0, or whatever sendKeyInfo
 * returns otherwise.
 */
package nl.norlavo.wisp.ui;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import app.features.SmsFacade;
import app.math.WireFrames;
import app.session.LabelSecret;
import app.session.MessageMatcher;
import app.session.SecureMessenger;
import app.session.TransmitTask;
import app.voice.VoiceNote;

// Mode 0 sends a labelled secret to the address and returns whether it went out; when it did not,
// an error is shown on the UI thread. Other modes send the voice note through SmsFacade.
public final class SecretSendFunction implements Function {
    public final int mode;
    public final Object payload;
    public final String text;
    public final BaseWispActivity activity;

    public SecretSendFunction(final BaseWispActivity activity, final String text, final Object payload, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
        this.payload = payload;
    }

    @Override
    public final Object apply(final Object obj) {
        switch (mode) {
            case 0:
                LabelSecret secret = (LabelSecret) this.payload;
                // The function's argument is always the matcher handed on to the send call.
                MessageMatcher matcher = (MessageMatcher) obj;
                boolean queued;
                final SecureMessenger store = SmsFacade.getStore(this.activity);
                final String label = secret.label;
                final Charset utf8 = StandardCharsets.UTF_8;
                // Label and secret are both encoded as UTF-8, so lengths count bytes, not
                // characters.
                final byte[] labelBytes = label.getBytes(utf8);
                final byte[] secretBytes = secret.secret.getBytes(utf8);
                // Layout: version 1, label length, label bytes, secret bytes.
                final byte[] payloadData = new byte[2 + labelBytes.length + secretBytes.length];
                payloadData[0] = 1;
                // The label length takes one byte, and the secret needs no length because it runs
                // to the end of the array.
                payloadData[1] = (byte) labelBytes.length;
                System.arraycopy(labelBytes, 0, payloadData, 2, labelBytes.length);
                System.arraycopy(secretBytes, 0, payloadData, 2 + labelBytes.length, secretBytes.length);
                final byte[] payload = payloadData.clone();
                // The label appears in the note text only when it is non-empty.
                final String noteText = label.isEmpty() ? "\ud83d\udd11 Secret sent" : ("\ud83d\udd11 Secret sent \u00b7 " + label);
                final String address = this.text;
                // An address that the store refuses is reported as not sent without any frames
                // being built.
                if (!store.allowsSending(address)) {
                    queued = false;
                } else {
                    final byte[] framesData = new byte[1 + payload.length];
                    // Frame type 5 goes before the payload; for label "ab" and secret "xyz" the
                    // payload is [1,2,a,b,x,y,z] and the frame bytes are [5,1,2,a,b,x,y,z].
                    framesData[0] = 5;
                    System.arraycopy(payload, 0, framesData, 1, payload.length);
                    final byte[] frames = framesData;
                    // Data needing more than 255 wire frames is refused rather than sent.
                    if (WireFrames.frameCount(frames.length) > 255) {
                        queued = false;
                    } else {
                        final String id = store.canonicalAddress(address);
                        final TransmitTask task = new TransmitTask(store, address, noteText, LabelSecret.TYPE_PREFIX, 1);
                        // Only a return value of 1 from sendOrQueue counts as success.
                        queued = (store.sendOrQueue(address, id, frames, task, matcher) == 1);
                    }
                }
                final boolean sent = queued;
                if (!sent) {
                    // The failure runnable is posted to the UI thread because apply may run off
                    // it.
                    this.activity.runOnUiThread(new ActionRunnable(10, this.activity));
                }
                return sent;
            default:
                return SmsFacade.sendKeyInfo((ThreadActivity) this.activity, this.text, (VoiceNote) this.payload, (MessageMatcher) obj);
        }
    }
}
