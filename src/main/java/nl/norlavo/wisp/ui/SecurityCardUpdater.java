/*
 * A `Runnable` that pushes values worked out elsewhere into the views of
 * `ContactSecurityActivity`. Because it touches views, it has to run on the main thread. `run`
 * fills the combine card, the add-contact button, the title, the number, the status icon and text,
 * and the safety card. `renderPart1` then fills the safety number, the in-person, verify and reset
 * buttons, the readable, disguise and sharing links and switch, the unchecked notice, the
 * other-number rows, the disappearing section and the setup progress. On the way, `run` writes the
 * activity fields `isVerified`, `safetyNumberText`, `isInPerson` and `ownSafetyNumber`, and later
 * steps read the first two back.
 */
package nl.norlavo.wisp.ui;

import androidx.core.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import camera.WispSupport;
import app.listeners.ClickDispatcher;
import app.messaging.NotificationHelper;
import app.messaging.MessageUtils;
import app.session.DisappearUtil;
import app.session.ListRecord;
import app.session.RangeInfo;
import app.session.SecureMessenger;
import app.session.Validity;
import app.util.ActionKind;

/** Refresh every view of the contact-security card from the working values. */
public final class SecurityCardUpdater implements Runnable {
    /**
     * Activity whose views and fields are written.
     */
    public final ContactSecurityActivity ui;
    /**
     * Strings. A size above 1 shows the combine card, and the first entry is the target of the
     * combined-card buttons.
     */
    public final List numbers;
    public final boolean combined;
    public final boolean paused;
    public final String contactName;
    public final boolean canAddContact;
    public final String displayName;
    public final ListRecord session;
    /**
     * Copied to `ui.isVerified`. When false, the status body is replaced by `error_no_identity`.
     */
    public final boolean ready;
    /**
     * When true, shows the unchecked notice, dims the status icon and forces the in-person button
     * on.
     */
    public final boolean numberUnchecked;
    public final boolean warnStartOver;
    /**
     * `Validity` entries, each rendered as a row with a forget button.
     */
    public final ArrayList others;
    /**
     * When non-null, adds one muted line naming this value above the other-number list.
     */
    public final String isOthers;
    /**
     * Setup progress text; when null, the view is hidden.
     */
    public final String pref;

    public SecurityCardUpdater(ContactSecurityActivity ui, List numbers, boolean combined, boolean paused, String contactName, boolean canAddContact, String displayName, ListRecord session, boolean ready, boolean numberUnchecked, boolean warnStartOver, ArrayList others, String isOthers, String pref) {
        this.ui = ui;
        this.numbers = numbers;
        this.combined = combined;
        this.paused = paused;
        this.contactName = contactName;
        this.canAddContact = canAddContact;
        this.displayName = displayName;
        this.session = session;
        this.ready = ready;
        this.numberUnchecked = numberUnchecked;
        this.warnStartOver = warnStartOver;
        this.others = others;
        this.isOthers = isOthers;
        this.pref = pref;
    }

