/*
 * Keeps pieces of disguised SMS messages in the private preferences file "wisp_disguise" until
 * they can be joined, builds and restores an encrypted backup, and does arithmetic on signed
 * multi-limb integers held as 30-bit limbs in int arrays. Pieces are stored under a per-message
 * key prefix and rejoined with DisguiseCodec; collectExpiredDisguises sweeps entries that never
 * joined, and both methods synchronize on the class because they share that file.
 * buildEncryptedBackup writes chats, messages, settings and pending keys in one count-prefixed
 * binary layout that restoreBackup reads back through BackupPayload.parse and replays in the same
 * section order. The limb helpers share the mask constant and the convention that every limb but
 * the top one holds 30 unsigned bits, while the top one carries the sign.
 */
package app.core;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.util.Base64;
import android.view.View;

import app.common.SortComparator;

import app.session.ChatEntry;
import app.session.DisappearUtil;
import app.session.MessageDecryptTask;
import app.session.SecretPiece;
import app.session.SecureMessenger;

import app.features.DraftWriteTask;
import app.features.MediaEngine;
import app.features.MessageStore;
import app.features.SmsFacade;
import app.features.SmsRepository;

import app.color.DispatchRunnable;
import app.delegate.BackupPayload;
import app.math.BackupCodec;
import nl.norlavo.wisp.crypto.BackupException;
import app.math.Envelope;
import app.math.Identity;
import app.math.BackupKeyStore;
import app.math.Message;
import app.math.Setting;
import app.math.TimedBytes;
import app.math.WispHandshake;
import app.messaging.SettingDef;
import app.messaging.SettingsRegistry;
import app.util.MathUtil;
import util.views.ChessRegistry;

import app.restore.RestoreResult;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.engine.DisguiseCodec;
import nl.norlavo.wisp.ui.BackupActivity;
import nl.norlavo.wisp.ui.BackupStepRunnable;

import org.json.JSONException;
import org.json.JSONObject;

// Disguised SMS pieces, backup export and import, and 30-bit limb arithmetic.
public abstract class SmsBackupHelper {

    // Stores one piece and rejoins all saved pieces of the same message.
    public static synchronized DecodedPart saveDisguisedPiece(Context ctx, String address, SecretPiece piece, String body, long sentAt) throws JSONException {
        // The trailing "|" keeps groups apart, so the prefix "k|1|" of group 1 cannot match the
        // key "k|12|0" of group 12.
        String prefix = ConversationKeys.keyFor(ctx, address) + "|" + piece.group + "|";
        // Each part keeps its visible SMS (address, body, sentAt) so it can be handed back if the
        // message never joins, plus its arrival time "at", which the expiry sweep uses.
        JSONObject part = new JSONObject()
                .put("address", address)
                .put("body", body)
                .put("sentAt", sentAt)
                .put("at", System.currentTimeMillis())
                .put("index", piece.index)
                .put("last", piece.last)
                .put("data", Base64.encodeToString(piece.data, Base64.NO_WRAP));
        // collectExpiredDisguises reads the same file; both methods are static synchronized, so a
        // store and a sweep cannot interleave.
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("wisp_disguise", Context.MODE_PRIVATE);
        // A retry can safely call this again. If the part is already there, keep reading the saved set.
        String exactKey = prefix + piece.index;
        // The short-circuit keeps the first stored copy of an index; commit is synchronous, and a
        // false result stops the method before any joining is attempted.
        if (!prefs.contains(exactKey) && !prefs.edit().putString(exactKey, part.toString()).commit()) {
            throw new IllegalStateException("Could not keep a disguised piece");
        }

        // Three parallel lists with one entry per saved piece of this message, including the one
        // just stored.
        ArrayList<SecretPiece> pieces = new ArrayList<>();
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<PendingMessage> visible = new ArrayList<>();
        // Starts at Long.MAX_VALUE so the minimum over the parts is the earliest send time.
        long firstSentAt = Long.MAX_VALUE;
        // getAll scans the whole file, and entries of other messages are filtered out by the
        // prefix.
        for (Map.Entry<String, ?> stored : prefs.getAll().entrySet()) {
            // Values that are not strings are skipped, which makes the cast on the next line safe.
            if (!stored.getKey().startsWith(prefix) || !(stored.getValue() instanceof String)) {
                continue;
            }
            // A stored part that is not valid JSON makes this throw the declared JSONException out
            // of the method.
            JSONObject savedPart = new JSONObject((String) stored.getValue());
            pieces.add(new SecretPiece(piece.group, savedPart.getInt("index"), savedPart.getBoolean("last"),
                    Base64.decode(savedPart.getString("data"), Base64.NO_WRAP)));
            keys.add(stored.getKey());
            visible.add(new PendingMessage(savedPart.getString("address"), savedPart.getString("body"), savedPart.getLong("sentAt")));
            firstSentAt = Math.min(firstSentAt, savedPart.getLong("sentAt"));
        }
        // The list is passed to joinChunks in the order getAll yields it, not sorted by index.
        byte[] payload = DisguiseCodec.joinChunks(pieces);
        // A null result leaves every piece stored, so a later piece or the expiry sweep deals with
        // them.
        if (payload == null) return null;
        // Once joined, all saved pieces of the message are removed together.
        SharedPreferences.Editor edit = prefs.edit();
        // Only the keys collected above are removed, so pieces of other messages stay in the file.
        for (String key : keys) edit.remove(key);
        edit.commit();
        // Carries the joined payload, the earliest send time and the visible SMS of every piece.
        return new DecodedPart(payload, firstSentAt, visible);
    }

