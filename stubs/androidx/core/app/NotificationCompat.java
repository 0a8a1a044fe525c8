// Stand-in for androidx.core.app.NotificationCompat (androidx.core, served only as an AAR): a
// Builder that collects a notification's parts (with the BigText and Messaging styles and actions
// with remote inputs) and builds a framework Notification from them on the app's channel.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.core.content.LocusIdCompat;

import java.util.ArrayList;
import java.util.List;

public class NotificationCompat {
    public static final String CATEGORY_MESSAGE = Notification.CATEGORY_MESSAGE;
    public static final int PRIORITY_DEFAULT = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int VISIBILITY_PRIVATE = Notification.VISIBILITY_PRIVATE;
    /** Extra of an action: whether tapping it opens a screen. */
    private static final String EXTRA_SHOWS_USER_INTERFACE = "android.support.action.showsUserInterface";
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    public static class Builder {
        public Context mContext;
        public ArrayList<Action> mActions = new ArrayList<>();
        /** The notification the builder fills in; fields set on it directly are kept. */
        public Notification mNotification = new Notification();
        private final String channelId;
        private CharSequence contentTitle;
        private CharSequence contentText;
        private PendingIntent contentIntent;
        private int color = Notification.COLOR_DEFAULT;
        private String category;
        private int priority = PRIORITY_DEFAULT;
        private int visibility = VISIBILITY_PRIVATE;
        private Notification publicVersion;
        private Style style;
        private String shortcutId;
        private LocusIdCompat locusId;
        private boolean allowSystemGeneratedContextualActions = true;
        private boolean silent;

        public Builder(Context context, String channelId) {
            mContext = context;
            this.channelId = channelId;
            mNotification.when = System.currentTimeMillis();
        }

        protected static CharSequence limitCharSequenceLength(CharSequence cs) {
            return cs != null && cs.length() > MAX_CHARSEQUENCE_LENGTH ? cs.subSequence(0, MAX_CHARSEQUENCE_LENGTH) : cs;
        }

        public Builder setSmallIcon(int icon) {
            mNotification.icon = icon;
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            contentTitle = limitCharSequenceLength(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            contentText = limitCharSequenceLength(text);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            contentIntent = intent;
            return this;
        }

        public Builder setDeleteIntent(PendingIntent intent) {
            mNotification.deleteIntent = intent;
            return this;
        }

        public Builder setColor(int argb) {
            color = argb;
            return this;
        }

        public Builder setCategory(String category) {
            this.category = category;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            setFlag(Notification.FLAG_AUTO_CANCEL, autoCancel);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            setFlag(Notification.FLAG_ONGOING_EVENT, ongoing);
            return this;
        }

        private void setFlag(int mask, boolean value) {
            mNotification.flags = value ? mNotification.flags | mask : mNotification.flags & ~mask;
        }

        public Builder setSilent(boolean silent) {
            this.silent = silent;
            return this;
        }

        public Builder setStyle(Style style) {
            this.style = style;
            return this;
        }

        public Builder setShortcutId(String shortcutId) {
            this.shortcutId = shortcutId;
            return this;
        }

        public Builder setLocusId(LocusIdCompat locusId) {
            this.locusId = locusId;
            return this;
        }

        public Builder setAllowSystemGeneratedContextualActions(boolean allowed) {
            allowSystemGeneratedContextualActions = allowed;
            return this;
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            mActions.add(new Action.Builder(icon, title, intent).build());
            return this;
        }

        public Builder addAction(Action action) {
            if (action != null) mActions.add(action);
            return this;
        }

        public Builder setVisibility(int visibility) {
            this.visibility = visibility;
            return this;
        }

        public Builder setPublicVersion(Notification publicVersion) {
            this.publicVersion = publicVersion;
            return this;
        }

        public Notification build() {
            // Only when, icon, deleteIntent and the auto-cancel and ongoing flags are copied from
            // mNotification here; the library's builder also carries over its other fields, such
            // as sound, vibrate, defaults and the remaining flags.
            Notification.Builder b = new Notification.Builder(mContext, channelId)
                    .setWhen(mNotification.when)
                    .setSmallIcon(mNotification.icon)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setContentIntent(contentIntent)
                    .setDeleteIntent(mNotification.deleteIntent)
                    .setColor(color)
                    .setCategory(category)
                    .setVisibility(visibility)
                    .setPublicVersion(publicVersion)
                    .setShortcutId(shortcutId)
                    .setAutoCancel((mNotification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                    .setOngoing((mNotification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                    .setAllowSystemGeneratedContextualActions(allowSystemGeneratedContextualActions);
            b.setPriority(priority);
            if (locusId != null) b.setLocusId(locusId.toLocusId());
            if (silent) {
                // A notification that only its group summary may sound: it is posted without alerting.
                b.setSound(null).setVibrate(null).setDefaults(0)
                        .setGroup("silent").setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
            }
            for (Action action : mActions) b.addAction(action.toAndroid(mContext));
            if (style != null) style.applyTo(mContext, b);
            return b.build();
        }
    }

    /** How an expanded notification looks. */
    public abstract static class Style {
        abstract void applyTo(Context context, Notification.Builder builder);
    }

    public static class BigTextStyle extends Style {
        private CharSequence bigText;

        public BigTextStyle bigText(CharSequence text) {
            bigText = Builder.limitCharSequenceLength(text);
            return this;
        }

        @Override
        void applyTo(Context context, Notification.Builder builder) {
            builder.setStyle(new Notification.BigTextStyle().bigText(bigText));
        }
    }

    public static class MessagingStyle extends Style {
        private final Person user;
        private final List<Message> messages = new ArrayList<>();

        public MessagingStyle(Person user) {
            if (user == null || user.getName() == null || user.getName().length() == 0) {
                throw new IllegalArgumentException("User's name must not be empty.");
            }
            this.user = user;
        }

        /** The messages, oldest first; changes to the list change the style. */
        public List<Message> getMessages() {
            return messages;
        }

        public MessagingStyle addMessage(Message message) {
            // Keeps every message added, whereas the library's MessagingStyle drops the oldest
            // message once it holds more than 25.
            if (message != null) messages.add(message);
            return this;
        }

        @Override
        void applyTo(Context context, Notification.Builder builder) {
            Notification.MessagingStyle style = new Notification.MessagingStyle(user.toAndroidPerson());
            for (Message message : messages) style.addMessage(message.toAndroid());
            builder.setStyle(style);
        }

        /** The messaging style a posted notification carries, or null if it has none. */
        public static MessagingStyle extractMessagingStyleFromNotification(Notification notification) {
            Bundle extras = notification.extras;
            if (extras == null || !Notification.MessagingStyle.class.getName().equals(extras.getString(Notification.EXTRA_TEMPLATE))) {
                return null;
            }
            android.app.Person user = extras.getParcelable(Notification.EXTRA_MESSAGING_PERSON);
            // Without a messaging person in the extras this stub gives no style, whereas the
            // library falls back to a user built from the self display name extra.
            if (user == null) return null;
            MessagingStyle style = new MessagingStyle(Person.fromAndroidPerson(null, user));
            Parcelable[] bundles = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
            if (bundles != null) {
                for (Parcelable parcelable : bundles) {
                    Message message = parcelable instanceof Bundle ? Message.fromBundle((Bundle) parcelable) : null;
                    if (message != null) style.messages.add(message);
                }
            }
            return style;
        }

        public static final class Message {
            private final CharSequence text;
            private final long timestamp;
            private final Person person;
            private String dataMimeType;
            private Uri dataUri;

            public Message(CharSequence text, long timestamp, Person person) {
                this.text = text;
                this.timestamp = timestamp;
                this.person = person;
            }

            public CharSequence getText() {
                return text;
            }

            public long getTimestamp() {
                return timestamp;
            }

            public Message setData(String dataMimeType, Uri dataUri) {
                this.dataMimeType = dataMimeType;
                this.dataUri = dataUri;
                return this;
            }

            Notification.MessagingStyle.Message toAndroid() {
                Notification.MessagingStyle.Message message = new Notification.MessagingStyle.Message(
                        text, timestamp, person == null ? null : person.toAndroidPerson());
                if (dataMimeType != null) message.setData(dataMimeType, dataUri);
                return message;
            }

            /** A message as the framework stores it in a posted notification's extras. */
            static Message fromBundle(Bundle bundle) {
                if (!bundle.containsKey("text") || !bundle.containsKey("time")) return null;
                android.app.Person sender = bundle.getParcelable("sender_person");
                Message message = new Message(bundle.getCharSequence("text"), bundle.getLong("time"),
                        sender == null ? null : Person.fromAndroidPerson(null, sender));
                if (bundle.containsKey("type") && bundle.containsKey("uri")) {
                    message.setData(bundle.getString("type"), (Uri) bundle.getParcelable("uri"));
                }
                return message;
            }
        }
    }

    public static class Action {
        public static final int SEMANTIC_ACTION_NONE = 0;
        public static final int SEMANTIC_ACTION_REPLY = 1;
        public static final int SEMANTIC_ACTION_MARK_AS_READ = 2;

        private final int icon;
        private final CharSequence title;
        private final PendingIntent actionIntent;
        private final ArrayList<RemoteInput> remoteInputs;
        private final boolean allowGeneratedReplies;
        private final int semanticAction;
        private final boolean showsUserInterface;
        private final boolean authenticationRequired;

        Action(Builder b) {
            icon = b.icon;
            title = b.title;
            actionIntent = b.intent;
            remoteInputs = b.remoteInputs;
            allowGeneratedReplies = b.allowGeneratedReplies;
            semanticAction = b.semanticAction;
            showsUserInterface = b.showsUserInterface;
            authenticationRequired = b.authenticationRequired;
        }

        Notification.Action toAndroid(Context context) {
            Icon actionIcon = icon == 0 ? null : Icon.createWithResource(context, icon);
            Notification.Action.Builder b = new Notification.Action.Builder(actionIcon, title, actionIntent)
                    .setAllowGeneratedReplies(allowGeneratedReplies)
                    .setSemanticAction(semanticAction);
            for (RemoteInput input : remoteInputs) b.addRemoteInput(input.toAndroid());
            if (Build.VERSION.SDK_INT >= 31) b.setAuthenticationRequired(authenticationRequired);
            Bundle extras = new Bundle();
            extras.putBoolean(EXTRA_SHOWS_USER_INTERFACE, showsUserInterface);
            b.addExtras(extras);
            return b.build();
        }

        public static final class Builder {
            private final int icon;
            private final CharSequence title;
            private final PendingIntent intent;
            private final ArrayList<RemoteInput> remoteInputs = new ArrayList<>();
            private boolean allowGeneratedReplies = true;
            private int semanticAction = SEMANTIC_ACTION_NONE;
            private boolean showsUserInterface = true;
            private boolean authenticationRequired;

            public Builder(int icon, CharSequence title, PendingIntent intent) {
                this.icon = icon;
                this.title = NotificationCompat.Builder.limitCharSequenceLength(title);
                this.intent = intent;
            }

            public Builder addRemoteInput(RemoteInput remoteInput) {
                if (remoteInput != null) remoteInputs.add(remoteInput);
                return this;
            }

            public Builder setAllowGeneratedReplies(boolean allow) {
                allowGeneratedReplies = allow;
                return this;
            }

            public Builder setSemanticAction(int semanticAction) {
                this.semanticAction = semanticAction;
                return this;
            }

            public Builder setShowsUserInterface(boolean shows) {
                showsUserInterface = shows;
                return this;
            }

            public Builder setAuthenticationRequired(boolean required) {
                authenticationRequired = required;
                return this;
            }

            public Action build() {
                return new Action(this);
            }
        }
    }
}
