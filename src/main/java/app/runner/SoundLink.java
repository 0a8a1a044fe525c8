/*
 * Carries short "#w" text moves between phones over sound. isValid packs the text into 6-bit
 * values, splits it into checksummed 64-byte chunks, queues an ExchangeState in outbox and blocks
 * on that state's latches. transmitPending waits in collectIncoming for a quiet channel, plays a
 * token and then the chunks, and releases those latches. On the receive side, onSoundReceived
 * sorts 8-byte blocks into handshake tokens, pre-move tokens, move confirmations and foreign tags.
 * onChunkReceived reassembles chunks, checks them and passes a decoded move to the executor. The
 * receive callbacks' timestamps are compared with SystemClock.elapsedRealtime(), and the volatile
 * lastActivity, lastSeen and holdUntil are how the receive path steers the send path.
 */
package app.runner;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import androidx.activity.RunnableDispatcher;

import app.color.DispatchRunnable;
import app.delegate.TaskDispatcher;
import app.features.SmsRepository;
import app.progress.AttemptRunnable;
import app.session.MessageMatcher;

import app.synth.SoundBank;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import m.HostTask;

import nl.norlavo.wisp.nearby.GgWave;
import nl.norlavo.wisp.ui.StepRunnable;
import nl.norlavo.wisp.ui.StateUpdateRunnable;
import nl.norlavo.wisp.ui.StateUpdater;
import nl.norlavo.wisp.ui.SoundPillController;

public final class SoundLink implements MessageMatcher {
    // Handshake tokens, move digests and our own random sound tag.
    public final SmallNodeListener listener;
    /**
     * Runs the handling of each newly heard move; it must be set before a complete message
     * arrives.
     */
    public ExecutorService executor;
    /**
     * Queried in playSamples for output devices; it must be set before anything is played.
     */
    public AudioManager audioManager;
    public final TaskDispatcher dispatcher;
    // Hold-off time (elapsed realtime) while chunks of a message are still arriving.
    public volatile long holdUntil;
    /**
     * When this is null, checkBundle stores nothing and returns true.
     */
    public volatile Context context;
    // Last time a real block was decoded.
    public volatile long lastActivity;
    /**
     * Updated only by handshake tokens; collectIncoming stops waiting once this passes the time of
     * its last held-off block.
     */
    public volatile long lastSeen;
    // Outgoing moves and raw blocks waiting to be played.
    public final LinkedBlockingQueue outbox = new LinkedBlockingQueue<>();
    // Moves sent recently, so their echo is not taken as a move heard.
    public final ArrayDeque recentMoves = new ArrayDeque<>();
    /**
     * Read by updateLevel for the signal bars; it covers bins 341 to 372 (32 in all) with a
     * 40-block peak window.
     */
    public final GoertzelDetector levelMeter = new GoertzelDetector(341, 372, 40);
    /**
     * Non-null only while transmitPending runs; onSoundReceived checks incoming confirmations
     * against its label.
     */
    public volatile ExchangeState pendingMove;
    public final HostTask pillHost;
    /**
     * Cleared by onLinkError; the send loops in isValid, transmitPending and collectIncoming stop
     * once it is false.
     */
    public volatile boolean running;
    /**
     * Passed to every GgWave.encode call.
     */
    public volatile boolean fastMode;
    /**
     * Together with lastMoveTime, drops a repeat of the same decoded move heard within 2000 ms.
     */
    public String lastMove;
    public long lastMoveTime;
    public Thread receiveThread;
    public Thread sendThread;
    public boolean started;
    public Boolean lastResult;
    /**
     * Together with lastTagTime, records the last foreign handshake tag so the same tag heard
     * twice within 30 s can be reported.
     */
    public byte lastTag;
    public long lastTagTime;

