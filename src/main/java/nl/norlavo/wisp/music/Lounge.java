package nl.norlavo.wisp.music;

import java.util.ArrayList;
import java.util.List;

/**
 * "Lounge" — lounge jazz: extended jazz chords on keys or guitar, a vibes, flute or guitar lead
 * and a trio groove behind it. One song in four is a bossa version with cross-stick, bossa
 * kick, bass and comp.
 *
 * <p>A guitar comp keeps the lead off guitar so the two parts stay on distinct sounds. Each song
 * draws two progressions, two comps and two basses, for its A and B sections.
 */
final class Lounge {
    /**
     * Only static use; not instantiated.
     */
    private Lounge() {
    }

    // ---- the top level: song-wide draws, plan, realize ----

    static Score compose(long seed) {
        // Every call builds a fresh Song. All choices come from its single Rng, so reordering any
        // draw changes every song for a given seed.
        return new Song(seed).compose();
    }

    /**
     * Holds the mutable state of one composition. compose() fills it and is meant to run once.
     */
    private static final class Song {
        final Rng r;

        Song(long seed) {
            r = new Rng(seed);
        }

        final List<Score.Note> notes = new ArrayList<>();
        int bpm;
        int swing;

        // song-wide choices, all drawn before any bar is written
        Score.Part comp;
        Score.Part lead;
        int[] kick;
        Score.Part snare;
        boolean ghosts;
        boolean openHats;
        int hatStyle; // 0 eighths, 1 accented sixteenths, 2 shaker with hats on the beat
        boolean bossa;
        boolean push;            // comp anticipation of the next chord
        boolean pushedIntoNextBar; // the previous bar's anticipation rings into this bar
        String form;
        Motif[] motifs;

        // whole-song map
        int[] localOf;                 // bar -> position within its section
        Section[] sectionOf;           // bar -> the section it belongs to

