/*
 * Lets the user type a recovery phrase as whitespace-separated words with suggestions, next to a
 * word counter, an error line and a restore button. onCreate marks the window secure before the
 * layout is inflated, wires the text watcher and the button, and sets the counter to zero. It then
 * runs RestorePhraseTask on executor.
 */
package nl.norlavo.wisp.ui;

import android.os.Bundle;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import nl.norlavo.wisp.R;

/**
 * Restores from a recovery phrase. Screenshots and recents previews are blocked via FLAG_SECURE.
 */
public class RestorePhraseActivity extends BaseWispActivity {

    public static final int NONE = 0;
    public static final int DEFAULT_FLAGS = 0;

    public MultiAutoCompleteTextView wordInput;
    public TextView countView;
    public TextView errorView;
    public MaterialButton submitButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow()
                .setFlags(
                        android.view.WindowManager.LayoutParams.FLAG_SECURE,
                        android.view.WindowManager.LayoutParams.FLAG_SECURE);
        setContentWithInsets(R.layout.activity_restore_phrase);
        wordInput = findViewById(R.id.input);
        countView = findViewById(R.id.counter);
        errorView = findViewById(R.id.error);
        submitButton = findViewById(R.id.restore);

        // The tokenizer completes each space-separated word on its own, and suggestions appear
        // only after two typed characters.
        wordInput.setTokenizer(new WhitespaceTokenizer());
        wordInput.setThreshold(2);
        wordInput.addTextChangedListener(
                new TextChangeDispatcher(6, this));
        // The counter starts at zero before any text is entered.
        countView.setText(getString(R.string.restore_count, 0));
        submitButton.setOnClickListener(
                new ActionClickListener(8, this));
        executor.execute(
                new RestorePhraseTask(this, 2));
    }
}
