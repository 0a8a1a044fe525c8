// Stand-in for androidx.appcompat.app.AppCompatActivity (androidx.appcompat, served only as an
// AAR): a FragmentActivity (lifecycle, fragments, back dispatcher, result launchers).
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
    public AppCompatActivity() {
    }
}