        Score compose() {
            bpm = r.between(78, 98);
            swing = r.pick(new int[]{0, 10, 16, 22, 28});

            int key = r.nextInt(12);
            Chords.Progression a = r.pick(PROGRESSIONS);
            Chords.Progression b = other(a);
            // Two-chord progressions always take two bars per chord, giving a 4-bar loop.
            // Four-chord ones take 1 or 2, giving a 4- or 8-bar loop.
            int barsA = a.chords().length == 2 ? 2 : r.pick(new int[]{1, 2});
            int barsB = b.chords().length == 2 ? 2 : r.pick(new int[]{1, 2});

            boolean wide = r.chance(40);
            int timbre = r.nextInt(3);

            bossa = r.chance(25);
            comp = bossa ? (r.chance(70) ? Score.Part.GUITAR : Score.Part.KEYS) : (r.chance(15) ? Score.Part.GUITAR : Score.Part.KEYS);
            // a guitar comp keeps the lead on vibes or flute, so comp and lead never share a sound
            lead = comp == Score.Part.GUITAR ? r.pick(new Score.Part[]{Score.Part.VIBES, Score.Part.FLUTE})
                    : r.pick(new Score.Part[]{Score.Part.VIBES, Score.Part.FLUTE, Score.Part.GUITAR});
            // Bossa always uses its own kick. Otherwise four on the floor is drawn 15% of the
            // time, else one of KICKS.
            kick = bossa ? BOSSA_KICK : (r.chance(15) ? FOUR_ON_THE_FLOOR : r.pick(KICKS));
            // Bossa always uses the rim, and snareBar plays the bossa cross-stick pattern instead.
            snare = !bossa && !r.chance(50) ? Score.Part.SNARE : Score.Part.RIM;
            ghosts = r.chance(50);
            openHats = r.chance(50);
            // Bossa favours the shaker style, but the fallback draw can still land on any style.
            hatStyle = bossa && r.chance(60) ? 2 : r.nextInt(3);

            int bassIdx = r.nextInt(BASS.length);
            int[][] bassA = bossa ? BOSSA_BASS : BASS[bassIdx];
            // Adding an offset of 1..length-1 modulo the length makes bassB always differ from
            // bassA. Under bossa both use the same bossa bass.
            int[][] bassB = bossa ? BOSSA_BASS : BASS[(bassIdx + r.between(1, BASS.length - 1)) % BASS.length];
            int compIdx = r.nextInt(COMP.length);
            int[][] compA = bossa ? BOSSA_COMP : COMP[compIdx];
            // compB always comes from COMP, so even a bossa song comps normally in its B sections.
            int[][] compB = COMP[(compIdx + r.between(1, COMP.length - 1)) % COMP.length];

            // anticipation, a fill into B sections and a ride in the B sections
            push = r.chance(50);
            boolean fillToB = r.chance(35);
            boolean rideInB = !bossa && r.chance(50);

            form = r.pick(FORMS);
            // One motif per form letter A, B, C.
            motifs = new Motif[]{motif(), motif(), motif()};

            int formKind = r.nextInt(3);

            // optional key lift of one or two semitones for the later sections
            int lift = r.chance(30) ? r.pick(new int[]{1, 2}) : 0;

            Harmony harmA = new Harmony(a, key, barsA);
            Harmony harmB = new Harmony(b, key, barsB);
            // Without a lift, the later sections share the very same Harmony objects as the first
            // ones.
            Harmony harmA2 = lift == 0 ? harmA : new Harmony(a, key + lift, barsA);
            Harmony harmB2 = lift == 0 ? harmB : new Harmony(b, key + lift, barsB);

            List<Section> plan = new ArrayList<>();
            switch (formKind) {
                case 0 -> { // A, B, an optional break, then A again (lifted)
                    // 99 lies past the intro's last bar, which means that part never enters here.
                    // A bassFrom of 99 also makes intro() leave the bass off.
                    plan.add(intro(4, harmA, r.chance(50) ? 2 : 99, 99));
                    plan.add(main(Role.A, harmA, compA, bassA, r.chance(30), false, false));
                    plan.add(main(Role.B, harmB, compB, bassB, true, true, rideInB));
                    if (r.chance(70)) plan.add(interlude(harmA));
                    plan.add(main(Role.A, harmA2, compA, bassA, r.chance(50), true, false));
                }
                case 1 -> { // long intro, A twice, then B (lifted)
                    // In this intro the hats enter at bar 4 and the bass at bar 6.
                    plan.add(intro(8, harmA, 4, 6));
                    plan.add(main(Role.A, harmA, compA, bassA, false, false, false));
                    plan.add(main(Role.A, harmA, compA, bassA, true, true, false));
                    plan.add(main(Role.B, harmB2, compB, bassB, true, true, rideInB));
                }
                default -> { // A, B, A, then B (lifted)
                    plan.add(intro(4, harmA, 2, 99));
                    plan.add(main(Role.A, harmA, compA, bassA, false, true, false));
                    plan.add(main(Role.B, harmB, compB, bassB, true, false, false));
                    plan.add(main(Role.A, harmA, compA, bassA, r.chance(50), true, false));
                    plan.add(main(Role.B, harmB2, compB, bassB, true, true, rideInB));
                }
            }
            // alternate A and B until the song with its outro runs at least 140 seconds
            boolean flip = plan.get(plan.size() - 1).role != Role.B;
            // Adds 4 bars for the outro that is appended afterwards. Each pass adds an 8-bar
            // section, so the loop always ends.
            while (Composer.seconds(barsOf(plan) + 4, bpm) < 140) {
                plan.add(flip ? main(Role.B, harmB2, compB, bassB, true, true, rideInB)
                        : main(Role.A, harmA2, compA, bassA, r.chance(50), true, false));
                flip = !flip;
            }
            Section outro = new Section(Role.OUTRO, 4, harmA2);
            outro.bass = true;
            outro.pad = true;
            plan.add(outro);

            // flatten the map
            int bars = 0;
            for (Section s : plan) bars += s.bars;
            sectionOf = new Section[bars];
            localOf = new int[bars];
            int p = 0;
            for (Section s : plan) {
                for (int i = 0; i < s.bars; i++) {
                    sectionOf[p] = s;
                    localOf[p] = i;
                    p++;
                }
            }

            for (int bar = 0; bar < bars; bar++) {
                Section s = sectionOf[bar];
                int local = localOf[bar];
                // Only the outro fades. It is always 4 bars, so the divisor is 3 and dyn runs 100,
                // 85, 70, 55.
                int dyn = s.role == Role.OUTRO ? 100 - local * 45 / (s.bars - 1) : 100;
                boolean lastOfSection = local == s.bars - 1;
                boolean lastBar = bar == bars - 1;
                boolean halfTime = local % 4 == 3; // last bar of each four-bar phrase
                // fill at the end of a section that leads into a B section
                boolean fill = fillToB && lastOfSection && bar + 1 < bars
                        && sectionOf[bar + 1].role == Role.B;

                if (s.drums) {
                    // A fill replaces the section-ending variation, so last is passed only when
                    // there is no fill.
                    kickBar(bar, lastOfSection && !fill, halfTime, fill, dyn);
                    snareBar(bar, lastOfSection && !fill, fill, dyn);
                }
                if (s.ride) rideBar(bar, fill, dyn);
                else if (s.hats && local >= s.hatsFrom && !lastBar) {
                    hatBar(bar, lastOfSection && s.drums, halfTime, fill, dyn);
                }
                if (s.bass && local >= s.bassFrom) {
                    // Sections without drums get no pattern, so the bass holds the chord root for
                    // the bar.
                    bassBar(bar, s.drums ? s.bassPattern : null, lastBar, fill, dyn);
                }
                // The comp plays in every section. Sections never given a comp use the default
                // whole-bar hold.
                compBar(bar, s.comp, lastBar, fill, dyn);
                if (s.pad) padBar(bar, dyn);
                // a two-bar lead phrase on every even bar that has a bar after it
                if (s.lead && local % 2 == 0 && local + 1 < s.bars) {
                    phrase(bar, local / 2);
                }
            }
            // The score reports the unlifted key and the mode of the A progression.
            return new Score(bpm, swing, key, a.minor(), bars, wide, timbre, notes);
        }

