package nl.norlavo.wisp.music;

/**
 *  The music styles, each with the code it is serialized under and its display label.
 */
public enum Style {

    /**
     * The codes are stored in a song's single style byte; changing one changes what saved songs
     * mean.
     */
    LOUNGE(0x01, "Lounge"),
    JAZZ(0x02, "Jazz"),
    DRUM_AND_BASS(0x03, "Drum and bass"),
    DUBSTEP(0x04, "Dubstep"),
    PUNK_ROCK(0x05, "Punk rock"),
    GYPSY_PUNK(0x06, "Gypsy punk"),
    LOFI_HIP_HOP(0x07, "Lo-fi hip hop"),
    CHIPTUNE(0x08, "Chiptune"),
    SYNTHWAVE(0x09, "Synthwave"),
    CUMBIA(0x0A, "Cumbia"),
    REGGAETON(0x0B, "Reggaeton"),
    DISCO(0x0C, "Disco funk");

    public final int code;
    public final String label;

    Style(int code, String label) {
        this.code = code;
        this.label = label;
    }

    /** The style with this code, or null if there is none. */
    public static Style of(int code) {
        for (Style style : values()) {
            if (style.code == code) return style;
        }
        return null;
    }
}
