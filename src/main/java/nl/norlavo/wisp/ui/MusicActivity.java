/*
 * Player screen for generated songs, built around the shared SongPlayer2 instance. currentSong and
 * startPosition hold this screen's selection; startSong resets the views and queues background
 * work, and updateControls compares the selection with the player's stream to show play or stop.
 * While that song plays, startProgressUpdates refreshes the slider and time every 250 ms. The
 * activity listens to the player from onStart to onStop, and onFinished switches to any other song
 * the player has moved to. Style chips and sing switches are loaded from the wisp_music settings
 * in onCreate.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

import java.security.SecureRandom;
import java.util.EnumSet;
import java.util.Locale;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.songs.SongService;

import androidx.appcompat.app.AlertController.AlertParams;
import androidx.core.content.ContextCompat;
import app.features.GameHelper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.media.SongPlayer2;
import app.media.OnFinishListener;
import app.media.PlaybackRunnable;
import app.media.SongPlayer;
import nl.norlavo.wisp.voice.AudioFocus;
import app.delegate.TaskRunnable;
import app.synth.Genre;
import app.synth.LyricGenerator;
import app.synth.Song2;

public class MusicActivity extends BaseWispActivity implements OnFinishListener {
    public static final int REQUEST_CODE_UNUSED;
    public TextView songTitle;
    public TextView songDetails;
    public TextView songTime;
    public Slider progressSlider;
    public MaterialButton playButton;
    public ImageButton likeButton;
    public LinearLayout likedList;
    public TextView likedEmpty;

    /**
     * Passed to GameHelper.randomSong in onCreate to pick the first song when nothing is
     * streaming.
     */
    public final SecureRandom random = new SecureRandom();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted by startProgressUpdates and removed by updateControls and onStop.
     */
    public final MusicTask progressTicker = new MusicTask(this, 0);
    public String address;
    public Song2 currentSong;
    /**
     * -1 means no saved position. selectSong keeps it only when the same song is chosen again.
     */
    public long startPosition = -1L;
    public boolean liked;
    /**
     * While true, the slider and time text are not overwritten by playback progress.
     */
    public boolean seeking;

    static {
        REQUEST_CODE_UNUSED = 0;
    }

    /**
     * Whole minutes, then seconds padded to two digits: 125 gives "2:05". Locale.ROOT keeps the
     * digits ASCII.
     */
    public static String formatTime(int seconds)
    {
        return seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", Integer.valueOf(seconds % 60));
    }

    /**
     * Asks for confirmation before sending. Title and message are set directly on the builder's
     * AlertParams, cancel just dismisses, and the send button hands song and recipient to
     * ShareSongListener.
     */
    public final void shareSong(Song2 song, String recipientAddress, String recipientName)
    {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        String title = this.getString(R.string.music_share_title, song.generateName());
        AlertParams params = builder.P;
        params.mTitle = title;
        params.mMessage = this.getString(R.string.music_share_body, recipientName);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.music_send, new ShareSongListener(this, recipientAddress, song, recipientName));
        builder.show();
    }

    public final boolean isCurrentSongPlaying()
    {
        // True only when the player's current stream is this screen's song.
        return this.currentSong.equals(SongPlayer2.INSTANCE.getStream());
    }

    public final void selectSong(Song2 song)
    {
        // Choosing the current song again keeps its saved position; any other song gets -1 and
        // starts fresh.
        this.startSong(song, song.equals(this.currentSong) ? this.startPosition : -1L);
    }

    public final void startSong(Song2 song, long position)
    {
        this.currentSong = song;
        this.startPosition = position;
        this.songTitle.setText(song.generateName());
        this.songDetails.setText("");
        this.songTime.setText("");
        this.progressSlider.setValue(0.0F);
        // The liked state is reset here, before the queued task runs, so the previous song's heart
        // does not stay showing.
        this.liked = false;
        this.updateLikeButton();
        this.executor.execute(new MusicTask2(this, song, 0));
        this.updateControls();
    }

    public final void updateControls()
    {
        this.updateSingHint();
        boolean playing = this.isCurrentSongPlaying();
        this.playButton.setText(playing ? R.string.music_stop : R.string.music_play);
        this.playButton.setIconResource(playing ? R.drawable.ic_stop : R.drawable.ic_play);
        // Pending ticks are cleared before restarting, so only one chain of progress updates is
        // ever queued.
        this.mainHandler.removeCallbacks(this.progressTicker);
        if (playing) {
            this.startProgressUpdates();
            return;
        }
        if (!this.seeking) {
            this.progressSlider.setValue(0.0F);
            this.songTime.setText("");
        }
    }

    public final void startProgressUpdates()
    {
        if (!this.isCurrentSongPlaying()) {
            return;
        }
        if (!this.seeking) {
            SongPlayer2 player = SongPlayer2.INSTANCE;
            // Player progress is a fraction scaled to the slider's 0–1000 range and clamped:
            // 0.4237 becomes 424, and anything over 1 becomes 1000.
            this.progressSlider.setValue(Math.max(0, Math.min(1000, Math.round(player.getProgress() * 1000.0F))));
            int[] times = player.getTimes();
            this.songTime.setText(MusicActivity.formatTime(times[0]) + " / " + MusicActivity.formatTime(times[1]));
        }
        // Schedules the ticker again; the chain ends once the check at the top finds the song no
        // longer playing.
        this.mainHandler.postDelayed(this.progressTicker, 250L);
    }

    /**
     * When singing is enabled, a playing player gives the no-voice warning first, then a genre
     * with no instruments from LyricGenerator gives the no-tune warning; otherwise the muted help
     * text is shown.
     */
    public final void updateSingHint()
    {
        TextView hint = this.findViewById(R.id.sing_hint);
        boolean sing = this.getApplicationContext().getSharedPreferences("wisp_music", Context.MODE_PRIVATE).getBoolean("sing", false);
        Song2 song = this.currentSong;
        Genre genre;
        if (song == null) {
            genre = null;
        } else {
            genre = Genre.fromCode(song.style);
        }
        if (sing && SongPlayer2.INSTANCE.playing) {
            hint.setText(R.string.music_sing_no_voice);
            hint.setTextColor(this.getColor(R.color.seal));
            return;
        }
        if (sing && genre != null && LyricGenerator.instrumentsFor(genre) == null) {
            hint.setText(R.string.music_sing_no_tune);
            hint.setTextColor(this.getColor(R.color.seal));
            return;
        }
        hint.setText(R.string.music_sing_help);
        hint.setTextColor(this.getColor(R.color.muted));
    }

    public final void updateStylesHint(EnumSet styles)
    {
        TextView hint = this.findViewById(R.id.shuffle_hint);
        // An empty set counts as all styles, one chip gives the single-style text, and two or more
        // give the "some" text.
        hint.setText(styles.isEmpty() ? R.string.music_styles_all
                : styles.size() == 1 ? R.string.music_styles_one
                : R.string.music_styles_some);
    }

    public final void loadSingVoiceName()
    {
        String voice = this.getApplicationContext().getSharedPreferences("wisp_music", Context.MODE_PRIVATE).getString("sing_voice", null);
        TextView voiceName = this.findViewById(R.id.sing_voice_name);
        // With no saved voice, the automatic label is set at once; otherwise the name is filled in
        // from the executor.
        if (voice == null) {
            voiceName.setText(R.string.music_voice_automatic);
            return;
        }
        this.executor.execute(new MusicTitleTask(this, voice, voiceName));
    }

    /**
     * Plays only when the song's style maps to a Genre and generator is 1, and only if audio focus
     * is granted; every other case shows the can't-play toast. Song and focus are stored under the
     * player's lock before the "song" thread starts, and the foreground SongService is started
     * after that.
     */
    public final void startPlayback(float startFraction)
    {
        SongPlayer2 player = SongPlayer2.INSTANCE;
        Song2 song = this.currentSong;
        long position = this.startPosition;
        Genre genre = Genre.fromCode(song.style);
        int generator = song.generator;
        if (genre != null && generator == 1) {
            // Any current playback is stopped before the new request and focus replace it.
            player.stop();
            Context appContext = this.getApplicationContext();
            player.context = appContext;
            SongPlayer request = new SongPlayer(song, position, startFraction);
            request.voicesEnabled = GameHelper.musicPrefs(appContext).getBoolean("sing", false);
            // The one-element array lets the callback, which is built before the AudioFocus, reach
            // it once it is stored.
            AudioFocus[] focusHolder = new AudioFocus[1];
            androidx.activity.RunnableDispatcher focusCallback = new androidx.activity.RunnableDispatcher(player, 16, focusHolder);
            AudioFocus focus = new AudioFocus(appContext, 2, 2, focusCallback, 0);
            focusHolder[0] = focus;
            if (focus.request()) {
                synchronized (player) {
                    player.song = request;
                    player.focus = focus;
                }
                new Thread(new PlaybackRunnable(player, request, 0), "song").start();
                ContextCompat.startForegroundService(appContext, new Intent(appContext, SongService.class));
                player.handler.post(new TaskRunnable(25, player));
                return;
            }
        }
        Toast.makeText(this, R.string.music_cant_play, Toast.LENGTH_LONG).show();
    }

    public final void updateLikeButton()
    {
        // Icon and accessibility label both follow liked, so the label always describes the action
        // a tap will take.
        this.likeButton.setImageResource(this.liked ? R.drawable.ic_heart : R.drawable.ic_heart_outline);
        this.likeButton.setContentDescription(this.getString(this.liked ? R.string.cd_music_unlike
                : R.string.cd_music_like));
    }

    @Override
    public final void onFinished()
    {
        // Also called from onStart to catch up with changes made while the screen was stopped. If
        // the player now streams a different song, that song is adopted at the player's position;
        // otherwise only the controls are refreshed.
        SongPlayer2 player = SongPlayer2.INSTANCE;
        Song2 stream = player.getStream();
        if (stream != null && !stream.equals(this.currentSong)) {
            this.startSong(stream, player.getPosition());
            return;
        }
        this.updateControls();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentWithInsets(R.layout.activity_music);
        this.address = this.getIntent().getStringExtra("address");
        this.songTitle = this.findViewById(R.id.song_title);
        this.songDetails = this.findViewById(R.id.song_details);
        this.songTime = this.findViewById(R.id.song_time);
        this.progressSlider = this.findViewById(R.id.song_progress);
        this.playButton = this.findViewById(R.id.play);
        this.likeButton = this.findViewById(R.id.like);
        this.likedList = this.findViewById(R.id.liked);
        this.likedEmpty = this.findViewById(R.id.liked_empty);
        // The address extra is optional; when present, the for-chat label is shown and filled in
        // on the executor.
        if (this.address != null) {
            TextView forChat = this.findViewById(R.id.for_chat);
            forChat.setVisibility(View.VISIBLE);
            this.executor.execute(new UiTask(this, 12, forChat));
        }
        ChipGroup styleGroup = this.findViewById(R.id.styles);
        EnumSet savedStyles = GameHelper.loadStyles(this);
        // One checkable chip per Genre, tagged with its genre so the listener can map chips back.
        // Saved styles are checked before the listener is attached, so restoring them does not
        // fire it.
        for (Genre genre : Genre.values()) {
            Chip chip = new Chip(this, null);
            chip.setText(genre.label);
            chip.setCheckable(true);
            chip.setId(View.generateViewId());
            chip.setTag(genre);
            styleGroup.addView(chip);
            if (savedStyles.contains(genre)) {
                chip.setChecked(true);
            }
        }
        this.updateStylesHint(savedStyles);
        styleGroup.setOnCheckedStateChangeListener(new MultiCallback(5, this));
        SongPlayer2 player = SongPlayer2.INSTANCE;
        Song2 stream = player.getStream();
        // Adopting the stream here makes selectSong see the same song and keep the player's
        // position; otherwise currentSong is still null and the random song starts at -1.
        if (stream != null) {
            this.currentSong = stream;
            this.startPosition = player.getPosition();
        }
        this.selectSong(stream == null ? GameHelper.randomSong(this, this.random) : stream);
        long messageId = this.getIntent().getLongExtra("message", -1L);
        // A message extra is handled only on first creation, not when the activity is recreated.
        if (messageId >= 0L && savedInstanceState == null) {
            this.executor.execute(new MultiActionRunnable(this, messageId, 1));
        }
        this.progressSlider.addOnSliderTouchListener(new MusicActivityHolder(this));
        ProgressDispatcher progress = new ProgressDispatcher(this, 1);
        // Forwards each slider change, together with whether the user made it, to the dispatcher.
        this.progressSlider.addOnChangeListener((slider, value, fromUser) -> progress.dispatchProgress(value, fromUser));
        this.playButton.setOnClickListener(new MusicClickListener(this, 1));
        this.findViewById(R.id.next).setOnClickListener(new MusicClickListener(this, 2));
        this.likeButton.setOnClickListener(new MusicClickListener(this, 3));
        this.findViewById(R.id.share).setOnClickListener(new MusicClickListener(this, 4));
        MaterialSwitch singAlong = this.findViewById(R.id.sing_along);
        // Switches start from their saved values, with defaults of sing off, recorded on, choir
        // off and vibrato on, and each one is set before its listener is attached.
        singAlong.setChecked(this.getApplicationContext().getSharedPreferences("wisp_music", Context.MODE_PRIVATE).getBoolean("sing", false));
        singAlong.setOnCheckedChangeListener(new SwitchToggleListener(this, 0));
        MaterialSwitch recorded = this.findViewById(R.id.recorded);
        recorded.setChecked(this.getApplicationContext().getSharedPreferences("wisp_music", Context.MODE_PRIVATE).getBoolean("recorded", true));
        recorded.setOnCheckedChangeListener(new SwitchToggleListener(this, 1));
        MaterialSwitch singChoir = this.findViewById(R.id.sing_choir);
        singChoir.setChecked(this.getApplicationContext().getSharedPreferences("wisp_music", Context.MODE_PRIVATE).getBoolean("sing_choir", false));
        singChoir.setOnCheckedChangeListener(new SwitchToggleListener(this, 2));
        MaterialSwitch singVibrato = this.findViewById(R.id.sing_vibrato);
        singVibrato.setChecked(this.getApplicationContext().getSharedPreferences("wisp_music", Context.MODE_PRIVATE).getBoolean("sing_vibrato", true));
        singVibrato.setOnCheckedChangeListener(new SwitchToggleListener(this, 3));
        this.findViewById(R.id.sing_voice).setOnClickListener(new MusicClickListener(this, 0));
        this.loadSingVoiceName();
        this.executor.execute(new MusicTask(this, 1));
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        // addIfAbsent keeps repeated starts from registering this activity twice.
        SongPlayer2.INSTANCE.listeners.addIfAbsent(this);
        this.onFinished();
    }

    @Override
    public final void onStop()
    {
        SongPlayer2.INSTANCE.listeners.remove(this);
        // Stops progress ticks while the screen is not visible; onStart resynchronizes through
        // onFinished.
        this.mainHandler.removeCallbacks(this.progressTicker);
        super.onStop();
    }
}
