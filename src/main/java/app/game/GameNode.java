/*
 * Holds one snapshot of a two-seat game session and computes the next snapshot from incoming
 * events. Each GameNode is filled from a GameStateBuilder whose fields are copied into differently
 * named final fields. Each with-method, expandBranch and applyMove builds a new builder from an
 * existing node and returns a fresh node. applyMove dispatches on the event's action index and
 * checks the event against the node's status and seat parity. It validates moves per game kind
 * through predictMove, runs end checks per kind, and pairs the result with an accepted flag.
 * serialize and deserialize use a versioned byte layout whose field order must match in both.
 * buildBoard generates a puzzle, in which pieces are pushed onto goal cells, from the seed of the
 * model event.
 */
package app.game;

import app.delegate.DelegatingAdapter;
import app.delegate.TextDirectionHelper;
import app.util.ActionKind;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import text.StringJoin;
import nl.norlavo.wisp.game.Chess;
import nl.norlavo.wisp.game.Go;

/**
 * Public final fields carry the whole state, and each takes its value from a differently named
 * builder field in the constructor. Adding state means wiring the builder field, the constructor,
 * serialize and deserialize together.
 */
public final class GameNode {
    public final GameType kind;
    /**
     * Status 5 is what isPassNode and the in-play checks test for; withTurn sets it and
     * withSpecial moves a node to 6. serialize stores ActionKind.indexOf(status), not the raw
     * value.
     */
    public final int status;
    public final String boardSize;
    public final String blackMove;
    public final String whiteMove;
    public final boolean blackFirst;
    public final boolean isWhite;
    /**
     * Unmodifiable copy of the builder's history list; which seat made an entry is decided by
     * isOwnIndex on its position.
     */
    public final List<String> moves;
    /**
     * Holds the Go dead-group proposal set in case 10 of applyMove, which case 11 turns back into
     * board indices; withSpecial and case 12 empty it.
     */
    public final List<String> fleet;
    public final int check;
    /**
     * Move count at the last scoring reset; endsInDoublePass only counts passes at positions at or
     * after it.
     */
    public final int passLimit;
    public final String note;
    /**
     * Zero means unset: withTime fills it once, and elapsedSeconds returns 0 while it is zero.
     */
    public final long timeMillis;
    /**
     * A negative value is read as not yet submitted by isPending and by case 13 of applyMove.
     */
    public final int scoreBlack;
    public final int scoreWhite;
    public final int extraBlack;
    public final int extraWhite;
    /**
     * Case 4 of applyMove writes 2 or 3 here for the seat that asked first; withSpecial and an
     * accepted move in case 8 put it back to 1.
     */
    public final int color;
    public final int result;
    public final int reason;
    public final boolean tiebreak;
    public final boolean hasRank;
    public final int priority;
    public final int problem;
    public final int zeroed;
    public final String locked;
    public final String finalized;
    /**
     * decodeKey accepts only exactly five bytes; the constructor keeps the builder's array by
     * reference, while getOutputBytes hands out a clone of answerBytes.
     */
    public final byte[] keyBytes;
    public final byte[] answerBytes;
    public final boolean pending;
    public final String stamp;
    public final int tag;
    public final String comment;

    // ── construction ────────────────────────────────────────────────────────────

    public GameNode(GameStateBuilder b) {
        // Field names differ between builder and node: phase becomes status, name becomes
        // boardSize, author becomes blackMove, description becomes whiteMove, hasOpening becomes
        // blackFirst and hasEndgame becomes isWhite. Later fields follow the same crosswise
        // pattern.
        this.kind = b.options;
        this.status = b.phase;
        this.boardSize = b.name;
        this.blackMove = b.author;
        this.whiteMove = b.description;
        this.blackFirst = b.hasOpening;
        this.isWhite = b.hasEndgame;
        this.moves = Collections.unmodifiableList(new ArrayList<>(b.historyList));
        this.color = b.minLevel;
        this.result = b.minRate;
        this.reason = b.maxRate;
        this.tiebreak = b.isRated;
        this.hasRank = b.isPrivate;
        this.priority = b.whiteTime;
        this.problem = b.whiteIncrement;
        this.zeroed = b.blackTime;
        this.locked = b.startPosition;
        this.finalized = b.endPosition;
        this.keyBytes = b.startData;
        this.answerBytes = b.endData;
        this.pending = b.isFinished;
        this.stamp = b.resultText;
        this.tag = b.blackIncrement;
        // The move list is copied entry by entry, so a null entry fails here with
        // NullPointerException rather than later; the history list above gets no such check.
        Collection fleetSource = b.moveList;
        ArrayList fleetCopy = new ArrayList<>(fleetSource.size());
        for (Object entry : fleetSource) {
            Objects.requireNonNull(entry);
            fleetCopy.add(entry);
        }
        this.fleet = Collections.unmodifiableList(fleetCopy);
        // The remaining fields map crosswise: maxLevel to check, resultCode to passLimit, comment
        // to note, tag to comment, whiteBonus to scoreBlack, blackBonus to scoreWhite, whiteLimit
        // to extraBlack and blackLimit to extraWhite. Case 13 of applyMove writes whiteBonus for
        // the first seat, so scoreBlack is that seat's score.
        this.check = b.maxLevel;
        this.passLimit = b.resultCode;
        this.note = b.comment;
        this.timeMillis = b.timestamp;
        this.comment = b.tag;
        this.scoreBlack = b.whiteBonus;
        this.scoreWhite = b.blackBonus;
        this.extraBlack = b.whiteLimit;
        this.extraWhite = b.blackLimit;
    }

    /**
     * Writes a presence flag and then the string in modified UTF-8. readOptionalString reads the
     * same pair back, so null round-trips as a false flag with no payload.
     */
    public static void writeOptionalString(DataOutputStream dos, String s) throws IOException {
        dos.writeBoolean(s != null);
        if (s != null) dos.writeUTF(s);
    }

    /**
     * Starts from a fresh builder for the kind and sets five fields. The isWhite argument lands in
     * hasOpening and so in blackFirst, while the node's own isWhite keeps the builder default.
     */
    public static GameNode create(GameType kind, int status, String blackMove, String whiteMove, boolean isWhite, String boardSize) {
        GameStateBuilder b = new GameStateBuilder(kind);
        b.phase = status;
        b.author = blackMove;
        b.description = whiteMove;
        b.hasOpening = isWhite;
        b.name = boardSize;
        return new GameNode(b);
    }

    // ── serialization ────────────────────────────────────────────────────────────

