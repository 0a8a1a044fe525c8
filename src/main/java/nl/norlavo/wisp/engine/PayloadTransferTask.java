package nl.norlavo.wisp.engine;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import app.features.MessageStore;
import app.session.CompositeKey;
import app.session.MessageDecryptTask;
import app.session.SecureMessenger;
import app.session.Task;
import app.session.TimestampSource;

/**
 * The transaction of one encrypted send: seals the padded payload with the contact's session,
 * logs the outgoing row, and takes the waiting move and reactions that ride along off their lists.
 * Gives the sealed bytes, or null when there is no session (the text then goes out plain).
 */
public final class PayloadTransferTask implements Task {
    public final SecureMessenger messenger;
    public final String address;
    public final byte[] padded;
    public final boolean unpadded;
    /** For an unpadded send: receives the disguised texts. */
    public final ArrayList texts;
    public final CompositeKey move;
    public final String number;
    /** Receives the id of the logged row, or -1. */
    public final long[] rowId;
    public final TimestampSource log;
    /** Set when the texts are handed to another app instead of sent. */
    public final ArrayList collected;
    public final List reactions;

    public PayloadTransferTask(SecureMessenger messenger, String address, byte[] padded, boolean unpadded, ArrayList texts,
                               CompositeKey move, String number, long[] rowId, TimestampSource log, ArrayList collected,
                               List reactions) {
        this.messenger = messenger;
        this.address = address;
        this.padded = padded;
        this.unpadded = unpadded;
        this.texts = texts;
        this.move = move;
        this.number = number;
        this.rowId = rowId;
        this.log = log;
        this.collected = collected;
        this.reactions = reactions;
    }

    @Override
    public Object run() {
        SecureMessenger messenger = this.messenger;
        MessageStore store = messenger.store;
        this.rowId[0] = -1L;
        String session = messenger.resolveSessionAddress(this.address);
        if (session == null) {
            return null;
        }
        byte[] sealed = (byte[]) new MessageDecryptTask(messenger, session, this.padded, 0).run();
        if (sealed == null) {
            return null;
        }
        long row = this.log == null ? -1L : this.log.timestamp();
        this.rowId[0] = row;
        if (this.move != null) {
            store.removeWaitingMove(this.address, this.move.kind);
        }
        if (!this.reactions.isEmpty()) {
            store.markReactionsSent(this.address, this.reactions);
        }
        if (this.unpadded) {
            this.texts.add(DisguiseCodec.toSentences(sealed, messenger.random));
            if (row >= 0) {
                store.setDisguised(row);
            }
        } else if (this.collected != null && row >= 0) {
            store.setShared(row);
        }
        return sealed;
    }
}