        // ---- song-level pieces ----

        static int barsOf(List<Section> plan) {
            int n = 0;
            for (Section s : plan) n += s.bars;
            return n;
        }

        Section intro(int bars, Harmony h, int hatsFrom, int bassFrom) {
            Section s = new Section(Role.INTRO, bars, h);
            s.pad = true;
            s.hatsFrom = hatsFrom;
            s.bass = bassFrom < bars; // the bass only joins if it enters within the intro
            s.bassFrom = bassFrom;
            return s;
        }

        Section main(Role role, Harmony h, int[][] comp, int[][] bassPattern, boolean pad, boolean lead,
                     boolean ride) {
            Section s = new Section(role, 8, h);
            s.drums = s.bass = true;
            s.comp = comp;
            s.bassPattern = bassPattern;
            s.pad = pad;
            s.lead = lead;
            s.ride = ride;
            return s;
        }

        Section interlude(Harmony h) { // bass and pad, no drums
            Section s = new Section(Role.BREAK, 4, h);
            s.bass = true;
            s.pad = true;
            return s;
        }

        Chords.Progression other(Chords.Progression p) {
            List<Chords.Progression> pool = new ArrayList<>();
            // Each mode has at least two progressions, so the pool is never empty and the second
            // progression always differs from the first.
            for (Chords.Progression q : PROGRESSIONS) if (q != p && q.minor() == p.minor()) pool.add(q);
            return pool.get(r.nextInt(pool.size()));
        }

        // ---- realizing ----

        void add(int tick, int len, Score.Part i, int key, int vel, int dyn) {
            // Velocity is scaled by dyn as a percentage. For example, 84 at dyn 55 becomes 46.
            notes.add(new Score.Note(tick, len, i, key, vel * dyn / 100));
        }

        int jitter(int vel) {
            // Adds a random offset of -6..6 to humanise every hit.
            return vel + r.between(-6, 6);
        }

        Harmony h(int bar) {
            return sectionOf[bar].h;
        }

        Chords.Chord chordAt(int bar) {
            return h(bar).chord(localOf[bar]);
        }

        int[] voicing(int bar) {
            return h(bar).voicing(localOf[bar]);
        }

        void kickBar(int bar, boolean last, boolean halfTime, boolean fill, int dyn) {
            for (int step : kick) {
                if (fill && step >= 8) continue; // the fill owns the second half of the bar
                // At the end of a section, half the time the kick drops its and-of-3 hit.
                if (last && step == 10 && r.chance(50)) continue;
                add(bar * 16 + step, 2, Score.Part.KICK, 0, jitter(step == 0 ? 105 : 88), dyn);
            }
            // Adds a pickup kick on the last sixteenth of each four-bar phrase, except where the
            // section ends or fills.
            if (halfTime && !last && !fill && r.chance(40)) add(bar * 16 + 15, 1, Score.Part.KICK, 0, jitter(70), dyn);
        }

