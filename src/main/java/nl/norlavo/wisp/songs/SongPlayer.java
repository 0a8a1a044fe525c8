package nl.norlavo.wisp.songs;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.norlavo.wisp.music.Lyrics;
import nl.norlavo.wisp.music.Score;
import nl.norlavo.wisp.music.Singer;
import nl.norlavo.wisp.music.Song;
import nl.norlavo.wisp.music.Synth;
import nl.norlavo.wisp.voice.AudioFocus;

/**
 * Plays the background music: {@link Synth} renders the samples on a worker thread and they are
 * played through an {@link AudioTrack} with {@link AudioAttributes#USAGE_MEDIA}.
 *
 * <p>{@link SongService} is started while a song plays.
 *
 * <p>Only one song at a time. Stopping is explicit (the stop button) or a side effect of other
 * audio taking the audio focus ({@linkplain AudioFocus Focus}).
 *
 * <p>With sing along switched on, the song also sings itself: the lyrics are sung note by note by
 * {@link Singer} with an offline Android text-to-speech voice, and the result is handed to the
 * synth to mix in on top of the tune.
 */
public final class SongPlayer {
    /**
     * Must match the name SongVoice logs under, so both classes' messages can be filtered with one
     * tag.
     */
    private static final String TAG = "WispSongs";
    private static final int SAMPLE_RATE = 44100;
    private static final SongPlayer INSTANCE = new SongPlayer();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * Application context from the latest play(). It is null until then, which is why setSinging()
     * and finished() check it.
     */
    private Context app;
    /**
     * Guarded by this. Focus callbacks and finished() compare their Playback against it by
     * identity to tell whether they still own the playback.
     */
    private Playback current;
    /** Sing along was asked for but the phone has no offline voice to sing with. */
    volatile boolean voiceMissing;

    private SongPlayer() {
    }

    public static SongPlayer get() {
        return INSTANCE;
    }

