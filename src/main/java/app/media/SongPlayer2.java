package app.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.features.GameHelper;
import app.delegate.TaskRunnable;
import app.synth.AudioRenderer;
import app.synth.BeatAnalysis;
import app.synth.LyricGenerator;
import app.synth.NoteEvent;
import app.synth.PatternTables2;
import app.synth.SampleKey;
import app.synth.Song;
import app.synth.Song2;
import app.synth.Wavetable;
import app.util.MathUtil;

import java.security.SecureRandom;

import nl.norlavo.wisp.voice.AudioFocus;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the one song that plays at a time; after a song a new random one may follow while
 * music is enabled. Also renders the sung words of a song. */
public final class SongPlayer2 {

    public static final SongPlayer2 INSTANCE = new SongPlayer2();

    // mutable state, guarded by this object's monitor
    public SongPlayer song;
    public Context context;
    public AudioFocus focus;
    /** Set while sing-along is on but no offline voice can sing; the music screen shows it. */
    public volatile boolean playing;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    public final SecureRandom random = new SecureRandom();

    /** Called with a song that stopped: if it is still the current one, either a new random
     * song starts or playback stops. */
    public static void startPlayback(SongPlayer2 player, SongPlayer stream) {
        final Context ctx;
        // Each read of song is made under the lock, since another thread may replace or stop it
        // while preferences are read outside it. A callback for a stream that is no longer current
        // then does nothing.
        synchronized (player) {
            if (player.song != stream) return;
            ctx = player.context;
        }
        // Only a song that finished by itself with a negative startFrame gets a follower. The
        // follower is also made with -1, so the chain goes on until music is disabled or stop is
        // called.
        if (stream.finished && stream.startFrame < 0L && ctx != null
            && MathUtil.getPrefBoolean(ctx, "wisp_music", 0, "enabled", false)) {
            final SongPlayer next = new SongPlayer(GameHelper.randomSong(ctx, player.random), -1L, 0f);
            next.voicesEnabled = MathUtil.getPrefBoolean(ctx, "wisp_music", 0, "sing", false);
            synchronized (player) {
                if (player.song != stream) return;
                player.song = next;
            }
            // The swap above has already made next current, so a stop arriving while it renders
            // still reaches it.
            new Thread(new PlaybackRunnable(player, next, 1), "song").start();
            player.handler.post(new TaskRunnable(25, player));
            return;
        }
        synchronized (player) {
            if (player.song != stream) return;
        }
        // Reached when the song ended some other way or music is off. stop clears song, so a
        // repeated callback for this stream returns at the first check.
        player.stop();
    }

    /** Octave shift that brings the median sung note near the pitch of the voice. */
    public static int computeKeyShift(SingingVoice voice, Song song, LyricGenerator lyrics) {
        final int[] lines = lyrics.noteIndices;
        final AudioClip probeWord = voice.synthesizeWord("home");
        final double sungHz = probeWord == null ? 0 : PatternTables2.analyzeBeats(PatternTables2.resample(
            probeWord.sampleRate, probeWord.sampleRate, probeWord.samples), probeWord.sampleRate).pitchHz;
        // No lyric notes or no measurable pitch means no shift. A probe word that can't be said
        // counts as no pitch.
        if (lines.length == 0 || sungHz <= 0) return 0;
        // octaves between the median note and the voice's pitch raised by a factor of 1.35
        final int[] pitches = new int[lines.length];
        for (int i = 0; i < pitches.length; i++)
            pitches[i] = song.events.get(lines[i]).pitch;
        Arrays.sort(pitches);
        // Example: a voice at 200 Hz gives 270 Hz, which is MIDI 60.54. With median note 72,
        // (60.54 - 72) / 12 = -0.96, which rounds to -1 octave.
        final double songKeyMidi = 69d + 12d * Math.log(sungHz * 1.35d / 440d) / Math.log(2);
        // For an even count the upper of the two middle notes is used.
        return (int) Math.round((songKeyMidi - pitches[pitches.length / 2]) / 12);
    }

