package nl.norlavo.wisp.voice;

/**
 * Bridge between PCM, the {@link Codec2} wrapper and {@link VoiceNote}.
 */
public final class VoiceCodec {

    private VoiceCodec() { }

    /** Encode PCM to a voice note at codec {@code mode}. */
    public static VoiceNote encode(short[] pcm, int mode) {
        return encode(pcm, mode, false);
    }

    /** Encode PCM, optionally with the codec's equaliser enabled (mode 8 only). */
    public static VoiceNote encode(short[] pcm, int mode, boolean noiseFilter) {
        // try-with-resources frees the native codec even when encoding throws.
        try (Codec2 enc = new Codec2(mode)) {
            // The equaliser is only switched on for mode 8. Other modes ignore noiseFilter.
            if (noiseFilter && mode == 8) {
                enc.setEq(true);
                // Warm-up pass over the same input; its output is discarded.
                enc.encode(pcm);
            }
            byte[] bytes = enc.encode(pcm);
            return VoiceNote.fromCodec2(mode, bytes, enc.bytesPerFrame());
        }
    }

    /** Decode a voice note back to PCM at its declared mode. */
    public static short[] decode(VoiceNote note) {
        try (Codec2 dec = new Codec2(note.mode)) {
            // Must use the same bytes per frame for this mode as encode did, or bits land in the
            // wrong frames.
            return dec.decode(note.toCodec2(dec.bytesPerFrame()));
        }
    }
}