    /**
     * The random byte becomes the listener's nonce. Byte 7 of incoming blocks is compared with it
     * so that our own echo is not taken for the peer's blocks.
     */
    public SoundLink(int nodeId, String deviceName, byte[] pairingKey, HostTask pillHost, TaskDispatcher dispatcher) {
        byte[] nonce = new byte[1];
        new SecureRandom().nextBytes(nonce);
        this.listener = new SmallNodeListener(nodeId, deviceName, pairingKey, nonce[0]);
        this.pillHost = pillHost;
        this.dispatcher = dispatcher;
    }

    /**
     * Wraps isValid with two posts to the pill's main handler, an attempt marker before the send
     * and the result after it. It blocks the calling thread for as long as isValid does.
     */
    @Override
    public final boolean matches(int step, int attempt, String peer, String s) {
        HostTask m = this.pillHost;
        ((SoundPillController) m.host).mainHandler.post(new AttemptRunnable(m, step, attempt, 1));
        boolean b = isValid(s);
        ((SoundPillController) m.host).mainHandler.post(new StateUpdateRunnable(m, b, step, attempt));
        return b;
    }

    /**
     * Sends as well as checks: it encodes a "#w" message, queues it and blocks until a peer
     * confirms it, the wait times out or the link stops. It returns false for a missing prefix, an
     * empty body, more than 255 characters, any character outside the 64-character alphabet, or an
     * inactive link.
     */
    @Override
    public final boolean isValid(String msg) {
        ArrayList bundle = null;
        if (msg != null && msg.startsWith("#w")) {
            String body = msg.substring(2);
            int length = body.length();
            if (length != 0 && length <= 255) {
                // Length byte followed by the characters packed as 6-bit values.
                int packedLength = (length * 6 + 7) / 8;
                int totalLength = packedLength + 1;
                byte[] packed = new byte[totalLength];
                packed[0] = (byte) length;
                int index = 0;
                while (true) {
                    if (index >= length) {
                        // (packedLength + 61) / 61 equals ceil(totalLength / 61). The 76-byte
                        // example gives 136 / 61 = 2 chunks, and 255 characters give 193 bytes in
                        // 253 / 61 = 4 chunks.
                        int chunkCount = (packedLength + 61) / 61;
                        if (chunkCount > 4) {
                            break;
                        }
                        byte[] checksum;
                        try {
                            // The first two SHA-256 bytes of the packed array go into every chunk.
                            // The receiver recomputes them and also uses them, with the chunk
                            // count, as the reassembly key.
                            checksum = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(packed), 2);
                        } catch (NoSuchAlgorithmException e) {
                            throw new IllegalStateException(e);
                        }
                        bundle = new ArrayList<>(chunkCount);
                        for (int part = 0; part < chunkCount; part++) {
                            // Chunk header: 0xA0 | part index << 2 | (chunk count - 1), then the checksum.
                            byte[] chunk = new byte[64];
                            // The part index and count − 1 each fit in two bits; in the 2-chunk
                            // example, part 1 gets 0xA5.
                            chunk[0] = (byte) (part << 2 | 0xa0 | chunkCount - 1);
                            chunk[1] = checksum[0];
                            chunk[2] = checksum[1];
                            int offset = part * 61;
                            // Each chunk carries up to 61 bytes after its 3-byte header. The last
                            // chunk copies only the remainder (76 − 61 = 15 bytes here) and leaves
                            // the rest zero, which the receiver's padding check relies on.
                            System.arraycopy(packed, offset, chunk, 3, Math.min(61, totalLength - offset));
                            bundle.add(chunk);
                        }
                        break;
                    }
                    // A character's index in the alphabet is its 6-bit value. An unknown character
                    // leaves bundle null, so the method returns false.
                    int value = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                            .indexOf(body.charAt(index));
                    if (value < 0) {
                        break;
                    }
                    for (int bit = 0; bit < 6; bit++) {
                        // Bits are written most significant first and run across byte boundaries;
                        // for example, bit 0 of character 1 lands at position 6, which is mask
                        // 0x02 of byte 1.
                        if ((32 >> bit & value) != 0) {
                            int position = index * 6 + bit;
                            packed[position / 8 + 1] |= (byte) (128 >> position % 8);
                        }
                    }
                    index++;
                }
            }
        }
        // Sends only while the link runs and something was decoded in the last 20 s.
        if (running && isActive() && bundle != null) {
            synchronized (this.recentMoves) {
                // The move is recorded before sending so that onChunkReceived ignores its echo;
                // the oldest entries drop once more than 8 are held.
                this.recentMoves.addLast(msg);
                while (this.recentMoves.size() > 8) {
                    this.recentMoves.removeFirst();
                }
            }
            int attempts = 0;
            try {
                // Allows up to two tries, and each try gets a new ExchangeState with fresh
                // latches.
                while (attempts < 2 && this.running && this.isActive()) {
                    ExchangeState state = new ExchangeState(msg, bundle);
                    this.outbox.add(state);
                    // Each try is allowed 3200 ms per chunk plus 40000 ms, for example 46400 ms
                    // for two chunks. If doneLatch is not released in that time, the move fails
                    // with no retry.
                    long timeout = bundle.size() * 3200L + 40000L;
                    if (!state.doneLatch.await(timeout, TimeUnit.MILLISECONDS)) {
                        return false;
                    }
                    // transmitPending releases doneLatch in its finally block. readyLatch at zero
                    // means onSoundReceived saw the matching confirmation.
                    if (state.readyLatch.getCount() == 0L) {
                        return true;
                    }
                    attempts++;
                    Log.d("WispLocalLink", "move not confirmed (try " + attempts + ")");
                }
                return false;
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller before giving up.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    @Override
    public final boolean checkBundle(String message, long id, List bundle) {
        // Stores each move of the bundle as a held message under id and moves the pill to step 2.
        // Every element must be a String. With no context it stores nothing and returns true.
        final Context ctx = this.context;
        if (ctx == null) {
            return true;
        }
        for (String move : (List<String>) bundle) {
            SmsRepository.saveHeldMessage(id, ctx, message, move);
        }
        SoundPillController pill = (SoundPillController) this.pillHost.host;
        pill.mainHandler.post(new StepRunnable(pill, 2));
        return false;
    }

    // ---------------------------------------------------------------------
    // Link failure
    // ---------------------------------------------------------------------
    public final void onLinkError(RuntimeException errorExc) {
        // Every error is logged, but only the first one while running turns running off and posts
        // the error state.
        Log.w("WispLocalLink", "local link stopped", errorExc);
        if (running) {
            running = false;
            HostTask host = this.pillHost;
            ((SoundPillController) host.host).mainHandler.post(new StateUpdater(host, 1));
        }
    }

    // ---------------------------------------------------------------------
    // Real block decoded: handshake token, move confirmation or another phone's tag
    // ---------------------------------------------------------------------
    public final void onSoundReceived(long t, byte[] payload) {
        // Checks run in a fixed order: token type 1 or 4 (the higher type when a pairingKey
        // exists), then 3 or 6, then a confirmation of the pending move, then a foreign tag. Each
        // match returns, so a block counts as one kind only. t must be on the elapsedRealtime
        // clock.
        if (payload == null) return;
        // A handshake token also sets lastSeen, which ends collectIncoming's wait early.
        if (listener.verify(listener.pairingKey == null ? 1 : 4, System.currentTimeMillis(), payload)) {
            this.lastActivity = t;
            this.lastSeen = t;
            updateLevel();
            return;
        }
        // Types 3 and 6 are the token that transmitPending plays before a move's chunks. The 7900
        // ms hold stops collectIncoming from treating the gap before those chunks as quiet.
        if (listener.verify(listener.pairingKey == null ? 3 : 6, System.currentTimeMillis(), payload)) {
            this.lastActivity = t;
            updateLevel();
            holdUntil = t + 7900L;
            return;
        }
        final ExchangeState pending = this.pendingMove;
        if (pending != null) {
            String expected = pending.label;
            // A confirmation is 8 bytes: type 2 or 5, six bytes of moveHash of the pending label,
            // and a tag that is not our nonce, so our own echo never confirms. Releasing
            // readyLatch also stops transmitPending from playing further chunks.
            if (payload.length == 8 && payload[0] == (listener.pairingKey == null ? 2 : 5)
                    && payload[7] != listener.nonce
                    && MessageDigest.isEqual(Arrays.copyOfRange(payload, 1, 7), listener.moveHash(expected))) {
                Log.d("WispLocalLink", "move confirmed");
                this.lastActivity = t;
                updateLevel();
                pending.readyLatch.countDown();
                return;
            }
        }
        // A remaining 8-byte block of handshake type from another tag is tracked. Hearing the same
        // foreign tag again within 30 s posts state 0 to the pill, and a lastTagTime of 0 means no
        // tag yet.
        boolean isHandshake = false;
        if (payload.length == 8 && payload[7] != listener.nonce) {
            byte msgClass = payload[0];
            isHandshake = msgClass == 1 || msgClass == 4;
        }
        if (isHandshake) {
            byte tag = payload[7];
            long previous = this.lastTagTime;
            if (previous > 0L && tag == this.lastTag && t - previous < 30000L) {
                Log.d("WispLocalLink", "a Hibbem phone with another sound tag is near");
                HostTask host = this.pillHost;
                ((SoundPillController) host.host).mainHandler.post(new StateUpdater(host, 0));
            }
            this.lastTag = tag;
            this.lastTagTime = t;
        }
    }

    // ---------------------------------------------------------------------
    // 64-byte chunk decoded: message reassembly
    // ---------------------------------------------------------------------
    public final void onChunkReceived(byte[] chunk, SoundBank bank, long t) {
        // Reassembles a message from 64-byte chunks held in bank.regions, keyed by checksum and
        // chunk count, then checks it and decodes it back to "#w" text. Input that is not 64 bytes
        // or lacks the 0xA0 header only ages the cache.
        if (chunk == null) {
            return;
        }
        if (chunk.length == 64) {
            byte header = chunk[0];
            // More chunks of this message follow.
            if ((header & 0xf0) == 160 && (header >> 2 & 3) < (header & 3)) {
                // A chunk whose index is below count − 1 holds collectIncoming off for 4200 ms
                // after t.
                this.holdUntil = 4200L + t;
            }
        }
        // Partial messages are dropped on every call once their first chunk is more than 30 s old.
        HashMap regions = bank.regions;
        Iterator it = regions.values().iterator();
        while (it.hasNext()) {
            if (t - ((ChunkEntry) it.next()).timestamp > 30000L) {
                it.remove();
            }
        }
        String decoded = null;
        if (chunk.length == 64 && (chunk[0] & 0xf0) == 160) {
            int b = chunk[0];
            int i = (b >> 2) & 3;
            int i3 = (b & 3) + 1;
            if (i < i3) {
                // Example: checksum bytes 0x12 0x34 with 2 chunks give the key 0x021234, so equal
                // checksums with different chunk counts stay apart.
                int key = ((chunk[1] & 255) << 8 | (chunk[2] & 255)) | (i3 << 16);
                // The entry keeps the time of its first chunk, and later chunks do not refresh it.
                ChunkEntry entry = (ChunkEntry) regions.computeIfAbsent(key, new CacheEntryFactory(i3, t));
                byte[][] arr2 = entry.chunks;
                // Only the 61 payload bytes are kept, and a repeated chunk overwrites its slot.
                arr2[i] = Arrays.copyOfRange(chunk, 3, 64);
                int slot = 0;
                // Stops at the first empty slot to wait for more chunks; when none is empty, it
                // joins all slots into count × 61 bytes.
                while (true) {
                    if (slot < arr2.length) {
                        if (arr2[slot] == null) {
                            break;
                        } else {
                            slot = slot + 1;
                        }
                    } else {
                        int size = i3 * 61;
                        byte[] bytes = new byte[size];
                        int av = 0;
                        while (av < i3) {
                            System.arraycopy(arr2[av], 0, bytes, av * 61, 61);
                            av = av + 1;
                        }
                        byte id0 = chunk[1];
                        byte id1 = chunk[2];
                        int str0Len = bytes[0] & 255;
                        // Recomputes the sender's packed size from the length byte; 100 characters
                        // give 76.
                        int str1Len = ((str0Len * 6 + 7) / 8) + 1;
                        // A zero length, or a length too long for the received bytes, skips
                        // decoding through the labelled break and leaves decoded null.
                        check:
                        if (str0Len != 0 && str1Len <= size) {
                            // Everything after the packed text must be zero padding.
                            for (int pad = str1Len; pad < size; pad++) {
                                if (bytes[pad] != 0) {
                                    break check;
                                }
                            }
                            byte[] packed = Arrays.copyOf(bytes, str1Len);
                            byte[] checksum;
                            try {
                                // The checksum covers only the length byte and the packed bits, as
                                // in isValid; a mismatch leaves the entry cached until it expires.
                                checksum = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(packed), 2);
                            } catch (NoSuchAlgorithmException e) {
                                throw new IllegalStateException(e);
                            }
                            if (checksum[0] == id0 && checksum[1] == id1) {
                                StringBuilder builder = new StringBuilder(2 + str0Len);
                                builder.append("#w");
                                for (int ch = 0; ch < str0Len; ch++) {
                                    int value = 0;
                                    for (int bit = 0; bit < 6; bit++) {
                                        int position = ch * 6 + bit;
                                        byte current = packed[position / 8 + 1];
                                        // Reads bits most significant first, which mirrors the
                                        // packing in isValid.
                                        value = value << 1 | ((128 >> position % 8 & current) != 0 ? 1 : 0);
                                    }
                                    builder.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                                            .charAt(value));
                                }
                                decoded = builder.toString();
                            }
                        }
                        if (decoded != null) {
                            // Only a decoded message frees its key, so a failed check keeps the
                            // slots.
                            regions.remove(Integer.valueOf(key));
                        }
                        break;
                    }
                }
            }
        }
        if (decoded != null) {
            // Our own recently sent moves, heard back, are dropped here.
            synchronized (this.recentMoves) {
                if (this.recentMoves.contains(decoded)) {
                    return;
                }
            }
            // The same move within 2000 ms of its last hearing is ignored, while a different move
            // or a later repeat is passed on.
            if (!decoded.equals(this.lastMove) || t - this.lastMoveTime >= 2000L) {
                this.lastMove = decoded;
                this.lastMoveTime = t;
                Log.d("WispLocalLink", "move heard");
                // Clearing holdUntil lets collectIncoming resume its quiet check at once.
                this.holdUntil = 0L;
                this.lastActivity = t;
                // Handling runs on the executor, so this callback does not wait for it.
                this.executor.execute(new RunnableDispatcher(this, 6, decoded));
            }
        }
    }

