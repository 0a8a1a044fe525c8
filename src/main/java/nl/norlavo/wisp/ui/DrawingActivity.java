/*
 * Hosts the drawing screen. It reads a required "address" extra, binds a DrawingCanvasView to the
 * DrawingHistory kept in DrawingViewModel, and wires colour swatches, pen width, the pen/eraser
 * tool, undo, clear, photo import, cropping and send through listener objects that call back into
 * its public methods. The view model also holds photo pixels, any pending crop and the slider
 * value, so a recreated activity rebuilds the same screen from it. The canvas reports each change
 * back through updateCost, which sets the cost label, send button, hint and the offer of a cheaper
 * simplified version. Photo work runs on the executor, and editCount numbers each simplify
 * request.
 */
package nl.norlavo.wisp.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.slider.Slider;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProvider;

import app.attachment.PreviewConfig;
import app.attachment.Sketch;
import app.messaging.NotificationHelper;
import m.HostTask;
import compat.IntentExtras;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import listeners.SwatchClickListener;
import nl.norlavo.wisp.R;
import androidx.activity.result.ActivityResultLauncher;

public class DrawingActivity extends BaseWispActivity {

    /**
     * Parallel to COLOUR_DESCRIPTIONS: entry p here is the colour index a swatch selects, and
     * entry p there is its spoken label. Both need at least four entries for the swatch loops.
     */
    public static final int[] COLOUR_INDICES = {0, 1, 2, 3};
    public static final int[] COLOUR_DESCRIPTIONS = {
            R.string.cd_colour_ink, R.string.cd_colour_teal,
            R.string.cd_colour_brass, R.string.cd_colour_red
    };

    /**
     * One view per swatch, filled in onCreate in COLOUR_INDICES order and restyled by
     * updateSwatches.
     */
    public final View[] swatchViews = new View[4];
    public DrawingViewModel viewModel;
    /**
     * Set as a field initializer, so the launcher is created while the activity is constructed,
     * before onCreate runs.
     */
    public final ActivityResultLauncher photoPicker =
        registerForResult(
            new DrawingResultHandler(this),
            new ActivityResultContracts.PickVisualMedia()
        );
    public String address;
    public DrawingHistory state;
    public DrawingCanvasView canvas;
    public TextView costText;
    public TextView hintText;
    public com.google.android.material.button.MaterialButton smallerButton;
    public com.google.android.material.button.MaterialButton sendButton;
    public android.widget.EditText captionEdit;
    /**
     * Last estimate passed to updateCost; null when there are no strokes or no encoded drawing.
     */
    public PreviewConfig currentEstimate;
    /**
     * While true, updateCost keeps the send button disabled even with a valid estimate.
     */
    public boolean sending;
    public View photoDetail;
    public PhotoCropView cropView;
    public View toolsPanel;
    public View cropBar;
    public android.widget.ImageButton toolButton;
    /**
     * Numbers photo edits: simplifyDrawing and clearPhotoMask each increment it. Being volatile
     * makes each write visible to reads on other threads.
     */
    public volatile int editCount;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The conversation address is required; without it the screen closes before any layout is
        // set.
        address = getIntent().getStringExtra("address");
        if (address == null) {
            finish();
            return;
        }
        setContentWithInsets(R.layout.activity_drawing);
        var host = new ViewModelProvider(this);
        viewModel = host.get(DrawingViewModel.class);
        // The history lives in the view model, so strokes survive recreation; the canvas is
        // pointed at this same object below.
        state = viewModel.drawingState;

        canvas = findViewById(R.id.canvas);
        costText = findViewById(R.id.cost);
        hintText = findViewById(R.id.hint);
        sendButton = findViewById(R.id.send);
        smallerButton = findViewById(R.id.smaller);
        smallerButton.setOnClickListener(new DrawingToolListener(this, 2));

        captionEdit = findViewById(R.id.caption);
        NotificationHelper.applyIncognitoKeyboard(captionEdit);
        captionEdit.setFilters(new InputFilter[] {new Utf8LengthInputFilter()});

        // Attach the shared history to the canvas and show its current drawing.
        HostTask callback = new HostTask(4, this);
        canvas.state = state;
        canvas.listener = callback;
        PreviewConfig current = state.current;
        // The background renders the encoded Sketch of the current drawing, or nothing when no
        // drawing is encoded.
        canvas.background.path = current == null ? null : (Sketch) current.ratio;
        canvas.background.invalidateSelf();
        canvas.invalidate();

