package nl.norlavo.wisp.music;

import static nl.norlavo.wisp.music.Chords.ALT;
import static nl.norlavo.wisp.music.Chords.DIM7;
import static nl.norlavo.wisp.music.Chords.DOM13;
import static nl.norlavo.wisp.music.Chords.DOM9;
import static nl.norlavo.wisp.music.Chords.HALF_DIM;
import static nl.norlavo.wisp.music.Chords.MAJ9;
import static nl.norlavo.wisp.music.Chords.MIN9;
import static nl.norlavo.wisp.music.Chords.SIX9;

import java.util.ArrayList;
import java.util.List;

import nl.norlavo.wisp.music.Chords.Chord;
import nl.norlavo.wisp.music.Score.Note;
import nl.norlavo.wisp.music.Score.Part;

/**
 * A seeded jazz tune: a 12-bar blues or a 32-bar AABA form in a seed-drawn
 * key, played as an intro, the head, solo choruses, the head again and a
 * held ending. The head and the solos go to two different instruments out
 * of vibes, flute and guitar, over a rhythm section of ride cymbal, hi-hat,
 * kick and snare, a walking bass and keys comping the chords.
 */
final class Jazz {

    private Jazz() {}

    static Score compose(long seed) {
        return new Tune(seed).compose();
    }

    private static final int[] MIN69 = {0, 3, 7, 9, 14};   // minor 6/9

    /** A chord form: minor or major, blues or AABA, its bars and one section letter per bar. */
    private record Form(boolean minor, boolean blues, Bar[] bars, String letters) {}

    /** An A section in major. */
    private static final Bar[] A_MAJOR_1 = {
            bar(Chords.c(0,    MAJ9)),  bar(Chords.c(9,    MIN9)),
            bar(Chords.c(2,    MIN9)),  bar(Chords.c(7,    DOM13)),
            bar(Chords.c(4,    MIN9)),  bar(Chords.c(9,   ALT)),
            dualBar(Chords.c(2, MIN9), Chords.c(7, DOM13)),
            dualBar(Chords.c(0, SIX9),    Chords.c(9,   ALT)),
    };

    /** Another A section in major. */
    private static final Bar[] A_MAJOR_2 = {
            bar(Chords.c(0,    MAJ9)),  bar(Chords.c(0,   MAJ9)),
            dualBar(Chords.c(7, MIN9), Chords.c(0, DOM13)),
            bar(Chords.c(5,   MAJ9)),   bar(Chords.c(5,    MIN9)),
            dualBar(Chords.c(4, MIN9), Chords.c(9,   ALT)),
            dualBar(Chords.c(2, MIN9), Chords.c(7, DOM13)),
            dualBar(Chords.c(0, SIX9),    Chords.c(9,   ALT)),
    };

    /** A bridge in major: a cycle of dominants back to the tonic. */
    private static final Bar[] B_MAJOR_1 = {
            bar(Chords.c(4, DOM13)), bar(Chords.c(4,   DOM13)),
            bar(Chords.c(9,   DOM13)), bar(Chords.c(9,  DOM13)),
            bar(Chords.c(2,   DOM13)), bar(Chords.c(2,  DOM13)),
            bar(Chords.c(7,   DOM13)), bar(Chords.c(7, ALT)),
    };

    /** A bridge in major that moves to the fourth. */
    private static final Bar[] B_MAJOR_2 = {
            bar(Chords.c(7,    MIN9)),  bar(Chords.c(0,    DOM13)),
            bar(Chords.c(5,   MAJ9)),   bar(Chords.c(5,    MAJ9)),
            bar(Chords.c(5,    MIN9)),  bar(Chords.c(10,    DOM9)),
            dualBar(Chords.c(4, MIN9), Chords.c(9,   ALT)),
            dualBar(Chords.c(2, MIN9), Chords.c(7, ALT)),
    };

