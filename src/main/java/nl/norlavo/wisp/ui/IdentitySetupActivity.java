/*
 * Entry screen used when no identity exists. If one already exists it forwards to the identity
 * screen and closes. Otherwise it hides the back view, installs BackPressHandler 3, and wires the
 * create and restore buttons.
 */
package nl.norlavo.wisp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.button.MaterialButton;

import app.listeners.ClickDispatcher;
import app.math.BackupKeyStore;
import nl.norlavo.wisp.R;

public class IdentitySetupActivity extends BaseWispActivity {
    public static final int DEFAULT_FLAGS = 0;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The check runs before any layout is inflated, so forwarding costs no view work. The
        // return stops the rest of onCreate.
        if (BackupKeyStore.hasIdentity(this)) {
            startActivity(new Intent(this, IdentityActivity.class));
            finish();
            return;
        }
        setContentWithInsets(R.layout.activity_identity_setup);
        View back = findViewById(R.id.back);
        if (back != null) back.setVisibility(View.GONE);
        getOnBackPressedDispatcher().addCallback(this,
                new androidx.fragment.app.BackPressHandler(this, 2));
        MaterialButton createButton = findViewById(R.id.create);
        createButton.setOnClickListener(new ClickDispatcher(this, 8, createButton));
        findViewById(R.id.restore).setOnClickListener(new ActionClickListener(3, this));
    }
}
