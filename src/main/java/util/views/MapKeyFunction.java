package util.views;

import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.Function;

import app.list.codec.ListEdit;

/**
 * One Function for several small jobs picked by kind: 1 an entry's value; 7 a new list edit, 9 a
 * new pair of counts (int[2]), 13 and 14 a new list, each as the value computeIfAbsent puts
 * under a missing key; 10 a voice's locale and 11 its name, the keys voices are sorted by.
 */
public final class MapKeyFunction<K, V> implements Function {
    public final int kind;

    public MapKeyFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object o) {
        switch (kind) {
            case 1:
                return ((Map.Entry) o).getValue();
            case 7:
                return new ListEdit();
            case 9:
                return new int[2];
            case 10:
                return ((Voice) o).getLocale().toString();
            case 11:
                return ((Voice) o).getName();
            case 13:
            case 14:
                return new ArrayList();
            default:
                throw new IllegalStateException("MapKeyFunction kind " + kind);
        }
    }
}
