/*
 * Builds each intro page as a full-size scroll view around one padded vertical column.
 * onCreateViewHolder makes only that empty shell, and onBindViewHolder clears it and fills it by
 * position through the fragment's addIntroCard and addIntroRow helpers. The fragment passed in at
 * construction is shared by every page and by the costs switch's listener.
 */
package nl.norlavo.wisp.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;

import app.features.SmsFacade;
import nl.norlavo.wisp.R;

/**
 * The four pages of the intro, each filling the pager: 0 what the app is, 1 how encryption goes,
 * 2 the costs with the switch for setting up by text, 3 becoming the default SMS app.
 */
public final class IntroPagesAdapter extends RecyclerView.Adapter {
    public final IntroDialogFragment fragment;

    public IntroPagesAdapter(IntroDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        // A fixed count: positions 0 to 2 get their own case and position 3 falls to the default
        // branch.
        return 4;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ScrollView page = new ScrollView(parent.getContext());
        // Both sides match the parent so each page takes the whole pager.
        page.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout column = new LinearLayout(parent.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        // 24dp around the content, e.g. 72px at density 3.
        int padding = Math.round(24 * parent.getResources().getDisplayMetrics().density);
        column.setPadding(padding, padding, padding, padding);
        page.addView(column);
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; it adds no
        // fields, so binding finds the column through itemView.
        return new RecyclerView.ViewHolder(page) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Child 0 is the column that onCreateViewHolder added, the scroll view's only child.
        LinearLayout column = (LinearLayout) ((ScrollView) holder.itemView).getChildAt(0);
        // A recycled page is emptied first, so it never shows the cards of another page.
        column.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(column.getContext());
        switch (position) {
            case 0:
                fragment.addIntroCard(inflater, column, R.drawable.ic_lock, R.color.seal, R.string.tagline, R.string.chat_sheet_encrypted);
                fragment.addIntroRow(inflater, column, R.drawable.ic_lock_small, R.color.seal, R.string.message_hint_encrypted);
                fragment.addIntroRow(inflater, column, R.drawable.ic_send, R.color.muted, R.string.message_hint_regular);
                break;
            case 1:
                fragment.addIntroCard(inflater, column, R.drawable.ic_lock_small, R.color.seal, R.string.header_setup, R.string.error_not_phone_number);
                fragment.addIntroRow(inflater, column, R.drawable.ic_send, R.color.accent, R.string.cost_shared);
                fragment.addIntroRow(inflater, column, R.drawable.ic_notification, R.color.accent, R.string.chat_sound_cost);
                break;
            case 2: {
                // Unlike the other pages, this card passes 0 for both its icon and its colour.
                fragment.addIntroCard(inflater, column, 0, 0, R.string.settings_monthly_limit, R.string.settings_monthly_limit_dialog);
                // The switch's own text is the costs line, which follows the switch state.
                MaterialSwitch smsExchange = new MaterialSwitch(column.getContext());
                // The setting is read at each bind, so a page bound again shows the current state.
                boolean allowed = SmsFacade.isSmsExchangeAllowed(column.getContext());
                smsExchange.setChecked(allowed);
                smsExchange.setText(allowed ? R.string.intro_costs_sms_on : R.string.intro_costs_sms_off);
                // The listener is set after setChecked, so the initial state does not fire it; it
                // gets the switch as well, kind 0.
                smsExchange.setOnCheckedChangeListener(new SettingToggleListener(fragment, 0, smsExchange));
                column.addView(smsExchange);
                break;
            }
            // Reached by position 3, the last page.
            default:
                fragment.addIntroCard(inflater, column, R.drawable.ic_notification, R.color.accent, R.string.set_default_title, R.string.set_default_body);
                break;
        }
    }
}
