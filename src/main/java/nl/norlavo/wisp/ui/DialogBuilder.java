/*
 * Builds a bottom sheet dialog whose rows stack in a vertical LinearLayout inside a ScrollView: an
 * optional title, subheadings, dividers and clickable item rows. All spacing derives from padding,
 * 8 dp converted to pixels once in the constructor, so every row stays in proportion across screen
 * densities. Callers create a builder, add rows in the order they should appear, then call show.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.listeners.ClickDispatcher;
import app.messaging.NotificationHelper;
import nl.norlavo.wisp.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class DialogBuilder {
    public final Activity activity;
    public final BottomSheetDialog dialog;
    public final LinearLayout container;
    public final int padding;

    public DialogBuilder(Activity activity) {
        this.activity = activity;
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        this.dialog = dialog;
        LinearLayout linearLayout = new LinearLayout(activity);
        this.container = linearLayout;
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // padding is 8 dp in pixels, rounded, e.g. 22 at density 2.75; the container gets one
        // padding on top and two at the bottom, and side spacing is left to each row.
        int round = Math.round(activity.getResources().getDisplayMetrics().density * 8.0f);
        this.padding = round;
        linearLayout.setPadding(0, round, 0, round * 2);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(linearLayout);
        dialog.setContentView(scrollView);
    }

    public DialogBuilder(Activity activity, String str) {
        this(activity);
        TextView textView = new TextView(activity);
        textView.setText(str);
        textView.setTextSize(20.0f);
        textView.setTextColor(activity.getColor(R.color.on_bg));
        textView.setTypeface(Typeface.create("sans-serif-medium", 0));
        int i = this.padding;
        // A title gets three paddings at the sides and one above and below, e.g. 66 and 22 px at
        // density 2.75.
        textView.setPadding(i * 3, i, i * 3, i);
        textView.setAccessibilityHeading(true);
        this.container.addView(textView);
    }

    public final View addItem(int i, String str, String str2, Runnable runnable) {
        View inflate = this.activity.getLayoutInflater().inflate(R.layout.item_attach, this.container, false);
        // An icon id of 0 leaves the image from the layout in place.
        if (i != 0) {
            ((ImageView) inflate.findViewById(R.id.icon)).setImageResource(i);
        }
        ((TextView) inflate.findViewById(R.id.title)).setText(str);
        TextView textView = (TextView) inflate.findViewById(R.id.cost);
        textView.setText(str2);
        // The cost text is gone when it is null or empty, and visible otherwise.
        textView.setVisibility((str2 == null || str2.isEmpty()) ? View.GONE : View.VISIBLE);
        // The click goes through ClickDispatcher with this builder and the runnable, so the click
        // behaviour is defined there.
        inflate.setOnClickListener(new ClickDispatcher(this, 3, runnable));
        this.container.addView(inflate);
        // The row is returned so addErrorItem and addBadgedItem can restyle it after it is already
        // in the container.
        return inflate;
    }

    public final void addErrorItem(int i, String str, String str2, Runnable runnable) {
        View addItem = addItem(i, str, str2, runnable);
        Context context = this.activity;
        int color = context.getColor(R.color.error);
        ImageView imageView = (ImageView) addItem.findViewById(R.id.icon);
        imageView.setImageTintList(ColorStateList.valueOf(color));
        imageView.setBackgroundTintList(ColorStateList.valueOf(context.getColor(R.color.danger_container)));
        ((TextView) addItem.findViewById(R.id.title)).setTextColor(color);
    }

    public final void addDivider() {
        Context context = this.activity;
        View view = new View(context);
        // Divider height is padding / 8, about 1 dp, but at least 1 px: 22 / 8 = 2.75 rounds to 3,
        // while a padding of 3 would round to 0 and be lifted to 1.
        int round = Math.max(1, Math.round(this.padding / 8.0f));
        int i = this.padding;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, round);
        layoutParams.setMargins(i * 3, i, i * 3, i);
        view.setLayoutParams(layoutParams);
        view.setBackgroundColor(context.getColor(R.color.bubble_in_stroke));
        this.container.addView(view);
    }

    public final void addSubheading(String str) {
        Context context = this.activity;
        TextView textView = new TextView(context);
        textView.setText(str);
        textView.setTextSize(13.0f);
        textView.setTextColor(context.getColor(R.color.muted));
        int i = this.padding;
        // Subheadings get two paddings above and half a padding below, by integer division, so 22
        // px gives 11 and 7 px gives 3.
        textView.setPadding(i * 3, i * 2, i * 3, i / 2);
        textView.setAccessibilityHeading(true);
        this.container.addView(textView);
    }

    public final void addBadgedItem(int i, String str, String str2, boolean z, Runnable runnable) {
        View addItem = addItem(i, str, str2, runnable);
        // Only when z is true is the cost text restyled in seal colour and medium weight; false
        // leaves the plain addItem row.
        if (z) {
            TextView textView = (TextView) addItem.findViewById(R.id.cost);
            textView.setTextColor(this.activity.getColor(R.color.seal));
            textView.setTypeface(Typeface.create("sans-serif-medium", 0));
        }
    }

    public final void show() {
        this.dialog.show();
    }

    public final void addIconTile(View view, String str, String str2, int i) {
        Activity activity = this.activity;
        // The row's icon is hidden and a square text avatar of i dp is put first in its place;
        // view must be a LinearLayout or the cast at the end throws.
        view.findViewById(R.id.icon).setVisibility(View.GONE);
        TextView textView = new TextView(activity);
        int round = Math.round(i * activity.getResources().getDisplayMetrics().density);
        textView.setLayoutParams(new LinearLayout.LayoutParams(round, round));
        textView.setGravity(Gravity.CENTER);
        // -1 as an ARGB int is opaque white.
        textView.setTextColor(-1);
        // Tiles of 44 dp or more get 17 sp text, smaller ones 16 sp.
        textView.setTextSize(i >= 44 ? 17.0f : 16.0f);
        textView.setTypeface(Typeface.create("sans-serif-medium", 0));
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so screen readers skip the avatar text.
        textView.setImportantForAccessibility(2);
        NotificationHelper.setAvatar(textView, str, str2);
        ((LinearLayout) view).addView(textView, 0);
    }
}
