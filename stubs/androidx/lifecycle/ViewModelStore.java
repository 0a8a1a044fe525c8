// Stand-in for androidx.lifecycle.ViewModelStore (lifecycle-viewmodel, served only as an AAR).
package androidx.lifecycle;

import java.util.HashMap;
import java.util.Map;

public class ViewModelStore {
    private final Map<String, ViewModel> models = new HashMap<>();

    final ViewModel get(String key) {
        return models.get(key);
    }

    final void put(String key, ViewModel model) {
        ViewModel old = models.put(key, model);
        if (old != null) old.clear();
    }

    public final void clear() {
        for (ViewModel model : models.values()) model.clear();
        models.clear();
    }
}
