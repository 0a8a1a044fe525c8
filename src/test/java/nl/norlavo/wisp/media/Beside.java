package nl.norlavo.wisp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The phone lying beside this one, running at the same time in a process of its own: a second JVM
 * runs the app under Robolectric on that phone's files (see Phones.files), while its user does one
 * of the things in PhoneBeside. The two phones hear each other through the air: what one plays on
 * its speaker (see Speaker) reaches the other's microphone as it plays, and the microphone hears
 * silence otherwise. Their users tell each other what they see
 * (say / heard), as people holding two phones do. Each phone's process has its Beside for the other.
 */
public final class Beside implements AutoCloseable {
    private static final int RATE = 48000;

    private final Socket socket;
    private final DataOutputStream out;
    private final Process process;
    private final Path log;
    private final Map<String, String> said = new ConcurrentHashMap<>();
    /** When this phone's air began; a sample's place in it counts from then, 48000 a second. */
    private final long epoch = System.nanoTime();
    /** What the other phone plays, each sound at the place where it starts, in order. */
    private final Deque<Sound> air = new ArrayDeque<>();
    private long airEnd;
    private volatile boolean gone;
    /** The phone beside that this process started, until it is closed: until() stops when it failed. */
    private static volatile Beside started;
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> play(data);

    private Beside(Socket socket, Process process, Path log) throws IOException {
        this.socket = socket;
        this.out = new DataOutputStream(socket.getOutputStream());
        this.process = process;
        this.log = log;
        Thread ears = new Thread(this::listen, "beside-air");
        ears.setDaemon(true);
        ears.start();
        ShadowAudioTrack.addAudioDataListener(speaker);
        Map<Object, Microphone> microphones = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record, r -> new Microphone()));
    }

    /** The phone beside starts on the files kept for it, and its user does what PhoneBeside#scenario says. */
    static Beside start(String scenario, Path files) throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(180_000);
            List<String> command = new ArrayList<>();
            command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
            command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
            command.addAll(List.of("-cp", System.getProperty("java.class.path"),
                    "-Dwisp.beside.port=" + server.getLocalPort(), "-Dwisp.beside.files=" + files,
                    Beside.class.getName(), scenario));
            Path log = Files.createTempFile("beside", ".log");
            log.toFile().deleteOnExit();
            Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
            try {
                return started = new Beside(server.accept(), process, log);
            } catch (IOException e) {
                process.destroyForcibly();
                throw new AssertionError("the phone beside did not start:\n" + tail(log), e);
            }
        }
    }

    /** In the phone beside's process: the app takes its phone's files and joins the phone that started it. */
    static Beside join() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phones.arrive(app, Path.of(System.getProperty("wisp.beside.files")));
        return new Beside(new Socket(InetAddress.getLoopbackAddress(), Integer.getInteger("wisp.beside.port")), null, null);
    }

    /** Runs one scenario of PhoneBeside in this process; exits 0 when it passed. */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(PhoneBeside.class, args[0]));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.out.flush();
        Runtime.getRuntime().halt(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
    }

    /** This phone's user tells the other what they see. */
    void say(String key, String value) throws IOException {
        synchronized (out) {
            out.writeByte('S');
            out.writeUTF(key);
            out.writeUTF(value);
            out.flush();
        }
    }

    /** What the other phone's user told, once they have; the phone runs meanwhile. */
    String heard(String key) {
        until(() -> said.containsKey(key) || gone);
        if (!said.containsKey(key)) {
            fail("the other phone did not tell " + key + (log == null ? "" : ":\n" + tail(log)));
        }
        return said.get(key);
    }

    /** The phone beside has done its part, and all it checked held. */
    void passed() throws Exception {
        until(() -> !process.isAlive());
        assertEquals("the phone beside:\n" + tail(log), 0, process.exitValue());
    }

    @Override
    public void close() throws IOException {
        started = null;
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
        socket.close();
        if (process != null && process.isAlive()) {
            process.destroyForcibly();
        }
    }

    /**
     * Runs the phone until the condition holds: its main thread works and its clock keeps time with
     * the world's, as both phones' do while their users wait; fails after three minutes,
     * or at once when the phone beside this one started has failed.
     */
    static void until(BooleanSupplier condition) {
        long last = System.nanoTime();
        long end = last + 180_000_000_000L;
        while (true) {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            if (condition.getAsBoolean()) {
                return;
            }
            Beside beside = started;
            if (beside != null && !beside.process.isAlive() && beside.process.exitValue() != 0) {
                fail("the phone beside failed:\n" + tail(beside.log));
            }
            if (now > end) {
                fail("timed out waiting for the phones");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** What the speaker plays (16-bit samples, as Speaker hands them on) goes out into the air. */
    private void play(byte[] data) {
        try {
            synchronized (out) {
                out.writeByte('A');
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            }
        } catch (IOException e) {
            // The other phone has gone; nobody hears it.
        }
    }

    private void listen() {
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                if (in.readByte() == 'A') {
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    short[] samples = new short[data.length / 2];
                    ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
                    synchronized (air) {
                        long start = Math.max(now(), airEnd);
                        air.add(new Sound(start, samples));
                        airEnd = start + samples.length;
                    }
                } else {
                    said.put(in.readUTF(), in.readUTF());
                }
            }
        } catch (IOException e) {
            gone = true;
        }
    }

    /** Where in the air this moment lies. */
    private long now() {
        return (System.nanoTime() - epoch) * RATE / 1_000_000_000L;
    }

    private record Sound(long start, short[] samples) {
    }

    /**
     * A microphone that has begun to listen: it takes in 48000 samples a second of the air from
     * that moment on, hearing what the other phone plays as it plays and silence otherwise.
     */
    private final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private long at = now();

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            long wait = (at + size - now()) * 1_000_000_000L / RATE;
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            Arrays.fill(buffer, offset, offset + size, (short) 0);
            synchronized (air) {
                while (!air.isEmpty() && air.peekFirst().start + air.peekFirst().samples.length <= at) {
                    air.removeFirst();
                }
                for (Sound sound : air) {
                    long from = Math.max(at, sound.start);
                    long to = Math.min(at + size, sound.start + sound.samples.length);
                    if (from < to) {
                        System.arraycopy(sound.samples, (int) (from - sound.start), buffer, offset + (int) (from - at), (int) (to - from));
                    }
                }
            }
            at += size;
            return size;
        }
    }

    private static String tail(Path log) {
        try {
            List<String> lines = Files.readAllLines(log);
            return String.join("\n", lines.subList(Math.max(0, lines.size() - 80), lines.size()));
        } catch (IOException e) {
            return "(no log)";
        }
    }
}
