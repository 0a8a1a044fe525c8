/*
 * Two-stage waveform loader for ChatAdapter rows. The constructor's parameter order fixes the
 * mode: (adapter, id, key) gives mode 1 and (adapter, key, id) gives mode 0. A mode-0 run posts a
 * mode-1 instance to the adapter's main handler, and the key handed to mode 0 is the fallback that
 * ends up cached when no voice note can be decoded.
 */
package nl.norlavo.wisp.ui;

import app.sms.MessageUtils;
import app.voice.VoiceNote;
import camera.util.AndroidUtils;

// Mode 0 builds a voice note's waveform off the UI thread; mode 1 stores it and refreshes the row.
public final class CacheLoadRunnable implements Runnable {
    public final int mode;
    public final ChatAdapter owner;
    public final long messageId;
    public final AmplitudeKey entry;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                ChatAdapter chatAdapter = this.owner;
                AmplitudeKey amplitudeKey = this.entry;
                long j = this.messageId;
                AmplitudeKey amplitudeKey2 = amplitudeKey;
                try {
                    // Looks up the voice note for the message id. A null note, a codec library
                    // that does not load or any exception leaves the fallback key in place.
                    VoiceNote apply = (VoiceNote) chatAdapter.timeFormatter.apply(j);
                    if (apply != null) {
                        if (MessageUtils.loadCodec2Library()) {
                            short[] decodeVoice = MessageUtils.decodeVoice(apply);
                            // The second value is frameCount * 40, so a note of 25 frames gives
                            // 1000.
                            amplitudeKey2 = new AmplitudeKey(AndroidUtils.computeWaveform(decodeVoice), apply.frameCount * 40L);
                        }
                    }
                } catch (Exception unused) {
                }
                // The post happens on every path, so the cache always gets an entry for this id,
                // even if it is only the fallback.
                chatAdapter.mainHandler.post(new CacheLoadRunnable(chatAdapter, j, amplitudeKey2));
                return;
            default:
                ChatAdapter chatAdapter2 = this.owner;
                AmplitudeKey amplitudeKey3 = this.entry;
                long j2 = this.messageId;
                chatAdapter2.waveformCache.put(Long.valueOf(j2), amplitudeKey3);
                // A negative position means the message is not in the current list; the entry is
                // still cached, but no row is redrawn.
                int findPositionById = chatAdapter2.findPositionById(j2);
                if (findPositionById >= 0) {
                    // Only that single item is rebound, and the WAVEFORM_UPDATE payload lets the
                    // adapter apply a partial bind instead of a full one.
                    chatAdapter2.notifyItemRangeChanged(findPositionById, 1, ChatAdapter.WAVEFORM_UPDATE);
                    return;
                }
                return;
        }
    }

    public CacheLoadRunnable(ChatAdapter chatAdapter, long j, AmplitudeKey amplitudeKey) {
        this.mode = 1;
        this.owner = chatAdapter;
        this.messageId = j;
        this.entry = amplitudeKey;
    }

    public CacheLoadRunnable(ChatAdapter chatAdapter, AmplitudeKey amplitudeKey, long j) {
        this.mode = 0;
        this.owner = chatAdapter;
        this.entry = amplitudeKey;
        this.messageId = j;
    }
}
