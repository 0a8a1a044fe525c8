package app.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import app.synth.AudioRenderer;
import app.synth.Genre;
import app.synth.LyricGenerator;
import app.synth.Song;
import app.synth.Song2;
import app.util.SwitchTask;

/// Plays a [Song2]: builds its pattern, renders it with an [AudioRenderer] and streams the samples into
/// an [AudioTrack].
public final class SongPlayer {
    public final Song2 song;
    public final long startFrame;
    /// Fraction (0..1) of the song to seek to once playback starts, or 0 to start at the beginning.
    public final float stopFraction;

    public volatile boolean stopRequested;

    // Written by the playback thread (playSong) and read by other threads that share a SongPlayer
    // instance (notably getPlaybackPosition) — so annotating them volatile ensures other threads
    // see changes immediately.
    public volatile AudioTrack audioTrack;
    public volatile Song synthesizer;
    public volatile AudioRenderer songStream;
    /**
     * A seekTarget of −1 means no seek is pending.
     */
    public volatile long headBase, seekBase, seekTarget = -1, totalFrames = 1;
    public volatile boolean finished;    // true once the drained track reached the end or the drain deadline passed.
    /// When set, [playSong] starts the voice thread once the stream is ready.
    public volatile boolean voicesEnabled;

    public SongPlayer(Song2 song, long startFrame, float stopFraction) {
        this.song = song;
        this.startFrame = startFrame;
        this.stopFraction = stopFraction;
    }

    // The "song-voice" thread; null until [startVoices] starts it.
    public volatile Thread voiceThread;

    /// The current playback position, in song frames.
    public long getPlaybackPosition() {
        // A pending seek is reported as the position until the playback loop applies it.
        long seek = seekTarget;
        if (seek >= 0) {
            return seek;
        }

        long total = totalFrames;
        long base = seekBase;
        AudioTrack track = audioTrack;
        long head;
        if (track == null) {
            head = headBase;
        } else {
            try {
                // The head position is an unsigned 32-bit counter; the mask keeps it non-negative
                // after it passes 2^31.
                head = track.getPlaybackHeadPosition() & 0xFFFFFFFFL;
            } catch (IllegalStateException e) {
                head = headBase;
            }
        }

        // The seek base plus frames played since the last flush, capped at the song length.
        // Example: seekBase 1000, headBase 500 and head 800 give 1300.
        return Math.min(total, base + head - headBase);
    }

    public void playSong(SongPlayer2 listener) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        AudioRenderer stream = null;
        short[] buffer = null;
        AudioTrack track = null;
        try {
            Song pattern = song.buildPattern();
            // 44100 must match the track's sample rate below.
            stream = new AudioRenderer(pattern, 44100, AppUtils.loadInstruments(listener.context), Genre.fromCode(song.style));
            synthesizer = pattern;
            songStream = stream;
            totalFrames = stream.totalSamples;
            if (voicesEnabled) {
                startVoices(listener.context, listener);
            }
            // Goes through seekTarget, so the loop applies the seek before the first write.
            // Example: 0.25 of 400,000 frames starts at frame 100,000.
            if (this.stopFraction > 0f)
                this.seekTarget = Math.round(this.stopFraction * this.totalFrames);

            int bufSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(44100).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                    .setBufferSizeInBytes(Math.max(bufSize * 2, 88200))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            audioTrack = track;
            // renderSamples returns stereo frames, and each frame is two shorts, hence frames * 2
            // in write.
            buffer = new short[4096];

            boolean started = false;
            long drainDeadline = 0;
            while (!stopRequested) {
                long seek = seekTarget;
                if (seek >= 0L) {
                    track.pause();
                    track.flush();
                    // Later positions are counted from this head value, which is taken after the
                    // flush.
                    headBase = track.getPlaybackHeadPosition() & 0xFFFFFFFFL;
                    seekBase = seek;
                    // Cleared only if no newer seek arrived in the meantime; a newer one is
                    // applied on the next pass.
                    if (seekTarget == seek) {
                        seekTarget = -1;
                    }
                    stream.seek(seek);
                    started = false; // flush() dropped the old buffer, so re-prime before play()
                    drainDeadline = 0;
                }

                int frames = stream.renderSamples(buffer);
                if (frames > 0) {
                    track.write(buffer, 0, frames * 2);
                    if (!started) {
                        track.play();
                        started = true;
                    }
                } else {
                    // The bounded stream is exhausted. Drain until the submitted tail is audible;
                    // the 2.5 s deadline is only a safety net if the platform stops advancing.
                    if (drainDeadline == 0L) {
                        // play() comes before stop() so that a short song which never started
                        // still plays what is queued; in stream mode stop() lets queued data
                        // finish.
                        if (!started) {
                            track.play();
                        }
                        track.stop();
                        started = true;
                        drainDeadline = System.currentTimeMillis() + 2_500;
                    } else if (getPlaybackPosition() >= totalFrames
                            || System.currentTimeMillis() > drainDeadline) {
                        finished = true;
                        break;
                    } else {
                        Thread.sleep(50);
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.w("WispSongs", "Song stopped", e);
        } finally {
            if (track != null) {
                try {
                    // A requested stop discards queued audio, while a natural end has already
                    // drained it.
                    if (stopRequested) {
                        track.pause();
                        track.flush();
                    }
                    track.stop();
                } catch (IllegalStateException ignore) {
                }
                track.release();
            }
            audioTrack = null;

            // Called from finally, so it runs after a natural end, a stop or an error.
            SongPlayer2.startPlayback(listener, this);
        }

    }

    /// Starts the "song-voice" thread unless one is still running. Does nothing before the stream and
    /// pattern exist or when the song has no sung notes.
    public void startVoices(Context context, SongPlayer2 listener) {
        synchronized (this) {
            // Only one voice thread runs at a time; a call made while it is alive does nothing.
            if (voiceThread != null && voiceThread.isAlive()) return;
            AudioRenderer stream = songStream;
            Song pattern = synthesizer;
            if (stream == null || pattern == null) return;
            LyricGenerator singing = LyricGenerator.generate(song, pattern);
            if (singing == null || singing.noteIndices.length == 0) return;
            Thread voiceThread = new Thread(new SwitchTask(this, context, listener, stream, pattern, singing, 1), "song-voice");
            this.voiceThread = voiceThread;
            // As a daemon thread it does not keep the process alive.
            voiceThread.setDaemon(true);
            voiceThread.start();
        }
    }

}