    /** An A section in minor: i - iv - VII7, then a minor ii-V home. */
    private static final Bar[] A_MINOR = {
            bar(Chords.c(0,    MIN9)),  bar(Chords.c(0,    MIN9)),
            bar(Chords.c(5,  MIN9)),    bar(Chords.c(10,   DOM13)),
            bar(Chords.c(3,    MAJ9)),  bar(Chords.c(8,    MAJ9)),
            dualBar(Chords.c(2, HALF_DIM), Chords.c(7, ALT)),
            dualBar(Chords.c(0, MIN9),    Chords.c(7,   ALT)),
    };

    /** A bridge in minor. */
    private static final Bar[] B_MINOR = {
            bar(Chords.c(5,  MIN9)),    bar(Chords.c(5,    MIN9)),
            bar(Chords.c(10,   DOM13)), bar(Chords.c(3,    MAJ9)),
            bar(Chords.c(8,    MAJ9)),  bar(Chords.c(2,    HALF_DIM)),
            bar(Chords.c(7,   ALT)),    bar(Chords.c(7,   ALT)),
    };

    private static final Form[] FORMS = {
            new Form(false, true,   // blues in major
                    new Bar[]{bar(Chords.c(0,    DOM13)), bar(Chords.c(5,    DOM13)),
                            bar(Chords.c(0,    DOM13)), dualBar(Chords.c(7, MIN9), Chords.c(0, DOM13)),
                            bar(Chords.c(5,   DOM13)), bar(Chords.c(6, DIM7)),
                            bar(Chords.c(0,    DOM13)), bar(Chords.c(9,   ALT)),
                            bar(Chords.c(2,    MIN9)),  bar(Chords.c(7,   DOM13)),
                            dualBar(Chords.c(0, DOM13), Chords.c(9,  ALT)),
                            dualBar(Chords.c(2, MIN9), Chords.c(7,  ALT))},
                    "AAAAAAAAAAAA"),
            new Form(true, true,
                    // blues in minor
                    new Bar[]{bar(Chords.c(0,    MIN9)), bar(Chords.c(5,    MIN9)),
                            bar(Chords.c(0,    MIN9)), bar(Chords.c(0,    MIN9)),
                            bar(Chords.c(5,  MIN9)), bar(Chords.c(5,  MIN9)),
                            bar(Chords.c(0,    MIN9)), bar(Chords.c(0,    MIN9)),
                            bar(Chords.c(8,  DOM9)), bar(Chords.c(7,   ALT)),
                            bar(Chords.c(0,    MIN9)), dualBar(Chords.c(2, HALF_DIM), Chords.c(7,  ALT))},
                    "AAAAAAAAAAAA"),
            aaba(false, A_MAJOR_1, B_MAJOR_1),
            aaba(false, A_MAJOR_2, B_MAJOR_2),
            aaba(false, A_MAJOR_1, B_MAJOR_2),
            aaba(true, A_MINOR, B_MINOR)
    };

    /** A 32-bar AABA form from an 8-bar A section and an 8-bar bridge. */
    private static Form aaba(boolean minor, Bar[] theme, Bar[] bridge) {
        // theme and bridge need at least eight bars each. The letter string must match the 32
        // bars, since the comp and the melody read it by form bar.
        Bar[] bars = new Bar[32];
        for (int i = 0; i < 8; i++) {
            bars[i]      = theme[i];
            bars[i + 8]  = theme[i];
            bars[i + 16] = bridge[i];
            bars[i + 24] = theme[i];
        }
        return new Form(minor, false, bars, "AAAAAAAAAAAAAAAABBBBBBBBAAAAAAAA");
    }

    /** One bar: its first chord and, from the middle of the bar, an optional second. */
    private record Bar(Chord first, Chord second) {
        /**
         * Beats are sixteenths, so 8 is the middle of the bar. A bar with no second chord answers
         * first throughout.
         */
        Chord at(int beat) {
            return beat >= 8 && second != null ? second : first;
        }
    }

    private static Bar bar(Chord chord) {
        return new Bar(chord, null);
    }

    private static Bar dualBar(Chord a, Chord b) {
        return new Bar(a, b);
    }

    private enum Role { INTRO, HEAD, SOLO, ENDING }

    // --- patterns --------------------------------------------------------