    @Override
    public void run() {
        ContactSecurityActivity ui = this.ui;

        android.view.View combineCard = ui.findViewById(nl.norlavo.wisp.R.id.combine_card);
        // A size above 1 and a size of 2 or more are the same test, so the card is filled exactly
        // when it is shown.
        combineCard.setVisibility(this.numbers.size() > 1 ? android.view.View.VISIBLE : android.view.View.GONE);
        if (this.numbers.size() >= 2) {
            TextView cardTitle = ui.findViewById(nl.norlavo.wisp.R.id.combine_card_title);
            TextView word = ui.findViewById(nl.norlavo.wisp.R.id.combine_card_body);
            TextView num = ui.findViewById(nl.norlavo.wisp.R.id.combine_card_primary);
            TextView contact = ui.findViewById(nl.norlavo.wisp.R.id.combine_card_secondary);
            String firstNumber = (String) this.numbers.get(0);
            // Not combined: the title carries the name and the count, and the body joins the
            // numbers, so ["a","b"] reads "a · b". Only the primary button shows, with action 4.
            if (!this.combined) {
                cardTitle.setText(ui.getString(nl.norlavo.wisp.R.string.combine_card_title, this.contactName, this.numbers.size()));
                word.setText(ui.getString(nl.norlavo.wisp.R.string.combine_card_body, String.join(" · ", this.numbers)));
                num.setVisibility(android.view.View.VISIBLE);
                num.setText(nl.norlavo.wisp.R.string.combine_card_button);
                num.setOnClickListener(new ContactSecurityActions(ui, 4));
                contact.setVisibility(android.view.View.GONE);
            } else {
                // Combined: the primary button opens (listener code 0) and the secondary splits
                // (code 1), both on the first number. Paused hides the primary.
                cardTitle.setText(this.paused ? nl.norlavo.wisp.R.string.combined_paused_title : nl.norlavo.wisp.R.string.combined_card_title);
                word.setText(ui.getString(this.paused ? nl.norlavo.wisp.R.string.combined_paused_body : nl.norlavo.wisp.R.string.combined_card_body, this.contactName));
                num.setVisibility(this.paused ? android.view.View.GONE : android.view.View.VISIBLE);
                num.setText(nl.norlavo.wisp.R.string.combined_open);
                num.setOnClickListener(new ContactClickListener(ui, firstNumber, 0));
                contact.setVisibility(android.view.View.VISIBLE);
                contact.setText(nl.norlavo.wisp.R.string.combined_split);
                contact.setOnClickListener(new ContactClickListener(ui, firstNumber, 1));
            }
        }

        android.view.View addContact = ui.findViewById(nl.norlavo.wisp.R.id.add_contact);
        addContact.setVisibility(this.canAddContact ? android.view.View.VISIBLE : android.view.View.GONE);
        addContact.setOnClickListener(new ContactSecurityActions(ui, 1));
        // `isVerified` must be set here, before the status-body check further down reads it.
        ui.isVerified = this.ready;
        // `renderPart1` reads this back for the readable-switch texts.
        ui.safetyNumberText = this.displayName;
        ui.titleView.setText(this.displayName);

        String shownNumber = ui.contactAddress;
        // Formatted for the device locale's country; a null result leaves the raw address shown.
        String formatted = PhoneNumberUtils.formatNumber(shownNumber, Locale.getDefault().getCountry());
        if (formatted != null) {
            shownNumber = formatted;
        }

        TextView numberView = ui.findViewById(nl.norlavo.wisp.R.id.number);
        // Hidden when it would repeat the title, for example when the display name already is the
        // formatted number.
        numberView.setVisibility(!this.displayName.equals(shownNumber) ? android.view.View.VISIBLE : android.view.View.GONE);
        numberView.setText(shownNumber);
        numberView.setContentDescription(ui.getString(nl.norlavo.wisp.R.string.security_copy_number, shownNumber));
        numberView.setOnClickListener(new ContactClickListener(ui, shownNumber, 2));
        ListRecord session = this.session;
        // `isDeleted` is stored as `active`, and that flag drives the icon, the buttons, the links
        // and the disappearing controls.
        boolean active = session.isDeleted();
        Validity policy = session.policy;
        String description = session.description;
        int kind = session.kind;
        boolean flagged = session.flagged;
        ui.isInPerson = active;
        ui.statusIcon.setImageResource(active ? nl.norlavo.wisp.R.drawable.ic_lock : nl.norlavo.wisp.R.drawable.ic_lock_open);
        // This tint may be replaced later by the half-opacity seal when `numberUnchecked` is set.
        ui.statusIcon.setColorFilter(ContextCompat.getColor(ui, active ? nl.norlavo.wisp.R.color.seal : nl.norlavo.wisp.R.color.muted));

        int titleId;
        int bodyId;
        // Stage 1 is waiting, 2 is request, 3 is encrypted, 4 is reconnect, and any other value is
        // not encrypted. In stage 3 `flagged` picks the verified title, and `locked` takes the
        // key-changed body before `flagged` is looked at.
        int stage = ActionKind.stateOf(kind);
        if (stage != 1) {
            if (stage != 2) {
                if (stage != 3) {
                    if (stage != 4) {
                        titleId = nl.norlavo.wisp.R.string.not_encrypted;
                        bodyId = nl.norlavo.wisp.R.string.security_plain_body;
                    } else {
                        titleId = nl.norlavo.wisp.R.string.status_reconnect;
                        bodyId = nl.norlavo.wisp.R.string.security_reconnect_body;
                    }
                } else {
                    titleId = flagged ? nl.norlavo.wisp.R.string.security_encrypted_verified : nl.norlavo.wisp.R.string.security_encrypted;
                    bodyId = session.locked ? nl.norlavo.wisp.R.string.security_key_changed_body : (flagged ? nl.norlavo.wisp.R.string.security_encrypted_verified_body : nl.norlavo.wisp.R.string.security_encrypted_body);
                }
            } else {
                titleId = nl.norlavo.wisp.R.string.status_request;
                bodyId = nl.norlavo.wisp.R.string.security_request_body;
            }
        } else {
            titleId = nl.norlavo.wisp.R.string.status_waiting;
            bodyId = nl.norlavo.wisp.R.string.security_waiting_body;
        }

        ui.statusTextView.setText(titleId);
        ui.statusBodyView.setText(ui.getString(bodyId, this.displayName));
        // Overrides the body set just above, so a false `ready` always shows the identity error.
        if (!ui.isVerified) {
            ui.statusBodyView.setText(nl.norlavo.wisp.R.string.error_no_identity);
        }
        // A null safety number hides the card, and `renderPart1` then leaves its text views
        // untouched.
        ui.ownSafetyNumber = description;
        ui.safetyCard.setVisibility(description != null ? android.view.View.VISIBLE : android.view.View.GONE);
        this.renderPart1(ui, session, description, active, policy, flagged);
    }

