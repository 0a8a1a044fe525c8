// Stand-in for com.yubico.yubikit.yubiotp.Slot (yubikit yubiotp, not served here): the two
// programmable slots of a YubiKey's OTP application.
package com.yubico.yubikit.yubiotp;

public enum Slot {
    ONE((byte) 0x30),
    TWO((byte) 0x38);

    /** The OTP application's HMAC-SHA1 challenge command for this slot. */
    final byte hmacChallenge;

    Slot(byte hmacChallenge) {
        this.hmacChallenge = hmacChallenge;
    }

    /** Picks the value that belongs to this slot. */
    public <T> T map(T one, T two) {
        return this == ONE ? one : two;
    }
}
