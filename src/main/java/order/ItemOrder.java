package order;

import java.util.ArrayList;

/**
 * The order in which the list screen shows the items, by id, kept while the screen is open so a
 * refresh does not move rows under the user's finger. Null until the first refresh, and again
 * after the screen forgets it.
 */
public final class ItemOrder {
    public ArrayList<String> ids;
}
