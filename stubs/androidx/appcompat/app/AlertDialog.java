// Stand-in for androidx.appcompat.app.AlertDialog (androidx.appcompat, served only as an AAR): a
// framework Dialog laid out in code with a title, a message, a list of items (plain, single or
// multiple choice, or from an adapter), a custom view and up to three buttons; a button or a plain
// item calls its listener and closes the dialog.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

public class AlertDialog extends AppCompatDialog implements DialogInterface {
    private final AlertController.AlertParams params;
    private TextView titleView;
    private TextView messageView;
    private ScrollView messageScroll;
    private AlertController.RecycleListView listView;
    private final Button[] buttons = new Button[3];

    protected AlertDialog(Context context) {
        this(context, 0);
    }

    protected AlertDialog(Context context, int themeResId) {
        // A themeResId of 0 goes straight to the framework Dialog here, so the context's default
        // dialog theme applies, unlike AppCompat, which resolves 0 to the theme's alertDialogTheme
        // attribute.
        super(context, themeResId);
        params = new AlertController.AlertParams(getContext());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    AlertDialog(AlertController.AlertParams params, int themeResId) {
        super(params.mContext, themeResId);
        this.params = params;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(params.mCancelable);
        if (params.mCancelable) setCanceledOnTouchOutside(true);
        setOnCancelListener(params.mOnCancelListener);
        setOnDismissListener(params.mOnDismissListener);
        if (params.mOnKeyListener != null) setOnKeyListener(params.mOnKeyListener);
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        AlertController.AlertParams p = params;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, dp(16), 0, dp(8));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setPadding(dp(24), 0, dp(24), dp(8));
        root.addView(titleView);
        setTitle(p.mTitle);
        if (p.mIcon != null) {
            titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(p.mIcon, null, null, null);
        } else if (p.mIconId != 0) {
            titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(p.mIconId, 0, 0, 0);
        }

        messageView = new TextView(context);
        messageView.setPadding(dp(24), 0, dp(24), dp(8));
        messageScroll = new ScrollView(context);
        messageScroll.addView(messageView);
        root.addView(messageScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setMessage(p.mMessage);

        // When both a message and items are set, this stub shows the message and the list
        // together, unlike AppCompat, where a non-null message takes the content area and the list
        // is not shown.
        if (p.mItems != null || p.mAdapter != null) {
            listView = new AlertController.RecycleListView(context);
            bindList(context, p);
            root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }

        View custom = p.mView;
        if (custom == null && p.mViewLayoutResId != 0) {
            custom = LayoutInflater.from(context).inflate(p.mViewLayoutResId, root, false);
        }
        if (custom != null) {
            // A custom view that already has a parent is detached from it here first, whereas
            // AppCompat adds it as is, so a view reused across dialogs throws
            // IllegalStateException there but works in this stub.
            if (custom.getParent() instanceof ViewGroup) ((ViewGroup) custom.getParent()).removeView(custom);
            FrameLayout frame = new FrameLayout(context);
            frame.addView(custom);
            root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.END);
        bar.setPadding(dp(8), dp(4), dp(8), 0);
        addButton(bar, BUTTON_NEUTRAL, p.mNeutralButtonText, p.mNeutralButtonListener);
        View spacer = new View(context);
        bar.addView(spacer, new LinearLayout.LayoutParams(0, 0, 1f));
        addButton(bar, BUTTON_NEGATIVE, p.mNegativeButtonText, p.mNegativeButtonListener);
        addButton(bar, BUTTON_POSITIVE, p.mPositiveButtonText, p.mPositiveButtonListener);
        root.addView(bar);
        setContentView(root);
    }

    private void bindList(Context context, AlertController.AlertParams p) {
        ListView list = listView;
        if (p.mIsMultiChoice) {
            list.setAdapter(p.mAdapter != null ? p.mAdapter : new ArrayAdapter<>(context,
                    android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, p.mItems));
            list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            if (p.mCheckedItems != null) {
                for (int i = 0; i < p.mCheckedItems.length; i++) list.setItemChecked(i, p.mCheckedItems[i]);
            }
            list.setOnItemClickListener((parent, view, position, id) -> {
                boolean checked = list.isItemChecked(position);
                if (p.mCheckedItems != null && position < p.mCheckedItems.length) p.mCheckedItems[position] = checked;
                if (p.mOnCheckboxClickListener != null) p.mOnCheckboxClickListener.onClick(this, position, checked);
            });
        } else if (p.mIsSingleChoice) {
            list.setAdapter(p.mAdapter != null ? p.mAdapter : new ArrayAdapter<>(context,
                    android.R.layout.simple_list_item_single_choice, android.R.id.text1, p.mItems));
            list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            if (p.mCheckedItem >= 0) list.setItemChecked(p.mCheckedItem, true);
            list.setOnItemClickListener((parent, view, position, id) -> {
                if (p.mOnClickListener != null) p.mOnClickListener.onClick(this, position);
            });
        } else {
            list.setAdapter(p.mAdapter != null ? p.mAdapter : new ArrayAdapter<>(context,
                    android.R.layout.simple_list_item_1, android.R.id.text1, p.mItems));
            list.setOnItemClickListener((parent, view, position, id) -> {
                if (p.mOnClickListener != null) p.mOnClickListener.onClick(this, position);
                dismiss();
            });
        }
    }

    private void addButton(LinearLayout bar, int which, CharSequence text, DialogInterface.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        button.setOnClickListener(v -> {
            if (listener != null) listener.onClick(this, which);
            dismiss();
        });
        buttons[-1 - which] = button;
        bar.addView(button);
    }

    /** The button for BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL, once the dialog is created. */
    public Button getButton(int whichButton) {
        return whichButton >= BUTTON_NEUTRAL && whichButton <= BUTTON_POSITIVE ? buttons[-1 - whichButton] : null;
    }

    public ListView getListView() {
        return listView;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        params.mTitle = title;
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
    }

    public void setMessage(CharSequence message) {
        params.mMessage = message;
        if (messageView != null) {
            messageView.setText(message);
            messageScroll.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        }
    }

    public static class Builder {
        /** What the builder collects, read when the dialog is created. */
        public final AlertController.AlertParams P;
        private final int themeResId;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int themeResId) {
            this.P = new AlertController.AlertParams(context);
            this.themeResId = themeResId;
        }

        public Context getContext() {
            return P.mContext;
        }

        public Builder setTitle(int titleId) {
            P.mTitle = P.mContext.getText(titleId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            P.mTitle = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            P.mMessage = P.mContext.getText(messageId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            P.mMessage = message;
            return this;
        }

        public Builder setIcon(int iconId) {
            P.mIconId = iconId;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            P.mIcon = icon;
            return this;
        }

        public Builder setView(View view) {
            P.mView = view;
            P.mViewLayoutResId = 0;
            return this;
        }

        public Builder setView(int layoutResId) {
            P.mView = null;
            P.mViewLayoutResId = layoutResId;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(P.mContext.getText(textId), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            P.mPositiveButtonText = text;
            P.mPositiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(P.mContext.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            P.mNegativeButtonText = text;
            P.mNegativeButtonListener = listener;
            return this;
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            return setNeutralButton(P.mContext.getText(textId), listener);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            P.mNeutralButtonText = text;
            P.mNeutralButtonListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            P.mCancelable = cancelable;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            P.mOnCancelListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            P.mOnDismissListener = listener;
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            P.mOnKeyListener = listener;
            return this;
        }

        public Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {
            return setItems(P.mContext.getResources().getTextArray(itemsId), listener);
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            P.mItems = items;
            P.mOnClickListener = listener;
            return this;
        }

        public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            P.mAdapter = adapter;
            P.mOnClickListener = listener;
            return this;
        }

        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem,
                DialogInterface.OnClickListener listener) {
            P.mItems = items;
            P.mOnClickListener = listener;
            P.mCheckedItem = checkedItem;
            P.mIsSingleChoice = true;
            return this;
        }

        public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems,
                DialogInterface.OnMultiChoiceClickListener listener) {
            P.mItems = items;
            P.mCheckedItems = checkedItems;
            P.mOnCheckboxClickListener = listener;
            P.mIsMultiChoice = true;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(P, themeResId);
            // Calling create() here runs onCreate at once, so getButton() and getListView() return
            // views straight after Builder.create(), unlike AppCompat, whose Builder.create()
            // leaves them null until the dialog is shown or created.
            dialog.create();
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
