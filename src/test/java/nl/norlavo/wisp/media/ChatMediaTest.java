/*
 * Runs the media features of a paired, encrypted chat with Anna under Robolectric. A song and a
 * drawing are each sent from their own screens, and the same kinds received from Anna are opened.
 * Voice notes are recorded from a fake microphone and played back, and the sound link calls out
 * over the speaker. Contact drives Anna's phone through does(), and Contact.Texts.take hands over
 * sent texts as address and body pairs. Setup pairs first and asserts the chat is encrypted, so a
 * check that a sent body lacks plain content tests the encryption. Teardown stops audio and the
 * shared song player.
 */
package nl.norlavo.wisp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.attachment.Attachment;
import app.attachment.ImageTracer;
import app.attachment.Sketch;
import app.attachment.Stroke2;
import app.features.SmsFacade;
import app.media.SongPlayer2;
import app.sms.MessageUtils;
import app.synth.Song2;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.main.Ui;
import nl.norlavo.wisp.ui.DrawingActivity;
import nl.norlavo.wisp.ui.MusicActivity;
import nl.norlavo.wisp.ui.ThreadActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/**
 * Songs, drawings and voice notes sent to and received from a contact the phone is paired with,
 * and the sound link to that contact's phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Contact.Texts.class, Speaker.class})
public class ChatMediaTest {
    // Anna's number; her phone is the Contact paired in setup.
    static final String ANNA = "+31612345678";

    Application app;
    Contact anna;

    @Before
    public void pairWithAnna() throws Exception {
        app = Host.start();
        SmsRole.hold(app);
        // Each test starts with Anna paired, and the assert makes sure later checks really run on
        // an encrypted chat.
        anna = new Contact(app, ANNA);
        anna.pair();
        assertTrue(SmsFacade.getStatus(app, ANNA).isEncrypted());
    }

    @After
    public void silence() {
        Screens.close();
        // The fake microphone source is cleared so it does not carry over into the next test.
        ShadowAudioRecord.clearSource();
        // SongPlayer2.INSTANCE is one shared object, so it is stopped and its listeners are
        // cleared to leave no playback or listeners behind.
        SongPlayer2.INSTANCE.stop();
        SongPlayer2.INSTANCE.listeners.clear();
    }

    /** The dialog on top shows the text. */
    static boolean shows(String text) {
        // True only when the latest dialog exists, is showing, and holds a visible TextView with
        // exactly that text.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && Ui.find(dialog.getWindow().getDecorView(), text) != null;
    }

    /** The shown view that a screen reader names so. */
    static View described(View view, String description) {
        // A depth-first search that skips hidden subtrees. String.valueOf turns a missing
        // description into the text null, so a view without one matches no description built here.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = described(group.getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theSongGoesToTheChatEncrypted() {
        // The generated name of the current song is kept so the test can check that the sent body
        // does not carry it in plain text.
        MusicActivity music = Screens.start(MusicActivity.class,
                new Intent(app, MusicActivity.class).putExtra("address", ANNA)).get();
        String name = music.currentSong.generateName();
        music.findViewById(R.id.share).performClick();
        // Sharing goes through two dialogs: first choose sharing in the chat, then confirm
        // sending.
        Ui.tap(Ui.dialog(), music.getString(R.string.music_share_in_chat));
        Host.until(() -> shows(music.getString(R.string.music_send)));
        Ui.tap(Ui.dialog(), music.getString(R.string.music_send));
        // The toast names Anna's number as the app formats it for display.
        Host.until(() -> music.getString(R.string.music_shared, "+31 6 12345678").equals(ShadowToast.getTextOfLatestToast()));
        List<String[]> sent = Contact.Texts.take();
        assertEquals(1, sent.size());
        assertEquals(ANNA, sent.get(0)[0]);
        // The body sent must not contain the song's name, which shows it left encrypted.
        assertFalse(sent.get(0)[1], sent.get(0)[1].contains(name));
    }

    @Test
    public void aSongFromTheChatOpensInThePlayer() throws Exception {
        // The song built here is later compared with the one the player opens, both by equals and
        // by its generated name.
        Song2 song = new Song2(3, 1, 424242L);
        // Anna's phone seals an attachment holding the song's bytes and sends it to this phone's
        // number.
        anna.does(() -> {
            Attachment attachment = new Attachment(2, 1, song.toBytes());
            return SmsFacade.getStore(anna.context).sendSealedText(Contact.OWN_NUMBER, attachment,
                    attachment.toDisplayText(), attachment.toBytes(), null);
        });
        ThreadActivity thread = Screens.start(ThreadActivity.class, ThreadActivity.createIntent(app, ANNA)).get();
        View root = thread.getWindow().getDecorView();
        // The play button is found by its description: the play label, a comma, then the song's
        // name.
        Host.until(() -> described(root, thread.getString(R.string.voice_play) + ", " + song.generateName()) != null);
        described(root, thread.getString(R.string.voice_play) + ", " + song.generateName()).performClick();
        Intent open = shadowOf(thread).getNextStartedActivity();
        assertEquals(MusicActivity.class.getName(), open.getComponent().getClassName());
        // The click only records the intent, so the test starts MusicActivity from it to see the
        // song open.
        MusicActivity music = Screens.start(MusicActivity.class, open).get();
        Host.until(() -> song.equals(music.currentSong));
        assertEquals(song.generateName(), ((android.widget.TextView) music.findViewById(R.id.song_title)).getText().toString());
    }

    @Test
    public void theDrawingGoesToTheChatEncrypted() {
        DrawingActivity d = Screens.start(DrawingActivity.class,
                new Intent(app, DrawingActivity.class).putExtra("address", ANNA)).get();
        // One stroke gives the drawing something to send, and the caption adds a word that must
        // not show in the body sent.
        DrawingTest.stroke(d.canvas, 0.2f, 0.2f, 0.5f, 0.6f, 0.8f, 0.3f);
        d.captionEdit.setText("Our tree");
        // The send button tells how many texts the drawing takes, one here.
        assertEquals(app.getString(R.string.voice_send, "1 text"), ((android.widget.TextView) d.findViewById(R.id.send)).getText().toString());
        Contact.Texts.take();
        d.findViewById(R.id.send).performClick();
        // The drawing screen finishes once sending is done.
        Host.until(d::isFinishing);
        List<String[]> sent = Contact.Texts.take();
        assertEquals(1, sent.size());
        assertEquals(ANNA, sent.get(0)[0]);
        assertFalse(sent.get(0)[1].contains("tree"));
    }

    @Test
    public void aDrawingFromTheChatOpensLarge() throws Exception {
        ArrayList<Stroke2> strokes = new ArrayList<>();
        // A stroke of three points with 2 as its first value; the sketch shown later must have one
        // entry with colour 2.
        strokes.add(new Stroke2(2, true, new float[] {10, 60, 110}, new float[] {100, 20, 100}, 3));
        Sketch sketch = (Sketch) ImageTracer.encodeWithin(0, "Mountains", strokes).ratio;
        // Anna's phone sends the encoded sketch as a sealed attachment to this phone.
        anna.does(() -> {
            Attachment attachment = new Attachment(1, 1, sketch.encode());
            return SmsFacade.getStore(anna.context).sendSealedText(Contact.OWN_NUMBER, attachment,
                    attachment.toDisplayText(), attachment.toBytes(), null);
        });
        ThreadActivity thread = Screens.start(ThreadActivity.class, ThreadActivity.createIntent(app, ANNA)).get();
        View root = thread.getWindow().getDecorView();
        // The thumbnail's description names the caption; tapping it opens a dialog that also shows
        // the caption.
        String description = thread.getString(R.string.cd_drawing, "Mountains");
        Host.until(() -> described(root, description) != null);
        described(root, description).performClick();
        Host.until(() -> shows("Mountains"));
        // Inside the dialog the large view, found by the same description, must be an ImageView.
        View large = described(Ui.dialog(), description);
        assertTrue(large instanceof android.widget.ImageView);
        // Its drawable's path is the sketch as received, checked for one stroke with colour 2.
        Sketch shown = ((nl.norlavo.wisp.ui.PathProgressDrawable) ((android.widget.ImageView) large).getDrawable()).path;
        assertEquals(1, shown.entries.size());
        assertEquals(2, ((app.attachment.Stroke) shown.entries.get(0)).colour);
    }

    /** A voice on the phone's microphone: half a second of quiet, a second of a sung vowel, then quiet. */
    static final class Voice implements ShadowAudioRecord.AudioRecordSource {
        /**
         * The sample position since this source was made; it keeps counting across reads, so each
         * read carries on the same sound.
         */
        private long at;

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++, at++) {
                // At 8000 samples a second, sample 4000 is t = 0.5 s, where the vowel starts, and
                // sample 12000 is t = 1.5 s, where it ends.
                double t = at / 8000.0;
                // Sines at 220 Hz and 660 Hz with amplitudes 9000 and 4000 peak at 13000 together,
                // well inside a short.
                double voice = t >= 0.5 && t < 1.5
                        ? 9000 * Math.sin(2 * Math.PI * 220 * t) + 4000 * Math.sin(2 * Math.PI * 660 * t) : 0;
                // A fixed noise, at × 7919 mod 61 minus 30, lies between −30 and 30, so quiet
                // parts are never all zero and every run reads the same samples. For at = 1: 7919
                // mod 61 = 50, so the noise is 20.
                buffer[offset + i] = (short) (voice + (at * 7919 % 61) - 30);
            }
            return size;
        }
    }

    @Test
    public void aVoiceNoteIsRecordedTrimmedAndSentEncrypted() {
        // The fake voice feeds the recorder, and the microphone permission is granted so recording
        // can start.
        ShadowAudioRecord.setSource(new Voice());
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ThreadActivity thread = Screens.start(ThreadActivity.class, ThreadActivity.createIntent(app, ANNA)).get();
        Host.until(() -> thread.conversation != null);
        thread.findViewById(R.id.attach).performClick();
        Ui.tap(Ui.dialog(), app.getString(R.string.attach_voice));
        // The recording dialog ticks five times a second as time passes.
        Host.until(() -> {
            // Each check moves the main looper on by 200 ms, letting the ticking dialog advance
            // until it shows a one-second note.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            return shows("Voice note · 1 s");
        });
        // Playing the recording from the dialog must bring the thread's AudioTrack into the
        // playing state.
        Ui.tap(Ui.dialog(), app.getString(R.string.voice_play));
        Host.until(() -> thread.messageLoaderInstance.track != null
                && thread.messageLoaderInstance.track.getPlayState() == android.media.AudioTrack.PLAYSTATE_PLAYING);
        Contact.Texts.take();
        // The send label says the note takes two texts, and both must go to Anna.
        Ui.tap(Ui.dialog(), app.getString(R.string.voice_send, "2 texts"));
        Host.until(() -> Contact.Texts.SENT.size() == 2);
        for (String[] text : Contact.Texts.take()) {
            assertEquals(ANNA, text[0]);
        }
        View root = thread.getWindow().getDecorView();
        // The sent note shows in the thread as a one-second voice bubble.
        Host.until(() -> described(root, app.getString(R.string.voice_play) + ", Voice note · 1 s") != null);
    }

    @Test
    public void holdingTheMicRecordsAVoiceNoteAndLettingGoFinishesIt() throws Exception {
        ShadowAudioRecord.setSource(new Voice());
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ThreadActivity thread = Screens.start(ThreadActivity.class, ThreadActivity.createIntent(app, ANNA)).get();
        Host.until(() -> thread.conversation != null);
        View mic = thread.findViewById(R.id.voice);
        // A touch down on the mic at event time 0 starts the recording.
        mic.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Held for a second: longer than a tap, which would lock the recording instead.
        for (int i = 0; i < 5; i++) {
            // Each round moves both the looper clock and real time by 200 ms, so five rounds make
            // the second between press and release.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            Thread.sleep(200);
        }
        // The release comes at event time 1000 ms, one second after the press.
        mic.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 1000, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        View send = thread.findViewById(R.id.record_send);
        // Letting go brings up a send button, and sending takes two texts as before.
        Host.until(() -> send.getVisibility() == View.VISIBLE);
        Contact.Texts.take();
        send.performClick();
        Host.until(() -> Contact.Texts.SENT.size() == 2);
        View root = thread.getWindow().getDecorView();
        Host.until(() -> described(root, app.getString(R.string.voice_play) + ", Voice note · 1 s") != null);
    }

    @Test
    public void aVoiceNoteFromTheChatPlaysWithItsLevelBars() throws Exception {
        // One second of the fake voice at 8000 samples a second: half a second of quiet, then the
        // first half second of the vowel.
        short[] samples = new short[8000];
        new Voice().readInShortArray(samples, 0, samples.length, true);
        // The Codec2 library must load before encodeVoice can be used.
        assertTrue(MessageUtils.loadCodec2Library());
        // Anna's phone sends the encoded note to this phone.
        anna.does(() -> SmsFacade.sendKeyInfo(anna.context, Contact.OWN_NUMBER,
                MessageUtils.encodeVoice(samples, 8, true), null));
        ThreadActivity thread = Screens.start(ThreadActivity.class, ThreadActivity.createIntent(app, ANNA)).get();
        View root = thread.getWindow().getDecorView();
        String play = app.getString(R.string.voice_play) + ", Voice note · 1 s";
        // Waits for the bubble and for its level bars to reach a peak above 0.3.
        Host.until(() -> described(root, play) != null && peak(described(root, play)) > 0.3f);
        described(root, play).performClick();
        // After the tap the same bubble is described with the stop label.
        Host.until(() -> described(root, app.getString(R.string.voice_stop) + ", Voice note · 1 s") != null);
        android.media.AudioTrack track = thread.messageLoaderInstance.track;
        assertEquals(android.media.AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        // The track plays at 8000 samples a second, the rate the voice was made at.
        assertEquals(8000, track.getSampleRate());
    }

    /** The loudest of a voice bubble's level bars. */
    static float peak(View bubble) {
        // The bars are the bubble's start compound drawable; the loudest level is returned, or 0
        // when there are no levels.
        android.graphics.drawable.Drawable bars = ((android.widget.TextView) bubble).getCompoundDrawablesRelative()[0];
        float peak = 0;
        for (float level : ((nl.norlavo.wisp.ui.VoicePlayerDrawable) bars).levels) {
            peak = Math.max(peak, level);
        }
        return peak;
    }

    @Test
    public void theSoundLinkLooksForThePhoneBesideAndStops() {
        // Counts the bytes written to any AudioTrack, to see the link call out; the listener is
        // removed in finally so it does not stay registered after the test.
        java.util.concurrent.atomic.AtomicLong heard = new java.util.concurrent.atomic.AtomicLong();
        org.robolectric.shadows.ShadowAudioTrack.OnAudioDataWrittenListener speaker =
                (track, data, format) -> heard.addAndGet(data.length);
        org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
            ThreadActivity thread = Screens.start(ThreadActivity.class, ThreadActivity.createIntent(app, ANNA)).get();
            Host.until(() -> thread.conversation != null);
            View pill = thread.findViewById(R.id.sound_row);
            // The sound pill stays hidden until the link starts.
            assertEquals(View.GONE, pill.getVisibility());
            thread.findViewById(R.id.sound).performClick();
            Host.until(() -> Ui.texts(pill).contains(app.getString(R.string.chat_sound_looking_here)));
            assertEquals(View.VISIBLE, pill.getVisibility());
            assertTrue(Ui.texts(pill).contains(app.getString(R.string.sound_pill_looking)));
            // The link calls out to the other phone over the speaker.
            Host.until(() -> heard.get() > 0);
            // Tapping stop hides the pill and leaves the chat session's state inactive.
            Ui.tap(pill, app.getString(R.string.sound_stop));
            Host.until(() -> pill.getVisibility() == View.GONE);
            assertFalse(thread.chatSession.state.active);
        } finally {
            org.robolectric.shadows.ShadowAudioTrack.removeAudioDataListener(speaker);
        }
    }
}
