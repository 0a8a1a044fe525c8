/*
 * Applying this to a MessageMatcher sends the share dialog's text through
 * SmsFacade.deliverMessage. The message carries puzzle text built from the game type, the name at
 * the fixed index and a fresh random token, and deliverMessage's result is returned. Each call
 * draws a new token, so repeated applies never reuse one.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.function.Function;

import app.features.SmsFacade;
import app.game.GameEvent;
import app.game.GameType;
import app.session.MessageMatcher;
import app.share.ShareDialog;

public final class SessionNameFunction implements Function {
    public final ShareDialog context;
    public final GameType store;
    public final String[] names;
    public final int index;

    public SessionNameFunction(ShareDialog context, GameType store, String[] names, int index) {
        this.context = context;
        this.store = store;
        this.names = names;
        this.index = index;
    }

    @Override public final Object apply(Object input) {
        MessageMatcher matcher = (MessageMatcher)input;
        ShareDialog shareDialog = this.context;
        Activity context = (Activity)shareDialog.activity;
        String message = (String)shareDialog.text;
        // index must lie within names, since it is used unchecked.
        String name = names[index];

        // 16 hex digits from a secure random long.
        String token = String.format(Locale.ROOT, "%016x", new SecureRandom().nextLong());

        return SmsFacade.deliverMessage(context, message, GameEvent.puzzleText(store, name, token), matcher);
    }
}
