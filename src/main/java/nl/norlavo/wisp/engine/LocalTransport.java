package nl.norlavo.wisp.engine;

/**
 * Carries a Hibbem code to a nearby device by some local means, as an alternative to sending it by text
 * message.
 */
public interface LocalTransport {

    /** Deliver {@code code} to {@code participant}; returns whether it was delivered. */
    boolean deliver(String participant, String code);
}
