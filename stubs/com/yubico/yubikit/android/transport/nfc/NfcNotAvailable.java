// Stand-in for com.yubico.yubikit.android.transport.nfc.NfcNotAvailable (yubikit android, served
// only as an AAR): NFC discovery could not start, because the phone has no NFC or it is off.
package com.yubico.yubikit.android.transport.nfc;

public class NfcNotAvailable extends Exception {
    private final boolean disabled;

    public NfcNotAvailable(String message, boolean disabled) {
        super(message);
        this.disabled = disabled;
    }

    /** True when the phone has NFC but it is switched off. */
    public boolean isDisabled() {
        return disabled;
    }
}
