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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nl.norlavo.wisp.crypto.QrCodec;
import nl.norlavo.wisp.engine.ExchangeException;

/**
 * Pairing by sound: the first side plays its INIT and receives the answer,
 * the other side receives the INIT and plays its answer.
 */
public final class SoundPairing {

	/** Below this share of the maximum music volume the sound counts as quiet. */
	private static final float QUIET_FRACTION = 0.4f;

	public enum Phase { WAITING, SENDING, RECEIVING }

	public interface Listener {
		void onProgress(Phase phase, int done, int total);

		/** The exchange finished; false when our answer was never confirmed. */
		void onDone(boolean sent);

		void onFailed(ExchangeException e);

		/** Music volume below {@link #QUIET_FRACTION} of its maximum. */
		void onQuiet(boolean quiet);
	}

	/** The exchange steps, called from the worker thread. */
	public interface Steps {
		/** Our INIT, encoded as text. */
		String createInit() throws ExchangeException;

		/** Answers their INIT. */
		String respond(String theirInit) throws ExchangeException;

		/** Takes their answer to our INIT. */
		void complete(String theirReply) throws ExchangeException;
	}

	private static final int VOLUME = 90;
	/** Silence after the last piece heard before our status is played again. */
	private static final long GAP_MS = 2000;
	/** Silence after each frame played. */
	private static final int GAP_SAMPLES = 2400;

	private static final String TAG = "WispSoundPairing";
	/** How long one send or receive may take. */
	private static final long PHASE_MS = 3 * 60_000;
	/** How long to listen for a confirmation after each round of sending. */
	private static final long STATUS_WAIT_MS = 3_500;

	/** How long the first side keeps answering after it has everything. */
	private static final long LINGER_MS = 8_000;

	private final Listener listener;
	private final Steps steps;
	private final boolean first;

	/**
	 * Filled by the listening thread and drained by the worker thread.
	 */
	private final BlockingQueue<SoundTransfer.Piece> heard = new LinkedBlockingQueue<>();
	/**
	 * Ids of messages we sent, and of ones already received; pieces of either
	 * are not taken as a new message. Both sets are guarded by {@code ownIds}.
	 */
	private final Set<Integer> ownIds = new HashSet<>();
	private final Set<Integer> receivedIds = new HashSet<>();

	private AudioManager audio;
	private Thread listening;
	private Thread working;
	private volatile boolean running;
	private volatile boolean audible;
	/**
	 * Null until the first check, so the first play always reports the volume state.
	 */
	private Boolean quiet;

	public SoundPairing(boolean first, Steps steps, Listener listener) {
		this.first = first;
		this.steps = steps;
		this.listener = listener;
	}

	public void setAudible(boolean audible) {
		this.audible = audible;
	}