        void snareBar(int bar, boolean last, boolean fill, int dyn) {
            if (bossa) {
                for (int step : BOSSA_RIM) {
                    if (fill && step >= 8) continue;
                    add(bar * 16 + step, 1, Score.Part.RIM, 0, jitter(step == 0 ? 80 : 70), dyn);
                }
                return;
            }
            int base = bar * 16;
            add(base + 4, 2, snare, 0, jitter(92), dyn);
            if (!fill) {
                add(base + 12, 2, snare, 0, jitter(92), dyn);
                if (ghosts && r.chance(35)) add(base + r.pick(new int[]{7, 9, 15}), 1, snare, 0, jitter(34), dyn);
                // A rising three-note snare run on the last three sixteenths of the section.
                if (last && r.chance(60)) { // drum fill
                    add(base + 13, 1, snare, 0, jitter(48), dyn);
                    add(base + 14, 1, snare, 0, jitter(60), dyn);
                    add(base + 15, 1, snare, 0, jitter(72), dyn);
                }
            }
        }

        void hatBar(int bar, boolean lastWithDrums, boolean halfTime, boolean fill, int dyn) {
            int limit = fill ? 8 : 16;
            for (int i = 0; i < limit; i++) {
                // On the last bar of a phrase the step-14 hat opens. A fill stops the loop at step
                // 8, so it never reaches this step.
                if (!lastWithDrums && i == 14 && openHats && halfTime) {
                    add(bar * 16 + i, 2, Score.Part.OPEN_HAT, 0, jitter(62), dyn); // air out
                    continue;
                }
                switch (hatStyle) {
                    case 0 -> { // eighths, accent quarters
                        if (i % 2 == 0) add(bar * 16 + i, 1, Score.Part.HAT, 0, jitter(i % 4 == 0 ? 72 : 52), dyn);
                    }
                    case 1 -> { // sixteenths, accented quarters, soft off-eighths
                        add(bar * 16 + i, 1, Score.Part.HAT, 0, jitter(i % 4 == 0 ? 68 : i % 2 == 0 ? 52 : 32), dyn);
                    }
                    default -> { // shaker stream with hats on the beat
                        add(bar * 16 + i, 1, Score.Part.SHAKER, 0, jitter(i % 4 == 2 ? 70 : 42), dyn);
                        if (i % 4 == 0) add(bar * 16 + i, 1, Score.Part.HAT, 0, jitter(50), dyn);
                    }
                }
            }
        }

        void rideBar(int bar, boolean fill, int dyn) {
            // Under a fill only the first-half hits play.
            int[] hits = {0, 4, 6, 8, 12, 14}; // the skip-beat ride pattern
            for (int i : hits) {
                if (fill && i >= 8) continue;
                add(bar * 16 + i, 4, Score.Part.RIDE, 0, jitter(i % 4 == 0 ? 72 : 52), dyn);
            }
        }

        /**
         * For example, key 62 gives 50 and key 35 gives 47.
         */
        static int bassNote(int key) {
            // fold any pitch into the bass range 40..51
            return Math.floorMod(key - 40, 12) + 40;
        }

        void bassBar(int bar, int[][] pattern, boolean last, boolean fill, int dyn) {
            Chords.Chord ch = chordAt(bar);
            int key = h(bar).key;
            int root = bassNote(key + ch.root());
            if (pattern == null || last) {
                add(bar * 16, fill ? 8 : 16, Score.Part.BASS, root, jitter(84), dyn);
                return;
            }
            // The next root uses the next bar's own key, so an approach note already follows a
            // lift in the next section.
            int nextRoot = bar + 1 < sectionOf.length ? bassNote(h(bar + 1).key + chordAt(bar + 1).root()) : root;
            for (int[] st : pattern) {
                if (fill && st[0] >= 8) continue;
                int note = switch (st[2]) {
                    case 0 -> root;
                    // A fifth above 52 drops an octave. For example, root 47 gives 42, while root
                    // 45 gives 52.
                    case 1 -> root + 7 > 52 ? root - 5 : root + 7;
                    case 2 -> root + 12;
                    case 3 -> root + ch.third();
                    default -> nextRoot + (r.chance(50) ? -1 : 1); // walking approach to the next root
                };
                // The downbeat is played louder than the other bass notes.
                add(bar * 16 + st[0], fill ? Math.min(st[1], 8 - st[0]) : st[1], Score.Part.BASS, note,
                        jitter(st[0] == 0 ? 96 : 82), dyn);
            }
        }

