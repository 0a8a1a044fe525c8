/*
 * Holds a finished song's settings together with its note events, copied and sorted by start, then
 * by their text form, then pitch, into a read-only list, so the order does not depend on how the
 * caller supplied them.
 */
package app.synth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** The finished music. A flat event list everything plays off of. */
public final class Song {
    public final int bpm, key, bars, beatsPerBar, seed;
    public final boolean loop, swing, humanized;
    public final List<NoteEvent> events;
    /** Per-bar BPM, or {@code null} if fixed BPM. */
    public final int[] tempoMap;

    public Song(int bpm, int key, boolean swing, int bars, int beatsPerBar, boolean loop, int seed, List<NoteEvent> events) {
        this(bpm, key, swing, bars, beatsPerBar, loop, seed, events, null, false);
    }

    public Song(int bpm, int key, boolean swing, int bars, int beatsPerBar, boolean loop, int seed, List<NoteEvent> events, int[] tempoMap, boolean humanized) {
        // A non-null tempo map must have exactly beatsPerBar entries, else construction fails with
        // IllegalArgumentException.
        if (tempoMap != null && tempoMap.length != beatsPerBar) {
            throw new IllegalArgumentException("a tempo per bar");
        }
        this.humanized = humanized;
        // Cloned so later writes to the caller's array cannot change the song.
        this.tempoMap = tempoMap == null ? null : tempoMap.clone();
        this.bpm = bpm;
        this.key = key;
        this.swing = swing;
        this.bars = bars;
        this.beatsPerBar = beatsPerBar;
        this.loop = loop;
        this.seed = seed;
        final List<NoteEvent> ordered = new ArrayList<>(events);
        ordered.sort(Comparator.comparingInt((NoteEvent event) -> event.start).thenComparing(NoteEvent::toString).thenComparingInt(event -> event.pitch));
        this.events = Collections.unmodifiableList(ordered);
    }
}
