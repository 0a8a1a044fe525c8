/*
 * Packs the secure store's contacts and message bodies into a sealed backup, and merges such a
 * backup back in. create takes the contacts from the secure store, matches each stored body to its
 * SMS metadata, leaves out disappearing messages and secret images, then serializes the result and
 * seals it with the identity's backup key and the YubiKey response and salt. restore opens the
 * blob with the same key and a response, adds only contacts that are missing, and hands the
 * messages to RestoreMessages through a Target that reads and writes the SMS provider and the
 * secure store.
 */
package nl.norlavo.wisp.secure;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.crypto.BackupContent;
import nl.norlavo.wisp.crypto.BackupException;
import nl.norlavo.wisp.crypto.BackupFormat;
import nl.norlavo.wisp.crypto.IdentityKeys;
import nl.norlavo.wisp.crypto.IdentityStore;
import nl.norlavo.wisp.crypto.RestoreMessages;
import nl.norlavo.wisp.data.SmsRepository;
import nl.norlavo.wisp.engine.Attachment;
import nl.norlavo.wisp.engine.StoredContact;

/** Builds and restores the encrypted backup from what is stored in the secure store. */
public final class BackupManager {
    private BackupManager() {}

    /**
     * The response and salt go unchanged to BackupFormat.seal; yubiKeyChallenge below builds the
     * matching challenge from the same salt.
     */
    public static byte[] create(Context base, byte[] yubiKeyResponse, byte[] yubiKeySalt) throws Exception {
        Context context = base.getApplicationContext();
        IdentityKeys keys = IdentityStore.get(context);
        SecureStore store = SecureStore.get(context);
        List<BackupContent.Contact> contacts = new ArrayList<>();
        for (StoredContact contact : store.allContacts()) {
            contacts.add(new BackupContent.Contact(contact.address, contact.identityKey, contact.verified));
        }
        List<Long> bodies = store.bodyIds();
        Map<Long, Object[]> metadata = SmsRepository.metadata(context, bodies);
        // Metadata row: address, date, incoming flag.
        Map<Long, Long> bodyDates = new HashMap<>();
        for (Map.Entry<Long, Object[]> row : metadata.entrySet()) {
            // store.bodies is given each message's date, so every body is looked up together with
            // the date of the SMS row it belongs to.
            bodyDates.put(row.getKey(), (Long) row.getValue()[1]);
        }
        Map<Long, String> texts = store.bodies(bodyDates);
        List<BackupContent.Message> messages = new ArrayList<>();
        for (long id : bodies) {
            String text = texts.get(id);
            // A message enters the backup only if its text is stored, even when it has a voice
            // note or image.
            if (text == null) continue;
            Object[] meta = metadata.get(id);
            // Disappearing messages stay out of the backup.
            if (SecureMessaging.disappears(context, (String) meta[0], (long) meta[1])) {
                continue;
            }
            byte[] voice = store.voice(id);
            // The attachment is read only when there is no voice note, so a message carries at
            // most one payload and voice wins.
            byte[] attachment = voice == null ? store.attachment(id) : null;
            // Secret images stay out of the backup too.
            if (Attachment.isSecret(attachment)) {
                continue;
            }
            // 0: no attachment, 1: voice note, 2: image.
            int kind = voice != null ? 1 : (attachment != null ? 2 : 0);
            messages.add(new BackupContent.Message((String) meta[0], (long) meta[1],
                    (boolean) meta[2], text, kind, voice != null ? voice : attachment));
        }
        byte[] content = new BackupContent(System.currentTimeMillis(), contacts, messages).serialize();
        byte[] key = keys.backupKey();
        try {
            return BackupFormat.seal(key, content, yubiKeyResponse, yubiKeySalt, new SecureRandom());
        } finally {
            // The finally block clears this copy of the key even when sealing throws.
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * Decrypts a backup and adds the contacts and messages that are not here yet.
     */
    public static Summary restore(Context base, byte[] backup,
                                   byte[] yubiKeyResponse) throws Exception {
        final Context context = base.getApplicationContext();
        IdentityKeys keys = IdentityStore.get(context);
        byte[] key = keys.backupKey();
        BackupContent content;
        try {
            // If the response is wrong or the backup is damaged, this throws before anything is
            // written, and the key copy is still cleared.
            content = BackupContent.deserialize(BackupFormat.open(key, backup, yubiKeyResponse));
        } finally {
            Arrays.fill(key, (byte) 0);
        }
        SecureStore store = SecureStore.get(context);
        int contacts = 0;
        for (BackupContent.Contact contact : content.contacts) {
            // An address already stored keeps its own identity key and verified flag, and only
            // newly added contacts are counted.
            if (store.contact(contact.address) == null) {
                store.putContact(contact.address, contact.identityKey,
                        contact.verified, false);
                contacts++;
            }
        }
        final SecureStore store2 = store;
        // Restored SMS rows get this placeholder text, while the real text is written to the
        // secure store through put.
        final String restored = context.getString(R.string.placeholder_encrypted);
        int messages = RestoreMessages.apply(content.messages, new RestoreMessages.Target() {
            @Override public Long existing(String address, long date) {
                return SmsRepository.findAt(context, address, date);
            }
            @Override public boolean hasText(long messageId) {
                // A message whose date cannot be found counts as having no text, because
                // store.bodies needs an id-to-date map.
                Long date = SmsRepository.dateOf(context, messageId);
                return date != null && store2.bodies(Collections.singletonMap(
                        messageId, date)).containsKey(messageId);
            }
            @Override public boolean hasAttachment(long messageId, int kind)
                    throws Exception {
                // Kind 1 checks the voice store, and any other kind checks the image attachment.
                return kind == 1
                        ? !store2.voiceIds(Collections.singletonList(messageId)).isEmpty()
                        : store2.attachment(messageId) != null;
            }
            @Override public boolean supports(int kind) {
                // Kind 0 means no attachment, so only voice notes and images are supported.
                return kind == 1 || kind == 2;
            }
            @Override public Long insert(String address, long date, boolean incoming) {
                Uri uri = SmsRepository.insertRestored(
                        context, address, restored, date, incoming);
                // A failed insert yields null; otherwise the new row id is parsed from the
                // returned URI.
                return uri == null ? null : ContentUris.parseId(uri);
            }
            @Override public void put(long messageId, String text, boolean hasText,
                                       int kind, byte[] attachment) throws Exception {
                // Text and attachment are written in one transaction.
                store2.transaction(() -> {
                    if (hasText) store2.putBody(messageId, text);
                    // Kind 0 writes nothing here, so only the text is stored.
                    if (kind == 1) {
                        store2.putVoice(messageId, attachment);
                    }
                    if (kind == 2) {
                        store2.putAttachment(messageId, attachment);
                    }
                    return null;
                });
            }
        });
        // Contacts counts only additions made here, and messages is the count returned by
        // RestoreMessages.apply.
        return new Summary(contacts, messages);
    }

    /** Challenge for the YubiKey; see {@link BackupFormat#yubiKeyChallenge}. */
    public static byte[] yubiKeyChallenge(byte[] salt) throws BackupException {
        return BackupFormat.yubiKeyChallenge(salt);
    }

    public static final class Summary {
        public final int contacts;
        public final int messages;
        Summary(int contacts, int messages) {
            this.contacts = contacts;
            this.messages = messages;
        }
    }
}