    public static GameNode deserialize(byte[] data) throws IOException {
        // Reads fields in the order serialize writes them. Versions 0 and 1 are prefixes of
        // version 2 and return early, leaving the later fields at whatever GameStateBuilder(kind)
        // starts with.
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        byte v = dis.readByte();
        // Only versions 0 to 2 are accepted; serialize always writes 2.
        if (v < 0 || v > 2) throw new IOException("Unknown game version");
        GameType kind = GameType.fromCode(dis.readByte());
        if (kind == null) throw new IOException("Unknown game kind");
        GameStateBuilder b = new GameStateBuilder(kind);
        // Enumerated fields are stored as ActionKind indexes. Each nested loop picks the code in
        // ActionKind.codes(n) whose index equals the stored byte; if none matches, control falls
        // to an IllegalArgumentException naming the field, so a corrupt byte fails instead of
        // defaulting.
        byte s = dis.readByte();
        for (int phase : ActionKind.codes(6)) {
            if (ActionKind.indexOf(phase) == s) {
                b.phase = phase;
                b.author = readOptionalString(dis);
                b.description = readOptionalString(dis);
                b.hasOpening = dis.readBoolean();
                b.hasEndgame = dis.readBoolean();
                // List lengths are signed shorts, matching writeShort in serialize.
                short n = dis.readShort();
                ArrayList<String> ml = new ArrayList<>(n);
                for (int i = 0; i < n; i++) ml.add(dis.readUTF());
                b.historyList = ml;
                // This field, and maxLevel further down, index ActionKind.codes(3) directly with
                // the stored byte. A value outside that array throws
                // ArrayIndexOutOfBoundsException rather than the IllegalArgumentException used for
                // the other enumerated fields.
                b.minLevel = ActionKind.codes(3)[dis.readByte()];
                byte s2 = dis.readByte();
                for (int minRate : ActionKind.codes(6)) {
                    if (ActionKind.indexOf(minRate) == s2) {
                        b.minRate = minRate;
                        byte s3 = dis.readByte();
                        for (int maxRate : ActionKind.codes(10)) {
                            if (ActionKind.indexOf(maxRate) == s3) {
                                b.maxRate = maxRate;
                                b.isRated = dis.readBoolean();
                                b.isPrivate = dis.readBoolean();
                                b.whiteTime = dis.readInt();
                                byte s4 = dis.readByte();
                                for (int whiteIncrement : ActionKind.codes(4)) {
                                    if (ActionKind.indexOf(whiteIncrement) == s4) {
                                        b.whiteIncrement = whiteIncrement;
                                        b.blackTime = dis.readInt();
                                        // Version 0 ends here and stores no board size, so the
                                        // kind's default name is used. Later fields keep what
                                        // GameStateBuilder(kind) starts with.
                                        if (v == 0) {
                                            b.name = kind.defaultName();
                                            return new GameNode(b);
                                        }
                                        // From version 1 on, the board size is stored explicitly
                                        // and may be null.
                                        b.name = readOptionalString(dis);
                                        b.startPosition = readOptionalString(dis);
                                        b.endPosition = readOptionalString(dis);
                                        // A length of -1 marks a null array, and any other
                                        // negative length also gives null; readFully throws
                                        // EOFException when fewer bytes remain than the stated
                                        // length.
                                        short keyLen = dis.readShort();
                                        byte[] key;
                                        if (keyLen < 0) {
                                            key = null;
                                        } else {
                                            key = new byte[keyLen];
                                            dis.readFully(key);
                                        }
                                        b.startData = key;
                                        short ansLen = dis.readShort();
                                        byte[] ans = null;
                                        if (ansLen >= 0) {
                                            ans = new byte[ansLen];
                                            dis.readFully(ans);
                                        }
                                        b.endData = ans;
                                        b.isFinished = dis.readBoolean();
                                        b.resultText = readOptionalString(dis);
                                        byte s5 = dis.readByte();
                                        for (int blackIncrement : ActionKind.codes(3)) {
                                            if (ActionKind.indexOf(blackIncrement) == s5) {
                                                b.blackIncrement = blackIncrement;
                                                short rn = dis.readShort();
                                                ArrayList<String> fl = new ArrayList<>(rn);
                                                for (int i = 0; i < rn; i++) fl.add(dis.readUTF());
                                                b.moveList = fl;
                                                b.maxLevel = ActionKind.codes(3)[dis.readByte()];
                                                b.resultCode = dis.readInt();
                                                b.comment = readOptionalString(dis);
                                                // Version 1 stops after the note; timestamp, comment
                                                // and the four score fields keep the builder's
                                                // starting values.
                                                if (v == 1) return new GameNode(b);
                                                b.timestamp = dis.readLong();
                                                b.tag = readOptionalString(dis);
                                                b.whiteBonus = dis.readInt();
                                                b.blackBonus = dis.readInt();
                                                b.whiteLimit = dis.readInt();
                                                b.blackLimit = dis.readInt();
                                                return new GameNode(b);
                                            }
                                        }
                                        throw new IllegalArgumentException(StringJoin.concatNumber("fleet check ", s5));
                                    }
                                }
                                throw new IllegalArgumentException(StringJoin.concatNumber("problem ", s4));
                            }
                        }
                        throw new IllegalArgumentException(StringJoin.concatNumber("reason ", s3));
                    }
                }
                throw new IllegalArgumentException(StringJoin.concatNumber("result ", s2));
            }
        }
        throw new IllegalArgumentException(StringJoin.concatNumber("status ", s));
    }

    /**
     * Rejects an event only when its game type is sided, the event names a colour (white is
     * non-null), and that colour differs from the type's whiteFirst. Any other event passes,
     * including one with no colour. Callers pass the result as the new node's blackFirst for the
     * first seat, and its negation for the second.
     */
    public static boolean isAllowed(GameEvent x) {
        GameType gk = x.game;
        if (gk.sided && x.white != null && gk.whiteFirst != x.white) return false;
        return true;
    }

    /**
     * Checks a proposed move against the history and returns the form to store, or null when the
     * move is refused. It branches on kind.ordinal(), so only ordinals 0, 1, 2 and 5 can accept a
     * move; any other kind returns null.
     */
    public static String predictMove(GameNode node, List<String> moves, String move) {
        int ordinal = node.kind.ordinal();
        if (ordinal == 0) {
            // Ordinal 0 rebuilds the Board by replaying the whole history, then stores the parsed
            // move in the board's own notation.
            Move parsed = replay(moves).parseMove(move);
            if (parsed != null) return parsed.notation();
        } else if (ordinal == 1) {
            // Ordinal 1 moves are either the single token "x", accepted only after at least one
            // earlier move, or a token followed by a coordinate; tokens after the coordinate are
            // ignored.
            String[] parts = move.split(" ");
            if (parts.length == 1) {
                if (parts[0].equals("x") && !moves.isEmpty()) return move;
            } else {
                int dst = BattleUtils.parseCoordinate(parts[1]);
                if (dst >= 0) {
                    // Scans the earlier entries with the same parity as the new move, that is, the
                    // same seat's moves. With three moves recorded, the new move is index 3, so i
                    // starts at 1 and checks index 1. A coordinate that seat already used is
                    // refused.
                    for (int i = moves.size() % 2; i < moves.size(); i += 2) {
                        String[] previousParts = moves.get(i).split(" ");
                        if (previousParts.length > 1 && BattleUtils.parseCoordinate(previousParts[1]) == dst) return null;
                    }
                    // The stored text is rebuilt from the parsed coordinate index through
                    // coordinateName rather than copied from the input.
                    return StringJoin.concatTriple(parts[0], " ", BattleUtils.coordinateName(dst));
                }
            }
        } else if (ordinal == 2) {
            String size = node.boardSize;
            // The board side is 13 or 19 only for those exact size strings; anything else,
            // including null, gives 9.
            Go.Replay g = Go.Replay.forBoardSize("13x13".equals(size) ? 13 : "19x19".equals(size) ? 19 : 9, moves);
            if (g != null) return g.lookup(move);
        } else if (ordinal == 5) {
            // Ordinal 5 returns null both when the history cannot be replayed and when the move is
            // not found in the current position.
            Chess.Replay g = Chess.Replay.fromMoves(moves);
            if (g != null) {
                Chess position = g.position;
                Chess.Move found = position.findMove(move);
                if (found != null) return position.toNotation(found);
            }
        }
        return null;
    }

    /**
     * True for a non-null node with status 5; most cases of applyMove require it before accepting
     * an event.
     */
    public static boolean isPassNode(GameNode n) { return n != null && n.status == 5; }

    /**
     * A false flag means null and nothing more is read for this field.
     */
    public static String readOptionalString(DataInputStream dis) throws IOException {
        if (dis.readBoolean()) return dis.readUTF();
        return null;
    }

    /**
     * Replays from the initial board on every call, so its cost grows with the history length;
     * predictMove and the end checks in applyMove both call it.
     */
    public static Board replay(List<String> moves) {
        Board b = Board.initialBoard();
        for (String m : moves) {
            b = b.applyMove(b.parseMove(m));
        }
        return b;
    }

