package nl.norlavo.wisp.music;

import java.util.Arrays;

/** Takes a spoken word and re-voices it at a note's pitch.
 *
 *  The word is resampled to the music's rate and trimmed, its pitch periods are
 *  marked, and it is rebuilt grain by grain (pitch-synchronous overlap-add) at
 *  the note's frequency, with the middle of its voiced part stretched to the
 *  note's length. */
public final class Singer {

    /** The whole number of octaves to shift the melody by so that its median
     *  pitch sits nearest the voice's register. */
    public static int octaveShift(Score score, Lyrics lyrics, double voiceHz) {
        // An empty melody or a non-positive voice frequency gives no shift. Each lyric note
        // indexes into score.notes.
        if (lyrics.notes.length == 0 || voiceHz <= 0) return 0;
        int[] pitches = new int[lyrics.notes.length];
        for (int i = 0; i < pitches.length; i++) {
            pitches[i] = score.notes.get(lyrics.notes[i]).pitch;
        }
        // After sorting, pitches[length / 2] is the median. For an even count it is the upper of
        // the two middle pitches.
        Arrays.sort(pitches);
        // compare the voice to the melody's median pitch with the same
        // 1.35 lift the voice gets when it is sung
        double semis = 12 * Math.log(voiceHz * 1.35 / 440) / Math.log(2);
        // Example: a 200 Hz voice lifted to 270 Hz is about −8.46 semitones from 440, i.e. MIDI ≈
        // 60.54. Against a median of 72 this gives (60.54 − 72) / 12 ≈ −0.95, which rounds to −1
        // octave.
        return (int) Math.round((semis + 69 - pitches[pitches.length / 2]) / 12);
    }

    /** 440 × 2^((midiPitch + 12·octaves − 69) / 12). */
    public static double hz(int midiPitch, int octaveShift) {
        // Dividing by 12.0 keeps fractional octaves; integer division would snap every pitch to an
        // octave of 440. Example: hz(57, 1) = 440.
        return 440 * Math.pow(2, (midiPitch + 12 * octaveShift - 69) / 12.0);
    }

    /** The median voiced pitch of a spoken word, in Hz. */
    public static double voiceHz(float[] voice, int sampleRate) {
        // With equal rates, prepare only copies and trims, so the pitch is read at the word's own
        // rate.
        return analyse(prepare(voice, sampleRate, sampleRate), sampleRate).hz;
    }

    /** A word re-voiced on a note.
     *
     *  samples: the sung word at the music's sample rate;
     *  preroll: the samples before its voiced part begins, 0 when no voiced
     *  part was found. */
    public static final class Sung {
        public final float[] samples;
        public final int preroll;

        Sung(float[] samples, int preroll) {
            this.samples = samples;
            this.preroll = preroll;
        }
    }