    public void addListener(Listener l) {
        listeners.addIfAbsent(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    public synchronized Song song() {
        return current == null ? null : current.song;
    }

    public synchronized long messageId() {
        return current == null ? -1 : current.messageId;
    }

    /** 0..1, the amount played. */
    public synchronized float progress() {
        return current == null ? 0 : current.progress();
    }

    /** [played seconds, total seconds]. */
    public synchronized int[] seconds() {
        if (current == null) {
            return new int[] {0, 0};
        }
        // Frames become whole seconds, rounded down. For example, 88200 played frames at 44100 Hz
        // gives 2.
        return new int[] {(int) (current.played() / SAMPLE_RATE), (int) (current.total / SAMPLE_RATE)};
    }

    /**
     * Starts a song, replacing anything already playing. {@code messageId} is the message that
     * started it, or -1 for an independent song. Returns false when the audio focus was refused
     * or the song isn't playable.
     */
    public boolean play(Context context, Song song, long messageId, float from) {
        // Checked before stop(), so an unplayable song leaves the current one playing.
        if (!song.playable()) {
            return false;
        }
        // The old song is stopped and its focus abandoned before the new focus is asked for. If
        // that request is refused, nothing plays afterwards.
        stop();
        app = context.getApplicationContext();
        Playback p = new Playback(song, messageId, from);
        p.singing = Songs.sing(app);
        // The callback captures this Playback, so a later focus loss stops only this song, never a
        // successor.
        p.focus = AudioFocus.forPlayback(app, () -> stopIf(p));
        // current is only set after focus is granted, so a refused song is never visible through
        // song() or messageId().
        if (!p.focus.request()) {
            return false;
        }
        synchronized (this) {
            current = p;
        }
        // Generating the score and rendering happen on this thread, so play() returns without
        // waiting for them.
        new Thread(() -> p.run(this), "song").start();
        SongService.start(app);
        changed();
        return true;
    }

    /**
     * Sing along is switched on but the phone has no offline voice to sing with - the tune
     * itself still plays.
     */
    public boolean voiceMissing() {
        return voiceMissing;
    }

    /** Starts or stops the singing on the song that is playing - switching it mid-song works. */
    public void setSinging(boolean on) {
        Playback p;
        Context c;
        synchronized (this) {
            p = current;
            c = app;
        }
        if (p != null && c != null) {
            p.setSinging(on, c, this);
        }
    }

    /** Jump to roughly 0..1 of the song; the render thread does the actual work. */
    public synchronized void seek(float fraction) {
        if (current != null) {
            // Clamped to 0..1. Example: fraction 0.5 with total 88200 gives seekTo 44100. Until
            // the render thread picks this up, played() reports seekTo, so the position shown
            // jumps at once.
            fraction = Math.max(0, Math.min(1, fraction));
            current.seekTo = Math.round(fraction * current.total);
        }
    }

    public void stop() {
        Playback p;
        synchronized (this) {
            p = current;
            // Cleared under the lock first, so finished() on the render thread sees it is no
            // longer current and starts no follow-up song.
            current = null;
        }
        if (p == null) {
            return;
        }
        // Ends the render loop. The render thread pauses, flushes and releases the track itself.
        p.stopped = true;
        p.focus.abandon();
        changed();
    }

    /**
     * Stops the current song, but only if it is still the one these focus callbacks belong to -
     * a callback arriving after its song ended must not kill whatever plays since.
     */
    private void stopIf(Playback p) {
        synchronized (this) {
            if (current != p) {
                return;
            }
        }
        // Called outside the lock: stop() takes it again and also abandons focus and notifies
        // listeners.
        stop();
    }

    /**
     * Runs on the render thread for every Playback that ran, whether it ended, was stopped or
     * failed.
     */
    private void finished(Playback p) {
        boolean again;
        Context c;
        synchronized (this) {
            if (current != p) {
                return;
            }
            again = p.ended && p.messageId < 0;
            c = app;
        }
        // An independent song that ended on its own is followed by the next one. Song messages
        // are never replaced: they stop where they end.
        if (again && c != null && Songs.enabled(c)) {
            var song = Songs.next(c, random);
            var next = new Playback(song, -1, 0);
            next.singing = Songs.sing(c);
            next.focus = AudioFocus.forPlayback(c, () -> stopIf(next));
            // The next song's focus is requested while the old one still holds focus. The old
            // focus is abandoned only after the switch.
            if (next.focus.request()) {
                synchronized (this) {
                    // stop() or play() may have run while the lock was free. In that case the
                    // fresh focus is given back and nothing starts.
                    if (current != p) {
                        next.focus.abandon();
                        return;
                    }
                    current = next;
                }
                p.focus.abandon();
                new Thread(() -> next.run(this), "song").start();
                changed();
                return;
            }
        }
        // No next song, or the focus refused it: this one is over.
        stopIf(p);
    }

    /**
     * Listeners are always called on the main thread. The copy-on-write list lets them add or
     * remove themselves while being notified.
     */
    private void changed() {
        main.post(() -> {
            for (var l : listeners) {
                l.onSongChanged();
            }
        });
    }

    /** The octave shift to sing at, measured against the voice's own pitch. */
    static int octaves(SongVoice voices, Score score, Lyrics lyrics) {
        var home = voices.say("home");
        // A fixed reference word is spoken to measure the voice's own pitch. If it can't be
        // spoken, 0 Hz is passed.
        return Singer.octaveShift(score, lyrics, home == null ? 0 : Singer.voiceHz(home.pcm, home.rate));
    }

    /**
     * One syllable at its note, cached by (word, pitch, length): the same words come back at the
     * same pitches, and there is no point asking the synthesiser for the same sound again.
     */
    static Singer.Sung take(SongVoice voices, Score score, Lyrics lyrics, int note, int octaves, Map<String, Singer.Sung> cache, int rate) {
        var n = score.notes.get(lyrics.notes[note]);
        // Example key: "la/62/4". The same word at another pitch or length is sung and cached
        // separately.
        var key = lyrics.words[note] + "/" + n.pitch + "/" + n.length;
        var sung = cache.get(key);
        if (sung != null) {
            return sung;
        }
        var said = voices.say(lyrics.words[note]);
        // Failures are not cached, so the word is asked for again next time.
        if (said == null) {
            return null;
        }
        // Each step lasts 15/bpm seconds, a quarter of a beat. Example: length 4 at 120 bpm gives
        // 4 * 15 / 120 = 0.5 s.
        double seconds = n.length * 15.0 / score.bpmAt(n.step / 16);
        sung = Singer.sing(said.pcm, said.rate, Singer.hz(n.pitch, octaves), seconds, rate);
        cache.put(key, sung);
        return sung;
    }

    public interface Listener {
        void onSongChanged();
    }

    /** One song from generate to release of the hardware. */
    private static final class Playback {
        final Song song;
        final long messageId;
        final float from;
        AudioFocus focus;
        volatile Synth synth;
        volatile Score score;
        /** Sing along wanted; the singer starts once the synth is ready. */
        volatile boolean singing;
        private volatile Thread singer;
        volatile AudioTrack track;
        /**
         * Starts at 1, so progress() never divides by zero before the synth knows the real length.
         */
        volatile long total = 1;
        /** The playback head at the moment {@link #base} was set. */
        volatile long headAtBase;
        /**
         * Song frame that headAtBase corresponds to, so played() = base + head - headAtBase.
         * Example: after seeking to 44100 with the head at 10000, a head of 12000 means 46100
         * frames played.
         */
        volatile long base;
        /** >= 0 while seeking: jump here on the next loop iteration. */
        volatile long seekTo = -1;
        volatile boolean stopped;
        /** True when it played out completely instead of being stopped. */
        volatile boolean ended;

        Playback(Song song, long messageId, float from) {
            this.song = song;
            this.messageId = messageId;
            this.from = from;
        }

        /** Starts the singer, or clears the sung notes and unmutes the tune. */
        void setSinging(boolean on, Context context, SongPlayer player) {
            // Recorded even before the synth exists; run() starts the singer once it does.
            singing = on;
            var synth = this.synth;
            if (synth == null) {
                return;
            }
            if (on) {
                startSinging(context, player);
            } else {
                synchronized (this) {
                    singer = null;
                }
                synth.clearSinging();
                synth.mute(null);
            }
        }

        /**
         * Sings the lyrics into the synth on a background thread, one note at a time, starting
         * from the first note not yet played. Each sung note is muted in the tune, so the voice
         * and the song don't double.
         */
        void startSinging(Context context, SongPlayer player) {
            // Locked on the Playback so setSinging() and run() can't both start a singer. A singer
            // that is still alive is left as it is.
            synchronized (this) {
                if (singer != null && singer.isAlive()) {
                    return;
                }
                var synth = this.synth;
                var score = this.score;
                var lyrics = synth != null && score != null ? Lyrics.of(song, score) : null;
                if (lyrics == null || lyrics.notes.length == 0) {
                    return;
                }
                singer = new Thread(() -> sing(context, player, synth, score, lyrics), "song-voice");
                // Daemon, so a singer blocked on the speech engine never keeps the process alive.
                singer.setDaemon(true);
                singer.start();
            }
        }

        private void sing(Context context, SongPlayer player, Synth synth, Score score, Lyrics lyrics) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            var voices = SongVoice.get(context);
            if (!voices.available()) {
                Log.i(TAG, "Sing along: no offline English voice");
                // The flag lives on the player, not on this Playback. It is reset as soon as a
                // voice is found.
                player.voiceMissing = true;
                player.changed();
                return;
            }
            player.voiceMissing = false;
            int octaves = SongPlayer.octaves(voices, score, lyrics);
            long played = played();
            // Where to start in the cycle: the first note we haven't got to yet.
            int start = 0;
            // Converts a note's step into frames: step * 15 / bpm * 44100. Example: step 16 at 120
            // bpm is 2 s, which is 88200 frames.
            while (start < lyrics.notes.length
                    && Math.round(score.notes.get(lyrics.notes[start]).step * 15.0 / score.bpm * SAMPLE_RATE) < played) {
                start++;
            }
            var muted = new ArrayList<Integer>();
            var cache = new HashMap<String, Singer.Sung>();
            for (int step = 0; step < lyrics.notes.length && singing && !stopped && singer == Thread.currentThread(); step++) {
                // Wraps around, so the notes before start are sung after the last one.
                int note = (start + step) % lyrics.notes.length;
                var sung = take(voices, score, lyrics, note, octaves, cache, SAMPLE_RATE);
                // take() can block on the engine for seconds. If singing was switched off or the
                // song stopped meanwhile, the note is dropped.
                if (sung == null || !singing || stopped || singer != Thread.currentThread()) {
                    continue;
                }
                synth.sing(lyrics.notes[note], sung.samples, sung.preroll);
                muted.add(lyrics.notes[note]);
                if (muted.size() == 1 || muted.size() % 50 == 0 || muted.size() == lyrics.notes.length) {
                    Log.i(TAG, "Sing along: " + muted.size() + " of " + lyrics.notes.length + " notes sung");
                }
                // mute() always receives every note sung so far, not just the new one.
                var indices = new int[muted.size()];
                for (int i = 0; i < indices.length; i++) {
                    indices[i] = muted.get(i);
                }
                // Skipped once singing is off, so the tune stays unmuted after setSinging(false).
                if (singing && singer == Thread.currentThread()) {
                    synth.mute(indices);
                }
            }
        }

        /** The track's playback head in frames. */
        long head() {
            var t = track;
            if (t == null) {
                return headAtBase;
            }
            try {
                // The head position is an unsigned 32-bit counter in an int. The mask reads, for
                // example, -1 as 4294967295.
                return t.getPlaybackHeadPosition() & 0xFFFFFFFFL;
            } catch (IllegalStateException e) {
                return headAtBase;
            }
        }

        /** Frames played so far. */
        long played() {
            long seek = seekTo;
            if (seek >= 0) {
                return seek;
            }
            // Capped at total, because the head can pass the song's end while the tail drains.
            return Math.min(total, base + head() - headAtBase);
        }

        float progress() {
            return Math.min(1, played() / (float) total);
        }

        void run(SongPlayer player) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            AudioTrack t = null;
            try {
                var score = song.score();
                var s = new Synth(score, SAMPLE_RATE);
                // score is published before synth, so anyone who sees synth as non-null also sees
                // score.
                this.score = score;
                synth = s;
                total = s.totalFrames();
                // Covers sing along switched on before the synth existed, when setSinging() could
                // only record it.
                if (singing) {
                    startSinging(player.app, player);
                }
                if (from > 0) {
                    // The start position goes through the same seek path as a user seek, on the
                    // first loop iteration.
                    seekTo = Math.round(from * total);
                }

                int min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                t = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(SAMPLE_RATE)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                                .build())
                        .setBufferSizeInBytes(Math.max(min * 2, SAMPLE_RATE * 2))
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
                track = t;

                // 4096 shorts hold 2048 stereo frames; render() returns frames, hence frames * 2
                // shorts written.
                short[] buf = new short[4096];
                boolean playing = false;
                // After the last sample the track keeps playing out what it has buffered, which
                // takes a moment - the head only reaches .total once it is done.
                long tail = 0;
                while (!stopped) {
                    long seek = seekTo;
                    if (seek >= 0) {
                        // Discards buffered audio of the old position. The head read after the
                        // flush becomes the new reference.
                        t.pause();
                        t.flush();
                        headAtBase = t.getPlaybackHeadPosition() & 0xFFFFFFFFL;
                        base = seek;
                        // Cleared only if no newer seek arrived meanwhile; a newer target is
                        // handled on the next iteration.
                        if (seekTo == seek) {
                            seekTo = -1;
                        }
                        s.seek(seek);
                        tail = 0;
                        playing = false;
                    }
                    int frames = s.render(buf);
                    if (frames > 0) {
                        t.write(buf, 0, frames * 2);
                        // Playback starts after the first write, so the track never starts empty.
                        if (!playing) {
                            t.play();
                            playing = true;
                        }
                    } else {
                        if (tail == 0) {
                            if (!playing) {
                                // A track that was never started has to play, or the stop below
                                // would have nothing to drain.
                                t.play();
                            }
                            // Drains the buffer instead of discarding it - the last notes play out.
                            t.stop();
                            // Waits at most 2.5 s for the drain, polling every 50 ms.
                            tail = System.currentTimeMillis() + 2500;
                            playing = true;
                            continue;
                        }
                        if (played() >= total || System.currentTimeMillis() > tail) {
                            // Only set here. A stop or an error leaves it false, so finished()
                            // never chains a next song after those.
                            ended = true;
                            break;
                        }
                        Thread.sleep(50);
                    }
                }
            } catch (Exception e) {
                // A player must never take the app down with it.
                Log.w(TAG, "Song stopped", e);
            } finally {
                if (t != null) {
                    // stop() drains the buffered samples so the song plays out to its end, but a
                    // stopped song must be cut off right away, not allowed to finish first.
                    try {
                        if (stopped) {
                            t.pause();
                            t.flush();
                        }
                        t.stop();
                    } catch (IllegalStateException ignore) {
                    }
                    t.release();
                }
                // Cleared before finished(), so head() falls back to headAtBase from now on.
                track = null;
                player.finished(this);
            }
        }
    }
}
