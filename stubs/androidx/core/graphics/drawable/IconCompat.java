// Stand-in for androidx.core.graphics.drawable.IconCompat (androidx.core, served only as an AAR):
// a framework Icon.
package androidx.core.graphics.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

public class IconCompat {
    private final Icon icon;

    private IconCompat(Icon icon) {
        this.icon = icon;
    }

    public static IconCompat createWithBitmap(Bitmap bitmap) {
        if (bitmap == null) throw new IllegalArgumentException("Bitmap must not be null.");
        return new IconCompat(Icon.createWithBitmap(bitmap));
    }

    public static IconCompat createFromIcon(Context context, Icon icon) {
        return icon == null ? null : new IconCompat(icon);
    }

    /**
     * Returns the wrapped Icon as it is and ignores the context, which androidx uses for some icon
     * types.
     */
    public Icon toIcon(Context context) {
        return icon;
    }
}
