// Stand-in for androidx.core.view.accessibility.AccessibilityViewCommand (androidx.core, served only
// as an AAR): what an accessibility action does on a view.
package androidx.core.view.accessibility;

import android.os.Bundle;
import android.view.View;

public interface AccessibilityViewCommand {
    boolean perform(View view, Bundle arguments);
}