    // Inverse of an odd number modulo 2^32 by Newton iteration.
    public static int modInverse(int a) {
        // The first step gives a inverse bits from x = a·(2 − a·a): for odd a, a·a ≡ 1 mod 8, so a
        // is its own inverse to 3 bits and this step reaches 6. Each later step doubles that to
        // 12, 24 and then 48 bits, which covers 32, and int overflow wraps modulo 2^32 as needed.
        // For example, a = 3 gives x = −21, and 3·(−21) = −63 ≡ 1 mod 64. An even a has no
        // inverse, and the result is then meaningless.
        int x = (2 - a * a) * a;
        x = (2 - a * x) * x;
        x = (2 - a * x) * x;
        return (2 - a * x) * x;
    }

    // Adds b into a, limb by limb, and returns the carry out of the top limb.
    public static int addLimbs(int n, int[] a, int[] b) {
        // Lower limbs are masked to 30 bits. The carry uses an arithmetic shift, so a negative
        // limb sum carries a borrow of −1. For example, 0x3fffffff + 1 stores 0 and carries 1.
        int carry = 0;
        int i = 0;
        // The n-- in the initializer turns n into the top index, so n must be at least 1.
        for (n--; i < n; i++) {
            int sum = a[i] + b[i] + carry;
            a[i] = sum & mask;
            carry = sum >> 30;
        }
        // The top limb is stored unmasked so it keeps the sign and any overflow, and the returned
        // value is that limb's bits above bit 29.
        a[n] = a[n] + b[n] + carry;
        return a[n] >> 30;
    }

    // Removes pieces older than a day or dated in the future, and returns them.
    public static synchronized ArrayList<PendingMessage> collectExpiredDisguises(Context ctx) {
        // An entry is kept only if it arrived under 86,400,000 ms (24 hours) ago and not in the
        // future. For example, an entry stored at now − 1,000 stays, while entries stored at now +
        // 5 or at now − 86,400,000 are removed.
        long now = System.currentTimeMillis();
        ArrayList<PendingMessage> old = new ArrayList<>();
        boolean changed = false;
        // Removals are gathered in one editor and written with a single commit after the scan.
        SharedPreferences.Editor edit = ctx.getApplicationContext()
                .getSharedPreferences("wisp_disguise", Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, ?> stored : ctx.getApplicationContext()
                .getSharedPreferences("wisp_disguise", Context.MODE_PRIVATE).getAll().entrySet()) {
            try {
                // A value that is not a string throws ClassCastException here, which is caught
                // below.
                JSONObject part = new JSONObject((String) stored.getValue());
                long storedAt = part.getLong("at");
                if (now - storedAt < 86_400_000 && storedAt <= now) {
                    continue;
                }
                old.add(new PendingMessage(part.getString("address"), part.getString("body"),
                        part.getLong("sentAt")));
            } catch (JSONException | ClassCastException ignored) {
                // Unreadable entries are removed without being returned.
            }
            // Reached for both expired and unreadable entries; entries that are kept leave the
            // loop early with continue.
            edit.remove(stored.getKey());
            changed = true;
        }
        // Writes only when at least one entry was removed.
        if (changed) edit.commit();
        // Holds the visible texts of expired pieces that never joined, oldest or newest in no
        // particular order.
        return old;
    }

