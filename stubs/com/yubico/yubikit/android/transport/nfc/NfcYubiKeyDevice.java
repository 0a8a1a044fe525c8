// Stand-in for com.yubico.yubikit.android.transport.nfc.NfcYubiKeyDevice (yubikit android, served
// only as an AAR): a YubiKey tapped against the phone. Its smart card connection answers the OTP
// application's APDUs as a key programmed by the host (YubiKitManager.setKey) would: SELECT of the
// OTP application, and the HMAC-SHA1 challenge-response of slot 1 or 2. Once the key leaves the
// field, opening or using a connection fails with "Tag was lost".
package com.yubico.yubikit.android.transport.nfc;

import com.yubico.yubikit.core.Transport;
import com.yubico.yubikit.core.YubiKeyConnection;
import com.yubico.yubikit.core.YubiKeyDevice;
import com.yubico.yubikit.core.smartcard.AppId;
import com.yubico.yubikit.core.smartcard.SW;
import com.yubico.yubikit.core.smartcard.SmartCardConnection;
import com.yubico.yubikit.core.util.Callback;
import com.yubico.yubikit.core.util.Result;
import com.yubico.yubikit.yubiotp.Slot;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for a tapped key by answering APDUs itself: SELECT of the OTP application and the slot
 * 1 or 2 HMAC-SHA1 challenge are computed in Java from the given slot secrets, and any other
 * instruction gets an error status word. The library's device instead passes each APDU to the tag
 * over IsoDep and returns the key's own reply.
 */
public class NfcYubiKeyDevice implements YubiKeyDevice {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "yubikey-nfc");
        thread.setDaemon(true);
        return thread;
    });
    /** Firmware version, program sequence and touch level, as the OTP application reports. */
    private static final byte[] OTP_STATUS = {5, 4, 3, 1, 0, 0};

    private final Map<Slot, byte[]> secrets;
    private final BooleanSupplier inField;

    /** A key whose slots hold these HMAC-SHA1 secrets, in the field while inField says so. */
    public NfcYubiKeyDevice(Map<Slot, byte[]> secrets, BooleanSupplier inField) {
        this.secrets = secrets;
        this.inField = inField;
    }

    @Override
    public Transport getTransport() {
        return Transport.NFC;
    }

    @Override
    public boolean supportsConnection(Class<? extends YubiKeyConnection> connectionType) {
        return connectionType.isAssignableFrom(KeyConnection.class);
    }

    @Override
    public <T extends YubiKeyConnection> void requestConnection(Class<T> connectionType,
            Callback<Result<T, IOException>> callback) {
        EXECUTOR.execute(() -> {
            try (T connection = openConnection(connectionType)) {
                callback.invoke(Result.success(connection));
            } catch (IOException e) {
                callback.invoke(Result.failure(e));
            }
        });
    }

    @Override
    public <T extends YubiKeyConnection> T openConnection(Class<T> connectionType)
            throws IOException {
        if (!supportsConnection(connectionType)) {
            throw new IllegalStateException("The connection type is not supported by this session");
        }
        if (!inField.getAsBoolean()) {
            throw new IOException("Tag was lost");
        }
        return connectionType.cast(new KeyConnection());
    }

    private final class KeyConnection implements SmartCardConnection {
        private boolean otpSelected;
        private boolean closed;

        @Override
        public byte[] sendAndReceive(byte[] apdu) throws IOException {
            if (closed) {
                throw new IOException("Connection is closed");
            }
            if (!inField.getAsBoolean()) {
                throw new IOException("Tag was lost");
            }
            if (apdu.length < 4) {
                return status(SW.WRONG_LENGTH);
            }
            byte ins = apdu[1];
            byte p1 = apdu[2];
            byte[] data = apdu.length > 5
                    ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF)))
                    : new byte[0];
            if (ins == (byte) 0xA4 && p1 == 0x04) {
                otpSelected = Arrays.equals(data, AppId.OTP);
                return otpSelected ? withStatus(OTP_STATUS, SW.OK) : status(SW.FILE_NOT_FOUND);
            }
            if (!otpSelected || ins != 0x01) {
                return status(SW.INVALID_INSTRUCTION);
            }
            Slot slot = p1 == 0x30 ? Slot.ONE : p1 == 0x38 ? Slot.TWO : null;
            if (slot == null) {
                return status(SW.INCORRECT_PARAMETERS);
            }
            byte[] secret = secrets.get(slot);
            if (secret == null) {
                // The slot is not programmed for challenge-response.
                return status(SW.CONDITIONS_NOT_SATISFIED);
            }
            try {
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(secret, "HmacSHA1"));
                return withStatus(mac.doFinal(data), SW.OK);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        private byte[] status(short sw) {
            return withStatus(new byte[0], sw);
        }

        private byte[] withStatus(byte[] data, short sw) {
            byte[] response = Arrays.copyOf(data, data.length + 2);
            response[data.length] = (byte) (sw >> 8);
            response[data.length + 1] = (byte) sw;
            return response;
        }

        @Override
        public Transport getTransport() {
            return Transport.NFC;
        }

        /**
         * This stub always returns false, while the library's connection reports what the tag's
         * IsoDep supports.
         */
        @Override
        public boolean isExtendedLengthApduSupported() {
            return false;
        }

        @Override
        public byte[] getAtr() {
            return new byte[0];
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
