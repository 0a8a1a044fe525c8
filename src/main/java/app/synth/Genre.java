package app.synth;

/**
 * Codes run 1 to 15 and must stay unique, because fromCode returns the first match. Labels are
 * only for display.
 */
public enum Genre {
  LOUNGE(1, "Lounge"),
  JAZZ(2, "Jazz"),
  DRUM_AND_BASS(3, "Drum and bass"),
  DUBSTEP(4, "Dubstep"),
  PUNK_ROCK(5, "Punk rock"),
  GYPSY_PUNK(6, "Gypsy punk"),
  LOFI_HIP_HOP(7, "Lo-fi hip hop"),
  CHIPTUNE(8, "Chiptune"),
  SYNTHWAVE(9, "Synthwave"),
  CUMBIA(10, "Cumbia"),
  REGGAETON(11, "Reggaeton"),
  DISCO(12, "Disco funk"),
  HOUSE(13, "House"),
  REGGAE(14, "Reggae"),
  SURF_ROCK(15, "Surf rock");

  /**The genre's numeric code.*/
  public final int code;
  /**The display name.*/
  public final String label;

  Genre(int code, String label) {
    this.code = code;
    this.label = label;
  }

  /**Map a genre code back to a {@link Genre}, or {@code null} if unknown.*/
  public static Genre fromCode(int code) {
    // A linear scan of the constants; 0 or any other unlisted code yields null.
    for (Genre genre : values()) if (genre.code == code) return genre;
    return null;
  }
}