    // Applies an event to the node; the flag of the result tells whether the event was accepted.
    public static TextDirectionHelper applyMove(GameNode node, GameEvent x, String mine, boolean idFirst, boolean toMover) {
        // fallback starts as the unchanged node. It is returned with a false flag on rejection,
        // returned as an accepted result when an event is a harmless repeat, and replaced by an
        // annotated copy in the one special rejection after the switch.
        GameNode fallback = node;
        int kind = x.kind;
        String payload = x.fleet;
        String text = x.move;
        GameType gk = x.game;
        String boardSize = x.option;
        String seal = x.key;
        int seq = x.number;
        // The switch runs on ActionKind.indexOf of the event kind, while the rejection handling
        // after it tests the raw x.kind against 9; keep the two numberings apart when editing.
        int action = ActionKind.indexOf(kind);
        // st defaults to 6 so that a missing node still has a status for case 0 to look up.
        int st = 6;
        int target = -1;
        GameNode next;
        // A break to l1 leaves with next as set, which some cases set to null. A break to l2, or a
        // plain break out of the switch, sets next to null. Any null next is handled as a
        // rejection.
        l1: {
            l2: {
                switch (action) {
                    // Case 0 seats a player: the first seat's text goes into blackMove and the
                    // second seat's into whiteMove. A status with no matching branch starts a new
                    // node.
                    case 0: {
                        if (node != null) st = node.status;
                        if (idFirst) {
                            int stIndex = ActionKind.indexOf(st);
                            if (stIndex != 1) {
                                if (stIndex != 2) {
                                    // With no suitable prior status for the first seat, a fresh
                                    // status-1 node is created; isAllowed(x) becomes blackFirst,
                                    // and the event's option, or the kind's default name, becomes
                                    // the board size.
                                    next = create(gk, 1, mine, null, isAllowed(x), boardSize == null ? gk.defaultName() : boardSize);
                                    break l1;
                                }
                                // At status index 2 only the first seat's text is replaced, and
                                // the status stays as it was.
                                GameStateBuilder b = new GameStateBuilder(node);
                                b.author = mine;
                                next = new GameNode(b);
                                break l1;
                            }
                            // At status index 1, the first seat joining moves the node to status
                            // 3.
                            GameStateBuilder b = new GameStateBuilder(node);
                            b.phase = 3;
                            b.author = mine;
                            next = new GameNode(b);
                            break l1;
                        }
                        int stIndex = ActionKind.indexOf(st);
                        if (stIndex != 0) {
                            if (stIndex != 1 && stIndex != 2) {
                                if (stIndex != 4) {
                                    // With no matching status for the second seat, a fresh
                                    // status-2 node is created with the negated isAllowed(x) as
                                    // blackFirst.
                                    next = create(gk, 2, null, mine, !isAllowed(x), boardSize != null ? boardSize : gk.defaultName());
                                    break l1;
                                }
                                // At status index 4 the second seat is recorded and hasRank is set
                                // through isPrivate; case 1 and case 2 later test that flag.
                                GameStateBuilder b = new GameStateBuilder(node);
                                b.description = mine;
                                b.isPrivate = true;
                                next = new GameNode(b);
                                break l1;
                            }
                            // At status index 1 or 2, the second seat's join also resets
                            // blackFirst and the board size from its own event, overriding what
                            // the first seat set.
                            GameStateBuilder b = new GameStateBuilder(node);
                            b.description = mine;
                            b.hasOpening = !isAllowed(x);
                            b.name = boardSize != null ? boardSize : gk.defaultName();
                            next = new GameNode(b);
                            break l1;
                        }
                        // At status index 0, the second seat joining moves the node to status 3.
                        GameStateBuilder b = new GameStateBuilder(node);
                        b.phase = 3;
                        b.description = mine;
                        next = new GameNode(b);
                        break l1;
                    }
                    // Case 1 moves a seated node towards play. After the chosen branch builds
                    // next, the event's key is stored as locked for the first seat or as finalized
                    // for the second; the status-4 branch does this itself and returns early.
                    case 1: {
                        if (node == null) break l2;
                        int current = node.status;
                        if (current == 3) {
                            // Status 3 rebuilds the node from one seat's saved event through
                            // expandBranch.
                            next = node.expandBranch(toMover);
                        } else if (idFirst && current == 2) {
                            next = node.withTurn(false);
                        } else if (idFirst && current == 5 && node.hasRank) {
                            // First seat on a live node with hasRank set: the node is rebuilt as a
                            // new status-2 node from the second seat's saved event. The stored key
                            // and answer bytes are kept only while locked is unset, and the node
                            // is then put into play without swapping seats.
                            GameEvent whiteEv = GameEvent.parse(node.whiteMove);
                            if (whiteEv == null) break l2;
                            GameType nodeKind = node.kind;
                            String origWhiteMove = node.whiteMove;
                            boolean notAllowed = !isAllowed(whiteEv);
                            String option = whiteEv.option;
                            GameNode offererNode = create(nodeKind, 2, null, origWhiteMove, notAllowed, option == null ? whiteEv.game.defaultName() : option);
                            String nodeLocked = node.locked;
                            byte[] nodeKey = node.keyBytes;
                            if (nodeLocked == null && nodeKey != null) {
                                GameStateBuilder b = new GameStateBuilder(offererNode);
                                byte[] answer = node.answerBytes;
                                b.startData = nodeKey;
                                b.endData = answer;
                                offererNode = new GameNode(b);
                            }
                            next = offererNode.withTurn(false);
                        } else {
                            if (idFirst || current != 1) {
                                // Second seat on status 4 sets tiebreak and stores the key
                                // directly as finalized, with the status unchanged.
                                if (!idFirst && current == 4) {
                                    GameStateBuilder b = new GameStateBuilder(node);
                                    b.isRated = true;
                                    b.endPosition = seal;
                                    next = new GameNode(b);
                                    break l1;
                                }
                                break l2;
                            }
                            next = node.withTurn(true);
                        }
                        // A missing key leaves next as built; otherwise the key is attached on the
                        // sender's side.
                        if (seal == null) break l1;
                        if (idFirst) {
                            GameStateBuilder b = new GameStateBuilder(next);
                            b.startPosition = seal;
                            next = new GameNode(b);
                            break l1;
                        }
                        GameStateBuilder b = new GameStateBuilder(next);
                        b.endPosition = seal;
                        next = new GameNode(b);
                        break l1;
                    }
                    // Case 2 ends the node with withSpecial(5, 1) when the status allows it for
                    // this seat. Which seat may do so differs per status index, and status indexes
                    // above 4 reject.
                    case 2: {
                        if (node == null) break;
                        int stIndex = ActionKind.indexOf(node.status);
                        if (stIndex != 0) {
                            if (stIndex != 1) {
                                if (stIndex != 2) {
                                    if (stIndex != 3) {
                                        if (stIndex != 4) break;
                                        if (idFirst && node.hasRank) {
                                            GameStateBuilder b = new GameStateBuilder(node);
                                            b.isPrivate = false;
                                            b.description = null;
                                            next = new GameNode(b);
                                            break l1;
                                        }
                                        // When the hasRank branch does not apply, status index 4
                                        // can still be closed while no moves exist; once there are
                                        // moves the event is rejected.
                                        if (node.moves.isEmpty()) {
                                            next = node.withSpecial(5, 1);
                                            break l1;
                                        }
                                        break l2;
                                    }
                                    if (idFirst && node.tiebreak) {
                                        next = node.withSpecial(5, 1);
                                        break l1;
                                    }
                                    break l2;
                                }
                                next = node.withSpecial(5, 1);
                                break l1;
                            }
                            if (idFirst) {
                                next = node.withSpecial(5, 1);
                                break l1;
                            }
                            break l2;
                        }
                        // Status index 0 can only be closed by the second seat.
                        if (idFirst) break l2;
                        next = node.withSpecial(5, 1);
                        break l1;
                    }
                    // Case 3 needs a live node and ends it with the result that does not belong to
                    // the sender: a first-seat sender gives result 3, a second-seat sender result
                    // 2, both with reason 2.
                    case 3:
                        if (isPassNode(node)) {
                            next = node.withSpecial(idFirst ? 3 : 2, 2);
                            break l1;
                        }
                        next = null;
                        break l1;
                    // Case 4 takes two steps. The first seat to send it stores its own marker in
                    // color, 2 for the first seat and 3 for the second. If the other seat's marker
                    // is already there, the node ends with result 4, reason 4. Example: the first
                    // seat sends and color becomes 2; the second seat then sends, finds 2, and the
                    // node ends.
                    case 4: {
                        if (!isPassNode(node)) break;
                        if (node.color == (idFirst ? 3 : 2)) {
                            next = node.withSpecial(4, 4);
                            break l1;
                        }
                        GameStateBuilder b = new GameStateBuilder(node);
                        b.minLevel = idFirst ? 2 : 3;
                        next = new GameNode(b);
                        break l1;
                    }
                    // Case 5 only completes a pending case-4 request from the other seat; without
                    // one it is rejected and color is left alone.
                    case 5:
                        if (isPassNode(node) && node.color == (idFirst ? 3 : 2)) {
                            next = node.withSpecial(4, 4);
                            break l1;
                        }
                        next = null;
                        break l1;
                    // Case 6 applies only to chess and asks Chess.Replay whether a draw can be
                    // claimed; the replay is built twice, once for the null check and once for the
                    // query.
                    case 6:
                        if (isPassNode(node)) {
                            GameType nodeKind = node.kind;
                            List<String> mvs = node.moves;
                            if (nodeKind == GameType.CHESS && Chess.Replay.fromMoves(mvs) != null && Chess.Replay.fromMoves(mvs).isDrawClaimable()) {
                                next = node.withSpecial(4, 5);
                                break l1;
                            }
                        }
                        next = null;
                        break l1;
                    // Case 7: the first seat's event is accepted with no change, and the second
                    // seat's stores its sequence number in priority, which case 8 clears once that
                    // move index is reached.
                    case 7: {
                        if (!isPassNode(node)) {
                            next = null;
                            break l1;
                        }
                        if (idFirst) {
                            next = fallback;
                            break l1;
                        }
                        GameStateBuilder b = new GameStateBuilder(node);
                        b.whiteTime = seq;
                        next = new GameNode(b);
                        break l1;
                    }
                    // Case 8 submits or re-sends the move at index seq. It needs a live node not
                    // stopped by a double pass, and a seq whose parity belongs to the sender. A
                    // seq below the history size must reproduce the stored move, a seq equal to
                    // the size appends, and a larger seq is rejected.
                    case 8:
                        if (isPassNode(node)) {
                            boolean passed = node.endsInDoublePass();
                            int flagIndex = node.priority;
                            List<String> mvs = node.moves;
                            if (!passed && node.isOwnIndex(seq) == idFirst) {
                                int size = mvs.size();
                                if (seq < size) {
                                    // A re-sent move is checked against the history before it.
                                    // Re-sending move 4 replays moves 0 to 3 and compares the
                                    // result with stored entry 4.
                                    String parsed = predictMove(node, mvs.subList(0, seq), text);
                                    if (parsed != null && parsed.equals(mvs.get(seq))) {
                                        // When the first seat re-sends exactly the move at
                                        // priority, the marker is cleared; any other matching
                                        // re-send is accepted with the node unchanged.
                                        if (idFirst && flagIndex == seq) {
                                            GameStateBuilder b = new GameStateBuilder(node);
                                            b.whiteTime = -1;
                                            next = new GameNode(b);
                                            break l1;
                                        }
                                        next = fallback;
                                        break l1;
                                    }
                                } else if (seq <= size) {
                                    // Here seq equals the history size, because a larger seq fails
                                    // the condition above and falls through to rejection.
                                    String parsed = predictMove(node, mvs, text);
                                    if (parsed != null) {
                                        GameStateBuilder b = new GameStateBuilder(node);
                                        // In sea battle, each seat must commit its key by its
                                        // first move. If locked (first seat) or finalized (second
                                        // seat) is still null, the event's key is required and
                                        // stored, and a missing key rejects the move.
                                        if (node.kind == GameType.SEA_BATTLE && (idFirst ? node.locked : node.finalized) == null) {
                                            if (seal == null) break;
                                            if (idFirst) {
                                                b.startPosition = seal;
                                            } else {
                                                b.endPosition = seal;
                                            }
                                        }
                                        ArrayList<String> appended = new ArrayList<>(mvs);
                                        appended.add(parsed);
                                        b.historyList = appended;
                                        // An accepted move resets problem to 1 and zeroed to -1.
                                        // It withdraws a pending case-4 request from the opponent
                                        // by putting color back to 1, and clears priority once the
                                        // move index reaches it. Example: priority 6 with seq 6
                                        // gives -1, while priority 8 with seq 6 stays 8.
                                        b.whiteIncrement = 1;
                                        b.blackTime = -1;
                                        if (node.color == (idFirst ? 3 : 2)) b.minLevel = 1;
                                        if (flagIndex >= 0 && flagIndex <= seq) b.whiteTime = -1;
                                        next = new GameNode(b);
                                        // moverResult credits the sender and opponentResult the
                                        // other seat, using the same pairing as case 3.
                                        int moverResult = idFirst ? 2 : 3;
                                        int opponentResult = idFirst ? 3 : 2;
                                        // End checks branch on the declaration order of GameType,
                                        // so reordering its constants changes which rules apply to
                                        // a kind.
                                        int ordinal = next.kind.ordinal();
                                        List<String> nextMoves = next.moves;
                                        if (ordinal != 0) {
                                            if (ordinal != 1) {
                                                if (ordinal != 5) break l1;
                                                // Chess end checks: check with no legal moves ends
                                                // with the mover's result and reason 8, and no check
                                                // with no legal moves gives result 4, reason 9.
                                                // Otherwise the node ends with result 4, reason 5
                                                // when the position is drawn, moveCount reaches 5,
                                                // or halfMoves reaches 150.
                                                Chess.Replay registry = Chess.Replay.fromMoves(nextMoves);
                                                Chess position = registry.position;
                                                if (position.inCheck() && position.legalMoves().isEmpty()) {
                                                    next = next.withSpecial(moverResult, 8);
                                                    break l1;
                                                }
                                                if (!position.inCheck() && position.legalMoves().isEmpty()) {
                                                    next = next.withSpecial(4, 9);
                                                    break l1;
                                                }
                                                if (!position.isDrawn() && (registry.moveCount < 5 && position.halfMoves < 150)) break l1;
                                                next = next.withSpecial(4, 5);
                                                break l1;
                                            }
                                            // Ordinal 1 ends only when the newest entry starts
                                            // with "x", and the opponent's result is then recorded
                                            // with reason 6.
                                            if (nextMoves.get(nextMoves.size() - 1).startsWith("x")) {
                                                next = next.withSpecial(opponentResult, 6);
                                            }
                                            break l1;
                                        }
                                        // Ordinal 0 ends when the replayed board has no legal
                                        // moves, crediting the mover with reason 3, or with result
                                        // 4, reason 5 once moveCount is 50 or more. Ordinals other
                                        // than 0, 1 and 5 get no end check here.
                                        Board board = replay(nextMoves);
                                        if (board.legalMoves().isEmpty()) {
                                            next = next.withSpecial(moverResult, 3);
                                            break l1;
                                        }
                                        if (board.moveCount >= 50) {
                                            next = next.withSpecial(4, 5);
                                        }
                                        break l1;
                                    }
                                }
                            }
                        }
                        break;
                    // Case 9 runs after a sea battle has ended (status 6). The first seat only
                    // sets pending. The second seat reveals its layout and key, which are checked
                    // against its earlier commitment and answers.
                    case 9:
                        if (node != null && node.kind == GameType.SEA_BATTLE && node.status == 6) {
                            if (idFirst) {
                                GameStateBuilder b = new GameStateBuilder(node);
                                b.isFinished = true;
                                next = new GameNode(b);
                                break l1;
                            }
                            DelegatingAdapter layout = DelegatingAdapter.parseRanges(payload);
                            byte[] keyData = null;
                            try {
                                // A key that is not valid URL-safe Base64 is treated like a
                                // missing one, so verification fails instead of throwing.
                                if (seal != null) keyData = Base64.getUrlDecoder().decode(seal);
                            } catch (IllegalArgumentException ignored) {}
                            // shots holds the coordinates of own-index moves, and answers holds
                            // the first tokens of the moves right after them. Both are cut to the
                            // shorter length so that each shot pairs with the answer given to it.
                            ArrayList shots = node.moveCoords(true);
                            ArrayList answers = node.firstTokens();
                            List shotPrefix = shots.subList(0, Math.min(shots.size(), answers.size()));
                            String nodeFinalized = node.finalized;
                            List answerPrefix = answers.subList(0, shotPrefix.size());
                            boolean verified;
                            l4: {
                                // Every earlier answer must match the revealed layout.
                                if (layout != null && keyData != null && nodeFinalized != null && layout.isValid()
                                        && BattleUtils.fleetToken(layout, keyData).equals(nodeFinalized)) {
                                    // Verification needs a parsed, valid layout, a key, and a
                                    // stored finalized value equal to fleetToken(layout, key).
                                    // Each answer i must also equal what shotResult computes from
                                    // the layout and the shots before i. The first mismatch leaves
                                    // verified false.
                                    int i = 0;
                                    while (true) {
                                        if (i >= shotPrefix.size()) {
                                            verified = true;
                                            break l4;
                                        }
                                        if (!BattleUtils.shotResult(layout, shotPrefix.subList(0, i), (Integer) shotPrefix.get(i))
                                                .equals(answerPrefix.get(i))) {
                                            break;
                                        }
                                        i++;
                                    }
                                }
                                verified = false;
                            }
                            GameStateBuilder b = new GameStateBuilder(node);
                            // The revealed layout is stored through rangesToString when it parses,
                            // and as the raw payload otherwise. tag records the check as 2 when
                            // verified and 3 when not.
                            b.resultText = layout == null ? payload : layout.rangesToString();
                            b.blackIncrement = verified ? 2 : 3;
                            next = new GameNode(b);
                            break l1;
                        }
                        break;
                    // Case 10 proposes dead stones after a double pass. Only the seat whose parity
                    // matches the next move index may send it, and the proposal is kept only if
                    // findGroups accepts the listed stones on the replayed board.
                    case 10:
                        if (isPassNode(node)) {
                            boolean passed = node.endsInDoublePass();
                            List<String> mvs = node.moves;
                            if (passed && node.isOwnIndex(mvs.size()) == idFirst) {
                                String size = node.boardSize;
                                Go.Replay store = Go.Replay.forBoardSize("13x13".equals(size) ? 13 : "19x19".equals(size) ? 19 : 9, mvs);
                                ArrayList groups;
                                if (store == null) {
                                    groups = null;
                                } else {
                                    groups = store.board.findGroups(x.deadStones);
                                }
                                if (groups != null) {
                                    GameStateBuilder b = new GameStateBuilder(node);
                                    int proposer = idFirst ? 2 : 3;
                                    b.moveList = groups;
                                    // check records the proposer, 2 for the first seat and 3 for
                                    // the second, so that case 11 can require the other seat to
                                    // confirm.
                                    b.maxLevel = proposer;
                                    next = new GameNode(b);
                                    break l1;
                                }
                            }
                        }
                        break;
                    // Case 11 confirms the other seat's proposal. The fleet list is turned back
                    // into board indices, the board is scored, and won compares whether the score
                    // is positive with blackFirst to choose result 2 or 3, reason 7.
                    case 11:
                        if (isPassNode(node) && node.endsInDoublePass() && node.check == (idFirst ? 3 : 2)) {
                            String size = node.boardSize;
                            Go.Replay store = Go.Replay.forBoardSize("13x13".equals(size) ? 13 : "19x19".equals(size) ? 19 : 9, node.moves);
                            if (store != null) {
                                GoBoard board = store.board;
                                HashSet dead = board.toIndices(node.fleet);
                                if (dead != null) {
                                    double score = board.score(dead);
                                    boolean won = score > 0.0 == node.blackFirst;
                                    GameStateBuilder b = new GameStateBuilder(node);
                                    double abs = Math.abs(score);
                                    // The note gets a prefix from the score's sign and the
                                    // absolute score, printed without decimals when whole and with
                                    // one decimal under Locale.ROOT otherwise. Example: -6.5 gives
                                    // "W+6.5", 7.0 gives "B+7", and exactly 0 gives "W+0".
                                    b.comment = StringJoin.concatPair(score > 0.0 ? "B+" : "W+",
                                            abs == Math.floor(abs) ? String.valueOf((long) abs)
                                            : String.format(Locale.ROOT, "%.1f", Double.valueOf(abs)));
                                    next = new GameNode(b).withSpecial(won ? 2 : 3, 7);
                                    break l1;
                                }
                            }
                        }
                        break;
                    // Case 12 turns the proposal down and resumes play. passLimit becomes the
                    // current move count, so endsInDoublePass stays false until two more passes
                    // follow; with 10 moves, moves 10 and 11 must both be passes. The fleet and
                    // check are cleared.
                    case 12:
                        if (isPassNode(node) && node.endsInDoublePass()) {
                            GameStateBuilder b = new GameStateBuilder(node);
                            b.resultCode = node.moves.size();
                            b.moveList = Collections.EMPTY_LIST;
                            b.maxLevel = 1;
                            next = new GameNode(b);
                            break l1;
                        }
                        next = null;
                        break l1;
                    // Case 13 records a timed submission. Each seat may submit once, while its
                    // score is still negative, and seq becomes that score.
                    case 13:
                        if (isPassNode(node) && node.kind.isTimed() && (idFirst ? node.scoreBlack : node.scoreWhite) < 0) {
                            GameStateBuilder b = new GameStateBuilder(node);
                            // For kind X the text is replayed on the generated maze, one character
                            // per step. A character that leaves the state unchanged stops the
                            // replay, and target is set only if all goals are then marked.
                            if (node.kind == GameType.X) {
                                Maze maze = node.buildBoard();
                                if (maze != null && text != null) {
                                    PrefetchRegistry state = new PrefetchRegistry(maze.blocked.clone(), maze.startIndex, 0, 0);
                                    int i = 0;
                                    while (true) {
                                        if (i >= text.length()) {
                                            if (Maze.allMarked(maze.goals, state.mPrefetchArray)) {
                                                target = state.mPrefetchDy;
                                            }
                                            break;
                                        }
                                        PrefetchRegistry stepped = maze.move(state, text.charAt(i));
                                        if (stepped == state) break;
                                        i++;
                                        state = stepped;
                                    }
                                }
                                // An unsolved replay rejects a first-seat submission. From the
                                // second seat it is accepted with extraWhite set to -2 and no
                                // score recorded, so the game does not end on it.
                                if (target < 0) {
                                    if (idFirst) break;
                                    b.blackLimit = -2;
                                    next = new GameNode(b);
                                    break l1;
                                }
                                if (idFirst) {
                                    b.whiteLimit = target;
                                } else {
                                    b.blackLimit = target;
                                }
                            }
                            // Scores are stored crosswise: the first seat's seq goes into
                            // whiteBonus, which the constructor maps to scoreBlack.
                            if (idFirst) {
                                b.whiteBonus = seq;
                                next = new GameNode(b);
                            } else {
                                b.blackBonus = seq;
                                next = new GameNode(b);
                            }
                            // Once both scores are non-negative, the node ends with reason 10. A
                            // lower first-seat score gives result 2, a lower second-seat score
                            // gives 3, and a tie gives 4. Example: 40 against 55 yields 2.
                            int black = next.scoreBlack;
                            if (black >= 0) {
                                int white = next.scoreWhite;
                                if (white >= 0) {
                                    next = next.withSpecial(black < white ? 2 : black > white ? 3 : 4, 10);
                                }
                            }
                            break l1;
                        }
                        break;
                    default:
                        // An action index outside 0 to 13 throws IncompatibleClassChangeError
                        // instead of producing a rejection.
                        throw new IncompatibleClassChangeError();
                }
                // Reached by a plain break out of the switch; it marks the event as rejected.
                next = null;
                break l1;
            }
            next = null;
        }
        // One rejection is annotated rather than returned bare: a second-seat event with raw kind
        // 9, on a live node, with a seq that isOwnIndex rejects. problem and zeroed then record
        // how seq compares with the move count: below gives 3 with seq, above gives 4 with the
        // count, and equal gives 2 with seq. Example: with 7 moves, seq 9 stores 4 and 7.
        if (next == null) {
            if (node != null && x.kind == 9 && !idFirst && isPassNode(node) && !node.isOwnIndex(seq)) {
                int lo = node.moves.size();
                if (seq < lo) {
                    GameStateBuilder b = new GameStateBuilder(node);
                    b.whiteIncrement = 3;
                    b.blackTime = seq;
                    fallback = new GameNode(b);
                } else if (seq > lo) {
                    GameStateBuilder b = new GameStateBuilder(node);
                    b.whiteIncrement = 4;
                    b.blackTime = lo;
                    fallback = new GameNode(b);
                } else {
                    GameStateBuilder b = new GameStateBuilder(node);
                    b.whiteIncrement = 2;
                    b.blackTime = seq;
                    fallback = new GameNode(b);
                }
            }
            // The flag is false, so the caller gets the node, possibly annotated, together with a
            // rejection.
            return new TextDirectionHelper(fallback, false);
        }
        return new TextDirectionHelper(next, true);
    }

