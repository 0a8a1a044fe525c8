// Stand-in for androidx.appcompat.app.AlertController (androidx.appcompat, served only as an AAR),
// as far as the app reaches it: the parameters an AlertDialog.Builder collects (AlertParams) and
// the list view an alert dialog shows its items in (RecycleListView).
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AlertController {
    private AlertController() {
    }

    /** The list of an alert dialog's items. */
    public static class RecycleListView extends ListView {
        public RecycleListView(Context context) {
            super(context);
        }
    }

    /** What an AlertDialog.Builder was given; applied to the dialog when it is created. */
    public static class AlertParams {
        public final Context mContext;
        public CharSequence mTitle;
        public CharSequence mMessage;
        public int mIconId;
        public Drawable mIcon;
        public View mView;
        public int mViewLayoutResId;
        public CharSequence mPositiveButtonText;
        public DialogInterface.OnClickListener mPositiveButtonListener;
        public CharSequence mNegativeButtonText;
        public DialogInterface.OnClickListener mNegativeButtonListener;
        public CharSequence mNeutralButtonText;
        public DialogInterface.OnClickListener mNeutralButtonListener;
        public boolean mCancelable = true;
        public DialogInterface.OnCancelListener mOnCancelListener;
        public DialogInterface.OnDismissListener mOnDismissListener;
        public DialogInterface.OnKeyListener mOnKeyListener;
        public CharSequence[] mItems;
        public ListAdapter mAdapter;
        public DialogInterface.OnClickListener mOnClickListener;
        public boolean[] mCheckedItems;
        public boolean mIsMultiChoice;
        public boolean mIsSingleChoice;
        public int mCheckedItem = -1;
        public DialogInterface.OnMultiChoiceClickListener mOnCheckboxClickListener;

        public AlertParams(Context context) {
            mContext = context;
        }
    }
}