    private static final int[][] HEAD_RHYTHMS = {
            {0, 2, 4, 6, 10, 14},
            {2, 4, 6, 8, 12, 22, 24, 26},
            {0, 6, 10, 14, 22, 26},
            {4, 6, 8, 10, 12, 14, 18},
            {0, 4, 6, 14, 18, 20, 22},
            {2, 6, 8, 12, 14, 26, 28},
    };
    /**
     * Single steps appear twice, so they are drawn twice as often as the other moves.
     */
    private static final int[] HEAD_MOVES = {-2, -1, -1, 1, 1, 2, -3, 3, 0};
    /**
     * Each hit is {onset, length} in sixteenths.
     */
    private static final int[][][] COMPING = {
            {{0, 3}},
            {{0, 2}, {6, 2}},
            {{6, 3}},
            {{2, 2}, {10, 2}},
            {{4, 2}, {10, 3}},
            {{0, 2}, {10, 2}},
            {},                         // no comping in this bar
    };

    /**
     * Every random draw comes from r in a fixed order, so one seed always gives the same score,
     * and adding, removing or reordering any draw changes the music for every seed. The notes,
     * lastBass and solo state accumulate, so compose() runs once per Tune.
     */
    private static final class Tune {
        final Rng r;
        final List<Note> notes = new ArrayList<>();

        // the composition's state
        Form form;
        int key;
        Part head, solo;
        Bar[] barOf; Role[] roleOf; int[] formBarOf; int[] chorusOf;
        int[][][] voicingOf;   // voicingOf[i] = {first chord's voicing, second chord's voicing}

        Tune(long seed) { this.r = new Rng(seed); }

