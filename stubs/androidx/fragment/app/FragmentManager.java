// Stand-in for androidx.fragment.app.FragmentManager (androidx.fragment, served only as an AAR):
// the fragments of a FragmentActivity, brought along with its start, stop and destroy, and saved
// with its state so that they come back (by class and tag) when the activity is recreated.
package androidx.fragment.app;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    private static final String STATE_KEY = "androidx.fragment.app.FragmentManager:state";
    private final FragmentActivity host;
    private final List<Fragment> fragments = new ArrayList<>();
    private boolean started;

    FragmentManager(FragmentActivity host) {
        this.host = host;
    }

    public static boolean isLoggingEnabled(int level) {
        return Log.isLoggable("FragmentManager", level);
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentByTag(String tag) {
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (tag != null && tag.equals(fragment.tag)) return fragment;
        }
        return null;
    }

    /**
     * Unlike the library, where commit is only scheduled, this runs inside commit itself, so the
     * fragment is created, given its view and maybe started before commit returns.
     */
    void addFragment(Fragment fragment, String tag, Bundle savedState) {
        if (fragments.contains(fragment)) return;
        fragment.host = host;
        fragment.manager = this;
        fragment.tag = tag;
        fragments.add(fragment);
        fragment.onCreate(savedState);
        fragment.performCreateView(savedState);
        if (started) fragment.performStart();
    }

    void removeFragment(Fragment fragment) {
        if (fragments.remove(fragment)) fragment.performDestroy();
    }

    void dispatchStart() {
        started = true;
        for (Fragment fragment : new ArrayList<>(fragments)) fragment.performStart();
    }

    void dispatchStop() {
        started = false;
        for (Fragment fragment : new ArrayList<>(fragments)) fragment.performStop();
    }

    void dispatchDestroy() {
        for (Fragment fragment : new ArrayList<>(fragments)) fragment.performDestroy();
        fragments.clear();
    }

    void saveState(Bundle outState) {
        ArrayList<Bundle> saved = new ArrayList<>();
        for (Fragment fragment : fragments) {
            Bundle state = new Bundle();
            fragment.onSaveInstanceState(state);
            state.putString(STATE_KEY + ":class", fragment.getClass().getName());
            state.putString(STATE_KEY + ":tag", fragment.tag);
            saved.add(state);
        }
        outState.putParcelableArrayList(STATE_KEY, saved);
    }

    void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
        ArrayList<Bundle> saved = savedInstanceState.getParcelableArrayList(STATE_KEY);
        if (saved == null) return;
        for (Bundle state : saved) {
            try {
                Fragment fragment = (Fragment) Class.forName(state.getString(STATE_KEY + ":class"), true,
                        host.getClassLoader()).getDeclaredConstructor().newInstance();
                addFragment(fragment, state.getString(STATE_KEY + ":tag"), state);
            } catch (ReflectiveOperationException e) {
                // The library reports a fragment it cannot instantiate with
                // Fragment.InstantiationException; this stub wraps the failure in
                // IllegalStateException.
                throw new IllegalStateException("Unable to recreate a fragment", e);
            }
        }
    }
}
