/*
 * Holds the interval, progression and rhythm tables that the seed-driven song generators read, the
 * generators themselves, and sample-level helpers for beat tracking, resampling, fading and
 * windowed mixing. Each generator makes a builder from the seed and draws tempo, key and table
 * rows from that builder's Rng. It turns a fixed section order into bars through
 * PipelineStage.lengthen and records each bar's section and its index within that section. It then
 * writes notes bar by bar from step base bar * 16 and wraps them in a Song. All choices come from
 * one Rng stream, so reordering or adding a draw changes what a given seed produces. voiceChord
 * and nearestChordTone place chord tones for several of the generators.
 */
package app.synth;

import app.game.Rng;
import app.session.IntKeyExtractor;
import app.util.MathUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import util.views.ArpGenerator;

/**
 * Only static tables and methods live here; being abstract, the class cannot itself be
 * instantiated.
 */
public abstract class PatternTables2 {
    /**
     * Interval sets are semitone offsets above a chord root; voiceChord and nearestChordTone
     * reduce them modulo 12, so offsets past 12 still name pitch classes.
     */
    public static final int[] majorChordTones = {0, 4, 7};
    public static final int[] minorTriadTones = {0, 3, 7};
    public static final int[] majorNinthTones = {0, 4, 7, 11, 14};
    public static final int[] minorNinthTones = {0, 3, 7, 10, 14};
    public static final int[] minorSeventhTones = {0, 3, 7, 10};
    public static final int[] minorEleventhTones = {0, 3, 7, 10, 14, 17};
    public static final int[] dominantNinthTones = {0, 4, 7, 10, 14};
    /**
     * Holds no 7 and reaches 21, an octave plus 9; voiceChord drops the 0 from any set of four or
     * more tones, leaving 4, 10, 14 and 21 here.
     */
    public static final int[] dominantThirteenthTones = {0, 4, 10, 14, 21};
    public static final int[] sixNineTones = {0, 4, 7, 9, 14};
    public static final int[] alteredDominantTones = {0, 4, 10, 13, 20};
    public static final int[] halfDiminishedTones = {0, 3, 6, 10};
    public static final int[] diminishedSeventhTones = {0, 3, 6, 9};
    /**
     * Same contents as majorChordTones but a separate array, so an == comparison tells the two
     * apart; the same holds for minorTriad against minorTriadTones.
     */
    public static final int[] majorTriad = {0, 4, 7};
    public static final int[] minorTriad = {0, 3, 7};
    // The same shapes under the names the generators use; aliases share the array, so identity
    // tests such as Composer.scaleNotes match whichever name built the chord.
    public static final int[] MAJOR = majorTriad, MAJOR_TRIAD_ALT = majorTriad;
    public static final int[] MINOR = minorTriad, MINOR_TRIAD_ALT = minorTriad;
    /**
     * Aliases point at the existing arrays rather than at copies, so pentatonicMajor reads {0, 4,
     * 7, 11, 14}, and writing through any alias changes every name that shares that array.
     */
    public static final int[] pentatonicMajor = majorNinthTones, PENTATONIC_MAJOR = majorNinthTones;
    public static final int[] pentatonicMinor = minorNinthTones, PENTATONIC_MINOR = minorNinthTones;
    public static final int[] minor7Chord = minorSeventhTones, MINOR_7_CHORD = minorSeventhTones;
    public static final int[] dominant7Chord = dominantNinthTones, DOMINANT_7_CHORD = dominantNinthTones;
    public static final int[] minor9Chord = minorEleventhTones;
    public static final int[] major7Voicing = dominantThirteenthTones;
    public static final int[] sixthChord = sixNineTones;
    public static final int[] augmentedChord = alteredDominantTones;
    /**
     * diminishedSeventh holds {0, 3, 6, 10} through halfDiminishedTones; diminishedChord and
     * extendedChord on the next line share {0, 3, 6, 9}.
     */
    public static final int[] diminishedSeventh = halfDiminishedTones;
    public static final int[] diminishedChord = diminishedSeventhTones, extendedChord = diminishedSeventhTones;

    /**
     * Rows are ascending step offsets from 0 to 24 and have 11, 12, 8 and 10 entries;
     * generateRockPattern hands one row per lead voice to addArpeggio as its pattern.
     */
    public static final int[][] melodyPatterns = {
            {0, 2, 4, 6, 8, 10, 12, 14, 16, 20, 24},
            {0, 1, 2, 3, 4, 8, 12, 16, 18, 20, 22, 24},
            {0, 4, 6, 7, 8, 12, 16, 24},
            {2, 4, 5, 6, 8, 10, 12, 14, 16, 24},
    };

    /**
     * Filled in the static block below; generateLatinPattern reads it when its loop flag is false,
     * taking one row of four ScaleKeys per song.
     */
    public static final ScaleKey[][] chipGrooves;

    /** Tracks the beat period over the clip and lays a beat train along it. */
    public static BeatAnalysis analyzeBeats(float[] samples, int sampleRate) {
        // The envelope rate is brought near 11025 Hz by integer decimation: 44100 gives a factor
        // of 4 and an envRate of 11025, 48000 gives 4 and 12000, and any rate under 22050 keeps
        // factor 1.
        int downsample = Math.max(1, sampleRate / 11025);
        int envRate = sampleRate / downsample;

        // Each envelope value is the plain mean of one block of raw, signed samples; trailing
        // samples that do not fill a whole block are dropped.
        float[] envelope = new float[samples.length / downsample];
        for (int i = 0; i < envelope.length; ++i) {
            float total = 0;
            for (int j = 0; j < downsample; ++j)
                total += samples[i * downsample + j];
            envelope[i] = total / downsample;
        }

        // Analysis constants are in envelope samples: at envRate 11025 they give hops of 55 (5
        // ms), a 330-sample comparison window (30 ms), and candidate lags from 22 to 157.
        int hopSize = envRate / 200;
        int acfWindow = 30 * envRate / 1000;
        int minLag = envRate / 500;
        int maxLag = envRate / 70;

        // A frame needs acfWindow + maxLag envelope samples from its start, so the last frame may
        // start no later than length - acfWindow - maxLag; the max(0, ...) clamp leaves zero
        // frames for shorter clips. Example: 10000 envelope samples at 11025 give floorDiv(9513,
        // 55) + 1 = 173 frames.
        int numFrames = Math.max(0, Math.floorDiv(envelope.length - acfWindow - maxLag, hopSize) + 1);

        double[] bpmEstimates = new double[numFrames];
        double[] frameEnergy = new double[numFrames];
        double maxEnergy = 0;

        // Energies are gathered in a separate first pass because the voicing gate further down
        // compares every frame with the clip-wide maximum.
        for (int frame = 0; frame < numFrames; ++frame) {
            int startIdx = frame * hopSize;
            double energy = 0;
            for (int i = 0; i < acfWindow; ++i) {
                float val = envelope[startIdx + i];
                energy += val * val;
            }
            frameEnergy[frame] = energy;
            maxEnergy = Math.max(maxEnergy, energy);
        }

        // Each entry is a squared-difference sum between the window and its copy shifted by lag,
        // so small values mean the envelope repeats at that lag; entry 0 is never written or read.
        double[] autocorr = new double[maxLag + 1];
        for (int frame = 0; frame < numFrames; ++frame) {
            int startIdx = frame * hopSize;

            for (int lag = 1; lag <= maxLag; ++lag) {
                double diff = 0;
                for (int i = 0; i < acfWindow; ++i) {
                    double d = envelope[startIdx + i] - envelope[startIdx + i + lag];
                    diff += d * d;
                }
                autocorr[lag] = diff;
            }

            // cumulative mean normalised difference; take the first dip below the threshold
            double runningSum = 0;
            // minCmnd starts at 1.0, so bestTau stays 0 unless some lag in range scores below 1;
            // the acceptance test further down also needs a score under 0.3.
            double minCmnd = 1.0;
            int bestTau = 0;

            for (int tau = 1; tau <= maxLag; ++tau) {
                double val = autocorr[tau];
                // runningSum accumulates from lag 1, lags below minLag included, so the
                // normalisation covers the whole prefix even though only lags from minLag onward
                // can be chosen.
                runningSum += val;
                // The normalised value divides the lag's difference by the mean difference over
                // lags 1..tau; a zero prefix sum, as from a flat envelope, scores 1.0 instead of
                // dividing by zero.
                double cmnd = runningSum == 0 ? 1.0 : val * tau / runningSum;

                if (tau < minLag)
                    continue;

                // The first lag under 0.2 wins, then the walk moves forward while the next lag
                // scores lower and stops at the local minimum, preferring the shortest clear
                // period to a deeper dip at a multiple of it. Example: scores 0.18, 0.12 and 0.15
                // at lags 40, 41 and 42 settle on 41.
                if (cmnd < 0.2) {
                    minCmnd = cmnd;
                    bestTau = tau;

                    while (bestTau + 1 <= maxLag) {
                        runningSum += autocorr[bestTau + 1];
                        // runningSum is extended as the walk moves, so lag bestTau + 1 gets the
                        // same normalisation the main loop would give it.
                        double nextCmnd = autocorr[bestTau + 1] * (bestTau + 1) / runningSum;
                        if (nextCmnd < minCmnd) {
                            minCmnd = nextCmnd;
                            ++bestTau;
                        } else
                            break;
                    }
                    break;
                }

                // With no dip under 0.2, the global minimum over minLag..maxLag is kept, and it
                // can still be accepted if it is under 0.3.
                if (cmnd < minCmnd) {
                    minCmnd = cmnd;
                    bestTau = tau;
                }
            }

            // Frames quieter than 3% of the loudest frame count as silence and get no estimate.
            boolean inSong = frameEnergy[frame] > 0.03 * maxEnergy;
            // The stored value is a period in original samples: lag 100 at a downsample factor of
            // 4 stores 400. Zero marks an unvoiced frame throughout the rest of the method.
            bpmEstimates[frame] = (minCmnd < 0.3 && inSong && bestTau > 0) ? bestTau * downsample : 0;
        }

        // Drop isolated estimates that have no voiced neighbour
        for (int frame = 0; frame < numFrames; ++frame) {
            // Frames are scanned in order and zeroed in place; a zeroed frame had no voiced
            // neighbour, so clearing it cannot strand the frame after it.
            if (bpmEstimates[frame] != 0) {
                boolean hasNeighbor = (frame > 0 && bpmEstimates[frame - 1] > 0) ||
                        (frame + 1 < numFrames && bpmEstimates[frame + 1] > 0);
                if (!hasNeighbor)
                    bpmEstimates[frame] = 0;
            }
        }

        // These convert back to original samples: frame k's window centre sits at k * hopSize *
        // downsample + acfWindow * downsample / 2.
        int frameToSample = hopSize * downsample;
        int effectiveWindow = acfWindow * downsample;

        double[] validPeriods = new double[numFrames];
        int validCount = 0;
        int firstPeakSample = -1;
        int lastPeakSample = -1;

        for (int frame = 0; frame < numFrames; ++frame) {
            if (bpmEstimates[frame] > 0) {
                // firstPeakSample and lastPeakSample mark the centres of the first and last frames
                // still voiced after the neighbour filter, taken before outlier replacement and
                // gap filling; both stay -1 when no frame is voiced.
                if (firstPeakSample < 0)
                    firstPeakSample = frame * frameToSample + effectiveWindow / 2;
                lastPeakSample = frame * frameToSample + effectiveWindow / 2;
                validPeriods[validCount++] = bpmEstimates[frame];
            }
        }

        double medianBpm;
        boolean[] shouldFill = new boolean[numFrames];

        if (validCount > 0) {
            double[] periodsArray = Arrays.copyOf(validPeriods, validCount);
            Arrays.sort(periodsArray);
            // Index validCount / 2 takes the upper middle value for even counts: the four periods
            // 380, 400, 410 and 800 pick 410.
            double medianPeriod = periodsArray[validCount / 2];
            // medianBpm is sampleRate divided by the median period, so 44100 over 400 gives
            // 110.25; with no voiced frame it is 0.
            medianBpm = sampleRate / medianPeriod;

            for (int frame = 0; frame < numFrames; ++frame) {
                double bpm = bpmEstimates[frame];
                // Periods outside 0.83 to 1.2 times the median are replaced by the median and
                // flagged: with a median of 400 the kept band is 332 to 480, so 800 becomes 400.
                if (bpm > 0 && (bpm > 1.2 * medianPeriod || bpm < 0.83 * medianPeriod)) {
                    bpmEstimates[frame] = medianPeriod;
                    shouldFill[frame] = true;
                }
            }

            int firstValid = -1;
            int lastValid = -1;
            for (int frame = 0; frame < numFrames; ++frame) {
                if (bpmEstimates[frame] > 0) {
                    if (firstValid < 0)
                        firstValid = frame;
                    lastValid = frame;
                }
            }

            // Unvoiced frames strictly between the first and last voiced ones take the median
            // period and are flagged; silence before the first and after the last stays 0, so the
            // beat train uses fixed steps there.
            for (int frame = firstValid + 1; frame < lastValid; ++frame) {
                if (bpmEstimates[frame] == 0) {
                    bpmEstimates[frame] = medianPeriod;
                    shouldFill[frame] = true;
                }
            }
        } else {
            medianBpm = 0;
        }

        // Capacity is one slot per millisecond of audio plus 16, and the loop stops once it is
        // full; the +16 ensures there is a slot for the fallback beat further down.
        int maxBeatCount = samples.length / Math.max(1, sampleRate / 1000) + 16;

        int[] beatSamples = new int[maxBeatCount];
        int[] beatPeriods = new int[maxBeatCount];
        boolean[] isStrong = new boolean[maxBeatCount];
        int beatCount = 0;

        int beatPos = 0;
        while (beatPos < samples.length && beatCount < maxBeatCount) {
            // The beat position maps back to the frame whose window centre precedes it, clamped
            // into the frame range; with no frames the index is -1, but period is then forced to 0
            // before the index is used.
            int frame = Math.min(numFrames - 1,
                    Math.max(0, (beatPos - effectiveWindow / 2) / Math.max(1, frameToSample)));
            int period = numFrames > 0 ? (int) Math.round(bpmEstimates[frame]) : 0;

            if (period > 0) {
                // A beat is strong when its frame kept its own estimate and its period lies within
                // 10% of the median period; because medianBpm equals sampleRate / medianPeriod,
                // the product is period / medianPeriod.
                boolean strong = numFrames > 0 && !shouldFill[frame] &&
                        Math.abs(period * medianBpm / sampleRate - 1.0) <= 0.1;
                isStrong[beatCount] = strong;

                int peakSearchStart = beatPos;
                int peakSearchEnd = Math.min(samples.length, beatPos + period);
                int peakPos = beatPos;

                // The beat lands on the largest absolute sample within one period of beatPos; ties
                // keep the earliest position.
                for (int i = peakSearchStart; i < peakSearchEnd; ++i) {
                    if (Math.abs(samples[i]) > Math.abs(samples[peakPos]))
                        peakPos = i;
                }

                // If the peak falls within 60% of a period of the previous voiced beat, it moves
                // to exactly one period after that beat, so an early loud transient cannot yield a
                // double beat. Example: with period 400 and a previous beat at 1000, a peak found
                // at 1200 moves to 1400.
                if (beatCount > 0 && beatPeriods[beatCount - 1] > 0) {
                    int gapToLast = peakPos - beatSamples[beatCount - 1];
                    if (gapToLast < period * 0.6)
                        peakPos = beatSamples[beatCount - 1] + period;
                }

                // A moved peak can land past the end of the clip; the train then stops instead of
                // writing an out-of-range beat.
                if (peakPos >= samples.length)
                    break;

                beatSamples[beatCount] = peakPos;
                beatPeriods[beatCount] = period;
                ++beatCount;

                // The next search starts 0.8 of a period after the peak, or half a period plus one
                // if that is later; period 400 resumes 320 samples on, so the next search window
                // covers the expected beat.
                beatPos = Math.max(peakPos + period / 2 + 1, peakPos + (int) (period * 0.8));
            } else {
                // Unvoiced stretches still get placeholder beats with period 0 every sampleRate /
                // 200 samples (220 at 44100), so callers see a continuous train.
                beatSamples[beatCount] = beatPos;
                beatPeriods[beatCount] = 0;
                ++beatCount;

                beatPos += sampleRate / 200;
            }
        }

        // An empty clip still returns one beat at sample 0, with period 0 and not strong.
        if (beatCount == 0) {
            beatSamples[beatCount] = 0;
            ++beatCount;
        }

        // The three beat arrays are trimmed to beatCount so that their lengths match.
        return new BeatAnalysis(samples, sampleRate,
                Arrays.copyOf(beatSamples, beatCount),
                Arrays.copyOf(beatPeriods, beatCount),
                Arrays.copyOf(isStrong, beatCount),
                firstPeakSample, lastPeakSample,
                medianBpm);
    }
    /**
     * Rows of four values that generateChipPattern takes as its pitchTable when the song is major;
     * altRhythmSteps below serves the minor case.
     */
    public static final int[][] rhythmSteps = {
            {0, 7, 9, 5},
            {9, 5, 0, 7},
            {0, 9, 5, 7},
            {0, 5, 7, 7},
    };

