// Stand-in for com.yubico.yubikit.android.ui.OtpActivity (yubikit android, served only as an
// AAR): the activity that returns the one-time password of a tapped key as the extra "otp". The
// stand-in key's slots hold HMAC-SHA1 secrets only, so it has no password to give: the activity
// finishes at once with RESULT_CANCELED.
package com.yubico.yubikit.android.ui;

import android.app.Activity;
import android.os.Bundle;

public class OtpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
