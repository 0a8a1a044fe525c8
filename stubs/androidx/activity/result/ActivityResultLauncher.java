// Stand-in for androidx.activity.result.ActivityResultLauncher (androidx.activity, served only as
// an AAR): starts the request of its contract; the result goes to the callback it was registered with.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