    public static final int[][] altRhythmSteps = {
            {0, 8, 10, 0},
            {0, 10, 8, 7},
            {0, 5, 8, 7},
    };
    /**
     * Chip lead patterns: each of the four phrases takes one row and gets a contour of the same
     * length drawn from contourSteps.
     */
    public static final int[][] scaleRuns = {
            {0, 2, 4, 6, 8, 12, 16, 18, 20, 24},
            {0, 3, 6, 8, 10, 12, 14, 16, 24},
            {0, 2, 3, 4, 8, 10, 12, 16, 20, 22, 24, 28},
            {0, 4, 6, 8, 12, 14, 16, 18, 20, 22, 24},
    };

    /**
     * Steps are drawn uniformly, so repeated values weigh the draw: -1 and 1 each appear three
     * times among the eleven entries.
     */
    public static final int[] contourSteps = {-2, -1, -1, 1, 1, 2, -1, 1, 3, -3, 0};

    /**
     * Filled in the static block; generateLatinPattern reads it when its loop flag is true.
     */
    public static final ScaleKey[][] chipGroovesAlt;

    /**
     * Each event is {step in bar, length, flag}; in generateLatinPattern flag 0 plays the bass
     * root, and any other value plays the fifth above, or the fourth below when the fifth would
     * pass 52.
     */
    public static final int[][][] fillPatterns = {
            {{0, 4, 0}, {6, 2, 1}, {8, 4, 1}, {14, 2, 0}},
            {{0, 6, 0}, {8, 4, 1}, {12, 4, 1}},
    };

    /**
     * Lead patterns for the first two voices of the latin generator; its third voice always uses
     * arpeggioSteps.
     */
    public static final int[][] melodyIntervals = {
            {0, 2, 4, 6, 8, 12, 16, 18, 20, 24},
            {0, 3, 6, 8, 12, 14, 16, 20, 24},
            {2, 4, 6, 8, 10, 12, 18, 20, 22, 24},
            {0, 4, 6, 8, 10, 12, 16, 24},
    };

    public static final int[] arpeggioSteps = {0, 2, 3, 4, 6, 8, 10, 11, 12, 14, 16, 18, 19, 20, 22, 24, 26, 28};

    /**
     * Ten entries, matching the nextInt(10) draw in generateLatinPattern, so every entry can be
     * picked.
     */
    public static final int[] bassOffsets = {-1, -1, 1, 1, 2, -2, 1, -1, 0, 3};

    /**
     * This exact array object is used for every minor chord in rockGrooves and for the home chord
     * of the rock ending.
     */
    public static final int[] minorChordTones = {0, 3, 7};

    /**
     * Filled in the static block; generateRockPattern picks one of its four rows with nextInt(4).
     */
    public static final ScaleKey[][] rockGrooves;
    /**
     * Seven scale offsets with 11 as the top step; the rock generator passes it as the lead scale,
     * and the surf song uses it as chordNotes when halfTime is set.
     */
    public static final int[] scaleSteps7 = {0, 2, 3, 5, 7, 8, 11};

    /**
     * Patterns for the third voice of the rock generator, which only the ordinal-0 case of its bar
     * switch plays.
     */
    public static final int[][] shortPatterns = {
            {0, 8, 12, 16},
            {0, 6, 8, 16, 24},
            {0, 4, 8, 16},
    };

    /**
     * Eleven entries for the nextInt(11) draw that fills the twelve contour values of each rock
     * voice.
     */
    public static final int[] offsetSteps = {-1, -1, 1, 1, 2, -2, 1, -1, 3, -3, 0};

    public static final int[] rockMajorTriad = {0, 4, 7};
    public static final int[] rockMinorTriad = {0, 3, 7};

    /**
     * Rows of four root offsets; the hard rock and surf generators read them as pitchSet and
     * scaleNotes when halfTime is false.
     */
    public static final int[][] minorKeyProgressions = {
            {0, 5, 7, 5},
            {0, 7, 9, 5},
            {9, 5, 0, 7},
            {0, 0, 5, 7},
            {0, 5, 0, 7},
    };
    /**
     * generateSynthPattern compares this array by identity: only ScaleKeys built on this very
     * array, not on an equal one, select the minor scale there.
     */
    public static final int[] rootTriad = {0, 3, 7};

    /**
     * Taken in place of minorKeyProgressions when halfTime is true.
     */
    public static final int[][] majorKeyProgressions = {
            {0, 8, 3, 10},
            {0, 10, 8, 10},
            {0, 3, 10, 8},
            {0, 0, 8, 10},
    };

    public static final ScaleKey[][] latinGrooves;

    /**
     * Steps of the synth song's CRACK hits; 6 and 14 are played louder and, in choruses, doubled
     * by a clap.
     */
    public static final int[] hatPositions = {3, 6, 11, 14};

    /**
     * Rows of step pairs; generateSynthPattern picks one row as arpPattern.
     */
    public static final int[][][] accentSteps = {
            {{0, 6}, {8, 6}, {14, 2}},
            {{0, 3}, {3, 5}, {8, 8}},
            {{0, 8}, {8, 3}, {11, 5}},
    };

    /**
     * Five rows for the nextInt(5) draw that fills each of the four riff voices in the hard rock
     * and surf songs.
     */
    public static final int[][] riffIntervals = {
            {0, 4, 8, 10, 12, 16, 20, 24},
            {0, 2, 4, 8, 12, 16, 18, 20, 24},
            {2, 4, 6, 8, 12, 18, 20, 24, 28},
            {0, 4, 6, 8, 16, 20, 22, 24},
            {0, 2, 4, 6, 8, 12, 20, 24},
    };

    /**
     * Three rows for the synth lead pattern; its matching contour is drawn from synthOffsets, one
     * value per entry.
     */
    public static final int[][] synthIntervals = {
            {0, 3, 6, 8, 11, 14, 16, 19, 22, 24},
            {2, 4, 6, 10, 16, 18, 22, 26},
            {0, 3, 6, 12, 16, 19, 22, 28},
    };

