package nl.norlavo.wisp.host;

import android.provider.ContactsContract;

import com.android.providers.blockednumber.BlockedNumberProvider;
import com.android.providers.contacts.ContactsProvider2;
import com.android.providers.keystore.AndroidKeyStoreProvider;
import com.android.providers.telephony.SmsProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.security.Security;

/**
 * Installs the stand-ins of the phone's SMS, contacts and blocked-numbers stores (stubs/com/android/providers) in
 * Robolectric, under the authorities the OS gives them, as the OS would have them installed, and
 * the stand-in of the device keystore.
 * Called by the launcher and by tests, once per test, before the app reads SMS or contacts.
 */
public final class OsStores {
    private OsStores() {
    }

    public static void register() {
        SmsProvider sms = Robolectric.setupContentProvider(SmsProvider.class,
                SmsProvider.AUTHORITY_SMS);
        ShadowContentResolver.registerProviderInternal(SmsProvider.AUTHORITY_MMS_SMS, sms);
        Robolectric.setupContentProvider(ContactsProvider2.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(BlockedNumberProvider.class, BlockedNumberProvider.AUTHORITY);
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }
}