    /**
     * Stores a layout and its key for sea battle until locked is set. Other kinds, a locked node
     * or an invalid layout return this unchanged. The key is cloned, so a null key throws
     * NullPointerException.
     */
    public GameNode withAnswer(DelegatingAdapter bs, byte[] key) {
        if (kind != GameType.SEA_BATTLE || locked != null || !bs.isValid()) return this;
        GameStateBuilder b = new GameStateBuilder(this); b.startData = bs.toBytes();
        b.endData = key.clone();
        return new GameNode(b);
    }

    /**
     * Computes the reply to the latest opposing shot from the stored layout, with ml holding the
     * coordinates of non-own moves. It returns null when no layout decodes, there are no such
     * shots, or the newest move sits at an own index.
     */
    public String getAnswerMove() {
        DelegatingAdapter x = decodeKey();
        ArrayList<Integer> ml = moveCoords(false);
        if (x == null || ml.isEmpty() || moves.isEmpty() || isOwnIndex(moves.size() - 1)) return null;
        return BattleUtils.shotResult(x, ml.subList(0, ml.size() - 1), ml.get(ml.size() - 1));
    }

    /**
     * For each move whose predecessor sits at an own index, collects that move's first
     * space-separated token; these are the replies that case 9 pairs with the own shots.
     */
    public ArrayList<String> firstTokens() {
        ArrayList<String> out = new ArrayList<>();
        for (int i = 1; i < moves.size(); i++) if (isOwnIndex(i - 1)) out.add(moves.get(i).split(" ")[0]);
        return out;
    }

