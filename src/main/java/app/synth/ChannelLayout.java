package app.synth;

/**
 * One channel of the progression: the section key, how often each chord
 * repeats, and the pitch table built from them.
 */
public final class ChannelLayout {
    public final int beatCount, repeats, size;
    public final SectionKey key;
    public final int[][] table;

    public ChannelLayout(SectionKey key, int beatCount, int repeats) {
        this.key = key;
        this.beatCount = beatCount;
        this.repeats = repeats;
        // One slot per chord repetition: 4 chords repeated twice give a size of 8.
        size = key.chords.length * repeats;
        table = PatternTables2.voiceProgression(key, beatCount);
    }
}
