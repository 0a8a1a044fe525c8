/*
 * Turns single words into audio using the device's speech engine, which must start before anything
 * else works. getInstance shares one instance built on the application context. The constructor
 * starts the engine with EngineInitListener, which sets ready and releases readyLatch, and every
 * public entry point waits on that latch through awaitReady. synthesizeWord has the engine write a
 * wav file under a fresh utterance id and parks a latch in pendingLatches until SpeechDoneListener
 * releases it. It then decodes the file with readWav and caches the clip by word. setVoice and
 * clearCache choose which voice later words use.
 */
package app.media;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;

import util.views.MapKeyFunction;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Says single words with the device's text-to-speech engine into a temporary wav file and
 * caches the decoded samples per word. Only installed English voices that need no network
 * connection are used. */
public final class SingingVoice {
    /**
     * Written only inside getInstance, under the class lock.
     */
    public static SingingVoice instance;

    public final Context context;
    public final File cacheDir;
    public final TextToSpeech tts;
    /**
     * Released exactly once by the init callback, whether or not the engine started, so waiters
     * never wait on a failed start longer than the timeout.
     */
    public final CountDownLatch readyLatch = new CountDownLatch(1);
    /**
     * Written on the engine's callback thread and read by callers of awaitReady, hence volatile.
     */
    public volatile boolean ready;

    /**
     * Maps a word to its AudioClip; only successful decodes are stored, so a failed word is tried
     * again on the next call.
     */
    public final ConcurrentHashMap wordCache = new ConcurrentHashMap();
    /**
     * Maps an utterance id to the latch its caller waits on.
     */
    public final ConcurrentHashMap pendingLatches = new ConcurrentHashMap();
    /**
     * Gives every synthesis its own utterance id and file name, so concurrent calls never write
     * the same file.
     */
    public final AtomicInteger requestCounter = new AtomicInteger();

    public SingingVoice(Context context) {
        this.context = context;
        cacheDir = new File(context.getCacheDir(), "sing");
        tts = new TextToSpeech(context, new EngineInitListener(this));
        // Every synthesizeToFile call depends on this listener to release its latch.
        tts.setOnUtteranceProgressListener(new SpeechDoneListener(this));
    }

    public static synchronized SingingVoice getInstance(Context context) {
        // The application context is kept so the shared instance does not hold on to the screen
        // that first asked for it.
        return instance == null
            ? instance = new SingingVoice(context.getApplicationContext())
            : instance;
    }

    /** Waits up to five seconds for the engine to start; true when it is ready. */
    public boolean awaitReady() {
        try {
            // The await result is ignored; on timeout ready is still false unless the callback
            // already ran.
            readyLatch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return ready;
    }

    /** The usable voices with display labels; empty when the engine isn't ready. */
    public ArrayList listVoices() {
        final ArrayList result = new ArrayList();
        // Labels number voices from 1 in sorted order, e.g. the second voice with a country reads
        // "Voice 2 · United Kingdom", one without a country "Voice 2".
        if (!awaitReady()) return result;
        int i = 1;
        for (Voice voice : findEnglishVoices()) {
            final String country = voice.getLocale().getDisplayCountry();
            result.add(new VoiceEntry(voice.getName(), String.format(Locale.US, "Voice %d%s",
                i++, country.isEmpty() ? "" : " \u00b7 " + country)));
        }
        return result;
    }

    /**
     * An exact name match wins at once; otherwise the highest score quality*10, plus 1 for a US
     * country, is chosen. For example quality 400 in the US scores 4001 and beats a GB voice at
     * 4000, while equal scores keep the earlier voice. A null or unknown name falls through to
     * scoring, and no voices returns false without touching the engine.
     */
    public boolean setVoice(String name) {
        final ArrayList<Voice> voices = findEnglishVoices();
        if (voices.isEmpty()) return false;
        Voice best = null;
        for (Voice voice : voices) {
            if (voice.getName().equals(name)) { best = voice; break; }
            if (best == null) { best = voice; continue; }
            final int qualityOfVoice = voice.getQuality() * 10
                + (Locale.US.getCountry().equals(voice.getLocale().getCountry()) ? 1 : 0);
            final int qualityOfBest = best.getQuality() * 10
                + (Locale.US.getCountry().equals(best.getLocale().getCountry()) ? 1 : 0);
            if (qualityOfVoice > qualityOfBest) best = voice;
        }
        return tts.setVoice(best) == TextToSpeech.SUCCESS;
    }

    public ArrayList<Voice> findEnglishVoices() {
        final ArrayList<Voice> voices = new ArrayList<>();
        Set<Voice> all;
        try {
            // can throw or return null; either one reads as no voices
            all = tts.getVoices();
        } catch (RuntimeException e) {
            return voices;
        }
        if (all == null) return voices;
        for (Voice voice : all) {
            // Voices that need the network or whose language isn't English are skipped.
            if (voice.isNetworkConnectionRequired() || !"en".equals(voice.getLocale().getLanguage()))
                continue;
            final Set features = voice.getFeatures();
            // A null feature set counts as installed.
            if (features != null && features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED))
                continue;
            voices.add(voice);
        }
        voices.sort(Comparator.comparing(new MapKeyFunction(10)).thenComparing(new MapKeyFunction(11)));
        return voices;
    }

