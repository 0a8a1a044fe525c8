package nl.norlavo.wisp.music;

import java.util.ArrayList;

/**
 * Chord vocabulary shared by the generators: chord shapes, voicings with voice leading, and
 * the nearest chord tone to a target pitch.
 */
final class Chords {

    /** A chord: its root in semitones above the key, and its tones as offsets from that root. */
    record Chord(int root, int[] tones) {

        /** Interval of the chord's third above the root (3 = minor, 4 = major). */
        int third() {
            // Assumes at least two tones; every shape here keeps its third at index 1.
            return tones[1];
        }

        /** Whether the voicing carries a minor third. */
        boolean minorThird() {
            return tones[1] == 3;
        }

        /** Whether the chord has the dominant pull: a major third plus a minor seventh. */
        boolean dominant() {
            return tones[1] == 4 && contains(10);
        }

        /** Whether the chord contains the given pitch class (relative to the chord root). */
        boolean contains(int pitchClass) {
            for (var tone : tones) {
                // floorMod folds compound intervals onto a pitch class, so the ninth 14 matches 2
                // and 21 matches 9.
                if (Math.floorMod(tone, 12) == pitchClass) return true;
            }
            return false;
        }
    }

    /** A chord cycle in a major or minor key. */
    record Progression(boolean minor, Chord[] chords) {
    }

    // Chord shapes as semitone offsets from the chord root.
    static final int[] MAJ9 = {0, 4, 7, 11, 14};
    static final int[] MIN9 = {0, 3, 7, 10, 14};
    static final int[] MIN7 = {0, 3, 7, 10};
    static final int[] MIN11 = {0, 3, 7, 10, 14, 17};
    static final int[] DOM9 = {0, 4, 7, 10, 14};
    static final int[] DOM13 = {0, 4, 10, 14, 21};
    static final int[] SIX9 = {0, 4, 7, 9, 14};
    static final int[] ALT = {0, 4, 10, 13, 20}; // the altered dominant: 3, b7, b9, b13
    static final int[] HALF_DIM = {0, 3, 6, 10}; // m7b5
    static final int[] DIM7 = {0, 3, 6, 9};

    private Chords() {
    }

    static Chord c(int root, int[] tones) {
        return new Chord(root, tones);
    }

    /**
     * Voices the progression's chords in order, going round the cycle twice so that the first
     * chord is voice-led from the last one. Returns one voicing per chord.
     */
    static int[][] voiceLoop(Progression progression, int key) {
        var loop = new int[progression.chords().length][];
        int[] previous = null;
        // The first lap only seeds the previous voicing. The second lap overwrites every slot, so
        // chord 0 is led from the last chord. An empty progression gives an empty array.
        for (int lap = 0; lap < 2; lap++) {
            for (int i = 0; i < progression.chords().length; i++) {
                previous = voice(progression.chords()[i], key, previous);
                loop[i] = previous;
            }
        }
        return loop;
    }

    /**
     * Close-position voicing of the chord: the root is left out of chords with four or more
     * tones, then the fifth and the highest tones go until at most four remain. The lowest note
     * lies in 50..61 and the highest at most at 76; of the possible inversions the one moving
     * least from the previous voicing wins, or the one centred around 62 when there is none.
     */
    static int[] voice(Chord chord, int key, int[] previous) {
        var degrees = new ArrayList<Integer>();
        for (int tone : chord.tones()) {
            if (tone != 0 || chord.tones().length < 4) degrees.add(tone);
        }
        // The cast removes the value 7, the fifth; without it remove(int) would take index 7.
        if (degrees.size() > 4) degrees.remove((Integer) 7);
        // Shapes are listed low to high, so this drops the highest tones. MIN11 becomes {3, 10,
        // 14, 17}.
        while (degrees.size() > 4) {
            degrees.remove(degrees.size() - 1);
        }
        int voices = degrees.size();
        int[] best = null;
        int bestCost = Integer.MAX_VALUE;
        for (int high = 0; high < voices; high++) {
            // Twelve consecutive values hold exactly one pitch of each class, so each rotation
            // yields at most one candidate.
            for (int top = 50; top <= 61; top++) {
                int topClass = Math.floorMod(key + chord.root() + degrees.get(high), 12);
                if (Math.floorMod(top, 12) != topClass) continue;
                var candidate = new int[voices];
                candidate[0] = top;
                for (int i = 1; i < voices; i++) {
                    int wantedClass = Math.floorMod(key + chord.root() + degrees.get((high + i) % voices), 12);
                    // Each voice is the nearest pitch strictly above the one below it, so voices
                    // rise and stay within an octave of each other.
                    int pitch = candidate[i - 1] + 1;
                    while (Math.floorMod(pitch, 12) != wantedClass) pitch++;
                    candidate[i] = pitch;
                }
                // When every candidate tops 76, best stays null and null is returned; a chord
                // without tones also gives null.
                if (candidate[voices - 1] > 76) continue;
                int cost;
                if (previous == null) {
                    // 124 is twice 62. A lowest note of 55 and a highest of 67 sum to 122, for a
                    // cost of 2.
                    cost = Math.abs((candidate[0] + candidate[voices - 1]) - 124);
                } else {
                    cost = 0;
                    for (int i = 0; i < voices; i++) {
                        // If the previous voicing has fewer voices, the extra voices are measured
                        // against its top note; surplus previous voices are ignored.
                        cost += Math.abs(candidate[i] - previous[Math.min(i, previous.length - 1)]);
                    }
                }
                // The strict comparison keeps the earliest rotation on a tie.
                if (cost < bestCost) {
                    bestCost = cost;
                    best = candidate;
                }
            }
        }
        return best;
    }

    /** The chord tone of {@code chord} nearest {@code target} within the pitch range (ties pick lower). */
    static int nearestChordTone(Chord chord, int key, int target, int lo, int hi) {
        // Returned as is when no chord tone lies in lo..hi.
        var best = target;
        int bestDistance = Integer.MAX_VALUE;
        for (int pitch = lo; pitch <= hi; pitch++) {
            for (var tone : chord.tones()) {
                if (Math.floorMod(pitch - key - chord.root() - tone, 12) != 0) continue;
                // Pitches are scanned upwards, so the strict comparison keeps the lower of two
                // equally near tones.
                if (Math.abs(pitch - target) < bestDistance) {
                    bestDistance = Math.abs(pitch - target);
                    best = pitch;
                }
            }
        }
        return best;
    }
}
