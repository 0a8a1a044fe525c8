/*
 * Builds the engine's Platform from Android services: SMS provider rows through SmsRepository,
 * sending and SIM choice through SmsSender and Sims, user-visible events through Notifications,
 * keys through IdentityStore, number handling through PhoneNumbers, wake-ups through AlarmManager
 * and logging through android.util.Log. Each adapter captures the application context and forwards
 * each call. Policy answers are read from SecureMessaging on every call, so a changed setting
 * takes effect without building a new Platform. Several adapters catch exceptions and return a
 * fallback (-1, false or 0) so that a provider or telephony failure does not propagate into the
 * engine.
 */
package nl.norlavo.wisp.secure;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Telephony;
import android.util.Log;

import java.util.Collections;
import java.util.List;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.crypto.IdentityKeys;
import nl.norlavo.wisp.crypto.IdentityStore;
import nl.norlavo.wisp.data.SmsRepository;
import nl.norlavo.wisp.engine.Platform;
import nl.norlavo.wisp.engine.WispEngine;
import nl.norlavo.wisp.sms.Sims;
import nl.norlavo.wisp.sms.SmsSender;
import nl.norlavo.wisp.sms.SmsSentReceiver;
import nl.norlavo.wisp.util.ContactNames;
import nl.norlavo.wisp.util.Notifications;
import nl.norlavo.wisp.util.Updates;

/** Binds the platform-free WispEngine to the Android operating system services. */
final class AndroidPlatform {

    /**
     * Log tag shared by every level in the Log adapter.
     */
    private static final String TAG = "WispEngine";

    private AndroidPlatform() {}

    /**
     * The application context is captured instead of the given one, so adapters that outlive a
     * short-lived caller such as an Activity do not hold on to it; the clock is wall-clock
     * milliseconds.
     */
    static Platform create(Context context) {
        Context app = context.getApplicationContext();
        return new Platform(
                SecureStore.get(app), messages(app), radio(app), events(app), identity(app),
                numbers(app), scheduler(app), log(), () -> System.currentTimeMillis(),
                new Platform.Policy() {
                    @Override public boolean askBeforeAutomaticTexts() {
                        return SecureMessaging.askBeforeAutomaticTexts(app);
                    }

                    @Override public String allowedNumbers() {
                        return SecureMessaging.allowedNumbersPattern(app);
                    }

                    @Override public boolean blockShortCodes() {
                        return SecureMessaging.blockShortCodes(app);
                    }

                    @Override public boolean allowSmsExchange() {
                        return SecureMessaging.allowSmsExchange(app);
                    }

                    @Override public boolean compressTexts() {
                        return SecureMessaging.compressTexts(app);
                    }
                });
    }

    /**
     * Turns an inserted row's Uri into its provider id; a null Uri (insert failed) becomes -1,
     * which the MessageLog methods and sendFrames treat as "no row".
     */
    private static long id(android.net.Uri uri) {
        return uri == null ? -1 : ContentUris.parseId(uri);
    }

    /**
     * Rows are written with a placeholder string resource as their body, not with the engine's
     * message text.
     */
    private static Platform.MessageLog messages(Context app) {
        return new Platform.MessageLog() {
            @Override public long addEncryptedOutgoing(String mine) {
                return id(SmsRepository.insertOutgoing(app, mine,
                        app.getString(R.string.placeholder_encrypted)));
            }

            @Override public long addEncryptedIncoming(String display, long date) {
                return id(SmsRepository.insertIncoming(app, display,
                        app.getString(R.string.placeholder_encrypted), date));
            }

            // Unlike the other insert methods, the new row's id is not returned, so the engine
            // cannot update or delete it later.
            @Override public void addUnreadableIncoming(String address, long date) {
                SmsRepository.insertIncoming(app, address,
                        app.getString(R.string.encrypted_unreadable), date);
            }

            // A negative id means the insert never produced a row, so there is nothing to mark as
            // sent and complete; a failed update leaves the row as it was.
            @Override public void deliveredLocally(long id) {
                if (id < 0) {
                    return;
                }
                ContentValues values = new ContentValues();
                values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT);
                values.put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_COMPLETE);
                try {
                    app.getContentResolver().update(ContentUris.withAppendedId(
                            Telephony.Sms.CONTENT_URI, id), values, null, null);
                } catch (Exception sentinel) {
                    // Best effort.
                }
            }

