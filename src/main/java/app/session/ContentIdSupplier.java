/*
 * Produces a message id for sender on demand, chosen by kind. Kind 0 asks the owner's IdGenerator
 * for an encrypted outgoing entry. Kind 4 inserts a placeholder SMS into the provider and returns
 * its row id. Every other kind asks for an encrypted incoming entry stamped with the current time.
 */
package app.session;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;


import app.features.SmsRepository;

import java.util.function.LongSupplier;

import nl.norlavo.wisp.R;

public final class ContentIdSupplier implements LongSupplier {
    public final int kind;
    public final SecureMessenger owner;
    public final String sender;

    public ContentIdSupplier(SecureMessenger owner, String sender, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.sender = sender;
    }

    @Override
    public final long getAsLong() {
        switch (this.kind) {
            case 0:
                return this.owner.context.secondary.addEncryptedOutgoing(this.sender);
            case 1: {
                IdGenerator threads = this.owner.context.secondary;
                // getClass() on ninth throws NullPointerException when that field is null, before
                // any entry is added; the same holds in each incoming branch.
                this.owner.context.ninth.getClass();
                return threads.addEncryptedIncoming(System.currentTimeMillis(), this.sender);
            }
            case 2: {
                IdGenerator threads = this.owner.context.secondary;
                this.owner.context.ninth.getClass();
                return threads.addEncryptedIncoming(System.currentTimeMillis(), this.sender);
            }
            case 3: {
                IdGenerator threads = this.owner.context.secondary;
                this.owner.context.ninth.getClass();
                return threads.addEncryptedIncoming(System.currentTimeMillis(), this.sender);
            }
            case 4: {
                Context context = this.owner.context.secondary.context;
                String string = context.getString(R.string.placeholder_encrypted);
                // The placeholder text comes from resources. If the insert returns no URI, -1 is
                // returned and nothing else is done.
                Uri insertOutgoing = SmsRepository.insertOutgoing(context, this.sender, string);
                if (insertOutgoing != null) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("type", 5);
                    try {
                        // The type column is then set to 5. A failing update is ignored, and the
                        // id is still taken from the inserted URI.
                        context.getContentResolver().update(insertOutgoing, contentValues, null, null);
                    } catch (Exception e) {
                    }
                    return ContentUris.parseId(insertOutgoing);
                }
                return -1;
            }
            default: {
                IdGenerator threads = this.owner.context.secondary;
                this.owner.context.ninth.getClass();
                return threads.addEncryptedIncoming(System.currentTimeMillis(), this.sender);
            }
        }
    }
}