    // Applies the 2x2 matrix m to the limb vectors r0 and r1 and shifts both down by one limb.
    public static void montSquare(int n, int[] r0, int[] r1, int[] m) {
        // For each limb this forms m0·r0 + m1·r1 and m2·r0 + m3·r1. The low 30 bits of the limb-0
        // sums are dropped by the arithmetic shift, so each result is the floor of the product
        // divided by 2^30.
        int m0 = m[0], m1 = m[1], m2 = m[2], m3 = m[3];
        long f0 = r0[0];
        long g0 = r1[0];
        // Multiplying by a long promotes the products to 64 bits, so the limb-0 products do not
        // overflow int.
        long c1 = g0 * m3 + f0 * m2 >> 30;
        long c0 = m1 * g0 + m0 * f0 >> 30;
        for (int i = 1; i < n; i++) {
            long fi = r0[i];
            long gi = r1[i];
            // The mulAdd result plays the same role as the limb-0 sums: its low 30 bits become
            // limb i−1, and the rest carries on.
            long u = MathUtil.mulAdd(m1, gi, m0 * fi, c0);
            long v = MathUtil.mulAdd(m3, gi, m2 * fi, c1);
            // The cast to int happens before the mask, so only the low 30 bits of u are kept.
            r0[i - 1] = (int) u & mask;
            c0 = u >> 30;
            r1[i - 1] = (int) v & mask;
            c1 = v >> 30;
        }
        // The final carries become the top limbs, unmasked, so they hold the sign.
        r0[n - 1] = (int) c0;
        r1[n - 1] = (int) c1;
    }

    // Applies the 2x2 matrix m to r0 and r1 modulo d, adding multiples of d so the lowest limb can be dropped.
    public static void montMultiply(int n, int[] r0, int[] r1, int[] m, int m0inv, int[] d) {
        // Precondition: m0inv must be an inverse of d[0] modulo 2^30. modInverse of an odd d[0]
        // gives one modulo 2^32, which also works modulo 2^30.
        int m0 = m[0];
        int m1 = m[1];
        int m2 = m[2];
        int m3 = m[3];
        int top = n - 1;
        // a and b are −1 when the top limb of r0 or r1 is negative and 0 otherwise, so these act
        // as masks that choose matrix entries.
        int a = r0[top] >> 31;
        int b = r1[top] >> 31;
        // s0 and s1 add the matching matrix coefficients as extra multiples of d when an input is
        // negative.
        int s0 = (m0 & a) + (m1 & b);
        int s1 = (a & m2) + (b & m3);
        long d0 = d[0];
        long r = r0[0];
        long w = r1[0];
        long u0 = m1 * w + m0 * r;
        long v0 = m3 * w + r * m2;
        // md ≡ −u0·m0inv (mod 2^30) is offset by s0 into the range (s0 − 2^30, s0]. That makes
        // d0·md + u0 ≡ s0·d0 − s0·d0 ≡ 0 mod 2^30, so no low bits are lost. Because + binds
        // tighter than &, the mask applies to the sum.
        long md = s0 - ((int) u0 * m0inv + s0 & mask);
        long me = s1 - ((int) v0 * m0inv + s1 & mask);
        // The low 30 bits here are zero by the choice of md, so the shift is an exact division,
        // and the result stays congruent modulo d.
        long c0 = d0 * md + u0 >> 30;
        long c1 = d0 * me + v0 >> 30;
        for (int i = 1; i < n; i++) {
            long di = d[i];
            long ri = r0[i];
            long wi = r1[i];
            long u = MathUtil.mulAdd(di, md, m1 * wi + m0 * ri, c0);
            long v = MathUtil.mulAdd(di, me, wi * m3 + m2 * ri, c1);
            r0[i - 1] = (int) u & mask;
            c0 = u >> 30;
            r1[i - 1] = (int) v & mask;
            c1 = v >> 30;
        }
        // The top limbs are left unmasked and carry the sign.
        r0[top] = (int) c0;
        r1[top] = (int) c1;
    }