        Score compose() {
            form = r.pick(FORMS);
            int tempo = form.blues ? r.between(120, 160) : r.between(140, 176);
            int velocity = r.between(50, 67);
            key = r.nextInt(12);
            int bhd = r.chance(50) ? 0 : 2;
            boolean sparse = r.chance(30);
            // head and solo go to two different instruments
            Part[] melody = {Part.VIBES, Part.FLUTE, Part.GUITAR};
            int hi = r.chance(60) ? 0 : r.between(1, 2);
            head = melody[hi];
            // Adding 1 or 2 modulo 3 never returns hi, so the soloist always differs from the head
            // instrument.
            solo = melody[(hi + r.between(1, 2)) % 3];
            Motif[] motifs = {motif(), motif(), motif(), motif()};

            int fb = form.bars.length;

            // Event timeline. Order: intro (the form's last four bars), head,
            // solo choruses alternating between the solo and the head
            // instrument, the head again, ending.
            List<int[]> events = new ArrayList<>();   // {role, formBar, chorus}
            for (int i = fb - 4; i < fb; i++) events.add(new int[]{Role.INTRO.ordinal(), i, 0});
            // Tempo counts quarter notes per minute and a bar holds four, so 140 seconds is tempo
            // * 140 / 240 bars. At 120 that is 70 bars, leaving a blues 70 - 42 = 28 bars for
            // solos, which is three 12-bar choruses.
            double secApprox = tempo * 140.0 / 240.0;  // bars in about 140 seconds at this tempo
            int bar = (int) Math.ceil(secApprox);
            int nCh;
            List<Part> soloistOfEvent = new ArrayList<>();  // for SOLO events only (by scored order)
            if (form.blues) {
                // Intro 4, two head choruses 24, closing head 12 and ending 2 make 42 bars.
                bar -= 42;                             // bars taken by intro, heads and ending
                int nSeg = Math.max(1, (int) Math.ceil(bar / 12.0));
                nCh = 0;
                for (int c = 0; c < 2; c++, nCh++) for (int i = 0; i < fb; i++)
                    events.add(new int[]{Role.HEAD.ordinal(), i, nCh});
                for (int s = 0; s < nSeg; s++, nCh++) for (int i = 0; i < fb; i++) {
                    events.add(new int[]{Role.SOLO.ordinal(), i, nCh});
                    soloistOfEvent.add(s % 2 == 0 ? solo : head);
                }
                for (int i = 0; i < fb; i++) events.add(new int[]{Role.HEAD.ordinal(), i, nCh});
            } else {
                nCh = 0;
                for (int i = 0; i < fb; i++) events.add(new int[]{Role.HEAD.ordinal(), i, nCh});
                // Intro 4, head 32, returning bridge and last A 16 and ending 2 make 54 bars. At
                // tempo 140, 82 - 54 = 28 bars rounds up to two 16-bar segments.
                bar -= 54;                             // bars taken by intro, heads and ending
                int segBars = Math.max(16, bar);
                int nSeg = Math.max(1, (int) Math.ceil(segBars / 16.0));
                nCh = 1;
                // Solos run in 16-bar steps over the 32-bar form, so an odd segment count stops
                // after the A sections. The soloist alternates with each full 32-bar pass, not
                // with each segment, and every solo bar has chorus number 1.
                for (int s = 0; s < nSeg * 16; s++) {
                    events.add(new int[]{Role.SOLO.ordinal(), s % fb, nCh});
                    soloistOfEvent.add(((s / fb) % 2 == 0) ? solo : head);
                }
                nCh++;
                // the head comes back at the bridge
                for (int i = 16; i < fb; i++) events.add(new int[]{Role.HEAD.ordinal(), i, nCh});
            }
            // two ending bars on the tonic
            events.add(new int[]{Role.ENDING.ordinal(), fb - 1, nCh + 1});
            events.add(new int[]{Role.ENDING.ordinal(), fb - 1, nCh + 1});

            int total = events.size();
            barOf = new Bar[total]; roleOf = new Role[total]; formBarOf = new int[total]; chorusOf = new int[total];
            Chord tonic = Chords.c(0, form.minor ? MIN69 : SIX9);

            for (int i = 0; i < total; i++) {
                int[] e = events.get(i);
                roleOf[i] = Role.values()[e[0]];
                formBarOf[i] = e[1];
                chorusOf[i] = e[2];
                barOf[i] = form.bars[e[1]];
            }
            // The last three events are the closing head bar and the two ending bars. All three
            // become the home chord before voicing, so the head resolves and the ending rings on
            // the tonic rather than on form bar fb - 1.
            barOf[total - 3] = bar(tonic); barOf[total - 2] = bar(tonic); barOf[total - 1] = bar(tonic);

            // block-chord voicings, each led on from the one before
            voicingOf = new int[total][2][];
            int[] prev = null;
            for (int i = 0; i < total; i++) {
                voicingOf[i][0] = Chords.voice(barOf[i].first, key, prev);
                // A bar without a second chord reuses the first voicing. prev always takes the
                // voicing sounding at the bar's end, so the leading carries across bars.
                voicingOf[i][1] = barOf[i].second == null ? voicingOf[i][0]
                        : Chords.voice(barOf[i].second, key, voicingOf[i][0]);
                prev = voicingOf[i][1];
            }

            // --- score ---
            for (int i = 0; i < total; i++) {
                Role role = roleOf[i];
                if (role == Role.ENDING) {
                    // Only the first ending bar is scored, with notes 32 sixteenths long that
                    // cover the second. Ending bars get no drums, bass or comp.
                    if (i == total - 2) ending(i);   // the ending rings over both last bars
                    continue;
                }
                int pos = formBarOf[i];
                // A turn is the last bar of each 8-bar group, or the last bar of the form.
                boolean turn = (pos % 8 == 7) || (pos == fb - 1);
                drums(i, role, turn);
                // The bass plays half notes through the intro and the A sections of the first head
                // chorus, which in a blues is the whole chorus.
                boolean halfTime = role == Role.INTRO || (chorusOf[i] == 0 && form.letters.charAt(formBarOf[i]) == 'A');
                bass(i, halfTime);
                comp(i, role == Role.HEAD ? 55 : 75);
                if (role == Role.HEAD) headMelody(i, motifs);
                // soloistOfEvent was filled in the order the SOLO events were added, so stepping
                // soloIdx here pairs each solo bar with its instrument. This holds only while
                // every SOLO event reaches this line exactly once.
                if (role == Role.SOLO) soloBar(i, soloistOfEvent.get(soloIdx++));
            }

            return new Score(tempo, velocity, true, key, form.minor, total, sparse, bhd, notes);
        }

        int soloIdx = 0;    // next soloist to assign in scored SOLO order

