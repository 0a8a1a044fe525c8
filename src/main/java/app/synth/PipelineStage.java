package app.synth;

import app.game.Rng;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

/**
 * The shared state of a seeded song generator: its random source, the notes written so far and the
 * key, with the helpers every style uses to place notes, vary velocities, stretch the arrangement and
 * walk a melody over a scale.
 */
public abstract class PipelineStage {
    /** The only random source of the song; every draw moves all later ones. */
    public final Rng rng;
    public final ArrayList<NoteEvent> notes = new ArrayList<>();
    /** Pitch class of the key (0 to 11). */
    public int key;

    public PipelineStage(long seed) {
        this.rng = new Rng(seed, false);
    }

    public final void addNote(int start, int length, SoundType sound, int pitch, int velocity) {
        notes.add(new NoteEvent(start, length, sound, pitch, velocity));
    }

    /** The velocity moved by a random amount from -6 to 6. */
    public final int jitter(int velocity) {
        return velocity + rng.nextInRange(-6, 6);
    }

    /** Seconds that the given number of 16-step bars last at the tempo. */
    public static double seconds(int bars, int bpm) {
        return bars * 16 * 15.0 / bpm;
    }

    /**
     * Repeats {@code repeat} just before the last {@code keepFromEnd} sections until the song
     * lasts at least 140 seconds.
     */
    public static <P> List<P> lengthen(List<P> plan, int keepFromEnd, List<P> repeat, ToIntFunction<P> bars, int tempo) {
        List<P> parts = new ArrayList<>(plan);
        while (seconds(parts.stream().mapToInt(bars).sum(), tempo) < 140.0) {
            parts.addAll(parts.size() - keepFromEnd, repeat);
        }
        return parts;
    }

    /** The pitch of the same pitch class in the octave that starts at {@code floor}. */
    public static int noteToNumber(int pitch, int floor) {
        return floor + Math.floorMod(pitch - floor, 12);
    }

    /** The pitches from {@code lo} to {@code hi} whose degree above the key is one of {@code degrees}. */
    public final ArrayList<Integer> candidatePitches(int lo, int hi, int[] degrees) {
        ArrayList<Integer> scale = new ArrayList<>();
        for (int p = lo; p <= hi; p++) {
            int degree = Math.floorMod(p - key, 12);
            for (int d : degrees) {
                if (d == degree) scale.add(p);
            }
        }
        return scale;
    }

    /**
     * Walks a melody stepwise over a scale, starting at the pitch nearest {@code target}; notes on
     * the beat and the last note snap to a chord tone. Returns the last pitch played.
     */
    public final int addArpeggio(int start, int[] ticks, int[] steps, int[] degrees, IntFunction<ScaleKey> chordAt,
            SoundType sound, int lo, int hi, int legato, int velocity, int target) {
        List<Integer> pitches = candidatePitches(lo, hi, degrees);
        int index = 0;
        for (int i = 0; i < pitches.size(); i++) {
            if (Math.abs(pitches.get(i) - target) < Math.abs(pitches.get(index) - target)) index = i;
        }
        for (int n = 0; n < ticks.length; n++) {
            index = Math.max(0, Math.min(pitches.size() - 1, index + steps[n % steps.length]));
            target = pitches.get(index);
            int t = ticks[n];
            int when = start + t;
            if (t % 4 == 0 || n == ticks.length - 1) {
                target = PatternTables2.nearestChordTone(chordAt.apply(when), key, target, lo, hi);
            }
            int end = n + 1 < ticks.length ? ticks[n + 1] : ticks[n] + legato * 2;
            addNote(when, Math.min(Math.min(end - ticks[n], n == ticks.length - 1 ? legato * 2 : legato), 32 - t),
                    sound, target, jitter(n == 0 ? velocity + 8 : velocity));
        }
        return target;
    }
}
