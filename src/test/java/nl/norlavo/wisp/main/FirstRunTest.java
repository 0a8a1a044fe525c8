/*
 * Walks a fresh install through the first-run path of the main screen. The intro dialog pages to a
 * costs switch that writes allow_sms_exchange and ends by marking the intro seen and asking for
 * the SMS role; with the intro already seen, the empty state offers the same role request. A
 * granted role leads to a runtime permission request and then to identity setup, while a refused
 * one leads to an error dialog and the help screen, which can ask again and link to system
 * settings. Role and permission answers are fed back by hand through the Robolectric shadows,
 * after SmsRole.hold makes the app hold the role.
 */
package nl.norlavo.wisp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.host.Host;
import nl.norlavo.wisp.host.Screens;
import nl.norlavo.wisp.host.SmsRole;
import nl.norlavo.wisp.ui.DefaultSmsHelpActivity;
import nl.norlavo.wisp.ui.IdentitySetupActivity;
import nl.norlavo.wisp.ui.IntroDialogFragment;
import nl.norlavo.wisp.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** A new phone: the intro, asking for the SMS role and the permissions, the help screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * Registers ROLE_SMS as available on the shadow role manager, so the role counts as offered on
     * this test phone.
     */
    static void ensureRoleOffered(Application app) {
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);
    }

    @After
    public void close() {
        Screens.close();
    }

    @Test
    public void introPagesThroughTheCostsSwitchAndFinishAsksForTheRole() throws Exception {
        Application app = Host.start();
        ensureRoleOffered(app);
        MainActivity main = Screens.start(MainActivity.class).get();
        IntroDialogFragment intro = (IntroDialogFragment) main.getSupportFragmentManager().findFragmentByTag("intro");
        assertNotNull(intro);
        // The test waits until the pager exists and holds at least one child before using the
        // intro's buttons.
        Host.until(() -> intro.pager != null && intro.pager.getChildCount() > 0);
        View root = intro.getDialog().getWindow().getDecorView();
        // On the first page only next and skip lead on; the finish button stays hidden.
        assertEquals(View.GONE, intro.finishButton.getVisibility());

        intro.nextButton.performClick();
        assertEquals(1, intro.page);
        // A back key release is built by hand and sent straight to the dialog window.
        android.view.KeyEvent back = new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK);
        // dispatchKeyEvent returning true means the dialog consumed back: it steps from page 1 to
        // page 0 and the dialog stays open instead of closing.
        assertTrue(intro.getDialog().dispatchKeyEvent(back));
        assertEquals(0, intro.page);
        assertTrue(intro.getDialog().isShowing());
        // Skip jumps from page 0 straight to page 2, the page with the costs switch.
        intro.skipButton.performClick();
        assertEquals(2, intro.page);
        // The test waits for the view holder at position 2 to exist before searching it for the
        // switch.
        Host.until(() -> intro.pager.findViewHolderForAdapterPosition(2) != null);
        CompoundButton costs = findSwitch(intro.pager.findViewHolderForAdapterPosition(2).itemView);
        boolean before = costs.isChecked();
        costs.performClick();
        // Reading with the old value as default makes a missing write fail: the stored value must
        // be the flipped one.
        assertEquals(!before, app.getSharedPreferences("wisp_settings", 0).getBoolean("allow_sms_exchange", before));
        // The label follows the new state: if the switch was on before the tap, the off text
        // shows, and the other way round.
        assertEquals(app.getString(before ? R.string.intro_costs_sms_off : R.string.intro_costs_sms_on), costs.getText().toString());

        intro.nextButton.performClick();
        assertEquals(View.VISIBLE, intro.finishButton.getVisibility());
        assertEquals(app.getString(R.string.intro_make_default), intro.finishButton.getText().toString());
        // Finish both marks the intro as seen in its own preference file and starts the role
        // request for a result.
        intro.finishButton.performClick();
        assertTrue(app.getSharedPreferences("intro", 0).getBoolean("seen", false));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.getAction());
        assertEquals(RoleManager.ROLE_SMS, request.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
    }

    /**
     * Depth-first search for the first CompoundButton, checking the view itself before its
     * children in order; returns null when the tree holds none.
     */
    static CompoundButton findSwitch(View view) {
        if (view instanceof CompoundButton b) {
            return b;
        }
        if (view instanceof android.view.ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                CompoundButton b = findSwitch(g.getChildAt(i));
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    public void grantedRoleLeadsToPermissionsThenIdentitySetup() throws Exception {
        Application app = Host.start();
        ensureRoleOffered(app);
        // Marking the intro as seen skips the dialog, so the main screen shows its empty state.
        app.getSharedPreferences("intro", 0).edit().putBoolean("seen", true).commit();
        MainActivity main = Screens.start(MainActivity.class).get();
        // Before the role is held, the empty state asks to set the default, the new-chat button is
        // hidden and the identity row and wordmark do not react to taps.
        assertEquals(app.getString(R.string.set_default_title),
                ((android.widget.TextView) main.findViewById(R.id.empty_title)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.fab).getVisibility());
        assertEquals(app.getString(R.string.tagline),
                ((android.widget.TextView) main.findViewById(R.id.identity_label)).getText().toString());
        assertFalse(main.findViewById(R.id.identity_row).isClickable());
        assertFalse(main.findViewById(R.id.wordmark).isClickable());

        main.findViewById(R.id.empty_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.getAction());
        // The role is granted on the shadow before the OK result arrives, so the screen finds it
        // held when it handles the result.
        SmsRole.hold(app);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.READ_CONTACTS));
        // permissionRequested is true while the request is pending and is cleared once the result
        // is handled.
        assertTrue(main.permissionRequested);
        // Earlier starts are cleared so the next read sees only the start caused by the permission
        // result.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission reads as granted.
        int[] granted = new int[asked.requestedPermissions.length];
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        assertFalse(main.permissionRequested);
        assertEquals(IdentitySetupActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void refusedRoleOffersTheHelpScreenWhichAsksAgain() throws Exception {
        Application app = Host.start();
        ensureRoleOffered(app);
        app.getSharedPreferences("intro", 0).edit().putBoolean("seen", true).commit();
        MainActivity main = Screens.start(MainActivity.class).get();
        main.findViewById(R.id.empty_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // RESULT_CANCELED with the role not held stands for a refused request.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ui.texts collects the texts shown in the dialog; the failed title must be among them.
        assertTrue(Ui.texts(failed.getWindow().getDecorView()).contains(app.getString(R.string.set_default_failed_title)));
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(DefaultSmsHelpActivity.class.getName(), help.getComponent().getClassName());

        DefaultSmsHelpActivity screen = Screens.start(DefaultSmsHelpActivity.class, help).get();
        android.widget.TextView status = screen.findViewById(R.id.help_status);
        // status is kept and read again after the result, so the same view must update in place.
        assertEquals(app.getString(R.string.help_status_not_yet), status.getText().toString());
        screen.findViewById(R.id.help_set_default).performClick();
        ShadowActivity.IntentForResult again = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, again.intent.getAction());
        SmsRole.hold(app);
        // After the granted result the status turns to done and the set-default button is hidden.
        shadowOf(screen).receiveResult(again.intent, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.help_status_done), status.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.help_set_default).getVisibility());

        screen.findViewById(R.id.help_open_app_info).performClick();
        Intent info = shadowOf(screen).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        // App info opens for this package through a package: Uri.
        assertEquals("package:" + app.getPackageName(), info.getDataString());
        screen.findViewById(R.id.help_open_default_apps).performClick();
        assertEquals(android.provider.Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS,
                shadowOf(screen).getNextStartedActivity().getAction());
    }
}
