/*
 * Parses a color state list XML resource into a ColorStateList, applying per-item alpha
 * multipliers and an optional target L* tone. inflate skips to the root start tag and hands the
 * parser to inflateSelector. inflateSelector walks the selector's direct item children and
 * resolves each item's color, recursing through inflate when the color points at another resource
 * that is not a color int. It then adjusts the color, builds the item's state spec, and stores
 * colors and state sets in parallel growable arrays. The tone step bisects over CAM16 chroma and
 * tone to find a color with the requested L* at the item's hue.
 */
package app.color;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.util.Xml;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Arrays;

import app.core.WispUtils;

import nl.norlavo.wisp.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class ColorStateListInflater {
    /**
     * Holds one reusable TypedValue per thread, so resolving color references does not allocate
     * one per item; each thread's value is created lazily on first use.
     */
    public static final ThreadLocal typedValueCache = new ThreadLocal();

    /**
     * Advances past leading events to the first START_TAG (2); if END_DOCUMENT (1) comes first
     * there is no root element and an exception is thrown. attrs is a view over the same parser,
     * so it reflects whichever element the parser is currently on.
     */
    public static ColorStateList inflate(Resources res, XmlResourceParser loader,
            Resources.Theme theme) throws IOException, XmlPullParserException {
        int type;
        AttributeSet attrs = Xml.asAttributeSet(loader);
        do {
            type = loader.next();
            if (type == 2) {
                break;
            }
        } while (type != 1);
        if (type == 2) {
            return inflateSelector(res, loader, attrs, theme);
        }
        throw new XmlPullParserException("No start tag found");
    }

    /**
     * Requires the parser to sit on a selector start tag. Items are read until the document ends
     * or an end tag shallower than item depth appears, which is the selector's own end tag. The
     * result pairs the i-th state set with the i-th color in document order.
     */
    public static ColorStateList inflateSelector(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {
        Resources resources = r;
        String name = parser.getName();
        if (!name.equals("selector")) {
            throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + name);
        }
        // Depth of the selector's direct children; deeper start tags are skipped, so elements
        // nested inside an item are never read as items.
        int _deepDest = parser.getDepth() + 1;
        // Parallel arrays start with room for 20 items; i counts the items stored so far.
        int[][] stateSetArray2 = new int[20][];
        int[] colorArray3 = new int[20];
        int i = 0;
        while (true) {
            int type3 = parser.next();
            if (type3 == 1) {
                break;
            }
            int innerDepth = parser.getDepth();
            if (innerDepth < _deepDest && type3 == 3) {
                break;
            }
            if (type3 == 2 && innerDepth <= _deepDest && parser.getName().equals("item")) {
                int[] styleable = e1.a_2.a;
                TypedArray sample;
                if (theme == null) {
                    sample = resources.obtainAttributes(attrs, styleable);
                } else {
                    sample = theme.obtainStyledAttributes(attrs, styleable, 0, 0);
                }
                // A resource id at index 0 means the color may be a further resource; -1 means a
                // literal color, which is read directly.
                int colorRes = sample.getResourceId(0, -1);
                int defColorValue;
                if (colorRes != -1) {
                    ThreadLocal threadLocal = typedValueCache;
                    TypedValue tv = (TypedValue) threadLocal.get();
                    if (tv == null) {
                        tv = new TypedValue();
                        threadLocal.set(tv);
                    }
                    resources.getValue(colorRes, tv, true);
                    int type4 = tv.type;
                    // A value whose type lies outside 28..31 is treated as a reference to another
                    // color XML: it is inflated recursively and its default color is used. Any
                    // failure falls back to the plain attribute color, and the nested parser is
                    // closed in finally on both paths.
                    if (type4 < 28 || type4 > 31) {
                        XmlResourceParser nestedParser = null;
                        try {
                            nestedParser = resources.getXml(colorRes);
                            defColorValue = inflate(resources, nestedParser, theme).getDefaultColor();
                        } catch (Exception e) {
                            defColorValue = sample.getColor(0, -65281);
                        } finally {
                            if (nestedParser != null) {
                                nestedParser.close();
                            }
                        }
                    } else {
                        defColorValue = sample.getColor(0, -65281);
                    }
                } else {
                    defColorValue = sample.getColor(0, -65281);
                }
                // The alpha multiplier defaults to 1, meaning no change, and is taken from index 1
                // when present, otherwise from index 3.
                float alphaMod = 1.0f;
                if (sample.hasValue(1)) {
                    alphaMod = sample.getFloat(1, 1.0f);
                } else if (sample.hasValue(3)) {
                    alphaMod = sample.getFloat(3, 1.0f);
                }
                // The target tone defaults to -1, which lies outside 0..100 and so disables the L*
                // step below; index 2 is consulted only on SDK 31 or later.
                float gammaTone;
                if (Build.VERSION.SDK_INT >= 31 && sample.hasValue(2)) {
                    gammaTone = sample.getFloat(2, -1.0f);
                } else {
                    gammaTone = sample.getFloat(4, -1.0f);
                }
                // Recycled before the state loop, which reads only attrs, so no typed-array
                // lookups happen after this.
                sample.recycle();
                int numAttrs = attrs.getAttributeCount();
                int[] stateSpec = new int[numAttrs];
                int numStateSpecs = 0;
                int j2 = 0;
                // Every attribute except the four excluded ids becomes a state entry. A false
                // boolean value is stored as the negated id, so an entry with id 5 set to false
                // gives -5. Unused slots are cut off by trimStateSet.
                while (j2 < numAttrs) {
                    int stateResId = attrs.getAttributeNameResource(j2);
                    if (stateResId != 16843173 && stateResId != 16843551 && stateResId != R.attr.alpha && stateResId != R.attr.lStar) {
                        int i2 = numStateSpecs + 1;
                        if (!attrs.getAttributeBooleanValue(j2, false)) {
                            stateResId = -stateResId;
                        }
                        stateSpec[numStateSpecs] = stateResId;
                        numStateSpecs = i2;
                    }
                    j2++;
                }
                int[] stateSpec2 = StateSet.trimStateSet(stateSpec, numStateSpecs);
                boolean hasLStar = gammaTone >= 0.0f && gammaTone <= 100.0f;
                // The color is rebuilt only when an alpha multiplier or a valid tone is set. Alpha
                // is scaled and rounded: alpha 255 with multiplier 0.5 gives (int)(127.5 + 0.5) =
                // 128, then it is clamped to 0..255.
                if (alphaMod != 1.0f || hasLStar) {
                    int alpha = WispUtils.clampInt((int) (Color.alpha(defColorValue) * alphaMod + 0.5f), 0, 255);
                    lStarBlock:
                    if (hasLStar) {
                        Cam16Color camColor = Cam16Color.fromArgb(defColorValue);
                        float hue = camColor.hue;
                        float chroma = camColor.chroma;
                        ViewingConditions viewingConditions = ViewingConditions.DEFAULT;
                        // Colors with chroma under 1, or a target tone that rounds to 0 or below
                        // or to 100 or above, skip the search and take argbFromLstar directly.
                        boolean achromatic = chroma < 1.0d || Math.round(gammaTone) <= 0.0d || Math.round(gammaTone) >= 100.0d;
                        if (!achromatic) {
                            // Hue is clamped into 0..360 before it is used for every candidate.
                            float hue2 = hue < 0.0f ? 0.0f : Math.min(360.0f, hue);
                            float low = 0.0f;
                            float mid = chroma;
                            boolean first = true;
                            Cam16Color answer = null;
                            // Bisect on chroma; for each chroma, bisect on tone until the requested L* is hit.
                            while (Math.abs(low - chroma) >= 0.4f) {
                                // Each outer pass tests chroma mid, and the range [low, chroma]
                                // halves until it is narrower than 0.4.
                                float smallestLDiff = 1000.0f;
                                float highestTone = 100.0f;
                                float lowestTone = 0.0f;
                                float smallestError = 1000.0f;
                                Cam16Color best = null;
                                // Bisects tone over 0..100 until the span is at most 0.01. Each
                                // candidate's L* comes from relative luminance Y, which is row 1
                                // of srgbToXyz applied to the linearized channels and divided by
                                // 100. Y goes through the CIE cube-root formula, with its linear
                                // branch for small Y. The tone moves up when L* is below target
                                // and down otherwise.
                                while (Math.abs(lowestTone - highestTone) > 0.01f) {
                                    float tone2 = ((highestTone - lowestTone) / 2.0f) + lowestTone;
                                    int argb = Cam16Color.fromJch(tone2, mid, hue2).toArgb(ViewingConditions.DEFAULT);
                                    float red = ColorConstants.linearized(Color.red(argb));
                                    float g = ColorConstants.linearized(Color.green(argb));
                                    float b = ColorConstants.linearized(Color.blue(argb));
                                    float[] row = ColorConstants.srgbToXyz[1];
                                    float x = (((red * row[0]) + (g * row[1])) + (b * row[2])) / 100.0f;
                                    float l = x > 0.008856452f ? (((float) Math.cbrt(x)) * 116.0f) - 16.0f : 903.2963f * x;
                                    float lDiff = Math.abs(gammaTone - l);
                                    // A candidate within 0.2 of the target L* is scored by how far
                                    // its CAM16 brightness, redness and yellowness drift from the
                                    // same lightness and chroma at the requested hue. Any
                                    // candidate scoring at most 1 replaces best, so the last such
                                    // candidate wins.
                                    if (lDiff < 0.2f) {
                                        Cam16Color cam16 = Cam16Color.fromArgb(argb);
                                        Cam16Color jch = Cam16Color.fromJch(cam16.lightness, cam16.chroma, hue2);
                                        float bDiff = cam16.brightness - jch.brightness;
                                        float rDiff = cam16.redness - jch.redness;
                                        float yDiff = cam16.yellowness - jch.yellowness;
                                        float eHlbP = (float) (1.41d * Math.pow(Math.sqrt((bDiff * bDiff) + (rDiff * rDiff) + (yDiff * yDiff)), 0.63d));
                                        if (eHlbP <= 1.0f) {
                                            smallestError = eHlbP;
                                            smallestLDiff = lDiff;
                                            best = cam16;
                                        }
                                    }
                                    // Exits early only when both trackers reach exactly zero.
                                    if (smallestLDiff == 0.0f && smallestError == 0.0f) {
                                        break;
                                    }
                                    if (l < gammaTone) {
                                        lowestTone = tone2;
                                    } else {
                                        highestTone = tone2;
                                    }
                                }
                                // The first pass uses the full chroma; a hit there is used at once
                                // and leaves the labeled block, skipping the fallback. Otherwise
                                // the search switches to halving chroma.
                                if (first) {
                                    if (best != null) {
                                        defColorValue = best.toArgb(viewingConditions);
                                        break lStarBlock;
                                    }
                                    mid = ((chroma - low) / 2.0f) + low;
                                    first = false;
                                } else {
                                    // A miss lowers the upper chroma bound to mid; a hit records
                                    // the answer and raises the lower bound, so answer ends as the
                                    // highest tested chroma that matched.
                                    if (best == null) {
                                        chroma = mid;
                                    } else {
                                        answer = best;
                                        low = mid;
                                    }
                                    mid = ((chroma - low) / 2.0f) + low;
                                }
                            }
                            // If no chroma matched, the color falls back to argbFromLstar for the
                            // target tone.
                            if (answer == null) {
                                defColorValue = ColorConstants.argbFromLstar(gammaTone);
                            } else {
                                defColorValue = answer.toArgb(viewingConditions);
                            }
                        } else {
                            defColorValue = ColorConstants.argbFromLstar(gammaTone);
                        }
                    }
                    // Replaces the top byte with the computed alpha and keeps the RGB bits.
                    defColorValue = (defColorValue & 16777215) | (alpha << 24);
                }
                // Both arrays start at 20 and grow together, so growth first happens at i = 20 and
                // takes the i*2 branch: the 21st item grows each array to 40 after copying the
                // first 20 entries.
                int count = i + 1;
                if (count > colorArray3.length) {
                    int n = i <= 4 ? 8 : i * 2;
                    int[] colorArray4 = new int[n];
                    System.arraycopy(colorArray3, 0, colorArray4, 0, i);
                    colorArray3 = colorArray4;
                }
                colorArray3[i] = defColorValue;
                if (count > stateSetArray2.length) {
                    int n2 = i <= 4 ? 8 : i * 2;
                    Class<?> componentType = stateSetArray2.getClass().getComponentType();
                    int[][] grownStateSets = (int[][]) Array.newInstance(componentType, n2);
                    System.arraycopy(stateSetArray2, 0, grownStateSets, 0, i);
                    stateSetArray2 = grownStateSets;
                }
                stateSetArray2[i] = stateSpec2;
                i = count;
            }
        }
        // Trims both arrays to the i items stored; a selector with no items yields a list with no
        // entries.
        int[][] stateSetArray3 = Arrays.copyOf(stateSetArray2, i);
        int[] trimmedColors = Arrays.copyOf(colorArray3, i);
        ColorStateList colorStateList = new ColorStateList(stateSetArray3, trimmedColors);
        return colorStateList;
    }
}
