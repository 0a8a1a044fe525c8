/*
 * Emits one-bar drum, bass and eighth-note patterns through the inherited addNote, each spanning
 * steps start to start+15, with velocities passed through jitter. pitchAt needs stepKinds,
 * noteIndices and the matching pitchSet or scaleNotes filled before it is called, and it indexes
 * them by the same step.
 */
package app.synth;

import app.game.Rng;

public final class GrooveBuilder extends PipelineStage {
    public boolean halfTime;
    public boolean fill;
    public int[] pitchSet;
    public int[] scaleNotes;
    public int[] chordNotes;
    public int[][] hitPattern;
    public int[][] velocityPattern;
    public TrackPart[] stepKinds;
    public int[] noteIndices;

    /**
     * Keyed on TrackPart's declaration order, so reordering its constants changes these counts.
     */
    public static int stepCount(TrackPart part) {
        switch (part.ordinal()) {
            case 0:
                return 4;
            case 4:
                return 2;
            default:
                return 8;
        }
    }

    public final int pitchAt(int index) {
        switch (this.stepKinds[index].ordinal()) {
            case 1:
                // Each pitch is used for two consecutive indices: 4 and 5 both give pitchSet[2]
                // when it has at least three entries, and the modulo wraps past the end.
                return this.pitchSet[this.noteIndices[index] / 2 % this.pitchSet.length];
            case 4:
                return 0;
            default:
                return this.scaleNotes[this.noteIndices[index] % this.scaleNotes.length];
        }
    }

    public final void addRockBass(int start, int note) {
        // Drops the note an octave unless that lands below 28: 40 becomes 28, but 39 stays 39.
        int bassNote = note - 12;
        if (bassNote < 28) {
            bassNote = note;
        }

        for (int step = 0; step < 16; step += 2) {
            // Eighth notes, with the on-beat steps 0, 4, 8 and 12 at 100 before jitter and the
            // rest at 88.
            addNote(start + step, 2, SoundType.ROCK_BASS, bassNote, this.jitter(step % 4 == 0 ? 100 : 88));
        }
    }

    public final void addDrumBar(int start, boolean straight, boolean fill) {
        SoundType kick = SoundType.PUNCH_KICK;
        SoundType crack = SoundType.CRACK;
        if (straight) {
            for (int step = 0; step < 16; step += 4) {
                addNote(start + step, 2, kick, 0, this.jitter(105));
            }

            for (int step = 2; step < 16; step += 4) {
                addNote(start + step, 1, crack, 0, this.jitter(84));
            }
        } else {
            addNote(start, 2, kick, 0, this.jitter(110));
            addNote(start + 8, 2, kick, 0, this.jitter(100));
            if (rng.chance(40)) {
                addNote(start + 10, 2, kick, 0, this.jitter(90));
            }

            addNote(start + 4, 2, crack, 0, this.jitter(108));
            // In a fill bar the step-12 hit is left out, so the roll over steps 12 to 15 takes its
            // place.
            if (!fill) {
                addNote(start + 12, 2, crack, 0, this.jitter(108));
            }
        }

        if (fill) {
            for (int step = 12; step < 16; step++) {
                // Roll velocities are unjittered and rise from 94 at step 12 to 100 at step 15.
                addNote(start + step, 1, crack, 0, 70 + step * 2);
            }
        }

        for (int step = 0; step < 16; step += 2) {
            addNote(start + step, 1, SoundType.HAT, 0, this.jitter(step % 4 == 0 ? 80 : 60));
        }
    }

    public final void addEighthNotes(int start, SoundType soundType, int note, int velocity) {
        for (int step = 0; step < 16; step += 2) {
            // Offbeat eighths sit 14 below the given velocity before jitter.
            addNote(start + step, 2, soundType, note, this.jitter(step % 4 == 0 ? velocity : velocity - 14));
        }
    }

    public GrooveBuilder(long seed) {
        super(seed);
    }
}
