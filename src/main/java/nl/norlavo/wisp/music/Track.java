package nl.norlavo.wisp.music;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

/** The scaffolding every style composer shares: the random source, stepwise melodic walking
 *  over a scale, and phrase shaping. */
abstract class Track {
    final List<Score.Note> notes = new ArrayList<>();
    final Rng r;
    /** Pitch-class of the key (0–11). */
    int key;

    Track(long seed) {
        this.r = new Rng(seed);
    }

    void add(int tick, int length, Score.Part part, int pitch, int velocity) {
        notes.add(new Score.Note(tick, length, part, pitch, velocity));
    }

    int jitter(int velocity) {
        return velocity + r.between(-6, 6);
    }

    /** Extend a drafted plan until the score lasts at least 140 seconds, inserting {@code repeat}
     *  just before the last {@code keepFromEnd} parts. */
    static <P> List<P> lengthen(List<P> plan, int keepFromEnd, List<P> repeat, ToIntFunction<P> length, int tempo) {
        List<P> parts = new ArrayList<>(plan);
        // Repeats until the total reaches 140 seconds. An empty repeat list never grows the plan,
        // so it must be non-empty whenever the draft is shorter.
        while (Composer.seconds(parts.stream().mapToInt(length).sum(), tempo) < 140.0) {
            // Insert before the last keepFromEnd parts; with 1 the final part, such as an outro,
            // stays last.
            parts.addAll(parts.size() - keepFromEnd, repeat);
        }
        return parts;
    }

    static int sum(List<Integer> list) {
        return list.stream().mapToInt(Integer::intValue).sum();
    }

    /** The pitch with the same pitch-class as {@code pitch} in the octave starting at {@code floor}. */
    static int inOctave(int pitch, int floor) {
        // The result lies in [floor, floor + 11]; for example, inOctave(47, 33) = 33 + (14 mod 12)
        // = 35.
        return floor + Math.floorMod(pitch - floor, 12);
    }

    /** All pitches of the key's minor pentatonic in {@code [lo, hi]}. */
    List<Integer> pentatonic(int lo, int hi) {
        List<Integer> scale = new ArrayList<>();
        for (int p = lo; p <= hi; p++) {
            // floorMod keeps the degree in 0–11 for pitches below the key.
            int degree = Math.floorMod(p - key, 12);
            if (degree == 0 || degree == 3 || degree == 5 || degree == 7 || degree == 10) {
                scale.add(p);
            }
        }
        return scale;
    }

    /** Render a melodic {@code ticks}/{@code steps} contour over the pentatonic,
     *  snapping strong-beat notes and the last note to a chord tone. */
    void phrase(int tick, int[] ticks, int[] steps, Chords.Chord now, Chords.Chord next,
                Score.Part part, int lo, int hi) {
        List<Integer> scale = pentatonic(lo, hi);
        // Start mid-scale. An empty scale makes get throw.
        int i = scale.size() / 2;
        for (int n = 0; n < ticks.length; n++) {
            // Clamping makes steps stop at the range edges instead of wrapping.
            i = Math.max(0, Math.min(scale.size() - 1, i + steps[n]));
            int pitch = scale.get(i);
            // Snap onsets on each half-bar, and the last note. Onsets in the first 16 ticks use
            // now, later ones use next.
            if (ticks[n] % 8 == 0 || n == ticks.length - 1) {
                pitch = Chords.nearestChordTone(ticks[n] < 16 ? now : next, key, pitch, lo, hi);
            }
            // A phrase spans 32 ticks. Each note lasts until the next onset or the phrase end,
            // capped at 8 ticks.
            int end = n + 1 < ticks.length ? ticks[n + 1] - ticks[n] : 32 - ticks[n];
            add(tick + ticks[n], Math.min(end, 8), part, pitch, jitter(n == 0 ? 84 : 74));
        }
    }

    /** All pitches of an arbitrary scale in {@code [lo, hi]}. */
    List<Integer> scale(int[] degrees, int lo, int hi) {
        List<Integer> scale = new ArrayList<>();
        for (int p = lo; p <= hi; p++) {
            int degree = Math.floorMod(p - key, 12);
            for (int d : degrees) {
                if (d == degree) {
                    scale.add(p);
                }
            }
        }
        return scale;
    }

    /** Walk a melody stepwise over a scale, starting at the pitch nearest {@code target},
     *  and return the last pitch played. Notes on the beat and the last note snap to a chord tone. */
    int line(int tick, int[] ticks, int[] steps, int[] degrees, IntFunction<Chords.Chord> chordAt,
             Score.Part part, int lo, int hi, int legato, int velocity, int target) {
        List<Integer> pitches = scale(degrees, lo, hi);
        int idx = 0;
        for (int i = 0; i < pitches.size(); i++) {
            // Strict less-than keeps the lower pitch when two are equally near target.
            if (Math.abs(pitches.get(i) - target) < Math.abs(pitches.get(idx) - target)) {
                idx = i;
            }
        }
        for (int n = 0; n < ticks.length; n++) {
            // Steps repeat cyclically when there are fewer steps than ticks.
            idx = Math.max(0, Math.min(pitches.size() - 1, idx + steps[n % steps.length]));
            target = pitches.get(idx);
            int t = ticks[n];
            int when = tick + t;
            if (t % 4 == 0 || n == ticks.length - 1) {
                target = Chords.nearestChordTone(chordAt.apply(when), key, target, lo, hi);
            }
            int end = n + 1 < ticks.length ? ticks[n + 1] : ticks[n] + legato * 2;
            // Length is the smallest of three values: the gap to the next onset, legato (doubled
            // for the last note), and the room left before tick 32. With rhythm {0, 6, 8, ...} and
            // legato 8, the first note lasts 6 and a last onset at 24 lasts 8.
            add(when, Math.min(Math.min(end - ticks[n], n == ticks.length - 1 ? legato * 2 : legato), 32 - t),
                    part, target, jitter(n == 0 ? velocity + 8 : velocity));
        }
        return target;
    }

    /** A zigzag arpeggio across a chord's notes, two ticks apart. */
    void arpeggio(int tick, int length, int[] chord, Score.Part part, int lo, int hi) {
        List<Integer> ladder = new ArrayList<>();
        // Chord tones across three octaves, kept only within [lo, hi] and without duplicates.
        for (int oct = 0; oct < 3; oct++) {
            for (int tone : chord) {
                int pitch = tone + 12 * oct;
                if (pitch >= lo && pitch <= hi && !ladder.contains(pitch)) {
                    ladder.add(pitch);
                }
            }
        }
        ladder.sort(null);
        if (ladder.isEmpty()) {
            return;
        }
        int i = 0;
        int dir = 1;
        for (int s = 0; s < length; s += 2) {
            add(tick + s, 2, part, ladder.get(i), jitter(s % 4 == 0 ? 76 : 64));
            // Reverse at either end. A one-pitch ladder just repeats that pitch.
            if (i + dir < 0 || i + dir >= ladder.size()) {
                dir = -dir;
            }
            i = Math.max(0, Math.min(ladder.size() - 1, i + dir));
        }
    }
}