	public synchronized void start(Context context) {
		if (running) {
			return;
		}
		// Set before the threads start, because both loop only while it is true.
		running = true;
		audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Record unprocessed audio where the device supports it.
		boolean rawAllowed = "true".equals(audio.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED));
		listening = new Thread(() -> listen(rawAllowed), "sound-pairing-rx");
		working = new Thread(this::work, "sound-pairing-steps");
		listening.start();
		working.start();
	}

	public synchronized void stop() {
		if (!running) {
			return;
		}
		// Clearing it and interrupting wakes both threads from polls and sleeps. Each join waits
		// at most 2 s, so a thread may still be finishing when this returns.
		running = false;
		listening.interrupt();
		working.interrupt();
		try {
			listening.join(2_000);
			working.join(2_000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void work() {
		// The worker has its own GgWave for encoding; the listening thread creates another.
		try (GgWave wave = GgWave.create(SoundFrames.PIECE, true)) {
			if (first) {
				// An unconfirmed INIT is not fatal: their answer may still arrive.
				if (!send(wave, QrCodec.decode(steps.createInit()))) {
					Log.d(TAG, "INIT not confirmed; listening for their answer anyway");
				}
				SoundTransfer.Incoming answer = receive(wave);
				if (answer == null) {
					finish(null);
					return;
				}
				steps.complete(QrCodec.encode(answer.payload()));
				if (running) {
					listener.onDone(true);
				}
				// Their side keeps resending its answer until it hears our status, so we stay to
				// answer the repeats.
				linger(wave, answer);
			} else {
				SoundTransfer.Incoming question = receive(wave);
				if (question == null) {
					finish(null);
					return;
				}
				boolean sent = send(wave, QrCodec.decode(steps.respond(QrCodec.encode(question.payload()))));
				if (running) {
					listener.onDone(sent);
				}
			}
		} catch (ExchangeException e) {
			finish(e);
		} catch (InterruptedException e) {
			// Stopping is what did it.
		} catch (RuntimeException e) {
			Log.w(TAG, "pairing by sound failed", e);
			finish(null);
		} finally {
			// This also ends the listening thread and any playback.
			running = false;
		}
	}

	private void finish(ExchangeException failure) {
		// Only the first failure while running reaches the listener. A null failure means a cause
		// outside the exchange.
		if (running) {
			listener.onFailed(failure);
		}
		running = false;
	}

	/**
	 * Sends one message until every piece is confirmed. Also true as soon as
	 * their message starts arriving.
	 */
	private boolean send(GgWave wave, byte[] data) throws InterruptedException {
		SoundTransfer.Outgoing outgoing = new SoundTransfer.Outgoing(data);
		synchronized (ownIds) {
			// Registered before playing, so our own pieces picked up by the microphone are not
			// taken as theirs.
			ownIds.add(outgoing.id);
		}

		long deadline = SystemClock.elapsedRealtime() + PHASE_MS;
		while (running && SystemClock.elapsedRealtime() < deadline) {
			List<byte[]> unconfirmed = outgoing.missing();
			// Progress while playing is counted from this value, capped at the total.
			int before = outgoing.confirmedCount();

			List<short[]> audio = new ArrayList<>();
			for (byte[] piece : unconfirmed) {
				// play() skips a null result.
				audio.add(wave.encode(piece, VOLUME, this.audible));
			}
			play(audio, sent -> listener.onProgress(Phase.SENDING,
					Math.min(outgoing.total(), before + sent), outgoing.total()));

			long until = SystemClock.elapsedRealtime() + STATUS_WAIT_MS;
			while (running && SystemClock.elapsedRealtime() < until) {
				SoundTransfer.Piece heard = this.heard.poll(100, TimeUnit.MILLISECONDS);
				if (heard == null) {
					continue;
				}
				// Their message starting means ours got through, so this counts as sent.
				if (!heard.status && !own(heard) && !received(heard)) {
					// A piece of their message: put it back for receive().
					this.heard.add(heard);
					return true;
				}
				// A confirmation ends the wait early, and only the pieces still missing are played
				// again.
				if (outgoing.confirm(heard)) {
					listener.onProgress(Phase.SENDING, outgoing.confirmedCount(), outgoing.total());
					if (outgoing.done()) {
						return true;
					}
					break;
				}
			}
		}
		return false;
	}

	/**
	 * Receives one message, playing our status when the sender falls silent,
	 * and twice once the message is complete.
	 */
	private SoundTransfer.Incoming receive(GgWave wave) throws InterruptedException {
		SoundTransfer.Incoming incoming = new SoundTransfer.Incoming();
		long deadline = SystemClock.elapsedRealtime() + PHASE_MS;
		// While waiting is set, no status is played before the first piece is heard.
		long lastHeard = 0;
		boolean waiting = true;
		listener.onProgress(Phase.WAITING, 0, 0);

		while (running && SystemClock.elapsedRealtime() < deadline) {
			SoundTransfer.Piece piece = heard.poll(100, TimeUnit.MILLISECONDS);
			long now = SystemClock.elapsedRealtime();

			if (piece != null && !piece.status && !own(piece) && !received(piece)) {
				if (incoming.add(piece)) {
					int[] count = incoming.progress();
					listener.onProgress(Phase.RECEIVING, count[0], count[1]);
				}
				waiting = false;
				lastHeard = now;
			}

			// Checked on every poll, even when nothing was heard.
			if (incoming.payload() != null) {
				synchronized (ownIds) {
					// Later repeats of this message are then ignored by send() and receive().
					receivedIds.add(incoming.id());
				}
				// The final status goes out twice.
				byte[] status = incoming.status();
				play(Arrays.asList(wave.encode(status, VOLUME, audible), wave.encode(status, VOLUME, audible)), null);
				return incoming;
			}
			// After GAP_MS without pieces, our status tells the sender which pieces to play again.
			if (!waiting && now - lastHeard > GAP_MS) {
				play(Collections.singletonList(wave.encode(incoming.status(), VOLUME, audible)), null);
				// Played again only after another piece is heard.
				waiting = true;
			}
		}
		return null;
	}

	/**
	 * After our side has everything, keeps answering with our status whenever
	 * the other side's pieces are still arriving and then fall silent.
	 */
	private void linger(GgWave wave, SoundTransfer.Incoming incoming) throws InterruptedException {
		long deadline = SystemClock.elapsedRealtime() + LINGER_MS;
		long lastHeard = 0;
		while (running && SystemClock.elapsedRealtime() < deadline) {
			SoundTransfer.Piece piece = heard.poll(100, TimeUnit.MILLISECONDS);
			long now = SystemClock.elapsedRealtime();
			// Unlike receive(), repeats of the received message count here: they show that their
			// side has not heard our status.
			if (piece != null && !piece.status && !own(piece)) {
				lastHeard = now;
			}
			if (lastHeard != 0 && now - lastHeard > GAP_MS) {
				play(Collections.singletonList(wave.encode(incoming.status(), VOLUME, audible)), null);
				// This plays one status per burst of pieces.
				lastHeard = 0;
			}
		}
	}

	private boolean own(SoundTransfer.Piece piece) {
		synchronized (ownIds) {
			return ownIds.contains(piece.id);
		}
	}

	private boolean received(SoundTransfer.Piece piece) {
		synchronized (ownIds) {
			return receivedIds.contains(piece.id);
		}
	}

	/** Tells the listener whenever the music volume crosses the quiet threshold. */
	private void checkVolume() {
		// For example, with a maximum of 15 the threshold is 6.0: volume 5 is quiet and 6 is not.
		boolean isQuiet = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
				< audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * QUIET_FRACTION;
		if (quiet == null || quiet != isQuiet) {
			quiet = isQuiet;
			listener.onQuiet(isQuiet);
		}
	}

	/** Told how many frames have finished playing. */
	private interface Played {
		void pieces(int done);
	}

	/**
	 * Plays every frame as one static track, each followed by a gap of silence,
	 * and returns once it has finished or pairing stopped.
	 */
	private void play(List<short[]> frames, Played callback) throws InterruptedException {
		checkVolume();
		int total = 0;
		for (short[] frame : frames) {
			if (frame != null) {
				total += frame.length + GAP_SAMPLES;
			}
		}
		// When every frame is null, nothing is played.
		if (total == 0) {
			return;
		}

		short[] whole = new short[total];
		// ends[i] is the sample position after frame i and its gap. A null frame repeats the
		// previous end.
		int[] ends = new int[frames.size()];
		int at = 0;
		for (int i = 0; i < frames.size(); i++) {
			short[] frame = frames.get(i);
			if (frame != null) {
				System.arraycopy(frame, 0, whole, at, frame.length);
				at += frame.length + GAP_SAMPLES;
			}
			ends[i] = at;
		}

		// Static mode needs the whole clip written before play(). 16-bit samples take two bytes
		// each.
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
				.setBufferSizeInBytes(total * 2)
				.build();

		AudioDeviceInfo speaker = builtInSpeaker();
		if (speaker != null) {
			track.setPreferredDevice(speaker);
		}

		try {
			track.write(whole, 0, total);
			track.play();

			long started = SystemClock.elapsedRealtime();
			int done = 0;
			int lastDone = -1;
			// For example, 96000 samples last 2000 ms, and 100 ms more is allowed before
			// returning.
			long lengthMs = (long) total * 1000 / 48000;
			while (running) {
				long elapsed = SystemClock.elapsedRealtime() - started;
				if (callback != null) {
					// Progress follows the clock rather than the track position. A frame counts
					// once its gap has passed.
					while (done < frames.size() && (long) ends[done] * 1000 / 48000 <= elapsed) {
						done++;
					}
					if (done != lastDone) {
						lastDone = done;
						callback.pieces(done);
					}
				}
				if (elapsed >= lengthMs + 100) {
					break;
				}
				Thread.sleep(100);
			}
		} finally {
			// Released on every path, including interruption.
			track.release();
		}
	}

	private void listen(boolean rawAllowed) {
		int size = GgWave.samplesPerFrame();
		// Leaves room for at least eight frames of 16-bit samples.
		int bufferBytes = Math.max(AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), size * 2 * 8);
		int source = rawAllowed ? MediaRecorder.AudioSource.UNPROCESSED : MediaRecorder.AudioSource.VOICE_RECOGNITION;

		AudioRecord record;
		try {
			record = new AudioRecord(source, 48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes);
		} catch (RuntimeException e) {
			Log.w(TAG, "no microphone", e);
			// finish() clears running, so the worker also stops.
			finish(null);
			return;
		}
		if (record.getState() != AudioRecord.STATE_INITIALIZED) {
			record.release();
			finish(null);
			return;
		}

		try (GgWave wave = GgWave.create(SoundFrames.PIECE, true)) {
			short[] frame = new short[size];
			record.startRecording();

			while (running) {
				// A read can return fewer samples than asked for, so this loops until the frame is
				// full.
				for (int read = 0; read < size && running; ) {
					int got = record.read(frame, read, size - read);
					// A negative count is an AudioRecord error code.
					if (got < 0) {
						throw new IllegalStateException("AudioRecord.read " + got);
					}
					read += got;
				}
				// A frame cut short by stopping is not decoded.
				if (!running) {
					break;
				}
				SoundTransfer.Piece piece = SoundTransfer.parse(wave.decode(frame, size));
				if (piece != null) {
					heard.add(piece);
				}
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "listening stopped", e);
			finish(null);
		} finally {
			// stop() throws if recording never started, and release() must still run.
			try {
				record.stop();
			} catch (IllegalStateException ignored) {
			}
			record.release();
		}
	}

	/** Null when there is none, leaving the routing to the system. */
	private AudioDeviceInfo builtInSpeaker() {
		for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
			if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
				return device;
			}
		}
		return null;
	}
}