    /**
     * Nine entries, matching nextInt(9); riffOffsets fills the rock and surf velocityPattern rows,
     * and synthOffsets fills the synth melodyPattern.
     */
    public static final int[] riffOffsets = {-2, -1, -1, 0, 1, 1, 2, -1, 1};

    public static final int[] synthOffsets = {-2, -1, -1, 1, 1, 2, 0, -1, 1};

    static {
        // These locals are fresh arrays, so identity checks against the public constants never
        // match the chip grooves built from them.
        int[] major = {0, 4, 7};
        int[] minor = {0, 3, 7};
        int[] dominant = {0, 4, 7, 10};
        // Three major-key rows of four chords each; the second ScaleKey argument is the root
        // offset that the generators add to the key.
        chipGrooves = new ScaleKey[][]{
                {
                        new ScaleKey(major, 0),
                        new ScaleKey(major, 0),
                        new ScaleKey(dominant, 7),
                        new ScaleKey(dominant, 7),
                },
                {
                        new ScaleKey(major, 0),
                        new ScaleKey(major, 5),
                        new ScaleKey(dominant, 7),
                        new ScaleKey(major, 0),
                },
                {
                        new ScaleKey(major, 0),
                        new ScaleKey(dominant, 7),
                        new ScaleKey(dominant, 7),
                        new ScaleKey(major, 0),
                },
        };
        // The minor counterparts; the third row moves through major chords on 10 and 8 before the
        // dominant on 7.
        chipGroovesAlt = new ScaleKey[][]{
                {
                        new ScaleKey(minor, 0),
                        new ScaleKey(minor, 0),
                        new ScaleKey(dominant, 7),
                        new ScaleKey(dominant, 7),
                },
                {
                        new ScaleKey(minor, 0),
                        new ScaleKey(minor, 5),
                        new ScaleKey(dominant, 7),
                        new ScaleKey(minor, 0),
                },
                {
                        new ScaleKey(minor, 0),
                        new ScaleKey(major, 10),
                        new ScaleKey(major, 8),
                        new ScaleKey(dominant, 7),
                },
        };

        int[] rockMajor = {0, 4, 7};
        int[] rockDominant = {0, 4, 7, 10};
        // Minor chords here reuse minorChordTones itself, while the major and dominant chords use
        // local arrays.
        rockGrooves = new ScaleKey[][]{
                {
                        new ScaleKey(minorChordTones, 0),
                        new ScaleKey(minorChordTones, 5),
                        new ScaleKey(rockDominant, 7),
                        new ScaleKey(minorChordTones, 0),
                },
                {new ScaleKey(minorChordTones, 0), new ScaleKey(minorChordTones, 0), new ScaleKey(minorChordTones, 5), new ScaleKey(rockDominant, 7)},
                {new ScaleKey(minorChordTones, 0), new ScaleKey(rockMajor, 10), new ScaleKey(rockMajor, 8), new ScaleKey(rockDominant, 7)},
                {new ScaleKey(minorChordTones, 5), new ScaleKey(minorChordTones, 0), new ScaleKey(rockDominant, 7), new ScaleKey(minorChordTones, 0)},
        };

        int[] latinMajor = {0, 4, 7};
        // Rows 0 to 2 open on rootTriad, so generateSynthPattern gives them the minor scale; row 3
        // opens on a local major array and gets the major scale.
        latinGrooves = new ScaleKey[][]{
                {
                        new ScaleKey(rootTriad, 0),
                        new ScaleKey(latinMajor, 8),
                        new ScaleKey(latinMajor, 3),
                        new ScaleKey(latinMajor, 10),
                },
                {
                        new ScaleKey(rootTriad, 0),
                        new ScaleKey(rootTriad, 5),
                        new ScaleKey(latinMajor, 8),
                        new ScaleKey(rootTriad, 7),
                },
                {
                        new ScaleKey(rootTriad, 0),
                        new ScaleKey(latinMajor, 10),
                        new ScaleKey(latinMajor, 8),
                        new ScaleKey(latinMajor, 10),
                },
                {
                        new ScaleKey(latinMajor, 0),
                        new ScaleKey(rootTriad, 9),
                        new ScaleKey(latinMajor, 5),
                        new ScaleKey(latinMajor, 7),
                },
        };
    }

