package app.game;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parsing and rendering of the game lines players exchange as plain text. Every line starts with the game
 *  controller emoji and is one of:
 *  <ul>
 *    <li>a challenge: "Play &lt;game&gt;? [option[, option ...]. ]Update Hibbem to play."</li>
 *    <li>a request or an end: "&lt;game&gt;: yes, let's play!", "&lt;game&gt;: I give up.", "&lt;game&gt;: draw?", ...</li>
 *    <li>a move: "&lt;game&gt; &lt;number&gt; &lt;move&gt;", numbered "3." / "3..." where moves come in pairs, else "3:"</li>
 *  </ul> */
public final class GameEvent {

    public static final Pattern footerPattern = Pattern.compile("(?i)\\s*update hibbem to play[.!]*\\s*$");
    public static final Pattern PATTERN = footerPattern;

    public static final Pattern moveNumberDotsPattern = Pattern.compile("(\\d{1,4})(\\.\\.\\.|\\.)");   // N. = first move of pair N, N... = second
    public static final Pattern moveNumberPattern = Pattern.compile("(\\d{1,4}):?");   // a move number, optionally followed by a colon
    public static final Pattern fieldPattern = Pattern.compile("\\d{1,2}(-\\d{1,2}|(x\\d{1,2})+)");
    public static final Pattern chessMovePattern =
            Pattern.compile("(O-O(-O)?|0-0(-0)?|o-o(-o)?|[KQRBN][a-h]?[1-8]?x?[a-h][1-8]|[a-h](x[a-h])?[1-8](=?[QRBN])?)[+#]?[!?]*");
    public static final Pattern cellPattern = Pattern.compile("(?i)pass|[a-hj-t](1[0-9]|[1-9])"); // a Go intersection (no I column) or pass

    /** A sea battle reply: the result of the last shot (miss, hit, a sunk ship's size or the last ship),
     *  the next shot and an optional seal. */
    public static final Pattern seaShotPattern = Pattern.compile(
            "(?i)(?:(miss|hit|you sank my last ship|you sank my ([2-5]))[.!]*(?: you win[.!]*)? ?)?(?:i shoot ([a-j](?:10|[1-9]))[.!]*)? ?(?:seal ([A-Za-z0-9_-]{22}))?[.!]*");
    // Accepts "yes" and "yes, let's play", optionally followed by a seal (group 1).
    public static final Pattern yesPattern = Pattern.compile(
            "(?i)yes(?:,? let'?s play)?[.!]*(?: seal ([A-Za-z0-9_-]{22}))?[.!]*");
    public static final Pattern puzzlePattern = Pattern.compile("puzzle [0-9a-f]{16}"); // the puzzle id option of a challenge
    /** "solved in [h:]m:ss": optional hours in group 1, minutes in group 2, seconds in group 3. */
    public static final Pattern solvedTimePattern = Pattern.compile("solved in (?:(\\d{1,2}):)?([0-5]?\\d):([0-5]\\d)");
    public static final Pattern solvedWithKeyPattern = Pattern.compile("(?i)solved in (?:(\\d{1,2}):)?([0-5]?\\d):([0-5]\\d) with \\d+ moves?:? ([A-Za-z0-9_-]+)[.!]*"); // group 4: the moves, base64url
    /** A sea battle fleet: five "from-to" ship extents (group 1) and its key (group 2). */
    public static final Pattern fleetPattern = Pattern.compile("(?i)((?:[a-j](?:10|[1-9])-[a-j](?:10|[1-9]) ?){5}) key ([A-Za-z0-9_-]{22})[.!]*");