        private void add(int when, int len, Part voice, int midi, int velocity) {
            notes.add(new Note(when, len, voice, midi, velocity));
        }

        /** Nudges a velocity by up to six either way: the loose touch of a hand playing the part. */
        private int jitter(int ticks) {
            return ticks + r.between(-6, 6);
        }

        /** The chord standing on a sixteenth-grid beat; past the last bar, that bar's first chord. */
        private Chord chordAt(int i, int t) {
            return i < barOf.length ? barOf[i].at(t) : barOf[barOf.length - 1].first;
        }

        // --- the drum patterns ------------------------------------------

        private void drums(int i, Role role, boolean turnaround) {
            int bar = i * 16;
            int[] ride = {0, 4, 6, 8, 12, 14};
            for (int t : ride) {
                // Beats two and four (sixteenths 4 and 12) are accented, and the skip notes at 6
                // and 14 are softest.
                add(bar + t, 4, Part.RIDE, 0, jitter(t == 4 || t == 12 ? 47 : t % 4 == 2 ? 32 : 40));
            }
            add(bar + 4, 1, Part.HAT, 0, jitter(37));
            add(bar + 12, 1, Part.HAT, 0, jitter(37));
            if (role == Role.INTRO) return;
            for (int t = 0; t < 16; t += 4) {
                add(bar + t, 2, Part.KICK, 0, r.between(6, 10));
            }
            // a few soft snare comping hits, more of them under the solos
            int hits = role == Role.SOLO ? r.between(1, 3) : r.between(0, 1);
            for (int h = 0; h < hits; h++) {
                add(bar + r.pick(new int[]{2, 6, 10, 14}), 1, Part.SNARE, 0, r.between(28, 50));
            }
            if (r.chance(10)) {
                int t = bar + r.pick(new int[]{6, 14});
                add(t, 2, Part.KICK, 0, jitter(64));
                add(t, 2, Part.SNARE, 0, jitter(70));
            }
            if (turnaround && r.chance(70)) {   // a short fill into the next section
                add(bar + 10, 1, Part.SNARE, 0, jitter(56));
                add(bar + 12, 1, Part.SNARE, 0, jitter(66));
                add(bar + 14, 1, Part.SNARE, 0, jitter(80));
            }
        }

        // --- the walking bass --------------------------------------------

        private static final int BASS_LO = 36, BASS_HI = 55;
        private int lastBass = 45;

        /** Scales by mode name, for the chord-scale choice below. */
        private static final int[] IONIAN = {0, 2, 4, 5, 7, 9, 11};
        private static final int[] DORIAN = {0, 2, 3, 5, 7, 9, 10};
        private static final int[] MIXOLYDIAN = {0, 2, 4, 5, 7, 9, 10};
        private static final int[] MAJOR_DIM = {0, 2, 3, 5, 6, 8, 9, 11};

        private static int[] scaleOf(Chord c) {
            int[] tones = c.tones();
            // These chord types are matched by reference against the Chords arrays. A chord whose
            // tones are an equal copy rather than the same array falls through to the dominant or
            // minor test.
            if (tones == ALT) return new int[]{0, 1, 3, 4, 6, 8, 10};   // altered scale
            if (tones == HALF_DIM) return new int[]{0, 1, 3, 5, 6, 8, 10};
            if (tones == DIM7) return MAJOR_DIM;
            if (c.dominant()) return MIXOLYDIAN;
            if (c.minorThird()) return DORIAN;
            return IONIAN;
        }

        private List<Integer> scaleNotes(Chord c, int lo, int hi) {
            int[] scale = scaleOf(c);
            List<Integer> out = new ArrayList<>();
            for (int midi = lo; midi <= hi; midi++) {
                // This is the degree above the chord root in this key, kept in 0..11 when the
                // difference is negative. Key 2, root 7 and midi 40 give 31 % 12 = 7, the fifth.
                int deg = (((midi - key) - c.root()) % 12 + 12) % 12;
                for (int s : scale) if (s == deg) { out.add(midi); break; }
            }
            return out;
        }

