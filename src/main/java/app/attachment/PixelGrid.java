package app.attachment;

/**
 * A small work image of a photo for tracing: red, green and blue channels in 0..255, the photo
 * flattened onto white so a transparent pixel reads as paper.
 */
public final class PixelGrid {
    /** Longest side of the grid a photo is scaled down to. */
    public static final int MAX_SIDE = 256;

    public final int width;
    public final int height;
    public final float[] red;
    public final float[] green;
    public final float[] blue;

    public PixelGrid(int width, int height) {
        this.width = width;
        this.height = height;
        int n = width * height;
        this.red = new float[n];
        this.green = new float[n];
        this.blue = new float[n];
    }

    /**
     * Box-scales the region [x0, x1) x [y0, y1) of a row-major ARGB photo of the given width down
     * so its longest side is at most MAX_SIDE. The region is never scaled up, and each side keeps
     * at least one pixel.
     */
    public static PixelGrid downsample(int[] argb, int width, int x0, int y0, int x1, int y1) {
        int w = x1 - x0, h = y1 - y0;
        double s = Math.min(1, (double) MAX_SIDE / Math.max(w, h));
        int gw = Math.max(1, (int) Math.round(w * s));
        int gh = Math.max(1, (int) Math.round(h * s));
        PixelGrid grid = new PixelGrid(gw, gh);
        for (int y = 0; y < gh; y++) {
            // Each grid row averages source rows [from, to), at least one.
            int from = y0 + y * h / gh;
            int to = Math.max(from + 1, y0 + (y + 1) * h / gh);
            for (int x = 0; x < gw; x++) {
                int left = x0 + x * w / gw;
                int right = Math.max(left + 1, x0 + (x + 1) * w / gw);
                double r = 0, g = 0, b = 0;
                int hits = 0;
                for (int yy = from; yy < to; yy++) {
                    for (int xx = left; xx < right; xx++) {
                        int p = argb[yy * width + xx];
                        double alpha = (p >>> 24) / 255.0;
                        r += ((p >> 16) & 0xff) * alpha + 255 * (1 - alpha);
                        g += ((p >> 8) & 0xff) * alpha + 255 * (1 - alpha);
                        b += (p & 0xff) * alpha + 255 * (1 - alpha);
                        hits++;
                    }
                }
                int i = y * gw + x;
                grid.red[i] = (float) (r / hits);
                grid.green[i] = (float) (g / hits);
                grid.blue[i] = (float) (b / hits);
            }
        }
        return grid;
    }
}