    public final GameType game;
    /** 1 challenge, 2 yes, 3 no, 4 give up, 5 draw offer, 6 draw agreed, 7 draw claim, 8 waiting for a move,
     *  9 move, 10 sea battle fleet, 11 Go dead stones, 12 Go score agreed, 13 Go play on, 14 solved. */
    public final int kind;
    public final String option;   // of 'Play <game>? <option>. Update Hibbem to play.'
    public final Boolean white;   // the challenger's colour, when the challenge names one
    /** A move's index, the index of the awaited move, or a puzzle's solve time in seconds. */
    public final int number;
    public final String move;
    /** The seal or key sent along with a yes, a move or a fleet. */
    public final String key;
    /** Sea battle: the ship extents of a fleet ("A5-C5 ..."). */
    public final String fleet;
    /** Go: the dead stones (empty = none dead); empty elsewhere. */
    public final List<String> deadStones;
    /** The puzzle id of a puzzle challenge. */
    public final String seal;

    /**
     * Fields are stored as given; the factories here always pass a list, never null, for
     * deadStones.
     */
    public GameEvent(GameType game, int kind, String option, Boolean white, int number,
                     String move, String key, String fleet, List<String> deadStones, String seal) {
        this.game = game;
        this.kind = kind;
        this.option = option;
        this.white = white;
        this.number = number;
        this.move = move;
        this.key = key;
        this.fleet = fleet;
        this.deadStones = deadStones;
        this.seal = seal;
    }

    public static String acceptText(GameType kind) {
        return "\ud83c\udfae " + kind.label + ": yes, let's play!";
    }

    /** The accept line, followed by " Seal <seal>" when a seal is given. */
    public static String acceptTextWithSeal(GameType kind, String seal) {
        String text = acceptText(kind);
        return seal == null ? text : text + " Seal " + seal;
    }

