package app.synth;

import java.io.Serializable;

import app.game.Rng;

// Rock-style pattern writer: power chords, bass, drums, pads, accordion and hats.
public final class RockPatternWriter extends PipelineStage {
    public Object[] extraParts;
    public int[] barSteps;
    public Object instrumentSet;  // a SectionKey for chordAt, a ScaleKey[] for instrumentAt
    public int[][] chordSets;
    public int stepsPerBar;
    public Serializable[] sectionParts;  // SongSection3 values

    /**
     * This goes by ordinal, so reordering SongSection3 changes every duration: 0 and 3 give 4, 4
     * gives 16, 5 gives 2, others 8.
     */
    public static int durationSteps(SongSection3 part) {
        return switch (part.ordinal()) {
            case 0, 3 -> 4;
            case 4    -> 16;
            case 5    -> 2;
            default   -> 8;
        };
    }

    public RockPatternWriter(long seed) {
        super(seed);
    }

    // Eight values drawn at random from SongBuilder2.PITCH_OFFSETS.
    public int[] randomNotes() {
        int[] notes = new int[8];
        for (int i = 0; i < notes.length; i++) {
            notes[i] = SongBuilder2.PITCH_OFFSETS[rng.nextInt(9)];
        }
        return notes;
    }

    // Pad on the top three chord notes, an octave up, at the start of each chord.
    public void addPadFill(int[] chordNotes, int bar) {
        // A pad starts only on bars that begin a chord and lasts stepsPerBar bars.
        if (bar % stepsPerBar == 0) {
            for (int n = Math.max(0, chordNotes.length - 3); n < chordNotes.length; n++) {
                addNote(bar * 16, stepsPerBar * 16, SoundType.PAD, chordNotes[n] + 12, jitter(60));
            }
        }
    }

    // One bar of rock beat at 16th-note grid (16 steps).
    public void writeRockBar(int off, int root) {
        int bass = root - 12 >= 28 ? root - 12 : root;   // an octave down unless that falls below 28
        // Eight eighth-notes per bar; beat 0 marks the quarter-note downbeats.
        for (int s = 0; s < 16; s += 2) {
            int beat = s % 4;
            // Power chord, bass and hat on every eighth; louder on the beat.
            addNote(off + s, 2, SoundType.POWER_CHORD, root, jitter(beat == 0 ? 100 : 86));
            addNote(off + s, 2, SoundType.ROCK_BASS, bass, jitter(beat == 0 ? 100 : 88));
            addNote(off + s, 1, SoundType.HAT, 0, jitter(beat == 0 ? 76 : 56));
        }
        // Kick on beats 1 and 3, snare on beats 2 and 4.
        addNote(off, 2, SoundType.PUNCH_KICK, 0, jitter(110));
        addNote(off + 8, 2, SoundType.PUNCH_KICK, 0, jitter(100));
        addNote(off + 4, 2, SoundType.CRACK, 0, jitter(105));
        addNote(off + 12, 2, SoundType.CRACK, 0, jitter(105));
    }

    public ScaleKey chordAt(int step) {
        ScaleKey[] pool = ((SectionKey)instrumentSet).chords;
        // The chord changes every stepsPerBar units of step.
        return pool[step / stepsPerBar % pool.length];
    }

    public ScaleKey instrumentAt(int step) {
        // This needs instrumentSet to hold a ScaleKey[] and chordAt needs a SectionKey; the other
        // type fails the cast. The index is clamped to the last section.
        int index = Math.min(((SongSection3[])sectionParts).length - 1, step / 16);
        ScaleKey[] pool = (ScaleKey[])instrumentSet;
        return pool[barSteps[index] % pool.length];
    }

    public void writeAccordion(int off, int velocity, int[] palette) {
        // Computed once, so all palette notes share one level.
        int level = jitter(velocity);
        for (int n : palette) {
            addNote(off, 2, SoundType.ACCORDION, n, level);
        }
    }

    public void writeHats(int bar, boolean open) {
        // Open hats play every 16th, closed every 8th; steps 2, 6, 10 and 14 are louder.
        for (int s = 0; s < 16; s += open ? 1 : 2) {
            addNote(bar * 16 + s, 1, SoundType.HAT, 0, jitter(s % 4 == 2 ? 70 : 46));
        }
    }

}