    public static Song generateChipPattern(long seed)
    {
        StepPattern g = new StepPattern(seed);
        Rng rng = g.rng;

        int tempo = rng.nextInRange(140, 168);
        // stepCount serves as the key root, 0 to 11; each bar's key adds extraOffsets to it, and
        // it is restored at the end.
        g.stepCount = rng.nextInt(12);
        g.minor = rng.chance(35);
        // The same flag picks both the table and the bound of the row draw, so the row index
        // always fits the chosen table.
        g.pitchTable = (g.minor ? altRhythmSteps : rhythmSteps)[rng.nextInt((g.minor ? altRhythmSteps : rhythmSteps).length)];
        // The scale offsets passed to every lead arpeggio: natural minor when minor, otherwise
        // major.
        g.offsets = g.minor
                ? new int[]{0, 2, 3, 5, 7, 8, 10}
                : new int[]{0, 2, 4, 5, 7, 9, 11};
        g.chordTable = new int[4][];
        g.scaleTable = new int[4][];
        // Four lead phrases, each a scaleRuns row plus a contour of the same length; rows can
        // repeat because each draw is independent.
        for (int phrase = 0; phrase < 4; ++phrase) {
            g.chordTable[phrase] = scaleRuns[rng.nextInt(4)];
            g.scaleTable[phrase] = new int[g.chordTable[phrase].length];
            for (int k = 0; k < g.scaleTable[phrase].length; ++k)
                g.scaleTable[phrase][k] = contourSteps[rng.nextInt(contourSteps.length)];
        }
        // With a 40% chance, stages from index 5 of the lengthened order are played two semitones
        // higher.
        int languageShift = rng.chance(40) ? 2 : 0;

        Object[] stageOrder = {Stage.INTRO, Stage.A, Stage.B, Stage.A, Stage.BRIDGE, Stage.A, Stage.B, Stage.END};
        ArrayList stageEntries = new ArrayList<>(8);
        Object stageEntry;
        // Each pass reads stageOrder[i] into stageEntry, and the update hands that entry, the list
        // and the index to MathUtil.addAndAdvance, whose result becomes the next index.
        for (int i = 0; i < 8; i = MathUtil.addAndAdvance(stageEntry, stageEntries, stageEntry, i, 1))
            stageEntry = stageOrder[i];
        List stageList = Collections.unmodifiableList(stageEntries);
        Object[] repeatOrder = {Stage.A, Stage.B};
        ArrayList repeatEntries = new ArrayList<>(2);
        Object repeatEntry;
        for (int i = 0; i < 2; i = MathUtil.addAndAdvance(repeatEntry, repeatEntries, repeatEntry, i, 1))
            repeatEntry = repeatOrder[i];
        // The bar layout follows the sequence PipelineStage.lengthen returns, not stageOrder
        // directly; it also receives the tempo and a key extractor over the builder.
        Stage[] stages = (Stage[]) PipelineStage.lengthen(stageList, 1, Collections.unmodifiableList(repeatEntries),
                new IntKeyExtractor(g, 6), tempo).toArray(new Stage[0]);
        // totalSteps counts bars: each stage contributes StepPattern.stageSpan bars.
        int totalSteps = 0;
        for (Stage stage : stages)
            totalSteps += StepPattern.stageSpan(stage);

        g.stages = new Stage[totalSteps];
        g.stageOffsets = new int[totalSteps];
        g.extraOffsets = new int[totalSteps];
        int stepCounter = 0;
        // Flattens the stages into per-bar arrays holding the stage, the bar's index within it,
        // and that bar's transposition.
        for (int stageNumber = 0; stageNumber < stages.length; ++stageNumber)
            for (int i = 0; i < StepPattern.stageSpan(stages[stageNumber]); ++i) {
                g.stages[stepCounter] = stages[stageNumber];
                g.stageOffsets[stepCounter] = i;
                g.extraOffsets[stepCounter] = stageNumber >= 5 ? languageShift : 0;
                ++stepCounter;
            }

        for (int step = 0; step < totalSteps; ++step) {
            Stage stage = g.stages[step];
            int offset = g.stageOffsets[step];
            int base = step * 16;
            // The bar's key is rebuilt from stepCount on every bar, so a transposition never
            // accumulates; the noteToNumber calls below read it.
            g.key = g.stepCount + g.extraOffsets[step];
            ScaleKey at = g.stateAt(base);
            int chipStep = at.root;

            // END writes its cadence only in its first bar; its later bars stay empty while the
            // held notes ring.
            if (stage == Stage.END) {
                if (offset == 0) {
                    int root = PipelineStage.noteToNumber(g.key, 60);
                    // third is 1 in minor and lowers the third and the tenth by a semitone: root
                    // 60 gives 60, 63, 67, 72, 75, 79 in minor and 60, 64, 67, 72, 76, 79 in
                    // major.
                    int third = g.minor ? 1 : 0;
                    int octave = root + 12;
                    int[] chord = {
                            root,
                            root + 4 - third,
                            root + 7,
                            octave,
                            root + 16 - third,
                            root + 19,
                    };
                    // The six tones roll upward one step apart; from step 6, lead, bass and drums
                    // then hold for 26 steps, filling the rest of two bars.
                    for (int k = 0; k < 6; ++k)
                        g.addNote(base + k, 1, SoundType.CHIP_ARP, chord[k], 100);
                    int fx = base + 6;
                    g.addNote(fx, 26, SoundType.CHIP_LEAD, Math.max(67, octave), 110);
                    g.addNote(fx, 26, SoundType.CHIP_BASS, PipelineStage.noteToNumber(g.key, 36), 110);
                    g.addNote(fx, 2, SoundType.CHIP_KICK, 0, 120);
                    g.addNote(fx, 2, SoundType.CHIP_SNARE, 0, 110);
                }
                continue;
            }

            // BRIDGE halves the arpeggio rate with two-step notes; note and arpPos advance
            // together, so the tones still cycle root, second tone, third tone, octave.
            int notes = stage == Stage.BRIDGE ? 2 : 1;
            int root = PipelineStage.noteToNumber(g.key + chipStep, 60);
            int[] pitches = at.pitches;
            // Only the first three chord tones are used, so at.pitches needs at least three
            // entries; a dominant's 10 is left out.
            int[] chord = {
                    root,
                    root + pitches[1],
                    root + pitches[2],
                    root + 12,
            };
            for (int arpPos = 0, note = 0; note < 16; note += notes, ++arpPos)
                g.addNote(base + note, notes, SoundType.CHIP_ARP, chord[arpPos % 4],
                        note % 4 == 0 ? 96 : 80);

            // The first two INTRO bars carry only the arpeggio.
            if (stage == Stage.INTRO && offset < 2)
                continue;

            // The bass plays eight two-step notes: the root on each quarter and its octave on the
            // eighth in between.
            int bassNote = PipelineStage.noteToNumber(g.key + chipStep, 36);
            for (int note = 0; note < 16; note += 2)
                g.addNote(base + note, 2, SoundType.CHIP_BASS,
                        note % 4 == 0 ? bassNote : bassNote + 12,
                        110);

            boolean last = offset == StepPattern.stageSpan(stage) - 1;
            g.addNote(base, 2, SoundType.CHIP_KICK, 0, 120);
            g.addNote(base + 8, 2, SoundType.CHIP_KICK, 0, 110);
            // Because && short-circuits, the chance draw runs only outside BRIDGE, so bridge bars
            // consume one random value fewer.
            if (stage != Stage.BRIDGE && rng.chance(30))
                g.addNote(base + 6, 2, SoundType.CHIP_KICK, 0, 100);
            g.addNote(base + 4, 2, SoundType.CHIP_SNARE, 0, 110);
            g.addNote(base + 12, 2, SoundType.CHIP_SNARE, 0, 110);
            // In a stage's last bar, three extra snares on steps 13 to 15 rise through 90, 98 and
            // 106.
            if (last) {
                for (int i = 13; i < 16; ++i)
                    g.addNote(base + i, 1, SoundType.CHIP_SNARE, 0,
                            (i - 13) * 8 + 90);
            }

            // B stages put a hat on every step and other stages on every second step; hats on
            // quarter steps are accented.
            int hatEvery = stage == Stage.B ? 1 : 2;
            for (int note = 0; note < 16; note += hatEvery)
                g.addNote(base + note, 1, SoundType.CHIP_HAT, 0,
                        note % 4 == 0 ? 100 : 76);

            // Leads start on even bars only: A uses phrase 1 in its bar 4 and phrase 0 otherwise,
            // while B alternates phrases 2, 3, 2 as offset runs 0, 2, 4.
            if ((stage == Stage.A || stage == Stage.B) && offset % 2 == 0) {
                int chordIndex;
                if (stage == Stage.A)
                    chordIndex = offset == 4 ? 1 : 0;
                else
                    chordIndex = offset / 2 % 2 + 2;
                // In this call, 67 and 88 are the low and high pitch bounds, as addTremoloLead's
                // parameters name that argument pair.
                g.addArpeggio(base, g.chordTable[chordIndex], g.scaleTable[chordIndex],
                        g.offsets, new ArpGenerator(2, g),
                        SoundType.CHIP_LEAD, 67, 88,
                        4, 100, 76);
            }
        }

        // Restores the untransposed key so that the Song reports the base key rather than the last
        // bar's shifted one.
        g.key = g.stepCount;
        return new Song(tempo, 0, false, g.key, totalSteps, false, 0, (ArrayList) g.notes);
    }
    public static Song generateLatinPattern(long seed)
    {
        BeatGrid j = new BeatGrid(seed);
        // Kept as a list reference; the doubling step below reads the notes that addArpeggio
        // appends through it.
        ArrayList notes = (ArrayList) j.notes;
        Rng rng = j.rng;

        int tempo = rng.nextInRange(88, 104);
        j.key = rng.nextInt(12);
        j.loop = rng.chance(35);
        // loop picks the minor grooves together with the scale on the next line, whose top step is
        // 11.
        j.cells = (j.loop ? chipGroovesAlt : chipGrooves)[rng.nextInt((j.loop ? chipGroovesAlt : chipGrooves).length)];
        j.offsets = j.loop
                ? new int[]{0, 2, 3, 5, 7, 8, 11}
                : new int[]{0, 2, 4, 5, 7, 9, 11};
        // One bass rhythm from fillPatterns serves the whole song.
        j.grid = fillPatterns[rng.nextInt(2)];
        j.leftEdges = new int[3][];
        j.weights = new int[3][];
        for (int voice = 0; voice < 3; ++voice) {
            // Voice 2 always uses arpeggioSteps, and the other two voices draw from
            // melodyIntervals; each voice gets its own random weights.
            j.leftEdges[voice] = voice == 2 ? arpeggioSteps : melodyIntervals[rng.nextInt(4)];
            j.weights[voice] = new int[j.leftEdges[voice].length];
            for (int k = 0; k < j.weights[voice].length; ++k)
                j.weights[voice][k] = bassOffsets[rng.nextInt(10)];
        }

        Object[] sectionOrder = {SongSection.INTRO, SongSection.A, SongSection.B, SongSection.A,
                SongSection.SOLO, SongSection.B, SongSection.END};
        ArrayList sectionEntries = new ArrayList<>(7);
        Object sectionEntry;
        for (int i = 0; i < 7; i = MathUtil.addAndAdvance(sectionEntry, sectionEntries, sectionEntry, i, 1))
            sectionEntry = sectionOrder[i];
        List sectionList = Collections.unmodifiableList(sectionEntries);
        Object[] repeatOrder = {SongSection.A, SongSection.B};
        ArrayList repeatEntries = new ArrayList<>(2);
        Object repeatEntry;
        for (int i = 0; i < 2; i = MathUtil.addAndAdvance(repeatEntry, repeatEntries, repeatEntry, i, 1))
            repeatEntry = repeatOrder[i];
        SongSection[] sections = (SongSection[]) PipelineStage.lengthen(sectionList, 1, Collections.unmodifiableList(repeatEntries),
                new IntKeyExtractor(j, 7), tempo).toArray(new SongSection[0]);
        // ticks counts bars, with each section contributing BeatGrid.ticksFor bars.
        int ticks = 0;
        for (SongSection section : sections)
            ticks += BeatGrid.ticksFor(section);

        j.kinds = new SongSection[ticks];
        j.indices = new int[ticks];
        int tick = 0;
        for (SongSection section : sections)
            for (int i = 0; i < BeatGrid.ticksFor(section); ++i) {
                j.kinds[tick] = section;
                j.indices[tick] = i;
                ++tick;
            }

        for (int index = 0; index < ticks; ++index) {
            SongSection section = j.kinds[index];
            int offset = j.indices[index];
            int base = index * 16;
            // Each bar's chord comes from pick(base) and is voiced fresh around the centre, with
            // no link to the previous voicing.
            ScaleKey at = j.pick(base);
            int[] voicing = voiceChord(at, j.key, null);
            int cowbell = at.root;

            // The ending's first bar hits three chord shots on steps 0, 4 and 8, the last held for
            // 16 steps, over bass, kick and conga; the top accordion note is the chord tone
            // nearest 76 within 64 to 81.
            if (section == SongSection.END) {
                if (offset == 0) {
                    int bass = PipelineStage.noteToNumber(j.key + cowbell, 40);
                    int[][] shot = {{0, 2}, {4, 2}, {8, 16}};
                    for (int[] sh : shot) {
                        for (int pitch : voicing)
                            j.addNote(base + sh[0], sh[1], SoundType.ACCORDION, pitch, 100);
                        j.addNote(base + sh[0], sh[1], SoundType.BASS, bass, 104);
                        j.addNote(base + sh[0], 2, SoundType.KICK, 0, 110);
                        j.addNote(base + sh[0], 2, SoundType.CONGA, 2, 100);
                    }
                    j.addNote(base + 8, 16, SoundType.ACCORDION,
                            nearestChordTone(at, j.key, 76, 64, 81), 104);
                }
                continue;
            }

            // A guiro figure on every beat: a two-step hit, then single hits on the third and
            // fourth sixteenths.
            for (int b = 0; b < 16; b += 4) {
                int fx = base + b;
                j.addNote(fx, 2, SoundType.GUIRO, 0, j.jitter(84));
                j.addNote(fx + 2, 1, SoundType.GUIRO, 0, j.jitter(60));
                j.addNote(fx + 3, 1, SoundType.GUIRO, 0, j.jitter(66));
            }

            // Drums and bass wait out the first two INTRO bars; every other section plays them
            // from its first bar.
            if (section != SongSection.INTRO || offset >= 2) {
                boolean last = offset == BeatGrid.ticksFor(section) - 1;
                j.addNote(base, 2, SoundType.KICK, 0, j.jitter(104));
                j.addNote(base + 8, 2, SoundType.KICK, 0, j.jitter(96));
                // Rim clicks fall on the off-beat eighths 2, 6, 10 and 14.
                for (int off = 2; off < 16; off += 4)
                    j.addNote(base + off, 1, SoundType.RIM, 0, j.jitter(70));
                j.addNote(base + 4, 2, SoundType.CONGA, 2, j.jitter(90));
                j.addNote(base + 12, 2, SoundType.CONGA, 2, j.jitter(90));
                j.addNote(base + 6, 2, SoundType.CONGA, 1, j.jitter(76));
                j.addNote(base + 7, 1, SoundType.CONGA, 1, j.jitter(66));
                j.addNote(base + 14, 2, SoundType.CONGA, 0, j.jitter(80));
                j.addNote(base + 15, 1, SoundType.CONGA, 0, j.jitter(70));

                // A section's last bar adds a conga roll on steps 12 to 15, alternating pitch
                // arguments 0 and 1, with velocities 70, 76, 82 and 88.
                if (last)
                    for (int b = 12; b < 16; ++b)
                        j.addNote(base + b, 1, SoundType.CONGA, b % 2,
                                (b - 12) * 6 + 70);

                int bass = PipelineStage.noteToNumber(j.key + cowbell, 40);
                for (int[] ev : j.grid) {
                    int pitch;
                    if (ev[2] == 0)
                        pitch = bass;
                    else {
                        pitch = bass + 7;
                        // The fifth gives way to the fourth below when it would exceed 52: bass 47
                        // gives 54, which is too high, so 42 is played.
                        if (pitch > 52)
                            pitch = bass - 5;
                    }
                    j.addNote(base + ev[0], ev[1], SoundType.BASS, pitch, j.jitter(ev[0] == 0 ? 100 : 88));
                }
            }

            // Off-beat accordion stabs; all the chord tones of one stab share a single jittered
            // velocity.
            for (int off = 2; off < 16; off += 4) {
                int vel = j.jitter(58);
                for (int pitch : voicing)
                    j.addNote(base + off, 1, SoundType.ACCORDION, pitch, vel);
            }

            if (offset % 2 == 0) {
                // The lead voice is chosen by ordinal and so depends on SongSection's declaration
                // order: ordinal 2 plays voice 1, ordinal 3 plays voice 2, and every other section
                // plays voice 0.
                int ordinal = section.ordinal();
                int track;
                if (ordinal == 2)
                    track = 1;
                else if (ordinal == 3)
                    track = 2;
                else
                    track = 0;
                // before marks where the notes appended by addArpeggio begin in the list.
                int before = notes.size();
                j.addArpeggio(base, j.leftEdges[track], j.weights[track],
                        j.offsets, new ArpGenerator(3, j),
                        SoundType.ACCORDION, 64, 81, 4, 92, 72);

                // double the new lead notes two scale steps below
                java.util.List<Integer> chord = j.candidatePitches(55, 81, j.offsets);
                // added is fixed before the loop, so the doubled notes appended inside it are not
                // doubled again.
                int added = notes.size();
                for (int i = before; i < added; ++i) {
                    NoteEvent note = (NoteEvent) notes.get(i);
                    // Notes missing from the candidate list, or among its two lowest entries, get
                    // no second voice; the doubling's velocity is 10 lower, with a floor of 1.
                    int position = chord.indexOf(note.pitch);
                    if (position >= 2)
                        j.addNote(note.start, note.length,
                                SoundType.ACCORDION,
                                chord.get(position - 2),
                                Math.max(1, note.velocity - 10));
                }
            }
        }

        // The second Song argument is one more draw made after all bars, so any change to the
        // draws inside the loop changes it as well.
        return new Song(tempo, rng.nextInRange(0, 8), false, j.key, ticks, false, 0, notes);
    }
    public static Song generateRockPattern(long seed)
    {
        RockPatternWriter s = new RockPatternWriter(seed);
        // stepsPerBar carries the last lead pitch: it is passed into addArpeggio, takes that
        // call's return value, and sets where the ordinal-4 run starts; 76 is the opening pitch.
        s.stepsPerBar = 76;
        Rng width = s.rng;

        int tempo = width.nextInRange(150, 172);
        s.key = width.nextInt(12);

        int column = width.nextInt(4);
        s.instrumentSet = rockGrooves[column];
        s.chordSets = new int[3][];
        s.extraParts = new int[3][];
        for (int voice = 0; voice < 3; ++voice) {
            // Voices 0 and 1 take melodyPatterns rows and voice 2 a shortPatterns row; every
            // contour has twelve entries, whatever the length of its pattern.
            s.chordSets[voice] = voice == 2 ? shortPatterns[width.nextInt(3)] : melodyPatterns[width.nextInt(4)];
            ((int[][]) s.extraParts)[voice] = new int[12];
            for (int offset = 0; offset < 12; ++offset)
                ((int[][]) s.extraParts)[voice][offset] = offsetSteps[width.nextInt(11)];
        }

        // bridgeHalfBars is 0 with a 30% chance and otherwise comes from nextInRange(1, 4); that
        // second draw happens only on the 70% branch.
        int bridgeHalfBars = width.chance(70) ? width.nextInRange(1, 4) : 0;
        boolean doubleTempoIntro = width.chance(70);

        Object[] partOrder = {SongSection3.INTRO, SongSection3.OOMPA, SongSection3.DRIVE, SongSection3.OOMPA,
                SongSection3.BREAK, SongSection3.FINAL, SongSection3.END};
        ArrayList partEntries = new ArrayList<>(7);
        Object partEntry;
        for (int i = 0; i < 7; i = MathUtil.addAndAdvance(partEntry, partEntries, partEntry, i, 1))
            partEntry = partOrder[i];
        List partList = Collections.unmodifiableList(partEntries);
        Object[] repeatOrder = {SongSection3.DRIVE, SongSection3.OOMPA};
        ArrayList repeatEntries = new ArrayList<>(2);
        Object repeatEntry;
        for (int i = 0; i < 2; i = MathUtil.addAndAdvance(repeatEntry, repeatEntries, repeatEntry, i, 1))
            repeatEntry = repeatOrder[i];
        SongSection3[] scaleNames = (SongSection3[]) PipelineStage.lengthen(partList, 3, Collections.unmodifiableList(repeatEntries),
                new IntKeyExtractor(s, 9), tempo).toArray(new SongSection3[0]);
        int scaleCount = 0;
        for (SongSection3 part : scaleNames)
            scaleCount += RockPatternWriter.durationSteps(part);

        s.sectionParts = new SongSection3[scaleCount];
        s.barSteps = new int[scaleCount];
        // parallel receives one value per bar, derived from tempo, and goes to the Song as an
        // array.
        int[] parallel = new int[scaleCount];
        int layer = 0;
        for (SongSection3 part : scaleNames) {
            for (int i = 0; i < RockPatternWriter.durationSteps(part); ++i) {
                ((SongSection3[]) s.sectionParts)[layer] = part;
                s.barSteps[layer] = i;
                int span;
                // Cases go by ordinal and so follow SongSection3's declaration order. Ordinal 0
                // halves the tempo value when doubleTempoIntro is set. Ordinal 4 adds
                // bridgeHalfBars per bar, so tempo 160 with 3 gives 160, 163, 166 across its bars.
                // Ordinal 5 holds tempo plus its full bar count times bridgeHalfBars.
                switch (part.ordinal()) {
                    case 0:
                        span = doubleTempoIntro ? tempo / 2 : tempo;
                        break;
                    case 4:
                        span = bridgeHalfBars * i + tempo;
                        break;
                    case 5:
                        span = RockPatternWriter.durationSteps(SongSection3.FINAL) * bridgeHalfBars + tempo;
                        break;
                    default:
                        span = tempo;
                }
                parallel[layer] = span;
                ++layer;
            }
        }

        for (int piece = 0; piece < scaleCount; ++piece) {
            SongSection3 part = ((SongSection3[]) s.sectionParts)[piece];
            int i = s.barSteps[piece];
            int base = piece * 16;
            boolean last = i == RockPatternWriter.durationSteps(part) - 1;

            // The chord depends on the step position and is voiced around the centre; bottom is
            // its root, from noteToNumber with 40.
            ScaleKey at = s.instrumentAt(base);
            int[] voicing = voiceChord(at, s.key, null);
            int bottom = PipelineStage.noteToNumber(s.key + at.root, 40);

            switch (part.ordinal()) {
                case 0:
                    for (int pitch : voicing)
                        s.addNote(base, 16, SoundType.ACCORDION, pitch, s.jitter(70));
                    // On even bars the third voice plays over the held chord within 67 to 88, and
                    // its returned pitch is kept for the next lead.
                    if (i % 2 == 0) {
                        s.stepsPerBar = s.addArpeggio(base, s.chordSets[2],
                                ((int[][]) s.extraParts)[2], scaleSteps7, new ArpGenerator(5, s),
                                SoundType.VIOLIN, 67, 88,
                                12, 80, s.stepsPerBar);
                    }
                    break;

                case 1: {
                    if (i == 0)
                        s.addNote(base, 16, SoundType.CRASH, 0, s.jitter(95));
                    // The bass drops an octave only when the lower note stays at or above 28.
                    int lowNote = bottom - 12;
                    if (lowNote >= 28)
                        bottom = lowNote;
                    // Per beat: the bass root on steps 0 and 8 and the fifth on 4 and 12, with the
                    // kick louder on the root beats; two steps later come an accordion chord and a
                    // crack.
                    for (int off = 0; off < 16; off += 4) {
                        int fx = base + off;
                        int half = off % 8;
                        int bassNote = half == 0 ? bottom : bottom + 7;
                        s.addNote(fx, 3, SoundType.ROCK_BASS, bassNote, s.jitter(100));
                        s.addNote(fx, 2, SoundType.PUNCH_KICK, 0, s.jitter(half == 0 ? 105 : 85));
                        fx += 2;
                        s.writeAccordion(fx, 78, voicing);
                        s.addNote(fx, 1, SoundType.CRACK, 0, s.jitter(70));
                    }
                    if (i % 2 == 0) {
                        // Even bars alternate voices: bars 0 and 4 use voice 0, bar 2 uses voice
                        // 1.
                        int track = i / 2 % 2;
                        s.stepsPerBar = s.addArpeggio(base,
                                s.chordSets[track], ((int[][]) s.extraParts)[track], scaleSteps7, new ArpGenerator(5, s),
                                SoundType.VIOLIN, 67, 88,
                                4, 84, s.stepsPerBar);
                    }
                    // The last bar adds cracks on steps 12 to 15 with velocities 94, 96, 98 and
                    // 100.
                    if (last)
                        for (int off = 12; off < 16; ++off)
                            s.addNote(base + off, 1, SoundType.CRACK, 0, off * 2 + 70);
                    break;
                }

                case 2:
                    if (i == 0)
                        s.addNote(base, 16, SoundType.CRASH, 0, s.jitter(105));
                    s.writeRockBar(base, bottom);
                    for (int off = 2; off < 16; off += 4)
                        s.writeAccordion(base + off, 72, voicing);
                    if (i % 2 == 0) {
                        SoundType lead = SoundType.VIOLIN;
                        // The first two lead phrases, in bars 0 and 2, go to the accordion within
                        // 62 to 81; later ones go to the violin within 67 to 88.
                        if (i < 4)
                            lead = SoundType.ACCORDION;
                        int half = i / 2;
                        // Pattern and contour come from different voices, half % 2 and (half + 1)
                        // % 2, so each lead pairs one voice's rhythm with the other voice's
                        // contour.
                        int[] pattern = s.chordSets[half % 2];
                        int[] contour = ((int[][]) s.extraParts)[(half + 1) % 2];
                        ArpGenerator generator = new ArpGenerator(5, s);
                        int low = lead == SoundType.ACCORDION ? 62 : 67;
                        int high = lead == SoundType.ACCORDION ? 81 : 88;
                        s.stepsPerBar = s.addArpeggio(base, pattern, contour, scaleSteps7, generator,
                                lead, low, high, 4, 88, s.stepsPerBar);
                    }
                    if (last)
                        for (int off = 12; off < 16; ++off)
                            s.addNote(base + off, 1, SoundType.CRACK, 0, off * 2 + 70);
                    break;

                case 3:
                    for (int off = 2; off < 16; off += 4)
                        s.writeAccordion(base + off, 80, voicing);
                    s.addNote(base, 2, SoundType.PUNCH_KICK, 0, s.jitter(100));
                    // The last bar adds cracks on every step from 8 to 15, rising from 84 to 105.
                    if (last)
                        for (int off = 8; off < 16; ++off)
                            s.addNote(base + off, 1, SoundType.CRACK, 0, off * 3 + 60);
                    break;

                case 4: {
                    if (i % 4 == 0)
                        s.addNote(base, 16, SoundType.CRASH, 0, s.jitter(105));
                    s.writeRockBar(base, bottom);
                    for (int off = 2; off < 16; off += 4)
                        s.writeAccordion(base + off, 76, voicing);
                    // stepwise violin run starting next to the previous lead pitch
                    ArrayList runPitches = s.candidatePitches(67, 91, scaleSteps7);
                    // runIndex ends at the candidate closest to the previous lead pitch, taking
                    // the lower one on a tie.
                    int runIndex = 0;
                    for (int k = 0; k < runPitches.size(); ++k) {
                        if (Math.abs(((Integer) runPitches.get(k)).intValue() - s.stepsPerBar)
                                < Math.abs(((Integer) runPitches.get(runIndex)).intValue() - s.stepsPerBar))
                            runIndex = k;
                    }
                    // Direction is upward in even bars and downward in odd ones; at steps 0 and 8
                    // a 30% draw can reverse it.
                    int direction = i % 2 == 0 ? 1 : -1;
                    for (int note = 0; note < 16; ++note) {
                        if (note % 8 == 0 && width.chance(30))
                            direction = -direction;
                        runIndex += direction;
                        // At either end the direction flips and the index reflects by two: running
                        // up past the last of 10 pitches gives index 8, and running below 0 gives
                        // 1. This needs at least two candidate pitches.
                        if (runIndex < 0 || runIndex >= runPitches.size()) {
                            direction = -direction;
                            runIndex = direction * 2 + runIndex;
                        }
                        int pitch = (Integer) runPitches.get(runIndex);
                        int beat = note % 4;
                        // Each beat snaps to the nearest chord tone within 67 to 91, keeping the
                        // run on the harmony at its accents.
                        if (beat == 0)
                            pitch = nearestChordTone(at, s.key, pitch, 67, 91);
                        s.addNote(base + note, 1, SoundType.VIOLIN, pitch, s.jitter(beat == 0 ? 92 : 78));
                        // Storing each pitch lets the next bar's lead start beside the last note
                        // of this run.
                        s.stepsPerBar = pitch;
                    }
                    break;
                }

                default:
                    if (i == 0) {
                        // The ending always resolves to a minor chord on the key, whatever the
                        // grooves row.
                        ScaleKey home = new ScaleKey(minorChordTones, 0);
                        int[] homeVoicing = voiceChord(home, s.key, null);
                        for (int pitch : homeVoicing)
                            s.addNote(base, 32, SoundType.ACCORDION, pitch, 100);
                        // A power chord on the root, the bass an octave below, and the violin on
                        // the tone nearest 79 within 72 to 88; chord and bass last 32 steps, which
                        // is two bars.
                        int root = PipelineStage.noteToNumber(s.key, 40);
                        s.addNote(base, 32, SoundType.POWER_CHORD, root, 112);
                        s.addNote(base, 32, SoundType.ROCK_BASS, root - 12, 105);
                        s.addNote(base, 24, SoundType.VIOLIN,
                                nearestChordTone(home, s.key, 79, 72, 88),
                                100);
                        s.addNote(base, 16, SoundType.CRASH, 0, 115);
                        s.addNote(base, 2, SoundType.PUNCH_KICK, 0, 115);
                        s.addNote(base, 2, SoundType.CRACK, 0, 110);
                    }
                    break;
            }
        }

        return new Song(tempo, 0, false, s.key, scaleCount, false, 0, (ArrayList) s.notes, parallel, false);
    }
    public static Song generateHardRockPattern(long seed)
    {
        GrooveBuilder j = new GrooveBuilder(seed);
        Rng rng = j.rng;

        int tempo = rng.nextInRange(168, 198);
        j.key = rng.nextInt(12);
        // halfTime selects majorKeyProgressions and the five-note set {0, 3, 5, 7, 10}; otherwise
        // minorKeyProgressions and {0, 2, 4, 7, 9} are used.
        j.halfTime = rng.chance(30);
        int[][] choice = j.halfTime ? majorKeyProgressions : minorKeyProgressions;
        int book = rng.nextInt(choice.length);
        j.pitchSet = choice[book];
        // The scaleNotes row is offset from pitchSet's row by the draw, modulo the table size, so
        // as long as the draw stays within 1 to length - 1 the two rows differ.
        j.scaleNotes = choice[(rng.nextInRange(1, choice.length - 1) + book) % choice.length];
        j.fill = rng.chance(30);

        j.chordNotes = j.halfTime
                ? new int[]{0, 3, 5, 7, 10}
                : new int[]{0, 2, 4, 7, 9};
        j.hitPattern = new int[4][];
        j.velocityPattern = new int[4][];
        // Four riff voices, each a riffIntervals row with its own riffOffsets values, one per
        // entry.
        for (int voice = 0; voice < 4; ++voice) {
            j.hitPattern[voice] = riffIntervals[rng.nextInt(5)];
            j.velocityPattern[voice] = new int[j.hitPattern[voice].length];
            for (int k = 0; k < j.velocityPattern[voice].length; ++k)
                j.velocityPattern[voice][k] = riffOffsets[rng.nextInt(9)];
        }

        Object[] partOrder = {
                TrackPart.INTRO,
                TrackPart.VERSE, TrackPart.CHORUS,
                TrackPart.VERSE, TrackPart.CHORUS,
                TrackPart.BRIDGE,
                TrackPart.CHORUS, TrackPart.CHORUS,
                TrackPart.END};
        ArrayList partEntries = new ArrayList<>(9);
        Object partEntry;
        for (int i = 0; i < 9; i = MathUtil.addAndAdvance(partEntry, partEntries, partEntry, i, 1))
            partEntry = partOrder[i];
        List partList = Collections.unmodifiableList(partEntries);
        Object[] repeatOrder = {TrackPart.VERSE, TrackPart.CHORUS};
        ArrayList repeatEntries = new ArrayList<>(2);
        Object repeatEntry;
        for (int i = 0; i < 2; i = MathUtil.addAndAdvance(repeatEntry, repeatEntries, repeatEntry, i, 1))
            repeatEntry = repeatOrder[i];
        TrackPart[] scaleNames = (TrackPart[]) PipelineStage.lengthen(partList, 4, Collections.unmodifiableList(repeatEntries),
                new IntKeyExtractor(j, 11), tempo).toArray(new TrackPart[0]);
        int totalSteps = 0;
        for (TrackPart part : scaleNames)
            totalSteps += GrooveBuilder.stepCount(part);

        j.stepKinds = new TrackPart[totalSteps];
        j.noteIndices = new int[totalSteps];
        int clock = 0;
        for (TrackPart part : scaleNames)
            for (int i = 0; i < GrooveBuilder.stepCount(part); ++i) {
                j.stepKinds[clock] = part;
                j.noteIndices[clock] = i;
                ++clock;
            }

        for (int index = 0; index < totalSteps; ++index) {
            TrackPart part = j.stepKinds[index];
            int i = j.noteIndices[index];
            boolean last = i == GrooveBuilder.stepCount(part) - 1;
            int base = index * 16;
            // pitchAt gives the bar's root offset; bandAt is that root from noteToNumber with 40,
            // shared by guitar and bass.
            int root = j.pitchAt(index);
            int bandAt = PipelineStage.noteToNumber(j.key + root, 40);

            // Cases follow TrackPart ordinals and therefore depend on its declaration order.
            switch (part.ordinal()) {
                // Eighth-note power chords run through every intro bar; bar 1 adds quarter hats,
                // and from bar 2, which opens with a crash, full drums and bass join.
                case 0:
                    j.addEighthNotes(base, SoundType.POWER_CHORD, bandAt, 104);
                    if (i == 2)
                        j.addNote(base, 16, SoundType.CRASH, 0, j.jitter(105));
                    if (i >= 2) {
                        j.addDrumBar(base, false, last);
                        j.addRockBass(base, bandAt);
                    } else if (i == 1) {
                        for (int off = 0; off < 16; off += 4)
                            j.addNote(base + off, 1, SoundType.HAT, 0, 90);
                    }
                    break;

                case 1:
                    // Palm-muted eighths play until the section's last bar, which opens up to full
                    // power chords; fill reaches the drum bar only in this case.
                    if (last)
                        j.addEighthNotes(base, SoundType.POWER_CHORD, bandAt, 100);
                    else
                        j.addEighthNotes(base, SoundType.PALM_MUTE, bandAt, 96);
                    j.addDrumBar(base, j.fill, last);
                    j.addRockBass(base, bandAt);
                    if (i % 2 == 0) {
                        // Even bars alternate voices 2 and 3 within 57 to 74.
                        int track = i / 2 % 2 + 2;
                        j.addArpeggio(base,
                                j.hitPattern[track], j.velocityPattern[track], j.chordNotes, new ArpGenerator(8, j),
                                SoundType.LEAD_GUITAR, 57, 74, 4, 78,
                                64);
                    }
                    break;

                case 2:
                    if (i % 4 == 0)
                        j.addNote(base, 16, SoundType.CRASH, 0, j.jitter(100));
                    j.addEighthNotes(base, SoundType.POWER_CHORD, bandAt, 108);
                    j.addDrumBar(base, false, last);
                    j.addRockBass(base, bandAt);
                    if (i % 2 == 0) {
                        // Only bars where i / 2 % 4 == 2, such as 4, 12 and 20, use voice 1; bars
                        // 0, 2, 6 and 8 use voice 0.
                        int track = i / 2 % 4 == 2 ? 1 : 0;
                        j.addArpeggio(base,
                                j.hitPattern[track], j.velocityPattern[track], j.chordNotes, new ArpGenerator(8, j),
                                SoundType.LEAD_GUITAR, 62, 81, 4, 92,
                                71);
                    }
                    break;

                case 3: {
                    // The power chord is written before bandAt drops an octave, so only the bass
                    // moves down.
                    j.addNote(base, 16, SoundType.POWER_CHORD, bandAt, j.jitter(100));
                    int lowNote = bandAt - 12;
                    if (lowNote >= 28)
                        bandAt = lowNote;
                    j.addNote(base, 16, SoundType.ROCK_BASS, bandAt, j.jitter(96));
                    j.addNote(base, 2, SoundType.PUNCH_KICK, 0, j.jitter(110));
                    // The last two bars roll, first in eighths and then in sixteenths, with
                    // velocity rising linearly across the whole section. With 4 bars, bar 2 step 0
                    // gives 32 * 50 / 64 + 50 = 75, and bar 3 step 15 gives 99.
                    if (i >= GrooveBuilder.stepCount(part) - 2) {
                        for (int off = 0; off < 16; off += i == GrooveBuilder.stepCount(part) - 1 ? 1 : 2)
                            j.addNote(base + off, 1, SoundType.CRACK, 0,
                                    (i * 16 + off) * 50 / (GrooveBuilder.stepCount(part) * 16) + 50);
                    } else {
                        // Earlier bars keep a backbeat crack on step 8 and a ride on each beat.
                        j.addNote(base + 8, 2, SoundType.CRACK, 0, j.jitter(105));
                        for (int off = 0; off < 16; off += 4)
                            j.addNote(base + off, 4, SoundType.RIDE, 0, j.jitter(70));
                    }
                    break;
                }

                default:
                    if (i == 0) {
                        j.addNote(base, 32, SoundType.POWER_CHORD, PipelineStage.noteToNumber(j.key, 40), 115);
                        // The bass sits an octave below the root when that stays at or above 28,
                        // and at the root otherwise.
                        j.addNote(base, 32, SoundType.ROCK_BASS,
                                PipelineStage.noteToNumber(j.key, 40) - 12 >= 28
                                        ? PipelineStage.noteToNumber(j.key, 40) - 12
                                        : PipelineStage.noteToNumber(j.key, 40), 105);
                        j.addNote(base, 16, SoundType.CRASH, 0, 115);
                        j.addNote(base, 2, SoundType.PUNCH_KICK, 0, 115);
                        j.addNote(base, 2, SoundType.CRACK, 0, 110);
                    }
                    break;
            }
        }

        return new Song(tempo, 0, false, j.key, totalSteps, false, 0, (ArrayList) j.notes);
    }
    public static Song generateSynthPattern(long seed)
    {
        SongBuilder3 j = new SongBuilder3(seed);
        Rng rng = j.rng;

        int tempo = rng.nextInRange(88, 98);
        j.key = rng.nextInt(12);

        int set = rng.nextInt(4);
        // The synth grooves come from latinGrooves; the first chord of the chosen row decides the
        // scale.
        j.tracks = latinGrooves[set];
        // Identity test: it holds only for rows 0 to 2, whose first ScaleKey holds rootTriad
        // itself; those rows get natural minor and row 3 gets major.
        j.chordScale = j.tracks[0].pitches == rootTriad
                ? new int[]{0, 2, 3, 5, 7, 8, 10}
                : new int[]{0, 2, 4, 5, 7, 9, 11};
        j.arpPattern = accentSteps[rng.nextInt(3)];
        // One comping sound per song; it is later compared with SYNTH_PLUCK to pick the stab
        // pattern and the octave.
        j.sectionPlan = new SoundType[]{SoundType.GUITAR, SoundType.KEYS, SoundType.SYNTH_PLUCK}[rng.nextInt(3)];

        j.bassPattern = synthIntervals[rng.nextInt(3)];
        // melodyPattern holds one synthOffsets value for each bassPattern entry.
        j.melodyPattern = new int[j.bassPattern.length];
        for (int k = 0; k < j.melodyPattern.length; ++k)
            j.melodyPattern[k] = synthOffsets[rng.nextInt(9)];

        // doubleHat gives verses and choruses sixteenth-note hats instead of eighths.
        boolean doubleHat = rng.chance(50);

        Object[] partOrder = {
                SongPart.INTRO,
                SongPart.VERSE, SongPart.CHORUS,
                SongPart.BREAK,
                SongPart.VERSE, SongPart.CHORUS,
                SongPart.OUTRO};
        ArrayList partEntries = new ArrayList<>(7);
        Object partEntry;
        for (int i = 0; i < 7; i = MathUtil.addAndAdvance(partEntry, partEntries, partEntry, i, 1))
            partEntry = partOrder[i];
        List partList = Collections.unmodifiableList(partEntries);
        Object[] repeatOrder = {SongPart.VERSE, SongPart.CHORUS};
        ArrayList repeatEntries = new ArrayList<>(2);
        Object repeatEntry;
        for (int i = 0; i < 2; i = MathUtil.addAndAdvance(repeatEntry, repeatEntries, repeatEntry, i, 1))
            repeatEntry = repeatOrder[i];
        SongPart[] scaleNames = (SongPart[]) PipelineStage.lengthen(partList, 1, Collections.unmodifiableList(repeatEntries),
                new IntKeyExtractor(j, 13), tempo).toArray(new SongPart[0]);
        int total = 0;
        for (SongPart section : scaleNames)
            total += SongBuilder3.sectionLength(section);

        j.sectionTypes = new SongPart[total];
        j.rhythmSteps = new int[total];
        int index = 0;
        for (SongPart section : scaleNames)
            for (int i = 0; i < SongBuilder3.sectionLength(section); ++i) {
                ((SongPart[]) j.sectionTypes)[index] = section;
                j.rhythmSteps[index] = i;
                ++index;
            }

        for (int step = 0; step < total; ++step) {
            SongPart[] sectionTypes = (SongPart[]) j.sectionTypes;
            SongPart kind = sectionTypes[step];
            int i = j.rhythmSteps[step];
            int base = step * 16;
            // base / 16 equals step, so the chord is tracks[i % tracks.length], with i the bar's
            // index within its section: bar 5 of a section over four chords takes tracks[1].
            ScaleKey tab = j.tracks[j.rhythmSteps[Math.min(sectionTypes.length - 1, base / 16)] % j.tracks.length];
            int[] voicing = voiceChord(tab, j.key, null);

            // the bar before a chorus leaves its last beat open
            boolean pickup = step + 1 < total && ((SongPart[]) j.sectionTypes)[step + 1] == SongPart.CHORUS
                    && kind != SongPart.CHORUS;
            // OUTRO fades by 18 points per bar: bars 0, 1 and 2 scale velocities to 100%, 82% and
            // 64%.
            int level = kind == SongPart.OUTRO ? 100 - i * 18 : 100;

            // SYNTH_PLUCK plays six stabs an octave up and other sounds four at pitch; a pickup
            // bar drops the stabs from step 12 on.
            int[] chordOffsets = (SoundType) j.sectionPlan == SoundType.SYNTH_PLUCK
                    ? new int[]{0, 3, 6, 8, 11, 14}
                    : new int[]{0, 6, 8, 14};
            for (int offset : chordOffsets) {
                if (pickup && offset >= 12)
                    continue;
                // The scaling is integer arithmetic: jitter 76 at level 64 gives 48.
                int vel = j.jitter(offset % 8 == 0 ? 76 : 66) * level / 100;
                int octave = (SoundType) j.sectionPlan == SoundType.SYNTH_PLUCK ? 12 : 0;
                for (int pitch : voicing)
                    j.addNote(base + offset, 2, (SoundType) j.sectionPlan, pitch + octave, vel);
            }

            if (kind == SongPart.VERSE || kind == SongPart.CHORUS) {
                boolean heavyDrums = kind == SongPart.CHORUS;
                // A four-on-the-floor kick that loses its fourth beat in a pickup bar.
                for (int off = 0; off < 16; off += 4)
                    if (!pickup || off < 12)
                        j.addNote(base + off, 2, SoundType.PUNCH_KICK, 0,
                                j.jitter(108));

                for (int hit = 0; hit < 4; ++hit) {
                    int offset = hatPositions[hit];
                    if (pickup && offset >= 12)
                        continue;
                    // Steps 6 and 14 crack at 100, and steps 3 and 11 at 86.
                    int vel = j.jitter(offset != 6 && offset != 14 ? 86 : 100);
                    j.addNote(base + offset, 1, SoundType.CRACK, 0, vel);
                    if (heavyDrums && (offset == 6 || offset == 14)) {
                        int vel2 = j.jitter(92);
                        j.addNote(base + offset, 1, SoundType.CLAP, 0, vel2);
                    }
                }
                int hatEnd = pickup ? 12 : 16;
                // With doubleHat the odd steps also play, at 34 against 52 on even steps; a pickup
                // stops the hats at step 12.
                for (int off = 0; off < hatEnd; off += doubleHat ? 1 : 2) {
                    int vel = j.jitter(off % 2 == 0 ? 52 : 34);
                    j.addNote(base + off, 1, SoundType.HAT, 0, vel);
                }
                j.add808Line(base, tab, pickup);
            }

            // BREAK keeps only the 808 line under the comping.
            if (kind == SongPart.BREAK)
                j.add808Line(base, tab, pickup);

            if (kind == SongPart.CHORUS && i == 0)
                j.addNote(base, 16, SoundType.CRASH, 0,
                        j.jitter(90));

            // Leads play on the even bars of choruses and outros.
            if ((kind == SongPart.CHORUS || kind == SongPart.OUTRO) && i % 2 == 0)
                j.addArpeggio(base, j.bassPattern, j.melodyPattern, j.chordScale,
                        new ArpGenerator(10, j), SoundType.SYNTH_LEAD, 64,
                        84, 3, 92, 72);
        }

        return new Song(tempo, 0, false, j.key, total, false, 2, (ArrayList) j.notes);
    }
    public static void applyFade(float[] clip)
    {
        // Ramps at most 441 samples at each end, and never more than half the clip, so the two
        // ramps do not overlap; a 100-sample clip ramps 50 samples at each end.
        int length = Math.min(clip.length / 2, 441);
        for (int frame = 0; frame < length; ++frame) {
            int highlight = clip.length - 1 - frame;
            // Gain runs from 0 at the outermost sample up to (length - 1) / length beside the
            // untouched middle, and mirrored samples get the same gain.
            float phase = (float) frame / length;
            clip[frame] *= phase;
            clip[highlight] *= phase;
        }
    }
    public static int nearestChordTone(ScaleKey at, int key, int from, int first, int last)
    {
        // Scans first..last upward and keeps the closest pitch whose class matches some chord tone
        // over key + root; the strict < keeps the lower of two equally close pitches. With key 0,
        // root 0 and {0, 4, 7}, from 66 gives 67 and from 62 gives 60. If no pitch matches, from
        // is returned unchanged.
        int bestDistance = Integer.MAX_VALUE;
        int bestHit = from;
        for (int pitch = first; pitch <= last; ++pitch) {
            for (int chordPitch : at.pitches) {
                // floorMod keeps the test correct when the sum is negative, as when a low pitch is
                // reduced by a large key.
                if (Math.floorMod(pitch - key - at.root - chordPitch, 12) != 0)
                    continue;
                int distance = pitch - from;
                if (Math.abs(distance) < bestDistance) {
                    bestDistance = Math.abs(distance);
                    bestHit = pitch;
                }
            }
        }
        return bestHit;
    }
    public static void mixInWindow(float[] src, int srcCenter, int halfWindow, float[] dst, int dstCenter, float volume)
    {
        // A volume of zero or less adds nothing.
        if (volume <= 0)
            return;
        // Covers 2 * halfWindow frames, centre included and the last frame excluded; halfWindow 0
        // runs no iteration, so the division below never sees zero.
        for (int frame = -halfWindow; frame < halfWindow; ++frame) {
            int sourceFrame = srcCenter + frame;
            int destFrame = dstCenter + frame;
            // Frames outside either buffer are skipped one at a time, so a partial overlap still
            // mixes.
            if (sourceFrame < 0 || sourceFrame >= src.length || destFrame < 0 || destFrame >= dst.length)
                continue;
            double phase = frame * Math.PI / halfWindow;
            // Hann weight: 1 at the centre, 0.5 at half the window, and 0 at -halfWindow.
            double window = 0.5 + 0.5 * Math.cos(phase);
            dst[destFrame] += (float) (src[sourceFrame] * window * volume);
        }
    }
    public static float[] resample(int fromRate, int toRate, float[] samples)
    {
        float[] result;
        // Equal rates return a copy, which is still trimmed below.
        if (fromRate == toRate)
            result = samples.clone();
        else {
            // Long arithmetic keeps length * toRate from overflowing: 1000 samples taken from
            // 44100 to 22050 give 500.
            int outputLength = (int) ((long) samples.length * toRate / fromRate);
            result = new float[outputLength];
            double step = (double) fromRate / toRate;
            for (int i = 0; i < outputLength; ++i) {
                double sourceIndex = i * step;
                int baseIndex = (int) sourceIndex;
                double fraction = sourceIndex - baseIndex;
                // Four neighbours, clamped at the buffer ends, feed a Catmull-Rom cubic, which
                // passes through the source samples at integer positions and bends smoothly
                // between them.
                float left = samples[Math.max(0, baseIndex - 1)];
                float at = samples[Math.min(samples.length - 1, baseIndex)];
                float right = samples[Math.min(samples.length - 1, baseIndex + 1)];
                float rightEdge = samples[Math.min(samples.length - 1, baseIndex + 2)];
                result[i] = (float) (at
                                     + 0.5 * fraction * (right - left
                                                                 + fraction * (2 * left - 5 * at + 4 * right - rightEdge
                                                                                       + fraction * (3 * (at - right) + rightEdge - left))));
            }
        }

        // trim leading and trailing near-silence, keeping a little padding
        int windowSize = Math.max(1, toRate / 200);
        // A running mean of absolute values over the trailing windowSize samples (toRate / 200,
        // which is 110 at 22050) locates the audible span.
        double[] runningEnergy = new double[result.length];
        double runningSum = 0;
        double maxEnergy = 0;
        for (int frame = 0; frame < result.length; ++frame) {
            runningSum += Math.abs(result[frame]);
            if (frame >= windowSize)
                runningSum -= Math.abs(result[frame - windowSize]);
            runningEnergy[frame] = runningSum / windowSize;
            maxEnergy = Math.max(maxEnergy, runningEnergy[frame]);
        }
        int first = 0;
        int last = result.length;
        // first and last bound the samples whose trailing mean reaches 2% of the peak; an all-zero
        // signal has peak 0, no mean lies below 0, and nothing is trimmed.
        while (first < result.length && runningEnergy[first] < maxEnergy * 0.02)
            ++first;
        while (last > first && runningEnergy[last - 1] < maxEnergy * 0.02)
            --last;
        // Padding of two windows before the first loud sample and four windows after the last,
        // clamped to the buffer, with end never before start.
        int start = Math.max(0, first - windowSize * 2);
        int end = Math.max(start, Math.min(result.length, windowSize * 4 + last));
        return Arrays.copyOfRange(result, start, end);
    }
    public static double stepLength(int tempo, int sampleRate)
    {
        // Computes tempo * 240 / sampleRate in double: tempo 120 at 44100 gives 28800 / 44100,
        // about 0.653.
        return tempo * 16 * 15.0 / sampleRate;
    }
    public static int[] voiceChord(ScaleKey at, int key, int[] previous)
    {
        // Tone selection: chords of four or more tones lose their 0, sets still above four lose 7,
        // and any excess is cut from the top. Example: {0, 3, 7, 10, 14, 17} becomes {3, 7, 10,
        // 14, 17} and then {3, 10, 14, 17}; a triad keeps all three tones.
        ArrayList<Integer> scale = new ArrayList<>();
        for (int chordPitch : at.pitches)
            if (chordPitch != 0 || at.pitches.length < 4)
                scale.add(chordPitch);
        if (scale.size() > 4)
            scale.remove(Integer.valueOf(7));
        while (scale.size() > 4)
            scale.remove(scale.size() - 1);

        int[] bestChord = null;
        int bestDistance = Integer.MAX_VALUE;
        // Every rotation is tried: the bottom tone is placed once within 50 to 61 at its pitch
        // class, and each following tone is stacked at the next higher pitch of its own class.
        for (int offset = 0; offset < scale.size(); ++offset)
            for (int pitch = 50; pitch <= 61; ++pitch) {
                int cycle = Math.floorMod(scale.get(offset) + (key + at.root), 12);
                if (Math.floorMod(pitch, 12) != cycle)
                    continue;
                int[] chord = new int[scale.size()];
                chord[0] = pitch;
                for (int voice = 1; voice < chord.length; ++voice) {
                    int instanceIndex = (offset + voice) % scale.size();
                    int instanceCycle = Math.floorMod(scale.get(instanceIndex) + (key + at.root), 12);
                    int next = chord[voice - 1] + 1;
                    while (Math.floorMod(next, 12) != instanceCycle)
                        ++next;
                    chord[voice] = next;
                }
                int topPitch = chord[chord.length - 1];
                // Voicings whose top note exceeds 76 are rejected; if every voicing is rejected,
                // null is returned.
                if (topPitch > 76)
                    continue;
                int spacing;
                if (previous == null) {
                    // Without a previous chord, the voicing whose lowest and highest notes average
                    // nearest 62 wins: key 0, root 0 and {0, 4, 7} give 60-64-67 (score 3) over
                    // 55-60-64 (5) and 52-55-60 (12).
                    spacing = Math.abs(chord[0] + topPitch - 124);
                } else {
                    // With a previous chord, voices are compared position by position, with any
                    // extra voices measured against its top voice, and the semitone distances are
                    // summed.
                    spacing = 0;
                    for (int voice = 0; voice < chord.length; ++voice)
                        spacing += Math.abs(chord[voice]
                                                    - previous[Math.min(voice, previous.length - 1)]);
                }
                // The strict < keeps the first candidate found on a tie, in rotation order and
                // then by lower bottom pitch.
                if (spacing < bestDistance) {
                    bestDistance = spacing;
                    bestChord = chord;
                }
            }
        return bestChord;
    }
    public static int[][] voiceProgression(SectionKey plan, int key)
    {
        int[][] voicings = new int[plan.chords.length][];
        int[] previous = null;
        // Runs two passes: the second starts from the first pass's last voicing, so the first
        // chord is led from the last one as in a loop, and the array keeps the second pass.
        for (int pass = 0; pass < 2; ++pass)
            for (int i = 0; i < plan.chords.length; ++i) {
                previous = voiceChord(plan.chords[i], key, previous);
                voicings[i] = previous;
            }
        return voicings;
    }

