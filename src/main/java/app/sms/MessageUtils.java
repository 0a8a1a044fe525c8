package app.sms;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.provider.Telephony;
import android.view.Gravity;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import com.google.common.util.concurrent.ListenableFuture;

import app.session.Batch;
import app.session.EncodedItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.core.WispUtils;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.voice.Codec2;

import app.util.ActionKind;


import app.math.BackupKeyStore;
import app.math.MnemonicException;

import app.voice.VoiceNote;

public abstract class MessageUtils
{
    /**
     * Caches the outcome in codec2Loaded, so the native library is loaded at most once and a
     * failed load is never retried; synchronized keeps concurrent callers from loading twice.
     */
    public static synchronized boolean loadCodec2Library()
    {
        // A null value means no load has been attempted yet.
        if (codec2Loaded == null)
        {
            try
            {
                System.loadLibrary("wispcodec2");
                codec2Loaded = true;
            }
            catch (UnsatisfiedLinkError e)
            {
                codec2Loaded = false;
            }
        }

        return codec2Loaded;
    }

    /**
     * Deletes everything inside a directory, descending into subdirectories.
     */
    public static void deleteRecursively(File fileOrDirectory)
    {
        // listFiles() gives null for a missing path or a plain file, so those inputs delete
        // nothing.
        var files = fileOrDirectory == null ? null : fileOrDirectory.listFiles();
        if (files != null) for (var i : files)
        {
            // A directory is emptied before its own delete, since File.delete only removes empty
            // directories.
            if (i.isDirectory()) deleteRecursively(i);
            i.delete();
        }
    }

    /**
     * Return an <code>overlay</code> of width <code>width</code> and height
     * <code>height</code> on top of a <code>base</code> <code>Drawable</code>.
     * Parameters <code>width</code> and <code>height</code> may be set to
     * <code>-1</code> to use <code>overlay</code>'s default width and height.
     * An overlay larger than <code>base</code> is shrunk to fit it while
     * keeping its aspect ratio.
     */
    public static Drawable overlayDrawable(Drawable base, Drawable overlay, int width, int height)
    {
        if (base == null) return overlay;
        else if (overlay == null) return base;

        // When the overlay has no intrinsic size (-1), the base's size is used instead.
        if (width == -1)
        {
            width = overlay.getIntrinsicWidth();
            if (width == -1) width = base.getIntrinsicWidth();
        }

        if (height == -1)
        {
            height = overlay.getIntrinsicHeight();
            if (height == -1) height = base.getIntrinsicHeight();
        }

        // Example: a 200x100 overlay on a 100x100 base has ratio 2 >= 1, so it becomes 100x50.
        if (width > base.getIntrinsicWidth() || height > base.getIntrinsicHeight())
        {
            float ratio = (float) width / height;

            if (ratio >= (float) base.getIntrinsicWidth() / base.getIntrinsicHeight())
            {
                width = base.getIntrinsicWidth();
                height = (int) (width / ratio);
            }
            else
            {
                height = base.getIntrinsicHeight();
                width = (int) (height * ratio);
            }
        }

        var layers = new LayerDrawable(new Drawable[] {base, overlay});
        // Layer 1 is the overlay; layer 0, the base, keeps its own bounds.
        layers.setLayerSize(1, width, height);
        layers.setLayerGravity(1, Gravity.CENTER);
        return layers;
    }