    /** Sing the word at musicHz for the given number of seconds. Without a
     *  voiced part the word is returned unchanged apart from faded edges. */
    public static Sung sing(float[] voice, int sampleRate, double musicHz,
                             double seconds, int musicRate) {
        // The analysis runs at musicRate, so marks, periods and voicedFrom are all in output
        // samples.
        Analysis analysis = analyse(prepare(voice, sampleRate, musicRate), musicRate);
        float[] cleaned = analysis.samples;
        // Without a voiced part, or with under 16 samples, nothing is stretched and the preroll is
        // 0.
        if (analysis.voicedFrom < 0 || cleaned.length < 16) {
            return new Sung(fadeEdges(cleaned, musicRate), 0);
        }
        // the middle half of the voiced part is stretched over the note; what
        // comes before and after it keeps its own timing
        int from = analysis.voicedFrom;
        int to = analysis.voicedTo;
        // Example: voiced 1000..3000 gives cut 500, so only 1500..2500 is stretched.
        int cut = (to - from) / 4;
        int bodyStart = from + cut;
        int bodyEnd = to - cut;
        int tailLen = cleaned.length - bodyEnd;
        // The note length plus the onset plus at most 1/8 s of tail, and never under half the
        // cleaned word.
        int total = Math.max(cleaned.length / 2,
                (int) Math.round(seconds * musicRate) + from + Math.min(tailLen, musicRate / 8));
        // holdLen can be zero or negative for short notes; the uniform mapping below then takes
        // over.
        int holdLen = total - bodyStart - tailLen;

        // The 1/20 s past total holds the second halves of the last grains.
        float[] audio = new float[total + musicRate / 20];
        // A vibrato phase in [0, 6.28) taken from musicHz's bits, so equal note frequencies always
        // start the vibrato at the same phase.
        double vibrato = Math.abs(Double.doubleToLongBits(musicHz)) % 628 / 100.0;
        double t = 0;
        while (t < total) {
            double position;
            if (holdLen > 0 && bodyEnd > bodyStart) {
                // Piecewise map: the onset is one to one, the body is stretched over holdLen, and
                // the tail is shifted so t = total lands on cleaned.length.
                if (t < bodyStart)                  position = t;
                else if (t < bodyStart + holdLen)   position = bodyStart + (bodyEnd - bodyStart) * (t - bodyStart) / (double) holdLen;
                else                                position = t - bodyStart - holdLen + bodyEnd;
            } else {
                // The fallback squeezes or stretches the whole word evenly over total.
                position = t * cleaned.length / total;
            }
            int which = nearestMark(analysis.marks, position);
            int period = analysis.periods[which];
            boolean voiced = period > 0;
            // Unvoiced grains use a fixed 5 ms period and advance by half of it below, so their
            // windows overlap by half.
            if (!voiced) period = musicRate / 200;
            // The grain's place in the output, not its spacing in the source, sets the sung pitch.
            overlapAdd(cleaned, analysis.marks[which], period, audio, (int) Math.round(t));
            double step;
            if (voiced) {
                // half a semitone flat at the onset, rising to the note within
                // tens of milliseconds; a ~5.3 Hz vibrato fades in from 0.22 s
                double into = (t - from) / musicRate;
                // Clamped at 0 before the voiced start. The onset is 0.5 semitone flat and still
                // about 0.18 semitone flat after 45 ms.
                double drift = Math.max(0.0, into) / 0.045;
                double curve = (Math.exp(-drift) * -0.5
                        + Math.min(1.0, Math.max(0.0, (into - 0.22) / 0.3)) * 0.4
                        * Math.sin(33.3008821280518 * into + vibrato)) / 12.0;
                // Output period in samples. For example, 44100 / 220 ≈ 200.45 when the curve is 0;
                // a negative curve lengthens the step and lowers the pitch.
                step = musicRate / (Math.pow(2, curve) * musicHz);
            } else {
                step = period / 2.0;
            }
            // t stays fractional so periods don't drift from rounding; only the grain's placement
            // is rounded.
            t += step;
        }
        // The preroll is the voiced onset, which kept its own timing, so the caller can line it up
        // with the note.
        return new Sung(fadeEdges(audio, musicRate), from);
    }

    /** Bring the word to the music's sample rate and trim the silence around it. */
    static float[] prepare(float[] voice, int sampleRate, int musicRate) {
        float[] audio = sampleRate == musicRate
                ? voice.clone() : resample(voice, sampleRate, musicRate);
        // a ~5 ms running mean of loudness; what stays under 2% of its peak
        // at either end is cut
        int mark = Math.max(1, musicRate / 200);
        double[] loud = new double[audio.length];
        double running = 0;
        double peak = 0;
        for (int i = 0; i < audio.length; i++) {
            running += Math.abs(audio[i]);
            // A sliding sum: the sample leaving the window is subtracted. The first samples are
            // still divided by the full window.
            if (i >= mark) running -= Math.abs(audio[i - mark]);
            loud[i] = running / mark;
            peak = Math.max(peak, loud[i]);
        }
        // In an all-silent buffer (peak 0) no loudness is below the threshold, so nothing is cut.
        int from = 0;
        int to = audio.length;
        while (from < audio.length && loud[from] < peak * 0.02) from++;
        while (to > from && loud[to - 1] < peak * 0.02) to--;
        // keep a sliver of silence either side for the overlap-add to breathe in
        int lead = Math.max(0, from - mark * 2);
        int tail = Math.min(audio.length, to + mark * 4);
        // Taking the max keeps the range non-negative when everything was cut.
        return Arrays.copyOfRange(audio, lead, Math.max(lead, tail));
    }

    /** Cubic (Catmull-Rom) resampling. */
    static float[] resample(float[] source, int fromRate, int toRate) {
        // long arithmetic: 480000 samples × 44100 overflows an int.
        int length = (int) ((long) source.length * toRate / fromRate);
        float[] out = new float[length];
        double step = fromRate / (double) toRate;
        for (int i = 0; i < length; i++) {
            double x = i * step;
            int i0 = (int) x;
            double f = x - i0;
            // The clamps repeat the edge samples, so every index stays inside source.
            int i1 = Math.min(source.length - 1, i0);
            float y0 = source[Math.max(0, i0 - 1)];
            float y1 = source[i1];
            float y2 = source[Math.min(source.length - 1, i0 + 1)];
            float y3 = source[Math.min(source.length - 1, i0 + 2)];
            // Gives y1 at f = 0 and y2 at f = 1, so the curve passes through the samples.
            out[i] = (float) (y1 + 0.5 * f * (y2 - y0 + f * (2 * y0 - 5 * y1 + 4 * y2 - y3
                    + f * (3 * (y1 - y2) + y3 - y0))));
        }
        return out;
    }

