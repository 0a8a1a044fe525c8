package nl.norlavo.wisp.ui;

import android.app.Activity;

import java.util.function.Function;

import app.features.SmsFacade;
import app.session.MessageMatcher;
import app.share.ShareDialog;
import app.voice.VoiceNote;

/**
 * Sends a message or key info through {@link SmsFacade} for the given matcher; {@code kind} picks which.
 */
public final class ActivityFunction implements Function {

    public final int kind;

    public final Object context;

    public final Object item;

    /**
     * Kind 0 needs a ShareDialog context and a String item. Any other kind needs a ThreadActivity
     * context and a VoiceNote item.
     */
    public ActivityFunction(Object context, int kind, Object item) {
        this.kind = kind;
        this.context = context;
        this.item = item;
    }

    @Override
    public final Object apply(Object o) {
        // The argument is always cast to MessageMatcher; what SmsFacade returns is passed back
        // unchanged.
        switch (this.kind) {
        case 0:
            return SmsFacade.deliverMessage((Activity) ((ShareDialog) this.context).activity, (String) (((ShareDialog) this.context).payload), (String) this.item, (MessageMatcher) o);
        default:
            return SmsFacade.sendKeyInfo(((ThreadActivity) this.context), ((ThreadActivity) this.context).address, (VoiceNote) this.item, (MessageMatcher) o);
        }
    }
}
