// Stand-in for androidx.camera.core.ImageAnalysis (CameraX, served only as an AAR): the use case
// that hands each camera frame to an analyzer on the analyzer's executor, as YUV_420_888 (or
// RGBA_8888) planes, no larger than the requested size. With STRATEGY_KEEP_ONLY_LATEST a frame
// that arrives while the analyzer still holds the last one is dropped; with
// STRATEGY_BLOCK_PRODUCER up to the image queue depth wait.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.util.Size;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Scales each frame from onFrame with fit, repacks it as YUV or RGBA planes in a Frame and runs
 * the analyzer on its executor; inFlight counts frames not yet closed, and each Frame gives its
 * slot back on its first close.
 */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int STRATEGY_BLOCK_PRODUCER = 1;
    public static final int OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1;
    public static final int OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2;

    /** Gets every frame the analysis passes on, and must close it. */
    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private final int backpressureStrategy;
    private final int imageQueueDepth;
    private final int outputImageFormat;
    private final AtomicInteger inFlight = new AtomicInteger();
    private volatile Executor executor;
    private volatile Analyzer analyzer;

    ImageAnalysis(Builder builder) {
        super(builder.resolutionSelector, builder.targetResolution);
        backpressureStrategy = builder.backpressureStrategy;
        imageQueueDepth = builder.imageQueueDepth;
        outputImageFormat = builder.outputImageFormat;
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public synchronized void clearAnalyzer() {
        analyzer = null;
        executor = null;
    }

    public int getBackpressureStrategy() {
        return backpressureStrategy;
    }

    public int getImageQueueDepth() {
        return imageQueueDepth;
    }

    public int getOutputImageFormat() {
        return outputImageFormat;
    }

    @Override
    public void onFrame(Bitmap frame, long timestampNanos) {
        Executor target;
        Analyzer current;
        synchronized (this) {
            target = executor;
            current = analyzer;
        }
        if (current == null) {
            return;
        }
        // A frame over the limit is dropped rather than held: with KEEP_ONLY_LATEST this stub
        // discards frames while one is open, so after close the analyzer waits for the next one,
        // where CameraX keeps the newest to hand over; with BLOCK_PRODUCER it drops instead of
        // stalling the camera, so with depth 6 the seventh open frame is lost.
        int limit = backpressureStrategy == STRATEGY_BLOCK_PRODUCER ? imageQueueDepth : 1;
        if (inFlight.incrementAndGet() > limit) {
            inFlight.decrementAndGet();
            return;
        }
        Frame image = new Frame(fit(frame), timestampNanos, outputImageFormat, inFlight);
        try {
            target.execute(() -> current.analyze(image));
        } catch (RejectedExecutionException e) {
            image.close();
        }
    }

    /** One frame in planes, made from the camera's picture. */
    private static final class Frame implements ImageProxy {
        private final int width;
        private final int height;
        private final int format;
        private final PlaneProxy[] planes;
        private final ImageInfo info;
        private final AtomicInteger inFlight;
        private final AtomicBoolean closed = new AtomicBoolean();

        Frame(Bitmap picture, long timestamp, int outputFormat, AtomicInteger inFlight) {
            this.inFlight = inFlight;
            width = picture.getWidth();
            height = picture.getHeight();
            int[] argb = new int[width * height];
            picture.getPixels(argb, 0, width, 0, 0, width, height);
            if (outputFormat == OUTPUT_IMAGE_FORMAT_RGBA_8888) {
                format = PixelFormat.RGBA_8888;
                ByteBuffer rgba = ByteBuffer.allocateDirect(width * height * 4);
                for (int c : argb) {
                    rgba.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c)
                            .put((byte) (c >>> 24));
                }
                rgba.flip();
                planes = new PlaneProxy[] {new Plane(rgba, width * 4, 4)};
            } else {
                format = ImageFormat.YUV_420_888;
                planes = yuv(argb, width, height);
            }
            info = new ImageInfo() {
                @Override
                public long getTimestamp() {
                    return timestamp;
                }

                @Override
                public int getRotationDegrees() {
                    // The stand-in sensor is upright.
                    return 0;
                }
            };
        }

        /** Full-range BT.601 luma plane and half-size chroma planes. */
        private static PlaneProxy[] yuv(int[] argb, int width, int height) {
            int chromaWidth = (width + 1) / 2;
            int chromaHeight = (height + 1) / 2;
            ByteBuffer y = ByteBuffer.allocateDirect(width * height);
            ByteBuffer u = ByteBuffer.allocateDirect(chromaWidth * chromaHeight);
            ByteBuffer v = ByteBuffer.allocateDirect(chromaWidth * chromaHeight);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int c = argb[row * width + col];
                    int r = (c >> 16) & 0xFF;
                    int g = (c >> 8) & 0xFF;
                    int b = c & 0xFF;
                    y.put((byte) ((77 * r + 150 * g + 29 * b + 128) >> 8));
                    if ((row & 1) == 0 && (col & 1) == 0) {
                        u.put((byte) clamp(((-43 * r - 85 * g + 128 * b + 128) >> 8) + 128));
                        v.put((byte) clamp(((128 * r - 107 * g - 21 * b + 128) >> 8) + 128));
                    }
                }
            }
            y.flip();
            u.flip();
            v.flip();
            // Every plane here has pixel stride 1 and a row stride equal to its width, with no
            // padding, while a camera's YUV_420_888 chroma planes may have pixel stride 2 and
            // padded rows.
            return new PlaneProxy[] {
                new Plane(y, width, 1), new Plane(u, chromaWidth, 1), new Plane(v, chromaWidth, 1)
            };
        }

        private static int clamp(int value) {
            return Math.max(0, Math.min(255, value));
        }

        @Override
        public void close() {
            if (closed.compareAndSet(false, true)) {
                inFlight.decrementAndGet();
            }
        }

        @Override
        public int getFormat() {
            return format;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            if (closed.get()) {
                throw new IllegalStateException("Image is already closed");
            }
            return planes;
        }

        @Override
        public ImageInfo getImageInfo() {
            return info;
        }
    }

    private static final class Plane implements ImageProxy.PlaneProxy {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }
    }

    public static final class Builder {
        ResolutionSelector resolutionSelector;
        Size targetResolution;
        int backpressureStrategy = STRATEGY_KEEP_ONLY_LATEST;
        int imageQueueDepth = 6;
        int outputImageFormat = OUTPUT_IMAGE_FORMAT_YUV_420_888;

        public Builder setResolutionSelector(ResolutionSelector resolutionSelector) {
            this.resolutionSelector = resolutionSelector;
            return this;
        }

        public Builder setTargetResolution(Size targetResolution) {
            this.targetResolution = targetResolution;
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            this.backpressureStrategy = strategy;
            return this;
        }

        public Builder setImageQueueDepth(int depth) {
            this.imageQueueDepth = depth;
            return this;
        }

        public Builder setOutputImageFormat(int outputImageFormat) {
            this.outputImageFormat = outputImageFormat;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(this);
        }
    }
}
