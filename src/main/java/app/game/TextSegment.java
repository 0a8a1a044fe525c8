/*
 * Turns a game-event payload into one chat line. buildMessage parses the payload with
 * GameEvent.parse and picks a case by the ActionKind ordinal of the event kind. It phrases each
 * line from the viewer's side, using own and the opponent name. Each case ends in create, which
 * keeps a separate title, or in createNoText, which folds the game title into the payload and sets
 * hasText false.
 */
package app.game;

import app.util.ActionKind;

import java.util.List;

/**
 * A game message as a chat shows it: an optional title and a String payload describing the line.
 * (Its QR-encoder half, a copy of the zxing library's internals that nothing called, is left out:
 * the zxing jar encodes QR codes.)
 */
public final class TextSegment {

    public final String text;
    public final boolean hasText;
    /**
     * Holds a String in practice, since the only constructor takes a String payload.
     */
    public final Object payload;
    /**
     * Declared as a raw Enum, but the only constructor fills it with a GameType.
     */
    public final Enum kind;

    public TextSegment(boolean hasText, String text, String payload, GameType kind) {
        this.hasText = hasText;
        this.text = text;
        this.payload = payload;
        this.kind = kind;
    }

    public static TextSegment create(GameType gameKind, String descriptiveText, String payload) {
        return new TextSegment(true, descriptiveText, payload, gameKind);
    }

    public static TextSegment createNoText(GameType gameKind, String payload) {
        // text stays null and the title moves into the payload, so a title T and payload P give "T
        // · P".
        return new TextSegment(false, null, gameKind.title + " · " + payload, gameKind);
    }

    /**
     * Returns null when the payload does not parse; own selects the "You" wording for events the
     * viewer sent, otherwise the opponent is named.
     */
    public static TextSegment buildMessage(String eventPayload, String opponent, boolean own) {
        GameEvent event = GameEvent.parse(eventPayload);
        if (event == null) {
            return null;
        }
        List<String> deadStones = event.deadStones;
        int number = event.number;
        GameType game = event.game;
        String more = event.move;
        // Shared subject for the cases that word both sides the same way; the other cases build
        // their own sentences.
        String actor = own ? "You" : opponent;

        switch (ActionKind.ordinal(event.kind)) {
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
                    // Boolean unboxing compares the flag with own: an own event with white true
                    // gives white, and a received event with white false also gives white.
                    boolean yourColor = white == own;
                    description.append(" · you play ").append(yourColor ? "white" : "black");
                }

                if (desc != null) {
                    // Makes dimension-like options read naturally, so "19x19" shows as "19×19".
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
                    // The move number is formatted per game by GameEvent.moveNumberText, so the
                    // same number can read differently across games.
                    text = "You asked for move " + GameEvent.moveNumberText(game, number) + " again";
                } else {
                    text = opponent + " is waiting for move " + GameEvent.moveNumberText(game, number);
                }
                return TextSegment.createNoText(game, text);
            }

            case 8 -> { // move
                if (game == GameType.SEA_BATTLE) {
                    // The move must hold a result token and then the actor's shot, separated by a
                    // space, or split[1] fails further down.
                    String[] split = more.split(" ");
                    String shot = split[0];

                    // "x" ends the game, so it takes a titled line instead of a move line.
                    if (shot.equals("x")) {
                        String text = own ? opponent + " sank your last ship · " + opponent + " wins"
                                : "You sank " + opponent + "'s last ship · you win";
                        return TextSegment.create(game, game.title, text);
                    }

                    String prefix;
                    // The result token reports the other side's last shot, so on an own event it
                    // is credited to the opponent and on a received one to "You".
                    prefix = own ? opponent : "You";
                    String what = null;
                    switch (shot) {
                        case "h" -> what = prefix + " hit";
                        case "m" -> what = prefix + " missed";
                        case "-" -> {}
                        // "-" leaves what null so only the shot is shown; any other code names the
                        // ship by everything after its first character.
                        default -> what = prefix + " sank a ship of " + shot.substring(1);
                    }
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
                // number is shown through formatClock as elapsed time, and the move count is the
                // character length of the move string.
                String text = actor + " solved it in " + GameEvent.formatClock(number)
                        + (more != null ? " · " + more.length() + " moves" : "");
                return TextSegment.create(game, game.title.concat(" race"), text);
            }

            // Any ordinal outside 0 to 13 throws rather than producing a line.
            default -> throw new IncompatibleClassChangeError();
        }
    }
}
