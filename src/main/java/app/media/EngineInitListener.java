package app.media;

import android.speech.tts.TextToSpeech;

import app.features.GameHelper;

/** Marks the voice ready once the engine has started and the saved voice is set. */
public final class EngineInitListener implements TextToSpeech.OnInitListener {
    public final SingingVoice engine;

    public EngineInitListener(SingingVoice engine) {
        this.engine = engine;
    }

    @Override
    public void onInit(int status) {
        final SingingVoice owner = engine;
        // If the engine fails to start or no voice can be set, ready stays false. The latch is
        // counted down either way, so awaitReady doesn't wait out its timeout.
        owner.ready = status == TextToSpeech.SUCCESS && owner.setVoice(
            GameHelper.musicPrefs(owner.context).getString("sing_voice", null));
        owner.readyLatch.countDown();
    }
}
