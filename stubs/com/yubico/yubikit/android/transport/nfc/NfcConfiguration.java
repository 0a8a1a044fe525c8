// Stand-in for com.yubico.yubikit.android.transport.nfc.NfcConfiguration (yubikit android,
// served only as an AAR): how NFC discovery runs; the code uses the defaults, which are the only
// way the stand-in's discovery runs.
package com.yubico.yubikit.android.transport.nfc;

public class NfcConfiguration {
    public NfcConfiguration() {
    }
}
