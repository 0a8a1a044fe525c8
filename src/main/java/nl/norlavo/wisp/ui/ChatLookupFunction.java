/*
 * Sends a game challenge message when applied. The input must be a MessageMatcher, the text comes
 * from GameEvent.challengeText with the stored game type, key and flag, the activity and address
 * come from the held ShareDialog, and whatever deliverMessage returns becomes the function's
 * result.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;

import java.util.function.Function;

import app.share.ShareDialog;
import app.features.SmsFacade;
import app.game.GameEvent;
import app.game.GameType;
import app.session.MessageMatcher;

public final class ChatLookupFunction implements Function {
    public final ShareDialog context;
    public final GameType source;
    public final String key;
    public final boolean flag;

    public ChatLookupFunction(ShareDialog context, GameType source, String key, boolean flag) {
        this.context = context;
        this.source = source;
        this.key = key;
        this.flag = flag;
    }

    @Override
    public final Object apply(Object o) {
        MessageMatcher matcher = (MessageMatcher) o;
        ShareDialog payload = this.context;
        return SmsFacade.deliverMessage((Activity) payload.activity, (String) payload.address, GameEvent.challengeText(source, key, flag), matcher);
    }
}
