/*
 * Builds chat preview strokes from drawing pixels. It downsamples and traces the canvas, then
 * finds where contour points cluster; if that padded area is under 70% of the grid on its larger
 * relative side, it crops there and traces again. Contours are fitted into a 127-unit square, and
 * each gets a colour from the pixels on its two sides. A binary search then keeps the longest
 * stroke prefix whose estimated size fits a budget set by simplify. The kept strokes are encoded,
 * turned back into float strokes and posted to the activity with their generation.
 */
package nl.norlavo.wisp.ui;

import app.attachment.Attachment;
import app.attachment.ImageTracer;
import app.attachment.IndexGroup;
import app.attachment.PixelGrid;
import app.attachment.PreviewConfig;
import app.attachment.Sketch;
import app.attachment.Stroke;
import app.attachment.Stroke2;

import java.util.ArrayList;
import java.util.List;

/** Traces the (downscaled) canvas into vector strokes for the chat preview.
 *  Runs off the UI thread; the result is only applied if the edit generation is still current. */
public final class DrawingPreviewTask implements Runnable {
    public final int generation;
    public final int[] pixels;
    public final int width;
    public final int height;
    public final double simplify;
    public final DrawingActivity activity;
    public DrawingPreviewTask(DrawingActivity activity, int generation, int[] pixels, int width, int height, double simplify) {
        this.activity = activity;
        this.generation = generation;
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.simplify = simplify;
    }

