/*
 * Sends and receives messages over audio: outgoing data is split into packets, encoded to 48 kHz
 * PCM by GgWave and played through a static AudioTrack, while decoded incoming packets are taken
 * from messageQueue. sendAndAwaitAck replays every chunk the peer has not yet acknowledged and
 * reads bitmask acknowledgements; receive collects 57-byte parts per message id, checks a SHA-256
 * prefix and answers with acks; sendRepeatedly keeps re-acknowledging for eight seconds. Each loop
 * runs only while the volatile sending flag is set, which stop clears, and audioManager must be
 * assigned before any playback. seenIds holds the ids of this side's own messages and also serves
 * as the lock for decodedIds.
 */
package app.runner;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import androidx.biometric.SoundMessage;

import app.audio.WaveSettings;
import messages.ChatSession;
import app.session.ArrayFactory;
import app.session.CodedException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import m.HostTask;

import nl.norlavo.wisp.nearby.GgWave;
import nl.norlavo.wisp.ui.ActionRunnable;
import nl.norlavo.wisp.ui.SoundPairingActivity;
import nl.norlavo.wisp.ui.UiActionRunnable;

public final class SoundPairer {
    public final boolean playing;

    public final boolean recording;

    public final WaveSettings wave;

    public final HostTask host;

    /**
     * Passed as the first argument to every GgWave.encode call.
     */
    public volatile boolean sendingActive;

    public AudioManager audioManager;

    /**
     * Last volume state reported to the activity; null means nothing has been reported yet, so the
     * first playback always posts one.
     */
    public Boolean lowVolume;
    public final LinkedBlockingQueue messageQueue;
    /**
     * Ids of messages this side sent, so their echoes in messageQueue are skipped.
     */
    public final HashSet seenIds;
    public final GoertzelDetector encoder;
    public volatile boolean sending;
    /**
     * Ids of messages already fully received, whose further packets are ignored; guarded by the
     * seenIds monitor.
     */
    public final HashSet decodedIds;
    public Thread sendThread;
    public Thread receiveThread;

    public SoundPairer(boolean playing, boolean recording, WaveSettings wave, HostTask host) {
        this.messageQueue = new LinkedBlockingQueue();
        this.seenIds = new HashSet();
        this.encoder = new GoertzelDetector(320, 415, 32);
        this.decodedIds = new HashSet();
        this.playing = playing;
        this.recording = recording;
        this.wave = wave;
        this.host = host;
    }

    /**
     * Posts action 1 with the exception only if sending was still true, so a call after the flag
     * is already cleared posts nothing; clearing it is what ends the polling and playback loops.
     */
    public final void stop(CodedException exception) {
        boolean wasSending = this.sending;
        if (wasSending) {
            ((SoundPairingActivity) this.host.host).postToMain(new UiActionRunnable(this.host, 1, exception));
        }
        this.sending = false;
    }

    /**
     * Listens for up to 8 s; whenever fresh data packets from the peer stop for more than 2 s,
     * plays session.buildAck() once. lastHeard of 0 means no new data since the last ack, so a
     * packet at 1000 ms triggers an ack on the first poll after 3000 ms.
     */
    public final void sendRepeatedly(GgWave wave, ChatSession session) throws InterruptedException {
        long deadline = SystemClock.elapsedRealtime() + 8000L;
        long lastHeard = 0L;
        while (this.sending) {
            if (SystemClock.elapsedRealtime() >= deadline) {
                return;
            }
            Layout2 packet = (Layout2) this.messageQueue.poll(100L, TimeUnit.MILLISECONDS);
            long now = SystemClock.elapsedRealtime();
            if (packet != null && !packet.isAck && !this.isSeen(packet)) {
                lastHeard = now;
            }
            if (lastHeard == 0L || now - lastHeard <= 2000L) {
                continue;
            }
            // Two seconds after the peer's last data packet, answer again
            this.playSamples(Arrays.asList(wave.encode(this.sendingActive, session.buildAck())), null);
            lastHeard = 0L;
        }
    }

    public final boolean isSeen(Layout2 packet) {
        synchronized (this.seenIds) {
            return this.seenIds.contains(packet.id);
        }
    }

