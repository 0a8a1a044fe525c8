package app.session;

/** A unit of work that returns a result. */
public interface Task {
    /**
     * Implementations pick their work from a mode field; the result may be null.
     */
    Object run();
}