    /** Samples of the spoken word, or null when it can't be synthesized. */
    public AudioClip synthesizeWord(String word) {
        final AudioClip cached = (AudioClip) wordCache.get(word);
        if (cached != null) return cached;
        if (!awaitReady()) return null;
        final File dir = cacheDir;
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        // For example the third request uses id "w3" and file w3.wav.
        final String id = "w" + requestCounter.incrementAndGet();
        final File file = new File(dir, id + ".wav");
        final CountDownLatch done = new CountDownLatch(1);
        // The latch is registered before synthesis starts, so a quick callback always finds it.
        pendingLatches.put(id, done);
        try {
            final Bundle params = new Bundle();
            params.putString("networkTts", "false"); // offline synthesis only
            // Fails if the engine rejects the request or no callback comes within ten seconds. An
            // engine error also releases the latch, so a missing or partial file is handled by the
            // catches below.
            if (tts.synthesizeToFile(word, params, file, id) != TextToSpeech.SUCCESS
                || !done.await(10, TimeUnit.SECONDS))
                return null;
            final AudioClip clip = readWav(file);
            // Only a decoded clip is cached; a null clip is returned uncached.
            if (clip != null) wordCache.put(word, clip);
            return clip;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (IOException | RuntimeException e) {
            Log.w("WispSongs", "A word couldn't be said: " + e.getClass().getSimpleName());
            return null;
        } finally {
            // Runs on every path: drops a latch whose callback never came and deletes the
            // temporary file.
            pendingLatches.remove(id);
            file.delete();
        }
    }

    /**
     * Reapplies the saved voice, then drops cached clips so later words come from that voice;
     * nothing changes if the engine never became ready.
     */
    public void clearCache(String savedVoice) {
        if (!awaitReady()) return;
        setVoice(savedVoice);
        wordCache.clear();
    }

    /**
     * Walks RIFF chunks from byte 12 and reads the fmt fields, then averages each frame's channels
     * into one sample. A 16-bit stereo frame is 4 bytes; bytes 0x00 0x40 give 16384, i.e. 0.5.
     */
    public static AudioClip readWav(File file) throws IOException {
        final byte[] wav = Files.readAllBytes(file.toPath());
        // Anything shorter than a minimal 44-byte header is rejected.
        if (wav.length < 44) return null;
        int channels = 1, rate = 0, bits = 16, dataPos = -1, dataLen = 0;
        for (int p = 12; p + 8 <= wav.length;) {
            final String kind = new String(wav, p, 4, StandardCharsets.US_ASCII);
            final int len = readInt(p + 4, wav);
            if (kind.equals("fmt ")) {
                // Channels, rate and bits per sample sit at offsets 2, 4 and 14 of the chunk body.
                channels = (wav[p + 10] & 0xFF) | (wav[p + 11] & 0xFF) << 8;
                rate = readInt(p + 12, wav);
                bits = (wav[p + 22] & 0xFF) | (wav[p + 23] & 0xFF) << 8;
            } else if (kind.equals("data")) {
                dataPos = p + 8;
                // a missing or too large size takes the rest of the file
                dataLen = len > 0 && dataPos + len <= wav.length
                    ? len : wav.length - dataPos;
                break;
            }
            if (len < 0) return null; // a negative size would move the loop backwards
            p += 8 + len + (len & 1); // chunks are padded to an even size
        }
        // Only 8-bit and 16-bit PCM with a data chunk and a positive rate decode.
        if (dataPos < 0 || rate <= 0 || channels < 1 || (bits != 16 && bits != 8)) return null;
        final int frame = channels * bits / 8;
        // A trailing partial frame is dropped: 10 data bytes with a 4-byte frame give 2 samples.
        final float[] samples = new float[dataLen / frame];
        for (int i = 0; i < samples.length; i++) {
            float sum = 0;
            for (int ch = 0; ch < channels; ch++) {
                final int p = dataPos + i * frame + ch * bits / 8;
                // 16-bit samples are signed and scaled by 32768; 8-bit ones are unsigned around
                // 128, so 0 gives -1 and 128 gives 0.
                sum += bits == 16
                    ? (short) ((wav[p] & 0xFF) | wav[p + 1] << 8) / 32768f
                    : ((wav[p] & 0xFF) - 128) / 128f;
            }
            samples[i] = sum / channels;
        }
        return new AudioClip(samples, rate);
    }

    /**
     * Little-endian 32-bit read; sizes of 2^31 or more come out negative and stop the chunk loop.
     */
    public static int readInt(int p, byte[] b) {
        return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8 | (b[p + 2] & 0xFF) << 16 | (b[p + 3] & 0xFF) << 24;
    }
}