        void compBar(int bar, int[][] pattern, boolean last, boolean fill, int dyn) {
            int[] v = voicing(bar);
            // The pushed flag is read and cleared at the top of every call, so this relies on
            // compBar running for every bar in order, which the bar loop guarantees.
            boolean pushed = pushedIntoNextBar;
            pushedIntoNextBar = false;
            if (last) {
                for (int p : v) add(bar * 16, 16, comp, p, jitter(70), dyn); // hold the final chord
                return;
            }
            // anticipation: when the next bar brings a new chord within the same section,
            // sometimes play it an eighth early
            boolean anticipate = push && !fill && bar + 1 < sectionOf.length
                    && sectionOf[bar + 1] == sectionOf[bar]
                    && h(bar).starts(localOf[bar + 1])
                    && chordAt(bar + 1) != chordAt(bar)
                    && r.chance(50);
            for (int[] st : pattern) {
                // Step 0 was already sounded by the previous bar's anticipation.
                if (pushed && st[0] == 0) continue; // the anticipated chord is still ringing
                if (anticipate && st[0] >= 12) continue; // leave beat 4 for the anticipation
                if (fill && st[0] >= 8) continue;
                int vel = jitter(st[0] == 0 ? 74 : 66);
                // Stabs are cut short so they end by step 8 under a fill, or by step 14 where the
                // anticipation begins. For example, {10, 6} becomes length 4 when anticipating.
                int len = fill ? Math.min(st[1], 8 - st[0]) : anticipate ? Math.min(st[1], 14 - st[0]) : st[1];
                for (int P : v) add(bar * 16 + st[0], len, comp, P, vel, dyn);
            }
            if (anticipate) {
                int vel = jitter(76);
                // The early chord starts at step 14 and lasts 8 sixteenths, so it rings 6 steps
                // into the next bar. That is why the next bar skips its own step-0 stab.
                for (int P : voicing(bar + 1)) add(bar * 16 + 14, 8, comp, P, vel, dyn);
                pushedIntoNextBar = true; // next bar must not double them
            }
        }

        void padBar(int bar, int dyn) {
            Harmony h = h(bar);
            int local = localOf[bar];
            // The pad sounds only where a chord begins and holds it for the whole chord.
            if (!h.starts(local)) return;
            int[] v = h.voicing(local);
            // The hold is clipped at the section end. For example, with two bars per chord in a
            // 4-bar section, local bar 2 holds 32 sixteenths.
            int len = Math.min(h.barsPerChord, sectionOf[bar].bars - local) * 16;
            // Takes the top three voicing notes, raised an octave.
            for (int i = Math.max(0, v.length - 3); i < v.length; i++) { // pad lives up top
                add(bar * 16, len, Score.Part.PAD, v[i] + 12, jitter(56), dyn);
            }
        }

        // ---- the motif layer ----
        // Three short motifs (rhythm + scale-step moves) are drawn per song. Each letter of the
        // form replays one of them on the pentatonic scale of the current key; half-bar
        // downbeats and the last note snap to the nearest chord tone.

        private record Motif(int[] onsets, int[] moves) {
        }

        Motif motif() {
            int[] onsets = r.pick(RHYTHMS);
            int[] moves = new int[onsets.length];
            for (int i = 0; i < moves.length; i++) moves[i] = r.pick(MELODY_MOVES);
            return new Motif(onsets, moves);
        }