    /**
     * Second half of the refresh, using the session values `run` already read. Its conditions are
     * ordered so the unchecked-number step can override button and icon state set earlier.
     */
    private void renderPart1(ContactSecurityActivity ui, ListRecord session, String safetyNumber, boolean active, Validity policy, boolean flagged) {
        String name = this.displayName;

        boolean linksAllowed;
        // Gates the readable, disguise and sharing links: the session must be active, and the
        // policy either absent or valid.
        if (active && (policy == null || policy.isValid())) {
            linksAllowed = true;
        } else {
            linksAllowed = false;
        }

        int inPersonText;
        if (active && flagged) {
            inPersonText = nl.norlavo.wisp.R.string.security_in_person_again;
        } else {
            inPersonText = nl.norlavo.wisp.R.string.security_set_up;
        }

        if (safetyNumber != null) {
            ui.safetyNumberView.setText(WispSupport.wrapText(safetyNumber));
            ui.safetyCaptionView.setText(ui.getString(nl.norlavo.wisp.R.string.safety_caption, name));
        }

        ui.inPersonButton.setText(inPersonText);
        // Active and unflagged swaps the in-person button for the mark-verified button. Every
        // other case shows in-person and hides mark-verified, and reset shows whenever the session
        // is active.
        ui.inPersonButton.setVisibility(active && !flagged ? android.view.View.GONE : android.view.View.VISIBLE);
        ui.markVerifiedButton.setVisibility(active && !flagged ? android.view.View.VISIBLE : android.view.View.GONE);
        ui.resetButton.setVisibility(active ? android.view.View.VISIBLE : android.view.View.GONE);

        TextView readableLink = ui.findViewById(nl.norlavo.wisp.R.id.readable_link);
        boolean readable = MessageUtils.isReadable(ui, ui.contactAddress);

        int readableVisibility;
        // Each link also needs its own boolean in the private `wisp_settings` preferences, and
        // each defaults to false.
        if (linksAllowed && ui.getApplicationContext().getSharedPreferences("wisp_settings", android.content.Context.MODE_PRIVATE).getBoolean("allow_readable", false)) {
            readableVisibility = android.view.View.VISIBLE;
        } else {
            readableVisibility = android.view.View.GONE;
        }
        readableLink.setVisibility(readableVisibility);
        {
            // The text shows the current on or off state, and the whole string is underlined.
            String readableText = ui.getString(readable ? nl.norlavo.wisp.R.string.readable_link_on : nl.norlavo.wisp.R.string.readable_link);
            SpannableString readableSpan = new SpannableString(readableText);
            UnderlineSpan underline = new UnderlineSpan();
            int length = readableText.length();
            readableSpan.setSpan(underline, 0, length, 0);
            readableLink.setText(readableSpan);
            readableLink.setOnClickListener(new ContactSecurityActions(ui, 5));
        }

        boolean showSwitch;
        // The switch is offered only for an inactive, unblocked session whose address passes
        // `isWithoutLetters`, and also only when `allow_readable` is set.
        if (!active && !session.isBlocked()
                && SecureMessenger.isWithoutLetters(ui.contactAddress)) {
            showSwitch = true;
        } else {
            showSwitch = false;
        }

        boolean knownKind;
        // Kinds 3 and 5 choose the known-contact warning text; all other kinds get the unknown
        // one.
        if (session.kind == 3) {
            knownKind = true;
        } else {
            knownKind = session.kind == 5;
        }

        android.view.View switchBox = ui.findViewById(nl.norlavo.wisp.R.id.readable_switch_box);
        switchBox.setVisibility(showSwitch && ui.getApplicationContext().getSharedPreferences("wisp_settings", android.content.Context.MODE_PRIVATE).getBoolean("allow_readable", false) ? android.view.View.VISIBLE : android.view.View.GONE);
        if (switchBox.getVisibility() == android.view.View.VISIBLE) {
            MaterialSwitch readableSwitch = ui.findViewById(nl.norlavo.wisp.R.id.readable_switch);
            // Detach the listener so that setting the state does not fire it
            readableSwitch.setOnCheckedChangeListener(null);
            readableSwitch.setText(ui.getString(nl.norlavo.wisp.R.string.readable_switch, ui.safetyNumberText));
            // Reflects the stored readable state each time the card is refreshed.
            readableSwitch.setChecked(MessageUtils.isReadable(ui, ui.contactAddress));
            readableSwitch.setOnCheckedChangeListener(new SwitchToggleListener(ui, 4));
            ((TextView) ui.findViewById(nl.norlavo.wisp.R.id.readable_switch_help)).setText(nl.norlavo.wisp.R.string.readable_switch_help);
            ((TextView) ui.findViewById(nl.norlavo.wisp.R.id.readable_switch_warning)).setText(ui.getString(nl.norlavo.wisp.R.string.readable_switch_warning, ui.safetyNumberText));
            ((TextView) ui.findViewById(nl.norlavo.wisp.R.id.readable_switch_known)).setText(ui.getString(knownKind ? nl.norlavo.wisp.R.string.readable_switch_known : nl.norlavo.wisp.R.string.readable_switch_unknown, ui.safetyNumberText));
        }

        TextView disguiseLink = ui.findViewById(nl.norlavo.wisp.R.id.disguise_link);
        boolean disguised = NotificationHelper.isDisguised(ui, ui.contactAddress);

        int disguiseVisibility;
        if (linksAllowed && ui.getApplicationContext().getSharedPreferences("wisp_settings", android.content.Context.MODE_PRIVATE).getBoolean("allow_disguise", false)) {
            disguiseVisibility = android.view.View.VISIBLE;
        } else {
            disguiseVisibility = android.view.View.GONE;
        }

        disguiseLink.setVisibility(disguiseVisibility);
        {
            String disguiseText;
            // Adding 59999 before the division rounds up: 60001 ms gives 2 minutes, 60000 ms gives
            // 1, and 0 gives 0.
            if (disguised) {
                // Remaining time rounded up to whole minutes
                disguiseText = ui.getString(nl.norlavo.wisp.R.string.disguise_link_on, (int) ((NotificationHelper.getDisguiseRemaining(ui, ui.contactAddress) + 59999L) / 60000L));
            } else {
                disguiseText = ui.getString(nl.norlavo.wisp.R.string.disguise_link);
            }
            SpannableString disguiseSpan = new SpannableString(disguiseText);
            UnderlineSpan underline = new UnderlineSpan();
            int length = disguiseText.length();
            disguiseSpan.setSpan(underline, 0, length, 0);
            disguiseLink.setText(disguiseSpan);
            disguiseLink.setOnClickListener(new ContactSecurityActions(ui, 6));
        }

        TextView sharingLink = ui.findViewById(nl.norlavo.wisp.R.id.sharing_link);
        boolean sharing = NotificationHelper.isSharing(ui, ui.contactAddress);

        int sharingVisibility;
        if (linksAllowed && ui.getApplicationContext().getSharedPreferences("wisp_settings", android.content.Context.MODE_PRIVATE).getBoolean("allow_sharing", false)) {
            sharingVisibility = android.view.View.VISIBLE;
        } else {
            sharingVisibility = android.view.View.GONE;
        }

        sharingLink.setVisibility(sharingVisibility);
        String sharingText = ui.getString(sharing ? nl.norlavo.wisp.R.string.sharing_link_on : nl.norlavo.wisp.R.string.sharing_link);
        SpannableString sharingSpan = new SpannableString(sharingText);
        UnderlineSpan sharingUnderline = new UnderlineSpan();
        int sharingLength = sharingText.length();
        sharingSpan.setSpan(sharingUnderline, 0, sharingLength, 0);
        sharingLink.setText(sharingSpan);
        sharingLink.setOnClickListener(new ContactSecurityActions(ui, 8));
        // Runs only after all three links have their visibility and text set.
        ui.updateLinkVisibility();

        TextView uncheckedView = ui.findViewById(nl.norlavo.wisp.R.id.number_unchecked);
        uncheckedView.setText(ui.getString(nl.norlavo.wisp.R.string.security_number_unchecked, name));

        int uncheckedVisibility;
        if (this.numberUnchecked) {
            uncheckedVisibility = android.view.View.VISIBLE;
        } else {
            uncheckedVisibility = android.view.View.GONE;
        }

        uncheckedView.setVisibility(uncheckedVisibility);

        // `(colour & 0xFFFFFF) | 0x80000000` keeps the RGB and sets alpha to 0x80. This step comes
        // after the visibility table, so the in-person button reappears even for active, unflagged
        // sessions.
        if (this.numberUnchecked) {
            int sealColor = ContextCompat.getColor(ui, nl.norlavo.wisp.R.color.seal);
            // Seal colour at half opacity
            ui.statusIcon.setColorFilter((sealColor & 16777215) | -2147483648);
            ui.inPersonButton.setVisibility(android.view.View.VISIBLE);
        }

        ui.findViewById(nl.norlavo.wisp.R.id.start_over).setVisibility(this.warnStartOver ? android.view.View.VISIBLE : android.view.View.GONE);

        LinearLayout otherNumbers = ui.findViewById(nl.norlavo.wisp.R.id.other_numbers);
        // Cleared first, so repeated runs do not stack duplicate rows.
        otherNumbers.removeAllViews();
        int mutedColor = ContextCompat.getColor(ui, nl.norlavo.wisp.R.color.muted);
        if (this.isOthers != null) {
            TextView otherView = new TextView(ui);
            otherView.setTextColor(mutedColor);
            otherView.setTextSize(14.0F);
            String otherText;
            // A valid policy words the line as a confirmed other number; otherwise it is phrased
            // as a hint.
            if (policy.isValid()) {
                otherText = ui.getString(nl.norlavo.wisp.R.string.security_is_other_number, this.isOthers);
            } else {
                otherText = ui.getString(nl.norlavo.wisp.R.string.message_hint_other_number, this.isOthers);
            }
            otherView.setText(otherText);
            otherNumbers.addView(otherView);
        }

        // The bold header appears only when at least one other number exists.
        if (!this.others.isEmpty()) {
            TextView header = new TextView(ui);
            header.setText(nl.norlavo.wisp.R.string.security_other_numbers);
            header.setTextSize(15.0F);
            header.setTypeface(header.getTypeface(), 1);
            otherNumbers.addView(header);
        }

        java.util.Iterator iter = this.others.iterator();

        while (iter.hasNext()) {
            Validity other = (Validity) iter.next();
            LinearLayout row = new LinearLayout(ui);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            TextView rowText = new TextView(ui);
            rowText.setTextSize(14.0F);
            int rowTextId;
            if (other.isValid()) {
                rowTextId = nl.norlavo.wisp.R.string.security_other_number_confirmed;
            } else {
                rowTextId = nl.norlavo.wisp.R.string.security_other_number_unconfirmed;
            }
            rowText.setText(ui.getString(rowTextId, other.number));
            // Zero width with weight 1 lets the text take the leftover width, which pushes the
            // forget button to the row's end.
            row.addView(rowText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
            MaterialButton forget = new MaterialButton(ui, null, nl.norlavo.wisp.R.attr.borderlessButtonStyle);
            forget.setText(nl.norlavo.wisp.R.string.security_other_number_forget);
            forget.setOnClickListener(new ClickDispatcher(ui, 4, other));
            row.addView(forget);
            otherNumbers.addView(row);
        }

        // Hidden when neither the `isOthers` line nor any other-number row was added.
        otherNumbers.setVisibility(otherNumbers.getChildCount() > 0 ? android.view.View.VISIBLE : android.view.View.GONE);
        LinearLayout disappearing = ui.findViewById(nl.norlavo.wisp.R.id.disappearing);
        disappearing.removeAllViews();
        // `start` is the timer in effect, where 0 means off. `end`, when non-null, is a pending
        // value.
        RangeInfo range = session.key;
        long start = range.start;
        // The section is hidden only for an inactive session with no timer set.
        if (!session.isDeleted() && start == 0L) {
            disappearing.setVisibility(android.view.View.GONE);
        } else {
            disappearing.setVisibility(android.view.View.VISIBLE);
            TextView title = new TextView(ui);
            title.setText(nl.norlavo.wisp.R.string.disappearing_title);
            title.setTextSize(15.0F);
            title.setTypeface(title.getTypeface(), 1);
            disappearing.addView(title);
            TextView detail = new TextView(ui);
            detail.setTextSize(14.0F);
            detail.setTextColor(ContextCompat.getColor(ui, nl.norlavo.wisp.R.color.muted));
            Long end = range.end;
            String detailText;
            // A pending value of 0 reads as waiting to turn off, and any other pending value as
            // waiting for that duration. With nothing pending, a start of 0 reads as off, and any
            // other start as on for that duration.
            if (end != null) {
                if (end.longValue() == 0L) {
                    detailText = ui.getString(nl.norlavo.wisp.R.string.disappearing_waiting_off, name);
                } else {
                    detailText = ui.getString(nl.norlavo.wisp.R.string.disappearing_waiting, name, DisappearUtil.formatDuration(end.longValue()));
                }
            } else if (start == 0L) {
                detailText = ui.getString(nl.norlavo.wisp.R.string.disappearing_now_off);
            } else {
                detailText = ui.getString(nl.norlavo.wisp.R.string.disappearing_now_on, DisappearUtil.formatDuration(start));
            }
            detail.setText(detailText);
            disappearing.addView(detail);
            // Controls appear only for an active session. The button reads turn-on only when
            // nothing is set or pending, and withdraw exists only while a pending value is
            // present.
            if (session.isDeleted()) {
                LinearLayout buttons = new LinearLayout(ui);
                MaterialButton change = new MaterialButton(ui, null, nl.norlavo.wisp.R.attr.borderlessButtonStyle);
                int changeText;
                if (start == 0L && end == null) {
                    changeText = nl.norlavo.wisp.R.string.disappearing_turn_on;
                } else {
                    changeText = nl.norlavo.wisp.R.string.disappearing_change;
                }
                change.setText(changeText);
                change.setOnClickListener(new MultiActionClickListener(ui, name, range, 0));
                buttons.addView(change);
                if (end != null) {
                    MaterialButton withdraw = new MaterialButton(ui, null, nl.norlavo.wisp.R.attr.borderlessButtonStyle);
                    withdraw.setText(nl.norlavo.wisp.R.string.disappearing_withdraw);
                    withdraw.setOnClickListener(new ContactSecurityActions(ui, 2));
                    buttons.addView(withdraw);
                }
                disappearing.addView(buttons);
            }
        }

        TextView progressView = ui.findViewById(nl.norlavo.wisp.R.id.setup_progress);
        progressView.setText(this.pref);

        int progressVisibility;
        // A null `pref` hides the view; the text set just above is then null.
        if (this.pref != null) {
            progressVisibility = android.view.View.VISIBLE;
        } else {
            progressVisibility = android.view.View.GONE;
        }
        progressView.setVisibility(progressVisibility);
    }
}
