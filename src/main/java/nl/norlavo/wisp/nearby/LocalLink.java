package nl.norlavo.wisp.nearby;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nl.norlavo.wisp.engine.LocalTransport;

/**
 * Links two phones over sound: beacons by which they find each other, and moves
 * played in pieces.
 */
public final class LocalLink implements LocalTransport {

    private static final String TAG = "WispLocalLink";

    private static final int VOLUME = 90;
    /**
     * Quiet means below 40% of the maximum; with a maximum of 15, any volume under 6.
     */
    private static final float QUIET_FRACTION = 0.4f;
    /** A move heard again within this time is the same one, not a new one. */
    private static final long REPEAT_MS = 2000;
    private static final long BEACON_WAIT_MS = 5000;
    private static final long ACK_WAIT_MS = 4000;
    private static final int TRIES = 2;

    private static final long PIECE_MS = 3200;

    /** How long we keep quiet after the other phone announces a move. */
    private static final long ANNOUNCE_QUIET_MS = 7900;

    /** How long after last hearing the other phone we still count as linked. */
    private static final long LINK_MS = 20_000;

    private final Beacon beacon;
    private final Listener listener;
    private final Receiver receiver;

    private AudioManager audio;
    /**
     * Null until the first check, so the first check always reports to the listener.
     */
    private Boolean quiet;
    private volatile boolean audible;

    /**
     * Holds either ready frames (byte[], the acks) or Delivery jobs; only the sending thread takes
     * from it.
     */
    private final BlockingQueue<Object> jobs = new LinkedBlockingQueue<>();
    /** When the other phone's beacon was last heard, on the elapsed-realtime clock. */
    private volatile long otherBeaconAt;
    private volatile Delivery current;
    /** When anything from the other phone was last heard. */
    private volatile long lastHeard;
    /** Until when no beacon is sent, because the other phone is playing a move. */
    private volatile long quietUntil;

    /**
     * Read and written only on the listening thread.
     */
    private String lastTaken;
    private long lastTakenAt;

    /** What we ourselves last delivered, so that hearing it back is not taken as a move. */
    private final ArrayDeque<String> ownFrames = new ArrayDeque<>();
    private boolean linked;

    private ExecutorService receiving;
    private Thread listening;
    private Thread sending;
    private volatile boolean running;

    public interface Receiver {
        /**
         * Returns whether the move was taken, because that decides whether it is
         * confirmed to the other phone.
         */
        boolean receive(String symbols);
    }

    /** A random sender byte tells our own frames apart from the other phone's. */
    public LocalLink(int kind, String safetyNumber, Listener listener, Receiver receiver) {
        byte[] sender = new byte[1];
        new SecureRandom().nextBytes(sender);
        this.beacon = new Beacon(kind, safetyNumber, sender[0]);
        this.listener = listener;
        this.receiver = receiver;
    }

    public interface Listener {
        /** The other phone has been found, or has not been heard for too long. */
        void onLink(boolean linked);
        /** Whether we ourselves are currently delivering a move. */
        void onSending(boolean sending);
        /** Whether the media volume is too low to be heard well. */
        void onQuiet(boolean quiet);
        /** The microphone or ggwave could not be used; the link has stopped. */
        void onFailed();
    }

    public void setAudible(boolean audible) {
        this.audible = audible;
    }

    /**
     * The fields are set before the threads start, so both threads see them.
     */
    public synchronized void start(Context context) {
        if (running) {
            return;
        }
        running = true;

        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Record unprocessed audio where the device supports it.
        boolean unprocessed = "true".equals(audio.getProperty(
                AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED));

        if (receiving != null) {
            receiving.shutdown();
        }
        receiving = Executors.newSingleThreadExecutor();
        // Separate threads, so that listening goes on while a piece is played.
        listening = new Thread(() -> listen(unprocessed), "local-link-rx");
        sending = new Thread(this::send, "local-link-tx");
        listening.start();
        sending.start();
    }