        // Runs after the listener and the cost, hint and button views are bound, because
        // setCaption re-encodes and reaches updateCost through the listener.
        canvas.setCaption(captionEdit.getText().toString());
        captionEdit.addTextChangedListener(
                new TextChangeDispatcher(2, this)
        );

        LinearLayout swatches = findViewById(R.id.swatches);
        // Swatch side and end margin in pixels, from 34 and 10 density units; at density 2.0 that
        // is 68 and 20 px.
        int size = Math.round(34 * getResources().getDisplayMetrics().density);
        int margin = Math.round(10 * getResources().getDisplayMetrics().density);
        for (int p = 0; p < 4; p++) {
            int index = COLOUR_INDICES[p];
            View swatch = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMarginEnd(margin);
            swatch.setLayoutParams(lp);
            swatch.setContentDescription(getString(COLOUR_DESCRIPTIONS[p]));
            swatch.setOnClickListener(new SwatchClickListener(this, index, 1));
            swatchViews[p] = swatch;
            swatches.addView(swatch);
        }
        // Styles the new swatches from the restored colour index.
        updateSwatches();
        var width = (MaterialButtonToggleGroup) findViewById(R.id.width);
        // Restores the pen width choice from the history.
        width.check(state.thick ? R.id.thick : R.id.thin);
        width.addOnButtonCheckedListener(new ModeChangeListener(this, 0));
        toolButton = findViewById(R.id.tool);
        toolButton.setOnClickListener(new DrawingToolListener(this, 5));
        updateToolButton();
        findViewById(R.id.undo).setOnClickListener(new DrawingToolListener(this, 6));
        findViewById(R.id.clear).setOnClickListener(new DrawingToolListener(this, 7));
        findViewById(R.id.from_photo).setOnClickListener(new DrawingToolListener(this, 8));
        photoDetail = findViewById(R.id.photo_detail);
        var slider = (Slider) findViewById(R.id.photo_slider);
        slider.setValue(viewModel.sliderValue);
        slider.addOnChangeListener(new ProgressDispatcher(this, 0));
        // The photo detail controls show only while photo pixels are loaded.
        photoDetail.setVisibility(viewModel.photoPixels != null ? android.view.View.VISIBLE : android.view.View.GONE);

        cropView = findViewById(R.id.crop);
        toolsPanel = findViewById(R.id.tools);
        cropBar = findViewById(R.id.crop_bar);
        cropView.setListener(new DrawingResultHandler(this));
        findViewById(R.id.crop_cancel)
            .setOnClickListener(new DrawingToolListener(this, 0));
        findViewById(R.id.crop_use)
            .setOnClickListener(new DrawingToolListener(this, 1));
        // A crop in progress is kept in the view model, so a recreated activity reopens the
        // cropper.
        if (viewModel.cropPixels != null) {
            showCropper();
        }

        findViewById(R.id.close).setOnClickListener(new DrawingToolListener(this, 3));
        getOnBackPressedDispatcher().addCallback(
            this,
            new androidx.fragment.app.BackPressHandler(this, 1)
        );

        sendButton.setOnClickListener(new DrawingToolListener(this, 4));
        // Cost is shown only when there are strokes; a caption alone counts as empty here.
        updateCost(state.pending.isEmpty() ? null : state.current);

