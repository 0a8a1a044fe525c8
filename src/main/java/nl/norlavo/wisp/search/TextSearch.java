package nl.norlavo.wisp.search;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Case- and accent-insensitive substring search over message texts.
 *
 * <p>Search folds the query the same way as the text indexed in {@link #prepare}, so case,
 * accents and ligatures never matter. Pure Java.
 */
public final class TextSearch {

    /** One indexed piece of text: an id and its text. */
    public static final class Entry {
        public final long id;
        public final String text;

        public Entry(long id, String text) {
            this.id = id;
            // Null text is stored as "", so prepare never folds null.
            this.text = text == null ? "" : text;
        }
    }

    /** The folded corpus, built once and reused across searches. */
    public static final class Prepared {
        /**
         * Parallel arrays: folded[i] is the folded text of ids[i].
         */
        final long[] ids;
        final String[] folded;

        Prepared(long[] ids, String[] folded) {
            this.ids = ids;
            this.folded = folded;
        }

        public int size() {
            return ids.length;
        }

        /** Index of the entry with the given id, or -1. */
        public int indexOf(long id) {
            // Linear scan. If an id repeats, the first index is returned.
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == id) {
                    return i;
                }
            }
            return -1;
        }

    }

    private TextSearch() {}

    /** Folds the corpus once (the expensive step) so later searches only compare. */
    public static Prepared prepare(List<Entry> entries) {
        int n = entries.size();
        long[] ids = new long[n];
        String[] folded = new String[entries.size()];
        for (int i = 0; i < n; i++) {
            ids[i] = entries.get(i).id;
            folded[i] = fold(entries.get(i).text).text;
        }
        return new Prepared(ids, folded);
    }

    /** Ids of the entries whose text contains {@code query}, folded, in corpus order. */
    public static List<Long> messagesWith(Prepared corpus, String query) {
        // The query is trimmed and folded like the corpus, so "CAFÉ " finds "café".
        String needle = fold(query.trim()).text;
        // A blank query matches nothing rather than everything.
        if (needle.isEmpty()) {
            return Collections.emptyList();
        }
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < corpus.ids.length; i++) {
            if (corpus.folded[i].contains(needle)) {
                ids.add(corpus.ids[i]);
            }
        }
        return ids;
    }

    public static List<Long> messagesWith(List<Entry> entries, String query) {
        return messagesWith(prepare(entries), query);
    }

    /**
     * Match ranges {@code [start,end)} of {@code query} in {@code text}, folded.
     * Covers combining marks too (e.g. the marks of a decomposed character), so
     * the full grapheme is highlighted.
     */
    public static List<int[]> find(String text, String query) {
        String needle = fold(query.trim()).text;
        List<int[]> matches = new ArrayList<>();
        if (needle.isEmpty() || text == null) {
            return matches;
        }
        Folded folded = fold(text);
        int from = 0, hit;
        while ((hit = folded.text.indexOf(needle, from)) >= 0) {
            // The last folded char of the hit gives the end of its source character. For "æ"
            // folded to "ae", a hit ending on "a" still ends after the whole "æ".
            int end = folded.originEnd[hit + needle.length() - 1];
            // Include combining marks that trail the last matched character.
            while (end < text.length() && isMark(text.codePointAt(end))) {
                end += Character.charCount(text.codePointAt(end));
            }
            matches.add(new int[] {folded.origin[hit], end});
            // Searching resumes after the source characters of the hit, so matches never overlap.
            from = hit + needle.length();
            while (from < folded.text.length() && folded.origin[from] < end) {
                from++;
            }
        }
        return matches;
    }

    /** Folded text mapped back to the original so match positions can be drawn onto the unfolded text. */
    public static final class Folded {
        public final String text;
        public final int[] origin;
        public final int[] originEnd;

        Folded(String text, int[] origin, int[] originEnd) {
            this.text = text;
            this.origin = origin;
            this.originEnd = originEnd;
        }
    }

    /**
     * Lowercases {@code s} and strips its accents, remembering for every folded character
     * the range {@code [origin, originEnd)} of the source character it came from.
     */
    public static Folded fold(String s) {
        StringBuilder out = new StringBuilder(s.length());
        List<int[]> owners = new ArrayList<>(s.length());
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            // For a surrogate pair next moves two chars, so the recorded range covers the whole
            // code point.
            int next = i + Character.charCount(cp);
            // ASCII path: one source char gives exactly one folded char.
            if (cp < 0x80) {
                out.append(Character.toLowerCase((char) cp));
                owners.add(new int[] {i, next});
            } else {
                // NFD splits an accented letter into its base and its marks, e.g. "é" into "e" and
                // U+0301. The marks are dropped below.
                String nfd = Normalizer.normalize(new String(Character.toChars(cp)), Normalizer.Form.NFD);
                StringBuilder base = new StringBuilder(2);
                for (int j = 0; j < nfd.length(); ) {
                    int dcp = nfd.codePointAt(j);
                    if (!isMark(dcp)) {
                        base.appendCodePoint(dcp);
                    }
                    j += Character.charCount(dcp);
                }
                String folded = plain(base.toString().toLowerCase(Locale.ROOT));
                // One code point can give zero, one or several folded chars ("æ" gives two). Each
                // one maps back to the same source range, which keeps origin and originEnd as long
                // as the folded text.
                for (int j = 0; j < folded.length(); j++) {
                    out.append(folded.charAt(j));
                    owners.add(new int[] {i, next});
                }
            }
            i = next;
        }
        int n = owners.size();
        int[] origin = new int[n];
        int[] originEnd = new int[n];
        for (int j = 0; j < n; j++) {
            origin[j] = owners.get(j)[0];
            originEnd[j] = owners.get(j)[1];
        }
        return new Folded(out.toString(), origin, originEnd);
    }

    /** Whether {@code cp} is a combining mark. */
    private static boolean isMark(int cp) {
        int type = Character.getType(cp);
        return type == Character.NON_SPACING_MARK
                || type == Character.ENCLOSING_MARK
                || type == Character.COMBINING_SPACING_MARK;
    }

    /** Maps letters NFD cannot decompose to plain ASCII looks. */
    private static String plain(String s) {
        // The whole folded code point is compared, so a letter is replaced only when it stands
        // alone.
        switch (s) {
            case "ł": return "l";
            case "ø": return "o";
            case "đ": return "d";
            case "æ": return "ae";
            case "œ": return "oe";
            case "ß": return "ss";
            case "ı": return "i";
            default: return s;
        }
    }

}
