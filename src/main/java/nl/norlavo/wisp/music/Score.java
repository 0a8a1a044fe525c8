/*
 * Holds one finished piece: a constant tempo or per-bar tempi, key, mode, bar count, sound flags
 * and an unmodifiable, sorted list of notes. The shorter constructors fill in defaults and each
 * one ends in the full constructor. The full constructor checks the per-bar tempo length, copies
 * the tempo array and sorts a copy of the notes. seconds and bpmAt read barBpm when it is present
 * and bpm otherwise. fingerprint hashes the fields and notes into a SHA-256 digest of the score's
 * content.
 */
package nl.norlavo.wisp.music;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A generated piece of music: tempo, key and feel plus a list of notes sorted by step, part
 * and pitch. One step is a 16th of a bar.
 */
public final class Score {

    public static final int STEPS_PER_BAR = 16;

    /** Which tone a piano part uses. */
    public static final int KEYS_TINE = 0, KEYS_REED = 1, KEYS_SOFT = 2;

    public final int swing;

    public final boolean swingEighths;

    public final int bpm;
    public final int key;     // 0-11
    public final boolean minor;
    public final int bars;
    public final boolean crackle;
    /** One of {@link #KEYS_TINE}/{@link #KEYS_REED}/{@link #KEYS_SOFT}. */
    public final int keysTone;
    public final boolean dusty;
    /** The bpm of each bar (one per bar); {@code null} = the constant {@link #bpm}. */
    private final int[] barBpm;
    public final List<Note> notes;

    Score(int bpm, int swing, int key, boolean minor, int bars,
          boolean crackle, int keysTone, List<Note> notes) {
        this(bpm, swing, false, key, minor, bars, crackle, keysTone, notes);
    }

    Score(int bpm, int swing, boolean swingEighths, int key, boolean minor, int bars,
          boolean crackle, int keysTone, List<Note> notes) {
        this(bpm, swing, swingEighths, key, minor, bars, crackle, keysTone, notes, null, false);
    }

    Score(int bpm, int swing, boolean swingEighths, int key, boolean minor, int bars,
          boolean crackle, int keysTone, List<Note> notes, int[] barBpm) {
        this(bpm, swing, swingEighths, key, minor, bars, crackle, keysTone, notes, barBpm, false);
    }

    Score(int bpm, int swing, boolean swingEighths, int key, boolean minor, int bars,
          boolean crackle, int keysTone, List<Note> notes, int[] barBpm, boolean dusty) {
        // Null means a constant tempo; a non-null array whose length differs from bars is
        // rejected.
        if (barBpm != null && barBpm.length != bars) {
            throw new IllegalArgumentException("a tempo per bar");
        }
        this.dusty = dusty;
        // The clone keeps later changes to the caller's array from altering these tempi.
        this.barBpm = barBpm == null ? null : barBpm.clone();
        this.bpm = bpm;
        this.swing = swing;
        this.swingEighths = swingEighths;
        this.key = key;
        this.minor = minor;
        this.bars = bars;
        this.crackle = crackle;
        this.keysTone = keysTone;
        // Sorting a copy leaves the caller's list untouched. Part compares by declaration order,
        // and List.sort is stable, so notes equal in step, part and pitch keep their insertion
        // order.
        List<Note> sorted = new ArrayList<>(notes);
        sorted.sort(Comparator.comparingInt((Note n) -> n.step)
                .thenComparing(n -> n.part)
                .thenComparingInt(n -> n.pitch));
        this.notes = Collections.unmodifiableList(sorted);
    }

    public double seconds() {
        if (this.barBpm == null) {
            // Bars times 4 beats of 60 / bpm seconds; e.g. 8 bars at 120 bpm give 8 * 16 * 60 /
            // 120 / 4 = 16 seconds.
            return bars * STEPS_PER_BAR * 60.0 / this.bpm / 4.0;
        }
        double total = 0;
        for (int b : this.barBpm) {
            total += 4.0 * 60.0 / b; // a bar is 4 beats, each beat 60/bpm seconds
        }
        return total;
    }

    /** The bpm of a bar, clamped to the first and last bar; {@link #bpm} without per-bar tempi. */
    public int bpmAt(int bar) {
        if (this.barBpm == null || this.barBpm.length == 0) {
            return this.bpm;
        }
        // Out-of-range bars are clamped; e.g. with 10 tempi, bar 12 reads index 9 and bar -1 reads
        // index 0.
        return this.barBpm[Math.max(0, Math.min(this.barBpm.length - 1, bar))];
    }

    public byte[] fingerprint() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(bpm);
            out.writeInt(swing);
            out.writeInt(key);
            out.writeBoolean(minor);
            out.writeInt(bars);
            out.writeBoolean(crackle);
            out.writeInt(keysTone);
            // These optional fields only write bytes when set, so a score without swung eighths,
            // dust or per-bar tempi adds nothing to the hashed bytes for them.
            if (swingEighths) {
                out.writeBoolean(true);
            }
            if (dusty) {
                out.writeBytes("dusty");
            }
            if (barBpm != null) {
                // Only a score with per-bar tempi writes this.
                out.writeBytes("tempo");
                for (int b : barBpm) {
                    out.writeInt(b);
                }
            }
            out.writeInt(notes.size());
            for (Note n : notes) {
                out.writeInt(n.step);
                out.writeInt(n.length);
                // The ordinal is hashed, so reordering or inserting Part constants changes the
                // fingerprint of every score that uses a shifted part.
                out.writeInt(n.part.ordinal());
                out.writeInt(n.pitch);
                out.writeInt(n.velocity);
            }
            return MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray());
        } catch (IOException | NoSuchAlgorithmException e) {
            // Wraps the checked exceptions; every Java platform must provide SHA-256, and
            // ByteArrayOutputStream does not throw IOException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Declaration order sets both the note sort order and the ordinals that fingerprint hashes.
     */
    public enum Part {
        KICK, SNARE, RIM, HAT, OPEN_HAT, SHAKER, BASS, KEYS, PAD, VIBES, FLUTE, GUITAR, RIDE,
        SUB, REESE, WOBBLE, STAB, PUNCH_KICK, CRACK, RISER, CRASH, POWER_CHORD, PALM_MUTE,
        LEAD_GUITAR, ROCK_BASS, ACCORDION, VIOLIN, CHIP_LEAD, CHIP_ARP, CHIP_BASS,
        CHIP_KICK, CHIP_SNARE, CHIP_HAT, SYNTH_BASS, SAW_PAD, SYNTH_LEAD, SYNTH_PLUCK,
        BIG_SNARE, GUIRO, CONGA, EIGHT_OH_EIGHT, CLAP
    }

    public static final class Note {
        public final int step;
        public final int length;    // in steps, >= 1
        public final Part part;
        public final int pitch;
        public final int velocity;  // 1-127

        Note(int step, int length, Part part, int pitch, int velocity) {
            this.step = step;
            // Lengths below 1 become 1, and velocities are clamped to 1-127, so 140 gives 127 and
            // 0 gives 1; step and pitch are stored unchecked.
            this.length = Math.max(1, length);
            this.part = part;
            this.pitch = pitch;
            this.velocity = Math.max(1, Math.min(127, velocity));
        }

        @Override
        public String toString() {
            return part + "@" + step + "+" + length + " p" + pitch + " v" + velocity;
        }
    }
}