        /** The midi note of this pitch class in [lo, hi] nearest to toward, -1 if none fits. */
        private static int nearest(int pc, int toward, int lo, int hi) {
            int best = -1;
            for (int m = lo; m <= hi; m++) {
                if (((m - pc) % 12 + 12) % 12 == 0 && (best < 0 || Math.abs(m - toward) < Math.abs(best - toward))) {
                    best = m;
                }
            }
            return best;
        }

        /**
         * BASS_LO to BASS_HI spans 20 semitones, so every pitch class has a note in range. nearest
         * never returns -1 here, and scaleNotes is never empty.
         */
        private void bass(int i, boolean halfTime) {
            for (int q = 0; q < 4; q++) {
                int t = q * 4;
                if (halfTime && q % 2 == 1) continue;
                Chord here = chordAt(i, t);
                int nextT = halfTime ? t + 8 : t + 4;
                Chord next = nextT < 16 ? chordAt(i, nextT) : chordAt(i + 1, 0);
                // A chord arriving on beat one, or changing since the previous quarter, gets its
                // root. Otherwise the note approaches the next root before a change or the
                // barline, and walks the scale toward it elsewhere.
                boolean arrive = t == 0 || chordAt(i, t - 4) != here;
                boolean aim = next != here || nextT >= 16;
                int pitch;
                if (arrive) {
                    pitch = key + here.root();
                    // The first beat of every fourth bar of the score keeps the root. Elsewhere
                    // about 15% of arrivals take the third, 3 or 4 semitones up.
                    if (!r.chance(85) && !(t == 0 && i % 4 == 0)) pitch += here.minorThird() ? 3 : 4;  // sometimes the third
                    pitch = nearest(pitch, lastBass, BASS_LO, BASS_HI);
                } else if (aim) {                       // a chromatic approach to the next change
                    // This builds a pitch of the next root's class between 36 and 47. nearest uses
                    // only its pitch class and picks the octave closest to the last note.
                    int target = nearest(BASS_LO + ((key + next.root()) - BASS_LO % 12 + 12) % 12,
                            lastBass, BASS_LO, BASS_HI);
                    int roll = r.nextInt(100);
                    if (roll < 55) {
                        pitch = target + (r.chance(50) ? -1 : 1);
                    } else if (roll < 75) {            // the fifth of the target
                        // The fifth above, or the same pitch class a fourth below when that is out
                        // of range: target 50 gives 45 instead of 57.
                        pitch = target + 7 > BASS_HI ? target - 5 : target + 7;
                    } else {                           // approach from the diatonic passing tone
                        pitch = scaleStep(here, lastBass, target > lastBass ? 1 : -1, BASS_LO, BASS_HI);
                    }
                } else {
                    int target = nearest(BASS_LO + ((key + next.root()) - BASS_LO % 12 + 12) % 12,
                            lastBass, BASS_LO, BASS_HI);
                    pitch = scaleStep(here, lastBass, target >= lastBass ? 1 : -1, BASS_LO, BASS_HI);
                }
                // A half-step approach from the range edge can land on 35 or 56.
                pitch = Math.max(BASS_LO, Math.min(BASS_HI, pitch));
                add(i * 16 + t, halfTime ? 8 : 4, Part.BASS, pitch, jitter(q == 0 ? 74 : 66));
                lastBass = pitch;
            }
        }

        /** One or two scale degrees from prev in direction dir, inside the range. */
        private int scaleStep(Chord c, int prev, int dir, int lo, int hi) {
            List<Integer> notes = scaleNotes(c, lo, hi);
            int idx = 0;
            for (int i = 0; i < notes.size(); i++) {
                if (Math.abs(notes.get(i) - prev) < Math.abs(notes.get(idx) - prev))
                    idx = i;
            }
            int stride = r.chance(30) ? 2 : 1;        // sometimes a larger jump along the scale
            idx += dir * stride;
            // Stepping off either end reflects to the other side, so going down by 2 from index 0
            // ends at index 2. The clamp covers scales too short for that.
            if (idx < 0 || idx >= notes.size()) idx -= dir * 2 * stride;
            return notes.get(Math.max(0, Math.min(notes.size() - 1, idx)));
        }

        // --- the comp (the keys) -----------------------------------------

        private boolean pushedIn;

