/*
 * Background jobs that share one (target, long, mode) constructor. The target is cast to
 * ContactSecurityActivity, MusicActivity or SoundPlayer according to the mode, and the long is a
 * timer length in seconds for mode 0 and a lookup id otherwise. Each mode does its storage or
 * decoding on the thread running it, then hands the result to the target's main-thread side
 * through postToMain or a Handler.
 */
package nl.norlavo.wisp.ui;

import android.os.Handler;

import java.util.List;

import app.attachment.Attachment;
import app.features.MessageStore;
import app.features.SmsFacade;
import app.session.ChunkHeader;
import app.session.DisappearUtil;
import app.session.SecureMessenger;
import app.session.StateWriteTask;
import app.session.UiTask;
import app.sms.MessageUtils;
import app.text.Strings;
import app.voice.VoiceNote;

// Background job picked by mode: 0 sets the disappearing-message timer, 1 loads a stored track,
// anything else loads and decodes a voice note for playback.
public final class MultiActionRunnable implements Runnable {
    public final int mode;
    public final Object router;
    public final long seconds;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                ContactSecurityActivity contactSecurityActivity = (ContactSecurityActivity) this.router;
                long j = this.seconds;
                String str = contactSecurityActivity.contactAddress;
                SecureMessenger store = SmsFacade.getStore(contactSecurityActivity);
                String canonicalAddress = store.canonicalAddress(str);
                // One random int is drawn and passed to both the ChunkHeader and the
                // StateWriteTask, so both receive the same number.
                int nextInt = store.random.nextInt();
                List list = DisappearUtil.durations;
                // Accepts 0 to 4294967295, the largest unsigned 32-bit value. 0 selects the stop
                // notice and any other value is formatted by DisappearUtil.formatDuration. A value
                // outside the range throws out of run, because nothing here catches it.
                if (j < 0 || j > 4294967295L) {
                    throw new IllegalArgumentException("seconds " + j);
                }
                String sb = j == 0 ? "\u23f1 You asked to stop disappearing messages." : Strings.concat("\u23f1 You asked to make messages disappear after ", DisappearUtil.formatDuration(j), ".");
                long j2 = j;
                // sendTimerSetup receives the raw address, its canonical form, the header, the
                // notice text and the state task; its boolean result only decides whether
                // SecurityRunnable 5 is posted.
                boolean sendTimerSetup = store.sendTimerSetup(str, canonicalAddress, new ChunkHeader(1, nextInt, j2), sb, new StateWriteTask(nextInt, j, store, canonicalAddress));
                SmsFacade.notifyListeners();
                if (!sendTimerSetup) {
                    contactSecurityActivity.postToMain(new SecurityRunnable(contactSecurityActivity, 5));
                }
                // The safety number is reloaded whether or not the send succeeded.
                contactSecurityActivity.loadSafetyNumber();
                return;
            case 1:
                MusicActivity musicActivity = (MusicActivity) this.router;
                long j3 = this.seconds;
                Object song = null;
                try {
                    // Reads the stored marker bytes for the id. A null result, a parse failure or
                    // any exception leaves song null, and the UiTask is posted with that null all
                    // the same.
                    byte[] m = MessageStore.getInstance(musicActivity).getMarker(j3);
                    if (m != null) {
                        song = Attachment.fromBytes(m).readRequest();
                    }
                } catch (Exception unused) {
                }
                musicActivity.postToMain(new UiTask(musicActivity, song, j3, 3));
                return;
            default:
                SoundPlayer voiceNotePlayer = (SoundPlayer) this.router;
                long j4 = this.seconds;
                Handler handler = voiceNotePlayer.handler;
                try {
                    androidx.appcompat.app.AppCompatActivity activity = voiceNotePlayer.host;
                    SecureMessenger secureMessenger = SmsFacade.store;
                    // Null bytes, a null parse or a codec library that does not load all end in
                    // VoiceToastRunnable 0. An exception ends in VoiceToastRunnable 1, so the UI
                    // side can tell the two kinds of failure apart.
                    byte[] bytes = MessageStore.getInstance(activity).getKeptVoice(j4);
                    VoiceNote voiceNote = null;
                    if (bytes != null) {
                        voiceNote = VoiceNote.fromBytes(bytes);
                    }
                    if (voiceNote != null && MessageUtils.loadCodec2Library()) {
                        short[] samples = MessageUtils.decodeVoice(voiceNote);
                        // The decoded samples and the id reach the player's handler as UiTask
                        // variant 4.
                        handler.post(new UiTask(voiceNotePlayer, samples, j4, 4));
                    } else {
                        handler.post(new VoiceToastRunnable(voiceNotePlayer, 0));
                    }
                } catch (Exception e) {
                    handler.post(new VoiceToastRunnable(voiceNotePlayer, 1));
                }
                return;
        }
    }

    /**
     * No check ties the mode to the target's type; a wrong pairing fails with ClassCastException
     * only when run executes.
     */
    public MultiActionRunnable(Object obj, long j, int i) {
        this.mode = i;
        this.router = obj;
        this.seconds = j;
    }
}
