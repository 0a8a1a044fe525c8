/*
 * Answers a dialog button press by subscribing a ChatLookupFunction to the share dialog's
 * receiver, which must be a FunctionReceiver. The function is built from the dialog, the target
 * game type and the name. The mode sets only the function's boolean flag: mode 1 passes false,
 * while mode 0 and any other mode pass true. The index of the pressed button is not read.
 */
package nl.norlavo.wisp.ui;

import android.content.DialogInterface;

import app.share.ShareDialog;
import app.game.GameType;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final ShareDialog presenter;
    public final GameType target;
    public final String name;

    public DialogButtonListener(ShareDialog presenter, GameType target, String name, int mode) {
        this.mode = mode;
        this.presenter = presenter;
        this.target = target;
        this.name = name;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        switch (mode) {
            case 0:
                {
                    ShareDialog payload = presenter;
                    ((FunctionReceiver) payload.receiver).subscribe(new ChatLookupFunction(payload, target, name, true));
                    return;
                }
            case 1:
                {
                    ShareDialog payload = presenter;
                    ((FunctionReceiver) payload.receiver).subscribe(new ChatLookupFunction(payload, target, name, false));
                    return;
                }
            default:
                {
                    ShareDialog payload = presenter;
                    ((FunctionReceiver) payload.receiver).subscribe(new ChatLookupFunction(payload, target, name, true));
                    return;
                }
        }
    }
}
