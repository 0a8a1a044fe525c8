package nl.norlavo.wisp.media;

import static nl.norlavo.wisp.media.Phones.ME;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import app.features.SmsFacade;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.ui.SoundPairingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * What the user of the phone beside does, in that phone's own process (see Beside), while the test
 * that started it works the first phone. Not a test by itself: Beside runs one of these.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phones.Recorder.class, Speaker.class})
public class PhoneBeside {

    /** Opens the sound pairing that my QR screen asked for, starts it with me and marks the match. */
    @Test
    public void pairsBySound() throws Exception {
        try (Beside me = Beside.join()) {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = Intent.parseUri(me.heard("open"), 0);
            SoundPairingActivity pairing = Robolectric.buildActivity(SoundPairingActivity.class, intent).setup().get();
            me.say("ready", "");
            me.heard("start");
            pairing.primaryButton.performClick();
            Beside.until(() -> pairing.pairingState == 3);
            assertEquals(View.VISIBLE, pairing.fingerprintView.getVisibility());
            me.say("safety number", pairing.fingerprintView.getText().toString());
            assertEquals(app.getString(R.string.sound_match), pairing.primaryButton.getText().toString());
            pairing.primaryButton.performClick();
            Beside.until(pairing::isFinishing);
            assertEquals(Boolean.TRUE, SmsFacade.isVerified(app, ME));
        }
    }
}
