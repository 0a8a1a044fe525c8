/*
 * Assigns one lyric word to each chosen note of a song. It picks notes played by the genre's lyric
 * instruments, keeping one note per start time. It splits them into phrases at bar changes or
 * gaps, then seeds a random generator from a transposition-independent hash of each phrase's
 * melody. That generator fills word templates until the phrase has exactly one word per note.
 * Repeats of a melody within a section get different words. After a silence of a bar or more the
 * repeat counts reset, so later sections reuse the first set of words.
 */
package app.synth;

import app.game.Rng;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Holds the result as two parallel arrays: words[i] is sung on the note at song.events index
 * noteIndices[i].
 */
public final class LyricGenerator
{
    //region Instance Vars
    public final String[] words;
    public final int[] noteIndices;
    //endregion

    //region Word Banks
    public static final String[] nouns = {
            "night", "light", "heart", "rain", "road", "sky", "star", "sea", "fire",
            "dream", "town", "moon", "sun", "street", "wind", "home", "song",
            "time", "way", "hand", "door", "wave", "car", "bay",
            "lights", "stars", "eyes", "dawn", "dusk", "beach", "coast", "glow"
    };

    public static final String[] adjectives = {
            "blue", "red", "gold", "wild", "slow", "cold", "warm", "bright",
            "long", "late", "lost", "sweet", "deep", "soft", "last", "pale",
            "dark", "new", "old", "free"
    };

    public static final String[] verbs = {
            "stay", "run", "fall", "shine", "dream", "dance", "wait", "ride",
            "sing", "burn", "fly", "glow", "dive", "drift", "sway", "rise"
    };

    public static final String[] phrasalVerbs = {
            "take", "hold", "call", "turn", "shake", "drive", "move", "keep",
            "find", "save"
    };

    /**
     * Single-letter tokens are slots filled at random: N takes a noun, A an adjective, V a verb
     * and T a phrasal verb. The one-word templates are never chosen, because the filler branch
     * supplies those words.
     */
    public static final String[][] templates = {
            //filler
            {"oh"},
            {"yeah"},

            {"T", "me"},
            {"hold", "on"},
            {"oh", "A", "N"},
            {"V", "with", "me"},

            {"V", "all", "night"},
            {"in", "the", "A", "N"},
            {"we", "V", "on", "and", "on"},
            {"T", "me", "to", "the", "N"},

            {"we", "V", "through", "the", "N"},
            {"A", "N", "and", "A", "N"},
            {"you", "and", "I", "V", "in", "the", "N"},
            {"all", "the", "A", "N", "V", "for", "you"},
            {"one", "more", "N", "on", "the", "A", "N"},
            {"T", "me", "close", "in", "the", "A", "N"},
            {"I", "V", "for", "you", "in", "the", "A", "N"},
            {"don't", "let", "the", "A", "N", "go"}
    };
    //endregion

    //Constructor
    public LyricGenerator(int[] noteIndices, String[] words)
    {
        this.noteIndices = noteIndices;
        this.words = words;
    }

