package nl.norlavo.wisp.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import app.math.BackupCodec;
import nl.norlavo.wisp.crypto.BackupException;

import org.junit.Test;

/** The backup file format: what opens it, and the reason given when something does not. */
public class BackupCodecTest {

    static final byte[] KEY = "the identity's backup key, 32 b.".getBytes(StandardCharsets.US_ASCII);
    static final byte[] DATA = "chats, messages and settings".getBytes(StandardCharsets.UTF_8);

    static int reason(byte[] key, byte[] blob, byte[] extra) {
        try {
            BackupCodec.decrypt(key, blob, extra);
        } catch (BackupException e) {
            return e.code;
        }
        fail("opened");
        return 0;
    }

    @Test
    public void opensOnlyWithTheSameKeyAndUntouched() throws Exception {
        byte[] blob = BackupCodec.encrypt(KEY, DATA, null, null, new SecureRandom());
        assertArrayEquals(DATA, BackupCodec.decrypt(KEY, blob, null));
        byte[] wrong = KEY.clone();
        wrong[0] ^= 1;
        assertEquals(4, reason(wrong, blob, null));
        byte[] tampered = blob.clone();
        tampered[BackupCodec.magic.length + 5] ^= 1;
        assertEquals(4, reason(KEY, tampered, null));
        assertEquals(1, reason(KEY, Arrays.copyOf(blob, 40), null));
    }

    @Test
    public void foreignNewerAndKeyBoundFilesAreToldApart() throws Exception {
        assertEquals(1, reason(KEY, "PK\u0003\u0004 a zip file".getBytes(StandardCharsets.ISO_8859_1), null));
        byte[] blob = BackupCodec.encrypt(KEY, DATA, null, null, new SecureRandom());
        blob[BackupCodec.magic.length] = 2;
        assertEquals(2, reason(KEY, blob, null));

        byte[] challenge = new byte[32];
        byte[] response = "the YubiKey's HMAC-SHA1 answer!".getBytes(StandardCharsets.US_ASCII);
        byte[] bound = BackupCodec.encrypt(KEY, DATA, challenge, response, new SecureRandom());
        assertEquals(3, reason(KEY, bound, null));
        assertEquals(4, reason(KEY, bound, "another key's answer".getBytes(StandardCharsets.US_ASCII)));
        assertArrayEquals(DATA, BackupCodec.decrypt(KEY, bound, response));
    }
}
