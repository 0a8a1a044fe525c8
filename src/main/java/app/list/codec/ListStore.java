/*
 * Holds one shared list's local state: committed items merged from changes, plus pending local
 * edits that are later folded into outgoing changes. Incoming changes go through applyUpdate, or
 * applyChange for local ones, and every item lands through putEntry, which merges state by version
 * and collapses items with the same normalized name. Local edits gather in pendingOverrides and
 * pendingName via setOverride; createUpdate or snapshot turns them into a ListChange and applies
 * it first, so the outgoing digest matches local state. buildList merges both layers for display,
 * and load and toBytes carry everything across restarts.
 */
package app.list.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Local state of a shared list. The item set has two layers:
 * <ul>
 *   <li>{@code entries} -- items committed by applied changes, see
 *       {@link ListChange}.</li>
 *   <li>{@code pendingOverrides} -- unflushed local edits, keyed by
 *       normalized name.</li>
 * </ul>
 * Entries whose normalized names are equal are merged into the one with the
 * lowest id in {@link #putEntry}; the merged-away id is kept as an alias.
 */
public final class ListStore {

	public final int id;
	/**
	 * Local side number; in applyUpdate, changes from the other side are applied as source 1 -
	 * ownerId.
	 */
	public final int ownerId;
	public String name;
	public long modifiedAt, sequence, revision;
	public int modifiedSource;
	/**
	 * counter is the last item index allocated locally, and horizon is the time bound used by
	 * isExpired; both only grow through the code here.
	 */
	public long counter, baseRevision, watermark, horizon;
	/**
	 * Tri-state stored as 0, 1 or 2: null means not known, otherwise whether the last checksum
	 * comparison in applyUpdate matched.
	 */
	public Boolean dirtyState;

	/** Committed entries by id, in insertion order. */
	public final LinkedHashMap<Long, ListItem> entries = new LinkedHashMap<>();

	/** Old id to current id, for entries merged by name. */
	public final HashMap<Long, Long> aliases = new HashMap<>();

	/** Changelog revisions applied so far. */
	public final TreeSet<Long> entryIds = new TreeSet<>();

	/** Normalized name to pending edit. */
	public final LinkedHashMap<String, ListEdit> pendingOverrides = new LinkedHashMap<>();

	/**
	 * A rename not yet flushed; it counts in pendingCount and takes precedence in getDisplayName.
	 */
	public String pendingName;

	/** Preferred order of unchecked items, by normalized name. */
	public final ArrayList<String> order = new ArrayList<>();

	public ListStore (int id, int ownerId) {
		this.id = id;
		this.ownerId = ownerId;
	}

	// region identity and versions

	public static String sanitizeName (String text) {
		// The text is trimmed and inner whitespace runs collapse to one space before cutting to 40
		// by ListChange.truncateUtf8, so blank input ends up as "List".
		String clean = ListChange.truncateUtf8(text.trim().replaceAll("\\s+", " "),
				40);
		return clean.isEmpty() ? "List" : clean;
	}

	public static boolean isExpired (ListItem item, long horizon) {
		// An item expires only while checked, once its check time plus the fixed span reaches the
		// horizon, e.g. checkedAt 100 with horizon 2592100 is expired, but 2592099 is not.
		return item.checked && item.checkedAt + 2592000L <= horizon;
	}

	/**
	 * Trim, strip combining marks after NFD, collapse whitespace and
	 * lowercase, so matching ignores case and accents.
	 */
	public static String normalizeKey (String text) {
		// NFD splits accented letters into base plus combining mark, so removing \p{M} turns "
		// Café  Crème " into "cafe creme".
		return Normalizer.normalize(text.trim(), Normalizer.Form.NFD)
				.replaceAll("\\p{M}", "")
				.replaceAll("\\s+", " ")
				.toLowerCase(Locale.ROOT);
	}

	public static boolean isNewer (int sourceId, int otherSourceId, long sourceVersion, long otherVersion) {
		// The higher version wins, and a tie goes to the lower source id, e.g. (0, 1, 5, 5) is
		// newer but (1, 0, 5, 5) is not, so both sides order any pair the same way.
		return sourceVersion > otherVersion
				|| (sourceVersion == otherVersion && sourceId < otherSourceId);
	}

	// endregion

	public static ListStore load (byte[] data) {
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
			int version = in.readByte();
			// Formats 2 and 3 share the layout; only 3 has the trailing order list.
			if (version != 2 && version != 3)
				throw new IllegalArgumentException("List state version");
			ListStore store = new ListStore(in.readInt(), in.readByte());
			store.name = in.readUTF();
			store.modifiedAt = in.readLong();
			store.modifiedSource = in.readByte();
			store.sequence = in.readLong();
			store.revision = in.readLong();
			store.counter = in.readLong();
			store.watermark = in.readLong();
			store.horizon = in.readLong();
			int dirty = in.readByte();
			// Byte 0 is null, 2 is true, and any other value is false, matching the encoding in
			// toBytes.
			store.dirtyState = dirty == 0 ? null : dirty == 2;
			store.baseRevision = in.readLong();

			for (int i = in.readInt(); i > 0; i--)
				store.entryIds.add(in.readLong());

			for (int i = in.readInt(); i > 0; i--) {
				ListItem item = new ListItem();
				item.itemId = in.readLong();
				item.name = in.readBoolean() ? in.readUTF() : null;
				item.checked = in.readBoolean();
				item.checkedAt = in.readLong();
				item.version = in.readLong();
				item.side = in.readByte();
				item.addedBy = in.readByte();
				item.addedRevision = in.readLong();
				store.entries.put(item.itemId, item);
			}

			for (int i = in.readInt(); i > 0; i--)
				store.aliases.put(in.readLong(), in.readLong());

			for (int i = in.readInt(); i > 0; i--) {
				ListEdit edit = new ListEdit();
				edit.text = in.readUTF();
				edit.offset = in.readLong();
				int checked = in.readByte();
				edit.done = checked == 0 ? null : checked == 2;
				// Edits are keyed again by the normalized text, so two stored edits whose texts
				// normalize alike keep only the later one.
				store.pendingOverrides.put(normalizeKey(edit.text), edit);
			}

			if (in.readBoolean())
				store.pendingName = in.readUTF();

			if (version >= 3)
				for (int i = in.readInt(); i > 0; i--)
					store.order.add(in.readUTF());

			return store;
		} catch (IOException error) {
			throw new IllegalArgumentException("Not a stored list", error);
		}
	}

	public boolean applyUpdate (ListChange update) {
		int senderId = update.revision;
		long changeVersion = update.modified;
		long revisionId = update.timestamp;

		// Accepted only when the change's revision field equals this list's id and its timestamp
		// is above baseRevision and not yet applied, so replaying a change returns false with no
		// effect.
		if (senderId == id && revisionId > baseRevision && !entryIds.contains(revisionId)) {
			applyChange(update, 1 - ownerId);
			entryIds.add(revisionId);

			// Kind 1 is the full snapshot form in applyChange; it raises the base, and retained
			// ids at or below it are dropped, since nextSequence counts up from the base.
			if (update.kind == 1) {
				baseRevision = Math.max(baseRevision, revisionId);
				entryIds.removeIf(retained -> retained <= baseRevision);
			}

			watermark = Math.max(watermark, changeVersion);
			// The checksum is only compared when every revision up to this one has been applied
			// contiguously and the change was built against the local revision; otherwise the
			// state is marked unknown.
			boolean liveState = nextSequence() == revisionId && changeVersion == revision;
			dirtyState = liveState ? Arrays.equals(computeChecksum(), update.digest) : null;

			return true;
		}

		return false;
	}

	/** Apply one changelog revision to committed state. */
	public void applyChange (ListChange update, int sourceId) {
		long sequenceId = update.timestamp;
		long creationVersion = update.created;

		sequence = Math.max(sequence, update.created);
		horizon = Math.max(horizon, update.checksum);

		// Kinds other than 1 are deltas of adds, toggles and a bulk check; kind 1 carries a full
		// item list.
		if (update.kind != 1) {
			if (update.title != null && isNewer(sourceId, modifiedSource, update.created, modifiedAt)) {
				name = update.title;
				modifiedAt = creationVersion;
				modifiedSource = sourceId;
			}

			for (int i = 0; i < update.addedNames.size(); i++) {
				ListItem entry = new ListItem();
				// Ids are (position + i) * 2 + source, e.g. position 5, i = 1, source 1 gives 13;
				// with sources 0 and 1 the two sides' ids differ in parity and cannot clash.
				entry.itemId = (update.position + i) * 2 + sourceId;
				entry.name = update.addedNames.get(i);
				entry.checked = false;
				entry.checkedAt = 0;
				entry.version = creationVersion;
				entry.side = sourceId;
				entry.addedBy = sourceId;
				entry.addedRevision = sequenceId;

				putEntry(entry);
			}

			for (ItemChange toggle : update.toggles) {
				long toggleId = toggle.itemId;
				boolean checked = toggle.checked;

				// The toggle id may belong to an entry merged away by name, so it is resolved
				// through aliases first.
				ListItem existing = entries.get(resolveId(toggleId));
				// A toggle from the same creation (version and side) as the entry updates it in
				// place; otherwise a new version is built and putEntry lets isNewer decide.
				if (existing != null && existing.version == creationVersion && existing.side == sourceId) {
					existing.checked = checked;
					existing.checkedAt = checked ? update.checksum : 0;
				} else {
					ListItem entry = new ListItem();
					entry.itemId = toggleId;
					entry.name = existing != null ? existing.name : null;
					entry.checked = checked;
					entry.checkedAt = checked ? update.checksum : 0;
					entry.version = creationVersion;
					entry.side = sourceId;

					// Unchecking stamps the item as added by this change, so a later bulk check
					// sees it; checking keeps the existing add stamp.
					if (!checked) {
						entry.addedBy = sourceId;
						entry.addedRevision = sequenceId;
					}
					if (existing != null && checked) {
						entry.addedBy = existing.addedBy;
						entry.addedRevision = existing.addedRevision;
					}

					putEntry(entry);
				}
			}

			if (update.bulk != null) {
				HashSet<Long> excluded = new HashSet<>();
				// Exception ids are resolved too, so an alias still protects the merged entry.
				for (Long excludedId : update.exceptions)
					excluded.add(resolveId(excludedId));

				for (ListItem entry : entries.values()) {
					// A bulk change reaches only items added no later than the change's boundary
					// for that side, not listed as exceptions, not expired, and whose state is
					// older or from this same creation.
					if ((entry.addedBy == sourceId ? entry.addedRevision <= sequenceId
									: entry.addedRevision <= update.modified)
							&& !excluded.contains(entry.itemId)
							&& !(isExpired(entry, update.checksum))
							&& (isNewer(sourceId, entry.side, update.created, entry.version)
									|| (entry.version == creationVersion && entry.side == sourceId))) {
						entry.checked = update.bulk;
						entry.checkedAt = update.bulk ? update.checksum : 0;
						entry.version = creationVersion;
						entry.side = sourceId;
					}
				}
			}
		} else {
			// The snapshot's name and its version and source fields are taken only if newer than
			// the current name, and each item then merges through putEntry by its own version.
			if (isNewer(update.sortOrder, modifiedSource, update.version, modifiedAt)) {
				name = update.title;
				modifiedAt = update.version;
				modifiedSource = update.sortOrder;
			}

			for (EntrySnapshot snapshot : update.items) {
				ListItem entry = new ListItem();
				entry.itemId = snapshot.itemId;
				entry.name = snapshot.name;
				entry.checked = snapshot.checked;
				entry.checkedAt = snapshot.checkedAt;
				entry.version = snapshot.version;
				entry.side = snapshot.side;
				entry.addedBy = snapshot.addedBy;
				entry.addedRevision = snapshot.addedRevision;

				putEntry(entry);
			}
		}
	}

	/**
	 * Returns the exception list when the affected items are better sent as
	 * a bulk check or uncheck of everything else, or {@code null}.
	 */
	public ArrayList<Long> findCandidates (ArrayList<Long> affected, boolean newStatus, long sequenceId, long changeId,
			ArrayList<Long> newItemIds) {
		// Below three affected items a bulk form is never chosen.
		if (affected.size() < 3)
			return null;

		ArrayList<Long> candidates = new ArrayList<>();
		for (ListItem entry : entries.values())
			if (!isExpired(entry, horizon) && entry.checked != newStatus
					&& (entry.addedBy == ownerId ? entry.addedRevision <= sequenceId : entry.addedRevision <= changeId))
				candidates.add(entry.itemId);
		// When checking, new items from the same change are not yet in entries but will be
		// unchecked, so they count as candidates.
		if (newStatus)
			for (long newItemId : newItemIds)
				if (!entries.containsKey(newItemId) && !candidates.contains(newItemId))
					candidates.add(newItemId);

		if (!candidates.containsAll(affected))
			return null;

		ArrayList<Long> remaining = new ArrayList<>(candidates);
		remaining.removeAll(affected);
		// Bulk pays only when the exceptions are fewer than the affected items, e.g. 5 candidates
		// and 3 affected leave 2 exceptions and bulk is used, while 6 and 3 leave 3 and it is not.
		return remaining.size() < affected.size() ? remaining : null;
	}

	public ListItem findByName (String key, boolean includeExpired) {
		// Returns the first entry in insertion order whose normalized name matches; expired
		// entries are skipped unless asked for.
		for (ListItem entry : entries.values())
			if (entry.name != null && normalizeKey(entry.name).equals(key)
					&& (includeExpired || !isExpired(entry, horizon)))
				return entry;
		return null;
	}

	public long resolveId (long itemId) {
		// A single lookup is enough because putEntry repoints older aliases whenever their target
		// is merged away.
		Long current = aliases.get(itemId);
		return current != null ? current : itemId;
	}

	/**
	 * Turns the pending edits into a delta change and applies it to committed
	 * state. Returns {@code null} when nothing is pending and the note is
	 * blank. The returned change carries the digest of the resulting state.
	 */
	public ListChange createUpdate (long changeVersion, String note) {
		if (pendingCount() == 0 && (note == null || note.isBlank()))
			return null;

		long revisionId = revision + 1;
		long sequenceId = sequence + 1;
		long sortOrder = changeVersion / 1000;
		long startPosition = nextSequence();
		// New ids follow the same (base + index) * 2 + owner form as applyChange, e.g. counter 4
		// and owner 1 give 11 and then 13.
		long idBase = counter + 1;

		ArrayList<String> addedNames = new ArrayList<>();
		HashMap<String, Long> pendingIds = new HashMap<>();
		ArrayList<Long> newItemIds = new ArrayList<>();
		for (var override : pendingOverrides.entrySet()) {
			ListEdit edit = override.getValue();
			// A nonzero offset is the id of an existing item, so only edits without one become
			// added names.
			if (edit.offset != 0) {
				pendingIds.put(override.getKey(), edit.offset);
				continue;
			}
			long newId = (idBase + addedNames.size()) * 2 + ownerId;
			pendingIds.put(override.getKey(), newId);
			newItemIds.add(newId);
			addedNames.add(edit.text);
		}

		ArrayList<Long> checkedItems = new ArrayList<>();
		ArrayList<Long> uncheckedItems = new ArrayList<>();
		for (var override : pendingOverrides.entrySet()) {
			ListEdit edit = override.getValue();
			// Edits with no checked state, and new items left unchecked, need no toggle, since
			// added items start unchecked.
			if (edit.done == null || (edit.offset == 0 && !edit.done))
				continue;
			(edit.done ? checkedItems : uncheckedItems).add(pendingIds.get(override.getKey()));
		}

		ArrayList<ItemChange> toggles = new ArrayList<>();
		Boolean bulkValue = null;
		List<Long> exceptions = Collections.emptyList();
		ArrayList<Long> candidates = findCandidates(checkedItems, true,
				revisionId, startPosition, newItemIds);
		if (candidates != null) {
			bulkValue = true;
			exceptions = candidates;
		} else {
			for (long itemId : checkedItems)
				toggles.add(new ItemChange(itemId, true));
		}

		// Only one bulk form fits in a change; if checking already took it, unchecks go out as
		// single toggles.
		if (bulkValue == null && (candidates = findCandidates(uncheckedItems, false,
				revisionId, startPosition, newItemIds)) != null) {
			bulkValue = false;
			exceptions = candidates;
		} else {
			for (long itemId : uncheckedItems)
				toggles.add(new ItemChange(itemId, false));
		}

		ListChange update = ListChange.create(id, revisionId, startPosition, sequenceId, sortOrder, new byte[4],
				pendingName, idBase, addedNames, toggles, bulkValue, exceptions, note);

		// The change is applied locally as the owner before counters advance, then pending edits
		// are cleared, so the digest reflects the state a peer should reach.
		applyChange(update, ownerId);
		counter += addedNames.size();
		revision = revisionId;
		pendingOverrides.clear();
		pendingName = null;
		dirtyState = null;
		byte[] digest = computeChecksum();
		// Rebuilt with the digest of the state after applying it; every other field is copied from
		// the applied change.
		return new ListChange(2, update.revision, update.timestamp, update.modified,
				update.created, update.checksum, digest, 0, 0, Collections.emptyList(), update.title,
				update.position, update.addedNames, update.toggles, update.bulk, update.exceptions,
				update.note);
	}

	public boolean hasPending () {
		// True once any local revision, base revision or retained applied revision exists,
		// regardless of pending edits.
		return revision > 0 || baseRevision > 0 || !entryIds.isEmpty();
	}

	/**
	 * Four-byte SHA-256 digest over the list name and each live item's
	 * normalized name and checked state, in name order.
	 */
	public byte[] computeChecksum () {
		// The TreeMap sorts by normalized name, so the digest does not depend on insertion order;
		// expired and nameless items are left out.
		TreeMap<String, Boolean> content = new TreeMap<>();
		for (ListItem entry : entries.values())
			if (entry.name != null && !isExpired(entry, horizon))
				content.put(normalizeKey(entry.name), entry.checked);

		var text = new StringBuilder(name).append('\n');
		// E.g. a list named "Groceries" with "milk" checked hashes the text "Groceries\nmilk1\n",
		// and only the first four bytes are kept.
		content.forEach((key, checked) -> text.append(key).append(checked ? '1' : '0').append('\n'));

		try {
			return Arrays.copyOf(MessageDigest.getInstance("SHA-256")
					.digest(text.toString().getBytes(StandardCharsets.UTF_8)), 4);
		} catch (NoSuchAlgorithmException error) {
			throw new IllegalStateException(error);
		}
	}

	/**
	 * Merges an entry by id, then collapses entries with the same normalized
	 * name into the one with the lowest id; each collapsed id is recorded as
	 * an alias of the survivor.
	 */
	public void putEntry (ListItem entry) {
		long canonicalId = resolveId(entry.itemId);
		ListItem subject = entries.get(canonicalId);

		if (subject == null) {
			entry.itemId = canonicalId;
			entries.put(canonicalId, entry);
		} else {
			// A nameless entry, such as one made by a toggle for an unknown id, picks up a name
			// when one arrives.
			if (entry.name != null && subject.name == null)
				subject.name = entry.name;

			if (isNewer(entry.side, subject.side,
					entry.version, subject.version)) {
				subject.checked = entry.checked;
				subject.checkedAt = entry.checkedAt;
				subject.version = entry.version;
				subject.side = entry.side;
				subject.addedBy = entry.addedBy;
				subject.addedRevision = entry.addedRevision;
			}

			entry = subject;
		}

		if (entry.name != null) {
			String key = normalizeKey(entry.name);
			// Iterates a copy because collapsed entries are removed from entries inside the loop.
			for (ListItem other : new ArrayList<>(entries.values())) {
				if (other == entry || other.name == null
						|| !normalizeKey(other.name).equals(key))
					continue;

				// The lowest id survives on every side, e.g. entries 11 "Milk" and 6 "milk" leave
				// 6, with 11 as its alias.
				ListItem survivor = other.itemId < entry.itemId ? other : entry;
				ListItem collapsed = survivor == other ? entry : other;

				// The newer creation data wins, but the survivor's id lives on.
				if (isNewer(collapsed.side, survivor.side, collapsed.version, survivor.version)) {
					survivor.checked = collapsed.checked;
					survivor.checkedAt = collapsed.checkedAt;
					survivor.version = collapsed.version;
					survivor.side = collapsed.side;
					survivor.addedBy = collapsed.addedBy;
					survivor.addedRevision = collapsed.addedRevision;
				}

				entries.remove(Long.valueOf(collapsed.itemId));
				aliases.put(collapsed.itemId, survivor.itemId);
				// Aliases pointing at the collapsed id are moved to the survivor, keeping every
				// alias one hop from a live entry.
				for (var alias : aliases.entrySet())
					if (alias.getValue() == collapsed.itemId)
						alias.setValue(survivor.itemId);

				entry = survivor;
			}
		}
	}

	/** The effective view: entries plus pending overrides, order-preserving. */
	public ArrayList<ListItem2> buildList () {
		var unchecked = new ArrayList<ListItem2>();
		var checked = new ArrayList<ListItem2>();
		var seen = new HashSet<String>();

		for (ListItem entry : entries.values()) {
			if (entry.name == null)
				continue;

			String key = normalizeKey(entry.name);
			ListEdit pending = pendingOverrides.get(key);
			// An expired entry stays hidden unless a pending edit unchecks it, which brings it
			// back.
			if (isExpired(entry, horizon) && (pending == null || pending.done == null || pending.done))
				continue;
			seen.add(key);

			// The side is passed only for committed checked items; pending items pass -1 and take
			// their checked state from the edit when it has one.
			ListItem2 item = pending == null
					? new ListItem2(key, entry.name, entry.checked, entry.checked ? entry.side : -1, false)
					: new ListItem2(key, entry.name,
							pending.done != null ? pending.done : entry.checked, -1, true);

			(item.checked ? checked : unchecked).add(item);
		}

		// Pending edits with no committed entry, such as new items, are added from their own text.
		for (var override : pendingOverrides.entrySet()) {
			if (seen.contains(override.getKey()))
				continue;
			ListEdit pending = override.getValue();
			boolean isChecked = pending.done != null && pending.done;
			(isChecked ? checked : unchecked).add(new ListItem2(override.getKey(),
					pending.text, isChecked, -1, true));
		}

		// Unchecked items follow the stored order; items not in it go after them.
		if (!order.isEmpty()) {
			HashMap<String, Integer> position = new HashMap<>();
			for (int index = 0; index < order.size(); index++)
				position.putIfAbsent(order.get(index), index);
			ArrayList<ListItem2> placed = new ArrayList<>(), floating = new ArrayList<>();
			for (ListItem2 item : unchecked)
				(position.containsKey(item.key) ? placed : floating).add(item);
			// Floating items keep their previous relative order, since only placed ones are
			// sorted.
			placed.sort((a, b) -> Integer.compare(position.get(a.key), position.get(b.key)));
			unchecked.clear();
			unchecked.addAll(placed);
			unchecked.addAll(floating);
		}

		// Checked items always come after all unchecked ones.
		unchecked.addAll(checked);
		return unchecked;
	}

	/** Serializes the state in format version 3, as read by {@link #load}. */
	public byte[] toBytes () {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);

			// Always writes format 3, so the order list is saved even when empty.
			out.writeByte(3);
			out.writeInt(id);
			out.writeByte(ownerId);
			// writeUTF fails on text longer than 65535 encoded bytes, and the IOException becomes
			// an IllegalStateException below.
			out.writeUTF(name);
			out.writeLong(modifiedAt);
			out.writeByte(modifiedSource);
			out.writeLong(sequence);
			out.writeLong(revision);
			out.writeLong(counter);
			out.writeLong(watermark);
			out.writeLong(horizon);
			out.writeByte(dirtyState == null ? 0 : dirtyState ? 2 : 1);
			out.writeLong(baseRevision);

			out.writeInt(entryIds.size());
			for (long revisionId : entryIds)
				out.writeLong(revisionId);

			out.writeInt(entries.size());
			for (ListItem entry : entries.values()) {
				out.writeLong(entry.itemId);
				out.writeBoolean(entry.name != null);
				if (entry.name != null)
					out.writeUTF(entry.name);
				out.writeBoolean(entry.checked);
				out.writeLong(entry.checkedAt);
				out.writeLong(entry.version);
				out.writeByte(entry.side);
				out.writeByte(entry.addedBy);
				out.writeLong(entry.addedRevision);
			}

			out.writeInt(aliases.size());
			for (var alias : aliases.entrySet()) {
				out.writeLong(alias.getKey());
				out.writeLong(alias.getValue());
			}

			out.writeInt(pendingOverrides.size());
			for (ListEdit edit : pendingOverrides.values()) {
				out.writeUTF(edit.text);
				out.writeLong(edit.offset);
				out.writeByte(edit.done == null ? 0 : edit.done ? 2 : 1);
			}

			out.writeBoolean(pendingName != null);
			if (pendingName != null)
				out.writeUTF(pendingName);

			out.writeInt(order.size());
			for (String key : order)
				out.writeUTF(key);

			return buffer.toByteArray();
		} catch (IOException error) {
			throw new IllegalStateException(error);
		}
	}

	// region local edits

	/**
	 * Sets the pending checked state of an item by normalized name; the edit
	 * is dropped again when it matches the committed state.
	 */
	public void setOverride (String key, boolean done) {
		// Expired entries are not found here, so an edit for one is only kept if an edit already
		// exists.
		ListItem entry = findByName(key, false);
		ListEdit edit = pendingOverrides.get(key);

		if (entry != null || edit != null) {
			if (edit == null) {
				edit = new ListEdit();
				// A new edit records the entry's id as its offset, which createUpdate uses to send
				// a toggle instead of an add.
				edit.text = entry.name;
				edit.offset = entry.itemId;
				pendingOverrides.put(key, edit);
			}

			edit.done = Boolean.valueOf(done);

			// When the requested state equals the committed state of a live existing item, the
			// edit is dropped rather than sent as a no-op.
			if (edit.offset != 0 && entry != null && entry.checked == done && !isExpired(entry, horizon))
				pendingOverrides.remove(key);

		}
	}

	/** Flushes pending edits, then returns committed state as a full snapshot change. */
	public ListChange snapshot (long changeVersion, String note) {
		// Flushing raises the revision, and the decrement lets the snapshot reuse that number; the
		// flushed delta itself is not returned.
		if (pendingCount() > 0) {
			createUpdate(changeVersion, null);
			revision--;
		}

		long revisionId = revision + 1;
		long sequenceId = sequence + 1;
		long sortOrder = changeVersion / 1000;
		sequence = sequenceId;
		// The horizon moves up to the change time in seconds, e.g. changeVersion 5000000 gives
		// 5000, so items past expiry are left out of the snapshot.
		horizon = Math.max(horizon, sortOrder);
		revision = revisionId;
		dirtyState = null;

		var snapshots = new ArrayList<EntrySnapshot>();
		for (ListItem entry : entries.values())
			if (entry.name != null && !isExpired(entry, horizon))
				snapshots.add(new EntrySnapshot(entry.itemId, entry.name, entry.checked,
						entry.checkedAt, entry.version, entry.side, entry.addedBy, entry.addedRevision));

		return ListChange.createFromItems(id, revisionId, nextSequence(), sequenceId, sortOrder,
				computeChecksum(), name, Math.max(modifiedAt, 0), modifiedSource,
				snapshots, note);
	}

	// endregion

	public long nextSequence () {
		// Walks up from the base through contiguous applied revisions, e.g. base 3 with {4, 5, 7}
		// gives 5.
		long candidate = baseRevision;
		while (entryIds.contains(candidate + 1))
			candidate++;
		return candidate;
	}

	public String getDisplayName () {
		return pendingName != null ? pendingName : name;
	}

	public int pendingCount () {
		return pendingOverrides.size() + (pendingName != null ? 1 : 0);
	}
}
