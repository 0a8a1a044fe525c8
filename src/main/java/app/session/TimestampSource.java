/*
 * One method that yields a long; SessionSetupTask implements it by storing a placeholder message.
 */
package app.session;

public interface TimestampSource {
    long timestamp();
}