        private void comp(int i, int fullness) {
            // The last COMPING entry is empty and doubles as the silent bar, so it must stay last.
            // Heads comp less often (55) than intro and solos (75).
            int[][] pattern = r.chance(fullness) ? r.pick(COMPING) : COMPING[COMPING.length - 1];
            // A push needs a next bar that is not an ending, because it reads that bar's voicing.
            // pushedIn tells the next comp call to drop its own downbeat hit, and this bar drops
            // any hit still sounding at sixteenth 14.
            boolean push = r.chance(20) && i + 1 < barOf.length && roleOf[i + 1] != Role.ENDING;
            boolean wasPushed = pushedIn;   // the previous bar already played this downbeat
            pushedIn = false;
            for (int[] s : pattern) {
                if (wasPushed && s[0] == 0) continue;
                if (push && s[0] + s[1] > 14) continue;
                // Hits from sixteenth 8 on take the second chord's voicing, matching Bar.at.
                int[] voicing = voicingOf[i][s[0] < 8 ? 0 : 1];
                int velocity = jitter(78);
                for (int pitch : voicing) add(i * 16 + s[0], s[1], Part.KEYS, pitch, velocity);
            }
            if (push) {   // the comp pushed into the next bar, anticipating its downbeat
                int when = i * 16 + 14;
                int velocity = jitter(82);
                for (int pitch : voicingOf[i + 1][0]) add(when, 3, Part.KEYS, pitch, velocity);
                pushedIn = true;
            }
        }

        // --- the head melody ---------------------------------------------

        /** A head motif: onsets in sixteenths and the scale steps taken at each. */
        private record Motif(int[] onsets, int[] moves) {}

        private Motif motif() {
            int[] onsets = r.pick(HEAD_RHYTHMS);
            int[] moves = new int[onsets.length];
            for (int i = 0; i < moves.length; i++) moves[i] = r.pick(HEAD_MOVES);
            return new Motif(onsets, moves);
        }

        private int low(Part voice) {
            return voice == Part.GUITAR ? 57 : voice == Part.FLUTE ? 64 : 62;
        }

        /**
         * Starts a head motif on even bars. A blues plays motif 0 at bars 0
         * and 4 and motif 1 at bar 8. An AABA form plays motif 1 on the fifth
         * bar of an A section and motif 0 on its other even bars, turning the
         * last two moves around on its seventh bar; the bridge alternates
         * motifs 2 and 3.
         */
        private void headMelody(int i, Motif[] motifs) {
            int b = formBarOf[i];
            if (b % 2 == 1) return;   // motifs start on even bars only
            int which;                 // the motif to play
            boolean replay;            // turn the last two moves around
            if (form.blues) {
                if (b == 0 || b == 4) { which = 0; replay = false; }
                else if (b == 8) { which = 1; replay = false; }
                else return;
            } else {
                int pos = b % 8;
                boolean second = form.letters.charAt(b) == 'B';
                // In the bridge, positions 0 and 4 take motif 2 and positions 2 and 6 take motif
                // 3.
                which = second ? 2 + (pos / 2) % 2 : pos == 4 ? 1 : 0;
                replay = !second && pos == 6;
            }
            Motif m = motifs[which];
            phrase(i, m, replay, head, 80);
        }

        /** Walk the motif's onsets, re-voicing into the chords as they land. */
        private void phrase(int i, Motif m, boolean replay, Part voice, int velocity) {
            int lo = low(voice);
            int hi = lo + 22;
            int midi = Chords.nearestChordTone(chordAt(i, 0), key, lo + 9, lo, hi);
            for (int k = 0; k < m.onsets.length; k++) {
                int t = m.onsets[k];
                // Onsets reach 28, so a motif started on an even bar fills the next bar too. It
                // stops at the end of the score or at an ending bar.
                int bar = i + t / 16;
                int sub = t % 16;
                if (bar >= barOf.length || roleOf[bar] == Role.ENDING) break;
                Chord c = chordAt(bar, sub);
                int move = replay && k >= m.onsets.length - 2 ? -m.moves[k] : m.moves[k];
                midi = moveInScale(c, midi, move, lo, hi);
                // Notes on the half-bar points, where chords can change, and the last note snap to
                // a chord tone.
                if (sub % 8 == 0 || k == m.onsets.length - 1) midi = Chords.nearestChordTone(c, key, midi, lo, hi);
                int nextTick = k + 1 < m.onsets.length ? m.onsets[k + 1] : t + 10;
                // Inner notes last at most 4 sixteenths and never past the next onset. The last
                // note rings up to 10.
                int len = Math.min(nextTick - t, k == m.onsets.length - 1 ? 10 : 4);
                add(t + i * 16, len, voice, midi, jitter(k == 0 ? velocity + 6 : velocity));
            }
        }

