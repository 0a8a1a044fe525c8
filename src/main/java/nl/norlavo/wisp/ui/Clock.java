/*
 * Abstract source of the current time as a long, supplied by subclasses.
 */
package nl.norlavo.wisp.ui;

public abstract class Clock {

    public abstract long now();
}
