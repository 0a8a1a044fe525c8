package gamebar;

import android.view.ViewGroup;

import java.util.Collections;
import java.util.Set;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.ui.ThreadActivity;

/**
 * The game bars of a chat: the container above the input where ReceivingScreenUpdater puts one
 * bar per game with this contact (GameBarHolder), and the game kinds that have a move waiting to
 * go out with the next text.
 */
public final class GameOfferController {
    public final ThreadActivity host;
    public final ViewGroup container;
    public Set waitingKinds = Collections.EMPTY_SET;

    public GameOfferController(ThreadActivity host) {
        this.host = host;
        this.container = host.findViewById(R.id.game_bars);
    }
}