            // Insert and type change are two separate provider calls: if the update throws, the
            // row keeps whatever type insertOutgoing gave it, yet its id is still returned.
            @Override public long addFailedEncryptedOutgoing(String text) {
                android.net.Uri uri = SmsRepository.insertOutgoing(app, text,
                        app.getString(R.string.placeholder_encrypted));
                if (uri == null) {
                    return -1;
                }
                ContentValues values = new ContentValues();
                values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_FAILED);
                try {
                    app.getContentResolver().update(uri, values, null, null);
                } catch (Exception sentinel) {
                    // Best effort.
                }
                return id(uri);
            }

            // A negative thread id means no conversation exists for the address, which yields an
            // empty list instead of a query.
            @Override public List<Platform.Entry> chat(String address) {
                long thread = SmsRepository.threadIdFor(app, address);
                return thread < 0 ? Collections.<Platform.Entry>emptyList()
                        : SmsRepository.entries(app, thread);
            }

            @Override public void delete(long id) {
                SmsRepository.delete(app, id);
            }

            // A row with no known date reports 0.
            @Override public long dateOf(long id) {
                Long date = SmsRepository.dateOf(app, id);
                return date == null ? 0 : date;
            }
        };
    }

    private static Platform.Radio radio(Context app) {
        return new Platform.Radio() {
            @Override
            public void sendPlain(String address, String body) {
                SmsSender.sendPlain(app, address, body);
            }

            @Override
            public void sendFrames(
                    String address, List<String> frames, long messageId, int sim, boolean encrypted) {
                // With no row (messageId below 0) SmsSender is given a null Uri, so the send has
                // no message row to refer to.
                android.net.Uri row = messageId >= 0
                        ? ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageId) : null;
                SmsSender.sendFrames(app, address, frames, row, sim, encrypted);
            }

            // Any exception while checking roaming is treated as not roaming.
            @Override public boolean roaming(String address) {
                try {
                    return Sims.roaming(app, address);
                } catch (Exception sentinel) {
                    return false;
                }
            }

            // -1 stands for "no SIM resolved", both on failure and as useSim's skip value below.
            @Override public int sim(String address) {
                try {
                    return Sims.resolved(app, address);
                } catch (Exception sentinel) {
                    return -1;
                }
            }

            @Override public void useSim(String address, int sim) {
                // Skipping -1 lets the result of sim() be passed straight back without recording
                // an unresolved choice.
                if (sim != -1) {
                    Sims.use(app, address, sim);
                }
            }
        };
    }

    private static Platform.Events events(Context app) {
        return new Platform.Events() {
            // SecureGames sees the text before listeners are told of the change and before the
            // notification is shown.
            @Override public void messageReceived(String address, String text) {
                SecureGames.onText(app, address, text, false);
                SecureMessaging.fireChanged();
                Notifications.showIncoming(app, SmsRepository.threadIdFor(app, address),
                        address, text, true);
            }

            @Override public void encryptionRequested(String address) {
                SecureMessaging.fireChanged();
                Notifications.showEvent(app, address,
                        app.getString(R.string.notify_request_title),
                        app.getString(R.string.notify_request_body));
            }

            @Override public void encryptionOn(String address) {
                SecureMessaging.fireChanged();
                Notifications.showEvent(app, address,
                        app.getString(R.string.notify_encrypted_title),
                        app.getString(R.string.notify_encrypted_body));
            }

            @Override public void contactVerified(String address) {
                SecureMessaging.fireChanged();
                Notifications.showEvent(app, address,
                        app.getString(R.string.notify_verified_title),
                        app.getString(R.string.notify_verified_body));
            }

            @Override public void sendFailed(String address, int parts) {
                SecureMessaging.fireChanged();
                Notifications.showEvent(app, address,
                        app.getString(R.string.notify_send_failed_title),
                        app.getString(R.string.notify_send_failed_body, parts));
            }

            @Override public void otherVersion(String address) {
                SecureMessaging.fireChanged();
                String name = ContactNames.displayName(app, address);
                Notifications.showEventText(app, address,
                        app.getString(R.string.notify_other_version_title, name),
                        app.getString(R.string.notify_other_version_body, name));
            }

            // Listeners are always told of the change, but a notification appears only when the
            // in-person flow has started for this address and the sender is known: an existing
            // relation, a saved contact, or at least one outgoing message in its thread; e.g. a
            // stranger with no thread and no contact gets no notification.
            @Override public void inPersonCodeReceived(String address) {
                SecureMessaging.fireChanged();
                WispEngine engine = SecureMessaging.engine(app);
                if (!engine.status(address).inPersonStarted) {
                    return;
                }
                boolean known = engine.hasRelationWith(address)
                        || ContactNames.inContacts(app, address)
                        || SmsRepository.hasOutgoing(app,
                                SmsRepository.threadIdFor(app, address));
                if (!known) {
                    return;
                }
                Notifications.showEvent(app, address,
                        app.getString(R.string.notify_in_person_title),
                        app.getString(R.string.notify_in_person_body));
            }

            // When Updates.noteNewer returns false, nothing happens at all, not even a change
            // broadcast.
            @Override public void newerWisp(String address, int version) {
                if (!Updates.noteNewer(app, version)) {
                    return;
                }
                SecureMessaging.fireChanged();
                Notifications.showEventText(app, address,
                        app.getString(R.string.notify_newer_title),
                        app.getString(R.string.notify_newer_body,
                                ContactNames.displayName(app, address), version));
            }

            @Override public void messagesChanged() {
                SecureMessaging.fireChanged();
            }

            @Override public void automaticTextsWaiting(String address, int count) {
                SecureMessaging.fireChanged();
                // count is passed twice: once to pick the plural form and once as the first format
                // argument, followed by the contact's display name.
                String title = app.getResources().getQuantityString(
                        R.plurals.notify_automatic_title, count, count,
                        ContactNames.displayName(app, address));
                // The body text depends on the current askBeforeAutomaticTexts setting, read again
                // at notification time.
                String body = app.getString(
                        SecureMessaging.askBeforeAutomaticTexts(app)
                                ? R.string.notify_automatic_body
                                : R.string.notify_automatic_body_roaming);
                Notifications.showEventText(app, address, title, body);
            }
        };
    }

    private static Platform.Identity identity(Context app) {
        return new Platform.Identity() {
            @Override public boolean exists() {
                return IdentityStore.hasIdentity(app);
            }

            @Override public IdentityKeys load() throws Exception {
                return IdentityStore.get(app);
            }
        };
    }

    private static Platform.Numbers numbers(Context app) {
        return new Platform.Numbers() {
            @Override public String normalize(String number) {
                return PhoneNumbers.normalize(app, number);
            }

            @Override public boolean same(String left, String right) {
                return PhoneNumbers.same(app, left, right);
            }
        };
    }

    /**
     * Maintenance and timers use different request codes (929 and 930) with the same Intent, so
     * they are two distinct PendingIntents; scheduling one again replaces only its own earlier
     * alarm.
     */
    private static Platform.Scheduler scheduler(Context app) {
        return new Platform.Scheduler() {
            @Override public void scheduleMaintenance(long delayMillis) {
                alarm(app, 929, delayMillis);
            }

            @Override public void scheduleTimers(long delayMillis) {
                alarm(app, 930, delayMillis);
            }
        };
    }

    /**
     * Without an AlarmManager the request is dropped silently. The alarm fires on
     * ELAPSED_REALTIME_WAKEUP, time since boot, so wall-clock changes do not shift it and it wakes
     * the device; e.g. a delay of 60000 sets the trigger to elapsedRealtime() + 60000.
     * setAndAllowWhileIdle lets it fire during Doze, though not at an exact time.
     */
    private static void alarm(Context app, int request, long delayMillis) {
        AlarmManager manager = app.getSystemService(AlarmManager.class);
        if (manager == null) {
            return;
        }
        // Both request codes broadcast the same maintenance action to SmsSentReceiver;
        // FLAG_UPDATE_CURRENT keeps an existing PendingIntent and refreshes its extras, and
        // FLAG_IMMUTABLE stops other apps from changing the Intent.
        PendingIntent due = PendingIntent.getBroadcast(app, request,
                new Intent("nl.norlavo.wisp.MAINTENANCE").setClass(app,
                        SmsSentReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        manager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMillis, due);
    }

    /**
     * Every level writes under the one TAG; info carries no Throwable.
     */
    private static Platform.Log log() {
        return new Platform.Log() {
            @Override
            public void info(String text) {
                Log.i(TAG, text);
            }

            @Override
            public void warn(String text, Throwable throwable) {
                Log.w(TAG, text, throwable);
            }

            @Override
            public void error(String text, Throwable throwable) {
                Log.e(TAG, text, throwable);
            }
        };
    }
}
