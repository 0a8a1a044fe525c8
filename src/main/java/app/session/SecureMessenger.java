/*
 * Runs encrypted messaging over SMS. It sets up sessions with contacts, seals outgoing payloads
 * into wire frames, and opens, reassembles and stores incoming ones. Sending goes from sendTextTo,
 * sendSealedText or sendTimerSetup into sendFrames, which adds a waiting move, reactions and the
 * app version when they cost no extra text, then pads the payload and encrypts it inside a store
 * transaction. Receiving goes from handleTextFrame or receiveDisguised into receiveFrame, which
 * sets the thread-local receiveState for the length of its transaction, and then into
 * receiveFrames, which opens the payload and stores it item by item; work passed to runAfterStore
 * runs once that transaction has ended. Setup steps that touch session state hold lock, while
 * runMaintenance and deleteExpiredMessages clear partial messages, old rows and disappearing
 * messages. Several per-key time maps keep the same notice from appearing too often.
 */
package app.session;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

import codec.Compressor;
import app.media.AppUtils;
import app.attachment.Attachment;
import app.features.GameHelper;
import app.features.MessageStore;
import app.features.MediaEngine;
import app.features.SmsFacade;
import app.features.SmsRepository;
import app.handshake.ActivityHost;
import app.sms.MessageUtils;
import keys.EphemeralKeyPair;
import app.synth.MergeOp;
import app.crypto.SessionKey;
import nl.norlavo.wisp.secure.PhoneNumbers;
import app.core.SmsSender;
import app.math.BackupKeyStore;
import app.math.Fingerprint;
import nl.norlavo.wisp.crypto.Frames.Frame;
import app.math.HandshakeException;
import app.math.Identity;
import app.math.HandshakeInit;
import app.math.FrameSplit;
import app.math.RatchetSession;
import app.math.ResumeProtocol;
import app.math.WireFrames;
import app.math.WispHandshake;
import app.math.WispUtils;
import app.delegate.TaskRunnable;
import nl.norlavo.wisp.compress.TextCompression;
import nl.norlavo.wisp.crypto.Dh;
import nl.norlavo.wisp.engine.Partial;
import nl.norlavo.wisp.engine.PendingAutomatic;
import app.messaging.ContactNames;
import app.messaging.NotificationHelper;
import app.util.MathUtil;
import app.voice.VoiceNote;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.compress.TextModel;
import nl.norlavo.wisp.engine.DisguiseCodec;
import nl.norlavo.wisp.engine.PayloadTransferTask;

public final class SecureMessenger {
  /**
   * Three bytes that sendControlFrame puts in front of every control payload before encoding it as
   * frame type 6.
   */
  public static final byte[] HEADER = new byte[]{(byte) 'W', (byte) 'K', 1};
  /**
   * Prefixes only, because of the trailing ".*": isPhoneNumber matches this against the number
   * after spaces, brackets, dashes and dots are removed, and a match makes the number count as not
   * regular.
   */
  public static final Pattern PREMIUM_NUMBER_PATTERN = Pattern.compile("^(090[069]|\\+3190[069]|00(3190[069])|\\+3290|003290|\\+49900|\\+49137|0049900|\\+449|00449|\\+3389|003389).*");

  /**
   * Bundle of helpers whose members each serve one purpose here: secondary writes SMS rows,
   * tertiary sends frames, extra reads settings, fifth reaches the identity store, sixth
   * normalizes numbers, seventh schedules maintenance, and quaternary shows notifications.
   */
  public final Settings2 context;
  public final MessageStore store;
  public final SecureRandom random;
  /**
   * Held around setup, sealing, pasted-text decryption, receiving and outgoing encryption, so that
   * two threads never load and advance the same ratchet session at once.
   */
  public final Object lock = new Object();
  public final ConcurrentHashMap queuedFrames = new ConcurrentHashMap<>();
  public final ConcurrentHashMap sentFrames = new ConcurrentHashMap<>();
  public final ConcurrentHashMap partialFrames = new ConcurrentHashMap<>();
  /**
   * Holds the SendState of the receive in progress on this thread. receiveFrame sets it and
   * removes it in a finally block. storeIncoming and runAfterStore read it, and when it is absent
   * runAfterStore runs tasks at once instead of deferring them.
   */
  public final ThreadLocal receiveState = new ThreadLocal<>();
  /**
   * Time of the last send that carried the version item, keyed by number. attachProfile reads it
   * so the item is added at most once a day per number.
   */
  public final ConcurrentHashMap lastEncryptedSend = new ConcurrentHashMap<>();
  /**
   * Holds "kind:number" strings of newer versions that have already been announced, so
   * receiveFrames shows each newer-version notice once per process.
   */
  public final ConcurrentHashMap.KeySetView seenReactionKeys = ConcurrentHashMap.newKeySet();
  /**
   * Set after any store or send that may start a disappearing timer. deleteExpiredMessages skips
   * its scan while this is false and nextTimerDue is still in the future.
   */
  public volatile boolean timersDirty = true;
  public volatile long nextTimerDue = Long.MAX_VALUE;
  public final Object timerLock = new Object();
  public volatile int resendLimit = 2;
  /**
   * Each of these maps records when a notice was last shown for a key. The methods that use them
   * prune entries once a map holds more than 200.
   */
  public final ConcurrentHashMap setupAskedAt = new ConcurrentHashMap<>();
  public final ConcurrentHashMap setupIgnoredAt = new ConcurrentHashMap<>();
  public final ConcurrentHashMap handshakeNotifiedAt = new ConcurrentHashMap<>();
  public final ConcurrentHashMap resumeNoticedAt = new ConcurrentHashMap<>();
  public final ConcurrentHashMap failedSends = new ConcurrentHashMap<>();
  public final ConcurrentHashMap lastPromptAt = new ConcurrentHashMap<>();

  public SecureMessenger(Settings2 context, SecureRandom random) {
    this.context = context;
    // The message store comes from the bundle's primary member, and every transaction in this
    // class runs against it.
    this.store = context.primary;
    this.random = random;
  }

  /**
   * True when the setup INIT carried in the host lists at least one in-person code. parseInit may
   * throw on malformed data, and callers catch that.
   */
  public static boolean hasPeerKeys(ActivityHost init) {
    return !WispHandshake.parseInit(init.data).codes.isEmpty();
  }

  /** Readable texts may go to a contact without encryption only at a regular phone number. */
  public static boolean supportsQuietReadable(String address) {
    return isPhoneNumber(address);
  }

  /** Encryption can be set up over SMS only with a regular phone number. */
  public static boolean canOfferEncryption(String address) {
    return isPhoneNumber(address);
  }

  /**
   * An 8-byte tag whose first byte is zero. startSetup forces this shape when preferFreeSend is
   * set, and isStaleSetup and getSessionStatus test for it.
   */
  public static boolean isSealedFlag(byte[] sealedFlag) {
    return sealedFlag != null && sealedFlag.length == 8 && sealedFlag[0] == 0;
  }

  /**
   * Example: "+31 (6) 1234-5678" passes the character check, cleans to "+31612345678", has 11
   * digits, and matches no blocked prefix, so it is accepted. "112" has too few digits, and
   * anything with letters fails the first regex.
   */
  public static boolean isPhoneNumber(String var0) {
    if (var0 == null) {
      return false;
    } else if (!var0.matches("[+0-9 ()\\-.]+")) {
      return false;
    } else {
      var0 = var0.replaceAll("[\\s()\\-.]", "");
      if (var0.replaceAll("[^0-9]", "").length() < 8) {
        return false;
      } else {
        return !PREMIUM_NUMBER_PATTERN.matcher(var0).matches();
      }
    }
  }

  /** How many texts the message takes, as an attachment when allowed, otherwise as plain text. */
  public static int smsSegmentCost(String var0, boolean var1) {
    Attachment attachment;
    // compressText can return null, and then the cost falls back to the frame count of the plain
    // UTF-8 bytes.
    if (var1) {
      attachment = Attachment.compressText(var0);
    } else {
      attachment = null;
    }

    return attachment != null
        ? Attachment.estimateSize(attachment.data.length)
        : WireFrames.frameCount(Compressor.plainBytes(var0).length);
  }

  /**
   * Returns a copy one byte longer, with the flag as byte 0. runMaintenance and receiveFrames use
   * this to mark kept batches, and redeliverSms reads byte 0 == 1 as the flag.
   */
  public static byte[] prefixFlag(boolean var0, byte[] var1) {
    byte[] var2 = new byte[var1.length + 1];
    var2[0] = (byte) (var0 ? 1 : 0);
    System.arraycopy(var1, 0, var2, 1, var1.length);
    return var2;
  }

  public static byte[] encodeTextPair(String first, String second) {
    // Builds a type 9 batch from both texts, each compressed on its own. The loop hands the
    // appending and the index step to MathUtil.addNonNull, and fitsInSms measures the result.
    Object[] items = {encodeText(first), encodeText(second)};
    ArrayList list = new ArrayList<>(2);
    Object item;
    for (int index = 0; index < 2; index = MathUtil.addNonNull(item, list, item, index, 1)) {
      item = items[index];
    }

    return Compressor.wrap(9, MessageUtils.encodeItems(Collections.unmodifiableList(list)));
  }

  /** Compressed with the text model when that is shorter, otherwise plain UTF-8. */
  public static EncodedItem encodeText(String text) {
    // Example: 100 UTF-8 bytes that compress to 60 give a 61-byte type 4 item whose first byte is
    // the model order. If they compress to 99 bytes, the order byte makes the result no shorter,
    // so plain type 0 is kept. Empty text and text over 4096 bytes skip compression.
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    int var6;
    if (bytes.length > 0 && bytes.length <= 4096) {
      TextModel var5 = TextModel.getInstance();
      byte[] var2 = TextCompression.compress(var5, text);
      var6 = var2.length;
      if (var6 + 1 < bytes.length) {
        byte[] var4 = new byte[var6 + 1];
        var4[0] = (byte) var5.order;
        System.arraycopy(var2, 0, var4, 1, var2.length);
        EncodedItem var3 = new EncodedItem(4, false, var4);
        return var3;
      }
    }

    return new EncodedItem(0, false, bytes);
  }

  /** Returns null when the batch can't take another item. */
  public static byte[] appendItem(byte[] var0, EncodedItem var1) {
    // The new item goes first, and the existing content follows. A type 9 batch is unpacked and
    // refused when it is unsupported or already holds 16 items, which caps a batch at 16 items. A
    // first byte above 31 means the whole array is plain text kept as it is. A first byte of 0 is
    // text with the type byte stripped, and other low values become an item of that type.
    ArrayList var4 = new ArrayList();
    var4.add(var1);
    int var2 = var0[0] & 255;
    if (var2 == 9) {
      Batch var8 = MessageUtils.parseItems(Arrays.copyOfRange(var0, 1, var0.length));
      List var5 = var8.items;
      if (!var8.unsupported && var5.size() < 16) {
        var4.addAll(var5);
      } else {
        return null;
      }
    } else if (var2 > 31) {
      var4.add(new EncodedItem(0, false, var0));
    } else if (var2 == 0) {
      var4.add(new EncodedItem(0, false, Arrays.copyOfRange(var0, 1, var0.length)));
    } else {
      EncodedItem var6 = new EncodedItem(var2, false, Arrays.copyOfRange(var0, 1, var0.length));
      var4.add(var6);
    }

    return Compressor.wrap(9, MessageUtils.encodeItems(var4));
  }

  /** The most recent entry whose state is 0. */
  public static RetryState latestSettled(ArrayList var0) {
    // Scans from the end, so the newest matching entry wins. Returns null when the list is empty
    // or no entry matches.
    for (int var1 = var0.size() - 1; var1 >= 0; --var1) {
      if (((RetryState) var0.get(var1)).attempt == 0) {
        return (RetryState) var0.get(var1);
      }
    }

    return null;
  }

  public static EncodedItem packReactions(List list) {
    // Each reaction is written as the first 3 bytes of its key, one length byte, and its UTF-8
    // text, one after another. storeReactions reads this back through Reactions.parseReactions,
    // where an empty text means the reaction was removed.
    ByteArrayOutputStream var2 = new ByteArrayOutputStream();

    for (EmojiKey var5 : (List<EmojiKey>) list) {
      byte[] var3 = var5.text.getBytes(StandardCharsets.UTF_8);
      var2.write(var5.bytes, 0, 3);
      var2.write(var3.length);
      var2.write(var3, 0, var3.length);
    }

    byte[] var6 = var2.toByteArray();
    return new EncodedItem(12, false, var6);
  }

  public static boolean containsDigest(List set, byte[] digest) {
    // Compares the digest with every candidate through MessageDigest.isEqual and keeps going after
    // a match, so the loop always visits the whole list.
    boolean found = false;
    for (byte[] candidate : (List<byte[]>) set) {
      found |= MessageDigest.isEqual(digest, candidate);
    }
    return found;
  }

  public static String buildWrongNumberText(String number) {
    return MathUtil.concat("Their answer to your encryption setup was sent to ", number,
        ", which isn't this phone's number. If it is your number, accept it above; if not, someone passed your setup on.");
  }

  public static byte[] packTextAndKey(String text, byte[] backupKey) {
    // The type 11 item holding the key comes before the text in the batch. On receipt, a type 11
    // item of exactly 3 bytes becomes a marker on the first stored text item.
    Object[] items = new Object[2];
    int index = 0;
    items[0] = new EncodedItem(11, false, backupKey);
    items[1] = encodeText(text);
    ArrayList list = new ArrayList<>(2);
    Object item;
    for (; index < 2; index = MathUtil.addNonNull(item, list, item, index, 1)) {
      item = items[index];
    }

    return Compressor.wrap(9, MessageUtils.encodeItems(Collections.unmodifiableList(list)));
  }

  public static RetryState findEntryByTag(int retryTag, ArrayList entryList) {
    // Returns the first entry, from the front, whose kind equals the tag, or null.
    int size = entryList.size();
    int index = 0;
    while (index < size) {
      Object item = entryList.get(index);
      index++;
      RetryState entry = (RetryState) item;
      if (entry.kind == retryTag) {
        return entry;
      }
    }

    return null;
  }

  /** True for text that isn't only whitespace and contains no letters. */
  public static boolean isWithoutLetters(String text) {
    if (text == null) {
      return false;
    } else {
      int codePoint;
      for (int position = 0, length = text.length();
          position < length;
          position += Character.charCount(codePoint)) {
        codePoint = text.codePointAt(position);
        // The loop only looks for the first non-whitespace code point, and the letter test then
        // runs over the whole text. Example: "123 !" gives true, "   " gives false, and "a1" gives
        // false.
        if (!Character.isWhitespace(codePoint)) {
          return !text.matches("(?s).*\\p{L}.*");
        }
      }

      return false;
    }
  }

  /** How many code points can be appended to source without costing more texts. */
  public static int maxFittingLength(String source, boolean fallingBackToText) {
    // Grows the padding by doubling from 16 while the segment cost stays the same, then
    // binary-searches between the last size that fit and the first that didn't. Example: if up to
    // 40 extra code points fit, 16 and 32 fit, 64 fails, and the search narrows to 40. This relies
    // on the cost never dropping as the text grows. The padding repeats the source's own code
    // points so that compression behaves as it would on similar text.
    int[] var6 = source.codePoints().toArray();
    if (var6.length == 0) {
      return 0;
    } else {
      int var5 = smsSegmentCost(source, fallingBackToText);
      int var2 = 0;
      int var3 = 16;

      while (var3 < 4096 && smsSegmentCost(padWithCodePoints(source, var6, var3), fallingBackToText) <= var5) {
        var2 = var3;
        var3 *= 2;
      }

      while (var3 - var2 > 1) {
        int var4 = var2 + var3 >>> 1;
        if (smsSegmentCost(padWithCodePoints(source, var6, var4), fallingBackToText) <= var5) {
          var2 = var4;
        } else {
          var3 = var4;
        }
      }

      return var2;
    }
  }

