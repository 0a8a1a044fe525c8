package nl.norlavo.wisp.crypto;

import android.content.Context;

/**
 * Supplies the word list used for word encodings.
 */
public final class Bip39Words {

    private Bip39Words() {
    }

    /**
     * The context is unused; this always returns the English list.
     */
    public static Bip39 get(Context context) {
        return app.core.WispUtils.getBip39Instance();
    }
}
