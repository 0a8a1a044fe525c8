/*
 * Collects a URI, extras and an integer type, and build then produces an Item.
 */
package app.view.compat;

import android.net.Uri;
import android.os.Bundle;

public interface ItemBuilder {

    Item build();

    void setUri(Uri uri);

    void setExtras(Bundle extras);

    void setType(int type);
}
