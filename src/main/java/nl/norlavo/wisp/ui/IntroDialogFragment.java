/*
 * Shows a full-screen, non-cancelable four-page intro in a horizontal RecyclerView that snaps one
 * page at a time. showPage clamps the page index and sets the visibility of skip, next, finish and
 * the page dots. The click and scroll listeners are each given this fragment. The current page is
 * saved in the instance state and restored in onCreateView, which scrolls the list to it before
 * calling showPage. The finish button's label depends on whether the app holds the SMS role.
 */
package nl.norlavo.wisp.ui;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.WeakHashMap;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import nl.norlavo.wisp.R;
import app.math.WispUtils;
import app.session.CallbackHandler;

public class IntroDialogFragment extends DialogFragment {
    public RecyclerView pager;
    public LinearLayoutManager layoutManager;
    public LinearLayout dotsLayout;
    public MaterialButton skipButton;
    public MaterialButton nextButton;
    public MaterialButton finishButton;
    public int page;
    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // onCreateView reads this back, defaulting to 0, so a recreated dialog resumes on the same
        // page.
        bundle.putInt("page", this.page);
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = this.mDialog;
        // The window exists only once the dialog is built, so the size is set here; -1 is
        // MATCH_PARENT for both sides, which fills the screen.
        if (dialog != null && dialog.getWindow() != null) {
            this.mDialog.getWindow().setLayout(-1, -1);
            this.mDialog.setOnKeyListener(new BackKeyScrollListener(this));
        }
    }

    public final void addIntroCard(LayoutInflater layoutInflater, LinearLayout linearLayout, int iconRes, int tintRes, int titleRes, int bodyRes) {
        View inflate = layoutInflater.inflate(R.layout.item_intro_card, linearLayout, false);
        // The icon is optional: an iconRes of 0 leaves the icon view at its layout's default
        // visibility.
        if (iconRes != 0) {
            ImageView imageView = (ImageView) inflate.findViewById(R.id.intro_card_icon);
            imageView.setImageResource(iconRes);
            imageView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), tintRes)));
            imageView.setVisibility(View.VISIBLE);
        }
        ((TextView) inflate.findViewById(R.id.intro_card_title)).setText(titleRes);
        ((TextView) inflate.findViewById(R.id.intro_card_body)).setText(bodyRes);
        // Only cards after the first get a 10dp top gap; for example, at density 2.75 that is 27
        // pixels after truncation.
        if (linearLayout.getChildCount() > 0) {
            ((LinearLayout.LayoutParams) inflate.getLayoutParams()).topMargin = (int) (10.0f * getResources().getDisplayMetrics().density);
        }
        linearLayout.addView(inflate);
    }

    public final void addIntroRow(LayoutInflater layoutInflater, LinearLayout linearLayout, int iconRes, int tintRes, int textRes) {
        View inflate = layoutInflater.inflate(R.layout.item_intro_row, linearLayout, false);
        ImageView imageView = (ImageView) inflate.findViewById(R.id.intro_row_icon);
        imageView.setImageResource(iconRes);
        imageView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), tintRes)));
        ((TextView) inflate.findViewById(R.id.intro_row_text)).setText(textRes);
        linearLayout.addView(inflate);
    }

    public final void showPage(int requestedPage) {
        // Any request is clamped to pages 0..3; for example, -1 shows page 0 and 5 shows page 3.
        this.page = Math.max(0, Math.min(3, requestedPage));
        // Skip is INVISIBLE from page 2 on, so it keeps its space. Next and the dots are GONE
        // on page 3, where only finish shows.
        this.skipButton.setVisibility(this.page < 2 ? View.VISIBLE : View.INVISIBLE);
        this.nextButton.setVisibility(this.page < 3 ? View.VISIBLE : View.GONE);
        this.dotsLayout.setVisibility(this.page < 3 ? View.VISIBLE : View.GONE);
        this.finishButton.setVisibility(this.page == 3 ? View.VISIBLE : View.GONE);
        // The dots are rebuilt on every call. The current page's dot is 22dp wide and uses the
        // accent colour, the others are 8dp wide and use the divider colour, and all are 8dp tall.
        this.dotsLayout.removeAllViews();
        float f = getResources().getDisplayMetrics().density;
        int accentColor = ContextCompat.getColor(requireContext(), R.color.accent);
        int dividerColor = ContextCompat.getColor(requireContext(), R.color.divider);
        for (int dot = 0; dot < 4; dot++) {
            View view = new View(requireContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) ((dot == this.page ? 22 : 8) * f), (int) (f * 8.0f));
            if (dot > 0) {
                // The start margin reuses the dot height in pixels, which gives an 8dp gap between
                // dots.
                layoutParams.setMarginStart(layoutParams.height);
            }
            view.setLayoutParams(layoutParams);
            view.setBackgroundResource(R.drawable.bg_intro_dot);
            view.setBackgroundTintList(ColorStateList.valueOf(dot == this.page ? accentColor : dividerColor));
            this.dotsLayout.addView(view);
        }
        // The description gives a 1-based page number out of 4, so page index 2 reads as page 3 of
        // 4.
        this.dotsLayout.setContentDescription(getResources().getString(R.string.intro_page, new Object[]{Integer.valueOf(this.page + 1), 4}));
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (FragmentManager.isLoggingEnabled(2)) {
            Log.d("FragmentManager", "Setting style and theme for DialogFragment " + this + " to " + 1 + ", 2131887218");
        }
        // Style 1 is DialogFragment.STYLE_NO_TITLE.
        this.mStyle = 1;
        this.mTheme = R.style.WispIntroDialog;
        // Cancel is turned off both in the field and on any dialog that already exists, so a built
        // dialog is covered as well.
        this.mCancelable = false;
        Dialog dialog = this.mDialog;
        if (dialog != null) {
            dialog.setCancelable(false);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        int startPage = 0;
        View inflate = layoutInflater.inflate(R.layout.dialog_intro, viewGroup, false);
        CallbackHandler callbackHandler = new CallbackHandler(5);
        ViewCompat.setOnApplyWindowInsetsListener(inflate, callbackHandler);
        
        this.pager = (RecyclerView) inflate.findViewById(R.id.intro_pager);
        this.dotsLayout = (LinearLayout) inflate.findViewById(R.id.intro_dots);
        this.skipButton = (MaterialButton) inflate.findViewById(R.id.intro_skip);
        this.nextButton = (MaterialButton) inflate.findViewById(R.id.intro_next);
        this.finishButton = (MaterialButton) inflate.findViewById(R.id.intro_finish);
        
        requireContext();
        this.layoutManager = new LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false);
        this.pager.setLayoutManager(this.layoutManager);
        this.pager.setAdapter(new IntroPagesAdapter(this));
        
        // PagerSnapHelper makes swipes settle on a single page, and the same snapper is passed to
        // the scroll listener.
        PagerSnapHelper snapper = new PagerSnapHelper();
        snapper.attachToRecyclerView(this.pager);
        this.pager.addOnScrollListener(new SnapScrollListener(this, snapper));
        
        // Skip, next and finish share IntroPagerClickListener and are told apart by codes 0, 1 and
        // 2.
        this.skipButton.setOnClickListener(new IntroPagerClickListener(this, 0));
        this.nextButton.setOnClickListener(new IntroPagerClickListener(this, 1));
        
        // The label is chosen once, when the view is created.
        boolean isDefault = WispUtils.isSmsRoleHeld(requireContext());
        this.finishButton.setText(isDefault ? R.string.intro_done : R.string.intro_make_default);
        this.finishButton.setOnClickListener(new IntroPagerClickListener(this, 2));
        
        if (bundle != null) {
            startPage = bundle.getInt("page", 0);
        }
        // Scrolling comes before showPage so the list and the buttons agree on the restored page.
        this.layoutManager.scrollToPosition(startPage);
        showPage(startPage);
        return inflate;
    }
}