        void phrase(int bar, int sectionIdx) {
            // sectionIdx is 0..3 in an 8-bar section, so it walks the four letters of the form.
            char name = form.charAt(sectionIdx % 4);
            int repeat = 0;
            // repeat counts earlier uses of the same letter. Odd counts play as answers.
            for (int i = 0; i < sectionIdx % 4; i++) if (form.charAt(i) == name) repeat++;
            // The forms use only the letters A..C, which index the three motifs.
            Motif m = motifs[name - 'A'];
            boolean answer = repeat % 2 == 1; // the call-and-answer of second statements
            int lo = lead == Score.Part.VIBES ? 64 : lead == Score.Part.FLUTE ? 67 : 62;
            int hi = lo + 20;
            int key = h(bar).key;

            int[] scale = h(bar).prog.minor() ? new int[]{0, 3, 5, 7, 10} : new int[]{0, 2, 4, 7, 9};
            List<Integer> tones = new ArrayList<>();
            // Collects the ascending pentatonic pitches in the 21-semitone window lo..hi.
            for (int p = lo; p <= hi; p++) for (int i : scale) if (Math.floorMod(p - key, 12) == i) tones.add(p);

            // The melody starts mid-window, and each move is clamped to the window ends.
            int idx = tones.size() / 2;
            for (int n = 0; n < m.onsets.length; n++) {
                int move = answer && n == m.onsets.length - 1 ? -m.moves[n] : m.moves[n]; // the answer inverts its last step
                idx = Math.max(0, Math.min(tones.size() - 1, idx + move));
                int pitch = tones.get(idx);
                int onset = m.onsets[n];
                // half-bar downbeats and the last note settle on chord tones
                if (onset % 8 == 0 || n == m.onsets.length - 1) {
                    // Onsets run 0..31, so onset / 16 picks which bar of the phrase supplies the
                    // chord.
                    int chordBar = bar + onset / 16;
                    pitch = Chords.nearestChordTone(chordAt(chordBar), h(chordBar).key, pitch, lo, hi);
                }
                // The last note may run to the phrase end at 32 but is capped at 8 sixteenths,
                // other notes at 6. For example, an onset of 22 gets length 8.
                int end = n + 1 < m.onsets.length ? m.onsets[n + 1] : 32;
                add(bar * 16 + onset, Math.min(end - onset, n == m.onsets.length - 1 ? 8 : 6),
                        lead, pitch, jitter(n == 0 ? 84 : 74), 100);
            }
        }
    }

    private static final class Section {
        final Role role;
        final int bars;
        final Harmony h;
        boolean drums, bass, pad, lead, ride;
        boolean hats = true;
        int hatsFrom;      // bar index within the section where the hats come in (intro)
        /**
         * Intro, break and outro keep this whole-bar comp.
         */
        int[][] comp = COMP[0];
        int[][] bassPattern;
        int bassFrom;

        Section(Role role, int bars, Harmony h) {
            this.role = role;
            this.bars = bars;
            this.h = h;
        }
    }

    private enum Role { INTRO, A, B, BREAK, OUTRO }

    private static final class Harmony {
        final Chords.Progression prog;
        final int key, barsPerChord, loop;
        final int[][] voicings;

        Harmony(Chords.Progression prog, int key, int barsPerChord) {
            this.prog = prog;
            this.key = key;
            this.barsPerChord = barsPerChord;
            loop = prog.chords().length * barsPerChord;
            voicings = Chords.voiceLoop(prog, key);
        }

        Chords.Chord chord(int localBar) {
            // For example, four chords at two bars each give loop 8, so local bar 5 plays chord 2.
            // Two chords at two bars give loop 4, so local bar 6 plays chord 1.
            return prog.chords()[localBar % loop / barsPerChord];
        }

        int[] voicing(int localBar) {
            return voicings[localBar % loop / barsPerChord];
        }

        boolean starts(int local) {
            return local % barsPerChord == 0;
        }
    }

    // ---- grooves, voicings, comps, bass, form pieces (hand-authored colour) ----

    // hand-authored jazz progressions: the minor flag, then the chords as root offset + quality.
    // The second progression of a song is drawn from the same mode.
    private static final Chords.Progression[] PROGRESSIONS = {
            // major
            new Chords.Progression(false, new Chords.Chord[]{Chords.c(2, Chords.MIN9), Chords.c(7, Chords.DOM13),
                    Chords.c(0, Chords.MAJ9), Chords.c(0, Chords.SIX9)}),
            new Chords.Progression(false, new Chords.Chord[]{Chords.c(0, Chords.MAJ9), Chords.c(9, Chords.MIN9),
                    Chords.c(2, Chords.MIN9), Chords.c(7, Chords.DOM9)}),
            new Chords.Progression(false, new Chords.Chord[]{Chords.c(0, Chords.MAJ9), Chords.c(5, Chords.MAJ9)}),
            new Chords.Progression(false, new Chords.Chord[]{Chords.c(4, Chords.MIN7), Chords.c(9, Chords.MIN9),
                    Chords.c(2, Chords.MIN9), Chords.c(7, Chords.DOM13)}),
            new Chords.Progression(false, new Chords.Chord[]{Chords.c(5, Chords.MAJ9), Chords.c(4, Chords.MIN7),
                    Chords.c(2, Chords.MIN9), Chords.c(0, Chords.MAJ9)}),
            // minor
            new Chords.Progression(true, new Chords.Chord[]{Chords.c(0, Chords.MIN9), Chords.c(5, Chords.MIN9)}),
            new Chords.Progression(true, new Chords.Chord[]{Chords.c(0, Chords.MIN9), Chords.c(8, Chords.MAJ9),
                    Chords.c(5, Chords.MIN9), Chords.c(7, Chords.DOM9)}),
            new Chords.Progression(true, new Chords.Chord[]{Chords.c(0, Chords.MIN11), Chords.c(10, Chords.DOM9),
                    Chords.c(8, Chords.MAJ9), Chords.c(7, Chords.MIN7)}),
            new Chords.Progression(true, new Chords.Chord[]{Chords.c(0, Chords.MIN9), Chords.c(2, Chords.MIN7),
                    Chords.c(3, Chords.MAJ9), Chords.c(5, Chords.DOM9)}),
    };

