/*
 * Runs one match between the phone and another player by keeping two GameNode states of the same
 * game, which apply updates together with the side flag flipped for the second. The constructors
 * open a game by feeding challenge and accept lines through apply, giving each side a random fleet
 * and 16-byte secret for sea battle, or restore both states as read does. think answers from
 * secondState with a claim from claimMessage, or a move found by a shallow search for checkers and
 * chess, by the Go AI for Go, or by a weighted shot for sea battle. toBytes and read write and
 * read the same layout, with each state length-prefixed and capped at 1048576 bytes on reading.
 */
package app.game;

import app.util.MathUtil;
import nl.norlavo.wisp.game.Chess;
import nl.norlavo.wisp.game.Strength;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

//試合
public final class Match {
    /**
     * Keeps two GameNode views of one game. apply feeds every line to both with the side flag
     * swapped, which keeps them in step.
     */
    public final SecureRandom random;
    public final GameType game;
    public final Strength variant;
    /**
     * False for a new game, true for a puzzle, and as stored for a match that read restores.
     */
    public final boolean rated;
    /**
     * apply replaces this and secondState on each line; a line that does not apply leaves both as
     * they were.
     */
    public GameNode firstState;
    public GameNode secondState;
    /**
     * -1 when unset; read turns any lower stored value into -1.
     */
    public long seed = -1;

    /**
     * For sea battle the challenge is applied to the first side, each state gets its own random
     * fleet and fresh secret, and the accept line carries a fleet token built from secondState
     * when two is set, or from firstState applied as the second side otherwise.
     */
    public Match(GameType gameKind,boolean two,Strength variant,SecureRandom random) {
        this.game=gameKind;
        this.variant=variant;
        this.random=random;
        this.rated=false;
        String txt;
        txt=gameKind.label();
        if(gameKind==GameType.SEA_BATTLE) {
            this.apply(GameEvent.challengeText(gameKind,txt,true),two);
            this.firstState=this.firstState.withAnswer(BattleUtils.randomFleet(random),nextSecret(random));
            this.secondState=this.secondState.withAnswer(BattleUtils.randomFleet(random),nextSecret(random));
            if(two){
                this.apply(GameEvent.acceptTextWithSeal(gameKind,BattleUtils.fleetToken(this.secondState.decodeKey(),this.secondState.getOutputBytes())),false);
            }else{
                this.apply(GameEvent.acceptTextWithSeal(gameKind,BattleUtils.fleetToken(this.firstState.decodeKey(),this.firstState.getOutputBytes())),true);}
        }else{
            // Other games apply the challenge with flag true and the accept with false; the
            // challenge text's flag is true when two matches the kind's symmetric setting.
            this.apply(GameEvent.challengeText(gameKind,txt,gameKind.symmetric==two),true);
            this.apply(GameEvent.acceptText(gameKind),false);
        }
        
         }
    public Match(GameType gameKind,Strength var, boolean rated, SecureRandom random,GameNode state1,GameNode state2,long num) {
        this.game=gameKind;
        this.variant=var;
        this.rated=rated;
        this.random=random;
        this.firstState=state1;
        this.secondState=state2;
        this.seed=num;
    }
    
    /**
     * Only puzzle kinds are accepted; the match is rated and always uses Strength.NORMAL.
     */
    public Match(GameType gameKind,String txt,SecureRandom random) {
        this.seed=-1;
        if(!gameKind.isPuzzle()){throw new IllegalArgumentException(String.valueOf(gameKind)+" isn't a puzzle");}
        this.game=gameKind;
        this.variant=Strength.NORMAL;
        this.random=random;
        this.rated=true;
        // The random 64-bit value is written as 16 lowercase hex digits, so 255 becomes
        // 00000000000000ff.
        this.apply(GameEvent.puzzleText(gameKind,txt,String.format(Locale.ROOT,"%016x",random.nextLong())),true);
        this.apply(GameEvent.acceptText(gameKind),false);
    }


