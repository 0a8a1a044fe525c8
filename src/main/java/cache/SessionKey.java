package cache;

/**
 * The parts of a multi-part QR code scanned so far on the exchange screen: the checksum of the code
 * they belong to and one slot per part (app.scan.ChatSession), empty until that part is scanned.
 */
public final class SessionKey {
    public final int kind;
    public Object checksum;
    public Object parts;

    public SessionKey(int kind) {
        this.kind = kind;
    }
}
