/*
 * Releases the thread waiting in synthesizeWord when the engine finishes or fails an utterance,
 * looking up its latch by utterance id in the shared map.
 */
package app.media;

import android.speech.tts.UtteranceProgressListener;

import java.util.concurrent.CountDownLatch;

/** Matches synthesis callbacks to the threads waiting on them. */
public final class SpeechDoneListener extends UtteranceProgressListener {
    public final SingingVoice engine;

    public SpeechDoneListener(SingingVoice engine) {
        this.engine = engine;
    }

    @Override
    public void onStart(String utteranceId) {
    }

    @Override
    public void onDone(String utteranceId) {
        // Removing the entry makes a repeated callback for the same id do nothing.
        final CountDownLatch latch = (CountDownLatch) engine.pendingLatches.remove(utteranceId);
        if (latch != null) latch.countDown();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onError(String utteranceId) {
        // Errors release the waiter exactly as success does.
        onDone(utteranceId);
    }

    @Override
    public void onError(String utteranceId, int errorCode) {
        onDone(utteranceId);
    }
}
