package nl.norlavo.wisp.ui;

import android.os.Bundle;
import android.view.WindowManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import nl.norlavo.wisp.R;

/**
 * Asks for three randomly chosen words of the recovery phrase to be entered again.
 */
public class VerifyPhraseActivity extends BaseWispActivity {
    public static final int NONE = 0;


    public ArrayList<String> wordList; // The phrase words, held only while this screen lives.
    public final int[] wordIndexes = new int[3]; // The three phrase positions to verify.
    public final TextInputLayout[] wordLayouts = new TextInputLayout[3];
    public final MaterialAutoCompleteTextView[] wordInputs = new MaterialAutoCompleteTextView[3];

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE is set before the layout goes in, so the phrase words never show in
        // screenshots, screen recordings or the recent-apps thumbnail.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE);
        setContentWithInsets(R.layout.activity_verify_phrase);

        // a random trio of distinct positions out of the 24 words, in ascending order.
        Set<Integer> chosen = new TreeSet<>();
        // The TreeSet drops repeated draws and iterates in ascending order. The loop ends only
        // after three distinct positions in 0..23, and the slots fill in phrase order.
        Random random = new SecureRandom();
        while (chosen.size() < 3) chosen.add(random.nextInt(24));
        int slot = 0;
        for (int index : chosen) wordIndexes[slot++] = index;

        int[] layoutIds = new int[] {R.id.word_layout_1, R.id.word_layout_2, R.id.word_layout_3};
        int[] inputIds = new int[] {R.id.word_input_1, R.id.word_input_2, R.id.word_input_3};
        for (int i = 0; i < 3; i++) {
            wordLayouts[i] = findViewById(layoutIds[i]);
            wordInputs[i] = findViewById(inputIds[i]);
            // Positions are 0-based but the hint is 1-based, so index 0 is shown as word 1.
            wordLayouts[i].setHint(getString(R.string.verify_word_hint, wordIndexes[i] + 1));
        }

        MaterialButton confirm = findViewById(R.id.confirm);
        // Confirm starts disabled. The same button is passed to the UiActionRunnable queued below.
        confirm.setEnabled(false);
        confirm.setOnClickListener(new VerifyClickListener(this, 0));
        findViewById(R.id.show_again).setOnClickListener(new VerifyClickListener(this, 1));

        executor.execute(new UiActionRunnable(this, 10, confirm));
    }

    @Override
    public final void onDestroy() {
        wordList = null; // drop the reference so the words can be collected
        super.onDestroy();
    }
}
