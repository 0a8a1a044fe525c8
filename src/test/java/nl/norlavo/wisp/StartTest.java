package nl.norlavo.wisp;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.host.SmsSeed;
import nl.norlavo.wisp.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void close() {
        Screens.close();
    }

    @Test
    public void launcherActivityListsTheSeededConversations() throws Exception {
        Application app = Host.start();
        SmsRole.hold(app);
        SmsSeed.load(app, Paths.get("src/test/resources/sms-seed.tsv"));

        MainActivity main = Screens.start(MainActivity.class).get();
        RecyclerView list = main.findViewById(R.id.list);
        Host.until(() -> list.getAdapter().getItemCount() == 3);
        List<String> texts = new ArrayList<>();
        collect(list, texts);
        assertTrue(texts.toString(), texts.contains("Thank you so much!"));
        assertTrue(texts.toString(), texts.contains("Great, see you then!"));
        assertTrue(texts.toString(), texts.contains("+31 6 87654321"));
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView text) {
            texts.add(text.getText().toString());
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