    /**
     * True only if a block was decoded within the last 20 s of elapsed realtime; 0 means nothing
     * decoded yet.
     */
    public final boolean isActive() {
        long la = lastActivity;
        return la != 0L && SystemClock.elapsedRealtime() - la < 20000L;
    }

    // ---------------------------------------------------------------------
    // Playback, routed to the built-in speaker when there is one
    // ---------------------------------------------------------------------
    public final void playSamples(short[] data) throws InterruptedException {
        if (data == null) return;
        // Builds a new track for each call at 48000 Hz, sized for all samples at 2 bytes each, and
        // writes them before play. It then sleeps for the clip length plus 100 ms; for example,
        // 24000 samples give 500 + 100 = 600 ms.
        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(14).setContentType(4).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(48000).setEncoding(2).setChannelMask(4).build())
                .setTransferMode(0).setBufferSizeInBytes(data.length * 2).build();
        AudioDeviceInfo next = null;
        // Picks the first output device whose type matches and asks the track to prefer it.
        for (AudioDeviceInfo device : this.audioManager.getDevices(2)) {
            if (device.getType() == 2) {
                next = device;
                break;
            }
        }
        if (next != null) {
            track.setPreferredDevice(next);
        }
        try {
            track.write(data, 0, data.length);
            track.play();
            long length_ms = data.length * 1000L / 48000L + 100L;
            Thread.sleep(length_ms);
        } finally {
            // Releases the track even if the write or the sleep throws.
            track.release();
        }
    }

    public final void transmitPending(ExchangeState state, GgWave headerTone, GgWave wave) throws InterruptedException {
        // pendingMove is set first so that a confirmation arriving during collectIncoming or
        // playback is still matched. The finally block clears it and releases doneLatch on every
        // exit, including interrupts, so isValid's wait ends.
        this.pendingMove = state;
        try {
            collectIncoming(headerTone);
            SmallNodeListener listener = this.listener;
            byte[] reading = listener.createToken(System.currentTimeMillis());
            int txType = listener.pairingKey == null ? 3 : 6;
            // Overwrites the token's first byte with the pre-move type, to which onSoundReceived
            // responds with a 7900 ms hold.
            reading[0] = (byte) txType;
            byte[] message3 = null;
            playSamples(headerTone.encode(this.fastMode, reading));
            Iterator it = state.items.iterator();
            while (it.hasNext()) {
                byte[] chunk = (byte[]) it.next();
                // Stops playing chunks once the link stops or the peer has already confirmed.
                if (!this.running || state.readyLatch.getCount() == 0L) {
                    break;
                }
                playSamples(wave.encode(this.fastMode, chunk));
            }
            // Returns when readyLatch reaches zero or after 4000 ms; isValid reads the outcome
            // from the latch.
            state.readyLatch.await(4000L, TimeUnit.MILLISECONDS);
        } finally {
            this.pendingMove = null;
            state.doneLatch.countDown();
        }
    }

    public final void updateLevel() {
        // Level 0 means too little history for an SNR, so nothing is posted.
        int level = this.levelMeter.signalLevel();
        if (level > 0) {
            HostTask v2 = this.pillHost;
            ((SoundPillController) v2.host).mainHandler.post(new DispatchRunnable(v2, level, 5));
        }
    }

    // ---------------------------------------------------------------------
    // Collect: keep listening until the other side has been quiet long enough
    // ---------------------------------------------------------------------
    public final void collectIncoming(GgWave header) throws InterruptedException {
        // Waits at most 30 s for a gap before sending. The quiet length is random from 3000 to
        // 7000 ms, since nextInt(4001) gives 0 to 4000.
        long start = SystemClock.elapsedRealtime();
        long quietMax = new SecureRandom().nextInt(4001) + 3000L;
        ArrayList ready = new ArrayList<>();
        long lastBlock = start;
        try {
            while (this.running && SystemClock.elapsedRealtime() - start < 30000L) {
                // Polls in 50 ms steps. Raw byte[] blocks are played straight away and do not
                // touch the quiet timer.
                Object taken = this.outbox.poll(50L, TimeUnit.MILLISECONDS);
                if (taken instanceof byte[]) {
                    byte[] data = (byte[]) taken;
                    playSamples(header.encode(this.fastMode, data));
                    continue;
                }
                if (taken != null) {
                    ready.add(taken);
                }  // held back and put into the queue again afterwards
                long now = SystemClock.elapsedRealtime();
                // While a hold is active the quiet timer restarts, so quiet is measured from when
                // the hold ends.
                if (now < this.holdUntil) {
                    lastBlock = now;
                    continue;
                }
                // Ends early when a handshake token arrived after lastBlock, or once quietMax has
                // passed. Example: with quietMax 5000 and the last held iteration at 10000, it
                // returns at 15000 unless a token comes first.
                if (this.lastSeen > lastBlock || now - lastBlock >= quietMax) {
                    return;
                }
            }
        } finally {
            // Moves taken off the queue are put back on every exit, including interrupts, behind
            // anything queued in the meantime.
            this.outbox.addAll(ready);
        }
    }
}
