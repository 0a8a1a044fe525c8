/*
 * Keeps a process-wide map from Class to InputHandler; register adds or replaces an entry while
 * holding the map's own lock.
 */
package app.registry;

import g7.InputHandler;

import java.util.HashMap;

public final class ClassRegistry {
    public static final HashMap handlers = new HashMap();

    public static void register(Class cls, InputHandler handler) {
        HashMap hashMap = handlers;
        synchronized (hashMap) {
            hashMap.put(cls, handler);
        }
    }
}
