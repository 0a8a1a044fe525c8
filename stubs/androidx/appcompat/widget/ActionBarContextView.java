// Stand-in for androidx.appcompat.widget.ActionBarContextView (androidx.appcompat, served only as
// an AAR), as far as the app reaches it: a bar view that remembers the animation running its
// visibility change.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewPropertyAnimator;
import android.widget.LinearLayout;

public class ActionBarContextView extends LinearLayout {
    /** The animation that is changing this bar's visibility, or null. */
    public ViewPropertyAnimator mVisibilityAnim;

    public ActionBarContextView(Context context) {
        super(context);
    }

    public ActionBarContextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