    /**
     * Recreates a node from one seat's saved event. toMover rebuilds from blackMove with status 1;
     * otherwise it rebuilds from whiteMove with status 2 and the negated allowance as blackFirst.
     * A missing or unparsable event counts as allowed and uses the kind's default name. Key bytes
     * carry over only while locked is null, and withTurn(toMover) then puts the node into play.
     */
    public GameNode expandBranch(boolean toMover) {
        GameEvent x = GameEvent.parse(toMover ? blackMove : whiteMove);
        boolean isFWhite = x == null || isAllowed(x);
        String bs = x == null ? kind.defaultName() : (x.option != null ? x.option : x.game.defaultName());
        GameNode n = toMover
                ? create(kind, 1, blackMove, null, isFWhite, bs)
                : create(kind, 2, null, whiteMove, !isFWhite, bs);
        if (locked == null && keyBytes != null) {
            GameStateBuilder b = new GameStateBuilder(n);
            b.startData = keyBytes;
            b.endData = answerBytes;
            n = new GameNode(b);
        }
        return n.withTurn(toMover);
    }

    // ── helpers ─────────────────────────────────────────────────────────────────

    public DelegatingAdapter decodeKey() {
        // Accepts exactly five bytes, one for each entry of SHIP_SIZES. Each unsigned byte gives a
        // value of b / 2 and a flag from its lowest bit; for example, 43 gives 21 and true.
        if (keyBytes == null || keyBytes.length != 5) return null;
        ArrayList<Segment> rs = new ArrayList<>();
        for (int i = 0; i < keyBytes.length; i++) {
            int b = keyBytes[i] & 0xFF;
            rs.add(new Segment(BattleUtils.SHIP_SIZES[i], b / 2, b % 2 == 1));
        }
        return new DelegatingAdapter(rs);
    }

