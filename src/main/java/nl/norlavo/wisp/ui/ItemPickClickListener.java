package nl.norlavo.wisp.ui;

import android.content.DialogInterface;

import app.share.ShareDialog;
import app.game.GameType;

/**
 * The which argument is ignored. The pick fixed at construction is passed on instead, and
 * host.receiver must be a FunctionReceiver.
 */
public final class ItemPickClickListener implements DialogInterface.OnClickListener {
    public final ShareDialog host;
    public final GameType handler;
    public final String[] clockStrings;
    public final int pick;

    public ItemPickClickListener(ShareDialog host, GameType handler, String[] clockStrings, int pick) {
        this.host = host;
        this.handler = handler;
        this.clockStrings = clockStrings;
        this.pick = pick;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ((FunctionReceiver) host.receiver).subscribe(
            new SessionNameFunction(host, handler, clockStrings, pick));
    }
}
