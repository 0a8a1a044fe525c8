/*
 * Holds every value of a game state in public mutable fields. A GameNode is copied into a builder,
 * the fields that matter are changed, and the builder is passed to new GameNode(builder), as
 * ModeOperator does for phase and StateOperator for tag. Only the GameType reference is final.
 */
package app.game;

import java.util.Collections;
import java.util.List;

/**
 * A mutable set of values for new GameNode(b). Copy a state, change fields, then build a new one.
 */
public final class GameStateBuilder {
   public final GameType options;

   public int minLevel;
   public int maxLevel;
   public int minRate;
   public int maxRate;
   public int whiteTime;
   public int blackTime;
   public int whiteIncrement = 1;
   public int blackIncrement = 1;
   public int whiteBonus  = -1;
   public int blackBonus  = -1;
   public int whiteLimit  = -1;
   public int blackLimit  = -1;
   public String name;

   public int phase;
   public String author;
   public String description;
   public boolean hasOpening;
   public boolean hasEndgame;
   public boolean isRated;
   public boolean isPrivate;
   public List historyList;
   public String startPosition;
   public String endPosition;
   public byte[] startData;
   public byte[] endData;
   public boolean isFinished;
   public String resultText;
   public int resultCode;
   public String comment;
   public long timestamp;
   public String tag;
   public List moveList;

   public GameStateBuilder(GameType options) {
      // A fresh builder starts with phase 6 and both lists empty. Levels, rates and increments
      // start at 1, times at -1, and bonuses and limits at -1.
      this.phase = 6;
      // Collections.EMPTY_LIST is a shared immutable list, so assign a new list rather than adding
      // to these.
      this.moveList = Collections.EMPTY_LIST;
      this.historyList = Collections.EMPTY_LIST;
      this.minLevel = 1;
      this.maxRate = 1;
      this.minRate = 1;
      this.maxLevel = 1;
      this.whiteTime = -1;
      this.whiteIncrement = 1;
      this.blackTime = -1;
      this.blackIncrement = 1;
      this.whiteBonus = -1;
      this.blackBonus = -1;
      this.whiteLimit = -1;
      this.blackLimit = -1;
      this.options = options;
   }

   /**
    * Every field takes the GameNode member shown, whatever its name. A rebuilt state only
    * reproduces the original if GameNode(GameStateBuilder) reads each field back from the same
    * member.
    */
   public GameStateBuilder(GameNode state) {
      this.options = state.kind;

      this.phase = state.status;
      this.name = state.boardSize;
      this.author = state.blackMove;
      this.description = state.whiteMove;
      this.hasOpening = state.blackFirst;
      this.hasEndgame = state.isWhite;
      this.isRated = state.tiebreak;
      this.isPrivate = state.hasRank;
      this.historyList = state.moves;
      this.minLevel = state.color;
      this.maxRate = state.reason;
      this.minRate = state.result;
      this.maxLevel = state.check;
      this.whiteTime = state.priority;
      this.whiteIncrement = state.problem;
      this.blackTime = state.zeroed;
      this.startPosition = state.locked;
      this.endPosition = state.finalized;
      this.startData = state.keyBytes;
      this.endData = state.answerBytes;
      this.isFinished = state.pending;
      this.resultText = state.stamp;
      this.blackIncrement = state.tag;
      this.moveList = state.fleet;
      this.resultCode = state.passLimit;
      this.comment = state.note;
      this.timestamp = state.timeMillis;
      // tag is filled from comment and comment from note, so a changed tag travels through the
      // member comment.
      this.tag = state.comment;
      // These four cross sides: whiteBonus takes scoreBlack and blackBonus scoreWhite, whiteLimit
      // takes extraBlack and blackLimit extraWhite.
      this.whiteBonus = state.scoreBlack;
      this.blackBonus = state.scoreWhite;
      this.whiteLimit = state.extraBlack;
      this.blackLimit = state.extraWhite;
   }
}
