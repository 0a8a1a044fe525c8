/*
 * Shows the stored identity and the state of its recovery phrase. Each time the screen starts it
 * first checks for an identity and hands over to the setup screen when none exists. Otherwise it
 * fills the warning card, the phrase status line and the creation date from the "identity"
 * preferences, then queues IdentityAction 2 on the inherited executor. onCreate must run before
 * onStart and updatePhraseViews because it binds every view they touch, and it wires five buttons
 * to one listener class told apart by the indexes 0 to 4.
 */
package nl.norlavo.wisp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.text.DateFormat;
import java.util.Date;

import nl.norlavo.wisp.R;
import app.math.BackupKeyStore;

// Shows the identity's fingerprint, when it was created and the state of the
// recovery phrase, with entry points for backing up and restoring.
public class IdentityActivity extends BaseWispActivity {
    public static final int DEFAULT_FLAGS = 0;

    public TextView fingerprintView, createdView, phraseStatusView;
    public View warningCard;
    public MaterialButton showPhraseButton, cancelPhraseButton;

    /**
     * Redraws only the phrase widgets. It is public, so it can be called again to refresh them
     * without going through onStart.
     */
    public final void updatePhraseViews() {
        TimedId phrase = WispUtils.getPhraseState(this);
        // The stage comes from the phrase state and the time since boot. Of its values, only 2 and
        // 3 change what is drawn here.
        int stage = PhoneGameHelper.ageBucket(phrase, SystemClock.elapsedRealtime());
        // The status line and the cancel button need both a phrase state and the confirmed flag.
        // If either is missing they are hidden and no text is built.
        boolean active = phrase != null
                && getSharedPreferences("identity", MODE_PRIVATE).getBoolean("phrase_confirmed", false);
        phraseStatusView.setVisibility(active ? View.VISIBLE : View.GONE);
        cancelPhraseButton.setVisibility(active ? View.VISIBLE : View.GONE);
        if (active) {
            // Ready: 48 hours after the phrase time, waiting: 24 hours after it.
            phraseStatusView.setText(stage == 3
                    ? getString(R.string.identity_phrase_ready, DateUtils.formatDateTime(this,
                            System.currentTimeMillis() + Math.max(0L,
                                    172800000L - (SystemClock.elapsedRealtime() - phrase.time)),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY))
                    : getString(R.string.identity_phrase_waiting, DateUtils.formatDateTime(this,
                            System.currentTimeMillis() + Math.max(0L,
                                    86400000L - (SystemClock.elapsedRealtime() - phrase.time)),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY)));
        }
        // The show button is dimmed to half opacity only while the phrase is active at stage 2. In
        // every other case it is restored to full opacity.
        showPhraseButton.setAlpha(active && stage == 2 ? 0.5f : 1f);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the findViewById calls below, or they would return null.
        setContentWithInsets(R.layout.activity_identity);
        fingerprintView = findViewById(R.id.fingerprint);
        createdView = findViewById(R.id.created);
        warningCard = findViewById(R.id.warning_card);
        showPhraseButton = findViewById(R.id.show_phrase);
        phraseStatusView = findViewById(R.id.phrase_status);
        cancelPhraseButton = findViewById(R.id.cancel_phrase);
        showPhraseButton.setOnClickListener(new IdentityClickListener(this, 0));
        findViewById(R.id.back_up_now).setOnClickListener(new IdentityClickListener(this, 1));
        cancelPhraseButton.setOnClickListener(new IdentityClickListener(this, 2));
        findViewById(R.id.backups).setOnClickListener(new IdentityClickListener(this, 3));
        findViewById(R.id.restore_other).setOnClickListener(new IdentityClickListener(this, 4));
    }

    @Override
    public final void onStart() {
        super.onStart();
        // This check is in onStart rather than onCreate, so an identity that was removed while the
        // screen sat in the background is caught when it returns. finish() keeps this screen out
        // of the back stack.
        if (!BackupKeyStore.hasIdentity(this)) {
            startActivity(new Intent(this, IdentitySetupActivity.class));
            finish();
            return;
        }
        // The warning card stays visible until the phrase is marked confirmed.
        warningCard.setVisibility(getSharedPreferences("identity", MODE_PRIVATE)
                .getBoolean("phrase_confirmed", false)
                ? View.GONE : View.VISIBLE);
        updatePhraseViews();
        long created = getSharedPreferences("identity", MODE_PRIVATE)
                .getLong("created_at", 0);
        // A created_at of 0 means no date is stored, so the line is hidden. Its text is still
        // formatted, but it is not seen.
        createdView.setVisibility(created > 0 ? View.VISIBLE : View.GONE);
        createdView.setText(getString(R.string.identity_created,
                DateFormat.getDateInstance(DateFormat.LONG)
                        .format(new Date(created))));
        // This is queued last, after every view has been filled from the preferences.
        executor.execute(new IdentityAction(this, 2));
    }
}