    /**
     * Reads the stream in the same field order that toBytes writes.
     */
    public static Match read(final byte[] Data, final SecureRandom random) throws IOException {
        DataInputStream Stream = new DataInputStream(new ByteArrayInputStream(Data));
        byte version = Stream.readByte();
        // Only format version 1 is accepted.
        if (version != 1) {throw new IOException("Unknown match format");}
        GameType kind = GameType.fromCode(Stream.readByte());
        // The variant byte is read before the kind is checked so the stream position stays aligned
        // with the layout.
        byte variantCode = Stream.readByte();
        if (kind == null) {throw new IOException("Unknown game");}
        // The variant byte indexes Strength.values(), so reordering that enum changes what stored
        // matches mean.
        if (variantCode < 0 || variantCode >= Strength.values().length) {throw new IOException("Unknown game");}
        boolean rated = Stream.readBoolean();
        long seed = Stream.readLong();
        int length = Stream.readInt();

        // Lengths are bounded before allocating, so a bad length prefix fails with an IOException
        // instead of requesting a huge array.
        if (length < 0 || length > 1048576) {throw new IOException("Bad length");}
        byte[] buffer = new byte[length];
        Stream.readFully(buffer);
        GameNode state1 = GameNode.deserialize(buffer);
        length = Stream.readInt();
        if (length < 0 || length > 1048576) {throw new IOException("Bad length");}
        buffer = new byte[length];
        Stream.readFully(buffer);
        GameNode state2 = GameNode.deserialize(buffer);
        // Both states must be of the kind named in the header.
        if (state1.kind != kind || state2.kind != kind) {throw new IOException("Mixed games");}
        return new Match(kind, Strength.values()[variantCode], rated, random, state1, state2, Math.max(-1L, seed));
    }


    /**
     * Only status 5 on a non-puzzle game can give true. After a double pass, check 3 gives true
     * and check 1 gives true only when isAfterPasses holds; outside a double pass the answer is
     * isPending.
     */
    public static boolean isTerminal(GameNode state) {
        int status_type = state.status;
        int status = state.check;
        if (status_type != 5 || state.kind.isPuzzle()) {
            return false;
        }
        if (state.endsInDoublePass()) {
            if (status == 3){
                return true;
            }
    
            if (state.isAfterPasses() && status == 1){
                return true;
            }
            return false;
        }
        return state.isPending();
    }

    /**
     * The move is counted only when it does not come from the first side.
     */
    public static GameNode applyMove(GameNode state, String text, boolean from_first) {
        GameEvent move = GameEvent.parse(text);
        // The new node is read from the heuristic field of GameNode.applyMove's result; when that
        // is null the old state is returned unchanged.
        boolean count_move = !from_first;
        GameNode next = (GameNode) GameNode.applyMove(state, move, text, from_first, count_move).heuristic;
        return next != null ? next : state;
    }

    

    /**
     * Rebuilds a checkers or chess position from the move list and scores it, keeping the sign
     * when the side to move equals state.matchesSide() and negating it otherwise. Other games, and
     * chess moves that do not replay, score 0.
     */
    public static int evaluate(GameNode state) {
        GameType kind = state.kind;
        List<String> moves = state.moves;
        int score;

        if (kind == GameType.CHECKERS) {
            Board board = GameNode.replay(moves);
            if (board.sideToMove == state.matchesSide()){
                return DraughtsSearch.evaluatePosition(board);
            }
            score = DraughtsSearch.evaluatePosition(board);
            return -score;

        } else if (kind == GameType.CHESS) {
            
            if (Chess.Replay.find(moves)== null) {return 0;}
                Chess position = Chess.Replay.find(moves).data;
                if (position.turn == state.matchesSide()) {
                    return DraughtsSearch.evaluateBoard(position);
                }
                score = DraughtsSearch.evaluateBoard(position);
                return -score;

            
        }
        return 0;
    }

    
    /**
     * firstState is updated before secondState, and each keeps its previous value if the line does
     * not apply.
     */
    public final void apply(String line,boolean two) {
        this.firstState = applyMove(this.firstState, line, two);
        this.secondState = applyMove(this.secondState, line, !two);
    }

