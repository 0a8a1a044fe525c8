/*
 * Packs a song into a style code, a generator number and a 64-bit seed, and turns it into bytes
 * with `serialize` and back with `parse`. `style()`, `playable()` and `score()` look up the style
 * by its code and pass the generator and seed on to `Composer`. `title()` and `label()` build
 * display text from the seed alone, so a song needs no stored name.
 */
package nl.norlavo.wisp.music;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

/**
 *  A song as its style, generator and seed, eleven bytes when serialized. Its
 *  title is computed from the seed rather than chosen.
 */
public final class Song {

    /**
     * `parse` rejects any data whose first byte differs from this value.
     */
    public static final int FORMAT = 1;
    public static final int BYTES = 11;

    public final int styleCode;
    public final int generator;
    public final long seed;

    public Song(int styleCode, int generator, long seed) {
        // Each of these values is stored in one byte, so only 0–255 is allowed; `serialize` casts
        // to byte and `parse` masks with 0xff, so an accepted value comes back unchanged.
        if (styleCode < 0 || styleCode > 255 || generator < 0 || generator > 255) {
            throw new IllegalArgumentException("style " + styleCode + " generator " + generator);
        }
        this.styleCode = styleCode;
        this.generator = generator;
        this.seed = seed;
    }

    /** A random seed with the style's latest generator. */
    public static Song random(Style style, SecureRandom source) {
        return new Song(style.code, Composer.latest(style), source.nextLong());
    }

    /** format, style, generator, seed: 1 + 1 + 1 + 8. */
    public byte[] serialize() {
        return ByteBuffer.allocate(BYTES)
                .put((byte) FORMAT)
                .put((byte) styleCode)
                .put((byte) generator)
                .putLong(seed)
                .array();
    }

    public static Song parse(byte[] data) {
        // Only data that is too short is rejected; longer arrays are read and any bytes after the
        // eleventh are ignored.
        if (data.length < BYTES || data[0] != FORMAT) {
            throw new IllegalArgumentException("Not a song this version reads");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // Skips the format byte checked above; the reads that follow take style, generator and
        // seed in the order `serialize` wrote them.
        buffer.get();
        return new Song(buffer.get() & 0xff, buffer.get() & 0xff, buffer.getLong());
    }

    public Style style() {
        // Null when no `Style` has this code, which the constructor does not prevent.
        return Style.of(styleCode);
    }

    /** Whether the composer knows this song's style and generator. */
    public boolean playable() {
        return Composer.knows(style(), generator);
    }

    public Score score() {
        return Composer.compose(style(), generator, seed);
    }

    /** "Quiet Harbour" — an adjective and a noun picked by the seed. */
    public String title() {
        Rng rng = new Rng(seed ^ 0x7469746c65L);
        long hash = rng.nextLong();
        // Bits 8–13 of the hash pick the adjective and bits 20–25 pick the noun, each a 6-bit
        // index into a 64-entry array.
        return ADJECTIVES[(int) ((hash >>> 8) & 63)]
                + " "
                + NOUNS[(int) ((hash >>> 20) & 63)];
    }

    public String label() {
        Style style = style();
        // An unknown style leaves out the " · label" suffix instead of failing.
        return "🎵 " + title() + (style != null ? " · " + style.label : "");
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Song)) return false;
        Song that = (Song) other;
        return that.styleCode == styleCode && that.generator == generator && that.seed == seed;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as `equals`, so equal songs always share a hash.
        return Long.hashCode(seed) * 31 + styleCode * 7 + generator;
    }

    private static final String[] ADJECTIVES = {
        "Velvet", "Midnight", "Golden", "Silver", "Quiet", "Electric", "Lazy", "Hidden",
        "Amber", "Crimson", "Blue", "Paper", "Neon", "Slow", "Distant", "Warm",
        "Copper", "Misty", "Sunday", "Late", "Soft", "Wild", "Hollow", "Bright",
        "Salty", "Faded", "Little", "Secret", "Rainy", "Northern", "Open", "Last",
        "Lunar", "Cedar", "Indigo", "Brass", "Gentle", "Restless", "Silent", "Velour",
        "Dusky", "Honey", "Glass", "Marble", "Cloudy", "Early", "Second", "Easy",
        "Coral", "Smoky", "Tidal", "Vintage", "Hazy", "Linen", "Mellow", "Lucky",
        "Frozen", "Sleepy", "Rusty", "Woven", "Ivory", "Purple", "Summer", "Winter",
    };

    private static final String[] NOUNS = {
        "Harbour", "Avenue", "Lounge", "Garden", "Rooftop", "Window", "Station", "Bridge",
        "Lantern", "Ocean", "Balcony", "Motel", "Orchard", "Corner", "Signal", "River",
        "Postcard", "Hotel", "Boulevard", "Island", "Tram", "Café", "Mirror", "Engine",
        "Satellite", "Highway", "Arcade", "Garage", "Canal", "Skyline", "Pier", "Terrace",
        "Comet", "Fountain", "Cassette", "Echo", "Horizon", "Lighthouse", "Market", "Meadow",
        "Moon", "Neighbour", "Parade", "Platform", "Radio", "Rain", "Ribbon", "Season",
        "Shadow", "Shore", "Sparrow", "Staircase", "Street", "Telegram", "Theatre", "Tide",
        "Tower", "Valley", "Voyage", "Waltz", "Weekend", "Whisper", "Window Seat", "Tango",
    };
}
