package nl.norlavo.wisp.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gestures on the game views, picked by kind. Kind 0 is the puzzle board (BoardView): a swipe is
 * a move in its direction on the keypad panel that the board's listener holds, as the arrow
 * buttons make it.
 */
public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    public final int kind;
    public final Object target;

    public GestureListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A gesture is followed from its first touch only when this returns true.
        return kind == 0;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (kind != 0) {
            return false;
        }
        BoardView board = (BoardView) target;
        if (board.listener == null) {
            return false;
        }
        // The faster axis decides: a swipe mostly to the right is R, mostly upwards (negative y)
        // is U.
        char direction = Math.abs(velocityX) > Math.abs(velocityY)
                ? (velocityX > 0 ? 'R' : 'L')
                : (velocityY > 0 ? 'D' : 'U');
        ((GameControlsPanel) board.listener.host).tryMove(direction);
        return true;
    }
}