    public final String claimMessage() {
        GameNode state = this.secondState;
        int status = state.status;
        GameType kind = this.game;
        // Status 6 on a sea battle that is not pending, has moves and has a fleet key reveals the
        // fleet's ranges and its key as unpadded URL-safe Base64 of the output bytes.
        if (status == 6) {
            if (kind == GameType.SEA_BATTLE && !state.pending && !state.moves.isEmpty() && this.secondState.decodeKey()!= null) {
                String name=this.secondState.decodeKey().rangesToString();
                byte[] out=this.secondState.getOutputBytes();
                int[] arr=BattleUtils.SHIP_SIZES;
                String token= Base64.getUrlEncoder().withoutPadding().encodeToString(out);
                Pattern footer = GameEvent.footerPattern;
                return "\ud83c\udfae Sea battle fleet: " + name + " key " + token;
            }
        } else if (status == 5) {
            // A draw is offered on a drawable game when color is 3 and evaluate gives zero or
            // less.
            if (state.color == 3 && kind.drawable && Match.evaluate(state) <= 0) {
                Pattern footer = GameEvent.footerPattern;
                return MathUtil.join("\ud83c\udfae ", kind.displayName, ": draw agreed.");
            }
            // A chess draw is claimed only when isPending holds, the replayed game is finished and
            // evaluate is negative.
            if (kind == GameType.CHESS && this.secondState.isPending() && Chess.Replay.find(this.secondState.moves) != null && Chess.Replay.find(this.secondState.moves).isFinished() && Match.evaluate(this.secondState) < 0) {
                Pattern footer = GameEvent.footerPattern;
                return MathUtil.join("\ud83c\udfae ", kind.displayName, ": I claim a draw.");
            }
        }
        return null;
    }

    /**
     * Synchronized with think and toBytes, so the claim and the terminal check see the same
     * secondState.
     */
    public final synchronized boolean canClaim() {
        String claim = this.claimMessage();
        return (claim!= null)|| Match.isTerminal(this.secondState);
    }

    
    private static byte[] nextSecret(SecureRandom random) {
        byte[] secret = new byte[16];
        random.nextBytes(secret);
        return secret;
    }

