package app.features;

import android.content.Context;
import android.database.Cursor;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.Callable;

public final class DraftLoader implements Callable {
	public final Context context;

	public DraftLoader(Context context) {
	  this.context = context;
	}

        /**
         * Returns a map from address to decrypted draft text. Locking the store serializes this
         * read with other code that synchronizes on the same instance.
         */
        @Override public final Object call() {
          Context ctx = context;
          MessageStore store = MessageStore.getInstance(ctx);

          HashMap map;
          synchronized (store) {
            map = new HashMap<>();
            try (Cursor cursor = store.dbHelper.getWritableDatabase()
                    .query("drafts", new String[]{"address", "text"}, null, null, null, null, null)) {
              while (cursor.moveToNext()) {
                String address = cursor.getString(0);
                try {
                  // The "draft:" + address associated data ties each blob to its row, so a blob
                  // stored under another address fails authentication.
                  map.put(address,
                          new String(LocalCrypto.decrypt(store.context, "draft:" + address, cursor.getBlob(1)),
                          StandardCharsets.UTF_8));
                } catch (Exception e) {
                  // drafts that cannot be decrypted are skipped
                }
              }
            }
          }
          return map;
        }
}