    /** A word's pitch marks: the analysed samples, the position and period of
     *  each mark (period 0 where unvoiced), the extent of the voiced part
     *  (-1 when there is none) and its median pitch in Hz. */
    static final class Analysis {
        final float[] samples;
        final int rate;
        final int[] marks;
        final int[] periods;
        final int voicedFrom;
        final int voicedTo;
        final double hz;

        Analysis(float[] samples, int rate, int[] marks, int[] periods, int voicedFrom, int voicedTo, double hz) {
            this.samples = samples; this.rate = rate; this.marks = marks; this.periods = periods;
            this.voicedFrom = voicedFrom; this.voicedTo = voicedTo; this.hz = hz;
        }
    }

    static Analysis analyse(float[] audio, int rate) {
        // pitch tracking runs on a copy decimated to about 11 kHz
        int halve = Math.max(1, rate / 11025);
        int halfRate = rate / halve;
        // Trailing samples that don't fill a whole block are dropped.
        float[] slow = new float[audio.length / halve];
        for (int i = 0; i < slow.length; i++) {
            float sum = 0;
            for (int k = 0; k < halve; k++) sum += audio[i * halve + k];
            slow[i] = sum / halve;
        }
        // 30 ms frames every 5 ms, lags 70–500 Hz
        int hop = halfRate / 200;
        // At 11025 Hz: hop 55, size 330, loLag 22, hiLag 157.
        int size = halfRate * 30 / 1000;
        int loLag = halfRate / 500;
        int hiLag = halfRate / 70;
        // The last frame plus hiLag stays inside slow. Too short an input gives 0 frames.
        int count = Math.max(0, Math.floorDiv(slow.length - size - hiLag, hop) + 1);
        double[] energy = new double[count];
        double[] pitch = new double[count];
        double envelope = 0;
        for (int n = 0; n < count; n++) {
            int from = n * hop;
            double e = 0;
            for (int i = 0; i < size; i++) {
                float v = slow[from + i];
                e += v * v;
            }
            energy[n] = e;
            envelope = Math.max(envelope, e);
        }
        double[] diff = new double[hiLag + 1];
        for (int n = 0; n < count; n++) {
            int from = n * hop;
            for (int lag = 1; lag <= hiLag; lag++) {
                double sum = 0;
                for (int i = 0; i < size; i++) {
                    double d = slow[from + i] - slow[from + i + lag];
                    sum += d * d;
                }
                diff[lag] = sum;
            }
            // cumulative-mean-normalised difference, d'(lag) = diff(lag) · lag / cumsum:
            // take the first dip below 0.2 from the lowest lag on and follow it
            // down to its minimum; failing that, the lowest score overall
            double cumulative = 0;
            double best = 1.0;
            int bestLag = 0;
            for (int lag = 1; lag <= hiLag; lag++) {
                cumulative += diff[lag];
                // Silence scores 1. Lags under loLag still add to cumulative, so the normalisation
                // counts them.
                double score = cumulative == 0 ? 1.0 : lag * diff[lag] / cumulative;
                if (lag < loLag) continue;
                if (score < 0.2) {
                    bestLag = lag;
                    best = score;
                    while (bestLag + 1 <= hiLag) {
                        double further = (bestLag + 1) * diff[bestLag + 1]
                                / (cumulative + diff[bestLag + 1]);
                        if (further < best) {
                            best = further;
                            bestLag++;
                            cumulative += diff[bestLag];
                        } else break;
                    }
                    break;
                }
                if (score < best) { best = score; bestLag = lag; }
            }
            // Accepted only with clear periodicity and above 3% of the loudest frame's energy. The
            // stored value is a period in full-rate samples, not Hz.
            if (best < 0.3 && energy[n] > 0.03 * envelope && bestLag > 0) {
                pitch[n] = bestLag * halve;
            }
        }
        // drop voiced frames that have no voiced neighbour
        for (int n = 0; n < count; n++) {
            if (pitch[n] != 0
                    && !((n > 0 && pitch[n - 1] > 0) || (n + 1 < count && pitch[n + 1] > 0))) {
                pitch[n] = 0;
            }
        }
        // the voiced frames' periods, and the voiced part's extent
        int centre = hop * halve;
        double[] voiceHz = new double[count];
        int voicedFrom = -1;
        int voicedTo = -1;
        int v = 0;
        for (int n = 0; n < count; n++) {
            if (pitch[n] > 0) {
                if (voicedFrom < 0) voicedFrom = n * centre + size * halve / 2;
                // Positions are frame centres in full-rate samples.
                voicedTo = n * centre + size * halve / 2;
                // This array collects periods, not frequencies.
                voiceHz[v++] = pitch[n];
            }
        }
        double wordHz = 0;
        if (v > 0) {
            double[] sorted = Arrays.copyOf(voiceHz, v);
            Arrays.sort(sorted);
            // Median period to Hz; e.g. 44100 / 200 = 220.5.
            wordHz = rate / sorted[v / 2];
        }
        // marks across the whole word: on the peak of each period where
        // voiced, at a fixed spacing with period 0 where not
        int[] rawMarks = new int[audio.length / Math.max(1, rate / 1000) + 16];
        int[] rawPeriods = new int[rawMarks.length];
        int fill = 0;
        int n = 0;
        while (n < audio.length && fill < rawMarks.length) {
            // The frame whose centre is at or before n, clamped to the valid frames.
            int frame = Math.min(count - 1, Math.max(0, (n - size * halve / 2) / Math.max(1, centre)));
            // With no frames at all, every mark is unvoiced.
            int period = count > 0 ? (int) Math.round(pitch[frame]) : 0;
            if (period > 0) {
                int summit = n;
                for (int i = n; i < Math.min(audio.length, n + period); i++) {
                    if (Math.abs(audio[i]) > Math.abs(audio[summit])) summit = i;
                }
                // a peak less than 60% of a period after the previous voiced
                // mark is moved a full period on from it
                if (fill > 0 && rawPeriods[fill - 1] > 0
                        && summit - rawMarks[fill - 1] < period * 0.6) {
                    summit = rawMarks[fill - 1] + period;
                }
                // A mark pushed past the end ends the marking.
                if (summit >= audio.length) break;
                rawMarks[fill] = summit;
                rawPeriods[fill] = period;
                fill++;
                // Resumes 0.8 of a period on (at least just over half), so the next peak found
                // belongs to the next period.
                n = summit + Math.max(period / 2 + 1, (int) (period * 0.8));
            } else {
                rawMarks[fill] = n;   // an unvoiced grain every 5 ms
                rawPeriods[fill] = 0;
                fill++;
                n += rate / 200;
            }
        }
        // At least one mark, so nearestMark and periods[which] always have an entry.
        if (fill == 0) { rawMarks[0] = 0; fill = 1; }
        return new Analysis(audio, rate, Arrays.copyOf(rawMarks, fill),
                Arrays.copyOf(rawPeriods, fill), voicedFrom, voicedTo, wordHz);
    }