    // index's parity: even index → black's seat, odd index → white's seat
    public boolean isOwnIndex(int index) { return (index % 2 == 0) == blackFirst; }

    /**
     * True when blackFirst agrees with the kind's whiteFirst setting.
     */
    public boolean matchesSide() { return kind.whiteFirst == blackFirst; }

    /**
     * True after a double pass when, by isOwnIndex, the next move index belongs to the own parity.
     */
    public boolean isAfterPasses() { return endsInDoublePass() && isOwnIndex(moves.size()); }

    /**
     * For timed kinds, a live node is pending until scoreBlack is filled. For the others, it is
     * pending when the next index is own and no double pass has stopped play.
     */
    public boolean isPending() {
        return kind.isTimed()
                ? status == 5 && scoreBlack < 0
                : status == 5 && isOwnIndex(moves.size()) && !endsInDoublePass();
    }

    /**
     * Sets the start time once: only for timed kinds, only on a live node, and only while
     * timeMillis is still 0; otherwise returns this.
     */
    public GameNode withTime(long ts) {
        if (!kind.isTimed() || status != 5 || timeMillis != 0) return this;
        GameStateBuilder b = new GameStateBuilder(this); b.timestamp = ts;
        return new GameNode(b);
    }

    // Ends the game with the given result and reason, clearing pending offers and flags.
    public GameNode withSpecial(int result, int reason) {
        // Status 6 takes the node out of play, so every isPassNode check in applyMove fails
        // afterwards. color, check and problem go back to 1, priority and zeroed to -1, tiebreak
        // and hasRank to false, and the fleet to an empty list.
        GameStateBuilder b = new GameStateBuilder(this);
        b.phase = 6;
        b.minRate = result;
        b.maxRate = reason;
        b.minLevel = 1;
        b.isPrivate = false;
        b.isRated = false;
        b.whiteTime = -1;
        b.whiteIncrement = 1;
        b.blackTime = -1;
        b.moveList = Collections.EMPTY_LIST;
        b.maxLevel = 1;
        return new GameNode(b);
    }

    /**
     * Picks the saved event for the seat named by isWhite (blackMove when true), then falls back
     * to whichever text exists, preferring blackMove. It returns the event only when its kind is
     * 1; buildBoard takes its seed from it.
     */
    public GameEvent findModel() {
        boolean isWhite = this.isWhite;
        String b = this.blackMove, w = this.whiteMove;
        GameEvent firstEv = GameEvent.parse(isWhite ? b : w);
        if (firstEv == null) firstEv = GameEvent.parse(b != null ? b : w);
        return (firstEv != null && firstEv.kind == 1) ? firstEv : null;
    }

    /**
     * Hands out a clone so callers cannot change the stored answer bytes; null stays null.
     */
    public byte[] getOutputBytes() { return answerBytes == null ? null : answerBytes.clone(); }

    // Both players passed after the last scoring reset.
    public boolean endsInDoublePass() {
        // Only Go nodes in status 5 qualify. Example: with 8 moves and passLimit 6, moves 6 and 7
        // must both be "pass"; with passLimit 7, the pair starts before the limit and does not
        // count.
        int n = moves.size();
        return kind == GameType.GO && status == 5 && n >= 2
                && n - 2 >= passLimit
                && "pass".equals(moves.get(n - 1)) && "pass".equals(moves.get(n - 2));
    }

    /**
     * Whole seconds since timeMillis, truncated toward zero; a clock earlier than the start is
     * clamped to 0, and an unset timeMillis also gives 0. Example: 2.7 s later gives 2.
     */
    public int elapsedSeconds(long nowMs) {
        if (timeMillis == 0) return 0;
        return (int) Math.max(0, (nowMs - timeMillis) / 1000);
    }

    /**
     * Takes the coordinate from the second token of each move whose isOwnIndex result equals own.
     * One-token moves such as "x" are skipped, and parseCoordinate's result is added as it is,
     * even if negative.
     */
    public ArrayList<Integer> moveCoords(boolean own) {
        ArrayList<Integer> out = new ArrayList<>();
        for (int i = 0; i < moves.size(); i++) {
            if (isOwnIndex(i) == own) {
                String[] parts = moves.get(i).split(" ");
                if (parts.length > 1) out.add(Integer.valueOf(BattleUtils.parseCoordinate(parts[1])));
            }
        }
        return out;
    }

