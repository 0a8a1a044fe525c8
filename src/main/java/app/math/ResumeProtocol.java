package app.math;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.asset.ContentInfo;
import app.crypto.SessionKey;
import keys.EphemeralKeyPair;
import nl.norlavo.wisp.crypto.Dh;
import nl.norlavo.wisp.crypto.Hkdf;

/**
 * Continuing encryption after a restore, when the sessions are gone but both phones still hold the
 * link key of their last handshake. One side sends a resume: type 1, the time in seconds (8
 * bytes), a fresh X25519 public key and a 16-byte tag under the link key, 57 bytes. The other
 * answers: type 2, its own fresh public key and a 20-byte tag, 53 bytes. Both then derive a new
 * session from the key agreement, salted with the link key. Each goes out as one text: "#w" and
 * the Base64 of byte 44 followed by the message.
 */
public abstract class ResumeProtocol {
    public static final byte[] RESUME_LABEL = "wisp-resume-v1".getBytes(StandardCharsets.UTF_8);
    public static final byte[] ANSWER_LABEL = "wisp-resume-answer-v1".getBytes(StandardCharsets.UTF_8);
    public static final byte[] SESSION_LABEL = "wisp-resume-session-v1".getBytes(StandardCharsets.UTF_8);

    /** Our resume and the private key that completes it, to be kept until the answer comes. */
    public static ContentInfo createResumeTicket(byte[] linkKey, long nowSeconds, SecureRandom random) {
        EphemeralKeyPair keys = Dh.generate(random);
        byte[] message = ByteBuffer.allocate(57).put((byte) 1).putLong(nowSeconds).put(keys.publicKey).array();
        System.arraycopy(tag(linkKey, 16, RESUME_LABEL, Arrays.copyOf(message, 41)), 0, message, 41, 16);
        return new ContentInfo(message, keys.privateKey);
    }

    /** The text that carries a resume or an answer. */
    public static String wireText(byte[] message) {
        byte[] framed = new byte[message.length + 1];
        framed[0] = 44;
        System.arraycopy(message, 0, framed, 1, message.length);
        return "#w" + Base64.getEncoder().encodeToString(framed);
    }

    /** When the resume was made, in seconds. */
    public static long timestampOf(byte[] resume) {
        return ByteBuffer.wrap(resume, 1, 8).getLong();
    }

    /** The resume's public key, which also tells two crossing resumes apart. */
    public static byte[] nonceOf(byte[] resume) {
        return Arrays.copyOfRange(resume, 9, 41);
    }

    /** Whether the resume was made with this link key. */
    public static boolean verify(byte[] resume, byte[] linkKey) {
        if (resume == null || resume.length != 57 || resume[0] != 1 || linkKey == null) {
            return false;
        }
        return MessageDigest.isEqual(tag(linkKey, 16, RESUME_LABEL, Arrays.copyOf(resume, 41)), Arrays.copyOfRange(resume, 41, 57));
    }

    /** Answers a verified resume: the new session on this side and the text to send back. */
    public static SessionKey answer(byte[] linkKey, byte[] resume, SecureRandom random) throws GeneralSecurityException {
        if (!verify(resume, linkKey)) {
            throw new GeneralSecurityException("Not a resume made with our link key");
        }
        EphemeralKeyPair keys = Dh.generate(random);
        byte[] message = ByteBuffer.allocate(53).put((byte) 2).put(keys.publicKey).array();
        System.arraycopy(tag(linkKey, 20, ANSWER_LABEL, resume, Arrays.copyOf(message, 33)), 0, message, 33, 20);
        byte[] transcript = transcript(resume, message);
        byte[] secret = secret(keys.privateKey, nonceOf(resume), linkKey, transcript);
        try {
            RatchetSession session = RatchetSession.respond(secret, transcript, keys);
            session.nextHeaderKey = linkKey.clone();
            return new SessionKey(session, wireText(message));
        } finally {
            WispHandshake.wipe(secret, keys.privateKey);
        }
    }

    /** Takes their answer to our resume: the new session on this side. */
    public static SessionKey answer(byte[] linkKey, ContentInfo ours, byte[] answer) throws GeneralSecurityException {
        byte[] resume = ours.first;
        if (answer == null || answer.length != 53 || answer[0] != 2
                || !MessageDigest.isEqual(tag(linkKey, 20, ANSWER_LABEL, resume, Arrays.copyOf(answer, 33)),
                Arrays.copyOfRange(answer, 33, 53))) {
            throw new GeneralSecurityException("Not an answer to our resume");
        }
        byte[] theirs = Arrays.copyOfRange(answer, 1, 33);
        byte[] transcript = transcript(resume, answer);
        byte[] secret = secret(ours.second, theirs, linkKey, transcript);
        try {
            RatchetSession session = RatchetSession.initiate(secret, transcript, theirs, new SecureRandom());
            session.nextHeaderKey = linkKey.clone();
            return new SessionKey(session, null);
        } finally {
            WispHandshake.wipe(secret);
        }
    }

    public static byte[] transcript(byte[] resume, byte[] answer) {
        return WispHandshake.sha256(WispHandshake.concat(RESUME_LABEL, resume, answer));
    }

    public static byte[] secret(byte[] privateKey, byte[] peerPublicKey, byte[] linkKey, byte[] transcript)
            throws GeneralSecurityException {
        byte[] shared = Dh.agree(privateKey, peerPublicKey);
        try {
            return Hkdf.derive(shared, linkKey, WispHandshake.concat(SESSION_LABEL, transcript), 32);
        } finally {
            WispHandshake.wipe(shared);
        }
    }

    public static byte[] tag(byte[] linkKey, int length, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(linkKey, "HmacSHA256"));
            for (byte[] part : parts) {
                mac.update(part);
            }
            return Arrays.copyOf(mac.doFinal(), length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
