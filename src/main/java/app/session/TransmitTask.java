/*
 * Stores a placeholder message for `key`, `tag` and `data` through the owner and returns its id,
 * negative when nothing was stored. All three `kind` branches make the identical call, so `kind`
 * does not change the result.
 */
package app.session;

public final class TransmitTask implements TimestampSource {
    public final int kind;
    public final SecureMessenger owner;
    public final String key;
    public final String tag;
    public final byte[] data;

    public TransmitTask(SecureMessenger secureMessenger, String str, String str2, byte[] bArr, int i10) {
        this.kind = i10;
        this.owner = secureMessenger;
        this.key = str;
        this.tag = str2;
        this.data = bArr;
    }

    @Override
    public final long timestamp() {
        switch (this.kind) {
            case 0:
                return this.owner.storePlaceholder(this.key, this.tag, null, this.data);
            case 1:
                return this.owner.storePlaceholder(this.key, this.tag, null, this.data);
            default:
                return this.owner.storePlaceholder(this.key, this.tag, null, this.data);
        }
    }
}
