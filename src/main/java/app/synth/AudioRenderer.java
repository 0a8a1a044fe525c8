/*
 * Renders a Song into interleaved 16-bit stereo PCM, in blocks of at most BLOCK_SIZE frames.
 * renderSamples walks song.events in order through noteIndex and turns each unmuted event into a
 * voice via createNoteVoice and createVoice. That voice is a SampleVoice from the sound bank when
 * one matches, otherwise one of the built-in synth voices. Each block mixes the live voices and
 * the added sample buffers, then applies a chorus, a pre-delayed reverb send and a per-sample
 * dynamics and filter chain, with an optional tape-drift delay, before toPcm16. All timing goes
 * through beatToSample and noteStartSample, which read the per-segment beatStarts table built by
 * the constructor. seek rebuilds the running state and replays recent notes silently so rendering
 * can resume at any sample, while addSampleVoice and setMutedTracks replace whole arrays that the
 * render loop reads once per block.
 */
package app.synth;

import app.game.Rng;
import app.session.TagFilter;
import app.util.MathUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public final class AudioRenderer {
    /**
     * Per-genre level trims in decibels, indexed by genre ordinal and used only when no sound bank
     * is given. The constructor turns the value into a linear factor, so -0.8 becomes
     * 10^(-0.8/20), about 0.912.
     */
    public static final float[] TONE_GAIN_DB = new float[] { -0.8F, 1.6F, -1.2F, -1.8F, -1.5F, -1.4F, -1.0F, 1.4F, 0.1F, -1.0F, -1.7F, -1.6F, -1.1F, 0.2F, -2.3F };
    /**
     * Trims used instead when a sound bank is present, so 3.0 dB gives about 1.413. Both tables
     * hold 15 entries, and the constructor only indexes them for ordinals below 15.
     */
    public static final float[] AMP_GAIN_DB = new float[] { 3.0F, 4.4F, 0.5F, -0.7F, 0.7F, 0.6F, 3.5F, 1.4F, 3.6F, 2.3F, 0.7F, 1.2F, 3.6F, 4.1F, 0.6F };
    /**
     * Linear factor from one of the tables above, applied just before the last smoothing and AGC
     * stage. It stays 1.0 when genre is null or its ordinal is 15 or more.
     */
    public final float soundBankGain;
    /**
     * Frames per processing block. Every scratch buffer below has this size, and one pass of
     * renderSamples never handles more frames than this.
     */
    private static final int BLOCK_SIZE = 256;
    /**
     * Look-ahead in seconds for creating note voices: at 44100 Hz a note is created once its start
     * is less than 441 samples past the block end. The largest timing jitter in createNoteVoice is
     * 0.007 s, so a note pulled earlier by jitter already exists when its jittered onset comes up.
     */
    private static final double NOTE_SAMPLE_GAP = 0.01D;
    /**
     * Must stay a power of two, because positions are wrapped with & (DELAY_LINE_LENGTH - 1)
     * rather than by a modulo.
     */
    private static final int DELAY_LINE_LENGTH = 4096;
    private static final int WAVE_TABLE_SIZE = 4096;
    /**
     * With harmonicCap 1 this table holds a single sine cycle, sampled at WAVE_TABLE_SIZE + 1
     * points.
     */
    public static final float[] SAW_TABLE = buildWaveTable(1);
    /**
     * Holds the first seven harmonics with falling weights, scaled so their sum stays within [-1,
     * 1].
     */
    public static final float[] BAND_TABLE = buildWaveTable(7);
    public final Song song;
    public final int sampleRate;
    /**
     * Sample offset at which each 16-step segment starts. Entry k is the total length of segments
     * 0..k-1, and one extra entry marks the end of the last segment.
     */
    public final double[] beatStarts;
    /**
     * End of the last segment plus a fixed three-second tail. renderSamples stops at this sample,
     * and seek clamps to it.
     */
    public final long totalSamples;
    /**
     * Coefficient set by onePoleCoeff from the sample rate, like the six after it. Each feeds one
     * MathUtil.smooth stage in the output chain of renderSamples.
     */
    public final float smoothCoeff;
    public final float attackCoeff;
    public final float releaseCoeff;
    public final float highPassCoeff;
    public final float lowPassCoeff;
    public final float agcRecoverCoeff;
    public final float reverbCoeff;
    /**
     * Set once in the constructor from whether any event matches TagFilter(2).
     */
    public final boolean stereoMode;
    /**
     * Scratch buffers reused every block. Only the first block entries are cleared and written, so
     * the values past that are left over from earlier blocks.
     */
    public final float[] bufferL = new float[BLOCK_SIZE];
    public final float[] bufferR = new float[BLOCK_SIZE];
    public final float[] mixBuffer = new float[BLOCK_SIZE];
    public final float[] reverbOutL = new float[BLOCK_SIZE];
    public final float[] reverbOutR = new float[BLOCK_SIZE];
    /**
     * Voices currently sounding. renderSamples drops a voice as soon as its processSample returns
     * false, and seek clears and refills the list.
     */
    public final ArrayList activeVoices = new ArrayList();
    /**
     * seek replaces the reverb with a new one, so comb and all-pass state restarts from silence.
     */
    public Reverb reverb;
    /**
     * Fixed seed, so the noise added to looping songs is the same on every render. seek restores
     * this seed.
     */
    public Rng random = new Rng(24301L);
    /**
     * Next sample to render. renderSamples advances it by whole blocks, and seek sets it directly.
     */
    public long renderPos;
    /**
     * Index of the next event in song.events not yet turned into a voice. Events must be ordered
     * by start, because both seek and renderSamples stop at the first one that is too late.
     */
    public int noteIndex;
    /**
     * Onset of the last KEYS or GUITAR note, or -1 for none yet. Together with repeatCount it
     * staggers notes that share an onset.
     */
    public long lastNoteStart = -1L;
    public int repeatCount;
    /**
     * Filter and dynamics state carried from sample to sample across blocks. seek sets these back
     * to zero.
     */
    public float smoothedL;
    public float smoothedR;
    public float lowpassL;
    public float lowpassR;
    public float driftState;
    public float transientLevel;
    public float hpStateL;
    public float hpStateR;
    public float lastOutL;
    public float dcStateL;
    public float envelope;
    /**
     * AGC multiplier, where 1 means no reduction. It drops at once on a peak and recovers through
     * agcRecoverCoeff.
     */
    public float agcGain = 1.0F;
    public float outputL;
    public float outputR;
    /**
     * Delay ring for the humanized tape drift. At 44100 Hz the largest read delay is about 507
     * samples, well inside 2048.
     */
    public final float[] ringL = new float[2048];
    public final float[] ringR = new float[2048];
    public int ringPos;
    /**
     * One flag per event index, or null when nothing is muted. setMutedTracks replaces the array
     * whole, and readers copy the reference into a local once.
     */
    public volatile boolean[] mutedTracks;
    /**
     * Added sample buffers, kept sorted by seed, which holds each buffer's start sample. The array
     * is replaced whole under sampleLock, and renderSamples reads it without the lock.
     */
    public volatile SampleKey[] sampleVoices = new SampleKey[0];
    /**
     * Held by addSampleVoice for its copy-and-insert, so two concurrent inserts cannot drop one
     * another.
     */
    public final Object sampleLock = new Object();
    /**
     * These write counters only grow. Each use masks them with DELAY_LINE_LENGTH - 1, which still
     * yields 0..4095 after int overflow turns them negative.
     */
    public int waveWritePos;
    public int delayWritePos;
    /**
     * Per-frame sum of half of each voice's left+right output, weighted by that voice's envelope
     * field. It is what the chorus ring receives.
     */
    public final float[] energyBuffer = new float[BLOCK_SIZE];
    /**
     * Both rings must stay DELAY_LINE_LENGTH long to match the mask used when writing and in delayRead.
     */
    public final float[] waveRing = new float[DELAY_LINE_LENGTH];
    /**
     * Delays mixBuffer by delayTaps samples before the reverb.
     */
    public final float[] delayRing = new float[DELAY_LINE_LENGTH];
    /**
     * Level-match gain per sound, plus drum number, for sample voices. The probe renders in
     * createVoice therefore run only once per key for each renderer.
     */
    public final HashMap toneGainCache = new HashMap();
    public final SoundBank soundBank;
    public final Genre genre;

    public AudioRenderer(Song song, int sampleRate, SoundBank soundBank, Genre genre) {
        float soundGain = 1.0F;
        this.genre = genre;
        this.soundBank = soundBank;
        // A present sound bank selects AMP_GAIN_DB instead of TONE_GAIN_DB.
        boolean cleanTone = soundBank != null;
        if (genre != null && genre.ordinal() < 15) {
            float[] gains = cleanTone
                    ? AMP_GAIN_DB
                    : TONE_GAIN_DB;
            soundGain = (float) Math.pow(10.0D, gains[genre.ordinal()] / 20.0F);
        }

        this.soundBankGain = soundGain;
        this.song = song;
        this.sampleRate = sampleRate;
        this.beatStarts = new double[song.beatsPerBar + 1];

        // Segment i lasts sampleRate*15/tempo*16 samples. The tempo is tempoMap[i], clamped to the
        // map's last entry, or song.bpm when the map is null or empty. At 44100 Hz and tempo 120
        // that is 5512.5 samples per step and 88200 per segment.
        for (int i = 0; i < song.beatsPerBar; ++i) {
            int[] tempos = song.tempoMap;
            int tempo = tempos != null && tempos.length != 0 ? tempos[Math.max(0, Math.min(tempos.length - 1, i))] : song.bpm;
            this.beatStarts[i + 1] = this.beatStarts[i] + (double) sampleRate * 15.0D / (double) tempo * 16.0D;
        }

        // Example: two segments at 88200 each end at 176400, and the 3 s tail at 44100 Hz brings
        // the total to 308700 samples.
        this.totalSamples = (long) ((double) sampleRate * 3.0D + this.beatStarts[song.beatsPerBar]);
        this.reverb = new Reverb(sampleRate);
        // The smoothing cutoff is lower for humanized songs (9700 Hz) than for the others (14000
        // Hz).
        this.smoothCoeff = onePoleCoeff(song.humanized ? 9700.0D : 14000.0D, sampleRate);
        this.attackCoeff = onePoleCoeff(19.894367886486915D, sampleRate);
        this.releaseCoeff = onePoleCoeff(0.8841941282883075D, sampleRate);
        this.highPassCoeff = onePoleCoeff(120.0D, sampleRate);
        this.lowPassCoeff = onePoleCoeff(6500.0D, sampleRate);
        this.agcRecoverCoeff = onePoleCoeff(1.9894367886486917D, sampleRate);
        this.reverbCoeff = onePoleCoeff(3200.0D, sampleRate);
        this.stereoMode = song.events.stream().anyMatch(new TagFilter(2));
    }

    /**
     * Each entry sums harmonics 1..harmonicCap, each weighted by n^-1.3, and divides by the sum of
     * those weights, so no entry exceeds 1 in magnitude. For harmonicCap 7 the first weights are
     * 1, about 0.406 and about 0.240.
     */
    public static float[] buildWaveTable(int harmonicCap) {
        // The extra entry at WAVE_TABLE_SIZE repeats the value at 0, so tableLookup can read index + 1
        // without wrapping.
        float[] table = new float[WAVE_TABLE_SIZE + 1];
        double norm = 0.0D;

        for (int index = 1; index <= harmonicCap; ++index) {
            norm += Math.pow(index, -1.3D);
        }

        for (int i = 0; i <= WAVE_TABLE_SIZE; ++i) {
            double angle = 6.283185307179586D * (double) i / WAVE_TABLE_SIZE;
            double value = 0.0D;

            for (int harmonic = 1; harmonic <= harmonicCap; ++harmonic) {
                value += Math.pow(harmonic, -1.3D) * Math.sin(angle * harmonic);
            }

            table[i] = (float) (value / norm);
        }

        return table;
    }

    /**
     * Only the fractional part of phase matters, so 1.25 and -0.75 read the same spot. Multiplying
     * by 4096 picks a table slot, and the fraction of that slot is the blend position between
     * table[index] and table[index + 1].
     */
    public static float tableLookup(float[] table, double phase) {
        double scaled = (phase - Math.floor(phase)) * WAVE_TABLE_SIZE;
        int index = (int) scaled;
        return MathUtil.smooth(table[index + 1], table[index], (float) (scaled - (double) index), table[index]);
    }

    /**
     * The frequency is capped at a seventh of the sample rate and divided by twice the rate to
     * give a phase, and the table value there is doubled. At 44100 Hz, 440 Hz gives phase
     * 440/88200, about 0.00499, and any frequency at or above 6300 Hz gives 1/14.
     */
    public static float bandLimitedSample(AudioRenderer renderer, double hz) {
        double rate = renderer.sampleRate;
        double phase = Math.min(hz, rate / 7.0D) / (rate * 2.0D);
        return 2.0F * tableLookup(SAW_TABLE, phase);
    }

    /**
     * Finds the 16-step segment holding beat, clamped to the existing segments, and adds the steps
     * past that segment's start at that segment's tempo. Beats past the last segment continue at
     * the last tempo. Example at 44100 Hz and tempo 120: beat 20 is segment 1 plus 4 steps, so
     * 88200 + 4*5512.5 = 110250.
     */
    public double beatToSample(double beat) {
        int bar = Math.max(0, Math.min(this.song.beatsPerBar - 1, (int) Math.floor(beat / 16.0D)));
        int[] tempos = this.song.tempoMap;
        int tempo = tempos != null && tempos.length != 0 ? tempos[Math.max(0, Math.min(tempos.length - 1, bar))] : this.song.bpm;
        return (double) this.sampleRate * 15.0D / (double) tempo * (beat - (double) (bar * 16)) + this.beatStarts[bar];
    }

    /**
     * Gives a ramp from -1 to 1 over each cycle and subtracts a two-sided polynomial within inc of
     * the wrap, to soften the jump. Example with inc 0.01 and p 0.005: v = 0.5 and the correction
     * is -0.25, so -0.99 becomes -0.74. At p = 0 the correction is -1, and it fades to 0 at p =
     * inc.
     */
    public static float polyBlep(double t, double inc) {
        double p = t - Math.floor(t);
        float x = (float) (2.0D * p - 1.0D);

        double correction;
        if (p < inc) {
            double v = p / inc;
            correction = v + v - v * v - 1.0D;
            return x - (float) correction;
        } else if (p > 1.0D - inc) {
            double v = (p - 1.0D) / inc;
            correction = v * v + v + v + 1.0D;
            return x - (float) correction;
        } else {
            correction = 0.0D;
            return x - (float) correction;
        }
    }

    /**
     * Two ramps half a cycle apart differ by a constant -1 for p < 0.5 and +1 after it, so halving
     * gives a ±0.5 square wave with both edges corrected.
     */
    public static float polyBlepPair(double phase, double inc) {
        return 0.5F * (polyBlep(phase, inc) - polyBlep(phase + 0.5D, inc));
    }

    /**
     * Reads delaySamples behind writePos, blending the two nearest slots linearly. Example:
     * writePos 10 and delay 2.25 give readAt 7.75, so the result is 0.25*ring[7] + 0.75*ring[8].
     * Negative indices wrap through the mask, since -1 & 4095 is 4095. The delay has to stay below
     * DELAY_LINE_LENGTH - 1, or the read lands on newer data.
     */
    public static float delayRead(float[] ring, int writePos, double delaySamples) {
        double readAt = (double) writePos - delaySamples;
        int index = (int) Math.floor(readAt);
        float frac = (float) (readAt - (double) index);
        float a = ring[index & DELAY_LINE_LENGTH - 1];
        float b = ring[index + 1 & DELAY_LINE_LENGTH - 1];
        return a * (1.0F - frac) + b * frac;
    }

    /**
     * Linear interpolation that returns 0 before the start and wherever the next slot is missing.
     * The final element is therefore never returned on its own, and a delayed tap past the end
     * falls silent.
     */
    public static float interpolate(float[] table, double pos) {
        if (pos < 0.0D) {
            return 0.0F;
        } else {
            int index = (int) pos;
            if (index + 1 >= table.length) {
                return 0.0F;
            } else {
                float frac = (float) (pos - (double) index);
                return table[index] * (1.0F - frac) + table[index + 1] * frac;
            }
        }
    }

    /**
     * Maps a sound ordinal to the drum key that createChordVoice looks up in bank 128, or returns
     * -1 when the sound is not handled as a drum. Ordinal 38 picks between two keys by note
     * length, and 39 picks by note.pitch.
     */
    public static int drumPitch(NoteEvent note) {
        switch (note.sound.ordinal()) {
            case 0:
            case 17:
                return 36;
            case 1:
                return 38;
            case 2:
                return 37;
            case 3:
                return 42;
            case 4:
                return 46;
            case 5:
                return 70;
            case 12:
                return 51;
            case 18:
            case 37:
                return 40;
            case 20:
                return 49;
            case 38:
                return note.length > 2 ? 74 : 73;
            case 39:
                switch (note.pitch) {
                    case 0:
                        return 64;
                    case 1:
                        return 63;
                    default:
                        return 62;
                }
            case 41:
                return 39;
            default:
                return -1;
        }
    }

    /**
     * Only reached from createVoice inside its soundBank != null branch, because bank is
     * dereferenced unchecked. A null return means no region or program fits, and createVoice then
     * falls back to a built-in synth voice.
     */
    public SampleVoice createChordVoice(NoteEvent note, long start, long end, float volume) {
        int drum = drumPitch(note);
        int midi = note.pitch;
        SoundType sound = note.sound;
        SoundBank bank = this.soundBank;
        if (drum >= 0) {
            VoiceSettings sample = bank.findRegion(128, drum);
            // Drum voices get end -1 and a gain of 0.12, and play the key alone; the true last
            // argument marks them as drums.
            return sample != null ? new SampleVoice(this, start, -1L, volume, sample, drum, new int[] { 0 }, 0.12F, true) : null;
        } else {
            int program;
            // Chooses a program number from the sound ordinal, for some sounds also from genre.
            // Sounds not listed return null and so use the synth path.
            switch (sound.ordinal()) {
                case 6:
                    program = 32;
                    break;
                case 7:
                    program = this.genre == Genre.JAZZ || this.genre == Genre.HOUSE ? 0 : (this.genre == Genre.REGGAE ? 16 : 4);
                    break;
                case 8:
                    program = 89;
                    break;
                case 9:
                    program = 11;
                    break;
                case 10:
                    program = this.genre == Genre.JAZZ ? 65 : 73;
                    break;
                case 11:
                    program = this.genre == Genre.JAZZ ? 26 : (this.genre != Genre.DISCO && this.genre != Genre.SURF_ROCK && this.genre != Genre.REGGAE ? 24 : 27);
                    break;
                case 16:
                    program = 61;
                    break;
                case 21:
                    program = 30;
                    break;
                case 22:
                    program = this.genre == Genre.PUNK_ROCK ? 30 : 28;
                    break;
                case 23:
                    program = this.genre == Genre.SURF_ROCK ? 27 : 29;
                    break;
                case 24:
                    program = this.genre == Genre.REGGAE ? 33 : 34;
                    break;
                case 25:
                    program = 21;
                    break;
                case 26:
                    program = 40;
                    break;
                case 33:
                    program = 38;
                    break;
                case 34:
                    program = 90;
                    break;
                case 35:
                case 36:
                    program = 81;
                    break;
                default:
                    return null;
            }
            // Program 65 looks up its region one octave below the note.
            int pitchRef = (program == 65) ? (midi - 12) : midi;
            VoiceSettings region = bank.findRegion(program, pitchRef);
            if (region == null) {
                return null;
            }
            // Power chords and palm mutes stack 0, 7 and 12 semitones over the root, while every
            // other sound plays one note.
            int[] intervals = sound == SoundType.POWER_CHORD || sound == SoundType.PALM_MUTE ? new int[] { 0, 7, 12 } : new int[] { 0 };
            // Pads get 0.45 per note and other sounds 0.22.
            float chordGain = sound != SoundType.PAD && sound != SoundType.SAW_PAD ? 0.22F : 0.45F;
            SampleVoice voice = new SampleVoice(this, start, end, volume, region, pitchRef, intervals, chordGain, false);
            // Keep palm-muted picks short.
            if (sound == SoundType.PALM_MUTE && program == 30) {
                // Example at 44100 Hz: decayCoeff(0.012) is exp(-1/529.2), about 0.99811 per
                // sample.
                voice.releaseFactor = decayCoeff(0.012D, this.sampleRate);
                voice.cutoff = onePoleCoeff(1800.0D, this.sampleRate);
            }
            return voice;
        }
    }

    /**
     * Scales by 0.95 and shapes magnitudes above 0.6 with tanh, so the output nears 1 without a
     * hard corner, then clamps and rounds to 16 bits. Example: 1.0 becomes 0.95, which shapes to
     * 0.6 + 0.4*tanh(0.875), about 0.8816, and then to 28887.
     */
    public static short toPcm16(float sample) {
        float out = sample * 0.95F;
        float ax = Math.abs(out);

        if (ax > 0.6F) {
            float shaped = 0.6F + 0.4F * (float) Math.tanh((ax - 0.6F) / 0.4F);
            out = Math.signum(out) * shaped;
        }

        out = Math.max(-1.0F, Math.min(1.0F, out));
        return (short) Math.round(out * 32767.0F);
    }

    /**
     * Root-mean-square of the voice's two channels over at most samples calls. A voice that ends
     * early still has its sum divided by the full count, which lowers the result. A null voice
     * gives 0.
     */
    public static double averageEnergy(SynthVoice voice, long samples) {
        if (voice == null) {
            return 0.0D;
        } else {
            double power = 0.0D;

            for (long index = 0L; index < samples && voice.processSample(); ++index) {
                power += voice.leftLevel * voice.leftLevel + voice.rightLevel * voice.rightLevel;
            }

            return Math.sqrt(power / samples);
        }
    }

    /**
     * The flags are indexed by event position in song.events, and the array is sized to the event
     * count at the time of the call. Indices out of range are ignored, and null unmutes
     * everything.
     */
    public void setMutedTracks(int[] tracks) {
        if (tracks == null) {
            this.mutedTracks = null;
        } else {
            int trackCount = this.song.events.size();
            boolean[] muted = new boolean[trackCount];
            int[] array = tracks;
            int count = tracks.length;

            for (int i = 0; i < count; ++i) {
                int track = array[i];
                if (track >= 0 && track < muted.length) {
                    muted[track] = true;
                }
            }

            this.mutedTracks = muted;
        }
    }

    /**
     * Rebuilds the renderer as if it had played from the start up to target. Every reset below is
     * needed because createNoteVoice and renderSamples read this state. The Rng seed, repeatCount
     * and lastNoteStart all change how notes are placed and voiced.
     */
    public void seek(long targetSample) {
        long target = Math.max(0L, Math.min(this.totalSamples, targetSample));
        this.activeVoices.clear();
        this.reverb = new Reverb(this.sampleRate);
        this.random = new Rng(24301L);
        this.lastNoteStart = -1L;
        this.repeatCount = 0;
        this.smoothedL = this.smoothedR = 0.0F;
        this.lowpassL = this.lowpassR = 0.0F;
        this.driftState = this.transientLevel = 0.0F;
        this.hpStateL = this.hpStateR = 0.0F;
        this.lastOutL = this.dcStateL = 0.0F;
        this.envelope = 0.0F;
        this.agcGain = 1.0F;
        Arrays.fill(this.waveRing, 0.0F);
        Arrays.fill(this.delayRing, 0.0F);
        Arrays.fill(this.ringL, 0.0F);
        Arrays.fill(this.ringR, 0.0F);
        this.ringPos = 0;
        this.renderPos = target;
        // Only notes starting within six seconds before target are considered. Example at 44100
        // Hz: a target of 441000 gives 176400, so anything that started before 4 s is assumed
        // silent.
        long yieldAt = target - (long) ((double) this.sampleRate * 6.0D);
        this.noteIndex = 0;
        boolean[] muted = this.mutedTracks;

        // This leaves noteIndex on the first event starting at or after target, and renderSamples
        // carries on from there.
        while (this.noteIndex < this.song.events.size()) {
            NoteEvent note = this.song.events.get(this.noteIndex);
            long start = this.noteStartSample(note.start);
            if (start >= target) {
                break;
            }

            if (start >= yieldAt) {
                double tailDelay;
                // Seconds a note may keep sounding after its nominal end, chosen by sound ordinal,
                // with 1.5 s for unlisted sounds.
                switch (note.sound.ordinal()) {
                    case 0:
                    case 1:
                    case 4:
                        tailDelay = 2.0D;
                        break;
                    case 9:
                        tailDelay = 2.0D;
                        break;
                    case 11:
                        tailDelay = 4.0D;
                        break;
                    case 20:
                        tailDelay = 4.0D;
                        break;
                    case 34:
                        tailDelay = 5.0D;
                        break;
                    case 8:
                        tailDelay = 5.0D;
                        break;
                    case 12:
                    case 17:
                    case 18:
                        tailDelay = 2.0D;
                        break;
                    default:
                        tailDelay = 1.5D;
                }

                double noteEnd = this.beatToSample(note.start + note.length);
                // A note is revived only if its end plus tail reaches past target and it is not
                // muted. Example: a note ending at 6 s with a 1.5 s tail stops at 7.5 s, so it is
                // skipped for a target of 10 s.
                if (noteEnd + tailDelay * (double) this.sampleRate > (double) target && (muted == null || !muted[this.noteIndex])) {
                    SynthVoice voice = this.createNoteVoice(note, start, this.noteIndex);

                    // Run the voice silently up to the seek position.
                    long position = voice.startSample;
                    boolean ongoing;
                    for (ongoing = true; position < target && ongoing; ++position) {
                        ongoing = voice.processSample();
                    }

                    // A voice that ended during the silent run is dropped rather than mixed.
                    if (ongoing) {
                        this.activeVoices.add(voice);
                    }
                }
            }

            ++this.noteIndex;
        }

    }

    /**
     * Normalizes the buffer so its non-silent part, samples above 1e-4 in magnitude, has an RMS of
     * 0.184. It then scales that by 0.55 + 0.45*velocity/127. Example: an RMS of 0.368 at velocity
     * 127 gives scale 0.5. An all-silent buffer gets scale 0.
     */
    public void addSampleVoice(int noteIndex, int offset, float[] samples) {
        NoteEvent note = this.song.events.get(noteIndex);
        double power = 0.0D;
        int count = 0;
        for (float value : samples) {
            if (Math.abs(value) > 0.0001F) {
                power += (double) (value * value);
                ++count;
            }
        }

        float scale;
        if (count == 0) {
            scale = 0.0F;
        } else {
            double norm = 0.184D / Math.sqrt(power / count);
            scale = (float) ((note.velocity * 0.45D / 127.0D + 0.55D) * norm);
        }

        // The buffer starts offset samples before the note's swung start.
        SampleKey sample = new SampleKey(this.noteStartSample(note.start) - offset, samples, scale);
        synchronized (this.sampleLock) {
            // Insert keeping the array ordered by start sample.
            SampleKey[] current = this.sampleVoices;
            SampleKey[] next = Arrays.copyOf(current, current.length + 1);
            int index;
            // This is an insertion step: later entries shift right until one with seed no greater
            // than the new one is found. A new entry with an equal start therefore goes after the
            // existing ones.
            for (index = next.length - 1; index > 0; --index) {
                SampleKey previous = next[index - 1];
                if (previous.seed <= sample.seed) {
                    break;
                }
                next[index] = previous;
            }
            next[index] = sample;
            this.sampleVoices = next;
        }
    }

    /**
     * Fills out with interleaved left/right pairs and returns the number of frames written. The
     * return is less than out.length/2 only when totalSamples is reached, and 0 once rendering has
     * finished. Each block first creates due voices, then mixes voices and sample buffers, runs
     * chorus and reverb, and finally processes each frame to PCM.
     */
    public int renderSamples(short[] out) {
        int totalFrames = out.length / 2;
        int written = 0;

        while (written < totalFrames && this.renderPos < this.totalSamples) {
            int block = (int) Math.min(Math.min(BLOCK_SIZE, totalFrames - written), this.totalSamples - this.renderPos);
            long blockEnd = this.renderPos + (long) block;
            boolean[] muted = this.mutedTracks;

            while (this.noteIndex < this.song.events.size()) {
                NoteEvent note = this.song.events.get(this.noteIndex);
                long start = this.noteStartSample(note.start);
                // Notes are created up to NOTE_SAMPLE_GAP seconds ahead of the block end.
                if (start - this.sampleRate * NOTE_SAMPLE_GAP >= blockEnd) {
                    break;
                }

                if (muted == null || !muted[this.noteIndex]) {
                    this.activeVoices.add(this.createNoteVoice(note, start, this.noteIndex));
                }

                ++this.noteIndex;
            }

            Arrays.fill(this.bufferL, 0, block, 0.0F);
            Arrays.fill(this.bufferR, 0, block, 0.0F);
            Arrays.fill(this.mixBuffer, 0, block, 0.0F);
            Arrays.fill(this.energyBuffer, 0, block, 0.0F);

            // Mix active voices for this block.
            for (Iterator iterator = this.activeVoices.iterator(); iterator.hasNext(); ) {
                SynthVoice voice = (SynthVoice) iterator.next();
                // A voice is not advanced before its start sample. A voice starting beyond this
                // block gets no samples and stays in the list.
                int from = (int) Math.max(0L, voice.startSample - this.renderPos);
                boolean alive = true;

                // The samples from the call that reports the end are still mixed in before the
                // voice is removed.
                while (from < block && alive) {
                    alive = voice.processSample();
                    this.bufferL[from] += voice.leftLevel;
                    this.bufferR[from] += voice.rightLevel;
                    float sum = voice.leftLevel + voice.rightLevel;
                    this.mixBuffer[from] += voice.outputScale * sum;
                    // Only voices whose envelope field createNoteVoice set above 0 feed the
                    // chorus.
                    this.energyBuffer[from] += sum * 0.5F * voice.envelope;
                    ++from;
                }

                if (!alive) {
                    iterator.remove();
                }
            }

            SampleKey[] samples = this.sampleVoices;
            long end = this.renderPos + (long) block;
            int sampleCount = samples.length;

            for (int i = 0; i < sampleCount; ++i) {
                SampleKey voice = samples[i];
                // The array is sorted by seed, so the first buffer starting at or after this
                // block's end ends the scan.
                if (voice.seed >= end) {
                    break;
                }

                long voiceEnd = voice.seed + (long) voice.values.length;
                if (voiceEnd > this.renderPos) {
                    int from = (int) Math.max(0L, voice.seed - this.renderPos);
                    int to = (int) Math.min((long) block, voiceEnd - this.renderPos);

                    for (int n = from; n < to; ++n) {
                        long localSample = this.renderPos + (long) n - voice.seed;
                        float direct = voice.values[(int) localSample] * voice.scale;
                        // The left tap trails by 21 ms and is read 0.35% fast, and the right one
                        // trails by 33 ms and is read 0.35% slow. Each channel takes 0.8 of its
                        // own tap and 0.35 of the other's. Example at 44100 Hz: local sample 44100
                        // reads the left tap at (44100 - 926.1)*1.0035, about 43325.
                        float tapL = interpolate(voice.values, ((double) localSample - 0.021D * (double) this.sampleRate) * 1.0035D) * voice.scale * 0.4F;
                        float tapR = interpolate(voice.values, ((double) localSample - 0.033D * (double) this.sampleRate) * 0.9965D) * voice.scale * 0.4F;
                        this.bufferL[n] += direct * 0.62F + tapL * 0.8F + tapR * 0.35F;
                        this.bufferR[n] += direct * 0.62F + tapL * 0.35F + tapR * 0.8F;
                        this.mixBuffer[n] += 0.4F * (direct + tapL + tapR);
                    }
                }
            }

            // Chorus: two modulated taps read back from the energy ring.
            float[] wave = this.waveRing;
            double rate = this.sampleRate;
            double msPerSample = rate / 1000.0D;
            for (int n = 0; n < block; ++n) {
                wave[this.waveWritePos & DELAY_LINE_LENGTH - 1] = this.energyBuffer[n];
                double t = (double) (this.renderPos + (long) n) / rate;
                // Tap A sweeps 7 to 11 ms and tap B sweeps 9.5 to 14.5 ms. At 44100 Hz the longest
                // is about 639 samples, inside the 4096 ring.
                double lfoA = msPerSample * (9.0D + 2.0D * Math.sin(1.9477874452256718D * t));
                double lfoB = msPerSample * (12.0D + 2.5D * Math.sin(1.4451326206513049D * t + 1.7D));
                float tapA = delayRead(wave, this.waveWritePos, lfoA);
                float tapB = delayRead(wave, this.waveWritePos, lfoB);
                this.bufferL[n] += 0.85F * tapA + 0.2F * tapB;
                // Tap A enters the right channel inverted, so it widens the image instead of
                // adding to the centre.
                this.bufferR[n] += 0.85F * -tapA + 0.2F * tapB;
                ++this.waveWritePos;
            }

            // Pre-delay for the reverb send.
            int delayTaps = Math.round((float) this.sampleRate * 0.018F);

            for (int n = 0; n < block; ++n) {
                this.delayRing[this.delayWritePos & DELAY_LINE_LENGTH - 1] = this.mixBuffer[n];
                this.mixBuffer[n] = this.delayRing[this.delayWritePos - delayTaps & DELAY_LINE_LENGTH - 1];
                ++this.delayWritePos;
            }

            Reverb reverb = this.reverb;
            float[] mixBuffer = this.mixBuffer;
            float[] revL = this.reverbOutL;
            float[] revR = this.reverbOutR;
            for (int n = 0; n < block; ++n) {
                float revLraw = 0.0F;
                float revRraw = 0.0F;
                // Both channels receive the same mono input at 0.12. Each side sums its parallel
                // combs and passes the result through its all-pass chain in order.
                float in = mixBuffer[n] * 0.12F;
                CombFilter[] combs = reverb.leftCombs;
                int count = combs.length;

                for (int index = 0; index < count; ++index) {
                    CombFilter comb = combs[index];
                    revLraw += comb.process(in);
                }

                combs = reverb.rightCombs;
                count = combs.length;

                for (int index = 0; index < count; ++index) {
                    CombFilter comb = combs[index];
                    revRraw += comb.process(in);
                }

                AllPassFilter[] filters = reverb.leftFilters;
                count = filters.length;

                for (int index = 0; index < count; ++index) {
                    AllPassFilter filter = filters[index];
                    revLraw = filter.process(revLraw);
                }

                filters = reverb.rightFilters;
                count = filters.length;

                for (int index = 0; index < count; ++index) {
                    AllPassFilter filter = filters[index];
                    revRraw = filter.process(revRraw);
                }

                revL[n] = revLraw;
                revR[n] = revRraw;
            }

            for (int n = 0; n < block; ++n) {
                float dryL = this.bufferL[n];
                float dryR = this.bufferR[n];
                float mixL = dryL + this.reverbOutL[n];
                float mixR = dryR + this.reverbOutR[n];
                float outLv;
                float peak;
                // Looping songs get reproducible noise from random: rare bursts that decay by 0.85
                // per sample, plus a slow drift level.
                if (this.song.loop) {
                    if (this.random.nextFloat() > 0.9997F) {
                        this.transientLevel = 0.08F * Math.abs(this.random.nextFloat()) + 0.04F;
                    }

                    outLv = this.transientLevel * this.random.nextFloat();
                    this.transientLevel *= 0.85F;

                    this.driftState = MathUtil.smooth(this.random.nextFloat() * 0.004F, this.driftState, 0.1F, this.driftState);
                    outLv += this.driftState;
                    mixL += outLv;
                    mixR += outLv;
                }

                peak = Math.max(Math.abs(mixL), Math.abs(mixR));
                // The envelope rises at attackCoeff and falls at releaseCoeff. Above 0.3 the gain
                // is 1.35 times (envelope/0.3)^-0.6. Example: an envelope of 0.6 gives 2^-0.6,
                // about 0.66, for a total gain of about 0.89. At or below 0.3 the gain stays 1.35.
                this.envelope = MathUtil.smooth(peak, this.envelope, peak > this.envelope ? this.attackCoeff : this.releaseCoeff, this.envelope);
                float normalized = this.envelope / 0.3F;
                float compressed = normalized > 1.0F ? (float) Math.pow(normalized, -0.6000000238418579D) : 1.0F;
                float gain = 1.35F * compressed;
                float outL = gain * mixL;
                float outR = gain * mixR;
                // Each channel adds a third of its own signal as tracked through the 120 Hz
                // coefficient. dcStateL belongs to left and lastOutL to right.
                this.dcStateL = MathUtil.smooth(outL, this.dcStateL, this.highPassCoeff, this.dcStateL);
                this.lastOutL = MathUtil.smooth(outR, this.lastOutL, this.highPassCoeff, this.lastOutL);
                outL += 0.33F * this.dcStateL;
                outR += 0.33F * this.lastOutL;

                float smoothL = this.hpStateL = MathUtil.smooth(outL, this.hpStateL, this.lowPassCoeff, this.hpStateL);
                float smoothR = this.hpStateR = MathUtil.smooth(outR, this.hpStateR, this.lowPassCoeff, this.hpStateR);
                // Non-humanized songs also blend the output with its 6500 Hz tracked copy,
                // weighted 0.25.
                if (!this.song.humanized) {
                    outL = MathUtil.smooth(outL, smoothL, 0.25F, outL);
                    outR = MathUtil.smooth(outR, smoothR, 0.25F, outR);
                }

                smoothL = this.lowpassL = MathUtil.smooth(outL * this.soundBankGain, this.lowpassL, this.smoothCoeff, this.lowpassL);
                smoothR = this.lowpassR = MathUtil.smooth(outR * this.soundBankGain, this.lowpassR, this.smoothCoeff, this.lowpassR);
                outLv = Math.max(Math.abs(smoothL), Math.abs(smoothR));
                float agc;
                // If the level times the current gain would pass 0.8, the gain drops at once to
                // exactly 0.8/level; otherwise it eases back toward 1. Example: a level of 1.0
                // sets agc to 0.8.
                if (outLv * this.agcGain > 0.8F) {
                    agc = 0.8F / outLv;
                } else {
                    agc = MathUtil.smooth(1.0F, this.agcGain, this.agcRecoverCoeff, this.agcGain);
                }

                this.agcGain = agc;
                this.outputL = smoothL * agc;
                this.outputR = smoothR * agc;

                // For humanized songs the output is smoothed at 3200 Hz, saturated by
                // tanh(1.3x)/1.1 and written to the ring. It is then read back with a delay that
                // varies over a cycle of about 1.49 s.
                if (this.song.humanized) {
                    double rateScale = 0.67D;
                    long sampleIndex = this.renderPos + (long) n;
                    this.smoothedL = MathUtil.smooth(this.outputL, this.smoothedL, this.reverbCoeff, this.smoothedL);
                    this.smoothedR = MathUtil.smooth(this.outputR, this.smoothedR, this.reverbCoeff, this.smoothedR);
                    this.ringL[this.ringPos] = (float) Math.tanh((double) this.smoothedL * 1.3D) / 1.1F;
                    this.ringR[this.ringPos] = (float) Math.tanh((double) this.smoothedR * 1.3D) / 1.1F;
                    // Slowly wobbling read position gives a tape-like pitch drift.
                    double delay = (0.01D + 0.0015D * tableLookup(SAW_TABLE, (double) sampleIndex * rateScale / (double) this.sampleRate)) * (double) this.sampleRate;
                    // The SAW_TABLE values lie within [-1, 1], so the delay stays between 0.0085
                    // and 0.0115 s, or about 375 to 507 samples at 44100 Hz. One wrap is therefore
                    // enough to keep readPos non-negative.
                    double readPos = (double) this.ringPos - delay;

                    if (readPos < 0.0D) {
                        readPos += this.ringL.length;
                    }

                    int i0 = (int) readPos;
                    float frac = (float) (readPos - (double) i0);
                    int i1 = (i0 + 1) % this.ringL.length;
                    this.outputL = MathUtil.smooth(this.ringL[i1], this.ringL[i0], frac, this.ringL[i0]);
                    this.outputR = MathUtil.smooth(this.ringR[i1], this.ringR[i0], frac, this.ringR[i0]);

                    this.ringPos++;
                    if (this.ringPos == this.ringL.length) {
                        this.ringPos = 0;
                    }
                }

                long currentSample = this.renderPos + (long) n;
                double timeLeft = (double) (this.totalSamples - currentSample) / (double) this.sampleRate;
                // The last 1.5 s fade linearly to silence. Example: 0.75 s before the end gives a
                // factor of 0.5.
                float fade = timeLeft < 1.5D ? (float) (timeLeft / 1.5D) : 1.0F;
                int outIdx = written + n;
                out[outIdx * 2] = toPcm16(this.outputL * fade);
                out[outIdx * 2 + 1] = toPcm16(this.outputR * fade);
            }

            this.renderPos += block;
            written += block;
        }

        return written;
    }

    /**
     * The order of calls matters, because KEYS and GUITAR notes update repeatCount and
     * lastNoteStart. seek resets both before replaying notes.
     */
    public SynthVoice createNoteVoice(NoteEvent note, long onset, int noteIndex) {
        SoundType soundType = note.sound;
        int beatStart = note.start;
        if (soundType == SoundType.KEYS || soundType == SoundType.GUITAR) {
            // Notes sharing an onset are spread out, 12 ms per repeat for guitar and 6 ms for
            // keys. Example at 44100 Hz: the third guitar note at an onset starts
            // round(0.024*44100) = 1058 samples late.
            this.repeatCount = onset == this.lastNoteStart ? this.repeatCount + 1 : 0;
            this.lastNoteStart = onset;
            onset += Math.round((double) this.repeatCount * (soundType == SoundType.GUITAR ? 0.012D : 0.006D) * (double) this.sampleRate);
        }

        // The duration comes from the unswung beat positions, so swing moves a note without
        // changing its length.
        long duration = Math.round(this.beatToSample(beatStart + note.length) - this.beatToSample(beatStart));
        double[] jitter;
        // Gives the maximum timing jitter in seconds followed by the maximum relative velocity
        // change, chosen by sound ordinal.
        switch (soundType.ordinal()) {
            case 0:
                jitter = new double[] { 0.0D, 0.0D };
                break;
            case 1:
            case 2:
            case 37:
            case 41:
                jitter = new double[] { 0.002D, 0.06D };
                break;
            case 3:
            case 4:
            case 5:
            case 38:
            case 39:
                jitter = new double[] { 0.004D, 0.12D };
                break;
            case 6:
            case 13:
            case 14:
            case 15:
            case 33:
                jitter = new double[] { 0.003D, 0.06D };
                break;
            case 12:
                jitter = new double[] { 0.004D, 0.12D };
                break;
            case 17:
                jitter = new double[] { 0.0D, 0.0D };
                break;
            case 18:
                jitter = new double[] { 0.002D, 0.06D };
                break;
            case 24:
                jitter = new double[] { 0.003D, 0.06D };
                break;
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
                jitter = new double[] { 0.0D, 0.0D };
                break;
            case 40:
                jitter = new double[] { 0.003D, 0.06D };
                break;
            default:
                jitter = new double[] { 0.007D, 0.1D };
        }

        // Two reproducible values in [-1, 1) from a 64-bit mix of note index, tempo and song.
        long hash = (long) (noteIndex + 1) * -6884282663029611473L ^ this.song.bpm * -1800455987208640293L ^ this.song.bars;
        // The hash depends only on note index, bpm and bars, so a repeat render or a seek gives
        // the same jitter for the same note.
        long mixed = (hash ^ hash >>> 30) * -4658895280553007687L;
        mixed = (mixed ^ mixed >>> 27) * -7723592293110705685L;
        long first = mixed ^ mixed >>> 31;
        mixed = (first ^ first >>> 30) * -4658895280553007687L;
        mixed = (mixed ^ mixed >>> 27) * -7723592293110705685L;
        long second = mixed ^ mixed >>> 31;
        double timingJitter = (double) (first >>> 11) * 1.1102230246251565E-16D * 2.0D - 1.0D;
        double velocityJitter = (double) (second >>> 11) * 1.1102230246251565E-16D * 2.0D - 1.0D;
        // Example: timingJitter 0.5 with the default 0.007 s at 44100 Hz moves the onset
        // round(154.35) = 154 samples later. velocityJitter -0.5 with 0.1 gives a velocity factor
        // of 0.95.
        SynthVoice voice = this.createVoice(note, onset + Math.round(timingJitter * jitter[0] * (double) this.sampleRate), duration, noteIndex, (float) (velocityJitter * jitter[1] + 1.0D));
        // Hats and open hats in PUNK_ROCK or GYPSY_PUNK get 2.5. Violin in GYPSY_PUNK gets 1.8,
        // guitar in DISCO gets 1.7, and everything else stays at 1.
        voice.amplitude *= (soundType != SoundType.HAT && soundType != SoundType.OPEN_HAT || this.genre != Genre.PUNK_ROCK && this.genre != Genre.GYPSY_PUNK) ? (soundType == SoundType.VIOLIN && this.genre == Genre.GYPSY_PUNK ? 1.8F : (soundType == SoundType.GUITAR && this.genre == Genre.DISCO ? 1.7F : 1.0F)) : 2.5F;
        // This weight decides how much of the voice reaches the chorus through energyBuffer, and 0
        // keeps it out.
        switch (soundType.ordinal()) {
            case 7:
            case 9:
                voice.envelope = 0.35F;
                break;
            case 11:
                voice.envelope = 0.45F;
                break;
            case 10:
            case 23:
                voice.envelope = 0.2F;
                break;
            case 21:
            case 22:
                voice.envelope = 0.75F;
                break;
            case 25:
                voice.envelope = 0.35F;
                break;
            case 26:
                voice.envelope = 0.45F;
                break;
            case 34:
                voice.envelope = 0.55F;
                break;
            case 35:
                voice.envelope = 0.2F;
                break;
            case 36:
                voice.envelope = 0.45F;
                break;
            default:
                voice.envelope = 0.0F;
        }

        double[] env = switch (soundType.ordinal()) {
            case 6, 24 -> new double[] { 9.0D, 3.5D, 0.18D };
            case 7 -> new double[] { 14.0D, 4.5D, 0.45D };
            case 9 -> new double[] { 16.0D, 6.0D, 0.6D };
            case 16 -> new double[] { 14.0D, 3.5D, 0.12D };
            case 25, 26 -> new double[] { 12.0D, 7.0D, 0.5D };
            case 33 -> new double[] { 12.0D, 3.0D, 0.12D };
            case 35 -> new double[] { 14.0D, 6.0D, 0.35D };
            case 36 -> new double[] { 18.0D, 3.0D, 0.09D };
            default -> null;
        };
        // The three values scale with the note's frequency, which is 440 Hz at pitch 69 in equal
        // temperament, and the first also scales with velocity. Example: pitch 69, velocity 127
        // and ordinal 7 give 1.45*14*440 = 8932, then 1980 and 0.45. Sample voices never get one.
        if (env != null && !(voice instanceof SampleVoice)) {
            double f = 440.0D * Math.pow(2.0D, (double) (note.pitch - 69) / 12.0D);
            float vel = note.velocity / 127.0F;
            voice.envelopeFollower = new EnvelopeParams(this, (0.55D + 0.9D * vel) * (env[0] * f), f * env[1], env[2]);
        }

        return voice;
    }

    public SynthVoice createVoice(NoteEvent note, long start, long duration, int variantIndex, float velocity) {
        int velByte = note.velocity;
        int pitchByte = note.pitch;
        SoundType sound = note.sound;
        // Velocity over 127 times the jitter factor, capped at 1.
        float amplitude = Math.min(1.0F, (float) velByte / 127.0F * velocity);
        if (this.soundBank != null) {
            SampleVoice sample = this.createChordVoice(note, start, duration, amplitude);
            if (sample != null) {
                float baseScale = sample.amplitude;
                int drum = drumPitch(note);
                // The cache key is the sound plus the drum number for drums, so drum sounds mapped
                // to different keys keep separate gains.
                String key = MathUtil.join(String.valueOf(sound), drum >= 0 ? MathUtil.joinInt(":", drum) : "");
                HashMap cache = this.toneGainCache;
                Float cached = ((Float) cache.get(key));
                float gain;
                if (cached != null) {
                    gain = cached;
                } else {
                    // Drums probe at the played pitch, and some sounds probe at 40 instead of 64.
                    int probePitch;
                    if (drum >= 0) {
                        probePitch = pitchByte;
                    } else {
                        switch (sound.ordinal()) {
                            case 6:
                            case 24:
                            case 33:
                                probePitch = 40;
                                break;
                            default:
                                probePitch = 64;
                        }
                    }

                    // Match the sampled voice's loudness to the built-in synth voice.
                    NoteEvent probe = new NoteEvent(0, 8, note.sound, probePitch, 100);
                    long probeLen = (long) (this.sampleRate / 2);
                    // The synth reference comes from a new renderer without a bank, so its
                    // createVoice always takes the synth path. Both probes run for half a second.
                    double synthLevel = averageEnergy((new AudioRenderer(this.song, this.sampleRate, (SoundBank) null, this.genre)).createVoice(probe, 0L, probeLen, 0, 1.0F), probeLen);
                    double sampleLevel = averageEnergy(this.createChordVoice(probe, 0L, probeLen, 0.78740156F), probeLen);
                    float levelMatch;
                    // If either level is near zero the match falls back to 1. Otherwise the ratio
                    // is clamped to [0.25, 8]. Example: a synth level of 0.2 against a sample
                    // level of 0.05 gives 4, and with the 1.4 trim of ordinals 3, 4 and 35 the
                    // gain is 5.6.
                    if (sampleLevel <= 1.0E-9D || synthLevel <= 1.0E-9D) {
                        levelMatch = 1.0F;
                    } else {
                        levelMatch = (float) Math.max(0.25D, Math.min(8.0D, synthLevel / sampleLevel));
                    }

                    float genreTrim;
                    switch (sound.ordinal()) {
                        case 3:
                        case 4:
                        case 35:
                            genreTrim = 1.4F;
                            break;
                        case 21:
                        case 22:
                        case 23:
                            genreTrim = 1.06F;
                            break;
                        case 41:
                            genreTrim = 0.7F;
                            break;
                        default:
                            genreTrim = 1.0F;
                    }
                    gain = levelMatch * genreTrim;
                    cache.put(key, gain);
                }

                sample.amplitude = baseScale * gain;
            }

            if (sample != null) {
                return sample;
            }
        }

        // This is the equal-tempered frequency with pitch 69 at 440 Hz, so pitch 57 gives 220 Hz.
        double freq = 440.0D * Math.pow(2.0D, (double) (pitchByte - 69) / 12.0D);
        // The seed is derived from the note index, so a note's synth voice is the same on every
        // render.
        long seed = (long) (variantIndex + 1) * -7046029254386353131L;

        return switch (sound.ordinal()) {
            case 0 -> new DecayVoice2(amplitude, 0, start, seed, this);
            case 1 -> new RumbleVoice(this, start, amplitude, seed);
            case 2 -> new PadVoice2(this, start, amplitude, seed);
            case 3 -> new HissVoice2(this, start, amplitude, seed, 0.022D, 0.4D);
            case 4 -> new HissVoice2(this, start, amplitude, seed, 0.16D, 0.6D);
            case 5 -> new HissVoice(this, start, amplitude, seed);
            case 6 -> new OverdriveVoice(this, start, duration, amplitude, freq);
            case 7 -> new PluckVoice3(this, start, duration, amplitude, freq);
            case 8 -> new PadVoice(this, start, duration, amplitude, freq, 1);
            case 9 -> new VibraphoneVoice(this, start, duration, amplitude, freq);
            case 10 -> new DriftVoice(this, start, duration, amplitude, freq, seed);
            case 11 -> new PluckedString(this, start, duration, amplitude, freq, seed);
            case 12 -> new BellVoice2(this, start, amplitude, seed);
            case 13 -> new WaveVoice(this, start, duration, amplitude, freq, 2);
            case 14 -> new PluckVoice4(this, start, duration, amplitude, freq);
            case 15 -> new SweepVoice3(this, start, duration, amplitude, freq);
            case 16 -> new SweepVoice(this, start, duration, amplitude, freq);
            case 17 -> new DecayVoice2(amplitude, 1, start, seed, this);
            case 18 -> new KickVoice(this, start, amplitude, seed);
            case 19 -> new SweepVoice4(this, start, duration, amplitude, seed);
            case 20 -> new DetunedBellVoice(this, start, amplitude, seed);
            case 21 -> new ChorusVoice2(this, start, duration, amplitude, freq, false);
            case 22 -> new ChorusVoice2(this, start, duration, amplitude, freq, true);
            case 23 -> new LowPassVoice(this, start, duration, amplitude, freq);
            case 24 -> new BassLeadVoice(this, start, duration, amplitude, freq, 0);
            case 25 -> new PadVoice(this, start, duration, amplitude, freq, 0);
            case 26 -> new WindVoice(this, start, duration, amplitude, freq, seed);
            case 27 -> new DecayingVoice(this, start, duration, amplitude, freq, 0.25D, true);
            case 28 -> new DecayingVoice(this, start, duration, amplitude, freq, 0.125D, false);
            case 29 -> new WaveVoice(this, start, duration, amplitude, freq, 0);
            case 30 -> new PulseGenerator(this, start, amplitude);
            case 31 -> new SquareWaveVoice(this, start, amplitude, seed, 4, 0.08D, 0.32F);
            case 32 -> new SquareWaveVoice(this, start, amplitude, seed, 1, 0.02D, 0.16F);
            case 33 -> new BellVoice(this, start, duration, amplitude, freq);
            case 34 -> new ChorusVoice(this, start, duration, amplitude, freq);
            case 35 -> new SweepVoice2(this, start, duration, amplitude, freq);
            case 36 -> new BassLeadVoice(this, start, duration, amplitude, freq, 1);
            case 37 -> new BreathVoice(this, start, amplitude, seed);
            case 38 -> new DecayNoiseVoice(this, start, duration, amplitude, seed);
            case 39 -> new PluckVoice2(amplitude, note.pitch, start, seed, this);
            case 40 -> new WaveVoice(this, start, duration, amplitude, freq, 1);
            case 41 -> new ResonantVoice(this, start, amplitude, seed);
            // Reached only for ordinals outside 0..41.
            default -> throw new IncompatibleClassChangeError();
        };
    }

    /**
     * With swing on, steps where beat % 4 == 2 are delayed by song.key/100 of a step. With swing
     * off, odd steps are delayed by the same amount. Example: swing, key 20 and beat 6 give
     * position 6.2.
     */
    public long noteStartSample(int beat) {
        double sample = this.song.swing && beat % 4 == 2 ? (double) beat + (double) this.song.key / 100.0D : this.song.swing || beat % 2 != 1 ? (double) beat : (double) beat + (double) this.song.key / 100.0D;
        return Math.round(this.beatToSample(sample));
    }

    /**
     * Computes 1 - exp(-2πf/rate). Example at 44100 Hz: 120 Hz gives about 0.01695, which is the
     * fraction of the gap covered each sample.
     */
    public static float onePoleCoeff(double frequencyHz, int sampleRate) {
        return (float) (1.0D - Math.exp(-6.283185307179586D * frequencyHz / sampleRate));
    }

    /**
     * Computes the per-sample factor that shrinks a value by e over the given number of seconds,
     * so 1 s at 44100 Hz gives exp(-1/44100).
     */
    public static float decayCoeff(double seconds, int sampleRate) {
        return (float) Math.exp(-1.0D / (seconds * sampleRate));
    }
}
