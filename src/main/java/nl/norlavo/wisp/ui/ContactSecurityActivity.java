/*
 * Shows the security status of one contact, named by the "address" extra, and wires buttons to
 * verify in person, mark verified, start over and reset. The safety number is reloaded on every
 * onStart, and an SmsFacade listener is registered only between onStart and onStop.
 * updateLinkVisibility shows the "use with care" header only when at least one option is visible.
 * It expands the box either from verifiedState or, when that is null, from whether sharing,
 * disguise or readable mode is active for the contact.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.button.MaterialButton;

import app.features.SmsFacade;
import app.messaging.MessageUtils;
import app.messaging.NotificationHelper;
import androidx.activity.result.ActivityResultLauncher;
import nl.norlavo.wisp.R;

public class ContactSecurityActivity extends BaseWispActivity {
    // The constant that helpers read to make sure the class is loaded.
    public static final int REQUEST_CODE = 0;

    public final ActivityResultLauncher permissionLauncher;

    /**
     * One instance is kept so that onStop removes exactly the listener onStart added. Variant 7 is
     * used instead for the load task.
     */
    public final SecurityRunnable securityListener = new SecurityRunnable(this, 8);
    public String contactAddress;
    public String ownSafetyNumber;
    public String safetyNumberText;
    public boolean isVerified;
    public boolean isInPerson;
    /**
     * When this is null, updateLinkVisibility falls back to whether any mode is active for the
     * contact.
     */
    public Boolean verifiedState;

    public TextView titleView;
    public TextView safetyNumberView;
    public TextView safetyCaptionView;
    public TextView statusTextView;
    public TextView statusBodyView;
    public ImageView statusIcon;
    public MaterialButton inPersonButton;
    public MaterialButton markVerifiedButton;
    public MaterialButton resetButton;
    public View safetyCard;

    public static Intent createIntent(Context context, String contactAddress) {
        return new Intent(context, ContactSecurityActivity.class)
                .putExtra("address", contactAddress);
    }

    public ContactSecurityActivity() {
        ActivityResultContracts.StartActivityForResult contractFactory = new ActivityResultContracts.StartActivityForResult();
        this.permissionLauncher = registerForResult(new MultiCallback(1, this), contractFactory);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.contactAddress = getIntent().getStringExtra("address");
        // Without an address there is no contact to show, so the activity closes before its layout
        // is set.
        if (this.contactAddress == null) {
            finish();
            return;
        }

        setContentWithInsets(R.layout.activity_contact_security);
        this.titleView = (TextView) findViewById(R.id.title);
        this.statusIcon = (ImageView) findViewById(R.id.status_icon);
        this.statusTextView = (TextView) findViewById(R.id.status_text);
        this.statusBodyView = (TextView) findViewById(R.id.status_body);
        this.safetyCard = findViewById(R.id.safety_card);
        this.safetyNumberView = (TextView) findViewById(R.id.safety_number);
        this.safetyCaptionView = (TextView) findViewById(R.id.safety_caption);
        this.inPersonButton = (MaterialButton) findViewById(R.id.in_person);
        this.markVerifiedButton = (MaterialButton) findViewById(R.id.mark_verified);
        this.resetButton = (MaterialButton) findViewById(R.id.reset);

        // Each button gets its own variant of ContactSecurityActions: 0, 3, 7 and 9.
        this.inPersonButton.setOnClickListener(new ContactSecurityActions(this, 0));
        this.markVerifiedButton.setOnClickListener(new ContactSecurityActions(this, 3));

        findViewById(R.id.start_over).setOnClickListener(new ContactSecurityActions(this, 7));
        this.resetButton.setOnClickListener(new ContactSecurityActions(this, 9));
    }

    @Override
    public final void onStart() {
        super.onStart();
        SmsFacade.addListener(this.securityListener);
        // Reloading on every start makes changes made on other screens visible when the user
        // returns.
        loadSafetyNumber();
    }

    @Override
    public final void onStop() {
        SmsFacade.removeListener(this.securityListener);
        super.onStop();
    }

    public final void loadSafetyNumber() {
        SecurityRunnable task = new SecurityRunnable(this, 7);
        this.executor.execute(task);
    }

    public final void updateLinkVisibility() {
        View linkBox = findViewById(R.id.use_with_care_links);
        TextView header = (TextView) findViewById(R.id.use_with_care);
        // The header appears only if at least one option is visible.
        boolean hasOptions = findViewById(R.id.sharing_link).getVisibility() == View.VISIBLE
                || findViewById(R.id.disguise_link).getVisibility() == View.VISIBLE
                || findViewById(R.id.readable_link).getVisibility() == View.VISIBLE
                || findViewById(R.id.readable_switch_box).getVisibility() == View.VISIBLE;
        boolean isActive = NotificationHelper.isSharing(this, this.contactAddress)
                || NotificationHelper.isDisguised(this, this.contactAddress)
                || MessageUtils.isReadable(this, this.contactAddress);

        // Example: options visible, verifiedState null and the contact disguised gives an expanded
        // box; with no visible options it is always collapsed.
        boolean expanded;
        if (hasOptions) {
            Boolean bool = this.verifiedState;
            if (bool != null) {
                expanded = bool.booleanValue();
            } else {
                expanded = isActive;
            }
        } else {
            expanded = false;
        }
        header.setVisibility(hasOptions ? View.VISIBLE : View.GONE);
        linkBox.setVisibility(expanded ? View.VISIBLE : View.GONE);
        int iconRes = expanded ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down;
        header.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, iconRes, 0);
        // The listener is rebuilt on each call with the current expanded value.
        header.setOnClickListener(new ActionClickListener5(this, expanded, 0));
    }
}