  /** The leading reactions that fit without making the message take more texts. */
  public static List takeFittingReactions(List candidates, byte[] baseFrame) {
    // Gives nothing for an empty list, an empty frame, or a type 8 control frame. The limit is the
    // number of frames the base frame takes on its own.
    if (!candidates.isEmpty() && baseFrame.length != 0 && baseFrame[0] != 8) {
      int limit = WireFrames.frameCount(baseFrame.length);
      ArrayList var2 = new ArrayList();

      for (EmojiKey var4 : (List<EmojiKey>) candidates) {
        var2.add(var4);
        byte[] test = appendItem(baseFrame, packReactions(var2));
        // Stops at the first reaction that would add a text or that appendItem refuses because the
        // batch is full. Later, smaller reactions are not tried, so the result is always a leading
        // run of the list.
        if (test == null || WireFrames.frameCount(test.length) > limit) {
          var2.remove(var2.size() - 1);
          break;
        }
      }

      return var2;
    } else {
      return Collections.EMPTY_LIST;
    }
  }

  /** How many code points can be added to second while the pair still fits in the texts first takes. */
  public static int maxPaddingLength(String first, String second, boolean attachmentLimit) {
    // Returns 0 when the pair already takes more texts than first alone.
    if (!fitsInSms(first, second, attachmentLimit)) {
      return 0;
    } else {
      // The padding repeats second's code points, or a fixed phrase when second is empty. The
      // search then doubles from 8 up to 1024 and binary-searches like maxFittingLength.
      int[] var8 = (second.isEmpty() ? "Nice move, " : second).codePoints().toArray();
      int var4 = 0;
      int var7 = 8;

      while (var7 < 1024 && fitsInSms(first, second + padWithCodePoints("", var8, var7), attachmentLimit)) {
        var4 = var7;
        var7 *= 2;
      }

      while (var7 - var4 > 1) {
        int var5 = var4 + var7 >>> 1;
        if (fitsInSms(first, second + padWithCodePoints("", var8, var5), attachmentLimit)) {
          var4 = var5;
        } else {
          var7 = var5;
        }
      }

      return var4;
    }
  }

  /** Decrypts on a copy of the session and only writes the copy back when it worked. */
  public static byte[] decryptRatchetMessage(RatchetSession session, byte[] var1) throws GeneralSecurityException {
    // Anything under 52 bytes is rejected before the session is touched.
    if (var1 == null || var1.length < 52) {
      throw new GeneralSecurityException("Too short");
    }
    // All changes happen on this copy. If aesGcm throws, copyFrom at the end never runs, and the
    // caller's session keeps its old state.
    RatchetSession var7 = new RatchetSession(session.random);
    var7.copyFrom(session);
    MergeOp op = new MergeOp(1);
    LinkedHashMap skipped = var7.skippedMessageKeys;
    skipped.replaceAll(op);
    // The first 36 bytes form the header, which is also passed to aesGcm as authenticated data. It
    // holds the sender's 32-byte ratchet public key, then two big-endian 16-bit counts: the first
    // is how far to skip the old receiving chain, the second is this message's number. Example:
    // bytes 0x01 0x02 read as 258.
    byte[] var6 = Arrays.copyOf(var1, 36);
    byte[] var3 = Arrays.copyOf(var6, 32);
    int var2 = (var6[32] & 255) << 8 | var6[33] & 255;
    int var5 = (var6[34] & 255) << 8 | var6[35] & 255;
    byte[] var8 = Arrays.copyOfRange(var1, 36, var1.length);
    // A message that arrived after later ones finds its stored key here. The key is removed so it
    // can be used once, and zeroed whether or not decryption works.
    byte[] var4 = (byte[]) skipped.remove(RatchetSession.skippedKeyId(var5, var3));
    ArrayList var9 = var7.previousKeys;
    byte[] var10;
    if (var4 != null) {
      try {
        var10 = var7.aesGcm(false, var4, 42, var6, var8);
      } finally {
        Arrays.fill(var4, (byte) 0);
      }
    } else {
      byte[] known = var7.remotePublicKey;
      // A public key different from the remembered one, or no remembered key, starts a DH ratchet
      // step. First the rest of the old receiving chain is skipped, so that late messages from it
      // can still open.
      if (known == null || !Arrays.equals(var3, known)) {
        var7.skipMessageKeys(var2);
        var7.previousCount = var7.sendCount;
        var7.sendCount = 0;
        var7.receiveCount = 0;
        var7.remotePublicKey = var3;
        // The new receiving chain comes from the root key and DH between our current private key
        // and their new key. The old root and chain keys are handed to rememberPreviousKeys before
        // being replaced.
        byte[][] var13 = RatchetSession.deriveRootKeys(var7.rootKey, Dh.agree(var7.ephemeralPrivateKey, var3));
        var7.rememberPreviousKeys(var7.rootKey, var7.receivingChainKey);
        var7.rootKey = var13[0];
        var7.receivingChainKey = var13[1];
        // A fresh key pair is made at once, and the sending chain is derived from it, so the next
        // message sent carries a new ratchet key.
        EphemeralKeyPair var11 = Dh.generate(var7.random);
        var7.rememberPreviousKeys(var7.ephemeralPrivateKey);
        byte[] ephemeralPrivateKey = var7.ephemeralPrivateKey = var11.privateKey;
        var7.ephemeralPublicKey = var11.publicKey;
        byte[][] var14 = RatchetSession.deriveRootKeys(var7.rootKey, Dh.agree(ephemeralPrivateKey, var7.remotePublicKey));
        var7.rememberPreviousKeys(var7.rootKey, var7.sendingChainKey);
        var7.rootKey = var14[0];
        var7.sendingChainKey = var14[1];
      }

      // Keys up to this message's number are skipped and stored. Then one chain step gives the
      // message key, and the old chain key is added to previousKeys so that it is wiped after the
      // commit.
      var7.skipMessageKeys(var5);
      byte[][] var12 = RatchetSession.deriveChainKeys(var7.receivingChainKey);
      var9.add(var7.receivingChainKey);
      var7.receivingChainKey = var12[0];
      ++var7.receiveCount;

      try {
        var10 = var7.aesGcm(false, var12[1], 42, var6, var8);
      } finally {
        Arrays.fill(var12[1], (byte) 0);
      }
    }

    // The working copy is committed only after a successful decrypt. Then every key collected in
    // the copy's previousKeys list is overwritten with zeros.
    session.copyFrom(var7);
    int size = var9.size();
    int index = 0;
    while (index < size) {
      Object key = var9.get(index);
      index++;
      Arrays.fill((byte[]) key, (byte) 0);
    }

    return var10;
  }

  public static byte[] sha256(byte[] bytes) {
    try {
      // SHA-256 must be present on every Java platform, so the checked exception is turned into an
      // unchecked one.
      return MessageDigest.getInstance("SHA-256").digest(bytes);
    } catch (NoSuchAlgorithmException var2) {
      throw new IllegalStateException(var2);
    }
  }

  public static String padWithCodePoints(String padding, int[] padCodePoints, int length) {
    // Appends length code points, cycling through padCodePoints. Example: for code points [a, b]
    // and length 3, "x" becomes "xaba". An empty array with a positive length throws, because of
    // the modulo by zero.
    StringBuilder var3 = new StringBuilder(length * 2 + padding.length());
    var3.append(padding);

    for (int var4 = 0; var4 < length; ++var4) {
      var3.appendCodePoint(padCodePoints[var4 % padCodePoints.length]);
    }

    return var3.toString();
  }

  public static boolean fitsInSms(String var0, String var1, boolean var2) {
    // An empty second always fits. Otherwise the pair, packed as a batch, must take no more frames
    // than first costs alone.
    return var1.isEmpty()
        || WireFrames.frameCount(encodeTextPair(var0, var1).length) <= smsSegmentCost(var0, var2);
  }

  public static CodedException toSetupException(HandshakeException exception) {
    // Handshake code 5 maps to setup code 6, and code 2 maps to 11. Every other code becomes 5.
    int err = exception.code;
    int code = 5;
    if (err == 5) {
      code = 6;
    } else if (err == 2) {
      code = 11;
    }

    return new CodedException(code, exception);
  }

  public static void checkVersionByte(byte[] peerVersionBytes, byte expectedVersion) throws CodedException {
    // Fewer than two bytes gives code 2. A version in byte 1 that differs from the expected one
    // gives code 3.
    if (peerVersionBytes == null || peerVersionBytes.length < 2) {
      throw new CodedException(2);
    }
    if (peerVersionBytes[1] != expectedVersion) {
      throw new CodedException(3);
    }
  }

  public static boolean hasRequestCode(String text) {
    // Only whitespace-separated words starting with "#w" are parsed. A frame of type 2 or 3 counts
    // as a request code.
    for (String word : text.split("\\s+")) {
      Frame header = word.startsWith("#w") ? WireFrames.parseFrame(word) : null;
      if (header != null && (header.type == 2 || header.type == 3)) {
        return true;
      }
    }

    return false;
  }

  public final long storeIncoming(long date, String var3) {
    // The new row id is added to the current receive state so that receiveFrame can note its SMS
    // count, or delete the row again when the receive fails.
    long id = this.context.secondary.addEncryptedIncoming(date, var3);
    SendState options = (SendState) this.receiveState.get();
    if (options != null && id >= 0L) {
      options.sent.add(Long.valueOf(id));
    }

    return id;
  }

  public final long storeRawFrame(String var1, String var2, byte[] var3, long var4, boolean var6) {
    Attachment var12;
    try {
      // Return codes used by every store path: -3 unreadable, -2 needs a newer version, -1 handled
      // without a new message or stored nowhere, and an id of 0 or more for a stored message.
      var12 = Attachment.fromBytes(var3);
    } catch (IllegalArgumentException var17) {
      return -3L;
    }

    int var7 = var12.pos;
    ChunkHeader var8 = var12.readStatus();
    // A status chunk is handled in its own transaction and produces no message row. A version
    // string that comes back is announced once the receive ends.
    if (var8 != null) {
      String version = (String) this.store.inTransaction(new IncomingMessageTask(this, var1, var8, var4, var2, var3));
      if (version != null) {
        this.runAfterStore(new VersionNotifier(this, var2, version, 3));
      }

      return -1L;
    }

    if (var7 == 4) {
      byte[] data = var12.data;
      // Type 4 is compressed text, read only when the first data byte is 1 and a text model
      // instance exists. Otherwise it falls through to the generic display text.
      if (data.length >= 1 && ((data[0] & 255) == 1 ? TextModel.getInstance() : null) != null) {
        String var9 = var12.readText();
        if (var9 == null) {
          return -3L;
        }

        return this.storeTextMessage(var2, var4, var9, var6);
      }
    }

    String var14 = var12.toDisplayText();
    // The attachment code gives this fixed text for content it can't show yet. Returning -2 lets
    // receiveFrames keep the item and ask for a resend.
    if ("This message needs a newer version of Hibbem. It's kept here and appears after you update."
        .equals(var14)) {
      return -2L;
    }

    long var10 = this.storeMessage(var2, var4, var14, null, var3);
    if (var6) {
      this.runAfterStore(new VersionNotifier(this, var2, var14, 1));
    }

    if (var7 == 10) {
      this.runAfterStore(new StoreNotice(this, var2, var12, 2));
    }

    // Clamps any lower store failure to -1, so callers don't read it as -2 or -3.
    return Math.max(var10, -1L);
  }

  public final long storeItem(String var1, String var2, EncodedItem var3, long var4, boolean var6) {
    // Type 0 is plain UTF-8 text and type 7 is a voice note. Any other type gets its type byte put
    // back in front and goes through storeRawFrame.
    int var7 = var3.type;
    byte[] var8 = var3.data;
    if (var7 != 0) {
      if (var7 != 7) {
        byte[] var9 = new byte[var8.length + 1];
        var9[0] = (byte) var7;
        System.arraycopy(var8, 0, var9, 1, var8.length);
        return this.storeRawFrame(var1, var2, var9, var4, var6);
      } else {
        return this.storeSealedFrame(var2, var8, var4, var6);
      }
    } else {
      return this.storeTextMessage(var2, var4, new String(var8, StandardCharsets.UTF_8), var6);
    }
  }

