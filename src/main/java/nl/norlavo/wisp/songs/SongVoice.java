package nl.norlavo.wisp.songs;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Turns words into sound with an installed offline English text-to-speech voice, preferring a
 * US one.
 *
 * <p>Voices that need the network or are not installed are skipped; if none is left,
 * {@link #available()} says so. Spoken words are kept in memory for the rest of the app run.
 *
 * <p>The engine writes each word as a WAV into the cache directory; it is read and then deleted.
 */
public final class SongVoice {
    private static final String TAG = "WispSongs";
    /**
     * Guarded by the class lock in get().
     */
    private static SongVoice instance;

    private final File dir;
    private final TextToSpeech tts;
    private final CountDownLatch ready = new CountDownLatch(1);
    /**
     * Keyed by the exact text and never evicted.
     */
    private final Map<String, Word> words = new ConcurrentHashMap<>();
    private final Map<String, CountDownLatch> waiting = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    private volatile boolean usable;

    /** One spoken word: mono samples in -1..1, and its sample rate. */
    public static final class Word {
        public final float[] pcm;
        public final int rate;

        Word(float[] pcm, int rate) {
            this.pcm = pcm;
            this.rate = rate;
        }
    }

    private SongVoice(Context context) {
        dir = new File(context.getCacheDir(), "sing");
        tts = new TextToSpeech(context, status -> {
            // Set before the latch opens, so available() sees the final value.
            usable = status == TextToSpeech.SUCCESS && chooseVoice();
            ready.countDown();
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
            }

            @Override
            public void onDone(String id) {
                var latch = waiting.remove(id);
                if (latch != null) {
                    latch.countDown();
                }
            }

            @Override
            @Deprecated
            public void onError(String id) {
                // Errors release the waiting say() too. It then reads whatever file exists, or
                // gives up on an IOException.
                onDone(id);
            }

            @Override
            public void onError(String id, int error) {
                onDone(id);
            }
        });
    }

    public static synchronized SongVoice get(Context context) {
        if (instance == null) {
            instance = new SongVoice(context.getApplicationContext());
        }
        return instance;
    }

    /** Whether an offline English voice is installed and working. */
    public boolean available() {
        try {
            // Waits at most 5 s for the engine to start. If that times out, usable is still false.
            ready.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return usable;
    }

    /** Picks the best installed offline English voice, or returns false when there is none. */
    private boolean chooseVoice() {
        Set<Voice> voices;
        try {
            voices = tts.getVoices();
        } catch (RuntimeException e) {
            return false;
        }
        if (voices == null) {
            return false;
        }
        Voice best = null;
        for (var v : voices) {
            if (v.isNetworkConnectionRequired()) {
                continue;
            }
            // Only the language must be English; the country merely raises the score.
            if (!"en".equals(v.getLocale().getLanguage())) {
                continue;
            }
            var features = v.getFeatures();
            if (features != null && features.contains("notInstalled")) {
                continue;
            }
            if (best == null || score(v) > score(best)) {
                best = v;
            }
        }
        return best != null && tts.setVoice(best) == TextToSpeech.SUCCESS;
    }

    private static int score(Voice v) {
        // Quality levels are 100 apart, so the US bonus only breaks ties within one level.
        // Example: 400 US scores 4001, 400 GB scores 4000, and 500 GB still wins with 5000.
        return v.getQuality() * 10 + (Locale.US.getCountry().equals(v.getLocale().getCountry()) ? 1 : 0);
    }

    /**
     * The word spoken - blocks for the engine, so it must not be called from the main thread;
     * the song does it on its own singing thread. {@code null} when the engine cannot or will not.
     */
    public Word say(String text) {
        // Cached words need no engine and no wait, even before the engine is ready.
        var cached = words.get(text);
        if (cached != null) {
            return cached;
        }
        if (!available()) {
            return null;
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        String id = "w" + ids.incrementAndGet();
        var file = new File(dir, id + ".wav");
        var done = new CountDownLatch(1);
        // Registered before synthesis starts, so an early onDone() still finds the latch.
        waiting.put(id, done);
        try {
            var params = new Bundle();
            // Offline synthesis only.
            params.putString(TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS, "false");
            if (tts.synthesizeToFile(text, params, file, id) != TextToSpeech.SUCCESS
                    || !done.await(10, TimeUnit.SECONDS)) {
                return null;
            }
            var word = read(file);
            if (word != null) {
                // Only successfully read words are cached; a failure is retried on the next call.
                words.put(text, word);
            }
            return word;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "A word couldn't be said: " + e.getClass().getSimpleName());
            return null;
        } finally {
            // Runs on every path: the latch entry is dropped and the file deleted, whether or not
            // it was read.
            waiting.remove(id);
            file.delete();
        }
    }

    /** Reads a PCM WAV file. */
    static Word read(File file) throws IOException {
        return parseWav(Files.readAllBytes(file.toPath()));
    }

    /** Parses a PCM WAV held in memory. Split from {@link #read} so the parsing can be tested. */
    static Word parseWav(byte[] b) {
        // 44 bytes is the smallest canonical header: RIFF 12, fmt 24, data header 8.
        if (b.length < 44) {
            return null;
        }
        int rate = 0;
        int channels = 1;
        int dataStart = -1;
        int dataLength = 0;
        int bits = 16;
        // Skips the 12-byte RIFF header. Each chunk is a 4-byte id, a 4-byte size, then its body.
        int pos = 12;
        while (pos + 8 <= b.length) {
            String id = new String(b, pos, 4, StandardCharsets.US_ASCII);
            int size = le32(b, pos + 4);
            if (id.equals("fmt ")) {
                // Offsets from the chunk start: channels at 10, rate at 12 and bits at 22 (8
                // header bytes plus 2, 4 and 14).
                channels = le16(b, pos + 10);
                rate = le32(b, pos + 12);
                bits = le16(b, pos + 22);
            } else if (id.equals("data")) {
                dataStart = pos + 8;
                // A zero size, or one running past the end, is read as reaching to the end of the
                // file.
                dataLength = size > 0 && dataStart + size <= b.length ? size : b.length - dataStart;
                break;
            }
            if (size < 0) {
                // A size with the top bit set is negative and would move pos backwards.
                return null;
            }
            pos += 8 + size + (size & 1); // chunks are padded to a word boundary
        }
        if (dataStart < 0 || rate <= 0 || channels < 1
                || (bits != 16 && bits != 8)) {
            return null;
        }
        // Example: 1000 data bytes, 2 channels, 16 bits gives 250 frames. A trailing partial frame
        // is dropped.
        int frames = dataLength / (channels * bits / 8);
        float[] pcm = new float[frames];
        for (int i = 0; i < frames; i++) {
            float sum = 0;
            for (int c = 0; c < channels; c++) {
                int at = dataStart + (i * channels + c) * (bits / 8);
                float s;
                if (bits == 16) {
                    // Little-endian signed: the low byte is masked and the high byte keeps its
                    // sign. Dividing by 32768 gives -1..just under 1.
                    s = (short) ((b[at] & 0xFF) | (b[at + 1] << 8));
                    s /= 32768f;
                } else {
                    // 8-bit samples are unsigned and centred on 128.
                    s = ((b[at] & 0xFF) - 128) / 128f;
                }
                sum += s;
            }
            // Channels are averaged down to mono.
            pcm[i] = sum / channels;
        }
        return new Word(pcm, rate);
    }

    private static int le16(byte[] b, int at) {
        return (b[at] & 0xFF) | ((b[at + 1] & 0xFF) << 8);
    }

    private static int le32(byte[] b, int at) {
        return (b[at] & 0xFF) | ((b[at + 1] & 0xFF) << 8) | ((b[at + 2] & 0xFF) << 16) | ((b[at + 3] & 0xFF) << 24);
    }
}
