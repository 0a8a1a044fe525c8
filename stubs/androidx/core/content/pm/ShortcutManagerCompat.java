// Stand-in for androidx.core.content.pm.ShortcutManagerCompat (androidx.core, served only as an
// AAR): the framework ShortcutManager.
package androidx.core.content.pm;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.ArrayList;
import java.util.List;

public class ShortcutManagerCompat {
    public static final int FLAG_MATCH_CACHED = ShortcutManager.FLAG_MATCH_CACHED;

    private ShortcutManagerCompat() {
    }

    private static ShortcutManager manager(Context context) {
        return context.getSystemService(ShortcutManager.class);
    }

    /**
     * Like removeLongLivedShortcuts and getShortcuts, this calls an API 30 framework method with
     * no version check; androidx uses older calls below API 30.
     */
    public static boolean pushDynamicShortcut(Context context, ShortcutInfoCompat shortcut) {
        manager(context).pushDynamicShortcut(shortcut.toShortcutInfo());
        return true;
    }

    public static void removeLongLivedShortcuts(Context context, List<String> shortcutIds) {
        manager(context).removeLongLivedShortcuts(shortcutIds);
    }

    public static void removeAllDynamicShortcuts(Context context) {
        manager(context).removeAllDynamicShortcuts();
    }

    public static List<ShortcutInfoCompat> getShortcuts(Context context, int matchFlags) {
        List<ShortcutInfoCompat> result = new ArrayList<>();
        for (ShortcutInfo info : manager(context).getShortcuts(matchFlags)) {
            result.add(new ShortcutInfoCompat(context, info));
        }
        return result;
    }
}
