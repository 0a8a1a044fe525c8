package nl.norlavo.wisp.drawing;

/**
 * Square crop of a photo's pixels, in source pixels.
 */
public final class PhotoCrop {
    private PhotoCrop() {}

    /**
     * A square of {@code side} pixels, shrunk to fit the photo, with its top
     * left at the focus point and clamped inside the photo.
     */
    public static int[] square(int[] photo, int width, int height,
                               int focusX, int focusY, int side) {
        if (width < 1 || height < 1 || photo.length < width * height)
            throw new IllegalArgumentException("no photo");
        // The side is clamped to 1..min(width, height). For a 200×100 photo and side 128 it
        // becomes 100.
        int s = Math.max(1, Math.min(side, Math.min(width, height)));
        // Keeps the square inside the photo. With focusX 150, width 200 and s 100, x0 is 100.
        int x0 = Math.max(0, Math.min(focusX, width - s));
        int y0 = Math.max(0, Math.min(focusY, height - s));
        int[] out = new int[s * s];
        for (int y = 0; y < s; y++) {
            // Pixels are row-major, so each output row is one contiguous copy of s pixels.
            System.arraycopy(photo, (y0 + y) * width + x0, out, y * s, s);
        }
        return out;
    }

    /** The side of the square {@link #square} crops for the given size. */
    public static int side(int width, int height, int grid) {
        return Math.max(1, Math.min(grid, Math.min(width, height)));
    }
}
