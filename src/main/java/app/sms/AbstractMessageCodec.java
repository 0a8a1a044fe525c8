/*
 * Declares an abstract subclass of GameState whose only added member is a public no-argument
 * constructor.
 */
package app.sms;

public abstract class AbstractMessageCodec extends GameState
{
    public AbstractMessageCodec() {}
}
