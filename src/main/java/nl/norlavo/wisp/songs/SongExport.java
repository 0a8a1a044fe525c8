package nl.norlavo.wisp.songs;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import nl.norlavo.wisp.music.Lyrics;
import nl.norlavo.wisp.music.Score;
import nl.norlavo.wisp.music.Singer;
import nl.norlavo.wisp.music.Song;
import nl.norlavo.wisp.music.Synth;

/**
 * Exports a song as an AAC audio file (.m4a) in the cache dir, ready to share.
 * <p>
 * With sing-along, the notes that get sung are muted in the backing and the
 * sung words are laid on top of them ({@link Singer}).
 * <p>
 * Everything is synchronous and potentially slow; exported files stay under
 * cache/export, and each export clears earlier ones.
 */
public final class SongExport {

    /** Progress from 0 (nothing done yet) to 1 (done). Called on the thread running the export. */
    public interface Progress {
        void at(float fraction);
    }

    private static final String DIR = "export";
    private static final int BIT_RATE = 128000;
    private static final int SAMPLE_RATE = 44100;

    private SongExport() {}

    /**
     * Renders and encodes the whole song, blocking; with sing-along the words
     * are made first, then the sound is encoded.
     */
    public static File export(Context context, Song song, boolean singAlong,
                              Progress progress, BooleanSupplier cancelled) throws IOException {
        File dir = new File(context.getCacheDir(), DIR);
        File[] leftovers = dir.listFiles(); // earlier exports
        if (leftovers != null) {
            for (File old : leftovers) old.delete();
        }
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("No room for " + dir);
        File file = new File(dir, fileName(song.title()));

        long started = System.nanoTime();
        Score score = song.score();
        Synth synth = new Synth(score, SAMPLE_RATE);
        // share of the progress taken by making the words
        float offset = singAlong && singAlong(context, song, score, synth, progress, cancelled) ? 0.3f : 0f;
        long ready = System.nanoTime();
        try {
            encode(synth, file,
                    fraction -> progress.at(offset + (1f - offset) * fraction), cancelled);
        } catch (IOException | RuntimeException e) {
            // A cancel arrives as InterruptedIOException, an IOException, so a cancelled export
            // also leaves no file.
            file.delete(); // no half-written file
            throw e;
        }
        Log.i("WispSongs", "Exported " + Math.round(synth.seconds()) + " s: words "
                + (ready - started) / 1_000_000 + " ms, sound "
                + (System.nanoTime() - ready) / 1_000_000 + " ms");
        return file;
    }

    /** A share intent for the exported file, granting read access to the receiver. */
    public static Intent shareIntent(Context context, File file, String title) {
        // The authority must match the FileProvider declared for the app, and its paths must cover
        // cache/export.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", file);
        Intent intent = new Intent(Intent.ACTION_SEND).setType("audio/mp4")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Read grants apply to URIs in the data and the ClipData, so the stream URI is put in the
        // ClipData for the chooser to pass on.
        intent.setClipData(ClipData.newRawUri(title, uri));
        return Intent.createChooser(intent, title);
    }

    /** Letters/digits/space/dash of the title, at most 60 chars, plus .m4a. */
    static String fileName(String title) {
        // Example: "Hey! Jude?" becomes "Hey Jude.m4a", and "!!!" becomes "Song.m4a". After the
        // cut, trim may leave fewer than 60 chars.
        String name = title.replaceAll("[^\\p{L}\\p{N} \\-]", "").trim();
        if (name.isEmpty()) name = "Song";
        if (name.length() > 60) name = name.substring(0, 60).trim();
        return name + ".m4a";
    }

    /** Sings the song's words into the synth and mutes the sung notes; false when nothing is sung. */
    private static boolean singAlong(Context context, Song song, Score score,
                                     Synth synth, Progress progress, BooleanSupplier cancelled)
            throws InterruptedIOException {
        Lyrics lyrics = Lyrics.of(song, score);
        // This returns before any progress is reported, so the caller's offset stays 0.
        if (lyrics == null || lyrics.notes.length == 0) return false; // no words to sing
        SongVoice voice = SongVoice.get(context);
        if (!voice.available()) return false; // no voice: the plain melody stays
        int octaves = SongPlayer.octaves(voice, score, lyrics);
        HashMap<String, Singer.Sung> words = new HashMap<>();
        // The array is sized for every note being sung. done counts the notes actually sung, and
        // copyOf trims to them. Example: 5 notes with 3 sung mutes 3 notes.
        int[] muted = new int[lyrics.notes.length];
        int done = 0;
        for (int i = 0; i < lyrics.notes.length; i++) {
            if (cancelled.getAsBoolean()) throw new InterruptedIOException(); // words can take a while
            Singer.Sung sung = SongPlayer.take(voice, score, lyrics, i, octaves, words, SAMPLE_RATE);
            // Progress advances for unsung notes too, so it always ends at exactly 0.3.
            progress.at(0.3f * (i + 1) / lyrics.notes.length);
            // A note without a sung word stays audible in the backing.
            if (sung == null) continue;
            synth.sing(lyrics.notes[i], sung.samples, sung.preroll);
            muted[done++] = lyrics.notes[i];
        }
        synth.mute(Arrays.copyOf(muted, done)); // the sung notes are muted in the backing
        return true;
    }

