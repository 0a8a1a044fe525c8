package nl.norlavo.wisp.media;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The phone's speaker. Robolectric's AudioTrack takes bytes but not 16-bit samples; this hands
 * samples written as shorts to the same path, as the device's audio system would take them.
 */
@Implements(AudioTrack.class)
public class Speaker extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        byte[] bytes = new byte[size * 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(data, offset, size);
        return native_write_byte(bytes, 0, bytes.length, format, blocking) / 2;
    }
}
