package app.list.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One change of a shared list as it travels in a message (item type 10): kind 1 is a full
 * snapshot of the list, kind 2 the edits since the last change. Both carry the list id, the
 * revision numbers that order changes, and the digest of the list after the change.
 */
public final class ListChange {
    /** Texts and notes are cut to this many UTF-8 bytes. */
    public static final int MAX_TEXT = 120;

    public final int kind;
    /** The id of the list. */
    public final int revision;
    /** The revision this change makes. */
    public final long timestamp;
    /** The revision of the other side the change was made against. */
    public final long modified;
    /** The sequence number of the change. */
    public final long created;
    /** The change's clock, in seconds since the epoch divided by 1000. */
    public final long checksum;
    /** The first 4 bytes of the digest of the list after the change. */
    public final byte[] digest;
    /** Snapshot: the side that last renamed the list. */
    public final int sortOrder;
    /** Snapshot: the version of that rename. */
    public final long version;
    /** Snapshot: every item. */
    public final List<EntrySnapshot> items;
    /** The list's name, or null when unchanged. */
    public final String title;
    /** Edits: the id base of the items added. */
    public final long position;
    public final List<String> addedNames;
    public final List<ItemChange> toggles;
    /** Edits: everything ticked (true) or unticked (false) except the exceptions, or null. */
    public final Boolean bulk;
    public final List<Long> exceptions;
    /** A note sent with the change, or null. */
    public final String note;

    public ListChange(int kind, int revision, long timestamp, long modified, long created, long checksum, byte[] digest,
                      int sortOrder, long version, List<EntrySnapshot> items, String title, long position,
                      List<String> addedNames, List<ItemChange> toggles, Boolean bulk, List<Long> exceptions, String note) {
        this.kind = kind;
        this.revision = revision;
        this.timestamp = timestamp;
        this.modified = modified;
        this.created = created;
        this.checksum = checksum;
        this.digest = digest;
        this.sortOrder = sortOrder;
        this.version = version;
        this.items = items;
        this.title = title;
        this.position = position;
        this.addedNames = addedNames;
        this.toggles = toggles;
        this.bulk = bulk;
        this.exceptions = exceptions;
        this.note = note;
    }

    /** The edits since the last change. */
    public static ListChange create(int listId, long revision, long against, long sequence, long clock, byte[] digest,
                                    String title, long idBase, List<String> addedNames, List<ItemChange> toggles,
                                    Boolean bulk, List<Long> exceptions, String note) {
        return new ListChange(2, listId, revision, against, sequence, clock, digest, 0, 0L, Collections.emptyList(), title,
                idBase, addedNames, toggles, bulk, exceptions, note);
    }

    /** The whole list. */
    public static ListChange createFromItems(int listId, long revision, long against, long sequence, long clock,
                                             byte[] digest, String title, long renamedAt, int renamedBy,
                                             List<EntrySnapshot> items, String note) {
        return new ListChange(1, listId, revision, against, sequence, clock, digest, renamedBy, renamedAt, items, title,
                0L, Collections.emptyList(), Collections.emptyList(), null, Collections.emptyList(), note);
    }