    // Serializes chats, messages, settings and pending keys, then encrypts them with the backup key.
    public static byte[] buildEncryptedBackup(Context ctx, byte[] code, byte[] salt) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // The application context is used for every store, provider query and preference read
        // below.
        Context context = ctx.getApplicationContext();
        Identity identity = BackupKeyStore.loadIdentity(context);
        MessageStore ts = MessageStore.getInstance(context);
        SecureMessenger store = SmsFacade.getStore(context);
        ArrayList<Envelope> chats = new ArrayList<>();
        for (ChatEntry chat : (ArrayList<ChatEntry>) ts.getContacts()) {
            chats.add(new Envelope(chat.address, chat.key, chat.verified, store.getLinkKey(chat.address), chat.updatedAt));
        }
        ArrayList<Long> order;
        // Secure message ids are read in ascending order under the MessageStore lock, and this
        // list decides which messages count as secure.
        synchronized (ts) {
            order = new ArrayList<>();
            try (Cursor cur = ts.dbHelper.getWritableDatabase()
                    .query("secure_bodies", new String[]{"sms_id"}, null, null, null, null, "sms_id ASC")) {
                while (cur.moveToNext()) {
                    order.add(cur.getLong(0));
                }
            }
        }
        HashMap<Long, Object[]> rows = new HashMap<>();
        // Bodies and phone metadata come from separate stores; the metadata is read by SMS id, 500 at a time.
        for (int i = 0; i < order.size(); i += 500) {
            int end = Math.min(order.size(), i + 500);
            List<Long> ids = order.subList(i, end);
            StringBuilder where = new StringBuilder();
            String[] args = new String[ids.size()];
            for (int j = 0; j < ids.size(); j++) {
                where.append(j == 0 ? "?" : ",?");
                args[j] = String.valueOf(ids.get(j));
            }
            try (Cursor cur = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                    new String[]{Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.DATE, Telephony.Sms.TYPE},
                    Telephony.Sms._ID + " IN (" + where + ")", args, null)) {
                while (cur != null && cur.moveToNext()) {
                    // The row array holds [address, date, outgoing], where outgoing means any type
                    // other than inbox.
                    rows.put(cur.getLong(0), new Object[]{cur.getString(1), cur.getLong(2), cur.getInt(3) != Telephony.Sms.MESSAGE_TYPE_INBOX});
                }
            } catch (Exception e) {
                android.util.Log.w("SmsRepository", "metadata failed", e);
                throw new IllegalStateException(e);
            }
        }
        HashMap<Long, Long> dates = new HashMap<>();
        // Ids with no provider row get no date entry.
        for (Map.Entry<Long, Object[]> entry : rows.entrySet()) dates.put(entry.getKey(), (Long) entry.getValue()[1]);
        HashMap<Long, String> bodies = ts.loadBodies(dates);
        HashSet<Long> starred = ts.idsIn("disguised", order);
        HashSet<Long> locked = ts.idsIn("shared", order);
        ArrayList<Message> messages = new ArrayList<>();
        for (Long id : order) {
            String body = bodies.get(id);
            // Ids with no stored body are left out of the backup.
            if (body == null) continue;
            Object[] info = rows.get(id);
            // Self-destructing messages stay local.
            SecureMessenger conversationStore = SmsFacade.getStore(context);
            String conversationKey = conversationStore.canonicalAddress((String) info[0]);
            // A positive duration means a disappearing timer was active in that conversation at
            // the message's date.
            if (DisappearUtil.lookupDuration(conversationStore.store.getTimerChanges(conversationKey), (Long) info[1]) > 0) continue;
            byte[] encrypted = ts.getKeptVoice(id);
            byte[] plain = encrypted == null ? ts.getMarker(id) : null;
            // Type 1 is kept voice data and type 2 is a marker. The marker is only read when there
            // is no voice data, and type 0 means neither.
            int type = encrypted != null ? 1 : plain != null ? 2 : 0;
            // Legacy bodies whose first byte is 5 are left out.
            if (plain != null && plain.length > 0 && (plain[0] & 0xFF) == 5) {
                continue;
            }
            // Bit 1 marks a secure row, 8 disguised and 16 shared; plain rows use bits 2 and 4
            // instead. For example, a disguised and shared message gets 1|8|16 = 25.
            int flags = 1 | (starred.contains(id) ? 8 : 0) | (locked.contains(id) ? 16 : 0);
            messages.add(new Message((String) info[0], (Long) info[1], (Boolean) info[2], body, type, encrypted != null ? encrypted : plain, flags));
        }
        // Ids already written in the first pass are left out of this second pass over all inbox
        // and sent texts.
        HashSet<Long> visibleIds = new HashSet<>(order);
        ArrayList<Message> alsoSurface = new ArrayList<>();
        ArrayList<Object[]> ordinary = null;
        try (Cursor cur = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.BODY},
                Telephony.Sms.TYPE + " IN (" + Telephony.Sms.MESSAGE_TYPE_INBOX
                        + "," + Telephony.Sms.MESSAGE_TYPE_SENT + ")", null, Telephony.Sms.DATE + " ASC")) {
            if (cur != null) {
                ordinary = new ArrayList<>();
                while (cur.moveToNext()) {
                    String source = cur.getString(1), plain = cur.getString(4);
                    // Rows with a null address or body are dropped. The array holds [id, address,
                    // date, sent, body], where index 3 is true for sent rows.
                    if (source != null && plain != null) ordinary.add(new Object[]{cur.getLong(0), source, cur.getLong(2), cur.getInt(3) == Telephony.Sms.MESSAGE_TYPE_SENT, plain});
                }
            }
        } catch (Exception e) {
            android.util.Log.w("SmsRepository", "allTexts failed", e);
            throw new IllegalStateException(e);
        }
        if (ordinary != null) {
            // Rows whose text equals the encrypted placeholder string are skipped below.
            String encryptedMarker = context.getString(R.string.placeholder_encrypted);
            dates = new HashMap<>();
            for (Object[] row : ordinary) if (!visibleIds.contains(row[0])) dates.put((Long) row[0], (Long) row[2]);
            HashSet<Long> exactOut = new HashSet<>();
            // loadIndexed returns one set and fills exactOut; these become flag bits 2 and 4, so a
            // row in both sets gets 6.
            HashSet<Long> duplicateOut = ts.loadIndexed(dates, exactOut);
            for (Object[] row : ordinary) {
                long providerId = (Long) row[0];
                String source = (String) row[1], text = (String) row[4];
                if (visibleIds.contains(providerId) || text.equals(encryptedMarker)) continue;
                SecureMessenger conversationStore = SmsFacade.getStore(context);
                if (DisappearUtil.lookupDuration(conversationStore.store.getTimerChanges(conversationStore.canonicalAddress(source)), (Long) row[2]) > 0) continue;
                int rowFlags = (duplicateOut.contains(providerId) ? 2 : 0)
                        | (exactOut.contains(providerId) ? 4 : 0);
                alsoSurface.add(new Message(source, (Long) row[2], (Boolean) row[3], text, 0, null, rowFlags));
            }
        }
        messages.addAll(alsoSurface);
        // Both passes are merged and sorted together before writing.
        messages.sort(new SortComparator(3));
        // Each pending key gets its own timestamp, one millisecond apart.
        long startedAt = System.currentTimeMillis();
        ArrayList<TimedBytes> keys = new ArrayList<>();
        ArrayList<byte[]> pending = ts.decryptedHashes();
        // Timestamps count down from startedAt, so three keys get t, t−1 and t−2; restore hands
        // each one to recordLastSeen.
        for (int i = 0; i < pending.size(); i += 1) keys.add(new TimedBytes(startedAt - i, pending.get(i)));
        // Only preferences that are set are saved.
        ArrayList<Setting> settings = new ArrayList<>();
        for (SettingDef def : (ArrayList<SettingDef>) SettingsRegistry.definitions) {
            Object raw = context.getApplicationContext().getSharedPreferences(def.group, Context.MODE_PRIVATE)
                    .getAll().get(def.key);
            if (raw == null) {
                continue;
            }
            Object value = raw;
            // defaultValue acts as a type tag: 1 means Boolean, 100 means Integer widened to Long,
            // 3 means String, and 4 means a set whose non-string members are dropped. A stored
            // value of a different type is skipped.
            if (def.defaultValue == 1 && value instanceof Boolean) {
                value = value;
            } else if (def.defaultValue == 100 && value instanceof Integer) {
                value = (long) (Integer) value;
            } else if (def.defaultValue == 3 && value instanceof String) {
                value = value;
            } else if (def.defaultValue == 4 && value instanceof Set) {
                java.util.HashSet<String> s = new java.util.HashSet<>();
                for (Object o : (Set<?>) value) {
                    if (o instanceof String) s.add((String) o);
                }
                value = s;
            } else {
                continue;
            }
            settings.add(new Setting(value, def.prefName));
        }
        long now = System.currentTimeMillis();
        // Only mutes whose Long expiry is still in the future are saved, under their own "muted:"
        // key.
        for (Map.Entry<String, ?> entry : context.getApplicationContext()
                .getSharedPreferences("wisp_chats", Context.MODE_PRIVATE).getAll().entrySet()) {
            if (entry.getKey().startsWith("muted:")
                    && entry.getValue() instanceof Long && (Long) entry.getValue() > now) {
                settings.add(new Setting((Long) entry.getValue(), entry.getKey()));
            }
        }
        byte[] payload;
        try {
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream o = new java.io.DataOutputStream(bo);
            // The layout is a version byte of 3, then startedAt, then count-prefixed sections in
            // the order chats, messages, settings, keys. The restore parser has to read the same
            // order.
            o.writeByte(3);
            o.writeLong(startedAt);
            o.writeInt(chats.size());
            for (Envelope chat : chats) {
                WispHandshake.writeBytes(o, chat.sender.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                WispHandshake.writeBytes(o, chat.body);
                o.writeBoolean(chat.encrypted);
                // A missing attachment is written as length 0 with a raw int length, not through
                // writeBytes.
                byte[] attachment = chat.attachment != null ? chat.attachment : new byte[0];
                o.writeInt(attachment.length);
                o.write(attachment);
                o.writeLong(chat.attachmentTime);
            }
            o.writeInt(messages.size());
            for (Message message : messages) {
                String address = message.address;
                int type = message.attachmentType;
                WispHandshake.writeBytes(o, address.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                o.writeLong(message.timestamp);
                o.writeBoolean(message.outgoing);
                WispHandshake.writeBytes(o, message.text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                // writeByte keeps the low 8 bits, and flags reach at most 31.
                o.writeByte(message.flags);
                o.writeByte(type);
                // The attachment is present only when the type is nonzero, so a reader must branch
                // on the type the same way.
                if (type != 0) WispHandshake.writeBytes(o, message.attachment);
            }
            o.writeInt(settings.size());
            for (Setting setting : settings) {
                Object value = setting.value;
                WispHandshake.writeBytes(o, setting.key.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                // The tags are 1 Boolean, 2 Long, 3 String and 4 for anything else, which here is
                // only the string set.
                o.writeByte(value instanceof Boolean ? 1 : value instanceof Long ? 2
                        : value instanceof String ? 3 : 4);
                WispHandshake.writeBytes(o, BackupPayload.encodeValue(value));
            }
            o.writeInt(keys.size());
            for (TimedBytes key : keys) {
                WispHandshake.writeBytes(o, key.data);
                o.writeLong(key.timestamp);
            }
            payload = bo.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e); // Writing to memory cannot fail
        }
        // Work on a copy of the key and wipe it afterwards
        byte[] keyCopy = identity.backupKey.clone();
        try {
            // A new SecureRandom is created for each call, while code and salt are passed through
            // unchanged.
            return BackupCodec.encrypt(keyCopy, payload, code, salt, new SecureRandom());
        } finally {
            java.util.Arrays.fill(keyCopy, (byte) 0);
        }
    }

    // Repacks 32-bit words into 30-bit limbs.
    public static void fromIntLimbs(int n, int[] r, int[] d) {
        // n is the number of bits left, and m the number of valid bits buffered in v. Each round
        // emits 30 bits and loads a new 32-bit word only when fewer than min(30, n) bits are
        // buffered. For n = 64, the rounds load w0 and emit (2 bits left), load w1 and emit (4
        // left), then emit the last 4. That gives 3 limbs, so d needs ceil(n/30) entries.
        int m = 0;
        long v = 0;
        int i = 0, j = 0;
        while (n > 0) {
            int c = Math.min(30, n);
            if (m < c) {
                // The mask stops sign extension, and v never holds more than 34 bits.
                v |= (r[i++] & 0xffffffffL) << m;
                m += 32;
            }

            d[j++] = (int) v & mask;
            v >>>= 30;
            m -= 30;
            n -= 30;
        }
    }

    // -1 when v equals the single-limb value a, else 0.
    public static int isZeroLimbs(int n, int a, int[] v) {
        // x is zero only when v[0] equals a and every higher limb is zero.
        int x = a ^ v[0];
        for (int i = 1; i < n; i++) x |= v[i];
        // For a nonzero x, (x>>>1 | x&1) lies in [1, 2^31−1], so subtracting 1 stays non-negative
        // and the shift gives 0. For x = 0 it gives −1 >> 31 = −1. There is no branch.
        return (x >>> 1 | x & 1) - 1 >> 31;
    }

    // Negates a in place and returns the sign of the top limb.
    public static int subLimbs(int[] a, int n) {
        // Computes 0 − a limb by limb with the borrow carried by an arithmetic shift. For example,
        // [1, 0] becomes [0x3fffffff, −1], which is −2^30 + 2^30 − 1 = −1, and the method returns
        // −1.
        int c = 0;
        int i = 0;
        for (n--; i < n; i++) {
            int v = c - a[i];
            a[i] = v & mask;
            c = v >> 30;
        }
        a[n] = c - a[n];
        return a[n] >> 30;
    }

    // Repacks 30-bit limbs into 32-bit words.
    public static void toIntLimbs(int n, int[] r, int[] d) {
        // The limbs are taken as values in [0, 2^30). Limbs are pulled until at least min(32, n)
        // bits are buffered, and then 32 bits are emitted. For n = 64, that is r0 and r1 (60 bits)
        // to emit the first word, then r2 (58 bits) to emit the second, so 3 limbs make 2 words.
        int a = 0;
        long v = 0;
        int i = 0, j = 0;
        while (n > 0) {
            while (a < Math.min(32, n)) {
                v |= (long) r[i++] << a;
                a += 30;
            }

            d[j++] = (int) v;
            v >>>= 32;
            a -= 32;
            n -= 32;
        }
    }

    // Decrypts a backup and restores chat keys, messages, settings and pending keys.
    public static RestoreResult restoreBackup(BackupActivity activity, byte[] blob, byte[] extra, ChessRegistry progress) throws IOException, BackupException {
        Context context = activity.getApplicationContext();
        Identity identity = BackupKeyStore.loadIdentity(context);
        // Work on a copy of the key and wipe it afterwards
        byte[] keyCopy = identity.backupKey.clone();
        BackupPayload backup;
        try {
            // Decryption and parsing finish before anything is written, so a BackupException or
            // IOException leaves the stores untouched.
            backup = BackupPayload.parse(BackupCodec.decrypt(keyCopy, blob, extra));
        } finally {
            java.util.Arrays.fill(keyCopy, (byte) 0);
        }
        progress.owner.postToMain(new BackupStepRunnable(progress, 0));
        MessageStore ts = MessageStore.getInstance(context);
        SecureMessenger store = SmsFacade.getStore(context);
        // keyS counts only contacts that were newly saved.
        int keyS = 0;
        // Chat keys are restored first
        for (Envelope chat : backup.envelopes) {
            // An existing contact keeps its current key and verification.
            if (ts.getContact(chat.sender) == null) {
                synchronized (ts) {
                    ts.saveContact(chat.sender, chat.body, chat.encrypted, false);
                    keyS += 1;
                }
            }

            // Chats that are not yet encrypted get a MessageDecryptTask under store.lock; a
            // failure is logged and the loop moves on.
            if (!store.buildChatState(chat.sender).isEncrypted()) {
                String conversationKey = store.canonicalAddress(chat.sender);
                synchronized (store.lock) {
                    try {
                        store.store.inTransaction(new MessageDecryptTask(store, conversationKey, chat.attachment, 1));
                    } catch (Exception e) {
                        MediaEngine.logWarning("Could not note a restored chat", e);
                    }
                }
                SmsFacade.notifyListeners();
            }
        }

        progress.owner.postToMain(new DispatchRunnable(progress, backup.envelopes.size(), 1));
        String encryptedMarker = context.getString(R.string.placeholder_encrypted);
        int done = 0, total = backup.messages.size();
        int index = 0;
        // Build the messages
        for (Message message : backup.messages) {
            progress.reportProgress(index++, total);
            String text = message.text;
            String sender = message.address;
            // True for types 1 (voice) and 2 (marker), the two kinds buildEncryptedBackup writes
            // with data.
            boolean plaintextFormat = message.attachmentType != 0
                    && (message.attachmentType == 1 || message.attachmentType == 2);
            long timestamp = message.timestamp;
            int flags = message.flags;
            // Bit 1 marks rows from the secure list; the else branch handles plain texts.
            if ((flags & 1) != 0) {
                Long restoredId;
                try {
                    // Looks for an existing SMS with the exact address and date and uses the first
                    // match. A query failure counts as no match, so a new row is inserted.
                    Cursor cur = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                            new String[]{Telephony.Sms._ID}, Telephony.Sms.ADDRESS + " = ? AND " + Telephony.Sms.DATE + " = ?",
                            new String[]{sender, String.valueOf(timestamp)}, null);
                    try (cur) {
                        restoredId = cur != null && cur.moveToFirst() ? cur.getLong(0) : null;
                    }
                } catch (Exception e) {
                    restoredId = null;
                }

                boolean newEmpty, hasBody = false, needsBody = false;
                // An existing row is skipped only when its body is stored and no attachment is
                // missing. For example, a row with a body and type 2 but no marker is written
                // again with the marker.
                if (restoredId != null) {
                    Long existingDate = SmsRepository.getMessageDate(context, restoredId);
                    hasBody = existingDate != null ? ts.loadBodies(Collections.singletonMap(restoredId, existingDate)).containsKey(restoredId) : false;
                    newEmpty = !hasBody;
                    if (plaintextFormat)
                        needsBody = message.attachmentType == 1 ? ts.getKeptVoice(restoredId) == null : ts.getMarker(restoredId) == null;
                    if (hasBody && !needsBody)
                        continue;
                } else {
                    // The new provider row shows the placeholder string, while the real text goes
                    // to the store through DraftWriteTask. If the insert fails, the message is
                    // skipped.
                    Uri row = SmsRepository.insertRestored(context, message.address, encryptedMarker,
                            message.timestamp, message.outgoing);
                    restoredId = row != null ? ContentUris.parseId(row) : null;
                    if (restoredId == null) continue;
                    newEmpty = true;
                    if (plaintextFormat) needsBody = true;
                }

                long messageId = restoredId;
                boolean staleData = needsBody && text.startsWith("This message needs a newer version of ");
                // Attachment data is written only when it is missing, and otherwise type 0 with no
                // data is passed.
                int attachType = needsBody ? message.attachmentType : 0;
                byte[] attachmentBody = needsBody ? message.attachment : null;
                ts.inTransaction(new DraftWriteTask(newEmpty, ts, messageId, message.text, attachType, attachmentBody, staleData));
                // Bits 8 and 16 put back the disguised and shared marks.
                if ((flags & (8 | 16)) != 0) {
                    if ((flags & 8) != 0) ts.setDisguised(messageId);
                    if ((flags & 16) != 0) ts.setShared(messageId);
                }

                done += 1;
            } else {
                // Plain rows are only inserted when no matching SMS from the same number exists.
                boolean restoredInbox = message.outgoing;
                boolean noPlaintext;
                try {
                    Cursor cur = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                            new String[]{Telephony.Sms.ADDRESS},
                            Telephony.Sms.DATE + " BETWEEN ? AND ? AND " + Telephony.Sms.TYPE + " = ? AND " + Telephony.Sms.BODY + " = ?",
                            new String[]{String.valueOf(timestamp - 2000L), String.valueOf(timestamp + 2000L),
                                    String.valueOf(restoredInbox ? Telephony.Sms.MESSAGE_TYPE_SENT : Telephony.Sms.MESSAGE_TYPE_INBOX), text}, null);
                    try (cur) {
                        while (true) {
                            if (cur != null && cur.moveToNext()) {
                                if (WispUtils.isSamePhoneNumber(sender, cur.getString(0))) {
                                    noPlaintext = false;
                                    break;
                                }

                                continue;
                            }

                            noPlaintext = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                    // A failed query counts as a match, so no row is inserted.
                    noPlaintext = false;
                }

                if (!noPlaintext) continue;
                Uri restoredSms = SmsRepository.insertRestored(context, message.address, message.text,
                        message.timestamp, message.outgoing);
                if (restoredSms == null) continue;
                // Bit 2 marks the row secure, with bit 4 passed as the second argument.
                if ((flags & 2) != 0)
                    ts.setSecure(ContentUris.parseId(restoredSms), (flags & 4) != 0);

                done += 1;
            }
        }

        progress.reportProgress(backup.messages.size(), backup.messages.size());
        progress.owner.postToMain(new BackupStepRunnable(progress, 1));
        // The revision is bumped before any setting is written.
        SettingsRegistry.revision += 1;
        // Only keys in the registry are restored, and the first backup entry with a matching name
        // wins.
        for (SettingDef settingDef : (ArrayList<SettingDef>) SettingsRegistry.definitions) {
            Object entry = null;
            for (Setting s : backup.settings)
                if (s.key.equals(settingDef.prefName)) {
                    entry = s.value;
                    break;
                }

            if (entry == null) {
                continue;
            }
            SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences(settingDef.group, Context.MODE_PRIVATE).edit();
            // Longs are clamped into [0, Integer.MAX_VALUE], so −5 becomes 0 and 3,000,000,000
            // becomes 2,147,483,647. A value whose type does not match the definition's tag is
            // skipped.
            if (settingDef.defaultValue == 1 && entry instanceof Boolean) edit.putBoolean(settingDef.key, (Boolean) entry);
            else if (settingDef.defaultValue == 100 && entry instanceof Long) edit.putInt(settingDef.key, (int) Math.max(0L, Math.min(Integer.MAX_VALUE, (Long) entry)));
            else if (settingDef.defaultValue == 3 && entry instanceof String) edit.putString(settingDef.key, (String) entry);
            else {
                if (!(settingDef.defaultValue == 4 && entry instanceof Set)) {
                    continue;
                }

                java.util.HashSet<String> s = new java.util.HashSet<>();
                for (Object o : (Set<?>) entry) {
                    if (o instanceof String) {
                        s.add((String) o);
                    }
                }

                edit.putStringSet(settingDef.key, s);
            }

            // Each definition gets its own editor, and apply writes it asynchronously.
            edit.apply();
        }

        {
            // A mute is restored only if it is still in the future at restore time, and mutes
            // already on the device stay.
            long now = System.currentTimeMillis();
            SharedPreferences.Editor ce = context.getApplicationContext().getSharedPreferences("wisp_chats", Context.MODE_PRIVATE).edit();
            for (Setting setting : backup.settings) {
                if (setting.key.startsWith("muted:")
                        && setting.value instanceof Long && (Long) setting.value > now) {
                    ce.putLong(setting.key, (Long) setting.value);
                }
            }
            ce.apply();
        }
        // Pending keys are recorded with the timestamps they carried in the backup.
        for (TimedBytes pendingKey : backup.timedBytes)
            ts.recordLastSeen(pendingKey.timestamp, pendingKey.data);
        // The result holds the number of new contacts and the number of messages written or
        // inserted.
        return new RestoreResult(keyS, done);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so any throwable, checked ones included, leaves
        // without a throws clause.
        throw (T) thrown;
    }

    /**
     * 2^30 − 1 selects the low 30 bits of a limb.
     */
    private static final int mask = 0x3fffffff;

}
