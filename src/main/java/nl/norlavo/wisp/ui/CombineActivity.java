package nl.norlavo.wisp.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.emoji2.text.l_2;

import com.google.android.material.button.MaterialButton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.norlavo.wisp.R;

/**
 * Offers to combine the numbers belonging to the address passed in the {@code address} extra.
 */
public class CombineActivity extends BaseWispActivity {
    // The constant that helpers read to make sure the class is loaded.
    public static final int UNUSED_FLAG = 0;

    public String address;

    /**
     * A single thread runs queued work in order and keeps it off the main thread.
     */
    public final ExecutorService executor2 = Executors.newSingleThreadExecutor();

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithInsets(R.layout.activity_combine);

        address = getIntent().getStringExtra("address");

        final TextView statusTV = findViewById(R.id.combine_title);
        statusTV.setText(R.string.settings_combine_numbers);

        // Without an address only the title is shown and nothing is loaded.
        if (address == null) {
            return;
        }

        final MaterialButton nextBTN = findViewById(R.id.combine_next);
        final View notNowLink = findViewById(R.id.combine_not_now);
        notNowLink.setVisibility(View.VISIBLE);
        notNowLink.setOnClickListener(new CombineClickListener(this, 0));

        // The rest of the screen is filled in on the background executor.
        executor2.execute(new l_2(this, statusTV, nextBTN, 21));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdown refuses new work but does not interrupt a task already running.
        executor2.shutdown();
    }
}
