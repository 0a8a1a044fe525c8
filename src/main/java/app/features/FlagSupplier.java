package app.features;

import android.app.Activity;
import android.content.Context;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import nl.norlavo.wisp.ui.MusicActivity;

public final class FlagSupplier implements BooleanSupplier {

    public final int kind;
    public final android.content.Context context;
    public final java.io.Serializable value;

    public FlagSupplier(Context c, Serializable v, int kind) {
        this.kind = kind;
        this.context = c;
        this.value = v;
        }

    /**
     * Kind 0 checks the local version. Other kinds need a MusicActivity context and an
     * AtomicBoolean value, and return true once the flag is set or the activity is destroyed.
     */
    @Override public final boolean getAsBoolean() {
        int k = kind;

        Object v = value;
        Context c = context;

        switch (k) {
            case 0:
                return GameHelper.isLocalVersionOlder(c, (String) v);
            default:
                Activity activity = (MusicActivity) c;
                AtomicBoolean flag = (AtomicBoolean) v;

                return flag.get() || activity.isDestroyed();
            }
        }
}
