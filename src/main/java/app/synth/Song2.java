/*
 * Turns a song's identity (a style code, a generator version and a seed) into an eleven-byte form
 * and back, and uses it to compose notes or draw a name. fromBytes reads the layout that toBytes
 * writes and builds the result through the constructor, so both paths share one range check.
 * buildPattern maps the style to a Genre and hands the seed to exactly one generator for that
 * genre, so the same three values always reach the same call. The name comes from a separate Rng
 * seeded from the seed alone, and equals and hashCode both use all three fields.
 */
package app.synth;

import app.game.Rng;
import java.nio.ByteBuffer;

/**
 * A song as its style (a {@link Genre} code), generator version and seed: eleven bytes when
 * written. The notes are composed from these by the style's generator, and the name is drawn from
 * the seed.
 */
public final class Song2 {
    /** The first byte of the written form; fromBytes rejects any other. */
    public static final int FORMAT = 1;
    /**
     * One byte each for format, style and generator, then eight for the seed.
     */
    public static final int BYTES = 11;
    /** The only generator version so far. */
    public static final int GENERATOR = 1;

    public final int style;
    public final int generator;
    public final long seed;

    public Song2(int style, int generator, long seed) {
        // Each code must fit one unsigned byte in toBytes.
        if (style < 0 || style > 255 || generator < 0 || generator > 255) {
            // A code such as 300 would be cut to one byte by the cast in toBytes and read back as
            // a different style, so it is refused here.
            throw new IllegalArgumentException("style " + style + " generator " + generator);
        }
        this.style = style;
        this.generator = generator;
        this.seed = seed;
    }

    /** format, style, generator, seed: 1 + 1 + 1 + 8 bytes, big-endian. */
    public byte[] toBytes() {
        // Each cast keeps only the low eight bits, which the constructor has already limited to
        // 0..255. ByteBuffer writes the long big-endian by default.
        return ByteBuffer.allocate(BYTES).put((byte) FORMAT).put((byte) style).put((byte) generator).putLong(seed).array();
    }

