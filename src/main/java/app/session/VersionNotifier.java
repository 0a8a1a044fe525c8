/*
 * Runnable whose mode picks one of two actions for a session and a number. Mode 2 shows a security
 * notification naming the contact, at most once per session in any 24 hours, and keeps the last
 * time in the messenger's shared sentFrames map. Every other mode passes the session id and number
 * to the messageReceived callback.
 */
package app.session;

import android.content.Context;

import app.features.MessageStore;
import app.features.SmsFacade;
import app.messaging.ContactNames;
import app.messaging.NotificationHelper;

import java.util.concurrent.ConcurrentHashMap;

import nl.norlavo.wisp.R;

/**
 * Deletes expired messages of a session, or notifies at most once a day
 * that a contact uses another version; the mode picks which.
 */
public final class VersionNotifier implements Runnable {
    public final int mode;

    public final SecureMessenger messenger;
    public final String sessionId;
    public final String number;

    public VersionNotifier(SecureMessenger messenger, String sessionId, String number, int i) {
        this.mode = i;
        this.messenger = messenger;
        this.sessionId = sessionId;
        this.number = number;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                SecureMessenger secureMessenger = this.messenger;
                String sessionId = this.sessionId;
                String info = this.number;
                secureMessenger.context.extra.messageReceived(sessionId, info);
                return;
            }
            case 1: {
                SecureMessenger secureMessenger = this.messenger;
                String sessionId = this.sessionId;
                String info = this.number;
                secureMessenger.context.extra.messageReceived(sessionId, info);
                return;
            }
            case 2: {
                SecureMessenger secureMessenger = this.messenger;
                Settings2 engine = secureMessenger.context;
                Settings2 settings = engine;
                long now = System.currentTimeMillis();

                // The map belongs to the messenger, so the 24-hour window holds across all
                // VersionNotifier instances that share it.
                ConcurrentHashMap<String, Long> notices = secureMessenger.sentFrames;
                String sessionId = this.sessionId;
                Long previous = notices.get(sessionId);
                if (previous != null) {
                    // 86400000 ms is 24 hours; e.g. a notice at time 0 blocks another until now
                    // reaches 86,400,000.
                    if (now - previous.longValue() < 86400000L) {
                        return;
                    }
                }
                // The time is recorded before the notification is built, so the window starts even
                // if showing it fails.
                notices.put(sessionId, now);
                MessageStore database = engine.quaternary;
                SmsFacade.notifyListeners();
                Context context = database.context;
                String displayInfo = this.number;
                // The looked-up name fills both the title string and the body string.
                String label = ContactNames.lookupName(context, displayInfo);
                NotificationHelper.showSecurityNotification(context, displayInfo,
                        context.getString(R.string.notify_other_version_title, label),
                        context.getString(R.string.notify_other_version_body, label));
                return;
            }
            default:
                this.messenger.context.extra.messageReceived(this.sessionId, this.number);
                return;
        }
    }
}
