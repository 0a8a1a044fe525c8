package app.game;

import app.util.MathUtil;
import util.views.ChessRegistry;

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
     * Keeps two GameState views of one game. apply feeds every line to both with the side flag
     * swapped, which keeps them in step.
     */
    public final SecureRandom random;
    public final GameKind game;
    public final MatchVariant variant;
    public final boolean rated;
    public GameState firstState;
    public GameState secondState;
    public long seed = -1;

    /**
     * Starts an unrated match by applying challenge and acceptance lines. For sea battle, each
     * state first gets its own random fleet and 16-byte secret. The acceptance token comes from
     * secondState when two is set, and from firstState otherwise.
     */
    public Match(GameKind gameKind,boolean two,MatchVariant variant,SecureRandom random) {
        this.game=gameKind;
        this.variant=variant;
        this.random=random;
        this.rated=false;
        String txt;
        txt=gameKind.label();
        if(gameKind==GameKind.SEA_BATTLE) {
            this.apply(GameEvent.challengeText(gameKind,txt,true),two);
            this.firstState=this.firstState.withAnswer(BattleUtils.randomFleet(random),nextSecret(random));
            this.secondState=this.secondState.withAnswer(BattleUtils.randomFleet(random),nextSecret(random));
            if(two){
                this.apply(GameEvent.acceptTextWithSeal(gameKind,BattleUtils.fleetToken(this.secondState.decodeKey(),this.secondState.getOutputBytes())),false);
            }else{
                this.apply(GameEvent.acceptTextWithSeal(gameKind,BattleUtils.fleetToken(this.firstState.decodeKey(),this.firstState.getOutputBytes())),true);}
        }else{
            // The challenge flag is true exactly when the kind's symmetric setting equals two.
            this.apply(GameEvent.challengeText(gameKind,txt,gameKind.symmetric==two),true);
            this.apply(GameEvent.acceptText(gameKind),false);
        }
        
         }
    public Match(GameKind gameKind,MatchVariant var, boolean rated, SecureRandom random,GameState state1,GameState state2,long num) {
        this.game=gameKind;
        this.variant=var;
        this.rated=rated;
        this.random=random;
        this.firstState=state1;
        this.secondState=state2;
        this.seed=num;
    }
    
    /**
     * Builds a rated puzzle match with a zero-padded 16-digit hex nonce. Locale.ROOT keeps those
     * digits independent of the default locale.
     */
    public Match(GameKind gameKind,String txt,SecureRandom random) {
        this.seed=-1;
        if(!gameKind.isPuzzle()){throw new IllegalArgumentException(String.valueOf(gameKind)+" isn't a puzzle");}
        this.game=gameKind;
        this.variant=MatchVariant.NORMAL;
        this.random=random;
        this.rated=true;
        this.apply(GameEvent.puzzleText(gameKind,txt,String.format(Locale.ROOT,"%016x",random.nextLong())),true);
        this.apply(GameEvent.acceptText(gameKind),false);
    }


    /**
     * Layout, big-endian: version byte 1, kind code, variant ordinal, rated flag, seed long, then
     * two int-length-prefixed state blobs. Truncated input makes readFully throw EOFException.
     */
    public static Match read(final byte[] Data, final SecureRandom random) throws IOException {
        DataInputStream Stream = new DataInputStream(new ByteArrayInputStream(Data));
        byte version = Stream.readByte();
        if (version != 1) {throw new IOException("Unknown match format");}
        GameKind kind = GameKind.fromCode(Stream.readByte());
        byte variantCode = Stream.readByte();
        if (kind == null) {throw new IOException("Unknown game");}
        // variantCode is a signed byte, so codes above 127 read negative and are rejected.
        if (variantCode < 0 || variantCode >= MatchVariant.values().length) {throw new IOException("Unknown game");}
        boolean rated = Stream.readBoolean();
        long seed = Stream.readLong();
        int length = Stream.readInt();

        // Lengths are capped at 1048576 bytes before any buffer is allocated.
        if (length < 0 || length > 1048576) {throw new IOException("Bad length");}
        byte[] buffer = new byte[length];
        Stream.readFully(buffer);
        GameState state1 = GameState.deserialize(buffer);
        length = Stream.readInt();
        if (length < 0 || length > 1048576) {throw new IOException("Bad length");}
        buffer = new byte[length];
        Stream.readFully(buffer);
        GameState state2 = GameState.deserialize(buffer);
        if (state1.kind != kind || state2.kind != kind) {throw new IOException("Mixed games");}
        // Seeds below -1 are stored as -1.
        return new Match(kind, MatchVariant.values()[variantCode], rated, random, state1, state2, Math.max(-1L, seed));
    }


    public static boolean isTerminal(GameState state) {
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
     * A line the state rejects yields null, and the state is then kept unchanged.
     */
    public static GameState applyMove(GameState state, String text, boolean from_first) {
        GameEvent move = GameEvent.parse(text);
        boolean count_move = !from_first;
        GameState next = (GameState) GameState.applyMove(state, move, text, from_first, count_move).b;
        return next != null ? next : state;
    }

    

    /**
     * Score from matchesSide's point of view, negated when the other side is to move. Other kinds,
     * and chess moves not found in ChessRegistry, score 0.
     */
    public static int evaluate(GameState state) {
        GameKind kind = state.kind;
        List<String> moves = state.moves;
        int score;

        if (kind == GameKind.CHECKERS) {
            Board board = GameState.replay(moves);
            if (board.sideToMove == state.matchesSide()){
                return DraughtsSearch.evaluatePosition(board);
            }
            score = DraughtsSearch.evaluatePosition(board);
            return -score;

        } else if (kind == GameKind.CHESS) {
            
            if (ChessRegistry.find(moves)== null) {return 0;}
                ChessPosition position = (ChessPosition)ChessRegistry.find(moves).data;
                if (position.turn == state.matchesSide()) {
                    return DraughtsSearch.evaluateBoard(position);
                }
                score = DraughtsSearch.evaluateBoard(position);
                return -score;

            
        }
        return 0;
    }

    
    public final void apply(String line,boolean two) {
        this.firstState = applyMove(this.firstState, line, two);
        this.secondState = applyMove(this.secondState, line, !two);
    }

    /**
     * Reads only secondState and returns null when there is nothing to claim.
     */
    public final String claimMessage() {
        GameState state = this.secondState;
        int status = state.status;
        GameKind kind = this.game;
        if (status == 6) {
            if (kind == GameKind.SEA_BATTLE && !state.revealed && !state.moves.isEmpty() && this.secondState.decodeKey()!= null) {
                String name=this.secondState.decodeKey().toText();
                byte[] out=this.secondState.getOutputBytes();
                int[] arr=BattleUtils.SHIP_SIZES;
                // URL-safe Base64 without padding, so the token holds no '+', '/' or '='.
                String token= Base64.getUrlEncoder().withoutPadding().encodeToString(out);
                Pattern footer = GameEvent.footerPattern;
                return "\ud83c\udfae Sea battle fleet: " + name + " key " + token;
            }
        } else if (status == 5) {
            if (state.color == 3 && kind.drawable && Match.evaluate(state) <= 0) {
                Pattern footer = GameEvent.footerPattern;
                return MathUtil.join("\ud83c\udfae ", kind.displayName, ": draw agreed.");
            }
            if (kind == GameKind.CHESS && this.secondState.isPending() && ChessRegistry.find(this.secondState.moves) != null && ChessRegistry.find(this.secondState.moves).isFinished() && Match.evaluate(this.secondState) < 0) {
                Pattern footer = GameEvent.footerPattern;
                return MathUtil.join("\ud83c\udfae ", kind.displayName, ": I claim a draw.");
            }
        }
        return null;
    }

    /**
     * Locks on this match while secondState is read.
     */
    public final synchronized boolean canClaim() {
        String claim = this.claimMessage();
        return (claim!= null)|| Match.isTerminal(this.secondState);
    }

    
    /**
     * Returns a fresh 16-byte array on every call.
     */
    private static byte[] nextSecret(SecureRandom random) {
        byte[] secret = new byte[16];
        random.nextBytes(secret);
        return secret;
    }
}