    /**
     * The surf rock generator, built like the hard rock one on {@link GrooveBuilder}: a driving
     * beat, clean guitar chords on the eighths, a bass walking root, fifth and octave, and a
     * tremolo-picked lead whose every note is picked again on each sixteenth. Minor songs take
     * the lead from the harmonic minor scale; the bridge ends in a drum break.
     */
    public static Song generateSurfPattern(long seed)
    {
        GrooveBuilder j = new GrooveBuilder(seed);
        Rng rng = j.rng;
        int tempo = rng.nextInRange(152, 176);
        j.key = rng.nextInt(12);
        // As in the hard rock song, halfTime marks the minor key.
        j.halfTime = rng.chance(50);
        int[][] choice = j.halfTime ? majorKeyProgressions : minorKeyProgressions;
        int book = rng.nextInt(choice.length);
        j.pitchSet = choice[book];
        j.scaleNotes = choice[(rng.nextInRange(1, choice.length - 1) + book) % choice.length];
        j.fill = rng.chance(50);
        // chordNotes is the lead scale: scaleSteps7 when halfTime is set, and the major scale
        // otherwise.
        j.chordNotes = j.halfTime ? scaleSteps7 : new int[]{0, 2, 4, 5, 7, 9, 11};
        j.hitPattern = new int[4][];
        j.velocityPattern = new int[4][];
        for (int voice = 0; voice < 4; ++voice) {
            j.hitPattern[voice] = riffIntervals[rng.nextInt(5)];
            j.velocityPattern[voice] = new int[j.hitPattern[voice].length];
            for (int k = 0; k < j.velocityPattern[voice].length; ++k)
                j.velocityPattern[voice][k] = riffOffsets[rng.nextInt(9)];
        }
        // Here immutable List.of lists go straight into lengthen, along with 3 and a key extractor
        // on 11.
        TrackPart[] parts = (TrackPart[]) PipelineStage.lengthen(
                List.of(TrackPart.INTRO, TrackPart.VERSE, TrackPart.CHORUS, TrackPart.VERSE, TrackPart.CHORUS,
                        TrackPart.BRIDGE, TrackPart.CHORUS, TrackPart.END), 3,
                List.of(TrackPart.VERSE, TrackPart.CHORUS), new IntKeyExtractor(j, 11), tempo).toArray(new TrackPart[0]);
        int bars = 0;
        for (TrackPart part : parts)
            bars += GrooveBuilder.stepCount(part);
        j.stepKinds = new TrackPart[bars];
        j.noteIndices = new int[bars];
        for (int at = 0, p = 0; p < parts.length; ++p)
            for (int i = 0; i < GrooveBuilder.stepCount(parts[p]); ++i, ++at) {
                j.stepKinds[at] = parts[p];
                j.noteIndices[at] = i;
            }

        // One ArpGenerator is reused as a function from step position to chord, both for every bar
        // and for the ending's home chord.
        ArpGenerator chordAt = new ArpGenerator(8, j);
        for (int bar = 0; bar < bars; ++bar) {
            TrackPart part = j.stepKinds[bar];
            int i = j.noteIndices[bar];
            boolean last = i == GrooveBuilder.stepCount(part) - 1;
            int base = bar * 16;
            ScaleKey at = chordAt.apply(base);
            int[] voicing = voiceChord(at, j.key, null);
            // The bass root comes from noteToNumber with 28, below the 40 that the other guitar
            // generators pass.
            int bass = PipelineStage.noteToNumber(j.key + j.pitchAt(bar), 28);
            // && binds tighter than ||, so the band plays in verses, in choruses, and in INTRO
            // bars from index 2.
            boolean band = part == TrackPart.VERSE || part == TrackPart.CHORUS || part == TrackPart.INTRO && i >= 2;
            if (band) {
                for (int off = 0; off < 16; off += 2)
                    for (int pitch : voicing)
                        j.addNote(base + off, 1, SoundType.GUITAR, pitch, j.jitter(off % 4 == 0 ? 74 : 60));
            }
            // Reads as (band && not chorus) || bridge: verses, later intro bars and bridges walk
            // root, fifth, octave, fifth on the beats, while choruses use addRockBass an octave up
            // instead.
            if (band && part != TrackPart.CHORUS || part == TrackPart.BRIDGE) {
                for (int off = 0; off < 16; off += 4)
                    j.addNote(base + off, 3, SoundType.ROCK_BASS, bass + new int[]{0, 7, 12, 7}[off / 4], j.jitter(off == 0 ? 100 : 90));
            }
            switch (part) {
                case INTRO: {
                    // The lead opens alone on one chord tone; the band comes in on bar 2 with a crash.
                    if (i < 2) {
                        // mark is taken just before the single lead note, so tremolo re-picks only
                        // that note: sixteen one-step notes, the first at velocity 80 or 88.
                        int mark = j.notes.size();
                        j.addNote(base, 16, SoundType.LEAD_GUITAR, nearestChordTone(at, j.key, 64, 57, 76), 80 + i * 8);
                        tremolo(j, mark);
                        break;
                    }
                    if (i == 2)
                        j.addNote(base, 16, SoundType.CRASH, 0, j.jitter(105));
                    j.addDrumBar(base, false, last);
                    break;
                }
                case VERSE:
                    // The fill reaches only the verse's last bar, and only when fill is set.
                    j.addDrumBar(base, false, last && j.fill);
                    if (i % 2 == 0)
                        addTremoloLead(j, base, i / 2 % 2, 57, 76, 80);
                    break;
                case CHORUS:
                    if (i % 4 == 0)
                        j.addNote(base, 16, SoundType.CRASH, 0, j.jitter(100));
                    j.addDrumBar(base, true, last);
                    j.addRockBass(base, bass + 12);
                    // Chorus leads alternate voices 2 and 3 within 62 to 81.
                    if (i % 2 == 0)
                        addTremoloLead(j, base, 2 + i / 2 % 2, 62, 81, 92);
                    break;
                case BRIDGE:
                    // Four bars of lead over kick and ride, then a drum break on the snare.
                    for (int off = 0; off < 16; off += 4)
                        j.addNote(base + off, 2, SoundType.PUNCH_KICK, 0, j.jitter(104));
                    // Bars 0 to 3 carry the ride, a short chord and leads on voices 1 and 2; from
                    // bar 4 a snare roll takes over, its velocities raised by 2 per bar index, so
                    // bar 5 adds 10.
                    if (i < 4) {
                        for (int off = 0; off < 16; off += 4)
                            j.addNote(base + off, 4, SoundType.RIDE, 0, j.jitter(70));
                        for (int pitch : voicing)
                            j.addNote(base, 4, SoundType.GUITAR, pitch, j.jitter(80));
                        if (i % 2 == 0)
                            addTremoloLead(j, base, 1 + i / 2, 57, 81, 88);
                    } else {
                        for (int off = 0; off < 16; ++off)
                            j.addNote(base + off, 1, SoundType.CRACK, 0, j.jitter(off % 4 == 0 ? 96 : off % 2 == 0 ? 76 : 60) + i * 2);
                    }
                    break;
                default:
                    // The ending holds the home chord, the lead trembling on the tonic.
                    if (i == 0) {
                        // The home chord is whatever chordAt gives at the ending's step, not a
                        // fixed tonic chord.
                        ScaleKey home = chordAt.apply(base);
                        for (int pitch : voiceChord(home, j.key, null))
                            j.addNote(base, 32, SoundType.GUITAR, pitch, 100);
                        int mark = j.notes.size();
                        j.addNote(base, 24, SoundType.LEAD_GUITAR, nearestChordTone(home, j.key, 64, 57, 76), 96);
                        tremolo(j, mark);
                        j.addNote(base, 32, SoundType.ROCK_BASS, PipelineStage.noteToNumber(j.key, 28), 105);
                        j.addNote(base, 16, SoundType.CRASH, 0, 115);
                        j.addNote(base, 2, SoundType.PUNCH_KICK, 0, 115);
                        j.addNote(base, 2, SoundType.CRACK, 0, 110);
                    }
                    break;
            }
        }
        return new Song(tempo, 0, false, j.key, bars, false, 0, j.notes);
    }

