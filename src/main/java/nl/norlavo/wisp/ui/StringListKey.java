/*
 * Value object pairing a string key with a list, equal when both parts are equal, so it works as a
 * hash map key. equals and hashCode dereference both fields, so neither may be null. Changing the
 * list after use as a key changes its hash.
 */
package nl.norlavo.wisp.ui;

import java.util.ArrayList;

public final class StringListKey {
    public final String key;
    public final ArrayList items;

    public StringListKey(String key, ArrayList items) {
        this.key = key;
        this.items = items;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof StringListKey) {
            StringListKey that = (StringListKey) o;
            return key.equals(that.key)
                    && items.equals(that.items);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Combines both parts in the usual 31 * a + b way, in line with equals.
        return 31 * key.hashCode() + items.hashCode();
    }

    @Override
    public final String toString() {
        Object[] values = new Object[]{key, items};
        // Labels the key "a" and the list "b", giving for example "StringListKey[a=k, b=[x, y]]".
        String[] names = "a;b".length() == 0 ? new String[0] : "a;b".split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(StringListKey.class.getSimpleName());
        builder.append("[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
