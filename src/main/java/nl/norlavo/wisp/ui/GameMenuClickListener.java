/*
 * Builds a new popup menu on the tapped view at each click, adding only the entries whose flags
 * were set at construction. Selections are routed to MenuItemClickHandler with code 0.
 */
package nl.norlavo.wisp.ui;

import android.view.View;
import android.widget.PopupMenu;

import nl.norlavo.wisp.R;

public final class GameMenuClickListener implements View.OnClickListener {

    public final boolean showOfferDraw;

    public final boolean showAsk;

    public final boolean showSideBySide;

    public final boolean showGiveUp;

    public final GameActivity gameActivity;

    public GameMenuClickListener(GameActivity gameActivity, boolean showOfferDraw, boolean showAsk, boolean showSideBySide, boolean showGiveUp) {
        this.gameActivity = gameActivity;
        this.showOfferDraw = showOfferDraw;
        this.showAsk = showAsk;
        this.showSideBySide = showSideBySide;
        this.showGiveUp = showGiveUp;
    }

    @Override
    public final void onClick(View view) {
        GameActivity d = gameActivity;
        PopupMenu popup = new PopupMenu(d, view);
        if (showOfferDraw) {
            // Item ids 1 to 4 identify each entry to the click handler, whichever subset is
            // present.
            popup.getMenu().add(0, 1, 0, R.string.game_offer_draw);
        }
        if (showAsk) {
            popup.getMenu().add(0, 2, 0, d.getString(R.string.game_ask, d.opponentName));
        }
        if (showSideBySide) {
            // The side-by-side label switches between start and stop depending on whether the link
            // session is active when the menu opens.
            popup.getMenu().add(0, 3, 0, d.linkSession.state.active ? R.string.game_menu_side_by_side_stop
                    : R.string.game_menu_side_by_side);
        }
        if (showGiveUp) {
            popup.getMenu().add(0, 4, 0, R.string.game_give_up);
        }
        popup.setOnMenuItemClickListener(new MenuItemClickHandler(d, 0));
        popup.show();
    }
}
