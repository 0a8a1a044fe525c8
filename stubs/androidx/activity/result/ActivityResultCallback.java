// Stand-in for androidx.activity.result.ActivityResultCallback (androidx.activity, served only as an AAR).
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