    /** The layout read() reads: version 1, kind code, variant, rated, seed, then both states. */
    public final synchronized byte[] toBytes() {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeByte(1);
            // This code must round-trip through GameType.fromCode in read.
            out.writeByte(this.game.code);
            out.writeByte(this.variant.ordinal());
            out.writeBoolean(this.rated);
            out.writeLong(this.seed);
            byte[] first = this.firstState.serialize();
            out.writeInt(first.length);
            out.write(first);
            byte[] second = this.secondState.serialize();
            out.writeInt(second.length);
            out.write(second);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The phone's next line in this match, seen from secondState (the phone's side): a claim when
     * there is one, else its move, its dead stones or its answer to a score, or null when it is
     * not the phone's turn. EASY searches shallower and with more noise than NORMAL.
     */
    public final synchronized String think() {
        String claim = claimMessage();
        if (claim != null) return claim;
        GameNode state = this.secondState;
        // Continues only when isTerminal holds for secondState.
        if (!isTerminal(state)) return null;
        boolean easy = this.variant == Strength.EASY;
        List<String> moves = state.moves;
        int ply = moves.size();
        switch (this.game) {
            case CHECKERS: {
                Board board = GameNode.replay(moves);
                java.util.ArrayList<Move> legal = board.legalMoves();
                if (legal.isEmpty()) return GameEvent.giveUpText(this.game);
                // Shuffling first makes ties go to a random move, since only a strictly higher
                // score replaces best.
                java.util.Collections.shuffle(legal, this.random);
                // EASY searches depth 2 with up to 60 points of noise; NORMAL searches depth 5
                // with up to 8.
                int depth = easy ? 2 : 5;
                int jitter = easy ? 60 : 8;
                Move best = null;
                int bestScore = Integer.MIN_VALUE;
                for (Move move : legal) {
                    // Each reply is searched from the opponent's view and negated; nextInt(jitter
                    // + 1) adds 0 to jitter inclusive, for example 0 to 8 on NORMAL.
                    int score = -DraughtsSearch.searchPosition(board.applyMove(move), depth - 1, -2000000, 2000000, 1)
                            + this.random.nextInt(jitter + 1);
                    if (score > bestScore) {
                        bestScore = score;
                        best = move;
                    }
                }
                return GameEvent.moveText(this.game, ply, best.notation());
            }
            case CHESS: {
                Chess.Replay replay = Chess.Replay.of(moves);
                if (replay == null) return null;
                Chess position = replay.position;
                java.util.ArrayList<Chess.Move> legal = position.legalMoves();
                if (legal.isEmpty()) return null;
                java.util.Collections.shuffle(legal, this.random);
                // List.sort is stable, so moves that RestoredBundle ranks equal keep their
                // shuffled order.
                legal.sort(new RestoredBundle(0, position));
                int depth = easy ? 1 : 3;
                int jitter = easy ? 90 : 12;
                Chess.Move best = null;
                int bestScore = Integer.MIN_VALUE;
                for (Chess.Move move : legal) {
                    int score = -DraughtsSearch.searchDepth(position.applyMove(move), depth - 1, -1000001, 1000001, 1)
                            + this.random.nextInt(jitter + 1);
                    if (score > bestScore) {
                        bestScore = score;
                        best = move;
                    }
                }
                return GameEvent.moveText(this.game, ply, position.san(best));
            }
            case GO: {
                nl.norlavo.wisp.game.Go.Replay go = nl.norlavo.wisp.game.Go.Replay.of(
                        nl.norlavo.wisp.game.Go.sizeOf(state.boardSize), moves);
                if (go == null) return null;
                // After a double pass the game is being counted: with check 1 the phone lists its
                // own dead stones, otherwise it weighs the other side's proposal held in
                // state.fleet.
                if (state.endsInDoublePass()) {
                    java.util.List<String> mine = nl.norlavo.wisp.game.GoAi.deadStones(go.position, this.random);
                    if (state.check == 1)
                        return "\ud83c\udfae Go: dead stones " + (mine.isEmpty() ? "none" : String.join(" ", mine));
                    // Their proposal is agreed unless it leaves the phone behind while its own
                    // view puts it ahead.
                    int side = state.blackFirst ? 1 : 2;
                    double offered = nl.norlavo.wisp.game.GoAi.scoreFor(go.position, state.fleet, side);
                    double own = nl.norlavo.wisp.game.GoAi.scoreFor(go.position, mine, side);
                    return offered > 0 || own <= 0 ? "\ud83c\udfae Go: score agreed." : "\ud83c\udfae Go: let's play on.";
                }
                // choose is told whether the other side's last line was a pass; with no moves yet
                // there is no last line.
                String last = ply == 0 ? null : moves.get(ply - 1);
                nl.norlavo.wisp.game.GoAi.Choice choice = nl.norlavo.wisp.game.GoAi.choose(go, "pass".equals(last),
                        this.variant, this.random);
                return choice.resign ? GameEvent.giveUpText(this.game) : GameEvent.moveText(this.game, ply, choice.move);
            }
            case SEA_BATTLE:
                return seaBattleShot(state);
            default:
                return null;
        }
    }

