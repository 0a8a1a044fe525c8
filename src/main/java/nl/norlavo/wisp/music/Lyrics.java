package nl.norlavo.wisp.music;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generated lyrics: one word on each onset of the style's tune parts, with the
 * onsets grouped into phrases and each phrase filled from word patterns.
 * Phrases of the same shape heard again close together get words from the
 * same seeded stream, counted by how often that shape was heard.
 */
public final class Lyrics {
    /** Mixed into the seed of every line's word stream. */
    private static final long SALT = 0x6c79726963734cL;

    /**
     * Which instruments sing, per style; null for styles that don't.
     */
    static Set<Score.Part> tune(Style style) {
        if (style == null) return null;
        return switch (style) {
            case LOFI_HIP_HOP, LOUNGE -> EnumSet.of(Score.Part.VIBES, Score.Part.FLUTE, Score.Part.GUITAR);
            case REGGAETON, SYNTHWAVE, DISCO -> EnumSet.of(Score.Part.SYNTH_LEAD);
            case CHIPTUNE -> EnumSet.of(Score.Part.CHIP_LEAD);
            case PUNK_ROCK -> EnumSet.of(Score.Part.LEAD_GUITAR);
            case DUBSTEP -> EnumSet.of(Score.Part.VIBES);
            case null, default -> null;
        };
    }

    /** @return Whether this style has a vocal track. */
    public static boolean sings(Style style) {
        return tune(style) != null;
    }

    /** Indices into the score's notes, with the word sung on each, in time order. */
    public final int[] notes;
    public final String[] words;

    private Lyrics(int[] notes, String[] words) {
        this.notes = notes;
        this.words = words;
    }

    /**
     * Extract the vocal phrases and fill them with lyrics.
     *
     * @param song The song; its seed makes the lyrics reproducible.
     * @param score The score, of which the melody and phrasing are extracted.
     * @return Lyrics for this style/score combination, or null if the style doesn't sing.
     */
    public static Lyrics of(Song song, Score score) {
        Set<Score.Part> sing = tune(song.style());
        if (sing == null) return null;
        // The guitar only sings when there are keys in the score.
        boolean hasKeys = false;
        // Keys may appear anywhere in the score, so all notes are scanned before any onset is
        // picked.
        for (Score.Note n : score.notes) hasKeys |= n.part == Score.Part.KEYS;
        List<Integer> all = new ArrayList<>();
        int lastBar = -1, lastStep = -1;
        // Vocal onsets, one syllable each: the designated parts, guitar
        // only with keys, never two at once.
        for (int i = 0; i < score.notes.size(); i++) {
            Score.Note n = score.notes.get(i);
            if (!sing.contains(n.part) || n.part == Score.Part.GUITAR && !hasKeys)
                continue;
            // A note is skipped if it shares its step with the last sung one, so several pitches
            // struck together give one syllable.
            if (n.step != lastStep) {
                all.add(i);
                lastStep = n.step; }
        }

        // Phrases: split at a new 32-step section or a gap of 4 steps or more.
        List<List<Integer>> phrases = new ArrayList<>();
        List<Integer> current = new ArrayList<>();
        int lastEnd = Integer.MIN_VALUE;
        for (int i : all) {
            Score.Note n = score.notes.get(i);
            // A section is 32 steps: notes at steps 30 and 33 land in sections 0 and 1 and split
            // into two phrases.
            int bar = n.step/32;
            boolean newSection = bar != lastBar;
            // The gap is measured from the previous note's end, not its onset: a note ending at 10
            // followed by one at 14 starts a new phrase.
            boolean gap = newSection || (n.step - lastEnd) >= 4;
            if (!current.isEmpty() && gap) {
                phrases.add(current);
                current = new ArrayList<>();
            }
            current.add(i);
            lastEnd = n.step + n.length;
            lastBar = bar;
        }
        if (!current.isEmpty()) phrases.add(current);

        // Repeats of a shape are counted until a silence of 32 steps or more
        // between phrases, which starts the count again.
        List<Integer> noteIdx = new ArrayList<>();
        List<String> noteWords = new ArrayList<>();
        Map<Long, Integer> heard = new HashMap<>();
        int lastPhraseEnd = Integer.MIN_VALUE;
        for (List<Integer> phrase : phrases) {
            Score.Note first = score.notes.get(phrase.get(0));
            Score.Note last = score.notes.get(phrase.get(phrase.size() - 1));
            // After such a silence a shape counts from zero again, so it gets the same words as
            // its first hearing.
            if (first.step - lastPhraseEnd >= 32) heard.clear();
            lastPhraseEnd = last.step + last.length;
            // The words depend on the song's seed, the phrase shape and how
            // often that shape has been heard.
            long shape = shape(score, phrase);
            // rep is 0 on a shape's first hearing in this stretch, 1 on the second, and so on.
            int rep = heard.merge(shape, 1, Integer::sum) - 1;
            // The same seed, shape and count give the same words, so repeated phrases repeat their
            // lyrics; rep 0 adds nothing to the mix.
            Rng r = new Rng(song.seed ^ SALT ^ shape ^ rep*-7046029254386353131L);
            // line() returns exactly phrase.size() words, which the loop below relies on.
            String[] words = line(r, phrase.size());
            for (int i = 0; i < phrase.size(); i++) {
                noteIdx.add(phrase.get(i));
                noteWords.add(words[i]);
            }
        }

        int[] out = new int[noteIdx.size()];
        for (int i = 0; i < out.length; i++) out[i] = noteIdx.get(i);
        return new Lyrics(out, noteWords.toArray(new String[0]));
    }

