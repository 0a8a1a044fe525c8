package app.game;

import core.EncodingException;
import encoding.EncoderSet;
import output.TextPain;
import qrcode.Mode;
import qrcode.Variant;
import qrcode.Version;
import qrencoder.CharTables;
import qrencoder.Step;
import support.Util;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Holds either text to encode, with an EncoderSet payload, or a game message, with a String
 * payload. Only the first kind can go through addTransitions and optimize; the second fails the
 * payload cast.
 */
public final class TextSegment {

    public final String text;
    public final boolean hasText;
    public final Object payload;
    public final Enum kind;

    public TextSegment(boolean hasText, String text, String payload, GameKind kind) {
        this.hasText = hasText;
        this.text = text;
        this.payload = payload;
        this.kind = kind;
    }

    // text to be encoded with the given charset; the payload holds its encoders
    public TextSegment(String text, Charset charset, boolean hasText, Variant kind) {
        this.text = text;
        this.hasText = hasText;
        this.payload = new EncoderSet(text, charset);
        this.kind = kind;
    }

    public static void storeIfBetter(Step[][][] steps, int index, Step step) {
        // A step is stored at the row where it ends, index + charCount, so a row index counts the
        // characters already consumed.
        Step[] edges = steps[index + step.charCount][step.encoderIndex];

        int i = switch (step.mode) {
            case KANJI -> 0;
            case ALPHANUMERIC -> 1;
            case NUMERIC -> 2;
            case BYTE -> 3;
            // The slot order must fit the 4-wide third dimension in optimize. Modes without a slot
            // throw.
            default -> throw new IllegalStateException("Illegal mode " + step.mode);
        };

        // Only the cheapest step per end row, encoder and mode slot is kept; on equal cost the
        // step stored first stays.
        if (edges[i] == null || edges[i].cost > step.cost) {
            edges[i] = step;
        }
    }

    public static boolean canEncodeChar(Mode mode, char c) {
        return switch (mode) {
            // Byte capability is checked per encoder in addTransitions, so this accepts every
            // character.
            case BYTE -> true; // done separately
            // Characters at or above '`' are never alphanumeric. Below it, a table entry of -1
            // marks a character this mode cannot hold.
            case ALPHANUMERIC -> (c < '`' ? CharTables.alphanumericTable[c] : -1) != -1;
            case NUMERIC -> c >= '0' && c <= '9';
            case KANJI -> CharTables.isKanji(String.valueOf(c));
            default -> false;
        };
    }

    public void addTransitions(Version version, Step[][][] steps, int index, Step previous) {
        var encoderSet = (EncoderSet) payload;
        var encoders = encoderSet.encoders;
        int encodersEnd = encoders.length;
        // A negative preferredIndex, or a preferred encoder that cannot take this character, makes
        // every encoder a byte-mode candidate.
        int encoderIndex = encoderSet.preferredIndex;
        // Only the preferred encoder is tried when it can encode the character
        if (encoderIndex >= 0 && encoders[encoderIndex].canEncode("" + text.charAt(index))) {
            encodersEnd = encoderIndex + 1;
        } else {
            encoderIndex = 0;
        }

        final int maxInputSequenceLength = text.length();

        // Transition to byte mode
        for (int i = encoderIndex; i < encodersEnd; i++) {
            char c = text.charAt(index);
            if (encoders[i].canEncode("" + c)) {
                storeIfBetter(steps, index, new Step(this, Mode.BYTE, index, i, 1, previous, version));
            }
        }

        // Transition to kanji mode
        char c = text.charAt(index);
        // Kanji, alphanumeric and numeric steps always record encoder index 0; only byte steps
        // vary it.
        if (canEncodeChar(Mode.KANJI, c)) {
            storeIfBetter(steps, index, new Step(this, Mode.KANJI, index, 0, 1, previous, version));
        }

        // Transition to alphanumeric mode
        if (canEncodeChar(Mode.ALPHANUMERIC, text.charAt(index))) {
            int numCharsRead;
            // A step takes two characters when the next one also fits: "AB" gives one 2-character
            // step, while a lone or final "A" gives a 1-character step.
            if (index < maxInputSequenceLength - 1 && canEncodeChar(Mode.ALPHANUMERIC, text.charAt(index+1))) {
                numCharsRead = 2;
            } else {
                numCharsRead = 1;
            }
            storeIfBetter(steps, index, new Step(this, Mode.ALPHANUMERIC, index, 0, numCharsRead, previous, version));
        }

        // Transition to numeric mode
        if (canEncodeChar(Mode.NUMERIC, text.charAt(index))) {
            int numCharsRead;
            // A step takes up to three digits: "123" gives 3, "12A" gives 2, and a final "7" gives
            // 1.
            if (index < maxInputSequenceLength - 1 && canEncodeChar(Mode.NUMERIC, text.charAt(index+1))) {
                if (index < maxInputSequenceLength - 2 && canEncodeChar(Mode.NUMERIC, text.charAt(index+2))) {
                    numCharsRead = 3;
                } else {
                    numCharsRead = 2;
                }
            } else {
                numCharsRead = 1;
            }
            storeIfBetter(steps, index, new Step(this, Mode.NUMERIC, index, 0, numCharsRead, previous, version));
        }
    }

