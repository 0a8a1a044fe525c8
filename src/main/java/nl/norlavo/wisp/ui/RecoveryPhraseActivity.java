/*
 * Displays the recovery phrase words in a grid, in a mode set by the confirm_after extra: true
 * selects the new-wallet title, body and button text, and false selects the viewing ones. The done
 * button starts disabled. UiTask2 is handed the grid, the button and the body and runs on
 * executor. The same mode flag is passed to the button's listener.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import nl.norlavo.wisp.R;
import app.session.UiTask2;

/**
 * Shows the recovery phrase in a grid. Screenshots and recents previews are blocked via
 * FLAG_SECURE.
 */
public class RecoveryPhraseActivity extends BaseWispActivity {

    public static final int NONE = 0;
    public static final int DEFAULT_FLAGS = 0;
    public static final int UNUSED_CODE = 0;
    public static final int phraseLength = 24;

    /**
     * Builds the launch intent with the same extra key that onCreate reads.
     */
    public static Intent newIntent(Context context, boolean confirm) {
        return new Intent(context, RecoveryPhraseActivity.class)
                .putExtra("confirm_after", confirm);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the layout is inflated, so the window is secure before any word is drawn.
        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_SECURE,
                android.view.WindowManager.LayoutParams.FLAG_SECURE);
        setContentWithInsets(R.layout.activity_recovery_phrase);

        boolean newWallet = getIntent().getBooleanExtra("confirm_after", false);
        TextView title = findViewById(R.id.title);
        TextView body = findViewById(R.id.body);
        MaterialButton done = findViewById(R.id.done);
        LinearLayout grid = findViewById(R.id.word_grid);

        title.setText(newWallet ? R.string.phrase_title_new : R.string.phrase_title_view);
        body.setText(newWallet ? R.string.phrase_body_new : R.string.phrase_body_view);
        done.setText(newWallet ? R.string.phrase_done_new : R.string.phrase_done_view);
        // Disabled here and handed to UiTask2 with the grid.
        done.setEnabled(false);
        // The listener receives newWallet, so tapping follows the same mode as the texts.
        done.setOnClickListener(new ActivityActionClickListener(this, newWallet, 1));
        executor.execute(
                new UiTask2(
                        this, grid, done, body, 11));
    }
}
