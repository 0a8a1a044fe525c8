// Stand-in for androidx.activity.result.ActivityResultRegistry (androidx.activity, served only as
// an AAR): gives each registered contract a request code; the owner starts the request in onLaunch
// and hands the answer back through dispatchResult, which parses it with the contract and calls
// the callback.
package androidx.activity.result;

import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import java.util.HashMap;
import java.util.Map;

public abstract class ActivityResultRegistry {
    private static final int FIRST_REQUEST_CODE = 0x1000;
    private final Map<String, Integer> codes = new HashMap<>();
    private final Map<Integer, Registration<?, ?>> registrations = new HashMap<>();
    private int nextCode = FIRST_REQUEST_CODE;

    private static final class Registration<I, O> {
        final ActivityResultContract<I, O> contract;
        final ActivityResultCallback<O> callback;

        Registration(ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
            this.contract = contract;
            this.callback = callback;
        }

        void deliver(int resultCode, Intent data) {
            callback.onActivityResult(contract.parseResult(resultCode, data));
        }
    }

    public abstract <I, O> void onLaunch(int requestCode, ActivityResultContract<I, O> contract, I input);

    public final <I, O> ActivityResultLauncher<I> register(String key,
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        Integer known = codes.get(key);
        int requestCode = known != null ? known : nextCode++;
        codes.put(key, requestCode);
        registrations.put(requestCode, new Registration<>(contract, callback));
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                onLaunch(requestCode, contract, input);
            }
        };
    }

    /** Delivers a result to the callback registered for the request code; false if there is none. */
    public final boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        Registration<?, ?> registration = registrations.get(requestCode);
        if (registration == null) return false;
        registration.deliver(resultCode, data);
        return true;
    }

    /** Delivers a result that the contract knew without starting anything. */
    @SuppressWarnings("unchecked")
    public final <O> boolean dispatchResult(int requestCode, O result) {
        Registration<?, O> registration = (Registration<?, O>) registrations.get(requestCode);
        if (registration == null) return false;
        registration.callback.onActivityResult(result);
        return true;
    }
}
