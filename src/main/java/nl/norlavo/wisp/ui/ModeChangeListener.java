package nl.norlavo.wisp.ui;

import android.content.Context;
import app.game.GameType;
import com.google.android.material.button.MaterialButtonToggleGroup;
import nl.norlavo.wisp.R;

/**
 * Toggle listener whose behaviour is chosen by {@code kind}: the pen width in
 * {@link DrawingActivity} or the move input mode in {@link GameActivity}.
 */
public final class ModeChangeListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {

    public final int kind;
    public final BaseWispActivity host;

    public ModeChangeListener(BaseWispActivity host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onButtonChecked(MaterialButtonToggleGroup group, int id, boolean isChecked) {
        switch (kind) {
            /* Pen width choice; a chosen width also ends eraser mode. */
            case 0: {
                DrawingActivity activity = (DrawingActivity) host;
// Only a checked event changes the width: the thick id means thick, any other checked id means
// thin.
if (isChecked) {
    activity.state.thick = id == R.id.thick;
} else {
    int[] colourIds = DrawingActivity.COLOUR_INDICES;
}
// Eraser mode ends only when a width is checked while erasing, so the tool button is refreshed
// only when the mode really changes.
if (isChecked && activity.state.erasing) {
    activity.canvas.setErasing(false);
    activity.updateToolButton();
}
        break;
    }
            /* Stores the chosen move input mode for the current game. */
            default: {
                GameActivity activity = (GameActivity) host;
// Unchecked events are ignored, so only the newly checked button decides the stored mode.
if (isChecked) {
    String address = activity.address;
    GameType gameKind = activity.gameKind;
    // The key is built from game type and address, so each game room keeps its own mode. True is
    // stored only for move_mode_along.
    activity.getApplicationContext().getSharedPreferences("wisp_move_modes", Context.MODE_PRIVATE).edit().putBoolean(WispUtils.gameRoomKey(gameKind, address), id == R.id.move_mode_along).apply();
    activity.updateUi();
}
        break;
    }
        }
    }
}
