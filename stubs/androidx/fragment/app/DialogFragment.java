// Stand-in for androidx.fragment.app.DialogFragment (androidx.fragment, served only as an AAR): a
// fragment shown as a framework Dialog holding its view; closing the dialog removes the fragment.
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

public class DialogFragment extends Fragment
        implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_NO_TITLE = 1;
    public static final int STYLE_NO_FRAME = 2;
    public static final int STYLE_NO_INPUT = 3;

    protected int mStyle = STYLE_NORMAL;
    protected int mTheme = 0;
    protected boolean mCancelable = true;
    protected Dialog mDialog;
    private boolean dismissed;

    public void setStyle(int style, int theme) {
        mStyle = style;
        mTheme = theme;
    }

    public void setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        if (mDialog != null) mDialog.setCancelable(cancelable);
    }

    public final Dialog getDialog() {
        return mDialog;
    }

    public boolean getShowsDialog() {
        return true;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(requireContext(), mTheme);
    }

    public void show(FragmentManager manager, String tag) {
        dismissed = false;
        manager.beginTransaction().add(this, tag).commit();
    }

    public void dismiss() {
        dismissInternal();
    }

    private void dismissInternal() {
        if (dismissed) return;
        dismissed = true;
        if (mDialog != null) mDialog.dismiss();
        // As in the library, the removal is committed on the main thread after dismiss() returns,
        // so the caller still reaches the host activity.
        FragmentManager owner = manager;
        if (owner != null) {
            new android.os.Handler(android.os.Looper.getMainLooper())
                    .post(() -> owner.beginTransaction().remove(this).commit());
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A dialog closed by the user (back, outside touch) takes its fragment with it.
        if (host != null && !host.isChangingConfigurations()) dismissInternal();
    }

    @Override
    void performCreateView(Bundle savedInstanceState) {
        mDialog = onCreateDialog(savedInstanceState);
        if (mStyle == STYLE_NO_TITLE || mStyle == STYLE_NO_FRAME || mStyle == STYLE_NO_INPUT) {
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.performCreateView(savedInstanceState);
        if (view != null) mDialog.setContentView(view);
        mDialog.setCancelable(mCancelable);
        mDialog.setOnCancelListener(this);
        mDialog.setOnDismissListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mDialog != null) mDialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mDialog != null) mDialog.hide();
    }

    @Override
    void performDestroy() {
        Dialog dialog = mDialog;
        mDialog = null;
        if (dialog != null) {
            // Closing for good here must not remove the fragment again.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        super.performDestroy();
    }
}