  /** Everything the chat screen shows about the encryption state of one contact. */
  public final ListRecord buildChatState(String contact) {
    // When the number has no contact entry of its own but is linked to another session, the
    // contact of that linked address supplies the key and the verification flags.
    String normalizedNumber = this.canonicalAddress(contact);
    MessageStore store = this.store;
    ChatEntry stored = store.getContact(normalizedNumber);
    Validity waitingEntry = store.hasSession(normalizedNumber) ? null : store.getLinkedSession(normalizedNumber);
    ChatEntry entry;
    if (stored == null && waitingEntry != null) {
      entry = store.getContact(waitingEntry.address);
    } else {
      entry = stored;
    }

    // Both fingerprints sorted, so both phones show the same safety number.
    String ownSafetyCode;
    if (entry != null && BackupKeyStore.hasIdentity(this.context.fifth.context)) {
      try {
        byte[] own = BackupKeyStore.loadIdentity(this.context.fifth.context).getPublicKey();
        byte[] theirs = entry.key;
        String var5 = Fingerprint.fingerprint(own);
        String var44 = Fingerprint.fingerprint(theirs);
        ownSafetyCode = var5.compareTo(var44) <= 0
            ? MathUtil.join(var5, " ", var44)
            : MathUtil.join(var44, " ", var5);
      } catch (Exception var43) {
        MediaEngine.logWarning("Could not load identity for the safety number", var43);
        ownSafetyCode = null;
      }
    } else {
      ownSafetyCode = null;
    }

    boolean isVerified = entry != null && entry.verified;
    boolean isTrusted = entry != null && entry.keyChanged;
    // Status 4 means a usable session, own or linked and active. 3 means a waiting request (record
    // 1). 2 means our own setup (record 0) or a provisional session. 5 means a known contact
    // without any of these, and 1 means nothing at all.
    int status;
    if (this.resolveSessionAddress(normalizedNumber) != null) {
      status = 4;
    } else if (store.hasRecord(normalizedNumber, 1)) {
      status = 3;
    } else if (!store.hasRecord(normalizedNumber, 0) && this.loadProvisionalSession(normalizedNumber) == null) {
      status = stored != null ? 5 : 1;
    } else {
      status = 2;
    }
    int var7;
    if (status == 4) {
      var7 = store.getCounter(normalizedNumber);
    } else {
      var7 = 0;
    }

    byte[] var11;
    try {
      var11 = store.getRecord(normalizedNumber, 1);
    } catch (Exception e) {
      MediaEngine.logWarning("Could not read a waiting request", e);
      var11 = null;
    }
    // Bytes 2 to 34 of the waiting request hold the requester's key. The flag is set when that key
    // differs from the one stored for the contact.
    boolean requestForOwnKey = var11 != null && stored != null
        && !Arrays.equals(Arrays.copyOfRange(var11, 2, 34), stored.key);
    SetupState setup = this.getSessionStatus(contact);
    String requestCode;
    if (var11 == null) {
      requestCode = null;
    } else {
      byte[] tag;
      // The code tag is read at fixed offsets only when the record is long enough and of kind 3.
      // Otherwise the tag is eight 0xFF bytes, as in getSafetyCode.
      if (var11.length >= 1327 && var11[0] == 3) {
        tag = Arrays.copyOfRange(var11, 1254, 1262);
      } else {
        tag = new byte[8];
        Arrays.fill(tag, (byte) -1);
      }
      requestCode = WispHandshake.formatCode(tag);
    }
    boolean hasPendingRequest = var11 != null;
    boolean hasEntry = stored != null;
    boolean roamingAllowed = SmsFacade.isSmsExchangeAllowed(this.context.extra.context);
    boolean setupStale = setup.active && !setup.sentByUs;
    long timerSeconds = DisappearUtil.lookupDuration(store.getTimerChanges(normalizedNumber), Long.MAX_VALUE);
    RetryState var19 = latestSettled(store.getRequests(normalizedNumber, 0));
    RetryState var20 = latestSettled(store.getRequests(normalizedNumber, 1));
    RangeInfo decorations;
    // The shared empty value is used when no timer is set and neither side has a settled request.
    // Otherwise the start times of the newest settled requests go along, or null for a side
    // without one.
    if (timerSeconds == 0L && var19 == null && var20 == null) {
      decorations = RangeInfo.EMPTY;
    } else {
      Long ours = var19 == null ? null : Long.valueOf(var19.start);
      Long theirs = var20 == null ? null : Long.valueOf(var20.start);
      decorations = new RangeInfo(timerSeconds, ours, theirs);
    }
    Boolean ownNumber;
    if (requestCode == null) {
      ownNumber = null;
    } else {
      ownNumber = this.matchesOwnNumber(requestCode);
    }
    String sessionCode = this.getSafetyCode(normalizedNumber);
    ArrayList ownNumbers = this.context.sixth.ownNumbers();
    String firstOwnNumber = ownNumbers.isEmpty() ? null : (String) ownNumbers.get(0);
    int setupKind;
    // A live session always gives setupKind 1. Without one, record 5 gives 3 and record 4 gives 2.
    if (!store.hasSession(normalizedNumber)) {
      if (store.hasRecord(normalizedNumber, 5)) {
        setupKind = 3;
      } else if (store.hasRecord(normalizedNumber, 4)) {
        setupKind = 2;
      } else {
        setupKind = 1;
      }
    } else {
      setupKind = 1;
    }
    return new ListRecord(status, isVerified, isTrusted, var7, hasPendingRequest, requestForOwnKey,
        hasEntry, roamingAllowed, ownSafetyCode, waitingEntry, setupStale, decorations,
        requestCode, ownNumber, sessionCode, firstOwnNumber, setupKind);
  }

  public final long storeMessage(String address, long timestamp, String text, byte[] encryptedPayload, byte[] rawData) {
    IncomingMessageTask task = new IncomingMessageTask(this, address, timestamp, text, encryptedPayload, rawData);
    long id = (Long) this.store.inTransaction(task);
    // Any new message may fall under a disappearing timer, so the next deleteExpiredMessages call
    // does a full scan.
    this.timersDirty = true;
    return id;
  }

  /** Returns a number it had seen before, not whatever the library reformats it into. */
  public final String canonicalAddress(String number) {
    // The normalized form wins when it is already known. Otherwise the first known address that
    // isSamePhoneNumber considers equal to the raw input is returned. HashSet order is
    // unspecified, so with several such addresses the one picked isn't fixed.
    String var4 = PhoneNumbers.normalize(this.context.sixth.context, number);
    HashSet existing = this.store.getKnownAddresses();
    if (!existing.contains(var4)) {
      for (String var6 : (HashSet<String>) existing) {
        if (app.core.WispUtils.isSamePhoneNumber(var6, number)) {
          return var6;
        }
      }
    }
    return var4;
  }

  public final int deleteExpiredMessages() {
    long var6 = System.currentTimeMillis();
    // Nothing to do until a store marks timers dirty or the earliest known expiry has passed.
    if (!this.timersDirty && var6 < this.nextTimerDue) {
      return 0;
    }
    // The flag is cleared before the scan, so a message stored during the scan sets it again and
    // is picked up next time.
    this.timersDirty = false;
    MessageStore store = this.store;
    HashSet var4;
    synchronized (store) {
      var4 = new HashSet<>();
      try (Cursor var3 = store.dbHelper
          .getWritableDatabase()
          .rawQuery("SELECT DISTINCT address FROM timer_changes", null)) {
        while (var3.moveToNext()) {
          var4.add(var3.getString(0));
        }
      }
    }

    int deleted = 0;
    long var8 = Long.MAX_VALUE;
    for (String var37 : (HashSet<String>) var4) {
      ArrayList var2 = this.store.getTimerChanges(var37);
      boolean var1 = false;
      int size = var2.size();
      int index = 0;
      while (index < size) {
        Object change = var2.get(index);
        index++;
        // Entry [1] of each change is its duration in seconds. Addresses that never had a positive
        // duration are skipped without reading their thread.
        var1 |= ((long[]) change)[1] > 0L;
      }

      if (var1) {
        Context var26 = this.context.secondary.context;
        long var11 = SmsRepository.getThreadId(var26, var37);
        List<TimedFlag> var23 = var11 < 0L
            ? Collections.EMPTY_LIST
            : (List<TimedFlag>) SmsRepository.getThreadMessages(var26, var11);
        for (TimedFlag var28 : var23) {
          // A message is considered only if the timer in force at its time is non-zero.
          // resolveExpiry returns a negative value for no expiry, or the time it is due.
          if (DisappearUtil.lookupDuration(var2, var28.endTime) != 0L) {
            long date = var28.endTime;
            long var13 = DisappearUtil.resolveExpiry(var2, date, var28.enabled, this.store.getTimerMark(var28.startTime, date));
            if (var13 >= 0L) {
              if (var13 <= var6) {
                try {
                  // The SMS row goes first, then its timer mark. A failure leaves the message for
                  // the next pass by marking timers dirty again.
                  SmsRepository.deleteMessage(this.context.secondary.context, var28.startTime);
                  MessageStore marks = this.store;
                  long var15 = var28.startTime;
                  synchronized (marks) {
                    marks.dbHelper.getWritableDatabase()
                        .delete("timer_marks", "sms_id = ?", new String[]{String.valueOf(var15)});
                    ++deleted;
                  }
                } catch (RuntimeException var35) {
                  MediaEngine.logWarning("Could not delete a disappearing message", var35);
                  this.timersDirty = true;
                }
              } else {
                var8 = Math.min(var8, var13);
              }
            }
          }
        }
      }
    }

    this.nextTimerDue = var8;
    if (var8 != Long.MAX_VALUE) {
      // Runs again half a second after the earliest due time, with at least one second of delay.
      // Example: due in 30 s gives 30500 ms, and due in 200 ms gives 1000 ms.
      GameHelper.scheduleMaintenance(930, Math.max(1000L, var8 - var6 + 500L), this.context.seventh.context);
    }

    if (deleted > 0) {
      MediaEngine.logInfo("Disappearing messages: " + deleted + " deleted");
      SmsFacade.notifyListeners();
    }

    return deleted;
  }

  /**
   * Returns a clone of the session's next header key, so callers can't change the stored array.
   * Gives null when there is no usable session or the session can't be read.
   */
  public final byte[] getLinkKey(String number) {
    synchronized (this.lock) {
      String address = resolveSessionAddress(canonicalAddress(number));
      byte[] key = null;
      if (address != null) {
        try {
          RatchetSession session = this.store.loadSession(address);
          if (session != null) {
            byte[] linkKey = session.nextHeaderKey;
            if (linkKey != null) {
              key = linkKey.clone();
            }
          }
          return key;
        } catch (Exception e) {
          MediaEngine.logWarning("Could not read the session for the link key", e);
          return null;
        }
      }
    }
    return null;
  }

  /** Runs the task once the receive transaction is done, or right away outside of one. */
  public final void runAfterStore(Runnable task) {
    // Tasks deferred here are run by receiveFrame after its transaction. If that transaction
    // throws, they are dropped with the receive state.
    SendState options = (SendState) this.receiveState.get();
    if (options != null) {
      options.pending.add(task);
      return;
    }
    task.run();
  }

  public final long storeLocalMessage(LongSupplier timestampGetter, String contentToStore, byte[] var2) {
    // Errors are logged and reported as -1 instead of being thrown.
    try {
      SessionTask task = new SessionTask(this, timestampGetter, contentToStore, var2);
      long var3 = (Long) this.store.inTransaction(task);
      this.timersDirty = true;
      return var3;
    } catch (Exception e) {
      MediaEngine.logError("Could not store the message", e);
      return -1L;
    }
  }

  public final void sendControlFrame(String recipientAddress, byte[] data) {
    // The control payload is prefixed with HEADER and encoded as type 6 frames, sent with no SMS
    // row id.
    byte[] textBlock = new byte[data.length + 3];
    System.arraycopy(HEADER, 0, textBlock, 0, 3);
    System.arraycopy(data, 0, textBlock, 3, data.length);
    this.context.tertiary.sendFrames(recipientAddress,
        WireFrames.encodeFrames(6, textBlock, this.random).parts,
        -1L, 6, false);
  }

  public final void runMaintenance() {
    long var13 = System.currentTimeMillis();
    MessageStore var1 = this.store;
    // A partial counts as stalled when first seen over 3 minutes ago, last asked for over 10
    // minutes ago, and asked for fewer than 3 times.
    long var9 = var13 - 180000L;
    long var3 = var13 - 600000L;
    ArrayList var16;
    synchronized (var1) {
      var16 = new ArrayList<>();
      try (Cursor var7 = var1.dbHelper.getWritableDatabase()
          .query("partials", new String[]{"address", "msg_id", "total"},
              "first_seen < ? AND last_request < ? AND requests < ?",
              new String[]{String.valueOf(var9), String.valueOf(var3), String.valueOf(3)}, null, null, null)) {
        while (var7.moveToNext()) {
          String var18 = var7.getString(0);
          int var8 = var7.getInt(1);
          int var10 = var7.getInt(2);
          // Missing piece indexes are read under the same store lock as the query, so the list
          // matches the partial row.
          ArrayList var19 = (
              MessageStore.readChunkIndexes(var1.dbHelper.getWritableDatabase(), var18, var8, var10));
          var16.add(new Partial(var18, var8, var19));
        }
      }
    }

    int size = var16.size();
    int index = 0;
    while (index < size) {
      Object item = var16.get(index);
      index++;
      Partial var17 = (Partial) item;
      if (this.hasConversationState(var17.address)) {
        String var18 = var17.address;
        // Missing pieces are asked for only from contacts this app has state for. The partial is
        // marked as asked only when the send went out or was queued.
        if (this.queueAutomaticSend(var18, var18, "request-missing", WireFrames.packIdList(var17.messageId, new ArrayList<>(var17.missing)), 1)) {
          this.store.markMissingRequested(var17.address, var17.messageId);
        }
      }
    }

    MessageStore var15 = this.store;
    ArrayList var2;
    synchronized (var15) {
      var2 = new ArrayList<>();
      // Partials asked for at least 3 times whose chunk count already equals their total are shown
      // as an unreadable message and dropped.
      try (Cursor var4 = var15.dbHelper.getWritableDatabase()
          .rawQuery("SELECT p.address, p.msg_id FROM partials p WHERE p.requests >= ? AND p.requests < ? AND p.last_request < ? AND p.total = (SELECT count(*) FROM chunks c WHERE c.address = p.address AND c.msg_id = p.msg_id)",
              new String[]{String.valueOf(3), String.valueOf(1000000), String.valueOf(var3)})) {
        while (var4.moveToNext()) {
          String var5 = var4.getString(0);
          int var6 = var4.getInt(1);
          ArrayList var14 = new ArrayList<>();
          var2.add(new Partial(var5, var6, var14));
        }
      }
    }

    int size1 = var2.size();
    int index1 = 0;
    while (index1 < size1) {
      Object item = var2.get(index1);
      index1++;
      Partial partialMessage = (Partial) item;
      this.context.secondary.addUnreadableIncoming(var13, partialMessage.address);
      this.store.dropPartial(partialMessage.address, partialMessage.messageId);
    }

    MessageStore var25 = this.store;
    long var11 = var13 - 604800000L;
    long var46 = var13 - 259200000L;
    synchronized (var25) {
      SQLiteDatabase var23 = var25.dbHelper.getWritableDatabase();
      // The chunk and chunk-version rows are deleted before their partials, because these EXISTS
      // subqueries need the partials rows to find them. The rest are plain age limits of 7 days,
      // or 3 days for sent frames.
      var23.execSQL("DELETE FROM chunks WHERE EXISTS (SELECT 1 FROM partials p WHERE p.address = chunks.address AND p.msg_id = chunks.msg_id AND p.first_seen < ?)", new Object[]{Long.valueOf(var11)});
      var23.execSQL("DELETE FROM chunk_versions WHERE EXISTS (SELECT 1 FROM partials p WHERE p.address = chunk_versions.address AND p.msg_id = chunk_versions.msg_id AND p.first_seen < ?)", new Object[]{Long.valueOf(var11)});
      var23.delete("partials", "first_seen < ?", new String[]{String.valueOf(var11)});
      var23.delete("sent_frames", "sent_at < ?", new String[]{String.valueOf(var46)});
      var23.delete("in_person_codes", "at < ?", new String[]{String.valueOf(var11)});
      var23.delete("automatic_sends", "at < ?", new String[]{String.valueOf(var11)});
      var23.delete("automatic_queue", "created_at < ?", new String[]{String.valueOf(var11)});
      var23.delete("decrypted", "at < ?", new String[]{String.valueOf(var11)});
    }

    MessageStore var65 = this.store;
    try {
      ArrayList contacts = var65.getContacts();
      int size2 = contacts.size();
      int index2 = 0;
      while (index2 < size2) {
        Object item = contacts.get(index2);
        index2++;
        String var30 = ((ChatEntry) item).address;
        // Only contacts with a live session are checked for a leftover own setup record.
        if (!var65.hasSession(var30)) {
          continue;
        }
        byte[] var29 = var65.getRecord(var30, 0);
        if (var29 == null) {
          continue;
        }
        ActivityHost init = ActivityHost.parse(var29);
        // Own setups without peer keys are dropped after four days.
        if (!hasPeerKeys(init) && WispHandshake.parseInit((byte[]) init.data).timestamp < nowSeconds() - 345600L) {
          var65.clearFlag(var30, 0);
        }
      }
    } catch (Exception var56) {
      MediaEngine.logWarning("Could not look at old setups", var56);
    }

    MessageStore var19 = this.store;
    ArrayList var47 = var19.getKeptMessageIds();
    int size3 = var47.size();
    int index3 = 0;
    int var21 = 0;
    while (index3 < size3) {
      Object item = var47.get(index3);
      index3++;
      long var38 = (Long) item;
      try {
        // A kept batch is retried first. A kept payload of type 9 is turned into a batch flagged
        // 1, so redeliverSms may delete the original SMS afterwards.
        byte[] var44 = var19.getKeptBatch(var38);
        String var41 = null;
        byte[] var42;
        if (var44 == null) {
          var42 = var19.getKeptPayload(var38);
        } else {
          var42 = null;
        }

        if (var42 != null && var42.length > 0 && (var42[0] & 255) == 9) {
          var44 = prefixFlag(true, Arrays.copyOfRange(var42, 1, var42.length));
        }

        if (var44 != null) {
          // A batch that can't be delivered yet is not counted.
          if (!this.redeliverSms(var38, var44)) {
            continue;
          }
        } else {
          byte[] voice = var19.getKeptVoice(var38);
          boolean nothingKept;
          if (voice != null) {
            try {
              var41 = VoiceNote.fromBytes(voice).label();
            } catch (IllegalArgumentException var57) {
            }
            nothingKept = false;
          } else {
            nothingKept = true;
          }

          byte[] payload = var19.getKeptPayload(var38);
          if (payload != null) {
            String text = Attachment.fromBytes(payload).toDisplayText();
            // Content that still needs a newer version keeps its label, or the voice label, and is
            // not shown yet.
            if (!"This message needs a newer version of Hibbem. It's kept here and appears after you update."
                .equals(text)) {
              var41 = text;
            }
            nothingKept = false;
          }

          if (var41 == null) {
            // Rows with neither voice nor payload kept are forgotten. Rows still waiting stay for
            // a later run.
            if (nothingKept) {
              var19.forgetKept(var38);
            }
            continue;
          }

          this.enqueueTask(new KeptMessageTask(this, var38, var41));
        }

        ++var21;
      } catch (Exception var58) {
        MediaEngine.logWarning("Could not retry a kept message", var58);
      }
    }

    if (var21 > 0) {
      SmsFacade.notifyListeners();
    }

    // The expiry pass runs under timerLock so that two maintenance runs don't delete the same rows
    // at once.
    synchronized (this.timerLock) {
      this.deleteExpiredMessages();
    }
  }