    // Generates the puzzle from the seed of the model event; harder levels search longer.
    public Maze buildBoard() {
        // Returns null for other kinds, and when no kind-1 model event exists or that event has no
        // seal.
        if (kind != GameType.X) return null;
        GameEvent seedEv = findModel();
        if (seedEv == null) return null;
        String seed = seedEv.seal;
        if (seed == null) return null;
        String bs = this.boardSize;
        if (bs == null) bs = kind.defaultName();
        // The level is the code in ActionKind.codes(5) whose name matches boardSize
        // case-insensitively; no match leaves level 0, which later becomes 2. A code outside 1 to
        // 5 reaches throw null, which raises NullPointerException.
        int[] levels = ActionKind.codes(5);
        int level;
        int li = 0;
        while (true) {
            if (li >= levels.length) {
                level = 0;
                break;
            }
            level = levels[li];
            String name;
            switch (level) {
                case 1: name = "easy"; break;
                case 2: name = "normal"; break;
                case 3: name = "hard"; break;
                case 4: name = "expert"; break;
                case 5: name = "master"; break;
                default: throw null;
            }
            if (name.equalsIgnoreCase(bs)) break;
            li++;
        }
        // The seal must be hexadecimal text that fits an unsigned 64-bit value; otherwise
        // parseUnsignedLong throws NumberFormatException.
        long key = Long.parseUnsignedLong(seed, 16);
        if (level == 0) level = 2;
        int levelIndex = ActionKind.indexOf(level);
        // Per level: level 1 uses 2 pieces, side 6, 40 tries and 60 walk steps. Level 2 uses 3, 7,
        // 60 and 120, and level 3 uses 4, 8, 80 and 200. Levels 4 and 5 reuse the sizes of 2 and 3
        // with 50 tries and no walk budget, which selects the backward search.
        int shipCount;
        switch (level) {
            case 1: shipCount = 2; break;
            case 2: case 4: shipCount = 3; break;
            case 3: case 5: shipCount = 4; break;
            default: throw null;
        }
        int side;
        switch (level) {
            case 1: side = 6; break;
            case 2: case 4: side = 7; break;
            case 3: case 5: side = 8; break;
            default: throw null;
        }
        int tryCount;
        switch (level) {
            case 1: tryCount = 40; break;
            case 2: tryCount = 60; break;
            case 3: tryCount = 80; break;
            case 4: case 5: tryCount = 50; break;
            default: throw null;
        }
        // The generator seed XORs the seal value with levelIndex + 11 times a fixed constant;
        // multiplication binds before XOR, so only the product is mixed in. The same seal and
        // level therefore start the generator from the same value.
        levelIndex += 11;
        Rng prng = new Rng(key ^ levelIndex * -3335678366873096957L, false);
        int budgetSteps;
        switch (level) {
            case 1: budgetSteps = 60; break;
            case 2: budgetSteps = 120; break;
            case 3: budgetSteps = 200; break;
            case 4: case 5: budgetSteps = 0; break;
            default: throw null;
        }
        if (budgetSteps == 0) {
            // Search backwards from solved positions for the one farthest from a solution.
            int S = side + 2;
            // S adds a border cell on each side, so level 4 (side 7) works on a 9 by 9 grid of 81
            // cells with directions -9, 9, -1 and 1.
            Maze best = null;
            // Keeps trying until tryCount attempts have run and a puzzle exists, but stops after
            // tryCount * 4 + 1 attempts and then returns null if none was found.
            for (int attempt = 0; (attempt < tryCount || best == null) && attempt <= tryCount * 4; attempt++) {
                boolean[] wall = Maze.generateWalls(prng, side);
                ArrayList open = new ArrayList<>();
                for (int i = 0; i < wall.length; i++) if (!wall[i]) open.add(Integer.valueOf(i));
                // A layout needs at least shipCount + 6 open cells, and smaller ones are skipped.
                // Pieces go on distinct open cells that also become the goals, so the search
                // starts from solved positions.
                if (open.size() >= shipCount + 6) {
                    int N = S * S;
                    boolean[] marked = new boolean[N];
                    int[] sh = new int[shipCount];
                    for (int i = 0; i < shipCount; i++) {
                        int v;
                        do { v = (Integer) open.get(prng.nextIndex(open.size())); } while (marked[v]);
                        marked[v] = true; sh[i] = v;
                    }
                    Arrays.sort(sh);
                    int[] dirs = {-S, S, -1, 1};
                    HashSet seen = new HashSet<>();
                    ArrayDeque queue = new ArrayDeque<>();
                    boolean[] covered = new boolean[N];
                    // One start state is queued for each separate region of free cells around the
                    // solved pieces, so every region the player could stand in is explored.
                    for (int c = 0; c < N; c++) {
                        if (!wall[c] && !covered[c] && !Maze.contains(sh, c)) {
                            boolean[] region = Maze.reachable(S, S, wall, sh, c);
                            for (int r = 0; r < region.length; r++) covered[r] |= region[r];
                            Maze.enqueueState(seen, queue, sh, c, 0);
                        }
                    }
                    int[] farthest = null;
                    // Breadth-first search over pulls: a piece moves one cell toward a reachable
                    // neighbour and the player steps back one more cell. The distance counts
                    // pulls, so farthest ends as the state needing the most pushes to solve. No
                    // new states are added once 300000 have been seen.
                    while (!queue.isEmpty()) {
                        int[] cur = (int[]) queue.poll();
                        int dist = cur[1];
                        if (dist > 0 && (farthest == null || dist > farthest[1])) farthest = cur;
                        int[] curBoxes = Arrays.copyOfRange(cur, 2, cur.length);
                        boolean[] reach = Maze.reachable(S, S, wall, curBoxes, cur[0]);
                        for (int ob = 0; ob < curBoxes.length; ob++) {
                            for (int di = 0; di < 4; di++) {
                                int dir = dirs[di];
                                int pulled = curBoxes[ob] - dir;
                                int player = pulled - dir;
                                if (reach[pulled] && !wall[player] && !Maze.contains(curBoxes, player) && seen.size() < 300000) {
                                    int[] moved = curBoxes.clone();
                                    moved[ob] = pulled;
                                    Arrays.sort(moved);
                                    Maze.enqueueState(seen, queue, moved, Maze.nearestReachable(S, S, wall, moved, player), cur[1] + 1);
                                }
                            }
                        }
                    }
                    // Only a strictly farther result replaces best, and its distance becomes
                    // moveLimit.
                    if (farthest != null && (best == null || farthest[1] > best.moveLimit)) {
                        int[] finalBoxes = Arrays.copyOfRange(farthest, 2, farthest.length);
                        best = new Maze(S, S, wall, marked, finalBoxes, farthest[0], farthest[1]);
                    }
                }
            }
            return best;
        }
        // Levels 1 to 3 place shipCount plus prng.nextIndex(2) pieces, a count fixed once for all
        // attempts.
        int pairs = prng.nextIndex(2) + shipCount;
        Maze best = null;
        // Loops until tryCount attempts have run and a candidate exists. Once the attempt number
        // passes tryCount * 4, it returns whatever best holds, which may be null.
        for (int attempt = 0; attempt < tryCount || best == null; attempt++) {
            int S = side + 2;
            boolean[] wall = Maze.generateWalls(prng, side);
            ArrayList openCells = new ArrayList<>();
            for (int i = 0; i < wall.length; i++) if (!wall[i]) openCells.add(Integer.valueOf(i));
            Maze candidate;
            if (openCells.size() < pairs + 6) {
                candidate = null;
            } else {
                int N = S * S;
                // rowState marks goals and shipState the current pieces. Both start on the same
                // cells, and the player b is then placed on an open cell with no piece.
                boolean[] rowState = new boolean[N];
                boolean[] shipState = new boolean[N];
                for (int i = 0; i < pairs; i++) {
                    int v;
                    do { v = (Integer) openCells.get(prng.nextIndex(openCells.size())); } while (rowState[v]);
                    rowState[v] = true; shipState[v] = true;
                }
                int b;
                do { b = (Integer) openCells.get(prng.nextIndex(openCells.size())); } while (shipState[b]);
                int up = -S;
                int[] dirs = {up, S, -1, 1};
                // Random walk that pulls boxes off their goals.
                int steps = 0;
                // Runs up to budgetSteps * 20 random steps and stops after budgetSteps pulls. The
                // player moves into an open, empty cell; if a piece is behind it, that piece is
                // dragged into the cell the player left unless prng.nextIndex(4) returns 0. Pulls
                // keep the piece count fixed.
                for (int i = 0; i < budgetSteps * 20 && steps < budgetSteps; i++) {
                    int d = dirs[prng.nextIndex(4)];
                    int t = b + d;
                    int f = b - d;
                    if (!wall[t] && !shipState[t]) {
                        if (shipState[f] && prng.nextIndex(4) != 0) { shipState[f] = false; shipState[b] = true; steps++; }
                        b = t;
                    }
                }
                int[] observe = new int[pairs];
                boolean allOnGoals = true;
                int filled = 0;
                // observe collects piece cells in ascending order; a walk that left every piece on
                // a goal yields no puzzle.
                for (int v = 0; v < N; v++) {
                    if (shipState[v]) {
                        observe[filled] = v;
                        filled++;
                        if (!rowState[v]) allOnGoals = false;
                    }
                }
                if (allOnGoals) {
                    candidate = null;
                } else {
                    // Cells from which a box can still be pushed onto some goal.
                    boolean[] live = new boolean[N];
                    ArrayDeque liveQueue = new ArrayDeque<>();
                    for (int v = 0; v < N; v++) {
                        if (rowState[v]) {
                            live[v] = true;
                            liveQueue.add(Integer.valueOf(v));
                        }
                    }
                    int[] backDirs = {up, S, -1, 1};
                    // Backward flood from the goals: a cell becomes live when it and the cell
                    // behind it are not walls, so a piece there can be pushed toward a cell
                    // already live. Open cells left unmarked are dead, and pushes onto them are
                    // pruned.
                    while (!liveQueue.isEmpty()) {
                        int cell = (Integer) liveQueue.poll();
                        for (int di = 0; di < 4; di++) {
                            int dir = backDirs[di];
                            int prev = cell - dir;
                            int pusher = cell - dir * 2;
                            if (prev >= 0 && pusher >= 0 && prev < N && pusher < N && !wall[prev] && !wall[pusher]
                                    && !live[prev]) {
                                live[prev] = true;
                                liveQueue.add(Integer.valueOf(prev));
                            }
                        }
                    }
                    boolean[] dead = new boolean[N];
                    for (int v = 0; v < N; v++) dead[v] = !wall[v] && !live[v];
                    int[] pushDirs = {up, S, -1, 1};
                    int[] sorted = observe.clone();
                    Arrays.sort(sorted);
                    int solution;
                    search: {
                        // Forward breadth-first search over pushes from the walked state; the
                        // first push that puts every piece on a goal gives the minimum push count.
                        // States are keyed by the sorted piece cells plus the player cell packed
                        // into chars, and the search gives up with -1 after 200000 states.
                        if (Maze.allMarked(rowState, sorted)) {
                            solution = 0;
                        } else {
                            HashMap visited = new HashMap<>();
                            ArrayDeque frontier = new ArrayDeque<>();
                            int start = Maze.nearestReachable(S, S, wall, sorted, b);
                            StringBuilder builder = new StringBuilder();
                            for (int box : sorted) builder.append((char) box);
                            visited.put(builder.append((char) start).toString(), 0);
                            int[] initial = new int[sorted.length + 2];
                            initial[0] = start;
                            initial[1] = 0;
                            System.arraycopy(sorted, 0, initial, 2, sorted.length);
                            frontier.add(initial);
                            while (!frontier.isEmpty()) {
                                int[] cur = (int[]) frontier.poll();
                                int[] curBoxes = Arrays.copyOfRange(cur, 2, cur.length);
                                boolean[] reach = Maze.reachable(S, S, wall, curBoxes, cur[0]);
                                for (int ob = 0; ob < curBoxes.length; ob++) {
                                    for (int di = 0; di < 4; di++) {
                                        int dir = pushDirs[di];
                                        int box = curBoxes[ob];
                                        int ta = box + dir;
                                        // A push needs the player to reach the cell behind the
                                        // piece, and the target cell must be open, live and empty.
                                        if (reach[box - dir] && !wall[ta] && !dead[ta] && !Maze.contains(curBoxes, ta)) {
                                            int[] moved = curBoxes.clone();
                                            moved[ob] = ta;
                                            Arrays.sort(moved);
                                            if (Maze.allMarked(rowState, moved)) {
                                                solution = cur[1] + 1;
                                                break search;
                                            }
                                            // After a push the player stands on the piece's old
                                            // cell; the key uses nearestReachable from that cell
                                            // rather than the cell itself.
                                            int movedStart = Maze.nearestReachable(S, S, wall, moved, curBoxes[ob]);
                                            StringBuilder keyBuilder = new StringBuilder();
                                            for (int m : moved) keyBuilder.append((char) m);
                                            String stateKey = keyBuilder.append((char) movedStart).toString();
                                            if (!visited.containsKey(stateKey)) {
                                                if (visited.size() >= 200000) {
                                                    solution = -1;
                                                    break search;
                                                }
                                                visited.put(stateKey, cur[1] + 1);
                                                int[] nextState = new int[moved.length + 2];
                                                nextState[0] = movedStart;
                                                nextState[1] = cur[1] + 1;
                                                System.arraycopy(moved, 0, nextState, 2, moved.length);
                                                frontier.add(nextState);
                                            }
                                        }
                                    }
                                }
                            }
                            solution = -1;
                        }
                    }
                    // A position already solved (0) or not solved within the limit (-1) gives no
                    // candidate. Otherwise the Maze keeps the player cell b as walked and the push
                    // count as moveLimit.
                    if (solution <= 0) {
                        candidate = null;
                    } else {
                        candidate = new Maze(S, S, wall, rowState, observe, b, solution);
                    }
                }
            }
            // The candidate needing the most pushes is kept; on equal counts, the earlier one
            // stays.
            if (candidate != null && (best == null || candidate.moveLimit > best.moveLimit)) best = candidate;
            if (attempt > tryCount * 4) return best;
        }
        return best;
    }

