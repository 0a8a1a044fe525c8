// Stand-in for androidx.lifecycle.ViewModel (lifecycle-viewmodel, served only as an AAR): state of
// a screen that outlives the recreation of its activity; cleared when the screen is finished.
package androidx.lifecycle;

public abstract class ViewModel {
    protected void onCleared() {
    }

    final void clear() {
        onCleared();
    }
}