    /** Sings one lyric word at its note's pitch and length, cached by word, pitch, length and
     * previous pitch; null when the speech engine can't say it. With hum set the word is
     * "ooh" or "aah", changing every eight notes. */
    public static Wavetable renderWord(SingingVoice voice, Song song, LyricGenerator lyrics,
                                       int line, int shift, HashMap cache, boolean hum, boolean vibrato) {
        final int[] lines = lyrics.noteIndices;
        // Humming switches word every eight lyric notes: notes 0-7 get ooh, 8-15 aah.
        final String sung = hum ? (line / 8 % 2 == 0 ? "ooh" : "aah") : lyrics.words[line];
        final NoteEvent note = song.events.get(lines[line]);
        // glide from the previous sung note unless a rest gap separates them
        final NoteEvent prev = line > 0 ? song.events.get(lines[line - 1]) : null;
        // A gap of up to 4 steps between the previous note's end and this start still counts as
        // joined.
        final int fromPitch = prev != null && note.start - (prev.start + prev.length) <= 4
            ? prev.pitch : -1;
        // fromPitch is part of the key because the glide changes the result; -1 means no glide.
        final String key = sung + "/" + note.pitch + "/" + note.length + "/" + fromPitch;
        final Wavetable cached = (Wavetable) cache.get(key);
        if (cached != null) return cached;
        final AudioClip clip = voice.synthesizeWord(sung);
        // A word that can't be said returns before caching, so a later call tries it again.
        if (clip == null) return null;
        // There is one tempo entry per 16 steps. The index is clamped, so notes past the map use
        // its last entry.
        final int row = song.tempoMap != null && song.tempoMap.length != 0
            ? song.tempoMap[Math.max(0, Math.min(song.tempoMap.length - 1, note.start / 16))]
            : song.bpm;
        // Each step lasts a quarter beat: 4 steps at 120 bpm last 0.5 s.
        final double durationSec = note.length * 15d / row;
        final float[] samples = PatternTables2.resample(
            clip.sampleRate, 44100, clip.samples);
        final double f0 = 440d * Math.pow(2, (note.pitch + shift * 12 - 69) / 12d);
        final double fromHz = fromPitch < 0 ? 0 : 440d * Math.pow(2, (fromPitch + shift * 12 - 69) / 12d);
        final double depth = vibrato ? 0.25 : 0; // vibrato, fading in after 0.3 s
        // start from the previous pitch (at most two semitones away), else half a semitone below
        final double glide = fromHz > 0
            ? Math.max(-2d, Math.min(2d, 12d * Math.log(fromHz / f0) / Math.log(2))) : -0.5;
        final double glideTime = fromHz > 0 ? 0.035 : 0.045;
        final BeatAnalysis info = PatternTables2.analyzeBeats(samples, 44100);
        final int speechStart = info.speechStart;
        final int[] beats = info.marks;
        final float[] shaped = info.samples;
        final Wavetable result;
        // When no speech is found, or there are fewer than 16 samples, the word is only faded and
        // not reshaped.
        if (speechStart < 0 || shaped.length < 16) {
            PatternTables2.applyFade(shaped);
            result = new Wavetable(shaped, 0);
        } else {
            // the longest run of voiced marks inside the speech
            int bestFrom = -1, bestTo = -1, runFrom = -1;
            // i runs one past the last mark, so a run that reaches the end is still closed and
            // compared.
            for (int i = 0; i <= beats.length; i++) {
                boolean voiced = i < beats.length && info.voiced[i]
                    && beats[i] >= speechStart && beats[i] <= info.speechEnd;
                if (voiced && runFrom < 0) runFrom = i;
                if (!voiced && runFrom >= 0) {
                    // The comparison is strict, so on a tie the earlier run is kept.
                    if (bestFrom < 0 || beats[i - 1] - beats[runFrom] > beats[bestTo] - beats[bestFrom]) {
                        bestFrom = runFrom;
                        bestTo = i - 1;
                    }
                    runFrom = -1;
                }
            }
            // loop the middle half of that run, or of the whole speech when the run is too short
            final int[] sustain = bestFrom >= 0 && beats[bestTo] - beats[bestFrom] >= info.sampleRate / 25
                ? new int[]{beats[bestFrom] + (beats[bestTo] - beats[bestFrom]) / 4,
                    beats[bestTo] - (beats[bestTo] - beats[bestFrom]) / 4}
                : new int[]{speechStart + (info.speechEnd - speechStart) / 4,
                    info.speechEnd - (info.speechEnd - speechStart) / 4};
            final int loopFrom = sustain[0], loopTo = sustain[1];
            // loopLen is the tail after the loop, which is played unstretched.
            final int loopLen = shaped.length - loopTo;
            final int half = shaped.length / 2;
            // the note's duration after the speech start, plus up to 5512 samples of tail
            final int lead = speechStart + (int) Math.round(durationSec * 44100);
            // The output is never shorter than half the word, and the tail counted here is capped
            // at 5512 samples.
            final int steps = Math.max(half, Math.min(loopLen, 5512) + lead);
            // output span over which the loop section is stretched
            final int eased = steps - loopFrom - loopLen;
            final float[] out = new float[2205 + steps];
            // bend lies between 0 and 6.27. Like seed, it depends only on the note and the clip,
            // so the same input always renders the same.
            final double bend = Math.abs(Double.doubleToLongBits(f0)) % 628L / 100.0;
            long seed = Double.doubleToLongBits(f0) ^ clip.samples.length;
            for (double step = 0; step < steps; ) {
                // position in the word: head as is, loop stretched over the eased span, tail as is
                final double sound = eased > 0 && loopTo > loopFrom
                    ? (step < loopFrom ? step
                    : step < loopFrom + eased
                        ? loopFrom + (step - loopFrom) * (loopTo - loopFrom) / (double) eased
                        : step - loopFrom - eased + loopTo)
                    : step * shaped.length / (double) steps;
                // nearest mark to that position
                int index = Arrays.binarySearch(beats, (int) Math.round(sound));
                // binarySearch needs beats in ascending order. Between two marks the nearer one
                // wins, and a tie goes to the earlier.
                if (index < 0) {
                    final int insertAt = -index - 1;
                    if (insertAt == 0) index = 0;
                    else if (insertAt >= beats.length) index = beats.length - 1;
                    else index = sound - beats[insertAt - 1] <= beats[insertAt] - sound ? insertAt - 1 : insertAt;
                }
                final boolean voiced = info.periods[index] > 0;
                // Unvoiced marks use a fixed 220-sample grain.
                final int radius = voiced ? info.periods[index] : 220;
                // anchor is the mark at or before the position, or -1 when the position lies
                // before the first mark.
                final int anchor = beats[index] <= sound ? index : index - 1;
                // between two voiced marks the two grains are cross-faded
                if (voiced && anchor >= 0 && anchor + 1 < beats.length && info.periods[anchor] > 0
                    && info.periods[anchor + 1] > 0 && beats[anchor + 1] > beats[anchor]) {
                    // between runs from 0 at the anchor mark to 1 at the next one, so the two
                    // grain weights always sum to 1.
                    final float between = Math.max(0f, Math.min(1f, (float) ((sound - beats[anchor])
                        / (beats[anchor + 1] - beats[anchor]))));
                    PatternTables2.mixInWindow(shaped, beats[anchor], radius,
                        out, (int) Math.round(step), 1 - between);
                    PatternTables2.mixInWindow(shaped, beats[anchor + 1], radius,
                        out, (int) Math.round(step), between);
                } else {
                    PatternTables2.mixInWindow(shaped, beats[index], radius,
                        out, (int) Math.round(step), 1f);
                }
                if (voiced) {
                    // one period of the note's pitch, bent by the glide and the vibrato
                    final double elapsed = (step - speechStart) / 44100d;
                    // The bend is in semitones. The glide decays from speech start with time
                    // constant glideTime, and the vibrato ramps from nothing at 0.3 s to full at
                    // 0.6 s. Before speech start, elapsed is treated as 0.
                    final double cents = glide * Math.exp(-Math.max(0, elapsed) / glideTime)
                        + depth * Math.min(1, Math.max(0, (elapsed - 0.3) / 0.3))
                            * Math.sin(elapsed * 32.67256359733385 + bend);
                    // Example: f0 = 220 Hz with no bend advances 200.45 samples.
                    step += 44100d / (f0 * Math.pow(2, cents / 12));
                } else {
                    // unvoiced: a pseudo-random step of 0.3 to 0.7 grain sizes
                    seed = seed * 6364136223846793005L + 1442695040888963407L;
                    // The top 24 bits give a fraction in [0, 1), so the factor runs from 0.6 to
                    // 1.4 times half the radius.
                    step += ((seed >>> 40) / 16777216d * 0.8 + 0.6) * (radius / 2.0);
                }
            }
            PatternTables2.applyFade(out);
            result = new Wavetable(out, speechStart);
        }
        cache.put(key, result);
        return result;
    }