  public final void noteSmsCount(int count, long smsId) {
    // A negative id means no SMS row was made, so there is nothing to annotate.
    if (smsId < 0L) {
      return;
    }

    try {
      this.store.setSmsCount(count, smsId);
    } catch (Exception e) {
      MediaEngine.logWarning("Could not note how many texts a message took", e);
    }
  }

  public final long storeTextMessage(String address, long timestamp, String text, boolean notify) {
    long id = this.storeMessage(address, timestamp, text, null, null);
    if (notify) {
      this.runAfterStore(new VersionNotifier(this, address, text, 0));
    }

    return Math.max(id, -1L);
  }

  public final boolean allowsSending(String var1) {
    // With the short-code block off, every address is allowed. With it on, the address must have
    // no Latin letters and at least 8 digits. Example: "12345" and "INFO" are blocked.
    return !MathUtil.getBooleanPref(this.context.extra.context, "wisp_settings", 0, "block_short_codes", false)
        || var1 != null
            && !var1.matches(".*[A-Za-z].*")
            && var1.replaceAll("[^0-9]", "").length() >= 8;
  }

  /** At most three greetings: the first two and the last. */
  public final ArrayList getRecentItems(long sinceTimestamp, String address) {
    MessageStore store = this.store;
    // The tag of a type 0 record is preferred, and type 2 is the fallback. Only greetings with
    // that tag are kept, unless the tag is absent or -1.
    Integer var7 = store.findRecordTag(0, sinceTimestamp, address);
    if (var7 == null) {
      var7 = store.findRecordTag(2, sinceTimestamp, address);
    }

    ArrayList var5 = new ArrayList();
    ArrayList var6 = new ArrayList();
    ArrayList greetings = store.getGreetings(sinceTimestamp, address);
    int size = greetings.size();
    int index = 0;
    while (index < size) {
      Object item = greetings.get(index);
      index++;
      TimedPayload var8 = (TimedPayload) item;
      if (var7 != null && var7.intValue() != -1 && var8.type != var7.intValue()) {
        // Untagged greetings, type -1, are set aside and used only when no greeting carries the
        // chosen tag.
        if (var8.type == -1) {
          var6.add(var8.data);
        }
        continue;
      }
      var5.add(var8.data);
    }

    if (var5.isEmpty()) {
      var5 = var6;
    }

    // Example: five greetings give items 0, 1 and 4.
    if (var5.size() <= 3) {
      return var5;
    } else {
      ArrayList var4 = new ArrayList(var5.subList(0, 2));
      var4.add((byte[]) var5.get(var5.size() - 1));
      return var4;
    }
  }

  /** The number as packed digits, padded with 0xF; all 0xFF when it isn't an international number. */
  public final byte[] numberToKey(String number) {
    number = PhoneNumbers.normalize(this.context.sixth.context, number);
    byte[] key = new byte[8];
    Arrays.fill(key, (byte) -1);
    // Example: "+123456789" gives 0x12 0x34 0x56 0x78 0x9F 0xFF 0xFF 0xFF. Even digits fill the
    // high nibble and odd digits the low nibble, and untouched nibbles stay F. Up to 15 digits
    // fit, so the last nibble is never used.
    if (number != null && number.matches("\\+[0-9]{1,15}")) {
      String digits = number.substring(1);

      for (int i = 0; i < digits.length(); i++) {
        int digit = digits.charAt(i) - '0';
        int byteIndex = i / 2;
        key[byteIndex] = (byte) ((i % 2 == 0)
            ? ((digit << 4) | (key[byteIndex] & 0x0F))
            : (digit | (key[byteIndex] & 0xF0)));
      }
    }

    return key;
  }

  public final void queueResendRequest(String number) {
    // Queues a resend request to run after the current receive, under the canonical address.
    String address = this.canonicalAddress(number);
    this.runAfterStore(new VersionNotifier(this, address, number, 2));
  }

  public final long storeSealedFrame(String address, byte[] data, long timestamp, boolean storeInDatabase) {
    VoiceNote note;
    try {
      // -2 tells receiveFrames the voice note needs a newer version. The raw data is still stored
      // with the label as its text.
      note = VoiceNote.fromBytes(data);
    } catch (IllegalArgumentException e) {
      return -2L;
    }

    long id = this.storeMessage(address, timestamp, note.label(), data, null);
    if (storeInDatabase) {
      this.runAfterStore(new StoreNotice(this, address, note, 3));
    }

    return Math.max(id, -1L);
  }

  public final long nowSeconds() {
    return System.currentTimeMillis() / 1000L;
  }

  public final ArrayList loadSendableReactions(String address) {
    ArrayList mine = this.store.getReactions(address);
    ArrayList sortedRecords = new ArrayList(mine);
    // Oldest first, by the timestamp the extractor returns. A reaction is sendable when both of
    // its flags are set.
    sortedRecords.sort(Comparator.comparingLong(new TimestampKeyExtractor()));
    ArrayList result = new ArrayList();
    int size = sortedRecords.size();
    int index = 0;
    while (index < size) {
      Object item = sortedRecords.get(index);
      index++;
      Record record = (Record) item;
      if (record.flagA && record.flagB) {
        byte[] sentKey = record.hash;
        String emoji = record.tag;
        result.add(new EmojiKey(emoji, sentKey));
      }
    }

    return result;
  }

  public final boolean needsIdentityUpdate(String address, byte[] key, boolean force) {
    // Force skips the update. Otherwise an update is needed for an unknown contact, a different
    // key, or a pending record 8.
    if (force) {
      return false;
    }
    MessageStore store = this.store;
    ChatEntry var5 = store.getContact(address);
    return var5 == null || !Arrays.equals(var5.key, key) || store.hasRecord(address, 8);
  }

  /** Finds which of the candidate contacts the pasted text came from, or null. */
  public final String decryptWithAnyKey(String text, List candidates) {
    ArrayList var10 = new ArrayList();
    // Splits on any line break and drops blank lines.
    for (String var8 : text.split("\\R")) {
      if (!var8.trim().isEmpty()) {
        var10.add(var8.trim());
      }
    }

    if (var10.isEmpty() || candidates.isEmpty()) {
      return null;
    }

    ArrayList var12 = new ArrayList();
    ArrayList var11 = new ArrayList();
    // If any line lacks the "#w" prefix, every line is treated as disguised text, and one line
    // that doesn't decode fails the whole paste.
    if (!var10.stream().allMatch(line -> ((String) line).startsWith("#w"))) {
      LinkedHashMap var13 = new LinkedHashMap();
      int size = var10.size();
      int index = 0;
      while (index < size) {
        Object item = var10.get(index);
        index++;
        SecretPiece var21 = DisguiseCodec.decode((String) item);
        if (var21 == null) {
          return null;
        }

        ((List) var13.computeIfAbsent(var21.group, group -> new ArrayList())).add(var21);
      }

      // Pieces are joined per group in the order they came. A group that doesn't join is skipped.
      for (List var14 : (Collection<List>) var13.values()) {
        byte[] var15 = DisguiseCodec.joinChunks(var14);
        if (var15 != null) {
          var12.add(var15);
        }
      }
    } else {
      boolean reassembly = false;
      LinkedHashMap framesBySeq = new LinkedHashMap();
      int size = var10.size();
      int index = 0;
      while (index < size) {
        Object item = var10.get(index);
        index++;
        Frame frame = WireFrames.parseFrame((String) item);
        // Only type 10 frames count. A single frame is used as it is, and a multipart frame fills
        // a slot array made per message id.
        if (frame != null && frame.type == 10) {
          if (!frame.multipart) {
            var12.add(frame.payload);
          } else {
            Frame[] slots = (Frame[]) framesBySeq.computeIfAbsent(frame.messageId, new ArrayFactory(0, frame));
            // A frame is slotted only when its total matches the array's length. The first copy of
            // each index is kept.
            if (slots.length == frame.total) {
              int slot = frame.index;
              if (slots[slot] == null) {
                slots[slot] = frame;
              }
            }
          }
          reassembly = true;
        }
      }
      if (!reassembly) {
        return null;
      }

      entries:
      for (Map.Entry entry : (Set<Map.Entry>) framesBySeq.entrySet()) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for (Frame f : (Frame[]) entry.getValue()) {
          // A message with a gap is set aside by id for the partial check below. Complete ones are
          // joined in index order.
          if (f == null) {
            var11.add((Integer) entry.getKey());
            continue entries;
          }
          byte[] payload = f.payload;
          os.write(payload, 0, payload.length);
        }
        var12.add(os.toByteArray());
      }
    }