    /**
     * 3723 gives "1:02:03", 125 gives "2:05"; minutes are padded only when hours are shown.
     */
    public static String formatClock(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int rest = seconds % 60;
        return hours > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, rest)
                : String.format(Locale.ROOT, "%d:%02d", minutes, rest);
    }

    public static String challengeText(GameType kind, String seal, boolean calleeIsWhite) {
        List<String> options = new ArrayList<>();
        if (seal != null)
            options.add(seal);
        if (kind.allowsColorChoice)
            options.add("I'm " + (calleeIsWhite ? "white" : "black"));
        // Go keeps its label's case, other games are lower-cased; parse ignores case, so both read
        // back.
        return "\ud83c\udfae Play " + (kind == GameType.GO ? kind.label : kind.label.toLowerCase(Locale.ROOT)) + "? "
                + (options.isEmpty() ? "" : String.join(", ", options) + ". ")
                + "Update Hibbem to play.";
    }

    /** Lower-cases character by character, independent of the default locale. */
    public static String lowerCase(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++)
            chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    public static GameEvent ofMove(GameType game, int number, String move, String key) {
        return new GameEvent(game, 9, null, null, number, move, key, null, Collections.emptyList(), null);
    }

    /** One move line; sea battle lines go through seaBattleText. */
    public static String moveText(GameType game, int number, String move) {
        return game == GameType.SEA_BATTLE
                ? seaBattleText(number, move, null)
                : "\ud83c\udfae " + game.label + " "
                        + (game.pairedMoves ? moveNumberText(game, number) : moveNumberText(game, number) + ":")
                        + " " + move;
    }

    /** The move number as written in a move line: '3' or, for paired moves, '3.' / '3...'. */
    public static String moveNumberText(GameType game, int index) {
        if (!game.pairedMoves)
            return String.valueOf(index + 1);
        // Index 0 gives "1.", 1 gives "1...", 4 gives "3."; moveIndex turns these back into the
        // same index.
        return index / 2 + 1 + (index % 2 == 0 ? "." : "...");
    }

    /** null: not a game message. */
    public static GameEvent parse(String text) {
        if (text == null)
            return null;
        String line = text.trim();
        if (!line.startsWith("\ud83c\udfae"))    // U+1F3AE VIDEO GAME
            return null;
        // The emoji U+1F3AE is a surrogate pair, so it takes two chars; dropping exactly two
        // leaves the text after it.
        String rest = line.substring(2);
        if (rest.startsWith("\ufe0f"))           // U+FE0F VARIATION SELECTOR-16: may be present or absent
            rest = rest.substring(1);
        // A space must follow the emoji, so text glued to it is not a game line.
        if (rest.isEmpty() || !Character.isWhitespace(rest.charAt(0)))
            return null;
        rest = rest.replace('\u2019', '\'').replace('\u2018', '\'').replace('`', '\''); // typographic apostrophes
        rest = rest.replace("\u2026", "...");    // ellipsis character
        rest = rest.replace('\u00d7', 'x');      // multiplication sign
        // Whitespace runs are collapsed to single spaces here, so later splits on " " and fixed
        // prefixes such as "waiting for " and "dead stones " see exactly one space.
        rest = rest.replaceAll("\\s+", " ").trim();
        // Char-by-char lower-casing keeps the length of rest, so an index or prefix length found
        // in lower also holds in rest (see the two substrings on the same prefix further down).
        String lower = lowerCase(rest);
        if (lower.startsWith("play ")) {
            String body = lower.substring(5);
            int question = body.indexOf('?');
            if (question < 0)
                return null;
            String gameLabel = body.substring(0, question).trim();
            GameType kind = null;
            for (GameType candidate : GameType.values()) {
                if (candidate.label.toLowerCase(Locale.ROOT).equals(gameLabel)) {
                    kind = candidate;
                    break;
                }
            }
            if (kind == null)
                return null;
            boolean colorOption = kind.allowsColorChoice;
            String options = body.substring(question + 1).trim();
            // Options end at the first '.', which is the one before the footer; anything after it
            // is ignored.
            int cut = options.indexOf('.');
            if (cut >= 0)
                options = options.substring(0, cut);
            String option = null;
            Boolean white = null;
            String seal = null;
            // Options are lower case here, so only lower-case entries of kind.options can match;
            // parsing stops at the first unknown option and keeps what it has so far.
            for (String opt : options.split(",")) {
                opt = opt.trim();
                if (opt.isEmpty())
                    continue;
                if (kind.options.contains(opt))
                    option = opt;
                else if (colorOption && (opt.equals("i'm white") || opt.equals("i am white") || opt.equals("im white")))
                    white = Boolean.TRUE;
                else if (colorOption && (opt.equals("i'm black") || opt.equals("i am black") || opt.equals("im black")))
                    white = Boolean.FALSE;
                else if (kind.usesSeal() && puzzlePattern.matcher(opt).matches())
                    seal = opt.substring(7); // strip the 'puzzle ' keyword
                else
                    break;
            }
            // A puzzle game's challenge without a puzzle id is not accepted.
            if (kind.usesSeal() && seal == null)
                return null;
            return new GameEvent(kind, 1, option, white, 0, null, null, null, Collections.emptyList(), seal);
        }
        // The first kind whose label starts the line and is followed by ':' or ' ' decides the
        // result; later kinds are not tried once one has returned.
        for (GameType game : GameType.values()) {
            String prefix = game.label.toLowerCase(Locale.ROOT);
            if (!lower.startsWith(prefix))
                continue;
            String head = rest.substring(prefix.length());
            String tail = lower.substring(prefix.length());
            // " fleet:" is seven characters; the fleet is matched on head, not tail, so the key
            // keeps its case.
            if (game == GameType.SEA_BATTLE && tail.startsWith(" fleet:")) {
                Matcher m = fleetPattern.matcher(head.substring(7).trim());
                if (!m.matches())
                    return null;
                return new GameEvent(GameType.SEA_BATTLE, 10, null, null, 0, null, m.group(2),
                        m.group(1).trim().toUpperCase(Locale.ROOT), Collections.emptyList(), null);
            }
            // '<game>: ...' lines are requests and ends; '<game> <number> <move>' lines are moves.
            if (head.startsWith(":")) {
                String req = head.substring(1).trim();
                String reqLower = lowerCase(req);
                if (reqLower.startsWith("waiting for ")) {
                    // "waiting for " is twelve characters; the rest must be a move number of this
                    // game, e.g. "3..." for paired moves.
                    int replyTo = moveIndex(game, req.substring(12));
                    return replyTo < 0 ? null : new GameEvent(game, 8, null, null, replyTo, null, null, null,
                            Collections.emptyList(), null);
                }
                // Matched on req rather than reqLower so a seal keeps its case; the pattern itself
                // ignores case.
                Matcher y = yesPattern.matcher(req);
                if (y.matches()) {
                    // a sea battle yes must carry a seal, any other yes must not
                    boolean sealed = y.group(1) != null;
                    return sealed != (game == GameType.SEA_BATTLE) ? null
                            : new GameEvent(game, 2, null, null, 0, null, y.group(1), null, Collections.emptyList(), null);
                }
                if (game == GameType.GO && reqLower.startsWith("dead stones ")) {
                    List<String> dead = new ArrayList<>();
                    // "dead stones " is twelve characters; "none" gives an empty list, and any
                    // token that is not an intersection, including "pass", rejects the whole line.
                    String deadSpec = stripTrailingPunctuation(req.substring(12).trim());
                    if (!deadSpec.equalsIgnoreCase("none")) {
                        for (String stone : deadSpec.split(" ")) {
                            if (!cellPattern.matcher(stone).matches() || stone.equalsIgnoreCase("pass"))
                                return null;
                            dead.add(stone.toUpperCase(Locale.ROOT));
                        }
                    }
                    return new GameEvent(game, 11, null, null, 0, null, null, null, List.copyOf(dead), null);
                }
                if (game == GameType.X) {
                    // Matched on req because base64url is case-sensitive; lower-casing would
                    // change the decoded bytes.
                    Matcher s = solvedWithKeyPattern.matcher(req);
                    if (s.matches()) {
                        // base64url: a 16-bit big-endian move count, then four 2-bit moves per byte (U, D, L, R)
                        String solution = null;
                        byte[] bytes;
                        try {
                            bytes = Base64.getUrlDecoder().decode(s.group(4));
                        }
                        catch (IllegalArgumentException ex) {
                            bytes = null;
                        }
                        if (bytes != null && bytes.length >= 2) {
                            // Big-endian: bytes 0x01 0x05 give a count of 261.
                            int count = (bytes[0] & 0xff) << 8 | bytes[1] & 0xff;
                            // The length must fit the count exactly: 5 moves need (5+3)/4 = 2 data
                            // bytes, 4 bytes in all; a count of 0 needs just the 2 header bytes
                            // and gives an empty solution.
                            if (bytes.length == (count + 3) / 4 + 2) {
                                StringBuilder moves = new StringBuilder(count);
                                for (int index = 0; index < count; index++)
                                    moves.append("UDLR".charAt(bytes[index / 4 + 2] >> 6 - index % 4 * 2 & 3));
                                solution = moves.toString();
                            }
                        }
                        if (solution == null)
                            return null;
                        // "1:02:03" gives 3600 + 120 + 3 = 3723 seconds; without hours "2:05"
                        // gives 125.
                        int solvedIn = (s.group(1) == null ? 0 : Integer.parseInt(s.group(1))) * 3600
                                + Integer.parseInt(s.group(2)) * 60 + Integer.parseInt(s.group(3));
                        return new GameEvent(game, 14, null, null, solvedIn, solution, null, null, Collections.emptyList(), null);
                    }
                } else if (game.usesSeal()) {
                    // solvedTimePattern has no case flag, so it is matched on the lower-cased
                    // text.
                    Matcher s = solvedTimePattern.matcher(stripTrailingPunctuation(reqLower));
                    if (s.matches())
                        return new GameEvent(game, 14, null, null, (s.group(1) == null ? 0 : Integer.parseInt(s.group(1))) * 3600
                                + Integer.parseInt(s.group(2)) * 60 + Integer.parseInt(s.group(3)), null, null, null, Collections.emptyList(), null);
                }
                // Commas are dropped and spaces collapsed, so "No, thanks!" becomes "no thanks"
                // and "Draw agreed." becomes "draw agreed".
                String ending = stripTrailingPunctuation(reqLower.replace(",", "").replaceAll(" +", " "));
                int endingCode;
                switch (ending) {
                    case "i give up":       endingCode = 0; break;
                    case "draw?":           endingCode = 1; break;
                    case "draw agreed":     endingCode = 2; break;
                    case "i claim a draw":  endingCode = 3; break;
                    case "no":              endingCode = 4; break;
                    case "let's play on":   endingCode = 5; break;
                    // Typographic apostrophes were already turned into ' above, so only the
                    // apostrophe-less spelling needs its own case.
                    case "lets play on":    endingCode = 6; break;
                    case "score agreed":    endingCode = 7; break;
                    case "no thanks":       endingCode = 8; break;
                    default:                endingCode = -1;
                }
                int kind;
                // An ending maps to a kind only where the game allows it; 0 marks an ending this
                // game does not have, and the line is rejected.
                switch (endingCode) {
                    case 0:
                        kind = 4;
                        break;
                    case 1:
                        kind = game.hasDrawOffers ? 5 : 0;
                        break;
                    case 2:
                        kind = game.hasDrawOffers ? 6 : 0;
                        break;
                    case 3:
                        kind = game == GameType.CHESS ? 7 : 0;
                        break;
                    case 4:
                    case 8:
                        kind = 3;
                        break;
                    case 5:
                    case 6:
                        kind = game == GameType.GO ? 13 : 0;
                        break;
                    case 7:
                        kind = game == GameType.GO ? 12 : 0;
                        break;
                    default:
                        kind = 0;
                        break;
                }
                if (kind == 0)
                    return null;
                return new GameEvent(game, kind, null, null, 0, null, null, null, Collections.emptyList(), null);
            }
            // The label is only a prefix of a longer word, so the next kind is tried.
            if (!head.startsWith(" "))
                continue;
            head = head.trim();
            int space = head.indexOf(' ');
            if (space < 0)
                return null;
            String prefixToken = head.substring(0, space);   // the move number
            // Unpaired moves must be numbered "3:"; a number without the colon does not make a
            // move line.
            if (!game.pairedMoves && !prefixToken.endsWith(":"))
                return null;
            int move = moveIndex(game, prefixToken);
            if (move < 0)
                return null;
            String action = head.substring(space + 1).trim();
            // The cases follow GameType's declaration order; reordering the enum changes which
            // parser a kind gets.
            switch (game.ordinal()) {
                case 0: {
                    String field = lowerCase(stripTrailingPunctuation(action));
                    return fieldPattern.matcher(field).matches() ? ofMove(game, move, field, null) : null;
                }
                case 1: {
                    Matcher m = seaShotPattern.matcher(action);
                    if (!m.matches())
                        return null;
                    // the result of the last shot: 'm' miss, 'h' hit, 's2'..'s5' sunk ship size, 'x' last ship sunk, '-' none
                    String result = m.group(1) == null ? "-"
                            : m.group(1).equalsIgnoreCase("miss") ? "m"
                            : m.group(1).equalsIgnoreCase("hit") ? "h"
                            : m.group(2) != null ? "s" + Integer.parseInt(m.group(2))
                            : "x";
                    if ((move == 0) != result.equals("-") || result.equals("x") == (m.group(3) != null))
                        return null;   // only the first line has no result; every line but the winning one has a shot
                    // The move is stored as "<result> <shot>", e.g. "- A5" for the first line or
                    // "h B7", and just "x" for the winning line; seaBattleText splits it back on
                    // the space.
                    return ofMove(GameType.SEA_BATTLE, move,
                            result.equals("x") ? result : result + " " + m.group(3).toUpperCase(Locale.ROOT),
                            m.group(4));
                }
                case 2: {
                    String go = stripTrailingPunctuation(action);
                    if (!cellPattern.matcher(go).matches())
                        return null;
                    return ofMove(game, move, go.equalsIgnoreCase("pass") ? "pass" : go.toUpperCase(Locale.ROOT), null);
                }
                case 5: {
                    String san = stripTrailingPunctuation(action);
                    return chessMovePattern.matcher(san).matches() ? ofMove(game, move, san, null) : null;
                }
                default:
                    return null;
            }
        }
        return null;
    }

    /** The move index a move number stands for, or -1 if the token is not a valid move number. */
    public static int moveIndex(GameType game, String token) {
        boolean pairedMoves = game.pairedMoves;
        String label = token.trim();
        // This lets "waiting for 3." parse for unpaired games; move lines already demand the colon
        // before reaching here.
        if (!pairedMoves && label.matches("\\d+[.!]"))   // tolerate '3.' or '3!' where a plain number is expected
            label = label.substring(0, label.length() - 1);
        if (pairedMoves) {
            Matcher m = moveNumberDotsPattern.matcher(label);
            // Numbers start at 1: "3..." gives (3-1)*2+1 = 5, and "0." is rejected.
            return m.matches() && Integer.parseInt(m.group(1)) >= 1
                    ? (Integer.parseInt(m.group(1)) - 1) * 2 + (m.group(2).equals("...") ? 1 : 0)
                    : -1;
        }
        Matcher m = moveNumberPattern.matcher(label);
        // At most four digits, so the index is between 0 and 9998 and parseInt cannot overflow.
        return m.matches() && Integer.parseInt(m.group(1)) >= 1 ? Integer.parseInt(m.group(1)) - 1 : -1;
    }

    /** A puzzle game's challenge line. */
    public static String puzzleText(GameType game, String firstMove, String seal) {
        String label = game == GameType.GO ? game.label : game.label.toLowerCase(Locale.ROOT);
        return "\ud83c\udfae Play " + label + "? " + firstMove + ", puzzle " + seal + ". Update Hibbem to play.";
    }

    public static String giveUpText(GameType game) {
        return "\ud83c\udfae " + game.label + ": I give up.";
    }

    /** One sea battle line: the result of the last shot, the next shot and an optional seal. */
    public static String seaBattleText(int number, String text, String signature) {
        String[] parts = text.split(" ");
        // Index 0 is written as "1:", as for other unpaired move numbers.
        StringBuilder result = new StringBuilder("\ud83c\udfae Sea battle " + (number + 1) + ": ");
        switch (parts[0]) {
            case "m":
                result.append("miss. ");
                break;
            case "h":
                result.append("hit! ");
                break;
            case "x":
                result.append("you sank my last ship. You win! ");
                break;
            case "-":
                break;
            default:
                // Any other result is "s<size>"; dropping the 's' leaves the ship size, e.g. "s3"
                // gives "you sank my 3. ".
                result.append("you sank my ").append(parts[0].substring(1)).append(". ");
        }
        if (parts.length > 1)
            result.append("I shoot ").append(parts[1]).append(". ");
        if (signature != null)
            result.append("Seal ").append(signature);
        // Trimming removes the trailing space left when no seal follows.
        return result.toString().trim();
    }

    /** Removes the "Update Hibbem to play." footer from a challenge line; other text is returned as is. */
    public static String stripFooter(String body) {
        if (body == null)
            return null;
        GameEvent game = parse(body);
        // The whole body is parsed first, so only a valid challenge line loses its footer.
        return game == null || game.kind != 1 ? body : footerPattern.matcher(body).replaceFirst("");
    }

    public static String stripTrailingPunctuation(String text) {
        // Repeated marks and the spaces between them all go: "e4 !." becomes "e4".
        while (text.endsWith(".") || text.endsWith("!"))
            text = text.substring(0, text.length() - 1).trim();
        return text;
    }

    /** A move line under the name some callers give moveText. */
    public static String create(GameType game, int number, String move) {
        return moveText(game, number, move);
    }

    /** A solve time, as formatClock writes it. */
    public static String duration(int seconds) {
        return formatClock(seconds);
    }

    /** The move number as written in a move line, as moveNumberText writes it. */
    public static String moveName(GameType game, int index) {
        return moveNumberText(game, index);
    }
}