    public TextPain optimize(Version version) throws EncodingException {
        // Empty text throws on charAt(0) in addTransitions, so text needs at least one character.
        final int numInputChars = text.length();
        var encoders = ((EncoderSet) payload).encoders;

        // Table of step transitions.
        // First dimension: input index for a character to be encoded.
        // Second dimension: encoder index, in encoders[].
        // Third dimension: mode slot (see storeIfBetter).
        final Step[][][] steps = new Step[numInputChars + 1][encoders.length][4];

        addTransitions(version, steps, 0, null);

        // Start from first node
        for (int index = 1; index <= numInputChars; index++) {
            for (int encoderIndex = 0 ; encoderIndex < encoders.length ; encoderIndex++) {
                for (int modeIndex = 0 ; modeIndex < 4 ; modeIndex++) {
                    Step currentStep = steps[index][encoderIndex][modeIndex];
                    if (currentStep != null && index < numInputChars) {
                        addTransitions(version, steps, index, currentStep);
                    }
                }
            }
        }

        // Find all graph endpoints
        int minBits = Integer.MAX_VALUE;
        int minStep = -1;
        int minEncoder = -1;

        for (int encoderIndex = 0 ; encoderIndex < encoders.length ; encoderIndex++) {
            for (int bitsIndex = 0 ; bitsIndex < 4 ; bitsIndex++) {
                Step step = steps[numInputChars][encoderIndex][bitsIndex];
                // Strict < keeps the lowest encoder and mode slot among equal costs.
                if (step != null && step.cost < minBits) {
                    minBits = step.cost;
                    minStep = bitsIndex;
                    minEncoder = encoderIndex;
                }
            }
        }

        // If we cannot find a solution, then the input cannot be encoded
        if (minEncoder < 0) {
            throw new EncodingException("Internal error: failed to encode \"" + text + "\"");
        }

        return new TextPain(this, version, steps[numInputChars][minEncoder][minStep]);
    }

    public static TextSegment create(GameKind gameKind, String descriptiveText, String payload) {
        return new TextSegment(true, descriptiveText, payload, gameKind);
    }

    public static Version charCountIndicator(int mode) {
        return Version.forNumber(switch (Util.ordinal(mode)) {
            case 0 -> 9;
            case 1 -> 26;
            default -> 40;
        });
    }

    public static TextSegment createNoText(GameKind gameKind, String payload) {
        // The title is joined to the payload, so title T and "You passed" become "T · You passed".
        return new TextSegment(false, null, gameKind.title + " · " + payload, gameKind);
    }

