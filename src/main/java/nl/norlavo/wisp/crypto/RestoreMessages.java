package nl.norlavo.wisp.crypto;

import java.util.List;

/**
 * Applies a decrypted backup to a target message store: inserts missing rows
 * and heals existing rows whose text or attachment is missing.
 */
public final class RestoreMessages {

    public interface Target {
        Long existing(String peer, long date);

        boolean hasText(long smsId);

        Long insert(String peer, long date, boolean outgoing);

        boolean supports(int type);

        boolean hasAttachment(long smsId, int type) throws Exception;

        void put(long smsId, String body, boolean heal,
                 int type, byte[] attachment) throws Exception;
    }

    private RestoreMessages() {
    }

    /** Returns the number of restored or healed messages. */
    public static int apply(List<BackupContent.Message> messages, Target target) throws Exception {
        int restored = 0;
        for (BackupContent.Message message : messages) {
            // Type 0 means no attachment. An attachment of a type the target cannot store is
            // dropped, but the text is still restored.
            boolean hasMedia = message.attachmentType != 0
                    && target.supports(message.attachmentType);
            long id;
            // Rows are matched by peer address and date only.
            Long existing = target.existing(message.address, message.date);
            boolean heal;
            if (existing != null) {
                id = existing;
                boolean hasText = target.hasText(id);
                heal = !hasText;
                // Only an attachment the existing row lacks is written again
                boolean missingMedia = hasMedia && !target.hasAttachment(id, message.attachmentType);
                // The row is already complete, so nothing is written and it is not counted.
                if (hasText && !missingMedia) {
                    continue;
                }
                // Narrowed so that an attachment already present is not written again.
                hasMedia = missingMedia;
            } else {
                Long inserted = target.insert(message.address, message.date, message.outgoing);
                // A failed insert is skipped and not counted.
                if (inserted == null) {
                    continue;
                }
                id = inserted;
                // A newly inserted row always gets its text written.
                heal = true;
            }
            target.put(id, message.body,
                    heal,
                    hasMedia ? message.attachmentType : 0,
                    hasMedia ? message.attachment : null);
            restored++;
        }
        return restored;
    }
}
