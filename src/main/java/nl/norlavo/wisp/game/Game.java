package nl.norlavo.wisp.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A game between two people. It does not know how it is shown, it does not know transport and it
 * cannot change itself; {@link #step} returns a new one instead.
 */
public final class Game {

    /** The format version written by {@link #toBytes}. */
    private static final byte VERSION = 2;

    /** Which rules this game is played by. */
    public final GameKind kind;

    /**
     * Where the invitation or the play stands; most texts are refused unless this is PLAYING.
     */
    public final Status status;

    /** The board the game is played on, as the accepted invitation named it. */
    public final String board;

    /** The invitation text we sent. */
    public final String myInvite;

    /** The invitation text we received. */
    public final String theirInvite;

    /** Whether my side moves first. */
    public final boolean meFirst;

    /** Whether the invitation was mine. */
    public final boolean iInvited;

    /**
     * The moves played so far, in canonical notation. For sea battle each entry is an answer to the
     * previous shot followed by a new shot; for Go it is a point or {@code pass}.
     */
    public final List<String> moves;

    /** The standing draw offer. */
    public final Offer drawOffer;

    /** The result from my side. */
    public final Result result;

    /**
     * Why the game ended; NONE while it has not, and also for a declined invitation.
     */
    public final Reason reason;

    /** They accepted an invitation I had already withdrawn. */
    public final boolean lateAccept;

    /** They sent a new invitation while this game was being played; it is kept in {@link #theirInvite}. */
    public final boolean newInvite;

    /** The ply they said they are waiting for, or {@code -1}. */
    public final int theyWaitFor;

    /**
     * Why their last move was refused; the next accepted move and the end of the game set it back
     * to NONE.
     */
    public final Problem problem;

    /** The ply {@link #problem} is about, or {@code -1}. */
    public final int problemPly;

    /** The seal of my fleet, as sent. */
    public final String mySeal;

    /** The seal of their fleet, as received. */
    public final String theirSeal;

    /** My fleet and the salt it was sealed with. */
    final byte[] myFleet, mySalt;

    /**
     * Whether my own FLEET text was taken in; it is only set on a sea battle game that is OVER.
     */
    public final boolean myFleetShown;

    /** The fleet they showed once the game was over. */
    public final String theirFleet;

    /**
     * The outcome of checking the fleet they showed; NONE until they show one.
     */
    public final FleetCheck fleetCheck;

    /** The dead stones proposed during scoring, by {@link #deadStonesBy}. */
    public final List<String> deadStones;

    public final Offer deadStonesBy;

    /** Passes before this ply do not start scoring. */
    public final int resumeAt;

    /** The Go score once it was agreed. */
    public final String score;

    /** When the race was opened, in milliseconds; 0 until then. */
    public final long startedAt;

    /** The player's progress in a race puzzle. */
    public final String progress;

    /** The seconds each side needed to solve the puzzle, or {@code -1} while unsolved. */
    public final int mySeconds, theirSeconds;

    /**
     * The moves each side needed for the Sokoban solution, {@code -1} while unknown and {@code -2}
     * when their solution did not check out.
     */
    public final int myMoves, theirMoves;

    private Game(Builder builder) {
        this.kind = builder.kind;
        this.status = builder.status;
        this.board = builder.board;
        this.myInvite = builder.myInvite;
        this.theirInvite = builder.theirInvite;
        this.meFirst = builder.meFirst;
        this.iInvited = builder.iInvited;

        this.moves = Collections.unmodifiableList(new ArrayList<>(builder.moves));

        this.drawOffer = builder.offer;
        this.result = builder.result;
        this.reason = builder.reason;
        this.lateAccept = builder.lateAccept;
        this.newInvite = builder.newInvite;
        this.theyWaitFor = builder.theyWaitFor;
        this.problem = builder.problem;
        this.problemPly = builder.problemPly;
        this.mySeal = builder.mySeal;
        this.theirSeal = builder.theirSeal;
        this.myFleet = builder.myFleet;
        this.mySalt = builder.mySalt;
        this.myFleetShown = builder.myFleetShown;
        this.theirFleet = builder.theirFleet;
        this.fleetCheck = builder.fleetCheck;
        this.deadStones = List.copyOf(builder.deadStones);
        this.deadStonesBy = builder.deadStonesBy;
        this.resumeAt = builder.resumeAt;
        this.score = builder.score;
        this.startedAt = builder.startedAt;
        this.progress = builder.progress;
        this.mySeconds = builder.mySeconds;
        this.theirSeconds = builder.theirSeconds;
        this.myMoves = builder.myMoves;
        this.theirMoves = builder.theirMoves;

    }

    /** A new game with the {@link Builder} defaults for everything not given. */
    private static Game fresh(GameKind kind, Status status, String myInvite, String theirInvite, boolean meFirst, String board) {
        // Everything else keeps the builder defaults: no moves, no seals, startedAt 0, and -1 for
        // every ply, seconds and moves marker.
        Builder builder = new Builder(kind);
        builder.status = status;
        builder.myInvite = myInvite;
        builder.theirInvite = theirInvite;
        builder.meFirst = meFirst;
        builder.board = board;
        return builder.build();
    }

    /** A builder that starts from every field of this game. */
    private Builder change() {
        return new Builder(this);
    }

    /**
     * Replays every stored move from the start position on each call, so the cost grows with the
     * game.
     */
    public Draughts draughts() {
        return replayDraughts(this.moves);
    }

    /**
     * Null when the stored moves do not replay, which legal() and CLAIM_DRAW both allow for.
     */
    public Chess.Replay chess() {
        return Chess.Replay.of(this.moves);
    }

    /**
     * The board size comes from the board name; callers allow for a null replay.
     */
    public Go.Replay go() {
        return Go.Replay.of(Go.sizeOf(this.board), this.moves);
    }

    public boolean myTurn() {
        if (kind.race()) {
            return this.status == Status.PLAYING && this.mySeconds < 0;
        }
        return this.status == Status.PLAYING
        && this.isMine(this.moves.size())
        && !this.scoring();
    }

    /** The invitation the game was started from, if it parses as an invitation. */
    private GameText playedInvite() {
        // Prefers the invitation of the side that invited; if that does not parse, falls back to
        // mine, then to theirs. Anything that is not an INVITE gives null.
        final GameText invite;
        invite = GameText.parse(this.iInvited ? this.myInvite : this.theirInvite);
        final GameText either;
        either = (invite != null) ? invite : GameText.parse(this.myInvite == null 
        ? this.theirInvite 
        : this.myInvite);
        if (either == null || either.type != GameText.Type.INVITE) { return null; }
        return either;
    }

    /** The puzzle as it was invited, rebuilt. */
    public Sudoku sudoku() {
        if (this.kind != GameKind.SUDOKU) { return null; }
        final GameText text;
        text = this.playedInvite();
        if (text == null || text.puzzle == null) { return null; }
        final Sudoku.Level level;
        // An unknown level word falls back to NORMAL. The puzzle field is read as an unsigned
        // hexadecimal long, and a malformed value throws NumberFormatException.
        level = Sudoku.Level.byWord(this.board == null ? GameKind.SUDOKU.defaultBoard() : this.board);
        return Sudoku.make(Long.parseUnsignedLong(text.puzzle, 16),
            level != null ? level : Sudoku.Level.NORMAL);
    }

    /** The puzzle as it was invited, rebuilt. */
    public Sokoban sokoban() {
        if (this.kind != GameKind.SOKOBAN) { return null; }
        final GameText text;
        text = this.playedInvite();
        if (text == null || text.puzzle == null) { return null; }
        final Sokoban.Level level;
        // The same fallbacks as for sudoku, with the Sokoban levels.
        level = Sokoban.Level.byWord(this.board == null ? GameKind.SOKOBAN.defaultBoard() : this.board);
        return Sokoban.make(Long.parseUnsignedLong(text.puzzle, 16),
            level != null ? level : Sokoban.Level.NORMAL);
    }

    /** Starts the clock of a race game the first time it is opened. */
    public Game opened(long now) {
        // A startedAt of 0 means "not started", so later openings keep the first time.
        if (!this.kind.race() || this.status != Status.PLAYING || this.startedAt != 0) {
            return this;
        }
        return this.change().startedAt(now).build();
    }

    /** Runs the clock from the given time. */
    Game clockFrom(long now) {
        // Unlike {@link #opened}, this sets the start whatever the kind, status or earlier start.
        return this.change().startedAt(now).build();
    }

    /** Stores the progress of a race game in play. */
    public Game withProgress(String progress) {
        // Progress is only stored during a race in play; after the end the last stored value
        // stays.
        if (!this.kind.race() || this.status != Status.PLAYING) {
            return this;
        }
        return this.change().progress(progress).build();
    }

    /**
     * Whole seconds, rounded down. A time before startedAt gives 0, never a negative count.
     * Example: started at 10_000 ms, now 12_999 ms gives 2.
     */
    public int secondsSoFar(long now) {
        if (this.startedAt == 0) { return 0; }
        return (int) Math.max(0L, (now - this.startedAt) / 1000);
    }

    public boolean isMine(int ply) {
        // Even plies belong to the side that moves first.
        return (ply % 2 == 0) == this.meFirst;
    }

    /** My move that they are waiting for, or {@code -1}. */
    public int moveToResend() {
        // Only a ply already stored and played by me can be resent; a ply beyond the list, or one
        // of theirs, gives -1.
        return this.status == Status.PLAYING
        && this.theyWaitFor >= 0
        && this.theyWaitFor < this.moves.size()
        && this.isMine(this.theyWaitFor) 
        ? this.theyWaitFor : -1;
    }

    /** Whether my side moves first once crossed invitations are settled by an accept. */
    public boolean meFirstIfAccepted(boolean iAccepted) {
        // For crossed invitations the order depends on which invitation is played, so it is worked
        // out through chosen() without changing this game.
        return (this.status == Status.CROSSED) ? this.chosen(iAccepted).meFirst : this.meFirst;
    }

    /** Whether I play white. */
    public boolean meWhite() {
        // Example: if the first mover is white, meFirst true gives white; if the first mover is
        // black, meFirst true gives black.
        return this.kind.firstIsWhite == this.meFirst;
    }

    /** Whether a Go game is being scored: the last two moves since {@link #resumeAt} are passes. */
    public boolean scoring() {
        // resumeAt keeps passes from before a PLAY_ON out of it. With resumeAt 10 and passes at
        // plies 9 and 10, beforeLast is 9, so there is no scoring; new passes at 10 and 11 start
        // it again.
        final int size = moves.size();
        if (kind != GameKind.GO || status != Status.PLAYING || size < 2) {
            return false;
        }
        final int beforeLast = size - 2;
        return beforeLast >= resumeAt
            && "pass".equals(moves.get(size - 1))
            && "pass".equals(moves.get(beforeLast));
    }

    /** Whether it is my turn to propose the dead stones. */
    public boolean myProposal() {
        // Moves are refused while scoring, so the side to move keeps the right to propose;
        // deadStones() checks the same rule.
        return this.scoring() && this.isMine(this.moves.size());
    }

    /** My fleet, or {@code null} if none was set. */
    public SeaBattle.Fleet fleet() { return SeaBattle.Fleet.fromBytes(this.myFleet); }

    /** A copy of the salt my fleet was sealed with, or {@code null}. */
    public byte[] salt() {
        // A copy, so callers cannot alter the stored salt.
        if (this.mySalt == null) {
            return null;
        } else {
            return this.mySalt.clone();
        }
    }

    /** The squares shot by me or by them, in the order they were shot. */
    public List<Integer> shots(boolean mine) {
        // Each sea battle entry is "answer square"; an entry with only an answer carries no shot
        // and is skipped.
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < moves.size(); i++) {
            if (isMine(i) != mine) { continue; }
            final String[] parts = moves.get(i).split(" ");
            if (parts.length > 1) {
                result.add(SeaBattle.square(parts[1]));
            }
        }
        return result;
    }

    /** The answers to my shots, or to theirs. */
    public List<String> answers(boolean mine) {
        // The answer at ply i replies to the shot at ply i - 1, so the answers to my shots sit on
        // their plies. Ply 0 answers no shot, which is why the loop starts at 1.
        List<String> result = new ArrayList<>();
        for (int i = 1; i < moves.size(); i++) {
            if (isMine(i - 1) != mine) { continue; }
            result.add(moves.get(i).split(" ")[0]);
        }
        return result;
    }

    /** The answer that is owed to their last shot, or {@code null}. */
    public String answerToTheirShot() {
        final SeaBattle.Fleet fleet = fleet();
        final List<Integer> theirs = shots(false);
        return (fleet == null || theirs.isEmpty()
        || moves.isEmpty() || isMine(moves.size() - 1))
                ? null : SeaBattle.answer(fleet,
                theirs.subList(0, theirs.size() - 1),
                theirs.get(theirs.size() - 1));
    }

    /** What one text does to one game. {@code mine} is whether the text came from my side. */
    public static Step step(Game game, GameText text, String encoded, boolean mine, boolean iAccepted) {
        // The game may be null; only an INVITE makes one from nothing. When the text does not
        // apply, the step is not counted and the game stays as it was, apart from a noted problem.
        Game result = null;
        switch (text.type) {
        case INVITE:       result = invite(game, text, encoded, mine);        break;
        case ACCEPT:       result = accept(game, text, mine, iAccepted);      break;
        case DECLINE:      result = decline(game, mine);                      break;
        case RESIGN:
            if (playing(game)) {
                result = game.over(mine ? Result.LOST : Result.WON, Reason.RESIGNED);
            }
            break;
        case DRAW_OFFER:   result = drawOffer(game, mine);                   break;
        case DRAW_AGREED:
            // Only an offer from the other side can be agreed to; "agreeing" to one's own offer
            // changes nothing.
            if (playing(game) && game.drawOffer == (mine ? Offer.THEIRS : Offer.MINE)) {
                result = game.over(Result.DRAW, Reason.AGREED);
            }
            break;
        case CLAIM_DRAW:
            // chess() replays every move on each call, so this condition replays the game twice.
            if (playing(game)
                && game.kind == GameKind.CHESS
                && game.chess() != null
                && game.chess().claimableDraw()) {
                result = game.over(Result.DRAW, Reason.BY_RULE);
            }
            break;
        case WAITING:
            // My own WAITING changes nothing but still counts. Theirs stores the ply they wait
            // for, which {@link #moveToResend} reads.
            if (!playing(game)) {
                result = null;
            } else if (mine) {
                result = game;
            } else {
                result = game.change().theyWaitFor(text.ply).build();
            }
            break;
        case MOVE:         result = move(game, text, mine);                  break;
        case FLEET:        result = fleetShown(game, text, mine);            break;
        case DEAD_STONES:  result = deadStones(game, text, mine);            break;
        case SCORE_AGREED: result = scoreAgreed(game, mine);                 break;
        case PLAY_ON:
            if (playing(game) && game.scoring()) {
                // The moves stay. resumeAt moves to the current size so the passes that began
                // scoring no longer count, and any proposal is dropped.
                result = game.change().resumeAt(game.moves.size())
                .deadStones(Collections.emptyList(), Offer.NONE).build();
            }
            break;
        case SOLVED:       result = solved(game, text, mine);                break;
        }
        if (result == null) {
            // A refused move of theirs is noted as a problem.
            final Game noted = (game != null && text.type == GameText.Type.MOVE && !mine)
                ? noteRefused(game, text) : game;
            return new Step(noted, false);
        }
        return new Step(result, true);
    }

    private static boolean playing(Game game) {
        return game != null && game.status == Status.PLAYING;
    }

    /** A solved race puzzle; the game ends once both sides have solved it. */
    private static Game solved(Game game, GameText text, boolean mine) {
        if (!playing(game) || !game.kind.race()) {
            return null;
        }
        // A second SOLVED from the same side is refused, so the first one stands.
        final int already = mine ? game.mySeconds : game.theirSeconds;
        if (already >= 0) {
            return null;
        }
        // The seconds are taken as the text reports them, not measured from startedAt.
        final int seconds = text.seconds();
        final Builder next = game.change();
        // A Sokoban solution is checked against the puzzle rebuilt from the invitation; a negative
        // result means it does not solve it.
        if (game.kind == GameKind.SOKOBAN) {
            final Sokoban puzzle = game.sokoban();
            int answer = -1;
            if (puzzle != null && text.move != null) {
                answer = puzzle.check(text.move);
            }
            if (answer < 0) {
                // The solution does not check out.
                if (mine) {
                    return null;
                }
                return next.theirMoves(-2).build();
            }
            if (mine) {
                 next.myMoves(answer); 
            } else { 
                next.theirMoves(answer); 
            }
        }
        Game done = (mine ? next.mySeconds(seconds) : next.theirSeconds(seconds)).build();
        // The game ends only once both have solved. Fewer seconds wins and equal seconds is a
        // draw; the move counts do not decide. Example: 95 against 120 gives WON for me.
        if (done.mySeconds >= 0 && done.theirSeconds >= 0) {
            done = done.over((done.mySeconds < done.theirSeconds)
            ? Result.WON 
            : (done.mySeconds > done.theirSeconds)
                ? Result.LOST 
                : Result.DRAW,
                Reason.FASTER);
        }
        return done;
    }

    private static Game drawOffer(Game game, boolean mine) {
        if (!playing(game)) { return null; }
        // An offer while the other side's offer stands counts as agreement; repeating one's own
        // offer only restates it.
        if (game.drawOffer == (mine ? Offer.THEIRS : Offer.MINE)) {
            return game.over(Result.DRAW, Reason.AGREED);
        }
        return game.change().offer(mine ? Offer.MINE : Offer.THEIRS).build();
    }

    /** Whether the one who invited moves first; true unless the invitation chose a colour that says otherwise. */
    private static boolean inviterFirst(GameText text) {
        // Example: where the first mover is white and the inviter chose black, the inviter does
        // not move first.
        if (!text.kind.colours || text.inviterWhite == null) { return true; }
        return text.kind.firstIsWhite == text.inviterWhite.booleanValue();
    }

    /** The board the invitation names, or the kind's default. */
    private static String boardOf(GameText text) {
        return (text.board != null) ? text.board : text.kind.defaultBoard();
    }

    private static Game invite(Game game, GameText text, String encoded, boolean mine) {
        // No game counts as OVER, so any invitation then starts a fresh game.
        final Status status = (game == null) ? Status.OVER : game.status;
        if (mine) {
            // My invitation replaces any game that is not waiting on theirs, including a game in
            // play.
            switch (status) {
            // Both sides invited each other; the first accept settles it through chosen().
            case INVITED_BY_THEM: return game.change().status(Status.CROSSED).myInvite(encoded).build();
            case CROSSED:         return game.change().myInvite(encoded).build();
            default:              return fresh(text.kind, Status.INVITED_BY_ME, encoded, null, inviterFirst(text), boardOf(text));
            }
        }
        switch (status) {
        case INVITED_BY_ME: return game.change().status(Status.CROSSED).theirInvite(encoded).build();
        case INVITED_BY_THEM:
        case CROSSED:
            // A repeated invitation of theirs replaces the order and board taken from the earlier
            // one.
            return game.change().theirInvite(encoded)
                .meFirst(!inviterFirst(text))
                .board(boardOf(text)).build();
        // During play their invitation is kept aside with newInvite set, and the current game goes
        // on.
        case PLAYING:       return game.change().theirInvite(encoded).newInvite(true).build();
        default:            return fresh(text.kind, Status.INVITED_BY_THEM, null, encoded, !inviterFirst(text), boardOf(text));
        }
    }

    private static Game accept(Game game, GameText text, boolean mine, boolean iAccepted) {
        if (game == null) { return null; }
        final Game next;
        // A crossed pair is settled whoever sent the accept.
        if (game.status == Status.CROSSED) {
            next = game.chosen(iAccepted);
        } else if (mine && game.status == Status.INVITED_BY_THEM) {
            next = game.start(false);
        } else if (mine && game.status == Status.PLAYING && game.newInvite) {
            // Accepting their new invitation starts a new game from it.
            final GameText theirs = GameText.parse(game.theirInvite);
            if (theirs == null) { return null; }
            next = fresh(game.kind, Status.INVITED_BY_THEM, null, game.theirInvite, !inviterFirst(theirs), boardOf(theirs)).withSecretsOf(game).start(false);
        } else if (!mine && game.status == Status.INVITED_BY_ME) {
            next = game.start(true);
        } else if (!mine && game.status == Status.WITHDRAWN) {
            // The game stays WITHDRAWN with lateAccept set until {@link #playAfterAll} or my
            // decline settles it.
            return game.change().lateAccept(true).theirSeal(text.seal).build();
        } else {
            return null;
        }
        // A seal sent with the accept is stored for the side that sent it.
        if (text.seal == null) { return next; }
        final Builder builder = next.change();
        final String hash = text.seal;
        return mine ? builder.mySeal(hash).build() : builder.theirSeal(hash).build();
    }

    /** Carries my fleet over from the given game, unless it was already sealed there. */
    private Game withSecretsOf(Game game) {
        if (game.mySeal != null || game.myFleet == null) { return this; }
        return change().fleet(game.myFleet, game.mySalt).build();
    }

    /** A game for the new invitation they sent while playing, or this game. */
    public Game theirNewInvitation() {
        if (status != Status.PLAYING || !newInvite) { return this; }
        final GameText theirs = GameText.parse(theirInvite);
        if (theirs == null) { return this; }
        return fresh(kind, Status.INVITED_BY_THEM, null, theirInvite, !inviterFirst(theirs), boardOf(theirs));
    }

    /** Plays a withdrawn game after all when they accepted it late. */
    public Game playAfterAll() {
        return (status == Status.WITHDRAWN && lateAccept) ? start(true) : this;
    }

    /** You withdraw your invitation. Only the inviter can, and only before it is answered. */
    public Game withdraw() {
        if (status != Status.INVITED_BY_ME) {
            return this;
        }
        return change().status(Status.WITHDRAWN).build();
    }

    /** Sets my sea battle fleet and its salt, unless my fleet is already sealed. */
    public Game withFleet(SeaBattle.Fleet fleet, byte[] salt) {
        // Once my seal is set the fleet cannot be swapped. The salt is copied, so the caller's
        // array is not kept.
        if (kind != GameKind.SEA_BATTLE || mySeal != null
        || fleet == null || !fleet.legal()) {
            return this;
        }
        return change()
            .fleet(fleet.toBytes(), salt.clone())
            .build();
    }

    private static Game decline(Game game, boolean mine) {
        if (game == null) { return null; }
        switch (game.status) {
        // Only the side that received an invitation can decline it; both sides can decline crossed
        // invitations.
        case INVITED_BY_ME:
            return mine ? null : game.over(Result.DECLINED, Reason.NONE);
        case INVITED_BY_THEM:
            return mine ? game.over(Result.DECLINED, Reason.NONE) : null;
        case CROSSED:
            return game.over(Result.DECLINED, Reason.NONE);
        case WITHDRAWN:
            // A late accept can only be declined by me.
            return (mine && game.lateAccept) ? game.over(Result.DECLINED, Reason.NONE) : null;
        case PLAYING:
            if (mine && game.newInvite) {
                // We declined their new invitation; the current game goes on.
                return game.change().newInvite(false).theirInvite(null).build();
            }
            // Before any move a decline ends the game as DECLINED; after the first move it is
            // refused.
            if (game.moves.isEmpty()) {
                return game.over(Result.DECLINED, Reason.NONE);
            }
            return null;
        default:
            return null;
        }
    }

    /** The game that one of two crossed invitations describes, started. */
    private Game chosen(boolean iAccepted) {
        final GameText theirs = GameText.parse(iAccepted ? myInvite : theirInvite);
        final boolean meFirst = (theirs == null || inviterFirst(theirs));
        final String board = theirs == null
        ? kind.defaultBoard() : boardOf(theirs);
        final Game family = iAccepted
        ? fresh(kind, Status.INVITED_BY_ME, myInvite, null, meFirst, board)
        : fresh(kind, Status.INVITED_BY_THEM, null, theirInvite, !meFirst, board);
        // Built anew, so the other invitation, the offers and the problems do not carry over; only
        // an unsealed fleet does.
        return family.withSecretsOf(this).start(iAccepted);
    }

    /** Starts play. */
    private Game start(boolean iInvited) {
        // Clears lateAccept and newInvite so these invitation flags do not reach the game in play.
        return change().status(Status.PLAYING)
            .iInvited(iInvited)
            .lateAccept(false).newInvite(false)
            .build();
    }

    private Game over(Result result, Reason reason) {
        // Clears every pending exchange so no offer, wait, problem or proposal outlives the game.
        // Moves, seals and score are kept, and the fleet check later relies on the moves and their
        // seal.
        return change().status(Status.OVER)
        .result(result)
        .reason(reason)
        .offer(Offer.NONE)
        .newInvite(false)
        .lateAccept(false)
        .theyWaitFor(-1)
        .problem(Problem.NONE, -1)
        .deadStones(Collections.emptyList(), Offer.NONE)
        .build();
    }

    // ------------------------------------------------------------------------------------------
    // Moves
    // ------------------------------------------------------------------------------------------

    private static Game move(Game game, GameText text, boolean mine) {
        // No moves while scoring; a PLAY_ON has to come first.
        if (!playing(game) || game.scoring()) {
            return null;
        }
        // The parity of the ply must match the sender.
        if (game.isMine(text.ply) != mine) { return null; }
        final int size = game.moves.size();
        if (text.ply < size) {
            // A move that is already stored: accepted only if it is the same move.
            final String canonical = legal(game, game.moves.subList(0, text.ply), text.move);
            if (canonical == null || !canonical.equals(game.moves.get(text.ply))) {
                return null;
            }
            // A resend of my move they were waiting for answers their wait.
            return (mine && game.theyWaitFor == text.ply)
            ? game.change().theyWaitFor(-1).build() 
            : game;
        }
        // A move past the next ply is refused; noteRefused records the gap as MISSING.
        if (text.ply > size) {
            return null;
        }

        final String canonical = legal(game, game.moves, text.move);
        if (canonical == null) { return null; }
        final Builder answer = game.change();
        if (game.kind == GameKind.SEA_BATTLE
            && ((mine ? game.mySeal : game.theirSeal) == null)) {
            // The first sea battle move of a side has to carry its seal.
            if (text.seal == null) { return null; }
            if (mine) {
                answer.mySeal(text.seal);
            } else {
                answer.theirSeal(text.seal);
            }
        }
        // A new list, so the moves of the old game stay as they were.
        final List<String> after = new ArrayList<>(game.moves);
        after.add(canonical);
        answer.moves(after)
        .problem(Problem.NONE, -1);
        // A move answers the other side's draw offer by declining it.
        if (game.drawOffer == (mine ? Offer.THEIRS : Offer.MINE)) {
            answer.offer(Offer.NONE);
        }
        // The move answers a wait for this ply or any earlier one.
        if (game.theyWaitFor >= 0 && game.theyWaitFor <= text.ply) {
            answer.theyWaitFor(-1);
        }
        final Game threw = answer.build();
        // The end checks replay the new list, so they run on the built game.
        return threw.ended(mine);
    }

    /** The canonical notation of the move after the given moves, or {@code null} if it is not legal. */
    private static String legal(Game game, List<String> moves, String text) {
        // Canonical forms let a resent move compare equal to the stored one even if it is written
        // differently.
        switch (game.kind) {
        case CHECKERS: {
            final Draughts.Move move = replayDraughts(moves).find(text);
            return move != null ? move.notation() : null;
        }
        case CHESS: {
            final Chess.Replay replay = Chess.Replay.of(moves);
            // Of() gives null for moves that do not replay.
            if (replay == null) { return null; }
            final Chess.Move move = replay.position.find(text);
            return move != null ? replay.position.san(move) : null;
        }
        case GO: {
            final Go.Replay replay = Go.Replay.of(Go.sizeOf(game.board), moves);
            return replay != null ? replay.canonical(text) : null;
        }
        case SEA_BATTLE: {
            // An answer alone is only legal as "x" after a shot; otherwise a square not shot before by the same side.
            final String[] parts = text.split(" ");
            if (parts.length == 1) {
                return (!parts[0].equals("x") || moves.isEmpty()) ? null : text;
            }
            final int square = SeaBattle.square(parts[1]);
            if (square < 0) {
                return null;
            }
            // Starting at moves.size() % 2 visits only the plies of the side about to move.
            // Example: with 5 stored moves, plies 1 and 3.
            for (int i = moves.size() % 2; i < moves.size(); i += 2) {
                final String[] old = moves.get(i).split(" ");
                if (old.length > 1 && SeaBattle.square(old[1]) == square) {
                    return null;
                }
            }
            // The answer part is kept as written and the square is put in its canonical name.
            return parts[0] + " " + SeaBattle.name(square);
        }
        default:
            return null;
        }
    }

    /** The draughts position after the given moves. */
    private static Draughts replayDraughts(List<String> notation) {
        Draughts board = Draughts.start();
        // Every stored move is taken to replay, so the result of find goes straight to play.
        for (String move : notation) board = board.play(board.find(move));
        return board;
    }

    /** Ends the game if the move just played finished it. */
    private Game ended(boolean mine) {
        // mine tells who played the move just stored; the side now to move is the other one.
        final Result mineWon = mine ? Result.WON : Result.LOST;
        final Result theirsWon = mine ? Result.LOST : Result.WON;
        switch (this.kind) {
        case CHECKERS: {
            final Draughts board = draughts();
            // The side now to move has no moves, so the mover wins.
            if (board.sideToMoveLost()) { return over(mineWon, Reason.NO_MOVES); }
            return board.drawByRule() ? over(Result.DRAW, Reason.BY_RULE) : this;
        }
        case CHESS: {
            final Chess.Replay game = chess();
            if (game.checkmate()) { return over(mineWon, Reason.CHECKMATE); }
            if (game.stalemate()) { return over(Result.DRAW, Reason.STALEMATE); }
            if (game.automaticDraw()) { return over(Result.DRAW, Reason.BY_RULE); }
            return this;
        }
        case SEA_BATTLE:
            // An answer of "x" says the whole fleet of the one who answered is sunk.
            return (moves.get(moves.size() - 1).startsWith("x"))
            ? over(theirsWon, Reason.SUNK) 
            : this;
        default: return this;
        }
    }

    private static Game deadStones(Game game, GameText text,
            boolean mine) {
        // The proposal must come from the side to move.
        if (!playing(game) || !game.scoring() || game.isMine(game.moves.size()) != mine) { return null; }
        final Go.Replay go = game.go();
        // Null means the points were not accepted as dead stones.
        final List<String> dead = (go == null) ? null : go.position.canonicalDead(text.points);
        if (dead == null) { return null; }
        return game.change().deadStones(dead, mine ? Offer.MINE : Offer.THEIRS).build();
    }

    private static Game scoreAgreed(Game game, boolean mine) {
        // The score is only agreed on the other side's proposal.
        if (!playing(game) || !game.scoring()
        || game.deadStonesBy != (mine ? Offer.THEIRS : Offer.MINE)) {
            return null;
        }
        final Go.Replay go = game.go();
        if (go == null) { return null; }
        final Set<Integer> dead = go.position.deadStones(game.deadStones);
        if (dead == null) { return null; }
        // Example: 6.5 means the side that moved first won; -6.5 means it lost.
        final double territory = go.position.score(dead);
        // A positive score is a win for the side that moved first.
        final boolean blackWon = territory > 0;
        final Result mine4 = blackWon == game.meFirst ?
            Result.WON : Result.LOST;
        // The score is stored before over(), which leaves it in place.
        return game.change().score(Go.result(territory)).build().over(mine4, Reason.SCORE);
    }

    private static Game fleetShown(Game game, GameText text, boolean mine) {
        // A fleet can only be shown once the game is OVER.
        if (game == null || game.kind != GameKind.SEA_BATTLE
        || game.status != Status.OVER) {
            return null;
        }
        // My own fleet is only marked as shown; nothing is checked.
        if (mine) return game.change().myFleetShown(true).build();
        final SeaBattle.Fleet theirs = SeaBattle.Fleet.parse(text.fleet);
        // In a FLEET text the seal field carries the salt.
        final byte[] salt = SeaBattle.decode(text.seal);
        // Only the shots that were answered are checked.
        final List<Integer> shots = game.shots(true);
        final List<String> answers = game.answers(true);
        // A last shot that is not answered yet is left out. Example: 7 shots and 6 answers check
        // the first 6.
        final int checked = Math.min(shots.size(), answers.size());
        final boolean holds = SeaBattle.verify(theirs, salt, game.theirSeal, 
        shots.subList(0, checked), answers.subList(0, checked));
        // Their fleet is kept in canonical form when it parses, and as received otherwise.
        return game.change()
        .theirFleet(theirs == null 
            ? text.fleet : theirs.text())
            .fleetCheck(holds
                    ? FleetCheck.MATCHES : FleetCheck.DOESNT_MATCH)
                    .build();
    }

    /** Notes why a move of theirs was refused: in conflict with a stored one, ahead of a missing one, or illegal. */
    private static Game noteRefused(Game game, GameText text) {
        // My own plies are never noted.
        if (!playing(game) || game.isMine(text.ply)) { return game; }
        final int size = game.moves.size();
        if (text.ply < size) {
            return game.change().problem(Problem.CONFLICT, text.ply).build();
        }
        if (text.ply > size) {
            // MISSING points at the first missing ply, not at the ply received.
            return game.change().problem(Problem.MISSING, size).build();
        }
        return game.change().problem(Problem.ILLEGAL, text.ply).build();
    }

    // ------------------------------------------------------------------------------------------
    // Persistence
    // ------------------------------------------------------------------------------------------

    public byte[] toBytes() {
        // The field order is the format. fromBytes reads it in the same order, and versions 0 and
        // 1 stop early, so new fields go at the end with a higher VERSION. Offer is stored by
        // ordinal and the other enums by their code.
        try {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(VERSION);
            out.writeByte(kind.code);
            out.writeByte(status.code);
            writeNullable(out, myInvite);
            writeNullable(out, theirInvite);
            out.writeBoolean(meFirst);
            out.writeBoolean(iInvited);
            out.writeShort(moves.size());
            for (String note : moves) {
                out.writeUTF(note);
            }
            out.writeByte(drawOffer.ordinal());
            out.writeByte(result.code);
            out.writeByte(reason.code);
            out.writeBoolean(lateAccept);
            out.writeBoolean(newInvite);
            out.writeInt(theyWaitFor);
            out.writeByte(problem.code);
            out.writeInt(problemPly);
            writeNullable(out, board);
            writeNullable(out, mySeal);
            writeNullable(out, theirSeal);
            writeBytes(out, myFleet);
            writeBytes(out, mySalt);
            out.writeBoolean(myFleetShown);
            writeNullable(out, theirFleet);
            out.writeByte(fleetCheck.code);
            out.writeShort(deadStones.size());
            for (String vertex : deadStones) {
                out.writeUTF(vertex);
            }
            out.writeByte(deadStonesBy.ordinal());
            out.writeInt(resumeAt);
            writeNullable(out, score);
            out.writeLong(startedAt);
            writeNullable(out, progress);
            out.writeInt(mySeconds);
            out.writeInt(theirSeconds);
            out.writeInt(myMoves);
            out.writeInt(theirMoves);
            out.flush();
            return buffer.toByteArray();
        } catch (IOException e) {
            // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes; that
            // ends up here as an IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    public static Game fromBytes(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        byte version = in.readByte();
        // A version newer than this code is refused.
        if (version < 0 || version > VERSION) {
            throw new IOException("Unknown game version");
        }
        GameKind kind = GameKind.byCode(in.readByte());
        if (kind == null) {
            throw new IOException("Unknown game kind");
        }
        Builder builder = new Builder(kind);
        // The enum readers throw IllegalArgumentException for an unknown code, and the Offer
        // lookup throws ArrayIndexOutOfBoundsException, not IOException.
        builder.status = Game.Status.of(in.readByte());
        builder.myInvite = readNullable(in);
        builder.theirInvite = readNullable(in);
        builder.meFirst = in.readBoolean();
        builder.iInvited = in.readBoolean();
        int size = in.readShort();
        List<String> loadedMoves = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            loadedMoves.add(in.readUTF());
        }
        builder.moves = loadedMoves;
        builder.offer = Offer.values()[in.readByte()];
        builder.result = Result.of(in.readByte());
        builder.reason = Reason.of(in.readByte());
        builder.lateAccept = in.readBoolean();
        builder.newInvite = in.readBoolean();
        builder.theyWaitFor = in.readInt();
        builder.problem = Problem.of(in.readByte());
        builder.problemPly = in.readInt();
        if (version == 0) {
            // Version 0 stored no board: the kind's default is used.
            builder.board = kind.defaultBoard();
            // Version 0 also stops before the seals, fleets and scoring fields, which keep the
            // builder defaults.
            return builder.build();
        }
        builder.board = readNullable(in);
        builder.mySeal = readNullable(in);
        builder.theirSeal = readNullable(in);
        builder.myFleet = readBytes(in);
        builder.mySalt = readBytes(in);
        builder.myFleetShown = in.readBoolean();
        builder.theirFleet = readNullable(in);
        builder.fleetCheck = Game.FleetCheck.of(in.readByte());
        size = in.readShort();
        List<String> loadedDeadStones = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            loadedDeadStones.add(in.readUTF());
        }
        builder.deadStones = loadedDeadStones;
        builder.deadStonesBy = Offer.values()[in.readByte()];
        builder.resumeAt = in.readInt();
        builder.score = readNullable(in);
        // Version 1 stops before the race fields: the clock stays 0 and the seconds and moves stay
        // -1.
        if (version == 1) {
            return builder.build();
        }
        builder.startedAt = in.readLong();
        builder.progress = readNullable(in);
        builder.mySeconds = in.readInt();
        builder.theirSeconds = in.readInt();
        builder.myMoves = in.readInt();
        builder.theirMoves = in.readInt();
        return builder.build();
    }

    /**
     * The flag comes first, so null and the empty string stay distinct.
     */
    private static void writeNullable(DataOutputStream out, String string) throws IOException {
        out.writeBoolean(string != null);
        if (string != null) {
            out.writeUTF(string);
        }
    }

    private static String readNullable(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /** A length of {@code -1} stands for {@code null}. */
    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        // The length is written as a short; -1 stands for null.
        out.writeShort(bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            out.write(bytes);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        // Any negative length reads as null.
        final int length = in.readShort();
        if (length < 0) { return null; }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    /** The game after a text, and whether the text was taken into account. */
    public static final class Step {
        public final Game game;
        public final boolean counted;

        Step(Game game, boolean counted) {
            this.game = game;
            this.counted = counted;
        }
    }

    public enum Status {
        /**
         * The codes are stored in the bytes; an existing constant must keep its code.
         */
        INVITED_BY_ME(0),
        INVITED_BY_THEM(1),
        CROSSED(2),
        WITHDRAWN(3),
        PLAYING(4),
        OVER(5);

        /** The value stored in the bytes. */
        final int code;

        Status(int code) {
            this.code = code;
        }

        static Status of(int code) {
            for (final Status each : Status.values()) {
                if (each.code == code) {
                    return each;
                }
            }
            throw new IllegalArgumentException("status " + code);
        }
    }

    public enum Result {
        NONE(0),
        WON(1),
        LOST(2),
        DRAW(3),
        DECLINED(4),
        ABANDONED(5);

        final int code;

        Result(int code) {
            this.code = code;
        }

        static Result of(int code) {
            for (final Result each : Result.values()) {
                if (each.code == code) {
                    return each;
                }
            }
            throw new IllegalArgumentException("result " + code);
        }
    }

    public enum Reason {
        NONE(0),
        RESIGNED(1),
        NO_MOVES(2),
        AGREED(3),
        BY_RULE(4),
        SUNK(5),
        SCORE(6),
        CHECKMATE(7),
        STALEMATE(8),
        /** A race puzzle won by solving it in fewer seconds. */
        FASTER(9);

        final int code;

        Reason(int code) {
            this.code = code;
        }

        static Reason of(int code) {
            for (final Reason each : Reason.values()) {
                if (each.code == code) {
                    return each;
                }
            }
            throw new IllegalArgumentException("reason " + code);
        }
    }

    /** Why a move of theirs was refused. */
    public enum Problem {
        NONE(0),
        ILLEGAL(1),
        CONFLICT(2),
        MISSING(3);

        final int code;

        Problem(int code) {
            this.code = code;
        }

        static Problem of(int code) {
            for (final Problem each : Problem.values()) {
                if (each.code == code) {
                    return each;
                }
            }
            throw new IllegalArgumentException("problem " + code);
        }
    }

    /** Whose offer it is. */
    public enum Offer { NONE, MINE, THEIRS }

    /**
     * Builder(Game) shares the game's unmodifiable lists; build() copies them again.
     */
    private static final class Builder {
        final GameKind kind;

        /**
         * A builder made from a kind alone starts OVER with nothing set; fresh and fromBytes fill
         * in what they need.
         */
        Status status = Status.OVER;
        String board;
        String myInvite;
        String theirInvite;
        boolean meFirst;
        boolean iInvited;
        boolean lateAccept;
        boolean newInvite;
        List<String> moves = Collections.emptyList();
        Offer offer = Offer.NONE;
        Result result = Game.Result.NONE;
        Reason reason = Reason.NONE;
        int theyWaitFor = -1;
        Problem problem = Problem.NONE;
        int problemPly = -1;
        String mySeal;
        String theirSeal;
        byte[] myFleet;
        byte[] mySalt;
        boolean myFleetShown;
        String theirFleet;
        FleetCheck fleetCheck = FleetCheck.NONE;
        List<String> deadStones = Collections.emptyList();
        Offer deadStonesBy = Offer.NONE;
        /**
         * 0 lets every pass count towards scoring.
         */
        int resumeAt;
        String score;
        long startedAt;
        String progress;
        /**
         * -1 marks a puzzle not yet solved and a move count not yet known.
         */
        int mySeconds = -1;
        int theirSeconds = -1;
        int myMoves = -1;
        int theirMoves = -1;

        Builder(GameKind kind) {
            this.kind = kind;
        }

        Builder(Game game) {
            kind = game.kind;
            status = game.status;
            board = game.board;
            myInvite = game.myInvite;
            theirInvite = game.theirInvite;
            meFirst = game.meFirst;
            iInvited = game.iInvited;
            lateAccept = game.lateAccept;
            newInvite = game.newInvite;
            moves = game.moves;
            offer = game.drawOffer;
            result = game.result;
            reason = game.reason;
            theyWaitFor = game.theyWaitFor;
            problem = game.problem;
            problemPly = game.problemPly;
            mySeal = game.mySeal;
            theirSeal = game.theirSeal;
            myFleet = game.myFleet;
            mySalt = game.mySalt;
            myFleetShown = game.myFleetShown;
            theirFleet = game.theirFleet;
            fleetCheck = game.fleetCheck;
            deadStones = game.deadStones;
            deadStonesBy = game.deadStonesBy;
            resumeAt = game.resumeAt;
            score = game.score;
            startedAt = game.startedAt;
            progress = game.progress;
            mySeconds = game.mySeconds;
            theirSeconds = game.theirSeconds;
            myMoves = game.myMoves;
            theirMoves = game.theirMoves;
        }

        Builder status(Status value) {
            status = value;
            return this;
        }

        Builder board(String value) {
            board = value;
            return this;
        }

        Builder myInvite(String value) {
            myInvite = value;
            return this;
        }

        Builder theirInvite(String value) {
            theirInvite = value;
            return this;
        }

        Builder meFirst(boolean value) {
            meFirst = value;
            return this;
        }

        Builder iInvited(boolean value) {
            iInvited = value;
            return this;
        }

        Builder lateAccept(boolean value) {
            lateAccept = value;
            return this;
        }

        Builder newInvite(boolean value) {
            newInvite = value;
            return this;
        }

        Builder moves(List<String> value) {
            moves = value;
            return this;
        }

        Builder offer(Offer value) {
            offer = value;
            return this;
        }

        Builder result(Result value) {
            result = value;
            return this;
        }

        Builder reason(Reason value) {
            reason = value;
            return this;
        }

        Builder theyWaitFor(int value) {
            theyWaitFor = value;
            return this;
        }

        Builder problem(Problem problem, int ply) {
            this.problem = problem;
            problemPly = ply;
            return this;
        }

        Builder mySeal(String value) {
            mySeal = value;
            return this;
        }

        Builder theirSeal(String value) {
            theirSeal = value;
            return this;
        }

        Builder fleet(byte[] vessels, byte[] salt) {
            myFleet = vessels;
            mySalt = salt;
            return this;
        }

        Builder myFleetShown(boolean value) {
            myFleetShown = value;
            return this;
        }

        Builder theirFleet(String value) {
            theirFleet = value;
            return this;
        }

        Builder fleetCheck(FleetCheck value) {
            fleetCheck = value;
            return this;
        }

        Builder deadStones(List<String> value, Offer side) {
            deadStones = value;
            deadStonesBy = side;
            return this;
        }

        Builder resumeAt(int value) {
            resumeAt = value;
            return this;
        }

        Builder score(String value) {
            score = value;
            return this;
        }

        Builder startedAt(long value) {
            startedAt = value;
            return this;
        }

        Builder progress(String value) {
            progress = value;
            return this;
        }

        Builder mySeconds(int value) {
            mySeconds = value;
            return this;
        }

        Builder theirSeconds(int value) {
            theirSeconds = value;
            return this;
        }

        Builder myMoves(int value) {
            myMoves = value;
            return this;
        }

        Builder theirMoves(int value) {
            theirMoves = value;
            return this;
        }

        Game build() {
            return new Game(this);
        }
    }

    /** Whether the fleet they showed matches their seal and their answers. */
    public enum FleetCheck {
        NONE(0),
        MATCHES(1),
        DOESNT_MATCH(2);

        final int code;

        FleetCheck(int code) {
            this.code = code;
        }

        static FleetCheck of(int code) {
            for (final FleetCheck each : FleetCheck.values()) {
                if (each.code == code) {
                    return each;
                }
            }
            throw new IllegalArgumentException("fleet check " + code);
        }
    }
}
