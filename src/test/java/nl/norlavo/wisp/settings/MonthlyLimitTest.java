/*
 * Checks the over-limit banner in a chat thread. With the monthly limit set to 2 and three sends
 * recorded, opening the thread for a seeded number shows a warning built from the count and the
 * limit. Pressing the banner's primary button stores the current month under limit_hidden, and the
 * warning goes away.
 */
package nl.norlavo.wisp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Paths;

import app.core.WispUtils;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.host.SmsSeed;
import nl.norlavo.wisp.ui.ThreadActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Over the monthly SMS limit a chat warns, until the warning is put away for the month. */
@RunWith(RobolectricTestRunner.class)
public class MonthlyLimitTest {

    @After
    public void close() {
        Screens.close();
    }

    @Test
    public void overTheLimitTheChatWarnsUntilDismissedForTheMonth() throws Exception {
        Application app = Host.start();
        SmsRole.hold(app);
        SmsSeed.load(app, Paths.get("src/test/resources/sms-seed.tsv"));
        // A limit of 2 plus the three sends below puts the month one send over.
        WispUtils.getStatsPrefs(app).edit().putInt("monthly_limit", 2).commit();
        for (int i = 0; i < 3; i++) {
            // Each call adds one send to this month's count, so the loop leaves the count at 3.
            WispUtils.recordSimSentStats(app, false, false, -1);
        }
        ActivityController<ThreadActivity> controller = Screens.start(ThreadActivity.class,
                ThreadActivity.createIntent(app, "+31612345678"));
        ThreadActivity thread = controller.get();
        TextView banner = thread.findViewById(R.id.banner_text);
        // The expected text is the banner string formatted with the count 3 and the limit 2, in
        // that order.
        String warning = app.getString(R.string.banner_over_limit, 3, 2);
        Host.until(() -> thread.findViewById(R.id.banner).getVisibility() == View.VISIBLE
                && warning.equals(banner.getText().toString()));
        thread.findViewById(R.id.banner_primary).performClick();
        // The dismissal is stored as the current month's value, not as a plain flag.
        Host.until(() -> WispUtils.currentMonth().equals(WispUtils.getStatsPrefs(app).getString("limit_hidden", null)));
        // Either the banner is hidden or it shows other text; the test only requires that the
        // over-limit warning is gone.
        Host.until(() -> thread.findViewById(R.id.banner).getVisibility() != View.VISIBLE
                || !warning.equals(banner.getText().toString()));
        controller.pause().stop().destroy();
    }
}
