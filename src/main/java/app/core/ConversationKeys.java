package app.core;

import android.content.Context;

import nl.norlavo.wisp.secure.PhoneNumbers;

/** The key that every spelling of one number shares in the app's stores and preferences. */
public abstract class ConversationKeys {

    public static String keyFor(Context context, String address) {
        return PhoneNumbers.normalize(context, address);
    }
}