        Uri photo = (Uri) IntentExtras.getUriExtra(getIntent(), "photo");
        // Loads only on first creation; a recreated activity, which has saved state, skips the
        // load.
        if (photo != null && savedInstanceState == null) {
            executor.execute(new ImageLoadRunnable(this, photo, 0));
        }
    }

    /** Draws each colour swatch, outlining the selected one. */
    public final void updateSwatches() {
        float density = getResources().getDisplayMetrics().density;
        for (int p = 0; p < 4; p++) {
            var swatch = new android.graphics.drawable.GradientDrawable();
            swatch.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            swatch.setColor(PathProgressDrawable.colorFor(this, COLOUR_INDICES[p]));
            boolean selected = state.index == COLOUR_INDICES[p];
            swatch.setStroke(Math.round((selected ? 3 : 1) * density),
                getColor(selected ? R.color.seal : R.color.divider));
            swatchViews[p].setBackground(swatch);
            swatchViews[p].setSelected(selected);
        }
    }

    /**
     * Applies an estimate, or null for an empty drawing, to the cost text, send button, hint and
     * the cheaper-version button. The cheaper version comes from canvas.findSmallerEstimate, which
     * simplifies the current strokes.
     */
    public final void updateCost(PreviewConfig estimate) {
        currentEstimate = estimate;
        PreviewConfig smaller = estimate == null ? null : canvas.findSmallerEstimate();
        if (smaller == null) {
            smallerButton.setVisibility(android.view.View.GONE);
        } else {
            String cost = getResources().getQuantityString(
                    R.plurals.cost_hint_texts, smaller.sensorRotation, smaller.sensorRotation);
            smallerButton.setText(getString(R.string.drawing_smaller, cost));
            smallerButton.setContentDescription(getString(R.string.cd_drawing_smaller, cost));
            smallerButton.setVisibility(android.view.View.VISIBLE);
        }
        if (estimate == null) {
            costText.setText("");
            sendButton.setText(R.string.drawing_send_empty);
            sendButton.setEnabled(false);
            // With no strokes the hint is reset to the eraser hint or blank. With strokes but no
            // encoding, the hint the canvas set, such as the drawing-full notice, is kept.
            if (canvas.state.pending.isEmpty()) {
                hintText.setText(state.erasing ? getString(R.string.drawing_eraser_hint) : "");
            }
            return;
        }
        // A cost under 9 on an estimate whose landscape flag is false is shown muted. For example,
        // sensorRotation 4 gives the muted colour and 12 gives the seal colour.
        boolean smaller90 = estimate.sensorRotation < 9 && !estimate.landscape;
        String cost = getResources().getQuantityString(
                R.plurals.cost_hint_texts, estimate.sensorRotation, estimate.sensorRotation);
        costText.setText(cost);
        costText.setTextColor(getColor(smaller90 ? R.color.muted : R.color.seal));
        // For an active contact, the send label shows the fixed chat sound cost instead of the
        // drawing's cost.
        sendButton.setText(PhoneGameHelper.isActiveContact(address)
                ? getString(R.string.voice_send, getString(R.string.chat_sound_cost))
                : getString(R.string.voice_send, cost));
        sendButton.setEnabled(!sending);
        // A landscape-flagged estimate shows the simplifying notice, which takes priority over the
        // eraser hint.
        hintText.setText(estimate.landscape
                ? getString(R.string.drawing_simplifying)
                : (state.erasing ? getString(R.string.drawing_eraser_hint) : ""));
    }

    /**
     * Drops the loaded photo and hides its controls, and does nothing when no photo is loaded.
     * Bumping editCount makes any edit number handed out earlier by simplifyDrawing differ from
     * the current count.
     */
    public final void clearPhotoMask() {
        if (viewModel.photoPixels == null) return;
        viewModel.photoPixels = null;
        editCount++;
        photoDetail.setVisibility(android.view.View.GONE);
        hintText.setText(state.erasing ? getString(R.string.drawing_eraser_hint) : "");
    }

    /**
     * Back and close handling. It leaves the cropper first if it is open, closes at once when
     * there are no strokes, and otherwise asks before discarding.
     */
    public final void confirmExit() {
        if (viewModel.cropPixels != null) {
            showDrawing();
            return;
        }
        if (canvas.state.pending.isEmpty()) {
            finish();
            return;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.drawing_discard_title);
        builder.setNegativeButton(R.string.drawing_keep, null);
        builder.setPositiveButton(R.string.drawing_discard,
                new DrawingDialogClickListener(this, 0));
        builder.show();
    }

    /**
     * Leaves crop mode. It clears the pending crop so recreation will not reopen it, recycles the
     * crop bitmap, restores the drawing controls and recomputes the cost, because showCropper hid
     * the cost views.
     */
    public final void showDrawing() {
        viewModel.cropPixels = null;
        viewModel.cropRect = null;
        Bitmap bitmap = cropView.bitmap;
        if (bitmap != null) {
            // The bitmap is recycled while cropView still holds it, and cropView.bitmap is nulled
            // right after, so the cropper keeps no recycled bitmap.
            bitmap.recycle();
        }
        cropView.bitmap = null;
        cropView.invalidate();
        cropView.setVisibility(android.view.View.GONE);
        canvas.setVisibility(android.view.View.VISIBLE);
        toolsPanel.setVisibility(android.view.View.VISIBLE);
        cropBar.setVisibility(android.view.View.GONE);
        costText.setVisibility(android.view.View.VISIBLE);
        updateCost(state.pending.isEmpty() ? null : state.current);
    }

    public final void showCropper() {
        // Needs cropPixels with at least cropWidth × cropHeight entries; Bitmap.createBitmap
        // throws otherwise.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                viewModel.cropPixels, viewModel.cropWidth, viewModel.cropHeight,
                android.graphics.Bitmap.Config.ARGB_8888);
        int[] rect = viewModel.cropRect;
        // Load the photo into the cropper, with the saved crop or a centred square.
        cropView.bitmap = bitmap;
        cropView.width = bitmap.getWidth();
        cropView.height = bitmap.getHeight();
        // A saved crop is left, top, side, and the centre is the top-left plus half the side: {10,
        // 20, 100} gives size 100 centred at (60, 70). With no saved crop, a 400×300 photo gets a
        // 300 square centred at (200, 150).
        if (rect != null) {
            float side = rect[2];
            cropView.cropSize = side;
            float half = side / 2.0f;
            cropView.centerX = rect[0] + half;
            cropView.centerY = half + rect[1];
        } else {
            cropView.cropSize = Math.min(cropView.width, cropView.height);
            cropView.centerX = cropView.width / 2.0f;
            cropView.centerY = cropView.height / 2.0f;
        }
        // Both branches pass through clampCrop before the first draw.
        cropView.clampCrop();
        cropView.invalidate();
        cropView.setVisibility(android.view.View.VISIBLE);
        // INVISIBLE rather than GONE keeps the canvas's space in the layout while the cropper
        // shows.
        canvas.setVisibility(android.view.View.INVISIBLE);
        toolsPanel.setVisibility(android.view.View.GONE);
        cropBar.setVisibility(android.view.View.VISIBLE);
        smallerButton.setVisibility(android.view.View.GONE);
        costText.setVisibility(android.view.View.INVISIBLE);
    }

    /**
     * Starts a background simplify of the loaded photo with a snapshot of its pixels, size and
     * slider value, and does nothing without a photo. Each request takes a fresh edit number from
     * editCount.
     */
    public final void simplifyDrawing() {
        if (viewModel.photoPixels == null) return;
        int pixels[] = viewModel.photoPixels;
        int width = viewModel.photoWidth, height = viewModel.photoHeight;
        int edit = ++editCount;
        double slider = viewModel.sliderValue;
        executor.execute(new DrawingPreviewTask(
                this, edit, pixels, width, height, slider
        ));
    }

    /**
     * Syncs the tool button's icon, selected state, label and tint with state.erasing.
     */
    public final void updateToolButton() {
        toolButton.setImageResource(state.erasing
            ? R.drawable.ic_eraser : R.drawable.ic_pen);
        toolButton.setSelected(state.erasing);
        toolButton.setContentDescription(getString(
            state.erasing ? R.string.cd_tool_eraser : R.string.cd_tool_pencil));
        toolButton.setImageTintList(android.content.res.ColorStateList.valueOf(
            getColor(state.erasing ? R.color.on_seal_container : R.color.on_bg)));
        if (state.erasing) {
            hintText.setText(R.string.drawing_eraser_hint);
        } else if (viewModel.photoPixels == null) {
            hintText.setText("");
        }
    }

    /**
     * Screen state kept by the ViewModel across configuration changes; the activity reads and
     * writes these fields directly.
     */
    public static final class DrawingViewModel extends androidx.lifecycle.ViewModel {

        public final DrawingHistory drawingState = new DrawingHistory();
        /** Pixels of the loaded photo, or null when there is none. */
        public int[] photoPixels;
        public int photoWidth;
        public int photoHeight;
        /** Pixels of the photo awaiting a crop, or null. */
        public int[] cropPixels;
        public int cropWidth;
        public int cropHeight;
        /** Optional square crop in source-pixel coordinates: left, top, side. */
        public int[] cropRect;
        /**
         * Initial slider position, restored into the photo slider in onCreate.
         */
        public float sliderValue = 0.5f;
    }

}
