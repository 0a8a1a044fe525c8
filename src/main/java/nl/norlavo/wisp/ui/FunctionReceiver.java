package nl.norlavo.wisp.ui;

import java.util.function.Function;

/**
 * Runs a piece of send work when the way to send is known: the work gets the MessageMatcher to
 * send with (or null for a plain text) and returns whether it was sent.
 */
public interface FunctionReceiver {
    void subscribe(Function work);
}