    public synchronized void stop() {
        if (!running) {
            // A failure may already have ended the threads; the executor still has to go.
            if (receiving != null) {
                receiving.shutdown();
            }
            return;
        }
        running = false;
        // Interrupting wakes the sending thread from poll or sleep; the listening thread ends when
        // it sees running false after its current read.
        listening.interrupt();
        sending.interrupt();
        try {
            listening.join(2000);
            sending.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Already queued receive tasks still run; no new ones are accepted.
        receiving.shutdown();
    }

    private boolean linkedNow() {
        long lastHeard = this.lastHeard;
        // Zero means the other phone has never been heard.
        return lastHeard != 0
                && SystemClock.elapsedRealtime() - lastHeard < LINK_MS;
    }

    @Override
    public boolean deliver(String destination, String symbols) {
        List<byte[]> pieces = SoundFrames.pieces(symbols);
        // Refused while not linked, or when the move cannot be cut into pieces.
        if (!running || !linkedNow() || pieces == null) {
            return false;
        }

        // Remember what we send, so that hearing it back is ignored.
        synchronized (ownFrames) {
            ownFrames.addLast(symbols);
            // Only the last eight moves are kept.
            while (ownFrames.size() > 8) {
                ownFrames.removeFirst();
            }
        }

        listener.onSending(true);
        try {
            // Each try is a fresh Delivery with closed latches; a new try starts only while still
            // running and linked.
            for (int i = 0; i < TRIES && running && linkedNow(); i++) {
                Delivery job = new Delivery(symbols, pieces);
                jobs.add(job);

                // The pieces plus room for waiting on the beacon and the confirmation.
                long patience = pieces.size() * PIECE_MS + BEACON_WAIT_MS + ACK_WAIT_MS + 6000;
                // The sending thread never finished this job in time, so no further try is made.
                if (!job.done.await(patience, TimeUnit.MILLISECONDS)) {
                    return false;
                }
                if (job.confirmed.getCount() == 0) {
                    return true;
                }
                Log.d(TAG, "move not confirmed (try " + (i + 1) + ")");
            }
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            listener.onSending(false);
        }
    }

    private void listen(boolean unprocessed) {
        int frameSamples = GgWave.samplesPerFrame();
        int bufferBytes = AudioRecord.getMinBufferSize(48000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        int source = unprocessed ? MediaRecorder.AudioSource.UNPROCESSED
                : MediaRecorder.AudioSource.VOICE_RECOGNITION;

        AudioRecord record;
        try {
            record = new AudioRecord(source, 48000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(bufferBytes, frameSamples * 8));
        } catch (RuntimeException e) {
            fail(e);
            return;
        }
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            fail(null);
            return;
        }

        SoundFrames.Assembler assembler = new SoundFrames.Assembler();
        try (GgWave beaconFinder = GgWave.create(Beacon.LENGTH);
             GgWave pieceFinder = GgWave.create(64)) {
            short[] pcm = new short[frameSamples];
            record.startRecording();

            while (running) {
                // Fill one whole frame before decoding.
                int gathered = 0;
                while (gathered < frameSamples && running) {
                    // A read may return fewer samples than asked; a negative result is an error
                    // and stops the link through fail.
                    int read = record.read(pcm, gathered, frameSamples - gathered);
                    if (read < 0) {
                        throw new IllegalStateException("AudioRecord.read " + read);
                    }
                    gathered += read;
                }
                if (!running) {
                    break;
                }
                // Local timing uses the elapsed-realtime clock; the tags below use wall-clock
                // time, because both phones have to agree on the half minute.
                long now = SystemClock.elapsedRealtime();

                // Every frame goes to both decoders, one made for 8-byte beacons and one for
                // 64-byte pieces.
                heardBeacon(beaconFinder.decode(pcm, frameSamples), now);
                heardPiece(pieceFinder.decode(pcm, frameSamples), assembler, now);

                boolean linkedNow = linkedNow();
                // The listener hears only about changes.
                if (linkedNow != linked) {
                    linked = linkedNow;
                    listener.onLink(linkedNow);
                }
            }
        } catch (RuntimeException e) {
            fail(e);
        } finally {
            try {
                // stop throws when recording never started, for example when the loop failed
                // early.
                record.stop();
            } catch (IllegalStateException ignored) {
                // Is no longer recording.
            }
            record.release();
        }
    }

    private void heardBeacon(byte[] decoded, long now) {
        if (decoded == null) {
            return;
        }
        // Plain beacons are checked first, then announcements, then acks; all three are 8 bytes
        // long.
        if (beacon.fromOtherPhone(decoded, System.currentTimeMillis())) {
            lastHeard = now;
            otherBeaconAt = now;
            return;
        }
        // The other phone is about to play a move: keep quiet meanwhile.
        if (beacon.announcesMove(decoded, System.currentTimeMillis())) {
            lastHeard = now;
            quietUntil = now + ANNOUNCE_QUIET_MS;
            return;
        }
        // The other phone has taken the move we are delivering.
        Delivery current = this.current;
        // current is set only while playMove runs, so an ack that arrives outside it is dropped.
        if (current != null && beacon.isAck(decoded, current.symbols)) {
            Log.d(TAG, "move confirmed");
            lastHeard = now;
            current.confirmed.countDown();
        }
    }

    private void heardPiece(byte[] decoded, SoundFrames.Assembler assembler, long now) {
        if (decoded == null) {
            return;
        }
        if (SoundFrames.moreToCome(decoded)) {
            // Keep silent for the next piece of this move.
            quietUntil = now + PIECE_MS + 1000;
        }
        String move = assembler.add(decoded, now);
        if (move == null) {
            return;
        }
        synchronized (ownFrames) {
            // Our own move, heard back through our own microphone.
            if (ownFrames.contains(move)) {
                return;
            }
        }
        if (move.equals(lastTaken) && now - lastTakenAt < REPEAT_MS) {
            // The same move heard again right away.
            return;
        }
        lastTaken = move;
        lastTakenAt = now;
        Log.d(TAG, "move heard");
        // Beacons may resume at once; acks are queued as jobs and are never held back by
        // quietUntil.
        quietUntil = 0;
        lastHeard = now;

        // Taking a move may take a while; it must not hold up the listening.
        receiving.execute(() -> {
            try {
                if (receiver.receive(move)) {
                    jobs.add(beacon.ack(move));
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "couldn't take a move", e);
            }
        });
    }

    private void send() {
        SecureRandom random = new SecureRandom();
        try (GgWave beaconMaker = GgWave.create(Beacon.LENGTH);
             GgWave pieceMaker = GgWave.create(64)) {
            while (running) {
                checkVolume();

                // Linked: 2500 to 4499 ms; searching: 1500 to 3499 ms.
                long waitJitter = linkedNow()
                        ? random.nextInt(2000) + 2500
                        // Beacon more often while still searching.
                        : random.nextInt(2000) + 1500;
                // Null on timeout, which leads to a plain beacon unless the other phone is
                // playing.
                Object job = jobs.poll(waitJitter, TimeUnit.MILLISECONDS);
                if (!running) {
                    break;
                }

                if (job instanceof byte[]) {
                    played(beaconMaker.encode((byte[]) job, VOLUME, audible));
                } else if (job instanceof Delivery) {
                    playMove((Delivery) job, beaconMaker, pieceMaker);
                } else if (SystemClock.elapsedRealtime() >= quietUntil) {
                    played(beaconMaker.encode(
                            beacon.payload(System.currentTimeMillis()), VOLUME, audible));
                }
                // Otherwise: silence, because a piece is still coming.
            }
        } catch (InterruptedException e) {
            // Stopped while waiting or playing.
        } catch (RuntimeException e) {
            fail(e);
        } finally {
            // Whoever is still sitting and waiting is let go.
            Delivery current = this.current;
            if (current != null) {
                current.done.countDown();
            }
            // With the done latch open but the confirmed latch closed, deliver returns false once
            // it sees running false.
            for (Object left : jobs) {
                if (left instanceof Delivery) {
                    ((Delivery) left).done.countDown();
                }
            }
        }
    }

    private void playMove(Delivery job, GgWave beaconMaker, GgWave pieceMaker)
            throws InterruptedException {
        // Set before waiting, so an ack heard at any point during playing is matched.
        current = job;
        try {
            long start = SystemClock.elapsedRealtime();
            // Wait for a beacon from the other phone, but no longer than BEACON_WAIT_MS.
            while (running
                    && otherBeaconAt <= start
                    && SystemClock.elapsedRealtime() - start < BEACON_WAIT_MS) {
                Thread.sleep(50);
            }
            byte[] announcement = beacon.announce(System.currentTimeMillis());
            played(beaconMaker.encode(announcement, VOLUME, audible));

            for (byte[] chunk : job.pieces) {
                // Once confirmed, the remaining pieces are skipped.
                if (!running || job.confirmed.getCount() == 0) {
                    break;
                }
                played(pieceMaker.encode(chunk, VOLUME, audible));
            }
            // Returns early when the ack arrives; otherwise deliver tries again.
            job.confirmed.await(ACK_WAIT_MS, TimeUnit.MILLISECONDS);
        } finally {
            current = null;
            // Opened on every way out, so deliver never waits out its full patience for a finished
            // job.
            job.done.countDown();
        }
    }

    private void played(short[] pcm) throws InterruptedException {
        if (pcm == null) {
            return;
        }
        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(48000)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(pcm.length * 2)
                .build();
        // Prefer the phone's own speaker.
        AudioDeviceInfo phone = builtInSpeaker();
        if (phone != null) {
            track.setPreferredDevice(phone);
        }
        try {
            track.write(pcm, 0, pcm.length);
            track.play();
            // 24_000 samples play for 500 ms; the extra 100 ms lets the sound end before release.
            Thread.sleep(pcm.length * 1000L / 48000L + 100);
        } finally {
            track.release();
        }
    }

    private AudioDeviceInfo builtInSpeaker() {
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                return device;
            }
        }
        return null;
    }

    private void checkVolume() {
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        boolean quiet = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                < max * QUIET_FRACTION;
        if (this.quiet == null || this.quiet != quiet) {
            this.quiet = quiet;
            listener.onQuiet(quiet);
        }
    }

    private void fail(Exception cause) {
        Log.w(TAG, "local link stopped", cause);
        // Report the failure only once.
        if (running) {
            // After this both threads leave their loops.
            running = false;
            listener.onFailed();
        }
    }

    /** One move to play; {@code confirmed} opens when the other phone acknowledges it. */
    private static final class Delivery {
        final String symbols;
        final List<byte[]> pieces;
        final CountDownLatch confirmed = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);

        Delivery(String symbols, List<byte[]> pieces) {
            this.symbols = symbols;
            this.pieces = pieces;
        }
    }
}