    /**
     * Return a mutated <code>Drawable</code> with tint mode <code>mode</code>
     * when <code>colors</code> is not <code>null</code>, otherwise the
     * <code>drawable</code> itself.
     */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList colors, PorterDuff.Mode mode)
    {
        if (drawable == null) return null;
        else if (colors != null)
        {
            drawable = drawable.mutate();
            drawable.setTintList(colors);
            if (mode != null) drawable.setTintMode(mode);
        }
        return drawable;
    }

    /**
     * Encodes a list of items.
     *
     * @param items a list of 1 to 16 items
     * @return encoded items
     */
    public static byte[] encodeItems(List<EncodedItem> items)
    {
        // At most 16 items, matching the limit parseItems enforces.
        if (items.isEmpty() || items.size() > 0x10) throw new IllegalArgumentException(items.size() + " items");

        var data = new ByteArrayOutputStream();

        for (var i = 0; i < items.size(); i++)
        {
            var item = items.get(i);
            var last = i == items.size() - 1;
            // Header byte: bits 0-4 type, 0x20 marks the last item, 0x40 the item's flag.
            int flags = item.type | (last ? 0x20 : 0) | (item.optional ? 0x40 : 0), length;
            var lengthData = item.data;

            data.write(flags);

            // The last item has no length; its data runs to the end of the output.
            if (!last)
            {
                // Length is written in 7-bit groups, lowest first, 0x80 meaning more follow; 300
                // becomes 0xAC 0x02. parseItems reads at most three groups, so only lengths below
                // 2,097,152 round-trip.
                length = lengthData.length; while (length >= 0x80) { data.write(0x80 | (length & 0x7f)); length >>>= 7; }
                data.write(length);
            }

            data.write(lengthData, 0, lengthData.length);
        }

        return data.toByteArray();
    }

    /**
     * Decodes a Codec2 voice.
     *
     * @return decoded samples
     */
    public static short[] decodeVoice(VoiceNote voiceNote) {
        try (var codec2 = new Codec2(voiceNote.mode)) {
            var frameSize = codec2.bytesPerFrame();
            int bitsPerSample = VoiceNote.bitsPerSample(voiceNote.mode);
            var data = new byte[voiceNote.frameCount * frameSize];

            // Input bits are packed back to back, bitsPerSample per frame, most significant bit
            // first; i runs across all frames.
            for (int i = 0, index = 0; index < voiceNote.frameCount; index++) for (int i2 = 0; i2 < bitsPerSample; i2++)
            {
                var bit = (voiceNote.data[i / 8] >> (7 - i % 8)) & 0x1;
                // The output array starts zeroed, so only set bits need writing.
                if (bit != 0)
                {
                    // Each frame starts on its own frameSize-byte boundary; with 12 bits per frame
                    // and 2-byte frames, frame 1 is read from bit 12 and written from bit 16.
                    int index2 = index * frameSize * 8 + i2;
                    data[index2 / 8] |= (byte) (1 << (7 - index2 % 8));
                }

                i++;
            }

            return codec2.decode(data);
        }
    }

    /**
     * Encodes samples with Codec2 in the given mode.
     *
     * @return encoded voice
     */
    public static VoiceNote encodeVoice(short[] samples, int mode, boolean equalized)
    {
        try (var codec2 = new Codec2(mode))
        {
            if (equalized && mode == 8)
            {
                codec2.enableEqualizer();
                codec2.encode(samples);
            }

            var data = codec2.encode(samples);
            return VoiceNote.repack(mode, codec2.bytesPerFrame(), data);
        }
    }

    /**
     * Wipes all of the app's data.
     */
    public static void wipeAppData(Context context, ArrayList users)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, MnemonicException, GeneralSecurityException {
        var app = context.getApplicationContext();

        // The phrase is checked before anything is wiped.
        WispUtils.getBip39Instance().toEntropy(users);

        // Delete placeholder messages of encrypted SMS
        app.getContentResolver().delete(Telephony.Sms.CONTENT_URI, "body=?", new String[]{app.getString(R.string.placeholder_encrypted)});

        // Delete databases
        for (var database : app.databaseList()) app.deleteDatabase(database);

        // Delete preferences
        var appDataDir = new File(app.getApplicationInfo().dataDir, "shared_prefs");
        // list() gives null when shared_prefs does not exist.
        var preferences = appDataDir.list();
        if (preferences != null) for (var preference : preferences)
            if (preference.endsWith(".xml")) app.deleteSharedPreferences(preference.substring(0, preference.length() - ".xml".length()));

        // Delete files
        deleteRecursively(app.getFilesDir());
        deleteRecursively(app.getNoBackupFilesDir());
        deleteRecursively(app.getCacheDir());
        BackupKeyStore.reset(app, users);
    }

    /**
     * Returns <code>state</code> with {@link android.R.attr#state_checked},
     * put in its first empty slot or appended; unchanged if already present.
     */
    public static int[] withCheckedState(int[] state)
    {
        int index;

        // A zero entry marks the first free slot; scanning stops there.
        for (index = 0; index < state.length; index++) if (state[index] == android.R.attr.state_checked) return state;
            else if (state[index] == 0) break;

        if (index != state.length)
        {
            // Cloned so the caller's array is never modified.
            state = state.clone();
            state[index] = android.R.attr.state_checked;
        }
        else
        {
            // No free slot: {a} becomes {a, checked}.
            state = Arrays.copyOf(state, state.length + 1);
            state[state.length - 1] = android.R.attr.state_checked;
        }

        return state;
    }

    /**
     * Returns <code>android.text.EmojiConsistency.getEmojiConsistencySet()</code>
     * through reflection, or an empty set when it is unavailable or holds
     * anything other than <code>int[]</code> entries.
     */
    public static Set loadEmojiConsistencySet()
    {
        try
        {
            // Looked up by reflection because the class may be missing at runtime; any failure,
            // including a missing class or method, falls to the catch.
            var set = (Set) Class.forName("android.text.EmojiConsistency").getMethod("getEmojiConsistencySet").invoke(null);
            if (set == null) return Collections.EMPTY_SET;
            for (var object : set) if (!(object instanceof int[])) return Collections.EMPTY_SET;
            return set;
        }
        catch (Throwable throwable)
        {
            return Collections.EMPTY_SET;
        }
    }

    /**
     * Creates a future that the resolver completes; an exception thrown by
     * the resolver fails the future.
     */
    public static ListenableFuture createContext(CallbackToFutureAdapter.Resolver resolver)
    {
        return CallbackToFutureAdapter.getFuture(resolver);
    }

    /**
     * Parses a list of items from encoded items.
     *
     * @param data item flags followed by associated items
     * @return up to 16 parsed items, or an empty flagged batch when an item
     *         header has its top bit set
     */
    public static Batch parseItems(byte[] data)
    {
        var items = new ArrayList<EncodedItem>(0x10);

        for (int dataItem = 0; dataItem < data.length;)
        {
            var header = data[dataItem++];
            // A header with its top bit set ends parsing at once with no items.
            if ((header & 0x80) != 0) return new Batch(Collections.EMPTY_LIST, true);
            var type = header & 0x1f;
            boolean last = (header & 0x20) != 0, replace = (header & 0x40) != 0;

            if (type == 8 || type == 9) throw new IllegalArgumentException(ActionKind.join(type, "Kind ", " can't be an item"));
            // Reaching a 17th header throws, even if it is marked last.
            if (items.size() == 0x10) throw new IllegalArgumentException("Too many items");

            // The last item has no length field and takes all remaining bytes.
            if (last)
            {
                items.add(new EncodedItem(type, replace, Arrays.copyOfRange(data, dataItem, data.length)));
                // Returned as an unmodifiable copy, so later changes to items are not seen.
                return new Batch(Collections.unmodifiableList(new ArrayList(items)), false);
            }

            // Length in up to three 7-bit groups, lowest first
            long length = 0;
            var terminated = false;
            // Three groups allow lengths up to 2,097,151; a third byte still carrying 0x80, or
            // data ending mid-length, gives "Bad length".
            for (var shift = 0; dataItem < data.length && shift < 3 * 7; shift += 7)
            {
                dataItem++; length |= ((long) data[dataItem - 1] & 0x7f) << shift;
                if ((data[dataItem - 1] & 0x80) == 0) { terminated = true; break; }
            }

            if (!terminated) throw new IllegalArgumentException("Bad length");
            else if (length > data.length - dataItem) throw new IllegalArgumentException("Item past the end");
            items.add(new EncodedItem(type, replace, Arrays.copyOfRange(data, dataItem, dataItem += (int) length)));
        }

        // Reached when the data is empty or no header is marked last.
        throw new IllegalArgumentException("No last item");
    }

    /**
     * Reads the text address of the From header field (0x89) of an MMS PDU.
     *
     * The value is a Text-Address (0x80), optionally preceded by a value
     * length and a charset. Returns the part before any {@code /}, trimmed,
     * or {@code null} if no sender could be read.
     */
    public static String parseSenderName(byte[] data)
    {
        if (data == null) return null;

        try
        {
            // One-element array so the helpers advance a shared cursor.
            int[] pos = new int[] {0};

            while (pos[0] < data.length)
            {
                // read header field
                int fieldHeader = data[pos[0]++] & 0xff;

                // not a header field
                if (fieldHeader < 0x80)
                    break;

                // 0x89 is the From field; if this byte is read but anything else follows, the
                // method returns without looking at later fields.
                if (fieldHeader == 0x89)
                {
                    int valParend;

                    int dataLength = readLength(data, pos);
                    // valParend bounds the sender text to this field's value.
                    valParend = pos[0] + dataLength;
                    pos[0] += 1;
                    int textAddr = data[pos[0] - 1] & 0xff;

                    // Any token other than 0x80 yields null.
                    if (textAddr == 0x80)
                    {
                        String sender;

                        int peek = data[pos[0]] & 0xff;
                        // A byte below 0x20 starts a value length, meaning a charset precedes the
                        // text.
                        if (peek < 0x20)
                        {
                            // value length and charset before the text
                            readLength(data, pos);
                            skipValue(data, pos); // charset hint
                            sender = readString(valParend, data, pos);
                        }
                        else
                        {
                            sender = readString(valParend, data, pos);
                        }

                        int slash = sender.indexOf('/');
                        if (slash >= 0) sender = sender.substring(0, slash);
                        sender = sender.trim();
                        if (!sender.isEmpty()) return sender;
                        return null;
                    }

                    return null;
                }

                // skip other fields
                skipValue(data, pos);
            }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            // malformed data
        }

        return null;
    }

    /**
     * Advances pos past one value; reading past the end throws ArrayIndexOutOfBoundsException,
     * which parseSenderName turns into null.
     */
    public static void skipValue(byte[] d, int[] pos)
    {
        int b = d[pos[0]] & 0xff;

        // 0x1f is included here because it introduces a long length.
        if (b <= 0x1f)
        {
            // value length
            int len = readLength(d, pos);
            if (len < 0) throw new ArrayIndexOutOfBoundsException("value length too large");
            pos[0] += len;
        }
        else if (b < 0x80)
        {
            // null-terminated string
            while (d[pos[0]] != 0) pos[0]++;
            // Steps over the terminating NUL as well.
            pos[0]++;
        }
        else
        {
            // single-byte value
            pos[0]++;
        }
    }

    /**
     * Stops before a NUL without consuming it, and decodes as UTF-8 whatever charset was declared.
     */
    public static String readString(int valParend, byte[] d, int[] pos)
    {
        var s = new ByteArrayOutputStream();

        // skip a leading quote (0x7f)
        if ((d[pos[0]] & 0xff) == 0x7f) pos[0]++;

        // read up to the end of the value or a NUL
        while (pos[0] < valParend && d[pos[0]] != 0x00)
            s.write(d[pos[0]++]);

        return new String(s.toByteArray(), StandardCharsets.UTF_8);
    }

    public static int readLength(byte[] d, int[] pos)
    {
        int firstbyte = d[pos[0]++] & 0xff;

        // Values 0-30 are the length itself.
        if (firstbyte < 0x1f)
            // short length
            return firstbyte;
        else if (firstbyte != 0x1f)
            // this is not a value length
            throw new ArrayIndexOutOfBoundsException("not a value length");

        // length as a uintvar
        int length = 0;
        // The uintvar is read highest group first, unlike parseItems; 0x1F 0x81 0x00 gives 128.
        // More than five bytes throws.
        for (int b = 0; b < 5; b++)
        {
            int cur = d[pos[0]++];
            length = (length << 7) | (cur & 0x7f);
            if ((cur & 0x80) == 0) return length;
        }
        throw new ArrayIndexOutOfBoundsException("uintvar too long");
    }

    public static Boolean codec2Loaded;
}
