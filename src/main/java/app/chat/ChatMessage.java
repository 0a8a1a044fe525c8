package app.chat;

import android.provider.Telephony;

/** One text of a conversation as the thread shows it, with what the app keeps beside its SMS row. */
public final class ChatMessage {
    public final long id;
    public final long threadId;
    public final String address;
    /** The secure copy when there is one, else the SMS body. */
    public final String text;
    public final long time;
    /** The SMS type: 1 received, 2 sent, 4 outbox, 5 failed, 6 queued. */
    public final int type;
    public final boolean read;
    /** A secure copy of the text is kept. */
    public final boolean secure;
    /** Received without encryption from a contact with encryption. */
    public final boolean unencrypted;
    /** The SMS delivery status, or -1. */
    public final int status;
    /** A voice note is kept with it. */
    public final boolean voice;
    /** The marker or item kept with it: a kind byte, then its data. */
    public final byte[] payload;
    public final boolean spam;
    /** Came or went as a readable text. */
    public final boolean readable;
    /** Kept for a newer version of the app. */
    public final boolean keptForNewer;
    public final ReplyInfo reply;
    /** Came as disguised texts. */
    public final boolean disguised;
    /** Went out through another app. */
    public final boolean shared;
    /** The tint of its SIM, 0 with one SIM. */
    public final int simSlot;
    /** How many texts it took, 0 when not known. */
    public final int texts;

    public ChatMessage(long id, long threadId, String address, String text, long time, int type, boolean read,
                       boolean secure, boolean unencrypted, int status, boolean voice, byte[] payload, boolean spam,
                       boolean readable, boolean keptForNewer, ReplyInfo reply, boolean disguised, boolean shared,
                       int simSlot, int texts) {
        this.id = id;
        this.threadId = threadId;
        this.address = address;
        this.text = text;
        this.time = time;
        this.type = type;
        this.read = read;
        this.secure = secure;
        this.unencrypted = unencrypted;
        this.status = status;
        this.voice = voice;
        this.payload = payload;
        this.spam = spam;
        this.readable = readable;
        this.keptForNewer = keptForNewer;
        this.reply = reply;
        this.disguised = disguised;
        this.shared = shared;
        this.simSlot = simSlot;
        this.texts = texts;
    }

    public boolean isOutgoing() {
        return this.type != Telephony.Sms.MESSAGE_TYPE_INBOX;
    }

    public boolean isFailed() {
        return this.type == Telephony.Sms.MESSAGE_TYPE_FAILED;
    }

    public boolean isSending() {
        return this.type == Telephony.Sms.MESSAGE_TYPE_OUTBOX || this.type == Telephony.Sms.MESSAGE_TYPE_QUEUED;
    }

    /** A line the app added itself (marker byte 240), not a text anyone sent. */
    public boolean isHidden() {
        return this.payload != null && this.payload.length > 0 && (this.payload[0] & 255) == 240;
    }
}
