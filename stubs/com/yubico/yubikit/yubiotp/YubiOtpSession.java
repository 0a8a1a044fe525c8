// Stand-in for com.yubico.yubikit.yubiotp.YubiOtpSession (yubikit yubiotp, not served here): a
// session with a YubiKey's OTP application over a smart card connection, spoken through the
// served yubikit core's SmartCardProtocol: it selects the application and asks a slot for the
// HMAC-SHA1 response to a challenge.
package com.yubico.yubikit.yubiotp;

import com.yubico.yubikit.core.Version;
import com.yubico.yubikit.core.application.ApplicationNotAvailableException;
import com.yubico.yubikit.core.application.ApplicationSession;
import com.yubico.yubikit.core.application.CommandException;
import com.yubico.yubikit.core.application.CommandState;
import com.yubico.yubikit.core.smartcard.Apdu;
import com.yubico.yubikit.core.smartcard.AppId;
import com.yubico.yubikit.core.smartcard.SmartCardConnection;
import com.yubico.yubikit.core.smartcard.SmartCardProtocol;

import java.io.IOException;
import java.util.Arrays;

public class YubiOtpSession extends ApplicationSession<YubiOtpSession> {
    private static final byte INS_CONFIG = 0x01;
    private static final int HMAC_CHALLENGE_MAX = 64;
    private static final int HMAC_RESPONSE_LENGTH = 20;

    private final SmartCardProtocol protocol;
    private final Version version;

    public YubiOtpSession(SmartCardConnection connection)
            throws IOException, ApplicationNotAvailableException {
        protocol = new SmartCardProtocol(connection);
        byte[] status = protocol.select(AppId.OTP);
        if (status.length < 3) {
            throw new IOException("Short OTP application status");
        }
        version = new Version(status[0], status[1], status[2]);
    }

    @Override
    public Version getVersion() {
        return version;
    }

    /** The slot's HMAC-SHA1 of the challenge (at most 64 bytes), as the key computes it. */
    public byte[] calculateHmacSha1(Slot slot, byte[] challenge, CommandState state)
            throws IOException, CommandException {
        if (challenge.length > HMAC_CHALLENGE_MAX) {
            throw new IllegalArgumentException("Challenge must be at most 64 bytes");
        }
        byte[] response = protocol.sendAndReceive(
                new Apdu(0, INS_CONFIG, slot.hmacChallenge, 0, challenge));
        if (response.length < HMAC_RESPONSE_LENGTH) {
            throw new IOException("Short HMAC-SHA1 response");
        }
        return Arrays.copyOf(response, HMAC_RESPONSE_LENGTH);
    }

    @Override
    public void close() throws IOException {
        protocol.close();
    }
}