    public static TextSegment buildMessage(String eventPayload, String opponent, boolean own) {
        GameEvent event = GameEvent.parse(eventPayload);
        // Callers must handle null for a payload that does not parse.
        if (event == null) {
            return null;
        }
        List<String> deadStones = event.deadStones;
        int number = event.number;
        GameKind game = event.game;
        String more = event.move;
        String actor = own ? "You" : opponent;

        switch (Util.ordinal(event.kind)) {
            case 0 -> { // invitation or challenge
                String gameName = game.isRace() ? game.title.concat(" race") : game.title;
                StringBuilder description = new StringBuilder();
                String desc = event.option;

                if (game.isRace()) {
                    description.append(own ? "You challenged " + opponent : opponent + " challenges you");
                } else {
                    description.append(own ? "You invited " + opponent : opponent + " invites you");
                }

                Boolean white = event.white;
                if (white != null) {
                    // The flag gives the sender's colour. When it equals own, you play white, so
                    // an opponent's invitation with white false makes you white.
                    boolean yourColor = white == own;
                    description.append(" · you play ").append(yourColor ? "white" : "black");
                }

                if (desc != null) {
                    // Every lowercase x becomes ×, so "3x5" reads "3×5".
                    description.append(" · ").append(desc.replace('x', '×'));
                }

                return TextSegment.create(game, gameName, description.toString());
            }

            case 1 -> {
                return TextSegment.createNoText(game, actor + " said yes");
            }

            case 2 -> {
                return TextSegment.createNoText(game, actor + " said no thanks");
            }

            case 3 -> {
                String text = own ? "You gave up · " + opponent + " wins" : opponent + " gave up · you win";
                return TextSegment.create(game, game.title, text);
            }

            case 4 -> {
                return TextSegment.createNoText(game, own ? "You offered a draw" : opponent + " offers a draw");
            }

            case 5 -> {
                return TextSegment.create(game, game.title, "Draw agreed");
            }

            case 6 -> {
                return TextSegment.create(game, game.title, actor + " claimed a draw");
            }

            case 7 -> {
                String text;
                if (own) {
                    text = "You asked for move " + GameEvent.moveNumberText(game, number) + " again";
                } else {
                    text = opponent + " is waiting for move " + GameEvent.moveNumberText(game, number);
                }
                return TextSegment.createNoText(game, text);
            }

            case 8 -> { // move
                if (game == GameKind.SEA_BATTLE) {
                    String[] split = more.split(" ");
                    String shot = split[0];

                    if (shot.equals("x")) {
                        String text = own ? opponent + " sank your last ship · " + opponent + " wins"
                                : "You sank " + opponent + "'s last ship · you win";
                        return TextSegment.create(game, game.title, text);
                    }

                    String prefix;
                    // The shot result is credited to the other side: on your own move it reports
                    // the opponent's shot, and on theirs it reports yours.
                    prefix = own ? opponent : "You";
                    String what = null;
                    switch (shot) {
                        case "h" -> what = prefix + " hit";
                        case "m" -> what = prefix + " missed";
                        case "-" -> {}
                        default -> what = prefix + " sank a ship of " + shot.substring(1);
                    }
                    // split[1] must exist for every result except "x".
                    String turn = (own ? "You" : opponent) + " shot " + split[1];
                    return TextSegment.createNoText(game, what != null ? what + " · " + turn : turn);
                } else if ("pass".equals(more)) {
                    return TextSegment.createNoText(game, actor + " passed");
                } else {
                    return TextSegment.createNoText(game, actor + " played " + more);
                }
            }

            case 9 -> {
                return TextSegment.createNoText(game,
                        own ? "You showed your fleet" : opponent + " showed their fleet");
            }

            case 10 -> {
                // An empty list still yields a message, but deadStones must not be null.
                return TextSegment.createNoText(game,
                        deadStones.isEmpty() ? actor + " marked no dead stones"
                                : actor + " marked dead stones: " + String.join(" ", deadStones));
            }

            case 11 -> {
                return TextSegment.create(game, game.title, "Score agreed · game over");
            }

            case 12 -> {
                return TextSegment.createNoText(game, own ? "You want to play on" : opponent + " wants to play on");
            }

            case 13 -> { // puzzle result
                String text = actor + " solved it in " + GameEvent.formatClock(number)
                        + (more != null ? Util.countText(more.length(), " · ", " moves") : "");
                return TextSegment.create(game, game.title.concat(" race"), text);
            }

            default -> throw new IncompatibleClassChangeError();
        }
    }
}