    synchronized (this.lock) {
      int size = var12.size();
      int index = 0;
      while (index < size) {
        Object item = var12.get(index);
        index++;
        byte[] var21 = (byte[]) item;
        // Each complete payload is tried against every candidate's session under lock. The first
        // one that decrypts names the sender, as the string the caller gave. The plaintext is
        // zeroed at once, and any failure just moves on to the next candidate.
        if (var21.length < 52) {
          continue;
        }

        for (String var22 : (List<String>) candidates) {
          try {
            String var17 = this.canonicalAddress(var22);
            RatchetSession session;
            if (this.store.hasSession(var17)) {
              session = this.store.loadSession(var17);
            } else {
              session = null;
            }
            if (session == null) {
              continue;
            }
            Arrays.fill(decryptRatchetMessage(session, var21), (byte) 0);
            return var22;
          } catch (Exception var28) {
          }
        }
      }

      // A message with missing pieces only counts when exactly one contact holds it.
      String var48 = null;
      int size1 = var11.size();
      int index1 = 0;
      while (index1 < size1) {
        Object item = var11.get(index1);
        index1++;
        int missingBlock = (Integer) item;
        for (String var41 : (List<String>) candidates) {
          if (this.store.getPartialShape(this.canonicalAddress(var41), missingBlock) == null) {
            continue;
          }
          if (var48 != null && !var48.equals(var41)) {
            return null;
          }
          var48 = var41;
        }
      }
      return var48;
    }
  }

  /** At most once a day per key. */
  public final void sendDailyNotice(String var1, String var2, String var3) {
    // Prunes the map once it holds more than 200 keys. The local message carries the single-byte
    // marker that the other notices use too.
    long var7 = System.currentTimeMillis();
    ConcurrentHashMap var11 = this.lastPromptAt;
    Long var5 = (Long) var11.get(var1);
    if (var5 != null && var7 - var5 < 86400000L) {
      return;
    }
    if (var11.size() > 200) {
      var11.values().removeIf(new ExpiryCheck(0, var7));
    }

    var11.put(var1, var7);
    this.storeLocalMessage(new LongTask(1, var7, this, var2), var3, new byte[]{-16});
    SmsFacade.notifyListeners();
  }

  public final boolean handleHandshakeInit(String handshakeInit, String plaintext, byte[] sourceNumber) {
    HandshakeInit var6;
    try {
      // Only HandshakeException is handled. Code 2 asks the sender to send again and counts as
      // handled. Other codes return false, so the text is treated as not a setup.
      var6 = WispHandshake.parseInit(sourceNumber);
    } catch (Exception error) {
      if (!(error instanceof HandshakeException)) {
        throw error;
      }
      HandshakeException var19 = (HandshakeException) error;
      MediaEngine.logWarning("Invalid handshake INIT", var19);
      if (var19.code == 2) {
        this.queueResendRequest(plaintext);
        return true;
      }

      return false;
    }

    // An INIT with in-person codes is only valid face to face, so one arriving by SMS is dropped.
    if (!var6.codes.isEmpty()) {
      MediaEngine.logWarning("In-person setup request arrived by SMS: ignored", null);
      return true;
    }

    try {
      WispHandshake.checkTimestamp(var6, this.nowSeconds());
    } catch (HandshakeException var18) {
      MediaEngine.logWarning("Setup request outside its time window: ignored", var18);
      // Code 7 means the request is too old. Any other time-window failure is treated as dated in
      // the future.
      notifySetupIgnored(handshakeInit, plaintext,
          var18.code == 7
              ? "An old encryption setup request was ignored (made more than 3 days ago). If they just sent it, check the date and time on both phones."
              : "An encryption setup request dated in the future was ignored. If they just sent it, check the date and time on both phones.");
      return true;
    }

    boolean var8;
    synchronized (this.lock) {
      try {
        SessionTask task = new SessionTask(this, var6, handshakeInit, plaintext);
        // The stored task returns null when nothing more is to be done, true when the request
        // should be accepted at once, and false when the user has to be asked.
        Boolean stored = (Boolean) this.store.inTransaction(task);
        if (stored == null) {
          return true;
        }
        var8 = stored;
        MediaEngine.logInfo("Encryption request stored");
      } catch (Exception var17) {
        MediaEngine.logError("Could not store handshake", var17);
        return true;
      }
    }

    if (var8) {
      try {
        this.acceptSetup(plaintext, true);
        this.store.recordAutomaticSend(11, handshakeInit, "accept");
        return true;
      } catch (CodedException var16) {
        MediaEngine.logError("Auto-accept failed", var16);
        return true;
      }
    }

    long var12 = System.currentTimeMillis();
    // Asks the user at most once an hour for the same request. The notification below is shown on
    // every call.
    ConcurrentHashMap var10 = this.setupAskedAt;
    Long var11 = (Long) var10.get(handshakeInit);
    if (var11 == null || var12 - var11 >= 3600000L) {
      if (var10.size() > 200) {
        var10.values().removeIf(new ExpiryCheck(3, var12));
      }

      var10.put(handshakeInit, var12);
      this.storeLocalMessage(new LongTask(4, var12, this, plaintext), "They asked to set up encryption over SMS",
          new byte[]{-16});
      SmsFacade.notifyListeners();
    }

    SmsFacade.notifyListeners();
    Context var23 = this.context.quaternary.context;
    NotificationHelper.showSecurityNotification(var23, plaintext, var23.getString(R.string.notify_request_title),
        var23.getString(R.string.notify_request_body));
    return true;
  }

  /** Adds the app version to the message once a day, when it costs no extra text. */
  public final byte[] attachProfile(String var1, byte[] var2) {
    Version var8 = app.messaging.MessageUtils.getAppVersion(this.context.extra.context);
    if (var8 != null && var2 != null && var2.length != 0 && var2[0] != 8) {
      Long var6 = (Long) this.lastEncryptedSend.get(var1);
      if (var6 == null || System.currentTimeMillis() - var6 >= 86400000L) {
        ByteArrayOutputStream var3 = new ByteArrayOutputStream();
        // The version number is a little-endian base-128 varint, with the high bit set on every
        // byte but the last. Example: 300 becomes 0xAC 0x02. It is followed by the label, and the
        // item is added as optional type 13.
        var3.write(var8.kind);
        long var4;
        for (var4 = var8.number; var4 >= 128L; var4 >>>= 7) {
          var3.write((int) (var4 & 127L) | 128);
        }

        var3.write((int) var4);
        byte[] var7 = var8.label.getBytes(StandardCharsets.UTF_8);
        var3.write(var7, 0, var7.length);
        byte[] var10 = var3.toByteArray();
        byte[] var11 = appendItem(var2, new EncodedItem(13, true, var10));
        if (var11 != null && WireFrames.frameCount(var11.length) <= WireFrames.frameCount(var2.length)) {
          return var11;
        }
      }
    }
    return null;
  }

  public final void receiveFrames(String var1, String var2, Frame var3, List var4, long var5, int var7) {
    int var8 = var3.messageId;
    boolean var16 = var3.multipart;
    MessageStore var28 = this.store;
    // With any session state, every candidate payload is tried in order until one opens. Without
    // any, only the first is tried.
    boolean var9 = var28.hasSession(var1) || var28.getLinkedSession(var1) != null
        || this.loadProvisionalSession(var1) != null;

    byte[] var17 = null;
    for (int var11 = 0; var11 < (var9 ? var4.size() : 1) && var17 == null; ++var11) {
      byte[] var18 = (byte[]) var4.get(var11);
      // Each attempt runs in its own transaction, so a failed attempt leaves no change behind.
      var17 = (byte[]) var28.inTransaction(new MessageDecryptTask(this, var1, var18, 2));
    }

    if (var17 == null) {
      Iterator var21 = var4.iterator();
      while (var21.hasNext()) {
        // A payload whose hash is already in the decrypted set is a repeat, so it is dropped
        // without a notice.
        if (var28.isDecrypted(sha256((byte[]) var21.next()))) {
          if (var16) {
            var28.dropPartial(var1, var8);
          }
          return;
        }
      }

      if (((SendState) this.receiveState.get()).allowSync) {
        MediaEngine.logInfo("A frame heard by sound didn't open: dropped");
        return;
      }

      // A multipart message that fails is kept for re-requesting when the contact has state,
      // unless a recent restore without a session means it was sealed for old keys.
      if (var16 && this.hasConversationState(var1) && (!this.hasRecentRequest(var1) || var28.hasSession(var1))) {
        MediaEngine.logInfo("Message doesn't open: kept, its pieces will be asked for again");
        return;
      }

      if (var16) {
        var28.dropPartial(var1, var8);
      }

      // During the week after a restore, unreadable messages are stored with a note asking for a
      // resend.
      if (this.hasRecentRequest(var1)) {
        long var19 = this.storeIncoming(var5, var2);
        var28.setNote(var19, "A message from before your restore \u00b7 Ask them to send it again");
        var28.setMarker(var19, new byte[]{-16});
        return;
      }

      this.context.secondary.addUnreadableIncoming(var5, var2);
      return;
    }

    if (var16) {
      var28.dropPartial(var1, var8);
    }

    if (var7 >= 0) {
      // Example: flags 5 give (5 - 2) & 15 = 3, which triggers the notice. Flags 2 give 0 and
      // flags 1 give 15, and neither does.
      int var10 = var7 - 2 & 15;
      if (var10 >= 1 && var10 <= 7) {
        // Flags beyond the marker come from a newer version: the once-a-day other-version notice.
        this.runAfterStore(new VersionNotifier(this, var1, var2, 2));
      }
    }

    EncodedItem var22;
    try {
      SendState var27 = (SendState) this.receiveState.get();
      if (var27 != null && var27.allowDelete) {
        // In unpadded mode the plaintext must end in exactly one 0x80 byte, which is removed
        // before parsing.
        if (var17.length == 0 || (var17[var17.length - 1] & 255) != 128) {
          throw new IllegalArgumentException("Not an unpadded plaintext");
        }
        var22 = Compressor.parseUnpadded(Arrays.copyOf(var17, var17.length - 1));
      } else {
        var22 = Compressor.parse(var17);
      }
    } catch (IllegalArgumentException var26) {
      this.context.secondary.addUnreadableIncoming(var5, var2);
      return;
    }

    byte[] var29 = var22.data;
    int type = var22.type;
    if (type == 0) {
      this.storeTextMessage(var2, var5, new String(var29, StandardCharsets.UTF_8), true);
    } else if (type == 7) {
      // An unreadable voice note is kept for later through the fallback task, and a resend is
      // asked for.
      if (this.storeSealedFrame(var2, var29, var5, true) == -2L) {
        this.queueResendRequest(var2);
        this.enqueueTask(new SmsFallbackTask(this, var2, var5, var29, null));
        this.runAfterStore(new ResendRequestTask(this, var2, 1));
      }
    } else if (type == 8) {
      // Control payloads shorter than 4 bytes are ignored. Longer ones are answered after the
      // store.
      if (var29.length >= 4) {
        this.runAfterStore(new PayloadReplyTask(this, var1, var2, var29, 0));
      }
    } else if (type == 9) {
      Batch var30;
      try {
        var30 = MessageUtils.parseItems(var29);
      } catch (IllegalArgumentException var25) {
        this.context.secondary.addUnreadableIncoming(var5, var2);
        return;
      }

      // A batch format this version can't read is kept whole and re-requested.
      if (var30.unsupported) {
        this.queueResendRequest(var2);
        this.enqueueTask(new MessageTask(this, var2, var5, var29));
        this.runAfterStore(new ResendRequestTask(this, var2, 0));
        return;
      }

      ArrayList var32 = new ArrayList();
      long var13 = -1L;
      byte[] var37 = null;
      long var11 = -1L;
      Iterator var31 = var30.items.iterator();

      while (var31.hasNext()) {
        EncodedItem var33 = (EncodedItem) var31.next();
        int var12 = var33.type;
        byte[] var34 = var33.data;
        // A 3-byte type 11 item is held until the batch is done, then set as a 4-byte marker, type
        // byte first, on the first stored text.
        if (var12 == 11 && var34.length == 3) {
          var37 = var34;
        } else if (var12 == 12) {
          if (!this.storeReactions(var1, var34)) {
            MediaEngine.logInfo("Reactions that didn't read: left out");
          }
        } else if (var12 == 13) {
          // Kind byte, a varint version number, then a label of at most 24 bytes.
          Version version = null;
          if (var34.length >= 2 && var34[0] != 0) {
            long number = 0L;
            int position = 1;
            // At most six varint bytes, shifts 0 to 35, are read. If no byte ends the varint, or
            // the label is over 24 bytes or not valid UTF-8, no version is set. The strict decoder
            // throws on bad bytes instead of replacing them.
            for (int shift = 0; position < var34.length && shift <= 35; shift += 7) {
              byte part = var34[position++];
              number |= (long) (part & 127) << shift;
              if ((part & 128) == 0) {
                byte[] label = Arrays.copyOfRange(var34, position, var34.length);
                if (label.length > 24) {
                  break;
                }
                try {
                  version = new Version(var34[0] & 255, number,
                      StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(label)).toString());
                } catch (CharacterCodingException | IllegalArgumentException e) {
                }
                break;
              }
            }
          }

          if (version != null) {
            Version own = app.messaging.MessageUtils.getAppVersion(this.context.extra.context);
            // Only a newer version of the same kind is announced.
            if (own != null && version.kind == own.kind && version.number > own.number) {
              String var38 = version.kind + ":" + version.number;
              if (this.seenReactionKeys.add(var38)) {
                this.runAfterStore(new StoreNotice(this, var2, version, 4));
              }
            }
          }
        } else {
          long var15 = this.storeItem(var1, var2, var33, var5, true);
          // Optional items this version can't read are dropped. Required ones are collected so
          // they can be kept and re-requested.
          if (var15 == -2L && var33.optional) {
            MediaEngine.logInfo("An extra this version doesn't know: left out");
          } else if (var15 == -2L) {
            var32.add(var33);
          } else if (var15 == -3L) {
            MediaEngine.logInfo("An item of a message didn't read: left out");
          } else if (var15 >= 0L) {
            // Remembers the first stored item of any kind, and the first stored text item of type
            // 0 or 4.
            if (var11 < 0L) {
              var11 = var15;
            }

            if (var13 < 0L) {
              int var35 = var33.type;
              if (var35 == 0 || var35 == 4) {
                var13 = var15;
              }
            }
          }
        }
      }

      if (var37 != null && var13 >= 0L) {
        byte[] var18 = new byte[4];
        var18[0] = (byte) 11;
        System.arraycopy(var37, 0, var18, 1, 3);
        var28.setMarker(var13, var18);
      }

      if (var32.isEmpty()) {
        return;
      }

      this.queueResendRequest(var2);
      // Unread items are kept on the first message stored from this batch, flagged 0. Without one,
      // they go into a new kept message.
      if (var11 >= 0L) {
        var28.setKeptBatch(var11, prefixFlag(false, MessageUtils.encodeItems(var32)));
        return;
      }

      byte[] var36 = MessageUtils.encodeItems(var32);
      this.enqueueTask(new MessageTask(this, var2, var5, var36));
      this.runAfterStore(new ResendRequestTask(this, var2, 0));
    } else {
      // Other types are put back behind their type byte and stored as raw frames. Unreadable ones
      // are shown as unreadable, and those needing a newer version are kept and re-requested.
      byte[] var39 = new byte[var29.length + 1];
      var39[0] = (byte) type;
      System.arraycopy(var29, 0, var39, 1, var29.length);
      long var40 = this.storeRawFrame(var1, var2, var39, var5, true);
      if (var40 == -3L) {
        this.context.secondary.addUnreadableIncoming(var5, var2);
        return;
      }

      if (var40 == -2L) {
        this.queueResendRequest(var2);
        this.enqueueTask(new SmsFallbackTask(this, var2, var5, null, var39));
        this.runAfterStore(new ResendRequestTask(this, var2, 1));
      }
    }
  }

  public final long storePlaceholder(String address, String var2, byte[] var3, byte[] var4) {
    Context var6 = this.context.secondary.context;
    // Creates an outgoing row with placeholder text. The note, sealed payload and marker are
    // attached only when the row was created.
    Uri var10 = SmsRepository.insertOutgoing(var6, address, var6.getString(R.string.placeholder_encrypted));
    long var7;
    if (var10 == null) {
      var7 = -1L;
    } else {
      var7 = ContentUris.parseId(var10);
    }

    if (var7 >= 0L) {
      MessageStore var5 = this.store;
      var5.setNote(var7, var2);
      if (var3 != null) {
        var5.setSealedPayload(var7, var3);
      }

      if (var4 != null) {
        var5.setMarker(var7, var4);
      }
    }

    return var7;
  }

  public final void notifyAboutSession(String var1, String var2, String var3) {
    // At most once an hour per key, with the same pruning rule as the other notice maps.
    long var7 = System.currentTimeMillis();
    ConcurrentHashMap var11 = this.resumeNoticedAt;
    Long var5 = (Long) var11.get(var1);
    if (var5 != null && var7 - var5 < 3600000L) {
      return;
    }
    if (var11.size() > 200) {
      var11.values().removeIf(new ExpiryCheck(4, var7));
    }

    var11.put(var1, var7);
    this.storeLocalMessage(new ContentIdSupplier(this, var2, 0), var3, new byte[]{-16});
    SmsFacade.notifyListeners();
  }

  public final void saveSession(String normalizedNumber, byte[] signingPublicKey, boolean isFirstTime) {
    MessageStore store = this.store;
    store.clearFlag(normalizedNumber, 8);
    store.clearFlag(normalizedNumber, 9);
    store.clearFlag(normalizedNumber, 10);
    ChatEntry stored = store.getContact(normalizedNumber);
    boolean sameKey = stored != null && Arrays.equals(stored.key, signingPublicKey);
    // A first-time setup is trusted outright. Otherwise trust carries over only for the same key
    // that was already verified. A different key on a known contact is marked changed.
    boolean trusted = isFirstTime || (sameKey && stored.verified);
    boolean changed = stored != null && !sameKey && !isFirstTime;

    this.store.saveContact(normalizedNumber, signingPublicKey, trusted, changed);
    if (stored != null && !sameKey) {
      // A changed identity key: the sessions that went with the old one are deleted.
      ArrayList sessions;
      synchronized (store) {
        sessions = store.findSessions("contact = ?", normalizedNumber);
      }
      int size = sessions.size();
      int index = 0;
      while (index < size) {
        Object item = sessions.get(index);
        index++;
        store.deleteOtherNumber(((Validity) item).number);
      }
    }
  }

  /** A provisional session kept for at most a week. */
  public final SessionBlob loadProvisionalSession(String normalizedNumber) {
    MessageStore store = this.store;

    try {
      if (!store.hasSession(normalizedNumber)) {
        byte[] var2 = store.getRecord(normalizedNumber, 9);
        if (var2 != null && var2.length >= 13 && var2[0] == 1) {
          // Layout: byte 1, an 8-byte creation time in ms, a 4-byte header length, the header,
          // then the rest as tag. Example: a 20-byte record with length 5 gives a 5-byte header
          // and a 2-byte tag.
          ByteBuffer stored = ByteBuffer.wrap(var2);
          stored.get();
          long createdAt = stored.getLong();
          int headerLength = stored.getInt();
          if (headerLength >= 0 && headerLength <= stored.remaining()) {
            if (System.currentTimeMillis() - createdAt <= 604800000L) {
              byte[] header = new byte[headerLength];
              byte[] tag = new byte[stored.remaining() - headerLength];
              stored.get(header).get(tag);
              return new SessionBlob(header, tag);
            }
          }
        }
      }
      return null;
    } catch (Exception e) {
      MediaEngine.logWarning("Could not read a provisional session", e);
      return null;
    }
  }

  public final String createSetupCode(String address, boolean forceSend) throws CodedException {
    Identity identity = getIdentity();
    String normalizedNumber = canonicalAddress(address);
    long now = System.currentTimeMillis();
    // Only greetings from the last 15 minutes count. Without any, only a forced send proceeds, and
    // only to a number checkSendable accepts.
    ArrayList var9 = getRecentItems(now - 900000L, normalizedNumber);
    if (var9.isEmpty() && !forceSend) {
      throw new CodedException(9);
    }
    if (var9.isEmpty()) {
      checkSendable(address);
    }

    String encoded;
    synchronized (lock) {
      // The same greetings give the same request again.
      byte[] existing = findMatchingSession(normalizedNumber, var9, now);
      if (existing == null) {
        // A new INIT carries the greetings and the number key. It is stored through a MessageTask,
        // whose failure becomes code 5.
        ActivityHost var5 = WispHandshake.startHandshake(identity, var9, numberToKey(address), nowSeconds(), random);
        try {
          enqueueTask(new MessageTask(this, normalizedNumber, var5, now));
        } catch (Exception e) {
          throw new CodedException(5, e);
        }
        return WispUtils.encodeWispText(var5.data);
      }
      encoded = WispUtils.encodeWispText(existing);
    }
    return encoded;
  }

  public final byte[] findMatchingSession(String normalizedNumber, ArrayList greetings, long minimumTimestamp) {
    MessageStore store = this.store;
    try {
      // Reuse needs a type 2 record from the last 15 minutes before the given time, and our own
      // INIT with the same greetings in the same order. Any error returns null, which starts a new
      // setup.
      if (store.getBlobSince(2, minimumTimestamp - 900000L, normalizedNumber) != null) {
        byte[] storedInit = store.getRecord(normalizedNumber, 0);
        if (storedInit != null) {
          ActivityHost init = ActivityHost.parse(storedInit);
          byte[] sessionInit = init.data;
          if (hasPeerKeys(init)) {
            List peerKeys = WispHandshake.parseInit(sessionInit).codes;
            if (peerKeys.size() == greetings.size()) {
              for (int i = 0; i < peerKeys.size(); i++) {
                if (!Arrays.equals((byte[]) peerKeys.get(i), (byte[]) greetings.get(i))) {
                  return null;
                }
              }
              return sessionInit;
            }
          }
        }
      }
    } catch (Exception ignored) {
    }
    return null;
  }

  public final boolean storeReactions(String address, byte[] data) {
    ArrayList reactions;
    try {
      reactions = Reactions.parseReactions(data);
    } catch (IllegalArgumentException e) {
      return false;
    }

    long now = System.currentTimeMillis();
    int size = reactions.size();
    int index = 0;
    while (index < size) {
      Object item = reactions.get(index);
      index++;
      EmojiKey reaction = (EmojiKey) item;
      // An empty text removes the reaction. Otherwise it is stored with the current time. A
      // refresh task runs after the store.
      if (reaction.text.isEmpty()) {
        this.store.removeReaction(address, reaction.bytes, false);
      } else {
        this.store.storeReaction(address, reaction.bytes, false, reaction.text, false, now);
      }
    }

    runAfterStore(new TaskRunnable(12, this));
    return true;
  }

  public final void acceptSetup(String number, boolean isKeeper) throws CodedException {
    // Code 13 means SMS exchange is turned off. Code 7 or 8 comes from checkSendable.
    if (!SmsFacade.isSmsExchangeAllowed(this.context.extra.context)) {
      throw new CodedException(13);
    }
    checkSendable(number);
    String address = canonicalAddress(number);

    byte[] text;
    synchronized (lock) {
      try {
        SessionSetupTask task = new SessionSetupTask(this, address, number, 5);
        text = (byte[]) this.store.inTransaction(task);
      } catch (Exception var7) {
        if (var7 instanceof CodedException) {
          throw (CodedException) var7;
        }
        if (var7 instanceof HandshakeException) {
          throw toSetupException((HandshakeException) var7);
        }
        throw new CodedException(5, var7);
      }
    }
    // A null response means the stored request was too old to answer.
    if (text == null) {
      this.notifySetupIgnored(address, number,
          "An old encryption setup request was ignored (made more than 3 days ago). If they just sent it, check the date and time on both phones.");
      SmsFacade.notifyListeners();
      return;
    }
    // The response goes out as handshake type 3 frames.
    this.sendHandshakeSms(address, number, 3, text, isKeeper);
  }

  public final boolean receiveFrame(String address, String text, Frame frame, long timestamp, int smsId, SendState options) {
    Boolean var11;
    synchronized (lock) {
      // Set before the transaction so that storeIncoming and runAfterStore inside it see this
      // receive.
      this.receiveState.set(options);

      try {
        ReceiveTask task = new ReceiveTask(this, address, text, frame, timestamp, smsId, options);
        var11 = (Boolean) this.store.inTransaction(task);
        int count;
        // In disguised receives, retryCount carries the SMS count. Otherwise a multipart frame
        // counts its total and a single frame counts 1.
        if (options.allowDelete) {
          count = options.retryCount;
        } else if (frame.multipart) {
          count = frame.total;
        } else {
          count = 1;
        }
        if (!options.allowSync && !options.allowSend && count > 0) {
          ArrayList sent = options.sent;
          int size = sent.size();
          int index = 0;
          while (index < size) {
            Object item = sent.get(index);
            index++;
            long id = (Long) item;
            if (id != options.lastTime) {
              noteSmsCount(count, id);
            }
          }
        }
      } catch (Exception e) {
        MediaEngine.logError("Could not store a received message", e);
        // On failure every row made during this receive is deleted again before the error is
        // rethrown, so a retry doesn't leave duplicates.
        ArrayList sent = options.sent;
        int size = sent.size();
        int index = 0;
        while (index < size) {
          Object item = sent.get(index);
          index++;
          long id = (Long) item;
          try {
            SmsRepository.deleteMessage(this.context.secondary.context, id);
          } catch (Exception e2) {
            MediaEngine.logWarning("Could not remove the row again", e2);
          }
        }
        throw new IllegalStateException("A received message couldn't be stored", e);
      } finally {
        this.receiveState.remove();
      }
    }

    // Deferred tasks run after the lock is released and the transaction has ended.
    ArrayList pending = options.pending;
    int size = pending.size();
    int index = 0;
    while (index < size) {
      Object item = pending.get(index);
      index++;
      ((Runnable) item).run();
    }

    // A message still missing pieces triggers maintenance now, and again in 210 seconds.
    if (frame.multipart && this.store.getPartialShape(address, frame.messageId) != null) {
      this.runMaintenance();
      GameHelper.scheduleMaintenance(929, 210000L, this.context.seventh.context);
    }

    // Multipart frames always report success, because the pieces are kept even when the message
    // doesn't open yet.
    return var11 == null || var11 || frame.multipart;
  }

  /** 1 when the frame was taken in, 2 when it is waiting for more pieces, 3 when it isn't ours. */
  public final int handleTextFrame(String senderAddress, String text) {
    Frame var4 = WireFrames.parseFrame(text);
    if (var4 != null) {
      int var5 = var4.messageId;
      int type = var4.type;
      if (type == 10) {
        String address = this.canonicalAddress(senderAddress);
        MessageStore var6 = this.store;
        if (var6.hasSession(address) || this.loadProvisionalSession(address) != null) {
          if (var4.multipart) {
            int[] var10 = var6.getPartialShape(address, var5);
            // A stored partial with another type or total means this frame belongs to something
            // else, so it isn't taken.
            if (var10 != null && (var10[0] != type || var10[1] != var4.total)) {
              return 3;
            }

            this.receiveFrame(address, senderAddress, var4, System.currentTimeMillis(),
                WireFrames.trailingFlags(text), new SendState(true, false, true));
            if (var6.getPartialShape(address, var5) != null) {
              return 2;
            }
          } else {
            this.receiveFrame(address, senderAddress, var4, System.currentTimeMillis(),
                WireFrames.trailingFlags(text), new SendState(true, false, true));
            // A single frame counts as taken only if its payload hash reached the decrypted set.
            if (!var6.isDecrypted(sha256(var4.payload))) {
              return 3;
            }
          }

          return 1;
        }
      }
    }
    return 3;
  }

  public final void recordTimerChange(long var1, String var3) {
    MessageStore var4 = this.store;
    long var5 = System.currentTimeMillis();
    synchronized (var4) {
      // Each change is added as a new row, and lookups pick the one in force at a given time.
      ContentValues var8 = new ContentValues();
      var8.put("address", var3);
      var8.put("from_ms", Long.valueOf(var5));
      var8.put("seconds", Long.valueOf(var1));
      var4.dbHelper.getWritableDatabase().insert("timer_changes", null, var8);
    }

    this.timersDirty = true;
  }

  /** The code of the request that belongs to this contact's own setup, or null. */
  public final String getSafetyCode(String address) {
    MessageStore store = this.store;

    try {
      // Record 3 starts with the SHA-256 of our own INIT, followed by the request. The code is
      // given only when the hash matches our current INIT.
      byte[] remotePublicKey = store.getRecord(address, 3);
      byte[] vaultData = store.getRecord(address, 0);
      if (remotePublicKey != null && vaultData != null && remotePublicKey.length >= 32) {
        byte[] init = ActivityHost.parse(vaultData).data;
        if (MessageDigest.isEqual(Arrays.copyOf(remotePublicKey, 32), WispHandshake.sha256(init))) {
          byte[] request = Arrays.copyOfRange(remotePublicKey, 32, remotePublicKey.length);
          byte[] tag;
          if (request != null && request.length >= 1227 && request[0] == 3) {
            tag = Arrays.copyOfRange(request, 1154, 1162);
          } else {
            tag = new byte[8];
            Arrays.fill(tag, (byte) -1);
          }
          return WispHandshake.formatCode(tag);
        }
      }
    } catch (Exception error) {
    }
    return null;
  }

  public final boolean isAllowedRegion(String number) {
    // Automatic sends are queued for approval when the ask-first setting is on, or while roaming.
    // A failed roaming check counts as not roaming.
    if (!SmsFacade.isAskBeforeAutomatic(this.context.extra.context)) {
      IdGenerator sender = this.context.tertiary;
      boolean roaming = false;
      try {
        Context senderContext = sender.context;
        roaming = BackupKeyStore.telephonyFor(senderContext,
            BackupKeyStore.subscriptionIdFor(senderContext, number)).isNetworkRoaming();
      } catch (Exception ignored) {
      }
      if (!roaming) {
        return false;
      }
    }
    return true;
  }

  public final void notifySetupIgnored(String var1, String var2, String var3) {
    // At most once an hour per key.
    long var7 = System.currentTimeMillis();
    ConcurrentHashMap var11 = this.setupIgnoredAt;
    Long var5 = (Long) var11.get(var1);
    if (var5 != null && var7 - var5 < 3600000L) {
      return;
    }
    if (var11.size() > 200) {
      var11.values().removeIf(new ExpiryCheck(2, var7));
    }

    var11.put(var1, var7);
    this.storeLocalMessage(new LongTask(3, var7, this, var2), var3, new byte[]{-16});
    SmsFacade.notifyListeners();
  }

  public final void enqueueTask(Task task) {
    // Runs the task through store.inTransaction and drops its result. Exceptions reach the caller.
    store.inTransaction(task);
  }

  /** Sends at once within the daily limits, or queues the send for the user to approve. */
  public final boolean queueAutomaticSend(String address, String number, String command, byte[] var4, int var5) {
    // The number must be regular and match the user's allowed-numbers rule. Otherwise nothing is
    // sent or queued.
    if (isPhoneNumber(number)) {
      Context settingsContext = this.context.extra.context;
      if (AppUtils.matchesPattern(AppUtils.getPhoneNumberPattern(SmsFacade.getNumbersRule(settingsContext),
          settingsContext.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE)
              .getString("numbers_custom", "")), number)) {
        boolean isResend = "resend".equals(command) || "resend-sealed".equals(command);
        if (isAllowedRegion(number)) {
          if (isResend) {
            MessageStore store = this.store;
            // For a queued resend, the text count is replaced by the number of asked-for pieces
            // still in sent_frames. None left means there is nothing to send.
            int var9 = WireFrames.readUnsigned24(var4);
            ArrayList var8 = WireFrames.toIntList(var4);
            synchronized (store) {
              var5 = 0;
              int size = var8.size();
              int index = 0;
              while (index < size) {
                Object item = var8.get(index);
                index++;
                int idx = (Integer) item;
                try (Cursor cursor = store.dbHelper.getWritableDatabase()
                    .query("sent_frames", new String[]{"idx"}, "address = ? AND msg_id = ? AND idx = ?",
                        new String[]{address, String.valueOf(var9), String.valueOf(idx)}, null, null, null)) {
                  if (cursor.moveToFirst()) {
                    var5++;
                  }
                }
              }
            }

            if (var5 == 0) {
              MediaEngine.logInfo("Resend request for pieces we no longer have");
              return false;
            }
          }

          MessageStore queue = this.store;
          synchronized (queue) {
            ContentValues var7 = new ContentValues();
            var7.put("address", number);
            var7.put("kind", command);
            var7.put("params", var4);
            var7.put("sms", Integer.valueOf(var5));
            var7.put("created_at", Long.valueOf(System.currentTimeMillis()));
            queue.dbHelper.getWritableDatabase().insert("automatic_queue", null, var7);
          }

          SmsFacade.notifyListeners();
          Context var11 = this.context.quaternary.context;
          String var12 = ContactNames.lookupName(var11, number);
          Resources resources = var11.getResources();
          NotificationHelper.showSecurityNotification(var11, number,
              resources.getQuantityString(R.plurals.notify_automatic_title, var5, var5, var12),
              var11.getString(SmsFacade.isAskBeforeAutomatic(var11) ? R.string.notify_automatic_body
                  : R.string.notify_automatic_body_roaming));
          return true;
        }

        // Resends in the last day plus this request may not exceed 20, or the frames sent in that
        // day if higher. Example: 18 + 5 = 23 passes with 30 sent but fails with 10. Other kinds
        // may total at most 20 texts a day.
        long since = System.currentTimeMillis() - 86400000L;
        int queued = this.store.countAutomaticSends(address, "resend", since);
        if (isResend) {
          int requested = queued + var5;
          int sent;
          MessageStore store = this.store;
          synchronized (store) {
            try (Cursor cursor = store.dbHelper.getWritableDatabase()
                .rawQuery("SELECT count(*) FROM sent_frames WHERE address = ? AND sent_at >= ?",
                    new String[]{address, String.valueOf(since)})) {
              sent = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            }
          }

          if (requested > Math.max(20, sent)) {
            MediaEngine.logWarning("Daily limit of automatic texts reached for a contact; not sending ".concat(command), null);
            return false;
          }
        } else if (this.store.countAutomaticSends(address, null, since) - queued + var5 > 20) {
          MediaEngine.logWarning("Daily limit of automatic texts reached for a contact; not sending ".concat(command), null);
          return false;
        }

        this.runAutomaticSend(address, number, command, var4, false);
        return true;
      }
    }
    MediaEngine.logInfo("Not sending " + command + ": not a regular or allowed phone number");
    return false;
  }

  public final byte[] respondToSetup(String address, byte[] setupData, boolean isInitiator, boolean acceptMode, boolean confirmMode) throws CodedException {
    String normalizedNumber = canonicalAddress(address);
    long now = System.currentTimeMillis();
    // Confirmation accepts greetings from the last hour, and other steps from the last 15 minutes.
    long minimumTimestamp = now - (confirmMode ? 3600000L : 900000L);
    byte[] confirmedResponse;
    synchronized (lock) {
      ArrayList greetings = getRecentItems(minimumTimestamp, normalizedNumber);
      if (greetings.isEmpty() && !acceptMode) {
        throw new CodedException(9);
      }
      try {
        HandshakeInit incomingInit = WispHandshake.parseInit(setupData);
        // An INIT carrying our own key is refused with code 6.
        if (Arrays.equals(incomingInit.senderKey, getIdentity().getPublicKey())) {
          throw new CodedException(6);
        }
        if (incomingInit.codes.isEmpty()) {
          checkSendable(address);
        }
        boolean requestedIdentity = incomingInit.codes.isEmpty();
        SetupResponseTask task = new SetupResponseTask(this, !requestedIdentity, normalizedNumber, incomingInit,
            minimumTimestamp, greetings, address, isInitiator, confirmMode, now);
        confirmedResponse = (byte[]) store.inTransaction(task);
        if (confirmMode) {
          SmsFacade.notifyListeners();
        } else {
          notifyVerified(address, isInitiator && !requestedIdentity);
        }
      } catch (CodedException exception) {
        throw exception;
      } catch (Exception exception) {
        if (exception instanceof HandshakeException) {
          throw toSetupException((HandshakeException) exception);
        }
        throw new CodedException(5, exception);
      }
    }
    return confirmedResponse;
  }

  /** True while a restore from the last week is in force. */
  public final boolean hasRecentRequest(String var1) {
    try {
      byte[] var2 = this.store.getRecord(var1, 7);
      if (var2 != null) {
        // A record of any length other than 8 counts as time 0, so it is never recent.
        if (System.currentTimeMillis() - (var2.length == 8 ? ByteBuffer.wrap(var2).getLong() : 0L) < 604800000L) {
          return true;
        }
      }
    } catch (Exception var4) {
    }

    return false;
  }

  public final boolean redeliverSms(long var1, byte[] var3) {
    MessageStore var4 = this.store;
    // Byte 0 == 1 marks a batch whose original SMS can be removed once every item is delivered.
    boolean var13 = var3[0] == 1;

    Batch var5;
    try {
      var5 = MessageUtils.parseItems(Arrays.copyOfRange(var3, 1, var3.length));
    } catch (IllegalArgumentException var12) {
      // A batch that no longer parses is cleared and forgotten. An unsupported one stays kept for
      // a later version.
      var4.setKeptBatch(var1, null);
      var4.forgetKept(var1);
      return false;
    }

    if (var5.unsupported) {
      return false;
    }

    IdGenerator sms = this.context.secondary;
    Context var7 = sms.context;
    String var11 = null;
    try (Cursor var8 = var7.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{"address"},
        "_id = ?", new String[]{String.valueOf(var1)}, null)) {
      if (var8 != null && var8.moveToFirst()) {
        var11 = var8.getString(0);
      }
    } catch (Exception var25) {
    }

    if (var11 == null) {
      return false;
    }

    Long var24 = SmsRepository.getMessageDate(sms.context, var1);
    long var14;
    if (var24 == null) {
      var14 = 0L;
    } else {
      var14 = var24;
    }

    // Uses the SMS row's own date, or the current time when it has none.
    long var16 = var14 <= 0L ? System.currentTimeMillis() : var14;
    String var17 = this.canonicalAddress(var11);
    ArrayList var19 = new ArrayList();
    boolean var18 = (Boolean) var4.inTransaction(new BatchSaveTask(this, var5, var13, var1, var17, var11, var16, var19));
    // The original row is deleted only for flagged batches, and only when nothing was left over.
    if (var18 && var13 && var19.isEmpty()) {
      SmsRepository.deleteMessage(sms.context, var1);
    }

    return var18;
  }

  /** The first waiting move that still fits in the message's texts. */
  public final CompositeKey getIdentityKey(String var1, byte[] var2) {
    if (var2 != null && var2.length != 0) {
      byte var5 = var2[0];
      // Empty payloads, control payloads (type 8) and batches (type 9) get no move.
      if (var5 != 8 && var5 != 9) {
        ArrayList var4;
        try {
          var4 = this.store.getWaitingMoves(var1);
        } catch (Exception var9) {
          MediaEngine.logWarning("Could not read the waiting moves: the message goes without them", var9);
          return null;
        }

        int var6 = WireFrames.frameCount(var2.length);
        int size = var4.size();
        int index = 0;
        while (index < size) {
          Object item = var4.get(index);
          index++;
          CompositeKey var3 = (CompositeKey) item;
          byte[] combined = appendItem(var2, encodeText(var3.label));
          if (combined != null && WireFrames.frameCount(combined.length) <= var6) {
            return var3;
          }
        }
      }
    }

    return null;
  }

  public final void checkSendable(String number) throws CodedException {
    // Code 7 for a number that isn't regular, code 8 for one outside the allowed-numbers rule.
    if (!isPhoneNumber(number)) {
      throw new CodedException(7);
    }
    Context settingsContext = this.context.extra.context;
    if (!AppUtils.matchesPattern(AppUtils.getPhoneNumberPattern(SmsFacade.getNumbersRule(settingsContext),
        settingsContext.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).getString("numbers_custom", "")),
        number)) {
      throw new CodedException(8);
    }
  }

  public final boolean sendTextTo(String number, String message, MessageMatcher matcher) {
    if (!allowsSending(number)) {
      MediaEngine.logInfo("Not sending to a short code: blocked by the settings");
      return false;
    }
    String canonicalNumber = this.canonicalAddress(number);
    Attachment attachment;
    if (SmsFacade.isCompressTexts(this.context.extra.context)) {
      attachment = Attachment.compressText(message);
    } else {
      attachment = null;
    }
    // Compressed when the setting is on and compression succeeds. Otherwise plain bytes.
    byte[] payload = attachment != null ? attachment.toBytes() : Compressor.plainBytes(message);
    int result = this.sendOrQueue(number, canonicalNumber, payload, new SessionSetupTask(this, number, message, 1), matcher);
    this.handleAutomaticResult(result, number, message);
    return true;
  }

  public final void finishSetup(String address, byte[] messageText, boolean setupInitiator, boolean confirmKey) throws CodedException {
    long sessionTimeout = confirmKey ? 3600000L : 900000L;
    String normalizedNumber = this.canonicalAddress(address);
    // SyncTask sets this flag, and it decides whether the verified notice counts as new.
    boolean[] operationResult = new boolean[]{false};

    synchronized (this.lock) {
      try {
        this.enqueueTask(new SyncTask(this, normalizedNumber, messageText, operationResult, sessionTimeout,
            setupInitiator, confirmKey));
      } catch (Exception unknownError) {
        if (unknownError instanceof HandshakeException) {
          throw toSetupException((HandshakeException) unknownError);
        }
        if (unknownError instanceof CodedException) {
          throw (CodedException) unknownError;
        }
        throw new CodedException(5, unknownError);
      }
    }

    this.notifyVerified(address, setupInitiator && operationResult[0]);
  }

  public final boolean sendSealedText(String number, Attachment attachment, String text, byte[] smsId, MessageMatcher matcher) {
    if (allowsSending(number)) {
      byte[] payload = attachment.toBytes();
      // More than 255 frames are refused. Only result 1 counts as sent.
      if (WireFrames.frameCount(payload.length) <= 255
          && sendOrQueue(number, canonicalAddress(number), payload, new TransmitTask(this, number, text, smsId, 1), matcher) == 1) {
        return true;
      }
    }
    return false;
  }

  public final void startSetup(String number, boolean preferFreeSend) throws CodedException {
    getIdentity();
    checkSendable(number);
    byte[] wispTag = new byte[8];

    // With preferFreeSend, byte 0 is forced to 0, and only an all-zero tag is drawn again. Without
    // it, tags whose byte 0 is 0 are drawn again so they don't look sealed.
    do {
      this.random.nextBytes(wispTag);
      if (preferFreeSend) {
        wispTag[0] = 0;
      }
    } while (Arrays.equals(wispTag, new byte[8]) || isSealedFlag(wispTag) != preferFreeSend);

    String normalizedNumber = this.canonicalAddress(number);
    int simSubscription = -1;
    try {
      // -1 stands for an unknown subscription when the lookup fails.
      simSubscription = BackupKeyStore.subscriptionIdFor(this.context.tertiary.context, number);
    } catch (Exception ignored) {
    }

    long localTime = System.currentTimeMillis();
    this.store.saveRequest(normalizedNumber, 0, simSubscription, wispTag, localTime);
    this.sendControlFrame(number, wispTag);
  }

  public final int sendOrQueue(String number, String address, byte[] payload, TimestampSource task, MessageMatcher matcher) {
    // A normal send: no reactions-only mode, no unpadded mode, and no frame collection.
    return this.sendFrames(number, address, payload, task, matcher, false, false, null);
  }

  public final void runAutomaticSend(String address, String number, String command, byte[] params, boolean clearQueue) {
    String kind = command;
    int sent = 1;
    switch (command) {
      case "resend":
      case "resend-sealed": {
        ArrayList var9 = new ArrayList();
        MessageStore var5 = this.store;
        int var6 = WireFrames.readUnsigned24(params);
        ArrayList var4 = WireFrames.toIntList(params);
        // Each stored piece is resent at most twice, unless the whole queue is being cleared.
        int var7 = clearQueue ? Integer.MAX_VALUE : 2;
        ArrayList var15;
        synchronized (var5) {
          var15 = new ArrayList();
          int size = var4.size();
          int index = 0;
          while (index < size) {
            Object item = var4.get(index);
            index++;
            int var13 = (Integer) item;
            String[] args = new String[]{address, String.valueOf(var6), String.valueOf(var13)};
            boolean resend;
            try (Cursor var8 = var5.dbHelper.getWritableDatabase()
                .query("sent_frames", new String[]{"frame", "resends"}, "address = ? AND msg_id = ? AND idx = ?",
                    args, null, null, null)) {
              // The stored frame text and the next resend count are collected under the store
              // lock, and the counter is raised in the same pass.
              resend = var8.moveToFirst() && var8.getInt(1) < var7;
              if (resend) {
                var15.add(new NameCount(var8.getString(0), var8.getInt(1) + 1));
              }
            }
            if (resend) {
              var5.dbHelper.getWritableDatabase()
                  .execSQL("UPDATE sent_frames SET resends = resends + 1 WHERE address = ? AND msg_id = ? AND idx = ?",
                      args);
            }
          }
        }

        int size = var15.size();
        int index = 0;
        while (index < size) {
          Object item = var15.get(index);
          index++;
          NameCount var64 = (NameCount) item;
          String var3 = var64.name;
          // Variants run from 1 to 255 and then wrap. Example: count 1 gives variant 1, count 255
          // gives 255, and count 256 gives 1 again.
          int var8 = (var64.count - 1) % 255 + 1;
          if (var8 < 1 || var8 > 255) {
            throw new IllegalArgumentException(MathUtil.concatInt("variant ", var8));
          }

          // Each resend goes out as a masked variant of the original frame.
          Frame var17 = WireFrames.parseFrame(var3);
          String text;
          if (var17 != null) {
            int var20 = var17.index;
            int messageId = var17.messageId;
            byte[] var18 = var17.payload;
            // A multipart piece is rebuilt as a type 8 multipart frame: header byte, 3-byte
            // message id, index, variant, then the payload XORed with a mask made from id, index
            // and variant. Other frames are resent as stored.
            if (var17.multipart && var17.type != 8) {
              byte[] var19 = WireFrames.maskBytes(messageId, var20, var8, var18.length);
              byte[] var16 = new byte[var18.length + 6];
              var16[0] = WireFrames.headerByte(8, true);
              var16[1] = (byte) (messageId >> 16);
              var16[2] = (byte) (messageId >> 8);
              var16[3] = (byte) messageId;
              var16[4] = (byte) var20;
              var16[5] = (byte) var8;

              for (int position = 0; position < var19.length; ++position) {
                var16[position + 6] = (byte) (var18[position] ^ var19[position]);
              }

              text = WireFrames.toWireText(var16);
            } else {
              text = null;
            }
          } else {
            text = null;
          }

          if (text == null) {
            text = var64.name;
          }
          var9.add(text);
        }

        if (!var9.isEmpty()) {
          this.context.tertiary.sendFrames(number, var9, -1L, 4, true);
        }

        sent = var9.size();
        // Both resend kinds are counted as "resend" in the daily tally.
        kind = "resend";
        break;
      }
      case "resume": {
        String reply = null;
        synchronized (this.lock) {
          try {
            MessageStore var22 = this.store;
            byte[] var23 = null;
            RatchetSession session;
            if (var22.hasSession(address)) {
              session = var22.loadSession(address);
            } else {
              session = null;
            }

            if (session != null) {
              byte[] linkKey = session.nextHeaderKey;
              if (linkKey != null) {
                var23 = linkKey.clone();
              }
            } else {
              // Without a session, the key comes from record 4.
              var23 = var22.getRecord(address, 4);
            }

            if (var23 != null && ResumeProtocol.verify(params, var23)) {
              byte[] var68 = this.store.getRecord(address, 6);
              // A resume is answered only when it verifies against the key and is newer than the
              // last one accepted, in record 6.
              if (var68 == null || ResumeProtocol.timestampOf(params)
                  > (var68.length == 8 ? ByteBuffer.wrap(var68).getLong() : 0L)) {
                SessionKey var88 = ResumeProtocol.answer(var23, params, this.random);
                this.enqueueTask(new EncryptionTask(this, address, var88, params, number));
                reply = var88.reply;
              }
            }

            if (reply == null) {
              MediaEngine.logInfo("A resume that no longer fits: not answered");
            }
          } catch (Exception var77) {
            MediaEngine.logError("Could not answer a resume", var77);
          }
        }

        if (reply != null) {
          this.context.tertiary.sendFrames(number, Collections.singletonList(reply), -1L, 12, true);
          SmsFacade.notifyListeners();
        } else {
          sent = 0;
        }
        break;
      }
      case "request-missing":
        sent = this.sendControlMessage(address, number, params, true);
        break;
      default:
        MediaEngine.logWarning("Unknown automatic send ".concat(command), null);
        sent = 0;
        break;
    }

    // The daily tally counts only texts actually sent.
    if (sent > 0) {
      this.store.recordAutomaticSend(sent, address, kind);
    }
  }

  public final int sendFrames(String var1, String number, byte[] var3, TimestampSource var4, MessageMatcher var5,
                              boolean var6, boolean var7, ArrayList var8) {
    // Flag var6 sends reactions only. Flag var7 sends unpadded and takes its frames from the task.
    // A non-null var8 collects frames instead of sending them. Returns 1 when sent or handled, 2
    // when there is no session, 3 on failure or nothing to send.
    ArrayList var24 = new ArrayList(1);
    byte[] var26;
    byte[] var25;
    long var9;
    synchronized (this.lock) {
      CompositeKey var13;
      if (!var7 && !var6) {
        var13 = this.getIdentityKey(number, var3);
      } else {
        var13 = null;
      }

      byte[] payload = var13 != null ? appendItem(var3, encodeText(var13.label)) : var3;
      List var23;
      try {
        if (var7) {
          var23 = Collections.EMPTY_LIST;
        } else if (var6) {
          var23 = this.loadSendableReactions(number);
        } else if (payload != null && payload.length != 0 && payload[0] != 8) {
          var23 = takeFittingReactions(this.loadSendableReactions(number), payload);
        } else {
          var23 = Collections.EMPTY_LIST;
        }

        // In reactions-only mode the batch holds just the reactions.
        if (var6) {
          Object[] items = {packReactions(var23)};
          ArrayList list = new ArrayList<>(1);
          Object item = items[0];
          Objects.requireNonNull(item);
          list.add(item);
          payload = Compressor.wrap(9, MessageUtils.encodeItems(Collections.unmodifiableList(list)));
        } else if (!var23.isEmpty()) {
          payload = appendItem(payload, packReactions(var23));
        }
      } catch (Exception var17) {
        MediaEngine.logWarning("Could not read the reactions waiting: the message goes without them", var17);
        var23 = Collections.EMPTY_LIST;
      }

      if (var6 && var23.isEmpty()) {
        return 3;
      }
      if (var7) {
        var26 = null;
      } else {
        var26 = this.attachProfile(number, payload);
      }

      if (var26 != null) {
        payload = var26;
      }

      byte[] padded;
      // The unpadded form ends in one 0x80 byte. receiveFrames checks for that byte and strips it
      // when SendState.allowDelete is set.
      if (var7) {
        padded = Arrays.copyOf(payload, payload.length + 1);
        padded[payload.length] = -128;
      } else {
        // The buffer is zero-filled after the 0x80 byte up to the padded length.
        padded = new byte[WireFrames.paddedLength(payload.length) - 52];
        System.arraycopy(payload, 0, padded, 0, payload.length);
        padded[payload.length] = -128;
      }

      try {
        long[] var11 = new long[1];
        PayloadTransferTask var12 = new PayloadTransferTask(this, number, padded, var7, var24, var13, var1, var11,
            var4, var8, var23);
        var25 = (byte[]) this.store.inTransaction(var12);
        // The task fills var24 with frames in unpadded mode, and var11 with the SMS row id.
        var9 = var11[0];
      } catch (QuietException var14) {
        return 3;
      } catch (Exception var15) {
        MediaEngine.logError("Encryption failed; not sending", var15);
        return 3;
      }
    }

    if (var25 == null) {
      return 2;
    }

    if (var26 != null) {
      this.lastEncryptedSend.put(number, System.currentTimeMillis());
    }

    this.timersDirty = true;
    // In collection mode the frames are handed back, and the row is marked sent with no status.
    if (var8 != null) {
      var8.addAll(var7 ? (Collection) var24.get(0) : WireFrames.encodeFrames(10, var25, this.random).parts);
      IdGenerator var16 = this.context.secondary;
      if (var9 >= 0L) {
        ContentValues var19 = new ContentValues();
        var19.put("type", Integer.valueOf(2));
        var19.put("status", Integer.valueOf(-1));

        try {
          var16.context.getContentResolver().update(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, var9), var19, null, null);
        } catch (Exception var22) {
        }
      }

      return 1;
    }

    if (var7) {
      this.noteSmsCount(((List) var24.get(0)).size(), var9);
      this.context.tertiary.sendFrames(var1, (List) var24.get(0), var9, 10, false);
      return 1;
    }

    FrameSplit var20 = WireFrames.encodeFrames(10, var25, this.random);
    ArrayList var17 = var20.parts;
    int messageId = var20.messageId;
    // Recorded so that pieces can be resent on request.
    if (messageId >= 0) {
      this.store.recordSentFrames(messageId, number, var17);
    }

    if (var5 != null) {
      int var6s = var17.size();
      int var27;
      for (var27 = 0; var27 < var6s; var27++) {
        String var14 = (String) var17.get(var27);

        boolean var16;
        try {
          // Frames are delivered locally one at a time until the matcher declines. If all of them
          // go, the row is marked delivered locally.
          var16 = var5.matches(var27, var6s, var1, var14);
        } catch (RuntimeException var19) {
          MediaEngine.logWarning("Local delivery failed", var19);
          var16 = false;
        }

        if (!var16) {
          break;
        }
      }

      if (var27 == var6s) {
        this.context.secondary.deliveredLocally(var9);
        return 1;
      }

      List var15 = var17.subList(var27, var6s);
      boolean sendBySms;
      try {
        ArrayList rest = new ArrayList<>(var15.size());
        for (Object item : var15) {
          Objects.requireNonNull(item);
          rest.add(item);
        }

        sendBySms = var5.checkBundle(var1, var9, Collections.unmodifiableList(rest));
      } catch (RuntimeException var21) {
        MediaEngine.logWarning("Could not hold frames back; sending them by SMS", var21);
        sendBySms = true;
      }

      // When the rest is held back, the row is marked queued (type 6) instead of being sent by
      // SMS.
      if (!sendBySms) {
        IdGenerator var18 = this.context.secondary;
        if (var9 >= 0L) {
          ContentValues var16 = new ContentValues();
          var16.put("type", Integer.valueOf(6));
          try {
            var18.context.getContentResolver().update(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, var9), var16, null, null);
          } catch (Exception var21) {
          }
        }

        return 1;
      }

      this.noteSmsCount(var15.size(), var9);
      this.context.tertiary.sendFrames(var1, new ArrayList<>(var15), var9, 10, false);
      return 1;
    }

    this.noteSmsCount(var17.size(), var9);
    this.context.tertiary.sendFrames(var1, var17, var9, 10, false);
    return 1;
  }

  public final void sendHandshakeSms(String address, String number, int type, byte[] data, boolean auto) {
    FrameSplit result = WireFrames.encodeFrames(type, data, random);
    ArrayList texts = result.parts;
    int messageId = result.messageId;

    // Recorded for resends whenever the split gives a message id.
    if (messageId >= 0) {
      store.recordSentFrames(messageId, address, texts);
    }

    MediaEngine.logInfo("Sending handshake type " + type + " as " + texts.size() + " SMS");
    context.tertiary.sendFrames(number, texts, -1L, type, auto);
  }

  /** Sends sealed when a session allows it, otherwise as plain handshake texts. */
  public final int sendControlMessage(String address, String number, byte[] data, boolean auto) {
    int[] match = this.store.getPartialShape(address, WireFrames.readUnsigned24(data));
    // A partial of kind 2 or 3 gets a plain type 4 reply, not a sealed one.
    if (match != null && (match[0] == 2 || match[0] == 3)) {
      ArrayList greetings = WireFrames.encodeFrames(4, data, this.random).parts;
      this.context.tertiary.sendFrames(number, greetings, -1L, 4, auto);
      return greetings.size();
    }

    byte[] inner = Compressor.wrap(8, data);
    byte[] sealed = null;
    synchronized (this.lock) {
      try {
        String effectiveAddr = this.resolveSessionAddress(address);
        Validity e;
        if (effectiveAddr == null) {
          e = this.store.getLinkedSession(address);
        } else {
          e = null;
        }
        // Uses our own session, or an active linked session when it exists, then pads and seals
        // with the 0x80 marker.
        String sessionKey = e != null && this.store.hasSession(e.address) ? e.address : effectiveAddr;
        byte[] padded = new byte[WireFrames.paddedLength(inner.length) - 52];
        System.arraycopy(inner, 0, padded, 0, inner.length);
        padded[inner.length] = -128;
        MessageDecryptTask task = new MessageDecryptTask(this, sessionKey, padded, 0);
        sealed = (byte[]) this.store.inTransaction(task);
      } catch (Exception e) {
        MediaEngine.logError("Could not seal a control message", e);
      }
    }

    int sent = 0;
    if (sealed != null) {
      FrameSplit result = WireFrames.encodeFrames(10, sealed, this.random);
      int messageId = result.messageId;
      if (messageId >= 0) {
        this.store.recordSentFrames(messageId, address, result.parts);
      }
      this.context.tertiary.sendFrames(number, result.parts, -1L, 10, auto);
      sent = result.parts.size();
    }

    // When sealing gives nothing, the data goes out as plain type 4 frames.
    if (sent > 0) {
      return sent;
    }
    ArrayList greetings = WireFrames.encodeFrames(4, data, this.random).parts;
    this.context.tertiary.sendFrames(number, greetings, -1L, 4, auto);
    return greetings.size();
  }

  /** Null when this phone's own numbers aren't known. */
  public final Boolean matchesOwnNumber(String number) {
    ArrayList numbers = this.context.sixth.ownNumbers();
    if (numbers.isEmpty()) {
      return null;
    }
    int size = numbers.size();
    int index = 0;
    while (index < size) {
      Object item = numbers.get(index);
      index++;
      String own = (String) item;
      // Compares both the stored form and its normalized form of each own number.
      if (app.core.WispUtils.isSamePhoneNumber(own, number)
          || app.core.WispUtils.isSamePhoneNumber(PhoneNumbers.normalize(this.context.sixth.context, own), number)) {
        return Boolean.TRUE;
      }
    }
    return Boolean.FALSE;
  }

  public final boolean sendTimerSetup(String address, String diskName, ChunkHeader kind, String caption, Task bytePort) {
    if (!allowsSending(address)) {
      return false;
    }

    // The caption copy holds the header as given, and the sent frame holds a copy stamped with the
    // current time. Both are type 3.
    byte[] disguise = kind.toBytes().clone();
    byte[] compressed = new byte[disguise.length + 1];
    byte type = compressed[0] = (byte) 3;
    System.arraycopy(disguise, 0, compressed, 1, disguise.length);

    long time = nowSeconds();
    // The time must fit in an unsigned 32-bit value.
    if (time < 0L || time > 4294967295L) {
      throw new IllegalArgumentException("time " + time);
    }
    byte[] header = new ChunkHeader(kind.kind, kind.flags, kind.start, time).toBytes().clone();
    byte[] frameContent = new byte[header.length + 1];
    frameContent[0] = type;
    System.arraycopy(header, 0, frameContent, 1, header.length);

    boolean sent = sendOrQueue(address, diskName, frameContent,
        new EncryptionTask(this, bytePort, address, caption, compressed), null) == 1;

    if (sent) {
      SmsFacade.notifyListeners();
    }
    return sent;
  }

  public final String resolveSessionAddress(String wispAddr) {
    MessageStore store = this.store;
    if (store.hasSession(wispAddr)) {
      return wispAddr;
    }
    Validity entry = store.getLinkedSession(wispAddr);
    if (entry != null) {
      String linked = entry.address;
      // A linked address is used only while the link is active and that address has a session.
      if (entry.isActive() && store.hasSession(linked)) {
        return linked;
      }
    }
    return null;
  }

  public final boolean receiveDisguised(String from, byte[] media, long timestamp, boolean serial, int smsId) {
    MediaEngine.logInfo("Disguised message in: " + media.length + " bytes");
    SendState options = new SendState(false, true, serial);
    // The SMS count rides in retryCount, and receiveFrame uses it as the count to note.
    options.retryCount = smsId;
    String address = this.canonicalAddress(from);
    return this.receiveFrame(address, from, new Frame(10, false, -1, 0, 1, 0, media), timestamp, -1, options);
  }

  public final void handleAutomaticResult(int resultCode, String partNumber, String message) {
    // 2 (no session) falls back to a plain text; 3 (failure) is logged as a failed message.
    int kind = resultCode == 2 ? 1 : resultCode == 3 ? 2 : 0;
    // Result 1 needs nothing further.
    if (kind != 1) {
      if (kind != 2) {
        return;
      }
      this.storeLocalMessage(new ContentIdSupplier(this, partNumber, 4), message, null);
      return;
    }
    SmsSender.sendPlain(this.context.tertiary.context, partNumber, message, false);
    this.timersDirty = true;
  }

  public final void setConversationTimer(String partNumber, int var2) {
    String number = this.canonicalAddress(partNumber);
    synchronized (this.lock) {
      Validity session = this.store.getLinkedSession(number);
      // The event is recorded only when a linked session exists.
      if (session != null) {
        this.store.recordEvent(var2, System.currentTimeMillis(), number, session.address);
      }
    }
  }

  public final boolean hasConversationState(String normalizedNumber) {
    MessageStore store = this.store;
    return store.getContact(normalizedNumber) != null
        || store.hasSession(normalizedNumber)
        || store.hasRecord(normalizedNumber, 0)
        || store.getLinkedSession(normalizedNumber) != null;
  }

  public final void notifyVerified(String address, boolean justNowVerified) {
    // Not newly verified and not verified before just means encryption is on. Otherwise a verified
    // line and notification are shown.
    if (!justNowVerified && !this.store.getContact(this.canonicalAddress(address)).verified) {
      this.context.extra.encryptionOn(address);
      return;
    }

    Context message = this.context.quaternary.context;
    SmsFacade.addLine(message, address, message.getString(R.string.line_encryption_verified));
    SmsFacade.notifyListeners();
    NotificationHelper.showSecurityNotification(message, address,
        message.getString(R.string.notify_verified_title),
        message.getString(R.string.notify_verified_body));
  }

  public final ArrayList findAcceptedSetups(String var1) {
    ArrayList var4 = new ArrayList();
    ArrayList pending = this.store.getAutomaticQueue();
    int size = pending.size();
    int index = 0;
    while (index < size) {
      Object item = pending.get(index);
      index++;
      PendingAutomatic var2 = (PendingAutomatic) item;
      String var5 = var2.address;
      String var6 = var2.kind;
      // Matches by canonical address. Only "accept" and "resume" entries count.
      if (this.canonicalAddress(var5).equals(var1) && ("accept".equals(var6) || "resume".equals(var6))) {
        var4.add(var2);
      }
    }

    return var4;
  }

  public final Identity getIdentity() throws CodedException {
    // Code 1 when the identity is missing or can't be loaded.
    if (!BackupKeyStore.hasIdentity(this.context.fifth.context)) {
      throw new CodedException(1);
    }
    try {
      return BackupKeyStore.loadIdentity(this.context.fifth.context);
    } catch (Exception var6) {
      throw new CodedException(1, var6);
    }
  }

  public final boolean isStaleSetup(String var1) {
    MessageStore var9 = this.store;
    String address = this.canonicalAddress(var1);

    try {
      byte[] var3 = var9.getBlobSince(0, 0L, address);
      // Stale means our first setup record is sealed-shaped, our type 2 record is over an hour old
      // with no newer type 0 record, and our INIT has peer keys. Any error counts as not stale.
      if (var3 != null && isSealedFlag(var3)) {
        Long var10 = var9.findRecordTime(2, 0L, address);
        if (var10 == null) {
          return false;
        }

        long sentAt = var10;
        if (sentAt >= System.currentTimeMillis() - 3600000L) {
          return false;
        }

        Long var4 = var9.findRecordTime(0, 0L, address);
        if (var4 != null && var4 > var10) {
          return false;
        }

        byte[] var5 = var9.getRecord(address, 0);
        if (var5 != null && hasPeerKeys(ActivityHost.parse(var5))) {
          return true;
        }
      }
    } catch (Exception var7) {
    }

    return false;
  }

  public final SetupState getSessionStatus(String phoneNumber) {
    String address = canonicalAddress(phoneNumber);
    long windowStart = System.currentTimeMillis() - 900000L;

    List greetings = getRecentItems(windowStart, address);
    byte[] lastLocalCode = greetings.isEmpty() ? null : (byte[]) greetings.get(0);
    boolean hasRawCmdFrame = lastLocalCode != null;
    MessageStore store = this.store;
    // A received handshake counts only when we haven't sent greetings in the last 15 minutes.
    boolean handshakeReceived = !hasRawCmdFrame && store.getBlobSince(1, windowStart, address) != null;

    return new SetupState(
        store.getBlobSince(0, windowStart, address) != null,
        hasRawCmdFrame,
        handshakeReceived,
        isSealedFlag(lastLocalCode));
  }

  public final boolean hasFreshSession(String var1) {
    MessageStore var2 = this.store;
    String var3 = this.canonicalAddress(var1);

    try {
      // Fresh needs a type 2 record from the last hour and our INIT with peer keys.
      if (var2.getBlobSince(2, System.currentTimeMillis() - 3600000L, var3) == null) {
        return false;
      }

      byte[] var4 = var2.getRecord(var3, 0);
      if (var4 != null && hasPeerKeys(ActivityHost.parse(var4))) {
        return true;
      }
    } catch (Exception var8) {
    }

    return false;
  }
}
