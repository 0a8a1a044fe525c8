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

    public MultiAutoCompleteTextView phraseInput;
    public TextView counter;
    public TextView errorText;
    public MaterialButton restoreButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the content is laid out, so typed words are never shown without the flag.
        getWindow()
                .setFlags(
                        android.view.WindowManager.LayoutParams.FLAG_SECURE,
                        android.view.WindowManager.LayoutParams.FLAG_SECURE);
        setContentWithInsets(R.layout.activity_restore_phrase);
        phraseInput = findViewById(R.id.input);
        counter = findViewById(R.id.counter);
        errorText = findViewById(R.id.error);
        restoreButton = findViewById(R.id.restore);

        // Each whitespace-separated word is completed on its own. Suggestions start after two
        // characters.
        phraseInput.setTokenizer(new WhitespaceTokenizer());
        phraseInput.setThreshold(2);
        phraseInput.addTextChangedListener(
                new TextChangeDispatcher(6, this));
        // The counter starts at zero before any input.
        counter.setText(getString(R.string.restore_count, 0));
        restoreButton.setOnClickListener(
                new ClickDispatcher(8, this));
        executor.execute(
                new RestorePhraseTask(this, 2));
    }
}
