/*
 * Callback interface that hands a computed byte array back through onBytes.
 */
package nl.norlavo.wisp.ui;

public interface ByteCallback {
    void onBytes(byte[] result);
}