    /** The index of the mark nearest a position. */
    private static int nearestMark(int[] marks, double position) {
        // Needs the marks ascending, as analyse builds them.
        int at = Arrays.binarySearch(marks, (int) Math.round(position));
        if (at >= 0) return at;
        int after = -at - 1;
        if (after == 0) return 0;
        if (after >= marks.length) return marks.length - 1;
        int before = after - 1;
        // A tie goes to the earlier mark.
        return position - marks[before] <= marks[after] - position ? before : after;
    }

    /** Overlap-add one grain centred on a mark. */
    private static void overlapAdd(float[] src, int at, int period, float[] dst, int into) {
        // A Hann window over two periods: weight 1 at the mark and 0 a period away. Grains one
        // period apart overlap by half and sum to a steady level.
        for (int k = -period; k < period; k++) {
            int s = at + k;
            int t = into + k;
            // Parts of a grain outside either buffer are skipped sample by sample.
            if (s < 0 || s >= src.length || t < 0 || t >= dst.length) continue;
            double window = 0.5 + 0.5 * Math.cos(Math.PI * k / period);
            dst[t] += (float) (src[s] * window);
        }
    }

    /** Click-free entry and exit — the cut itself rarely falls on a zero crossing. */
    private static float[] fadeEdges(float[] audio, int rate) {
        // A 10 ms ramp, at most half the buffer so the two ramps never overlap. It works in place.
        int ramp = Math.min(audio.length / 2, rate / 100);
        for (int i = 0; i < ramp; i++) {
            float g = i / (float) ramp;
            audio[i] *= g;
            audio[audio.length - 1 - i] *= g;
        }
        return audio;
    }

    private Singer() {}
}