    /**
     * A hash of a phrase's shape: each note's step and pitch relative to the
     * phrase's first note.
     */
    static long shape(Score score, List<Integer> phrase) {
        Score.Note head = score.notes.get(phrase.get(0));
        // FNV-1a 64-bit offset basis and prime, with a whole int XORed in per round instead of a
        // byte.
        long h = 0xcbf29ce484222325L;
        for (int i : phrase) {
            Score.Note o = score.notes.get(i);
            // Relative values make a phrase that is moved in time or transposed hash the same.
            h = (h ^ (o.step - head.step)) * 0x100000001b3L;
            // The +128 keeps intervals down to -127 non-negative, so a falling interval does not
            // flip the high bits through sign extension.
            h = (h ^ ((o.pitch - head.pitch) + 128)) * 0x100000001b3L;
        }
        return h;
    }

    /**
     * Write one line: patterns of at least two words, near the widest that
     * still fits, until the line is full; "oh" or "yeah" when none fits.
     * @param size Number of notes in the line.
     */
    static String[] line(Rng r, int size) {
        List<String> out = new ArrayList<>();
        while (out.size() < size) {
            int room = size - out.size();
            int widest = 0;
            List<String[]> fits = new ArrayList<>();
            // The widest pattern that still fits the remaining room.
            for (String[] pat : PATTERNS) if (pat.length <= room) widest = Math.max(widest, pat.length);
            for (String[] pat : PATTERNS)
                if (pat.length <= room && pat.length >= widest - 2 && pat.length > 1) fits.add(pat);
            // This happens only with one slot left, since two-word patterns fit any larger room.
            if (fits.isEmpty()) {
                // A line's first word here is always "oh"; later fillers are "oh" or "yeah" at
                // even odds.
                out.add(!out.isEmpty() && !r.chance(50) ? "yeah" : "oh");
                continue;
            }
            for (String slot : fits.get(r.nextInt(fits.size())))
                out.add(switch (slot) {
                    case "N" -> r.pick(NOUNS);
                    case "A" -> r.pick(ADJECTIVES);
                    case "V" -> r.pick(VERBS);
                    case "T" -> r.pick(ME_VERBS);
                    // Any other slot is a literal word.
                    default -> slot;
                });
        }
        return out.toArray(new String[0]);
    }

    // Words for the pattern slots: N nouns, A adjectives, V verbs, T verbs taking "me".
    static final String[] NOUNS = {
        "night", "light", "heart", "rain", "road", "sky", "star", "sea",
        "fire", "dream", "town", "moon", "sun", "street", "wind", "home",
        "song", "time", "way", "hand", "door", "wave", "car", "bay",
        "lights", "stars", "eyes", "dawn", "dusk", "beach", "coast", "glow"};
    static final String[] ADJECTIVES = {
        "blue", "red", "gold", "wild", "slow", "cold", "warm", "bright",
        "long", "late", "lost", "sweet", "deep", "soft", "last", "pale",
        "dark", "new", "old", "free"};
    static final String[] VERBS = {
        "stay", "run", "fall", "shine", "dream", "dance", "wait", "ride",
        "sing", "burn", "fly", "glow", "dive", "drift", "sway", "rise"};
    static final String[] ME_VERBS = {
        "take", "hold", "call", "turn", "shake", "drive", "move", "keep",
        "find", "save"};

    private static final String[][] PATTERNS = {
        {"oh"}, {"yeah"},
        {"T","me"}, {"hold","on"},
        {"oh","A","N"}, {"V","with","me"}, {"V","all","night"}, {"in","the","A","N"},
        {"we","V","on","and","on"}, {"T","me","to","the","N"},
        {"we","V","through","the","N"}, {"A","N","and","A","N"},
        {"you","and","I","V","in","the","N"},
        {"all","the","A","N","V","for","you"},
        {"one","more","N","on","the","A","N"},
        {"T","me","close","in","the","A","N"},
        {"I","V","for","you","in","the","A","N"},
        {"don't","let","the","A","N","go"},
    };
}