    /** Renders the whole synth frame by frame as AAC into an .m4a container. */
    private static void encode(Synth synth, File file, Progress progress,
                               BooleanSupplier cancelled) throws IOException {
        // Stereo 44.1 kHz AAC-LC at 128 kbit/s. Each frame is two shorts, i.e. 4 bytes.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 2);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaMuxer muxer = null;
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int track = -1;
            boolean started = false, fedAll = false, eos = false;
            short[] pcm = new short[0];
            long frames = 0, totalFrames = synth.totalFrames();
            int lastReported = -1;
            while (!eos) {
                if (cancelled.getAsBoolean()) throw new InterruptedIOException();
                // drain the encoder: frames out, muxed into the container
                int out;
                // While input remains, draining does not wait (timeout 0), so feeding is never
                // held up. After the end of input, it waits up to 10 ms for the remaining output.
                while ((out = codec.dequeueOutputBuffer(info, fedAll ? 10_000 : 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The muxer can only start after its track is added from the encoder's
                        // output format. Output before that is dropped through the started check.
                        track = muxer.addTrack(codec.getOutputFormat());
                        muxer.start();
                        started = true;
                    } else if (out >= 0) {
                        ByteBuffer aac = codec.getOutputBuffer(out);
                        // Codec config buffers are not written as samples; the muxer gets that
                        // data through the track format.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && started) {
                            aac.position(info.offset);
                            aac.limit(info.offset + info.size);
                            muxer.writeSampleData(track, aac, info);
                        }
                        // Every output buffer is released, written or not; otherwise the encoder
                        // runs out of buffers.
                        codec.releaseOutputBuffer(out, false);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            eos = true;
                            break;
                        }
                    }
                }
                if (fedAll || eos) continue; // after the end of input only the rest of the output matters
                // feed the encoder: PCM from the synth, then the end of the stream
                int in = codec.dequeueInputBuffer(10_000);
                if (in < 0) continue;
                ByteBuffer buffer = codec.getInputBuffer(in);
                buffer.clear();
                // The capacity is in shorts. Example: a 16384-byte buffer holds 4096 frames,
                // capped to 2048, giving 4096 shorts (8192 bytes).
                int capacity = 2 * Math.min(2048, buffer.remaining() / 4); // stereo shorts, at most 2048 frames
                if (pcm.length != capacity) pcm = new short[capacity];
                int n = synth.render(pcm);
                if (n == 0) {
                    // The timestamp is in microseconds from the frames fed so far: 44100 frames
                    // gives 1,000,000 µs. The end-of-stream buffer is empty and carries the end
                    // time.
                    codec.queueInputBuffer(in, 0, 0, frames * 1_000_000 / SAMPLE_RATE,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    fedAll = true;
                } else {
                    // Raw PCM goes in native byte order; a ByteBuffer defaults to big-endian.
                    buffer.order(ByteOrder.nativeOrder()).asShortBuffer().put(pcm, 0, 2 * n);
                    // The size is in bytes: n frames × 2 channels × 2 bytes.
                    codec.queueInputBuffer(in, 0, 2 * n * 2, frames * 1_000_000 / SAMPLE_RATE, 0);
                    frames += n;
                    int done = (int) (100 * frames / totalFrames); // report once per percent
                    if (done != lastReported) {
                        lastReported = done;
                        // Clamped in case the synth renders more frames than totalFrames reported.
                        progress.at(Math.min(1f, done / 100f));
                    }
                }
            }
        } finally {
            try { codec.stop(); } catch (IllegalStateException ignored) {} // start() never succeeded
            codec.release();
            if (muxer != null) {
                try { muxer.stop(); } catch (IllegalStateException ignored) {} // never started
                muxer.release();
            }
        }
    }
}
