/*
 * Lock screen that on creation shows an authentication prompt with the lock subtitle and
 * ActionRunnable 6. It also wires the unlock button to ActionClickListener 4 and installs
 * BackPressHandler 3.
 */
package nl.norlavo.wisp.ui;

import android.os.Bundle;

import nl.norlavo.wisp.R;

public class LockActivity extends BaseWispActivity {
    public static final int DEFAULT_FLAGS = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithInsets(R.layout.activity_lock);
        findViewById(R.id.unlock).setOnClickListener(new ActionClickListener(4, this));
        getOnBackPressedDispatcher().addCallback(this,
                new androidx.fragment.app.BackPressHandler(this, 3));
        WispUtils.showAuthPrompt(this, getString(R.string.lock_subtitle), new ActionRunnable(6, this));
    }
}