    /**
     * Puts the node into play with status 5, records swapSeats in isWhite, and clears tiebreak and
     * hasRank.
     */
    public GameNode withTurn(boolean swapSeats) {
        GameStateBuilder b = new GameStateBuilder(this);
        b.phase = 5;
        b.hasEndgame = swapSeats;
        b.isRated = false;
        b.isPrivate = false;
        return new GameNode(b);
    }

    /**
     * Writes version 2 in exactly the order deserialize reads. A new field must be added in both
     * places at the same position, behind a new version check. Enumerated fields go out as
     * ActionKind.indexOf bytes, and lists as a short count followed by UTF strings.
     */
    public byte[] serialize() {
        List<String> fleet = this.fleet;
        List<String> moves = this.moves;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);
            dos.writeByte(2);
            dos.writeByte(kind.code);
            dos.writeByte(ActionKind.indexOf(status));
            writeOptionalString(dos, blackMove);
            writeOptionalString(dos, whiteMove);
            dos.writeBoolean(blackFirst);
            dos.writeBoolean(isWhite);
            dos.writeShort(moves.size());
            for (String s : moves) dos.writeUTF(s);
            dos.writeByte(ActionKind.indexOf(color));
            dos.writeByte(ActionKind.indexOf(result));
            dos.writeByte(ActionKind.indexOf(reason));
            dos.writeBoolean(tiebreak);
            dos.writeBoolean(hasRank);
            dos.writeInt(priority);
            dos.writeByte(ActionKind.indexOf(problem));
            dos.writeInt(zeroed);
            writeOptionalString(dos, boardSize);
            writeOptionalString(dos, locked);
            writeOptionalString(dos, finalized);
            byte[] key = this.keyBytes;
            // -1 marks a null array, and deserialize turns any negative length back into null.
            dos.writeShort(key == null ? -1 : key.length);
            if (key != null) dos.write(key);
            byte[] answer = this.answerBytes;
            dos.writeShort(answer != null ? answer.length : -1);
            if (answer != null) dos.write(answer);
            dos.writeBoolean(pending);
            writeOptionalString(dos, stamp);
            dos.writeByte(ActionKind.indexOf(tag));
            dos.writeShort(fleet.size());
            for (String s : fleet) dos.writeUTF(s);
            dos.writeByte(ActionKind.indexOf(check));
            dos.writeInt(passLimit);
            writeOptionalString(dos, note);
            dos.writeLong(timeMillis);
            writeOptionalString(dos, comment);
            dos.writeInt(scoreBlack);
            dos.writeInt(scoreWhite);
            dos.writeInt(extraBlack);
            dos.writeInt(extraWhite);
            dos.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

}