        /** Step along the current chord's scale from midi, within [lo, hi]. */
        private int moveInScale(Chord c, int midi, int steps, int lo, int hi) {
            List<Integer> notes = scaleNotes(c, lo, hi);
            int idx = 0;
            for (int i = 0; i < notes.size(); i++) {
                if (Math.abs(notes.get(i) - midi) < Math.abs(notes.get(idx) - midi))
                    idx = i;
            }
            return notes.get(Math.max(0, Math.min(notes.size() - 1, idx + steps)));
        }

        // --- the solos ----------------------------------------------------

        private Part soloist;
        private int soloPitch = -1;
        private int soloRest;

        private void soloBar(int i, Part voice) {
            int lo = low(voice);
            int hi = lo + 24;
            // Pitch and pending rest carry across bars and reset only when the instrument changes.
            if (voice != soloist) {
                soloist = voice;
                soloPitch = lo + 10;
                soloRest = 0;
            }
            int dir = r.chance(50) ? 1 : -1;
            for (int t = 0; t < 16; t += 2) {
                if (soloRest > 0) { soloRest--; continue; }
                Chord c = chordAt(i, t);
                Chord next = t + 2 < 16 ? chordAt(i, t + 2) : chordAt(i + 1, 0);
                if (r.chance(20)) dir = -dir;
                if (soloPitch >= lo + 22) dir = -1;
                if (soloPitch <= lo + 2) dir = 1;
                int pitch;
                // On the off-beat eighth before a change, the line takes a half step short of a
                // tone of the coming chord, from the side it is travelling. The tone is asked for
                // in lo + 1..lo + 23, so the half step fits lo..hi.
                if (next != c && t % 4 == 2) {   // lean into the change a step early
                    pitch = Chords.nearestChordTone(next, key, soloPitch + dir * 2, lo + 1, lo + 23)
                            + (dir > 0 ? -1 : 1);
                } else {
                    pitch = moveInScale(c, soloPitch, dir * (r.chance(25) ? 2 : 1), lo, hi);
                    if (t % 8 == 0) pitch = Chords.nearestChordTone(c, key, pitch, lo, hi);
                }
                int len = r.chance(12) ? 4 : 2;   // a held note between the runs
                add(i * 16 + t, len, voice, pitch, jitter(t % 4 == 2 ? 78 : 70));
                soloPitch = pitch;
                if (len == 4) {
                    soloRest = r.between(2, 6);
                    // Together with the loop's own step, this skips the eighth the held note
                    // covers. soloRest then mutes further eighths, possibly into the next bar.
                    t += 2;   // the held note covers the next step too
                }
            }
        }

        // --- the ending -----------------------------------------------------

        private void ending(int i) {
            int t = i * 16;
            for (int pitch : voicingOf[i][0]) add(t, 32, Part.KEYS, pitch, jitter(80));
            // A window of exactly twelve notes holds one of each pitch class, so this is the key's
            // root between 36 and 47.
            int lowR = nearest(key, 40, BASS_LO, BASS_LO + 11);
            add(t, 32, Part.BASS, lowR, jitter(80));
            add(t, 4, Part.KICK, 0, jitter(70));
            add(t, 4, Part.RIDE, 0, jitter(90));
            add(t, 4, Part.OPEN_HAT, 0, jitter(70));
            // the head instrument holds a tone of the home chord
            int lo = low(head);
            int home = Chords.nearestChordTone(barOf[i].first, key, lo + 14, low(head), lo + 22);
            add(t, 32, head, home, jitter(84));
        }
    }
}
