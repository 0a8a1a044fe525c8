package app.asset;

/**
 * Receives asset results. onCompressed fires only when an asset cannot be opened as a file
 * descriptor.
 */
public interface LoadCallback {
	void onCompressed();
	void onEvent(int type, Object data);
}