    /** Reads the written form; bytes after the eleventh are ignored. */
    public static Song2 fromBytes(byte[] data) {
        // Length and format are checked before reading, so a short or foreign array fails with
        // this message instead of a buffer underflow.
        if (data == null || data.length < BYTES || data[0] != FORMAT) {
            throw new IllegalArgumentException("Not a song this version reads");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.get();
        // The mask turns the signed byte back into 0..255, so byte -1 reads as 255. Every code
        // toBytes writes therefore passes the constructor's check again.
        int style = buffer.get() & 0xff;
        int generator = buffer.get() & 0xff;
        return new Song2(style, generator, buffer.getLong());
    }

    /** Composes the notes with the style's generator. */
    public Song buildPattern() {
        Genre genre = Genre.fromCode(style);
        // An unknown style code or a generator version other than GENERATOR fails before any
        // generator runs.
        if (genre == null || generator != GENERATOR) {
            throw new IllegalArgumentException("No generator " + generator + " for style " + style);
        }
        switch (genre) {
            case LOUNGE:
                return GrooveTables.generateSong(seed);
            case JAZZ:
                return RhythmGenerator.generatePattern(seed);
            case DRUM_AND_BASS:
                return PatternFactory.buildPattern(seed);
            case DUBSTEP:
                return SongBuilder2.buildSong(seed);
            case PUNK_ROCK:
                return PatternTables2.generateHardRockPattern(seed);
            case GYPSY_PUNK:
                return PatternTables2.generateRockPattern(seed);
            case LOFI_HIP_HOP:
                return LofiBeat.generateSong(seed);
            case CHIPTUNE:
                return PatternTables2.generateChipPattern(seed);
            case SYNTHWAVE:
                return SongGenerator3.generateSong(seed);
            case CUMBIA:
                return PatternTables2.generateLatinPattern(seed);
            case REGGAETON:
                return PatternTables2.generateSynthPattern(seed);
            case DISCO:
                return SongGenerator2.generateSong(seed);
            case HOUSE:
                return PatternTables4.generateHousePattern(seed);
            case REGGAE:
                return PatternTables3.generateReggaePattern(seed);
            case SURF_ROCK:
                return PatternTables2.generateSurfPattern(seed);
            // Reached by any genre with no case above.
            default:
                throw new IllegalArgumentException("No generator for " + genre);
        }
    }

    /** "Quiet Harbour": an adjective and a noun drawn from the seed alone. */
    public String generateName() {
        // Name draws use their own Rng, so they never share the stream the song is composed from.
        // The same seed always gives the same name, whatever the style.
        Rng rng = new Rng(seed ^ 0x7469746c65L, true);
        // The adjective is drawn before the noun, and swapping the two draws changes every name.
        // With 64 words in each list there are at most 64 × 64 = 4096 names.
        return ADJECTIVES[rng.nextInt(ADJECTIVES.length)] + " " + NOUNS[rng.nextInt(NOUNS.length)];
    }

    /** The name in quotes, as the share sheet names the song. */
    public String keySignature() {
        // The name goes between the typographic quotes U+201C and U+201D.
        return "\u201c" + generateName() + "\u201d";
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Song2)) return false;
        Song2 that = (Song2) other;
        // Two songs are equal only if style, generator and seed all match, the same fields the
        // written form holds.
        return that.style == style && that.generator == generator && that.seed == seed;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal songs hash alike. For example, seed 0, style 2
        // and generator 1 give 0 + 14 + 1 = 15.
        return Long.hashCode(seed) * 31 + style * 7 + generator;
    }

    @Override
    public String toString() {
        return "Song2[" + style + ", " + generator + ", " + seed + "]";
    }

    /**
     * The drawn index picks a word by position, so reordering or inserting words renames songs
     * whose seeds already exist.
     */
    public static final String[] ADJECTIVES = {
        "Velvet", "Midnight", "Golden", "Silver", "Quiet", "Electric", "Lazy", "Hidden",
        "Amber", "Crimson", "Blue", "Paper", "Neon", "Slow", "Distant", "Warm",
        "Copper", "Misty", "Sunday", "Late", "Soft", "Wild", "Hollow", "Bright",
        "Salty", "Faded", "Little", "Secret", "Rainy", "Northern", "Open", "Last",
        "Lunar", "Cedar", "Indigo", "Brass", "Gentle", "Restless", "Silent", "Velour",
        "Dusky", "Honey", "Glass", "Marble", "Cloudy", "Early", "Second", "Easy",
        "Coral", "Smoky", "Tidal", "Vintage", "Hazy", "Linen", "Mellow", "Lucky",
        "Frozen", "Sleepy", "Rusty", "Woven", "Ivory", "Purple", "Summer", "Winter",
    };

    public static final String[] NOUNS = {
        "Harbour", "Avenue", "Lounge", "Garden", "Rooftop", "Window", "Station", "Bridge",
        "Lantern", "Ocean", "Balcony", "Motel", "Orchard", "Corner", "Signal", "River",
        "Postcard", "Hotel", "Boulevard", "Island", "Tram", "Caf\u00e9", "Mirror", "Engine",
        "Satellite", "Highway", "Arcade", "Garage", "Canal", "Skyline", "Pier", "Terrace",
        "Comet", "Fountain", "Cassette", "Echo", "Horizon", "Lighthouse", "Market", "Meadow",
        "Moon", "Neighbour", "Parade", "Platform", "Radio", "Rain", "Ribbon", "Season",
        "Shadow", "Shore", "Sparrow", "Staircase", "Street", "Telegram", "Theatre", "Tide",
        "Tower", "Valley", "Voyage", "Waltz", "Weekend", "Whisper", "Window Seat", "Tango",
    };
}