    /** A lead phrase of the surf song over two bars, tremolo-picked. */
    public static void addTremoloLead(GrooveBuilder j, int base, int track, int low, int high, int velocity)
    {
        int mark = j.notes.size();
        // The final argument, in the slot where the rock song passes its last lead pitch, is the
        // middle of the range: 66 for 57 to 76.
        j.addArpeggio(base, j.hitPattern[track], j.velocityPattern[track], j.chordNotes, new ArpGenerator(8, j),
                SoundType.LEAD_GUITAR, low, high, 8, velocity, (low + high) / 2);
        tremolo(j, mark);
    }

    /**
     * Picks every note written since {@code mark} again on each sixteenth it lasts, the repicks
     * softer than the first.
     */
    public static void tremolo(PipelineStage stage, int mark)
    {
        // The tail is copied before it is cleared because subList is a view of notes, and clearing
        // it empties the view; mark must not exceed notes.size().
        List<NoteEvent> held = new ArrayList<>(stage.notes.subList(mark, stage.notes.size()));
        stage.notes.subList(mark, stage.notes.size()).clear();
        // Each note becomes length one-step notes: a 4-step note at step 32 with velocity 80
        // yields 80 at step 32 and jitter(66) at 33, 34 and 35, while a zero-length note
        // disappears.
        for (NoteEvent note : held)
            for (int off = 0; off < note.length; ++off)
                stage.addNote(note.start + off, 1, note.sound, note.pitch, off == 0 ? note.velocity : stage.jitter(note.velocity - 14));
    }
}
