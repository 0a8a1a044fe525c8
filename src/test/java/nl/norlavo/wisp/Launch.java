package nl.norlavo.wisp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import nl.norlavo.wisp.host.OsStores;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.host.SmsSeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part and no more. Robolectric creates the application from the
 * manifest; this registers the host's stand-ins (the SMS and contacts stores, the keystore); when
 * asked to seed the SMS store (-Dwisp.seed=file), it fills it and makes the app the default SMS
 * app, as on a phone that holds those texts; it starts the manifest's launcher activity (or -Dwisp.activity=.ui.SomeActivity
 * with -Dwisp.data=uri and -Dwisp.extras=key=value,...), saves a PNG of its window as
 * target/launch.png and prints the texts on screen.
 * Run: mvn -q test -Dtest=Launch [-Dwisp.seed=src/test/resources/sms-seed.tsv]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OsStores.register();
        String seed = System.getProperty("wisp.seed", "");
        if (!seed.isEmpty()) {
            SmsRole.hold(RuntimeEnvironment.getApplication());
            System.out.println("seeded " + SmsSeed.load(context, Paths.get(seed)) + " texts");
        }
        Activity activity = Robolectric.buildActivity(launchClass(context), intent(context))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        Path png = Paths.get("target", "launch.png");
        Files.createDirectories(png.getParent());
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png.toFile())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " (" + png + "):");
        printTexts(window);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launchClass(Context context) throws Exception {
        String name = System.getProperty("wisp.activity", "");
        if (name.isEmpty()) {
            name = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                    .getComponent().getClassName();
        } else if (name.startsWith(".")) {
            name = context.getPackageName() + name;
        }
        return (Class<? extends Activity>) Class.forName(name);
    }

    private static Intent intent(Context context) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(context,
                launchClass(context).getName());
        String data = System.getProperty("wisp.data", "");
        if (!data.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data));
        }
        for (String extra : System.getProperty("wisp.extras", "").split(",")) {
            int eq = extra.indexOf('=');
            if (eq > 0) {
                intent.putExtra(extra.substring(0, eq), extra.substring(eq + 1));
            }
        }
        return intent;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView text && text.getText().length() > 0) {
            System.out.println("  " + text.getText());
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