    /**
     * Generates lyrics for the notes of the genre's lyric instruments.
     *
     * @param song2 Contains seed and genre code for generation
     * @param song Song whose note events receive the lyrics
     *
     * @return LyricGenerator instance if successful, null if:
     *           - Genre has no supported instruments
     */
    public static LyricGenerator generate(Song2 song2, Song song)
    {
        // Returns null when the genre code is unknown or the genre has no lyric instruments.
        Set<SoundType> instruments = LyricGenerator.instrumentsFor(Genre.fromCode(song2.style));
        if (instruments == null) return null;

        List<NoteEvent> songEvents = song.events;

        boolean hasAccompaniment = false;
        for (NoteEvent event : songEvents)
        {
            // Guitar only carries lyrics when some KEYS event exists anywhere in the song.
            hasAccompaniment |= (event.sound == SoundType.KEYS);
        }

        ArrayList<Integer> candidates = new ArrayList<>();
        int lastStart = -1;
        for (int i = 0; i < songEvents.size(); i++)
        {
            NoteEvent event = songEvents.get(i);
            SoundType sound = event.sound;
            int start = event.start;

            if (!instruments.contains(sound)) continue;
            if (event.sound == SoundType.GUITAR && !hasAccompaniment) continue;
            // Notes starting together, as in a chord, get one syllable. Only the first such note
            // in event order is kept.
            if (start == lastStart) continue;

            candidates.add(i);
            lastStart = start;
        }

        ArrayList<List<Integer>> groups = new ArrayList<>();
        List<Integer> currentGroup = new ArrayList<>();
        int lastBar = -1;
        int groupEnd = Integer.MIN_VALUE;
        for (int i : candidates)
        {
            NoteEvent event = songEvents.get(i);
            int start = event.start;
            // A bar spans 32 ticks.
            int bar = start / 32;
            boolean newBar = (bar != lastBar);

            if (!currentGroup.isEmpty())
            {
                // A phrase ends when a note falls in a new bar, or when it starts 4 or more ticks
                // after the previous note ended.
                if (newBar || (start - groupEnd) >= 4)
                {
                    groups.add(currentGroup);
                    currentGroup = new ArrayList<>();
                }
            }

            currentGroup.add(i);
            groupEnd = start + event.length;
            lastBar = bar;
        }
        if (!currentGroup.isEmpty()) groups.add(currentGroup);

        ArrayList<Integer> allIndices = new ArrayList<>();
        ArrayList<String> allWords = new ArrayList<>();

        HashMap<Long, Integer> patternRepeats = new HashMap<>();
        int lastSectionEnd = Integer.MIN_VALUE;
        for (List<Integer> group : groups)
        {
            NoteEvent first = songEvents.get(group.get(0));
            NoteEvent last = songEvents.get(group.get(group.size() - 1));

            // A silence of at least one bar starts a new section, so the repeat counts start again
            // from zero.
            if (first.start - lastSectionEnd >= 32)
            {
                patternRepeats.clear();
            }
            lastSectionEnd = last.start + last.length;

            NoteEvent origin = songEvents.get(group.get(0));
            // This is an FNV-1a style hash over each note's start and pitch relative to the first
            // note. A melody transposed or moved in time therefore hashes the same.
            long patternHash = -3750763034362895579L;
            for (int index : group)
            {
                NoteEvent note = songEvents.get(index);
                // Adding 128 keeps downward intervals from going negative before they are mixed
                // into the hash.
                int relativePitch = 128 + (note.pitch - origin.pitch);
                int relativeStart = note.start - origin.start;
                patternHash = 1099511628211L * (patternHash ^ (long)relativeStart);
                patternHash = 1099511628211L * (patternHash ^ (long)relativePitch);
            }

            // Counts occurrences of this melody in the current section. The first occurrence gets
            // 1, which makes sectionHash 0.
            int instances = patternRepeats.merge(patternHash, 1, new MergeOp(0));
            long sectionHash = -7046029254386353131L * (instances - 1);

            long lyricsSeed = song2.seed ^ 0x6c79726963734cL ^ patternHash ^ sectionHash;
            Rng rng = new Rng(lyricsSeed, false);

            int syllablesNeeded = group.size();
            ArrayList<String> wordsGenerated = new ArrayList<>();
            while (wordsGenerated.size() < syllablesNeeded)
            {
                // Each pass appends a whole template, so the word count never exceeds the number
                // of notes.
                int remaining = syllablesNeeded - wordsGenerated.size();

                int bestFitLength = 0;
                for(String[] template : templates)
                {
                    // Finds the longest template that still fits. Templates are at most 8 words
                    // long.
                    if(template.length <= remaining) bestFitLength = Math.max(bestFitLength, template.length);
                }

                ArrayList<String[]> validTemplates = new ArrayList<>();
                for(String[] template : templates)
                {
                    // Allows templates up to 2 words shorter than the best fit. For example, with
                    // 5 notes left, templates of 3 to 5 words qualify. With 1 note left nothing
                    // qualifies.
                    if(template.length <= remaining && template.length >= bestFitLength - 2 && template.length > 1)
                    {
                        validTemplates.add(template);
                    }
                }

                if(validTemplates.isEmpty())
                {
                    // The first filler word is always "oh". Later fillers are "yeah" when
                    // rng.chance(50) is false, and "oh" otherwise.
                    wordsGenerated.add(!wordsGenerated.isEmpty() && !rng.chance(50) ? "yeah" : "oh");
                    continue;
                }

                for(String wordToken : validTemplates.get(rng.nextInt(validTemplates.size())))
                {
                    String word = switch(wordToken)
                    {
                        case "N" -> nouns[rng.nextInt(nouns.length)];
                        case "A" -> adjectives[rng.nextInt(adjectives.length)];
                        case "V" -> verbs[rng.nextInt(verbs.length)];
                        case "T" -> phrasalVerbs[rng.nextInt(phrasalVerbs.length)];
                        default -> wordToken;
                    };

                    wordsGenerated.add(word);
                }
            }
            String[] lyricsGenerated = wordsGenerated.toArray(new String[0]);

            for (int i = 0; i < group.size(); i++)
            {
                allIndices.add(group.get(i));
                allWords.add(lyricsGenerated[i]);
            }
        }

        int[] indicesArray = new int[allIndices.size()];
        for (int i = 0; i < indicesArray.length; i++) indicesArray[i] = allIndices.get(i);
        String[] wordsArray = allWords.toArray(new String[0]);

        return new LyricGenerator(indicesArray, wordsArray);
    }

    /**
     * Maps a genre ordinal to its lyric instruments. A null genre or an unlisted ordinal returns
     * null.
     */
    public static EnumSet<SoundType> instrumentsFor(Genre genre)
    {
        if (genre == null) return null;
        return switch(genre.ordinal())
        {
            case 0, 6 -> EnumSet.of(SoundType.VIBES, SoundType.FLUTE, SoundType.GUITAR);
            case 3 -> EnumSet.of(SoundType.VIBES);
            case 4 -> EnumSet.of(SoundType.LEAD_GUITAR);
            case 7 -> EnumSet.of(SoundType.CHIP_LEAD);
            case 8, 10, 11, 12 -> EnumSet.of(SoundType.SYNTH_LEAD);
            case 13 -> EnumSet.of(SoundType.ACCORDION);
            default -> null;
        };
    }
}
