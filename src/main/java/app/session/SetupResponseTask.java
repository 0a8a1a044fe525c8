/*
 * Answers a received setup request. When `verify` is set, it first checks that a blob stored since
 * `since` matches one of the request's codes. It then derives the session and response bytes,
 * saves the peer identity, and either stores the ratchet directly or packs it into a slot-9 blob
 * together with the response. Finally it clears and resets flags and returns the response bytes.
 */
package app.session;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.features.MessageStore;
import app.math.RatchetSession;
import app.math.HandshakeInit;
import app.math.HandshakeResult;
import app.math.WispHandshake;

public final class SetupResponseTask implements Task {
    public final SecureMessenger owner;
    public final boolean verify;
    public final String key;
    public final HandshakeInit request;
    public final long since;
    public final ArrayList ids;
    public final String number;
    public final boolean flag;
    public final boolean wide;
    public final long epoch;

    public SetupResponseTask(SecureMessenger secureMessenger, boolean z10, String str, HandshakeInit setupRequest, long j10, ArrayList arrayList, String str2, boolean z11, boolean z12, long j11) {
        this.owner = secureMessenger;
        this.verify = z10;
        this.key = str;
        this.request = setupRequest;
        this.since = j10;
        this.ids = arrayList;
        this.number = str2;
        this.flag = z11;
        this.wide = z12;
        this.epoch = j11;
    }

    @Override
    public final Object run() {
        try {
            SecureMessenger secureMessenger = this.owner;
            MessageStore store = secureMessenger.store;
            boolean z10 = this.verify;
            String str = this.key;
            HandshakeInit setupRequest = this.request;
            // A missing blob or a digest mismatch throws `CodedException(10)` before anything is
            // written.
            if (z10) {
                List list = setupRequest.codes;
                byte[] v10 = store.getBlobSince(0, this.since, str);
                if (v10 == null || !SecureMessenger.containsDigest(list, v10)) {
                    throw new CodedException(10);
                }
                store.resetFlag(str, 0);
            }
            HandshakeResult respond = WispHandshake.sessionFromHandshake(secureMessenger.getIdentity(), setupRequest, this.ids, secureMessenger.numberToKey(this.number), secureMessenger.random);
            RatchetSession ratchetSession = respond.session;
            byte[] bArr = respond.response;
            byte[] bArr2 = respond.identityKey;
            boolean needsIdentityUpdate = secureMessenger.needsIdentityUpdate(str, bArr2, z10);
            // The identity is saved as verified only when both `flag` and `verify` are set.
            if (this.flag && z10) {
                z10 = true;
            } else {
                z10 = false;
            }
            secureMessenger.saveSession(str, bArr2, z10);
            if (needsIdentityUpdate) {
                store.putBlob(str, 8, new byte[]{1});
            }
            if (this.wide) {
                store.deleteRatchet(str);
                byte[] serialize = ratchetSession.serialize();
                // Layout: 1 version byte, 8-byte epoch, 4-byte response length, the response, then
                // the serialized ratchet; 13 = 1 + 8 + 4. Example: a 32-byte response and a
                // 100-byte ratchet make 145 bytes.
                ByteBuffer put = ByteBuffer.allocate(serialize.length + 13 + bArr.length).put((byte) 1).putLong(this.epoch).putInt(bArr.length).put(bArr).put(serialize);
                // `put` has already copied the serialized ratchet, so the temporary array can be
                // zeroed.
                Arrays.fill(serialize, (byte) 0);
                store.putBlob(str, 9, put.array());
            } else {
                store.saveSession(str, ratchetSession);
            }
            store.clearFlag(str, 0);
            store.clearFlag(str, 1);
            store.resetFlag(str, 1);
            store.resetFlag(str, 2);
            return bArr;
        } catch (Throwable thrown) {
            // Lets checked exceptions from the handshake reach the caller unwrapped, even though
            // `run()` declares none.
            throw rethrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