    public final void run() {
        // If editCount has moved on since this task was created, no work is done and nothing is
        // posted.
        if (this.generation == this.activity.editCount) {
            // simplify is clamped to 0..1; for example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
            double min = Math.max(0.0d, Math.min(1.0d, this.simplify));
            // The first pass covers the whole canvas, from (0,0) to (width,height).
            PixelGrid grid = PixelGrid.downsample(this.pixels, this.width, 0, 0, this.width, this.height);
            int grid_height = grid.height;
            int grid_width = grid.width;
            List findContours = ImageTracer.findContours(grid, min);
            // A second full-detail trace is needed only when min is below 1. It feeds the density
            // map, not the output strokes.
            List fullDetail = min == 1.0d ? findContours : ImageTracer.findContours(grid, 1.0d);
            // Ceiling division gives the number of 16-pixel cells on each axis; for example, a
            // 100-pixel-wide grid needs (100+15)/16 = 7 cells, with the last one partly filled.
            int cellWidth = ((grid_width + 16) - 1) / 16;
            int cellHeight = ((grid_height + 16) - 1) / 16;
            int[] edgeDensity = new int[(cellWidth * cellHeight)];
            
            int cellSize = 16;
            int globalMaxDensity = 0;

            // Count contour points falling into each 16x16 cell
            for (IndexGroup fullStroke : (List<IndexGroup>) fullDetail) {
                for (int pixelIdx = 0; pixelIdx < fullStroke.indices.length; pixelIdx++) {
                    // groupIndex serves as the row width that splits a flat index into x and y.
                    // For example, index 530 with groupIndex 100 gives x 30 and y 5, which falls
                    // in cell (1, 0).
                    int x = (fullStroke.indices[pixelIdx] % fullStroke.groupIndex) / cellSize;
                    int y = (fullStroke.indices[pixelIdx] / fullStroke.groupIndex) / cellSize;
                    int cellIdx = (y * cellWidth) + x;
                    globalMaxDensity = Math.max(globalMaxDensity, ++edgeDensity[cellIdx]);
                }
            }

            int[] boundingBox = null;
            // With no contour points at all, no crop is tried and the whole grid is kept.
            if (globalMaxDensity != 0) {
                int minX = grid_width, minY = grid_height, maxX = 0, maxY = 0;
                for (int cy = 0; cy < cellHeight; cy++) {
                    for (int cx = 0; cx < cellWidth; cx++) {
                        // Cells holding at least 40% of the busiest cell's count set the box; for
                        // example, with a maximum of 50 points a cell needs 20. Box edges are
                        // clamped to the grid so a partial last cell does not overshoot.
                        if (edgeDensity[(cy * cellWidth) + cx] >= ((double) globalMaxDensity) * 0.4d) {
                            minX = Math.min(minX, cx * cellSize);
                            minY = Math.min(minY, cy * cellSize);
                            maxX = Math.max(maxX, Math.min(grid_width, (cx + 1) * cellSize));
                            maxY = Math.max(maxY, Math.min(grid_height, (cy + 1) * cellSize));
                        }
                    }
                }
                // Padding is 10% of the box size on each side, with a minimum of 4 pixels; for
                // example, a box 60 wide gets 6 and one 30 wide gets 4.
                int paddingX = Math.max(4, (maxX - minX) / 10);
                int paddingY = Math.max(4, (maxY - minY) / 10);
                int left = Math.max(0, minX - paddingX);
                int top = Math.max(0, minY - paddingY);
                int right = Math.min(grid_width, maxX + paddingX + 1);
                int bottom = Math.min(grid_height, maxY + paddingY + 1);
                // The crop is used only when the padded box is under 70% of the grid on its larger
                // relative side. For example, 50 of 100 wide and 80 of 100 tall gives 0.8, so
                // there is no crop.
                if (Math.max(((double) (right - left)) / ((double) grid_width), ((double) (bottom - top)) / ((double) grid_height)) < 0.7d) {
                    boundingBox = new int[]{left, top, right, bottom};
                }
            }

            if (boundingBox != null) {
                // Grid coordinates are mapped back to source pixels so the crop is resampled from
                // the full-resolution array. Start edges round down and end edges round up,
                // clamped to the canvas, so the crop never cuts into the box.
                double scaleXToFull = ((double) this.width) / ((double) grid_width);
                double scaleYToFull = ((double) this.height) / ((double) grid_height);
                int startX = (int) (((double) boundingBox[0]) * scaleXToFull);
                int startY = (int) (((double) boundingBox[1]) * scaleYToFull);
                int endX = Math.min(this.width, (int) Math.ceil(((double) boundingBox[2]) * scaleXToFull));
                int endY = Math.min(this.height, (int) Math.ceil(((double) boundingBox[3]) * scaleYToFull));
                grid = PixelGrid.downsample(this.pixels, this.width, startX, startY, endX, endY);
                findContours = ImageTracer.findContours(grid, min);
            }

            int scaledHeight = grid.height;
            int scaledWidth = grid.width;
            // The longer side is fitted to 127 and the shorter one is centred. For example, a
            // 254x127 grid gives scale 0.5, offsetX 0 and offsetY 31.75.
            double scale = 127.0d / ((double) Math.max(scaledWidth, scaledHeight));
            double offsetX = (127.0d - (((double) scaledWidth) * scale)) / 2.0d;
            double offsetY = (127.0d - (((double) scaledHeight) * scale)) / 2.0d;
            List strokes = new ArrayList();
            
            // Scale each contour into the 127x127 preview and pick its colour
            for (int i = 0; i < findContours.size(); i++) {
                IndexGroup pathGroup = (IndexGroup) findContours.get(i);
                float[] xPoints = new float[pathGroup.indices.length];
                float[] yPoints = new float[pathGroup.indices.length];
                for (int j = 0; j < pathGroup.indices.length; j++) {
                    int currX = pathGroup.indices[j] % pathGroup.groupIndex;
                    int currY = pathGroup.indices[j] / pathGroup.groupIndex;
                    xPoints[j] = (float) ((((double) currX) * scale) + offsetX);
                    yPoints[j] = (float) ((((double) currY) * scale) + offsetY);
                }
                double[] innerAccum = new double[3];
                double[] outerAccum = new double[3];
                int sampleCount = 0;

                // Average the colours on both sides of every second contour point
                for (int j = 0; j < pathGroup.indices.length; j += 2) {
                    int currX = pathGroup.indices[j] % pathGroup.groupIndex;
                    int currY = pathGroup.indices[j] / pathGroup.groupIndex;
                    // The direction comes from the points two steps before and after, clamped at
                    // the path ends. A point whose two neighbours coincide has hyp 0 and is
                    // skipped, so it adds no sample.
                    int prevIdx = Math.max(0, j - 2);
                    int nextIdx = Math.min(pathGroup.indices.length - 1, j + 2);
                    double deltaX = (double) ((pathGroup.indices[nextIdx] % pathGroup.groupIndex) - (pathGroup.indices[prevIdx] % pathGroup.groupIndex));
                    double deltaY = (double) ((pathGroup.indices[nextIdx] / pathGroup.groupIndex) - (pathGroup.indices[prevIdx] / pathGroup.groupIndex));
                    double hyp = Math.hypot(deltaX, deltaY);
                    if (hyp != 0.0d) {
                        // Turning (dx, dy) by a quarter gives the normal, rounded to a 2-pixel
                        // step. For example, dx 4 and dy 0 give (0, 2), so the inner sample lies 2
                        // rows below and the outer one 2 rows above.
                        int normX = (int) Math.round((-deltaY / hyp) * 2.0d);
                        int normY = (int) Math.round((deltaX / hyp) * 2.0d);
                        ImageTracer.accumulatePixel(grid, currX + normX, currY + normY, innerAccum);
                        ImageTracer.accumulatePixel(grid, currX - normX, currY - normY, outerAccum);
                        sampleCount++;
                    }
                }

                // A contour with no usable samples keeps colour 0.
                int finalColor = 0;
                if (sampleCount != 0) {
                    double inAvgR = innerAccum[0] / ((double) sampleCount);
                    double inAvgG = innerAccum[1] / ((double) sampleCount);
                    double inAvgB = innerAccum[2] / ((double) sampleCount);
                    double outAvgR = outerAccum[0] / ((double) sampleCount);
                    double outAvgG = outerAccum[1] / ((double) sampleCount);
                    double outAvgB = outerAccum[2] / ((double) sampleCount);
                    int innerBucket = ImageTracer.colorBucket(inAvgR, inAvgG, inAvgB);
                    int outerBucket = ImageTracer.colorBucket(outAvgR, outAvgG, outAvgB);
                    // An inner bucket of 0 means the outer colour is taken. Otherwise the inner
                    // colour wins unless the outer bucket is nonzero and the outer side is more
                    // saturated; a tie goes to the inner side.
                    if (innerBucket == 0 || (outerBucket != 0 && !(ImageTracer.saturation(innerAccum, sampleCount) >= ImageTracer.saturation(outerAccum, sampleCount)))) {
                        finalColor = outerBucket;
                    } else {
                        finalColor = innerBucket;
                    }
                }
                strokes.add(new Stroke2(finalColor, false, xPoints, yPoints, pathGroup.indices.length));
            }

            // Binary search for the longest prefix of strokes whose encoded size stays within the budget
            int maxCount = strokes.size();
            // The budget grows with simplify: min 0 gives 2, min 0.5 gives 6 and min 1 gives 10.
            int targetPointBudget = 2 + ((int) Math.round(8.0d * min));
            int count = 0;
            while (count < maxCount) {
                // Rounding the middle upward keeps the search moving. With count 2 and maxCount 3,
                // middle is 3, so a fit sets count to 3 and a miss sets maxCount to 2, and either
                // way the loop ends. The search relies on the encoded size growing with prefix
                // length.
                int middle = (count + maxCount + 1) / 2;
                if (Attachment.estimateSize(ImageTracer.simplify(strokes.subList(0, middle), "", 1.0d).encode().length) <= targetPointBudget) {
                    count = middle;
                } else {
                    maxCount = middle - 1;
                }
            }
            List countStrokes = strokes.subList(0, count);
            PreviewConfig preview = ImageTracer.encodeWithin(0, "", new ArrayList(countStrokes));
            // When encoding gives no result an empty sketch is used, so an empty stroke list is
            // still posted.
            Sketch sketch = preview != null ? (Sketch) preview.ratio : new Sketch(new ArrayList(), "");
            final List postStrokes = new ArrayList();
            // Encoded entries carry double coordinates and a closed flag, and these are copied
            // into float Stroke2 objects.
            for (Stroke entry : (List<Stroke>) sketch.entries) {
                float[] xPoints = new float[entry.xs.length];
                float[] yPoints = new float[entry.xs.length];
                for (int i = 0; i < entry.xs.length; i++) {
                    xPoints[i] = (float) entry.xs[i];
                    yPoints[i] = (float) entry.ys[i];
                }
                postStrokes.add(new Stroke2(entry.colour, entry.closed, xPoints, yPoints, entry.xs.length));
            }
            // The whole result is built first and handed to the main thread in one post, along
            // with the generation it was traced for.
            this.activity.postToMain(new androidx.activity.l_2(this.activity, this.generation, postStrokes, 7));
        }
    }
}