    public synchronized long getPosition() {
        final SongPlayer current = song;
        return current != null ? current.startFrame : -1L;
    }

    public synchronized float getProgress() {
        final SongPlayer current = song;
        // Capped at 1 in case the position runs past totalFrames.
        return current != null ? Math.min(1f, current.getPlaybackPosition() / (float) current.totalFrames) : 0f;
    }

    /**
     * Elapsed and total time in whole seconds at 44100 frames per second; {0, 0} when idle.
     */
    public synchronized int[] getTimes() {
        final SongPlayer current = song;
        return current == null
            ? new int[]{0, 0}
            : new int[]{(int) (current.getPlaybackPosition() / 44100L),
                (int) (current.totalFrames / 44100L)};
    }

    /** Turns singing on or off for the song already playing, without restarting it. */
    public void setSinging(boolean singing) {
        final SongPlayer current;
        final Context ctx;
        synchronized (this) {
            current = song;
            ctx = context;
        }
        // Does nothing when no song plays or no context was set.
        if (current == null || ctx == null) return;
        current.voicesEnabled = singing;
        final AudioRenderer stream = current.songStream;
        if (stream == null) return;
        if (singing) current.startVoices(ctx, this);
        else {
            synchronized (current) { current.voiceThread = null; }
            // A new empty array is assigned under sampleLock; the old array is not altered.
            synchronized (stream.sampleLock) { stream.sampleVoices = new SampleKey[0]; }
            stream.mutedTracks = null;
        }
    }

    /** The current song's data, or null when nothing plays. */
    public synchronized Song2 getStream() {
        final SongPlayer current = song;
        return current != null ? current.song : null;
    }

    /** Jumps to a fraction (0 to 1) of the current song; its playback thread does the work. */
    public synchronized void seek(float fraction) {
        final SongPlayer current = song;
        if (current != null) {
            // Until the playback loop applies it, the position reported is the target, so the
            // time shown jumps at once.
            current.seekTarget = Math.round(Math.max(0f, Math.min(1f, fraction)) * current.totalFrames);
        }
    }

    /** Stops whatever song is playing, if any. */
    public void stop() {
        final boolean hadSong;
        final SongPlayer stopping;
        final AudioFocus toClose;
        // Both fields are taken and cleared under the lock and released outside it. focus is
        // released even when no song was set.
        synchronized (this) {
            stopping = song;
            hadSong = stopping != null;
            song = null;
            toClose = focus;
            focus = null;
        }
        if (toClose != null) toClose.abandon();
        if (!hadSong) return;
        // This is set after song was cleared, so the finish callback for this stream no longer
        // finds it current and does nothing.
        stopping.stopRequested = true;
        handler.post(new TaskRunnable(25, this));
    }
}
