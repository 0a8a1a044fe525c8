/*
 * Robolectric tests of the music screen and of the single shared SongPlayer2. They cover the
 * chosen styles stored in the "wisp_music" preferences, song picking and naming, playing and
 * seeking, the background service with its Stop notification action, likes, sing-along settings
 * with a voice picker, and export to an m4a file. phone() stores one style before the screen
 * opens. silence() stops the player and clears its listeners after each test, because
 * SongPlayer2.INSTANCE outlives any one test. Results the screen reaches later are awaited with
 * Host.until.
 */
package nl.norlavo.wisp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import android.widget.TextView;

import com.google.android.material.slider.Slider;

import java.io.File;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import app.media.SongPlayer;
import app.media.SongPlayer2;
import app.synth.Genre;
import app.synth.Song2;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.main.Ui;
import nl.norlavo.wisp.songs.SongService;
import nl.norlavo.wisp.ui.MusicActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /** A test ends with its screens closed and the player (one per process) silent. */
    @After
    public void silence() {
        // Closes the screens first, then stops playback and drops listeners, so no screen from
        // this test gets player events in the next one.
        Screens.close();
        SongPlayer2.INSTANCE.stop();
        SongPlayer2.INSTANCE.listeners.clear();
    }

    private static Application phone(String styles) {
        Application app = Host.start();
        // Styles are genre codes as strings. The code-to-genre pairs the tests rely on are "9"
        // Synthwave, "4" Dubstep, "7" lo-fi hip hop and "8" Chiptune. commit() writes before
        // returning, so the screen reads the new set on open.
        app.getSharedPreferences("wisp_music", 0).edit().putStringSet("styles", Set.of(styles)).commit();
        return app;
    }

    private static MusicActivity open(Intent intent) {
        return Screens.start(MusicActivity.class, intent).get();
    }

    private static String text(MusicActivity music, int id) {
        return ((TextView) music.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithASongOfTheChosenStyle() {
        Application app = phone("9");
        // The address shows as "A song for +31 6 12345678". Nothing is liked yet, so the
        // empty-list view shows.
        MusicActivity music = open(new Intent(app, MusicActivity.class).putExtra("address", "+31612345678"));
        Host.until(() -> !text(music, R.id.song_details).isEmpty());
        assertEquals(Genre.SYNTHWAVE.code, music.currentSong.style);
        assertEquals(music.currentSong.generateName(), text(music, R.id.song_title));
        assertTrue(text(music, R.id.song_details), text(music, R.id.song_details).startsWith("Synthwave · "));
        Host.until(() -> music.findViewById(R.id.liked_empty).getVisibility() == View.VISIBLE);
        Host.until(() -> text(music, R.id.for_chat).equals("A song for +31 6 12345678"));
    }

    @Test
    public void choosingStylesSavesThemAndPicksASongThatFits() {
        Application app = phone("9");
        MusicActivity music = open(new Intent(app, MusicActivity.class));
        // Adding Dubstep gives {"4", "9"}, and the current Synthwave song still fits, so it stays.
        // Removing Synthwave leaves {"4"}, the song no longer fits, and a Dubstep song is picked,
        // with the hint for a single style.
        Ui.tap(music.findViewById(R.id.styles), "Dubstep");
        assertEquals(Genre.SYNTHWAVE.code, music.currentSong.style);
        assertEquals(Set.of("4", "9"), app.getSharedPreferences("wisp_music", 0).getStringSet("styles", null));
        Ui.tap(music.findViewById(R.id.styles), "Synthwave");
        assertEquals(Set.of("4"), app.getSharedPreferences("wisp_music", 0).getStringSet("styles", null));
        assertEquals(Genre.DUBSTEP.code, music.currentSong.style);
        assertEquals(music.getString(R.string.music_styles_one), text(music, R.id.shuffle_hint));
    }

    @Test
    public void playsSeeksAndStops() {
        Application app = phone("4");
        MusicActivity music = open(new Intent(app, MusicActivity.class));
        // Play starts an AudioTrack and also starts SongService; the first click plays and the
        // second stops.
        music.findViewById(R.id.play).performClick();
        Host.until(() -> playing());
        assertEquals(music.currentSong, SongPlayer2.INSTANCE.getStream());
        assertEquals(music.getString(R.string.music_stop), text(music, R.id.play));
        assertEquals(SongService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Slider slider = music.findViewById(R.id.song_progress);
        // Seeking to the middle lands no earlier than half the frames minus 2% (totalFrames / 50).
        // The time label then reads one or two minutes.
        drag(slider, 0.5f);
        long half = SongPlayer2.INSTANCE.song.totalFrames / 2;
        assertTrue(SongPlayer2.INSTANCE.song.getPlaybackPosition() >= half - SongPlayer2.INSTANCE.song.totalFrames / 50);
        Host.until(() -> text(music, R.id.song_time).startsWith("1:") || text(music, R.id.song_time).startsWith("2:"));

        music.findViewById(R.id.play).performClick();
        Host.until(() -> text(music, R.id.play).equals(music.getString(R.string.music_play)));
        // After stopping there is no stream.
        assertNull(SongPlayer2.INSTANCE.getStream());
    }

    /** The current song's samples go to the speaker. */
    private static boolean playing() {
        // False while no song is loaded or no track exists yet.
        SongPlayer song = SongPlayer2.INSTANCE.song;
        AudioTrack track = song == null ? null : song.audioTrack;
        return track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    /** A finger presses the slider at a fraction of its width and lets go. */
    static void drag(Slider slider, float fraction) {
        // x stays inside the slider's padding. For width 1000 with 20 padding on each side,
        // fraction 0.5 gives 20 + 0.5 * 960 = 500.
        long now = SystemClock.uptimeMillis();
        float x = slider.getPaddingLeft() + fraction * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight());
        float y = slider.getHeight() / 2f;
        // Down, move and up at the same point, 50 ms apart, so the slider treats it as one tap at
        // that value.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void keepsPlayingInTheBackgroundUntilTheNotificationsStop() throws Exception {
        Application app = phone("4");
        // The controller is kept so the screen can be destroyed while the song plays.
        var controller = Screens.start(MusicActivity.class, new Intent(app, MusicActivity.class));
        MusicActivity music = controller.get();
        music.findViewById(R.id.play).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        // Builds the service from the intent the screen started and runs it with start id 1.
        ServiceController<SongService> service = Robolectric.buildService(SongService.class, start).create().startCommand(0, 1);
        // Destroying the screen does not stop playback; the service keeps a foreground
        // notification titled with the song name.
        controller.pause().stop().destroy();
        Host.until(() -> playing());
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(music.currentSong.generateName(), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.music_stop), shown.actions[0].title.toString());
        assertEquals(music.currentSong, SongPlayer2.INSTANCE.getStream());

        // Sending the notification's Stop intent as start id 2 makes the service stop itself and
        // leave the foreground, and the player loses its stream.
        Intent stop = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        Host.until(() -> shadowOf(service.get()).isStoppedBySelf());
        assertNull(SongPlayer2.INSTANCE.getStream());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void nextSongIsAnotherOfTheChosenStyles() {
        // With one style, next gives a different song in that same style, and the title follows
        // it.
        Application app = phone("7");
        MusicActivity music = open(new Intent(app, MusicActivity.class));
        Song2 first = music.currentSong;
        music.findViewById(R.id.next).performClick();
        assertNotEquals(first, music.currentSong);
        assertEquals(Genre.LOFI_HIP_HOP.code, music.currentSong.style);
        assertEquals(music.currentSong.generateName(), text(music, R.id.song_title));
    }

    @Test
    public void aLikedSongIsListedPlayedAndRemoved() {
        Application app = phone("2");
        MusicActivity music = open(new Intent(app, MusicActivity.class));
        Song2 liked = music.currentSong;
        // Liking adds a row named after the song and hides the empty view.
        music.findViewById(R.id.like).performClick();
        Host.until(() -> music.likedList.getChildCount() == 1);
        assertEquals(liked.generateName(), Ui.texts(music.likedList).get(0));
        assertEquals(View.GONE, music.likedEmpty.getVisibility());

        // After moving on, tapping the liked row makes it current again and plays it.
        music.findViewById(R.id.next).performClick();
        music.likedList.getChildAt(0).performClick();
        assertEquals(liked, music.currentSong);
        Host.until(() -> liked.equals(SongPlayer2.INSTANCE.getStream()) && playing());

        // Unliking from the row empties the list, and the like button returns to its "like"
        // description.
        music.likedList.getChildAt(0).findViewById(R.id.unlike).performClick();
        Host.until(() -> music.likedEmpty.getVisibility() == View.VISIBLE);
        assertEquals(0, music.likedList.getChildCount());
        assertEquals(music.getString(R.string.cd_music_like), music.likeButton.getContentDescription().toString());
    }

    @Test
    public void singAlongSettingsAndAnInstalledVoiceAreKept() {
        Application app = phone("1");
        // Two voices, one local for the United Kingdom and one needing the network for the US.
        // Only the first three dialog texts are checked below.
        ShadowTextToSpeech.addVoice(new Voice("en-gb-x-local", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Set.of()));
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-network", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, true, Set.of()));
        MusicActivity music = open(new Intent(app, MusicActivity.class));
        ((CompoundButton) music.findViewById(R.id.sing_along)).performClick();
        ((CompoundButton) music.findViewById(R.id.sing_choir)).performClick();
        ((CompoundButton) music.findViewById(R.id.sing_vibrato)).performClick();
        // Each toggle was clicked once: sing and choir end on, vibrato ends off.
        var prefs = app.getSharedPreferences("wisp_music", 0);
        assertTrue(prefs.getBoolean("sing", false));
        assertTrue(prefs.getBoolean("sing_choir", false));
        assertFalse(prefs.getBoolean("sing_vibrato", true));

        music.findViewById(R.id.sing_voice).performClick();
        // The phone's speech engine has bound and started.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine does not report startup by itself, so onInit is fired here before the
        // voice list can appear.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Host.until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(java.util.List.of(music.getString(R.string.music_voice_title), music.getString(R.string.music_voice_automatic),
                "Voice 1 · United Kingdom"), Ui.texts(Ui.dialog()).subList(0, 3));
        ListView voices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // List position 1 is the first real voice, after "automatic". Choosing it previews the
        // word "home" with that voice.
        voices.performItemClick(voices.getChildAt(1), 1, 1);
        Host.until(() -> "home".equals(shadowOf(engine).getLastSpokenText()));
        assertEquals("en-gb-x-local", shadowOf(engine).getCurrentVoice().getName());
        // Only the pick button saves the voice name and shows it on the screen.
        Ui.tap(Ui.dialog(), music.getString(R.string.music_voice_pick));
        Host.until(() -> "en-gb-x-local".equals(prefs.getString("sing_voice", null)));
        Host.until(() -> text(music, R.id.sing_voice_name).equals("Voice 1 · United Kingdom"));
    }

    @Test
    public void exportsTheSongAsAnM4aToShare() {
        // Chiptune renders fastest, and an export renders the whole song.
        Application app = phone("8");
        // Share offers a file option. That option renders the song to cache/export/<song name>.m4a
        // and starts a chooser around an audio/mp4 send, with a stream URI ending in the encoded
        // file name.
        MusicActivity music = open(new Intent(app, MusicActivity.class));
        music.findViewById(R.id.share).performClick();
        Ui.tap(Ui.dialog(), music.getString(R.string.music_share_file));
        Host.until(() -> shadowOf(music).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(music).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/mp4", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        File file = new File(app.getCacheDir(), "export/" + music.currentSong.generateName() + ".m4a");
        assertTrue(uri.toString(), uri.toString().endsWith(Uri.encode(file.getName())));
        assertTrue(file.length() > 0);
    }
}
