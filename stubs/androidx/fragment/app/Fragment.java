// Stand-in for androidx.fragment.app.Fragment (androidx.fragment, served only as an AAR): a part of
// a FragmentActivity's screen that its FragmentManager creates, starts, stops, saves and destroys
// along with the activity.
package androidx.fragment.app;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    FragmentActivity host;
    FragmentManager manager;
    String tag;
    View view;
    boolean started;

    public Fragment() {
    }

    public final FragmentActivity getActivity() {
        return host;
    }

    public Context getContext() {
        return host;
    }

    public final Context requireContext() {
        if (host == null) throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        return host;
    }

    public final Resources getResources() {
        return requireContext().getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final String getTag() {
        return tag;
    }

    public View getView() {
        return view;
    }

    public final View requireView() {
        if (view == null) throw new IllegalStateException("Fragment " + this + " did not return a View from onCreateView()");
        return view;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    /** Creates the fragment's view; a DialogFragment puts it into its dialog. */
    void performCreateView(Bundle savedInstanceState) {
        view = onCreateView(LayoutInflater.from(requireContext()), null, savedInstanceState);
    }

    void performStart() {
        if (started) return;
        started = true;
        onStart();
    }

    void performStop() {
        if (!started) return;
        started = false;
        onStop();
    }

    /**
     * Unlike the library, no onDestroyView or onDetach runs here; the stop, destroy and the
     * dropping of view, host and manager all happen in this one call.
     */
    void performDestroy() {
        performStop();
        onDestroy();
        view = null;
        host = null;
        manager = null;
    }
}
