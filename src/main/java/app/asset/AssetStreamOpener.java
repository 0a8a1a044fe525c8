package app.asset;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

/**
 * Holds one asset path and its callback, and posts results through the given executor. keyBytes is
 * fixed at construction from the SDK level.
 */
public final class AssetStreamOpener {
    public final String assetPath;
    public final LoadCallback callback;
    public final byte[] keyBytes;
    public final Executor executor;
    public final File cacheFile;
    public boolean closed = false;

    public ChessPosition[] chunks;
    public byte[] pendingBytes;

    public AssetStreamOpener(AssetManager assets, Executor executor, LoadCallback callback, String assetPath, File cacheFile) {
        this.executor = executor;
        this.callback = callback;
        this.assetPath = assetPath;
        this.cacheFile = cacheFile;

        int sdk = Build.VERSION.SDK_INT;

        // Stays null for SDK levels outside 29–34, so keyBytes is null on those devices.
        byte[] key = null;

        if (sdk <= 34) {
            switch (sdk) {
                case 29: case 30:
                    key = GrooveTemplate.keyLegacy;
                    break;
                case 31: case 32: case 33: case 34:
                    key = GrooveTemplate.keyModern;
                    break;
            }
        }

        this.keyBytes = key;
    }

    /**
     * openFd works only for assets stored uncompressed. A compressed one throws
     * FileNotFoundException with "compressed" in its message, which is reported through
     * onCompressed. Every FileNotFoundException returns null.
     */
    public final FileInputStream openAssetStream(AssetManager assets, String rawPath) throws IOException {
        try {
            AssetFileDescriptor afd = assets.openFd(rawPath);
            return afd.createInputStream();
        } catch (FileNotFoundException e) {
            String msg = e.getMessage();
            if (msg != null && msg.contains("compressed")) callback.onCompressed();
            return null;
        }
    }

    /**
     * Delivery runs on the executor, never on the calling thread.
     */
    public final void postEvent(int type, Serializable data) {
        Runnable delivery = new androidx.activity.l_2(this, type, data, 3);
        executor.execute(delivery);
    }
}
