/*
 * Immutable pair of a name and the count that goes with it.
 */
package app.session;

public final class NameCount {
    public final String name;
    public final int count;

    public NameCount(String name, int count) {
        this.name = name;
        this.count = count;
    }
}