    /** The phone's sea battle line: its answer to the last shot, then its own best shot. */
    private String seaBattleShot(GameNode state) {
        int ply = state.moves.size();
        // The first ply answers "-" because no shot has come yet; a null answer means the phone
        // has nothing to say and null is returned.
        String answer = ply == 0 ? "-" : state.getAnswerMove();
        if (answer == null) return null;
        // An "x" answer is sent alone, with no shot and no seal.
        if (answer.equals("x")) return GameEvent.seaBattleText(ply, "x", null);
        // What the phone knows of their waters: 0 unknown, 1 water, 2 a hit on a ship afloat, 3 a
        // sunk ship. Ships never touch, so the water around a sunk ship is known too.
        int[] grid = new int[100];
        java.util.List<Integer> shots = state.moveCoords(true);
        java.util.List<String> results = state.firstTokens();
        java.util.List<Integer> ships = new java.util.ArrayList<>();
        for (int size : BattleUtils.SHIP_SIZES) ships.add(size);
        // Pairs the phone's shots with the results in order: "m" is a miss, anything else a hit,
        // and "s" followed by a length sinks the ship through that cell and removes one ship of
        // that length from those still afloat.
        for (int i = 0; i < shots.size() && i < results.size(); i++) {
            int cell = shots.get(i);
            String result = results.get(i);
            if (result.equals("m")) {
                grid[cell] = 1;
            } else {
                grid[cell] = 2;
                if (result.startsWith("s")) {
                    ships.remove(Integer.valueOf(Integer.parseInt(result.substring(1))));
                    sink(grid, cell);
                }
            }
        }
        // The hunting flag passed to the weights is set when any cell is a hit on a ship not yet
        // sunk.
        boolean hunting = false;
        for (int value : grid) if (value == 2) hunting = true;
        long[] weights = DraughtsSearch.computeMoveWeights(grid, new java.util.ArrayList<>(ships), hunting);
        java.util.List<Integer> best = new java.util.ArrayList<>();
        long top = -1;
        // Keeps every unshot cell tied for the highest weight and picks one at random; on EASY
        // each cell has a one-in-three chance of weight 1 instead of its own.
        for (int cell = 0; cell < 100; cell++) {
            if (grid[cell] != 0) continue;
            // An easy phone sometimes shoots anywhere not yet shot.
            long weight = this.variant == Strength.EASY && this.random.nextInt(3) == 0 ? 1 : weights[cell];
            if (weight > top) {
                top = weight;
                best.clear();
            }
            if (weight == top) best.add(cell);
        }
        if (best.isEmpty()) return null;
        String shot = BattleUtils.coordinateName(best.get(this.random.nextInt(best.size())));
        // The fleet seal is attached only while state.locked is null and a fleet key exists.
        String seal = state.locked == null && state.decodeKey() != null
                ? BattleUtils.fleetToken(state.decodeKey(), state.getOutputBytes()) : null;
        return GameEvent.seaBattleText(ply, answer + " " + shot, seal);
    }

    /** Marks the hit ship through this cell as sunk and the water around it as known. */
    private static void sink(int[] grid, int cell) {
        java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
        java.util.List<Integer> ship = new java.util.ArrayList<>();
        queue.add(cell);
        grid[cell] = 3;
        while (!queue.isEmpty()) {
            int at = queue.poll();
            ship.add(at);
            // Left and right are blocked at row edges by the column test; up and down may fall off
            // the grid and are dropped by the range test below.
            int[] next = {at % 10 > 0 ? at - 1 : -1, at % 10 < 9 ? at + 1 : -1, at - 10, at + 10};
            for (int n : next) {
                // Only hit cells (2) join, and each turns to 3 as it is queued, so none is queued
                // twice.
                if (n >= 0 && n < 100 && grid[n] == 2) {
                    grid[n] = 3;
                    queue.add(n);
                }
            }
        }
        // Every unknown cell in the 3 by 3 block around each ship cell becomes water; sinking a
        // two-cell ship on 0 and 1 marks 2, 10, 11 and 12.
        for (int at : ship) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int x = at % 10 + dx, y = at / 10 + dy;
                    if (x >= 0 && x < 10 && y >= 0 && y < 10 && grid[y * 10 + x] == 0) grid[y * 10 + x] = 1;
                }
            }
        }
    }
}
