/*
 * Completes an incoming handshake for one named contact. It loads that contact's stored record,
 * answers the handshake with the local identity, and checks any returned codes against stored
 * blobs. It then saves the identity, session and flag updates to the MessageStore. flags is an out
 * parameter: flags[0] tells the caller whether the result carried codes, and failures surface as
 * CodedException 4 or 10.
 */
package app.session;

import app.math.HandshakeResult;
import app.features.MessageStore;
import app.handshake.ActivityHost;
import app.math.WispHandshake;

import java.util.List;

public final class SyncTask implements Task {
   public final SecureMessenger session;
   public final String name;
   public final byte[] data;
   public final boolean[] flags;
   public final long window;
   public final boolean flagA;
   public final boolean flagB;

   public SyncTask(SecureMessenger session, String name, byte[] data, boolean[] flags, long window, boolean flagA, boolean flagB) {
      this.session = session;
      this.name = name;
      this.data = data;
      this.flags = flags;
      this.window = window;
      this.flagA = flagA;
      this.flagB = flagB;
   }

   @Override
   public final Object run() {
      try {
         SecureMessenger session = this.session;
         MessageStore store = session.store;
         String name = this.name;
         byte[] key = store.getRecord(name, 0);
         // Without a stored record no handshake is possible, so the task stops with code 4 before
         // writing anything.
         if (key == null) {
            throw new CodedException(4);
         }

         HandshakeResult result = WispHandshake.respondToHandshake(session.getIdentity(), ActivityHost.parse(key), this.data);
         byte[] identity = result.identityKey;
         List digests = (List)result.codes;
         boolean empty = digests.isEmpty();
         boolean[] flags = this.flags;
         flags[0] = !empty;
         if (!empty) {
            CallbackHandler handler = session.context.ninth;
            // Cutoff for both blob lookups; for example, now 1,000,000 and window 600,000 give
            // 400,000.
            long since = System.currentTimeMillis() - this.window;
            byte[] recent = store.getBlobSince(2, since, name);
            byte[] older = store.getBlobSince(0, since, name);
            // Passes only if at least one non-null blob is among the codes, so two null blobs also
            // throw code 10, before any store write.
            if ((recent == null || !SecureMessenger.containsDigest(digests, recent)) && (older == null || !SecureMessenger.containsDigest(digests, older))) {
               throw new CodedException(10);
            }

            store.resetFlag(name, 0);
            store.resetFlag(name, 2);
         } else {
            store.resetFlag(name, 2);
         }

         // Evaluated before saveSession, so it sees the state from before this identity is saved.
         boolean update = session.needsIdentityUpdate(name, identity, flags[0]);
         // flagA takes effect only when codes were present.
         session.saveSession(name, identity, this.flagA && flags[0]);
         if (update) {
            store.putBlob(name, 8, new byte[]{1});
         }

         if (this.flagB) {
            store.putBlob(name, 10, new byte[]{1});
         }

         store.saveSession(name, result.session);
         store.clearFlag(name, 0);
         store.clearFlag(name, 1);
         store.resetFlag(name, 1);
         return null;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows checked exceptions without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