    // four on the floor, drawn now and then instead of one of the kick patterns
    private static final int[] FOUR_ON_THE_FLOOR = {0, 4, 8, 12};

    // kick patterns as sixteenth steps in the bar (beat 1 is always 0).
    private static final int[][] KICKS = {
            {0, 10},                    // simple: and of 3
            {0, 7, 10},                 // plus the last sixteenth of beat 2
            {0, 8, 10},                 // beat 3 as well
            {0, 3, 10},                 // pickup kick into beat 2
            {0, 6, 10, 13},             // busier, syncopated
    };

    private static final int[] BOSSA_KICK = {0, 6, 8, 14};
    private static final int[] BOSSA_RIM = {0, 3, 6, 10, 13};  // cross-stick pattern

    // basses: {step, len, degree 0=root 1=fifth 2=octave 3=third 4=approach}.
    private static final int[][][] BASS = {
            {{0, 8, 0}, {8, 6, 1}, {14, 2, 4}},
            {{0, 6, 0}, {6, 2, 0}, {10, 2, 1}, {12, 2, 2}, {14, 2, 4}},
            {{0, 3, 0}, {3, 5, 0}, {10, 4, 1}, {14, 2, 4}},
            {{0, 4, 0}, {4, 4, 3}, {8, 4, 1}, {12, 4, 4}},
            {{0, 10, 0}, {10, 2, 0}, {12, 4, 1}},
            {{0, 7, 0}, {7, 3, 2}, {10, 6, 1}},
    };

    private static final int[][] BOSSA_BASS = {
            {0, 6, 0}, {6, 2, 0}, {8, 6, 1}, {14, 2, 1},
    };

    // comps: {step, len} in sixteenths; every stab plays the whole voicing.
    private static final int[][][] COMP = {
            {{0, 15}},                                          // held whole bar
            {{0, 6}, {6, 10}},                                  // downbeat, then the rest of the bar
            {{2, 3}, {10, 5}},                                  // and of 1 / and of 3
            {{0, 3}, {6, 4}, {10, 6}},                          // three-stab
            {{0, 8}, {8, 8}},                                   // half-bar halves
            {{0, 2}, {3, 3}, {10, 6}},                          // short stabs + a longer one on the and of 3
    };

    private static final int[][] BOSSA_COMP = {
            {0, 2}, {3, 2}, {6, 3}, {10, 2}, {13, 3},
    };

    // melodic rhythm cells: onsets (16ths in a 2-bar phrase). long final note = the phrase breathes.
    private static final int[][] RHYTHMS = {
            {0, 3, 6, 10, 16, 22},      // syncopated, anticipation-heavy
            {2, 4, 6, 12, 18, 20, 24},  // pickups into the turns
            {0, 6, 8, 14, 16, 19, 22, 28},// busier
            {4, 6, 10, 20, 22, 26, 28}, // offbeat-led
            {0, 2, 4, 8, 16, 24},       // lazy: held downbeats

            {6, 8, 10, 12, 14, 22, 24}, // a run of eighths, then two late notes
    };

    // melody moves in scale steps, mostly small with the occasional leap.
    private static final int[] MELODY_MOVES = {-2, -1, -1, 0, 1, 1, 2, 3, -3};

    // section letters for the lead: each letter plays one of the three motifs.
    private static final String[] FORMS = {"AABA", "ABAB", "AABC", "ABAC"};

}