    /** At most maxBytes of UTF-8, never cutting a character in two. */
    public static String truncateUtf8(String text, int maxBytes) {
        if (text.getBytes(StandardCharsets.UTF_8).length <= maxBytes) {
            return text;
        }
        StringBuilder out = new StringBuilder();
        int used = 0;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            int size = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8).length;
            if (used + size > maxBytes) {
                break;
            }
            out.appendCodePoint(codePoint);
            used += size;
            i += Character.charCount(codePoint);
        }
        return out.toString();
    }

    public byte[] toBytes() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(kind);
            out.writeInt(revision);
            out.writeLong(timestamp);
            out.writeLong(modified);
            out.writeLong(created);
            out.writeLong(checksum);
            out.write(digest, 0, 4);
            writeText(out, title);
            if (kind == 1) {
                out.writeByte(sortOrder);
                out.writeLong(version);
                out.writeShort(items.size());
                for (EntrySnapshot item : items) {
                    out.writeLong(item.itemId);
                    out.writeUTF(truncateUtf8(item.name, MAX_TEXT));
                    out.writeBoolean(item.checked);
                    out.writeLong(item.checkedAt);
                    out.writeLong(item.version);
                    out.writeByte(item.side);
                    out.writeByte(item.addedBy);
                    out.writeLong(item.addedRevision);
                }
            } else {
                out.writeLong(position);
                out.writeShort(addedNames.size());
                for (String name : addedNames) {
                    out.writeUTF(truncateUtf8(name, MAX_TEXT));
                }
                out.writeShort(toggles.size());
                for (ItemChange toggle : toggles) {
                    out.writeLong(toggle.itemId);
                    out.writeBoolean(toggle.checked);
                }
                // 0 no bulk change, 1 untick all, 2 tick all.
                out.writeByte(bulk == null ? 0 : bulk ? 2 : 1);
                out.writeShort(exceptions.size());
                for (Long id : exceptions) {
                    out.writeLong(id);
                }
            }
            writeText(out, note);
            return buffer.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Reads what toBytes wrote; anything else throws IllegalArgumentException. */
    public static ListChange parse(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            int kind = in.readByte();
            if (kind != 1 && kind != 2) {
                throw new IllegalArgumentException("List change kind " + kind);
            }
            int listId = in.readInt();
            long timestamp = in.readLong();
            long modified = in.readLong();
            long created = in.readLong();
            long checksum = in.readLong();
            byte[] digest = new byte[4];
            in.readFully(digest);
            String title = readText(in);
            ListChange change;
            if (kind == 1) {
                int sortOrder = in.readByte();
                long version = in.readLong();
                ArrayList<EntrySnapshot> items = new ArrayList<>();
                for (int n = in.readUnsignedShort(); n > 0; n--) {
                    items.add(new EntrySnapshot(in.readLong(), in.readUTF(), in.readBoolean(), in.readLong(), in.readLong(),
                            in.readByte(), in.readByte(), in.readLong()));
                }
                String note = readText(in);
                change = new ListChange(1, listId, timestamp, modified, created, checksum, digest, sortOrder, version, items,
                        title, 0L, Collections.emptyList(), Collections.emptyList(), null, Collections.emptyList(), note);
            } else {
                long position = in.readLong();
                ArrayList<String> names = new ArrayList<>();
                for (int n = in.readUnsignedShort(); n > 0; n--) {
                    names.add(in.readUTF());
                }
                ArrayList<ItemChange> toggles = new ArrayList<>();
                for (int n = in.readUnsignedShort(); n > 0; n--) {
                    toggles.add(new ItemChange(in.readLong(), in.readBoolean()));
                }
                int bulk = in.readByte();
                ArrayList<Long> exceptions = new ArrayList<>();
                for (int n = in.readUnsignedShort(); n > 0; n--) {
                    exceptions.add(in.readLong());
                }
                String note = readText(in);
                change = new ListChange(2, listId, timestamp, modified, created, checksum, digest, 0, 0L,
                        Collections.emptyList(), title, position, names, toggles,
                        bulk == 0 ? null : Boolean.valueOf(bulk == 2), exceptions, note);
            }
            if (in.available() > 0) {
                throw new IllegalArgumentException("Bytes after the list change");
            }
            return change;
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a list change", e);
        }
    }

    /** One line for the conversation: the list's name and what changed. */
    public String describe() {
        String name = title == null || title.isEmpty() ? "List" : title;
        StringBuilder line = new StringBuilder("\uD83D\uDCCB ").append(name);
        if (kind == 1) {
            line.append(" \u00b7 ").append(items.size()).append(items.size() == 1 ? " item" : " items");
        } else {
            int ticked = 0;
            for (ItemChange toggle : toggles) {
                ticked += toggle.checked ? 1 : 0;
            }
            if (!addedNames.isEmpty()) {
                line.append(" \u00b7 ").append(addedNames.size()).append(" added");
            }
            if (ticked > 0 || Boolean.TRUE.equals(bulk)) {
                line.append(" \u00b7 ").append(Boolean.TRUE.equals(bulk) ? "all ticked" : ticked + " ticked");
            }
            if (toggles.size() > ticked || Boolean.FALSE.equals(bulk)) {
                line.append(" \u00b7 ").append(Boolean.FALSE.equals(bulk) ? "all unticked" : (toggles.size() - ticked) + " unticked");
            }
        }
        if (note != null && !note.isEmpty()) {
            line.append('\n').append(note);
        }
        return line.toString();
    }

    public static void writeText(DataOutputStream out, String text) throws IOException {
        out.writeBoolean(text != null);
        if (text != null) {
            out.writeUTF(truncateUtf8(text, MAX_TEXT));
        }
    }

    public static String readText(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
