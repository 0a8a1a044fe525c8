// Stand-in for androidx.lifecycle.LiveData (lifecycle-livedata-core, served only as an AAR): a
// value held on the main thread that active observers get on every change; an observer bound to
// a LifecycleOwner is active while it is started and removed when it is destroyed.
package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {
    private static final Object NOT_SET = new Object();
    private final Map<Observer<? super T>, Binding> observers = new LinkedHashMap<>();
    private Object data = NOT_SET;
    private int version;

    private final class Binding implements LifecycleEventObserver {
        final Observer<? super T> observer;
        final LifecycleOwner owner;
        int seen = -1;

        Binding(Observer<? super T> observer, LifecycleOwner owner) {
            this.observer = observer;
            this.owner = owner;
        }

        boolean active() {
            return owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        }

        @SuppressWarnings("unchecked")
        void deliver() {
            if (!active() || seen >= version || data == NOT_SET) return;
            seen = version;
            observer.onChanged((T) data);
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (source.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                removeObserver(observer);
            } else {
                deliver();
            }
        }
    }

    public LiveData() {
    }

    public LiveData(T value) {
        data = value;
        version = 0;
    }

    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) return;
        // The library throws IllegalArgumentException when this observer is already bound to a
        // different owner; here it is silently ignored.
        if (observers.containsKey(observer)) return;
        Binding binding = new Binding(observer, owner);
        observers.put(observer, binding);
        owner.getLifecycle().addObserver(binding);
    }

    public void removeObserver(Observer<? super T> observer) {
        Binding binding = observers.remove(observer);
        if (binding != null) binding.owner.getLifecycle().removeObserver(binding);
    }

    @SuppressWarnings("unchecked")
    public T getValue() {
        return data == NOT_SET ? null : (T) data;
    }

    /**
     * No main-thread check here, unlike the library, which throws on a background thread.
     */
    protected void setValue(T value) {
        data = value;
        version++;
        for (Binding binding : new ArrayList<>(observers.values())) binding.deliver();
    }

    /**
     * The library coalesces posts, setting only the last pending value; here each post is
     * delivered.
     */
    protected void postValue(T value) {
        new Handler(Looper.getMainLooper()).post(() -> setValue(value));
    }
}
