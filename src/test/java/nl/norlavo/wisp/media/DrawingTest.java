/*
 * Robolectric tests that drive the drawing screen with synthetic touches and clicks, then check
 * the activity's pending strokes, its text-count estimate, the caption, and the dialogs it shows.
 * Each test starts the host app and opens DrawingActivity through open, which always puts BOB
 * under "address". After each test, close() shuts the screens so the next test starts fresh.
 * stroke and wave turn fractions of the canvas width into touch events, and the photo test reuses
 * MusicTest.drag for its detail slider. Native graphics mode is on, so the photo tests draw,
 * compress and decode real bitmap pixels.
 */
package nl.norlavo.wisp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.slider.Slider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import app.attachment.Sketch;
import app.attachment.Stroke2;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.main.Ui;
import nl.norlavo.wisp.ui.DrawingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The drawing screen, opened from a chat with a number. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {
    /**
     * The chat's number; the unencrypted-photo dialog shows it formatted as "+31 6 87654321".
     */
    static final String BOB = "+31687654321";

    /**
     * The app argument is not read; only the intent and the BOB address reach Screens.start, and
     * get() hands back the activity it started.
     */
    static DrawingActivity open(Application app, Intent intent) {
        return Screens.start(DrawingActivity.class, intent.putExtra("address", BOB)).get();
    }

    /**
     * Reads a view's shown text by id; the cast throws ClassCastException if the id is not a
     * TextView.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A finger draws through the points, given as fractions of the canvas. */
    static void stroke(View canvas, float... points) {
        // All events share one down time, and each event is 10 ms later per array index, so 20 ms
        // per point. Both coordinates are scaled by the width, so on a 1000-wide canvas the point
        // (0.5, 0.2) lands at x 500, y 200.
        long now = SystemClock.uptimeMillis();
        int w = canvas.getWidth();
        for (int i = 0; i < points.length; i += 2) {
            // The first pair is DOWN, the last pair is UP and any pair between is MOVE; a single
            // pair sends only DOWN, so the touch never ends.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10L, action, points[i] * w, points[i + 1] * w, 0));
        }
    }

    /** A wavy line across the canvas at a height, with many turns. */
    static float[] wave(float y, int turns) {
        // Holds turns * 2 points. For 30 turns that is 60 points, with x stepping evenly from 0.1
        // to 0.9 by 0.8 / 59.
        float[] points = new float[turns * 4];
        for (int i = 0; i < turns * 2; i++) {
            points[2 * i] = 0.1f + 0.8f * i / (turns * 2 - 1);
            // y swings 0.03 above and below the given height on alternate points, plus 0, 0.01 or
            // 0.02 from i % 3, so the zigzag does not repeat every two points.
            points[2 * i + 1] = y + (i % 2 == 0 ? -0.03f : 0.03f) + (i % 3) * 0.01f;
        }
        return points;
    }

    @After
    public void close() {
        Screens.close();
    }

    @Test
    public void drawsInTwoWidthsAndFourInksThenErasesUndoesAndClears() {
        Application app = Host.start();
        DrawingActivity d = open(app, new Intent(app, DrawingActivity.class));
        // With no strokes there is nothing to send.
        assertFalse(d.sendButton.isEnabled());
        // The assertions below tie the chosen swatch index to penType and the thick or thin width
        // to penDown: thick gives true, thin gives false.
        d.swatchViews[1].performClick();
        d.findViewById(R.id.thick).performClick();
        stroke(d.canvas, 0.2f, 0.5f, 0.5f, 0.5f, 0.8f, 0.5f);
        d.swatchViews[3].performClick();
        d.findViewById(R.id.thin).performClick();
        stroke(d.canvas, 0.5f, 0.2f, 0.5f, 0.3f);
        assertEquals(2, d.state.pending.size());
        Stroke2 first = d.state.pending.get(0);
        Stroke2 second = d.state.pending.get(1);
        assertEquals(1, first.penType);
        assertTrue(first.penDown);
        assertEquals(3, second.penType);
        assertFalse(second.penDown);
        // Two short strokes fit in a single text, which also enables send.
        assertEquals("1 text", text(d, R.id.cost));
        assertTrue(d.sendButton.isEnabled());

        // The tool button switches to erasing, and the vertical stroke at x 0.3 crosses the first
        // stroke at height 0.5, so only the ink-3 stroke is left.
        d.findViewById(R.id.tool).performClick();
        stroke(d.canvas, 0.3f, 0.45f, 0.3f, 0.5f, 0.3f, 0.55f);
        assertEquals(1, d.state.pending.size());
        assertEquals(3, d.state.pending.get(0).penType);
        // The first undo brings back the erased stroke; the second undo removes the last drawn
        // stroke, leaving the ink-1 one.
        d.findViewById(R.id.undo).performClick();
        assertEquals(2, d.state.pending.size());
        d.findViewById(R.id.undo).performClick();
        assertEquals(1, d.state.pending.size());
        assertEquals(1, d.state.pending.get(0).penType);

        // Clear asks first; only tapping the drawing_clear button in the dialog empties the
        // strokes and changes the send label to its empty text.
        d.findViewById(R.id.clear).performClick();
        Ui.tap(Ui.dialog(), d.getString(R.string.drawing_clear));
        assertTrue(d.state.pending.isEmpty());
        assertEquals(d.getString(R.string.drawing_send_empty), text(d, R.id.send));
    }

    @Test
    public void makingItSmallerCostsFewerTexts() {
        Application app = Host.start();
        DrawingActivity d = open(app, new Intent(app, DrawingActivity.class));
        // Twelve 30-turn waves spread from height 0.08 to 0.85 make a drawing too big for one
        // text.
        for (int i = 0; i < 12; i++) {
            stroke(d.canvas, wave(0.08f + i * 0.07f, 30));
        }
        // currentEstimate.sensorRotation is read as the number of texts, which the cost label
        // check below confirms by using it as the plural quantity.
        int before = d.currentEstimate.sensorRotation;
        assertTrue("costs " + before, before > 1);
        assertEquals(View.VISIBLE, d.smallerButton.getVisibility());
        d.smallerButton.performClick();
        int after = d.currentEstimate.sensorRotation;
        assertTrue(after + " < " + before, after < before);
        assertEquals(app.getResources().getQuantityString(R.plurals.cost_hint_texts, after, after), text(d, R.id.cost));
        // Undo reverts the shrink, so the estimate returns exactly to its earlier count.
        d.findViewById(R.id.undo).performClick();
        assertEquals(before, d.currentEstimate.sensorRotation);
    }

    @Test
    public void aPhotoIsCroppedAndTracedAtTheChosenDetail() throws Exception {
        Application app = Host.start();
        // A 300 by 200 white photo with a black circle and a red square in the middle, written to
        // the cache as a PNG for the picker result.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas paint = new Canvas(photo);
        paint.drawColor(Color.WHITE);
        Paint ink = new Paint();
        ink.setColor(Color.BLACK);
        paint.drawCircle(150, 100, 60, ink);
        ink.setColor(Color.RED);
        paint.drawRect(120, 80, 180, 120, ink);
        File file = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DrawingActivity d = open(app, new Intent(app, DrawingActivity.class));
        d.findViewById(R.id.from_photo).performClick();
        // Takes the picker intent the button started and answers it with the file's URI, as the OS
        // would.
        Intent picker = shadowOf(d).getNextStartedActivityForResult().intent;
        shadowOf(d).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Host.until(() -> d.findViewById(R.id.crop_bar).getVisibility() == View.VISIBLE);
        // The crop square starts at 200, the photo's shorter side.
        assertEquals(200, d.cropView.cropSize, 0.01);

        // Using the crop traces the photo into strokes; tracing finishes later, so the test waits
        // for them.
        d.findViewById(R.id.crop_use).performClick();
        Host.until(() -> !d.state.pending.isEmpty());
        assertEquals(View.VISIBLE, d.findViewById(R.id.photo_detail).getVisibility());
        int traced = d.state.pending.size();
        int points = 0;
        for (Stroke2 s : d.state.pending) {
            points += s.pointCount;
        }
        Slider detail = d.findViewById(R.id.photo_slider);
        // Drags to the end away from the slider's current value, so the detail level surely
        // changes.
        MusicTest.drag(detail, detail.getValue() > 0.5f ? 0.05f : 0.95f);
        int before = points;
        // A new detail level re-traces the photo; the test waits until the total point count
        // differs from the first trace and strokes are still present.
        Host.until(() -> {
            int now = 0;
            for (Stroke2 s : d.state.pending) {
                now += s.pointCount;
            }
            return now != before && !d.state.pending.isEmpty();
        });
        assertTrue(traced > 0);
    }

    @Test
    public void theCaptionIsKeptToTwoHundredBytes() {
        Application app = Host.start();
        DrawingActivity d = open(app, new Intent(app, DrawingActivity.class));
        stroke(d.canvas, 0.2f, 0.2f, 0.8f, 0.8f);
        // The caption goes straight into the current Sketch's title.
        d.captionEdit.setText("Our tree");
        assertEquals("Our tree", ((Sketch) d.state.current.ratio).title);
        // Each "é" is two bytes in UTF-8, so 150 of them make 300 bytes. The field keeps 200
        // bytes, which is 100 characters, and the title matches what was kept.
        d.captionEdit.setText("é".repeat(150));
        String kept = d.captionEdit.getText().toString();
        assertEquals(200, kept.getBytes(StandardCharsets.UTF_8).length);
        assertEquals(kept, ((Sketch) d.state.current.ratio).title);
    }

    @Test
    public void leavingAsksBeforeDiscardingStrokes() {
        Application app = Host.start();
        DrawingActivity d = open(app, new Intent(app, DrawingActivity.class));
        stroke(d.canvas, 0.2f, 0.2f, 0.8f, 0.8f);
        // With strokes drawn, closing shows a dialog instead of finishing. Keep stays on the
        // screen, and the back gesture asks again; Discard then finishes.
        d.findViewById(R.id.close).performClick();
        assertFalse(d.isFinishing());
        Ui.tap(Ui.dialog(), d.getString(R.string.drawing_keep));
        assertFalse(d.isFinishing());
        d.getOnBackPressedDispatcher().onBackPressed();
        Ui.tap(Ui.dialog(), d.getString(R.string.drawing_discard));
        assertTrue(d.isFinishing());
    }

    @Test
    public void aPhotoSharedIntoAnUnencryptedChatIsFlagged() throws Exception {
        // Shares a blank 10 by 10 PNG through the "photo" extra. This phone has no pairing with
        // BOB, so the screen raises a dialog naming the formatted number.
        Application app = Host.start();
        File file = new File(app.getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DrawingActivity d = open(app, new Intent(app, DrawingActivity.class).putExtra("photo", Uri.fromFile(file)));
        Host.until(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(Ui.find(Ui.dialog(), app.getString(R.string.share_photo_not_encrypted_body, "+31 6 87654321")));
    }
}