    public final void playSamples(List list, LinkHolder progress) throws InterruptedException {
        int maxVolume = this.audioManager.getStreamMaxVolume(3);
        // Stream 3 is AudioManager.STREAM_MUSIC; playback counts as quiet below 40% of its
        // maximum, e.g. with a maximum of 15 a volume of 5 is quiet and 6 is not. Action 7 is
        // posted only when this state changes.
        boolean quiet = (float) this.audioManager.getStreamVolume(3) < (float) maxVolume * 0.4f;
        Boolean previous = this.lowVolume;
        if (previous == null || previous != quiet) {
            this.lowVolume = quiet;
            ((SoundPairingActivity) this.host.host).postToMain(new MultiTaskRunnable(7, this.host, quiet));
        }
        // Every chunk is followed by 2400 samples (50 ms at 48 kHz) of silence
        int totalSamples = 0;
        // Null chunks add nothing; chunks of 1000 and 500 samples give 1000 + 2400 + 500 + 2400 =
        // 6300.
        for (short[] chunk : (List<short[]>) list) {
            int next = totalSamples;
            if (chunk != null) {
                next = totalSamples + chunk.length + 2400;
            }
            totalSamples = next;
        }
        // Nothing to play: no track is created and no progress is reported.
        if (totalSamples == 0) {
            return;
        }
        short[] samples = new short[totalSamples];
        int chunkCount = list.size();
        // chunkEnds[i] is the sample offset where chunk i's trailing silence ends; a null chunk
        // repeats the previous offset.
        int[] chunkEnds = new int[chunkCount];
        int offset = 0;
        for (int i = 0; i < list.size(); ++i) {
            short[] chunk = (short[]) list.get(i);
            int next = offset;
            if (chunk != null) {
                System.arraycopy(chunk, 0, samples, offset, chunk.length);
                next = offset + chunk.length + 2400;
            }
            chunkEnds[i] = next;
            offset = next;
        }
        // Static-mode 16-bit mono PCM at 48 kHz (usage 14 is USAGE_GAME, content 4 is
        // SONIFICATION), so the whole buffer, two bytes per sample, is written before play().
        AudioTrack audioTrack = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(14).setContentType(4).build()).setAudioFormat(new AudioFormat.Builder().setSampleRate(48000).setEncoding(2).setChannelMask(4).build()).setTransferMode(0).setBufferSizeInBytes(totalSamples * 2).build();
        AudioDeviceInfo speaker = null;
        // Picks the first built-in speaker among the output devices; if none is found, routing is
        // left to the system.
        for (AudioDeviceInfo device : this.audioManager.getDevices(2)) {
            if (device.getType() != 2) continue;
            speaker = device;
            break;
        }
        if (speaker != null) {
            audioTrack.setPreferredDevice(speaker);
        }
        try {
            audioTrack.write(samples, 0, totalSamples);
            audioTrack.play();
            long start = SystemClock.elapsedRealtime();
            // Playback time in whole milliseconds, e.g. 6300 samples give 131 ms; the loop runs
            // 100 ms past it, checking every 100 ms, and stops early when sending is cleared.
            long durationMs = (long) totalSamples * 1000L / 48000L;
            int lastIndex = -1;
            while (this.sending) {
                long elapsed = SystemClock.elapsedRealtime() - start;
                if (progress != null) {
                    int index;
                    // Counts the chunks whose end time has passed. Progress adds progress.ackedBefore to
                    // that count and clamps it to the total.
                    for (index = 0; index < chunkCount && (long) chunkEnds[index] * 1000L / 48000L <= elapsed; ++index) {
                    }
                    // Progress is reported only when the count of finished chunks changes.
                    if (index != lastIndex) {
                        progress.owner.host.onProgress(2, Math.min(((ArrayList) progress.message.packets).size(), progress.ackedBefore + index), ((ArrayList) progress.message.packets).size());
                        lastIndex = index;
                    }
                }
                if (elapsed >= durationMs + 100L) break;
                Thread.sleep(100L);
            }
            return;
        }
        finally {
            // Released on every exit, including an interrupt during sleep.
            audioTrack.release();
        }
    }

    /**
     * Waits up to 180 s for one complete message and returns its session, or null on timeout or
     * when sending is cleared.
     */
    public final ChatSession receive(GgWave wave) throws InterruptedException {
        ChatSession session = new ChatSession();
        long deadline = SystemClock.elapsedRealtime() + 180000L;
        this.host.onProgress(1, 0, 0);
        long lastHeard = 0L;
        boolean idle = true;
        while (this.sending && SystemClock.elapsedRealtime() < deadline) {
            Layout2 packet = (Layout2) this.messageQueue.poll(100L, TimeUnit.MILLISECONDS);
            long now = SystemClock.elapsedRealtime();
            // Acks, echoes of our own messages and packets of already decoded messages are
            // ignored.
            if (packet != null && !packet.isAck && !this.isSeen(packet) && !this.isDecoded(packet)) {
                HashMap chunks = (HashMap) session.chunks;
                int id = packet.id;
                if (!packet.isAck && (byte[]) session.payload == null) {
                    // A part array whose length differs from packet.count is left untouched, so
                    // packets that disagree on the part count for an id are dropped.
                    byte[][] parts = (byte[][]) chunks.computeIfAbsent(id, new ArrayFactory(1, packet));
                    if (parts.length == packet.count) {
                        int index = packet.index;
                        // Duplicate parts are ignored and trigger no progress report.
                        if (parts[index] == null) {
                            // Bytes 5 to 61 of each packet are its 57-byte share of the message.
                            parts[index] = Arrays.copyOfRange(packet.data, 5, 62);
                            session.lastId = id;
                            int partCount = parts.length;
                            int i = 0;
                            // Stops at the first missing part; only when all are present is the
                            // message assembled.
                            while (true) {
                                if (i >= partCount) {
                                    // All 57-byte parts are in: join them, cut at the length prefix
                                    // and accept only if the SHA-256 prefix matches the message id
                                    int joinedLength = parts.length * 57;
                                    byte[] joined = new byte[joinedLength];
                                    for (int p = 0; p < parts.length; p++) {
                                        System.arraycopy(parts[p], 0, joined, p * 57, 57);
                                    }
                                    // The first two bytes are a big-endian length; e.g. 0x00 0x64
                                    // gives 100 + 2 = 102 bytes, which fits in two parts (114
                                    // bytes) but not in one.
                                    int messageLength = ((joined[0] & 0xff) << 8 | joined[1] & 0xff) + 2;
                                    if (messageLength <= joinedLength) {
                                        byte[] message = Arrays.copyOf(joined, messageLength);
                                        byte[] digest;
                                        try {
                                            digest = MessageDigest.getInstance("SHA-256").digest(message);
                                        } catch (NoSuchAlgorithmException e) {
                                            throw new IllegalStateException(e);
                                        }
                                        int high = (digest[0] & 0xff) << 8;
                                        // The message id must equal the first two digest bytes
                                        // read big-endian.
                                        if ((digest[1] & 0xff | high) == id) {
                                            session.payload = Arrays.copyOfRange(joined, 2, messageLength);
                                            session.completedId = id;
                                            break;
                                        }
                                    }
                                    // Reached on a length or hash mismatch: the parts are
                                    // discarded so later packets for this id start a fresh
                                    // collection.
                                    chunks.remove(Integer.valueOf(id));
                                    break;
                                }
                                if (parts[i] == null) {
                                    break;
                                }
                                i++;
                            }
                            // Progress counts refer to the completed message, or else to the id of
                            // the latest new part.
                            int currentId = (byte[]) session.payload != null ? session.completedId : session.lastId;
                            byte[][] current = (byte[][]) ((HashMap) session.chunks).get(currentId);
                            int[] counts;
                            if (current == null) {
                                counts = new int[]{0, 0};
                            } else {
                                int received = 0;
                                for (byte[] part : current) {
                                    if (part != null) {
                                        received++;
                                    }
                                }
                                counts = new int[]{received, current.length};
                            }
                            this.host.onProgress(3, counts[0], counts[1]);
                        }
                    }
                }
                // Any fresh data packet marks the peer as active, even when its part was not
                // stored.
                idle = false;
                lastHeard = now;
            }
            // Records the id so repeats are ignored, then plays the final ack twice in one
            // playback before returning.
            if ((byte[]) session.payload != null) {
                synchronized (this.seenIds) {
                    this.decodedIds.add(session.completedId);
                }
                byte[] ack = session.buildAck();
                this.playSamples(Arrays.asList(wave.encode(this.sendingActive, ack), wave.encode(this.sendingActive, ack)), null);
                return session;
            }
            // After 2 s without new data following activity, one ack reporting the current state
            // is played; idle blocks repeats until the next packet.
            if (!idle && now - lastHeard > 2000L) {
                this.playSamples(Arrays.asList(wave.encode(this.sendingActive, session.buildAck())), null);
                idle = true;
            }
        }
        return null;
    }

    public final boolean isDecoded(Layout2 packet) {
        synchronized (this.seenIds) {
            return this.decodedIds.contains(packet.id);
        }
    }

    /**
     * Returns true once every chunk is acknowledged or when the peer starts sending its own
     * message; returns false once the 180 s deadline has passed at the start of a round, when
     * sending is cleared, or, with giveUpWhenSilent, after three consecutive rounds in which
     * nothing was heard.
     */
    public final boolean sendAndAwaitAck(GgWave wave, byte[] data, boolean giveUpWhenSilent) throws InterruptedException {
        SoundMessage outgoing = new SoundMessage(data);
        synchronized (this.seenIds) {
            // Registering outgoing.id makes isSeen skip echoes of this message.
            this.seenIds.add(outgoing.id);
        }
        long deadline = SystemClock.elapsedRealtime() + 180000L;
        int round = 0;
        int silentRounds = 0;
        while (this.sending && SystemClock.elapsedRealtime() < deadline) {
            if (giveUpWhenSilent) {
                int nextRound = round + 1;
                // From the second round on, action 13 is posted each round while outgoing.ackedCount() is
                // 0.
                if (round > 0 && outgoing.ackedCount() == 0) {
                    ((SoundPairingActivity) this.host.host).postToMain(new ActionRunnable(13, this.host));
                }
                round = nextRound;
            }
            ArrayList chunks = (ArrayList) outgoing.packets;
            ArrayList pending = new ArrayList();
            for (int i = 0; i < chunks.size(); i++) {
                // Only entries still false in outgoing.acked are played again.
                if (!((boolean[]) outgoing.acked)[i]) {
                    pending.add((byte[]) chunks.get(i));
                }
            }
            // Chunks acknowledged before this round go to LinkHolder as ackedBefore, so playback
            // progress continues from them.
            int acked = outgoing.ackedCount();
            ArrayList samples = new ArrayList();
            int size = pending.size();
            int i = 0;
            while (i < size) {
                Object chunk = pending.get(i);
                i++;
                samples.add(wave.encode(this.sendingActive, (byte[]) chunk));
            }
            this.playSamples(samples, new LinkHolder(this, outgoing, acked));
            // Each round waits at most 3.5 s after playback for a matching acknowledgement.
            long ackDeadline = SystemClock.elapsedRealtime() + 3500L;
            boolean heardPeer = false;
            while (this.sending && SystemClock.elapsedRealtime() < ackDeadline) {
                Layout2 packet = (Layout2) this.messageQueue.poll(100L, TimeUnit.MILLISECONDS);
                if (packet == null) {
                    continue;
                }
                // Any ack, or any data packet that is not our own echo, counts as hearing the peer
                // this round.
                if (packet.isAck || !this.isSeen(packet)) {
                    heardPeer = true;
                }
                if (!packet.isAck && !this.isSeen(packet) && !this.isDecoded(packet)) {
                    // The peer is sending its own message: put the packet back for the receiver
                    this.messageQueue.add(packet);
                    return true;
                }
                // Only an ack for this message id with the same chunk count is applied.
                if (packet.isAck && packet.id == outgoing.id && packet.count == ((ArrayList) outgoing.packets).size()) {
                    // The acknowledgement carries one bit per received chunk, starting at byte 5
                    for (int bit = 0; bit < ((boolean[]) outgoing.acked).length; ++bit) {
                        // Chunk i maps to byte 5 + i/8 under mask 128 >> (i % 8), most significant
                        // bit first, e.g. chunk 9 is byte 6, mask 64; bits only ever set entries,
                        // never clear them.
                        if ((packet.data[bit / 8 + 5] & 128 >> bit % 8) == 0) continue;
                        ((boolean[]) outgoing.acked)[bit] = true;
                    }
                    this.host.onProgress(2, outgoing.ackedCount(), ((ArrayList) outgoing.packets).size());
                    if (outgoing.ackedCount() == ((ArrayList) outgoing.packets).size()) {
                        return true;
                    }
                    // A partial ack ends the wait so the next round replays only the chunks still
                    // missing.
                    break;
                }
            }
            // silentRounds counts consecutive rounds without hearing the peer; any heard packet
            // resets it to 0.
            if (heardPeer) {
                silentRounds = 0;
            } else {
                ++silentRounds;
            }
            if (giveUpWhenSilent && silentRounds >= 3) {
                return false;
            }
        }
        return false;
    }
}
