/*
 * One listener class serves the settings screen's rows, and the action number picks the branch.
 * Most branches open another screen, a web page or a system settings page. The rest build dialogs
 * on the spot: a SIM picker for the monthly limit, a bug report email with version, install source
 * and device details, the privacy policy rendered from a raw text resource, and an editor for the
 * allowed-numbers rule. Where an app or screen may be missing, the code falls back to a broader
 * settings page or to an explanatory dialog.
 */
package nl.norlavo.wisp.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.telecom.TelecomManager;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.features.SetupTask;
import app.features.SmsFacade;
import app.messaging.MessageUtils;
import nl.norlavo.wisp.R;

public final class SettingsClickListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public final int action;

    public SettingsClickListener(SettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public final void onClick(View v) {
        int action = this.action;
        SettingsActivity activity = this.activity;
        switch (action) {
            case 0:
                List simIds = activity.getSimSubscriptionIds();
                // With no SIM subscriptions, the limit dialog opens at once with -1 in place of a
                // SIM id. With one or more, the user picks a SIM first, even when only one exists.
                if (simIds.isEmpty()) {
                    activity.showMonthlyLimitDialog(-1);
                } else {
                    int simCount = simIds.size();
                    String[] simLabels = new String[simCount];
                    int simIndex = 0;

                    while (simIndex < simCount) {
                        // Labels are built in the same order as simIds, so the picked item's
                        // position maps back to the list handed to DialogClickListener2.
                        simLabels[simIndex] = activity.getSimLabel((Integer)simIds.get(simIndex));
                        ++simIndex;
                    }

                    (new MaterialAlertDialogBuilder(activity)).setTitle(R.string.settings_monthly_limit_pick)
                            .setItems(simLabels, new DialogClickListener2(activity, 7, simIds)).show();
                }
                break;
            case 1: {
                // Show the intro dialog unless it is already present.
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                if (fragmentManager.findFragmentByTag("intro") == null) {
                    new IntroDialogFragment().show(fragmentManager, "intro");
                }
                break;
            }
            case 2:
                MessageUtils.openUrl(activity, "https://wisp.example/faq.html");
                break;
            case 3:
                String version;
                try {
                    PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    // The version reads like "1.2 (42)", with the name first and the long version
                    // code in brackets. A failed lookup gives "?".
                    version = packageInfo.versionName + " (" + packageInfo.getLongVersionCode() + ")";
                } catch (PackageManager.NameNotFoundException e) {
                    version = "?";
                }
                boolean fromPlay = false;
                try {
                    String installer;
                    // API 30 and up use getInstallSourceInfo. Older versions use the deprecated
                    // getInstallerPackageName.
                    if (Build.VERSION.SDK_INT >= 30) {
                        installer = activity.getPackageManager().getInstallSourceInfo(activity.getPackageName())
                                .getInstallingPackageName();
                    } else {
                        installer = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
                    }
                    // fromPlay becomes true only on an exact match. A null installer or a failed
                    // lookup leaves it false.
                    if ("com.android.vending".equals(installer)) {
                        fromPlay = true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    fromPlay = false;
                }
                String source = activity.getString(fromPlay
                        ? R.string.report_from_play : R.string.report_from_elsewhere);
                String model = Build.MODEL;
                String manufacturer = Build.MANUFACTURER;
                // The manufacturer is prefixed only when the model does not already begin with it.
                // For example, model "Z1" from maker "M" becomes "M Z1", while model "M Z1" stays
                // as it is.
                if (!model.startsWith(manufacturer)) {
                    model = manufacturer + " " + model;
                }
                String body = activity.getString(R.string.report_body, "Hibbem " + version + ", " + source
                        + "\nAndroid " + Build.VERSION.RELEASE + " · " + model);
                // Subject and body go into the mailto query, percent-encoded with Uri.encode, and
                // also into the SENDTO extras, so a mail app reading either source gets them.
                Uri mailto = Uri.parse("mailto:bugs@wisp.example?subject=" + Uri.encode(activity.getString(R.string.report_subject))
                        + "&body=" + Uri.encode(body));
                Intent reportIntent = (new Intent("android.intent.action.SENDTO", mailto))
                        .putExtra("android.intent.extra.EMAIL", new String[]{"bugs@wisp.example"})
                        .putExtra("android.intent.extra.SUBJECT", activity.getString(R.string.report_subject))
                        .putExtra("android.intent.extra.TEXT", body);
                try {
                    activity.startActivity(reportIntent);
                } catch (ActivityNotFoundException e) {
                    (new MaterialAlertDialogBuilder(activity)).setTitle(R.string.settings_report)
                            .setMessage(activity.getString(R.string.report_no_email_app, "bugs@wisp.example"))
                            .setPositiveButton(android.R.string.ok, null).show();
                }
                break;
            case 4:
                activity.startActivity(new Intent(activity, BackupActivity.class));
                break;
            case 5:
                WispUtils.showLicenses(activity);
                break;
            case 6:
                activity.startActivity(new Intent(activity, DefaultSmsHelpActivity.class));
                break;
            case 7:
                try {
                    // Only ActivityNotFoundException triggers the fallback to the main settings
                    // screen.
                    activity.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent("android.settings.SETTINGS"));
                }
                break;
            case 8: {
                TextView policyView = new TextView(activity);
                // Padding is 22dp in pixels, rounded. For example, density 2.0 gives 44px on the
                // sides and 22px at top and bottom.
                int padding = Math.round(activity.getResources().getDisplayMetrics().density * 22.0F);
                int halfPadding = padding / 2;
                policyView.setPadding(padding, halfPadding, padding, halfPadding);
                policyView.setTextSize(15.0F);
                policyView.setLineSpacing(0.0F, 1.15F);
                policyView.setTextIsSelectable(true);
                String policy;
                // The raw resource is read in 4096-byte chunks until read returns no bytes, then
                // decoded as UTF-8. Any failure leaves the policy empty, which shows an empty
                // dialog.
                try (InputStream in = activity.getResources().openRawResource(R.raw.privacy_policy)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    while (true) {
                        int read = in.read(buffer);
                        if (read <= 0) {
                            break;
                        }
                        out.write(buffer, 0, read);
                    }
                    policy = out.toString(StandardCharsets.UTF_8.name());
                } catch (Exception e) {
                    policy = "";
                }
                // Turn the policy's simple markup ("# ", "## ", "- " lines, blank-line paragraphs) into HTML.
                StringBuilder html = new StringBuilder();
                // Carriage returns are removed first, so CRLF text splits the same as LF. The -1
                // limit keeps trailing empty strings.
                String[] lines = policy.replace("\r", "").split("\n", -1);
                // Starts true, but the first printed line still gets no separator because html is
                // empty at that point.
                boolean paragraphBreak = true;
                for (String rawLine : lines) {
                    String line = rawLine.trim();
                    if (line.isEmpty()) {
                        paragraphBreak = true;
                    } else {
                        // A line after one or more blank lines gets two breaks, and adjacent lines
                        // get one. For example, "# T", "", "a", "b" gives the big bold T, then
                        // <br><br>a<br>b.
                        if (html.length() > 0) {
                            html.append(paragraphBreak ? "<br><br>" : "<br>");
                        }
                        // Each marker is cut off before the rest goes through
                        // MarkdownLite.escapeHtml, while the tags added here stay as markup. "##
                        // X" does not match "# " because its second character is '#'.
                        if (line.startsWith("# ")) {
                            html.append("<big><b>");
                            html.append(MarkdownLite.escapeHtml(line.substring(2)));
                            html.append("</b></big>");
                        } else if (line.startsWith("## ")) {
                            html.append("<b>");
                            html.append(MarkdownLite.escapeHtml(line.substring(3)));
                            html.append("</b>");
                        } else if (line.startsWith("- ")) {
                            // &#8226; is the HTML entity for a bullet character.
                            html.append("&#8226; ");
                            html.append(MarkdownLite.escapeHtml(line.substring(2)));
                        } else {
                            html.append(MarkdownLite.escapeHtml(line));
                        }
                        paragraphBreak = false;
                    }
                }
                policyView.setText(Html.fromHtml(html.toString(), Html.FROM_HTML_MODE_LEGACY));
                ScrollView scrollView = new ScrollView(activity);
                // The ScrollView wrapper lets a long policy scroll inside the dialog.
                scrollView.addView(policyView);
                (new MaterialAlertDialogBuilder(activity)).setView(scrollView)
                        .setPositiveButton(android.R.string.ok, null).show();
                break;
            }
            case 9:
                MessageUtils.openUrl(activity, "https://actie.unicef.nl/fundraisers/example");
                break;
            case 10:
                MessageUtils.openUrl(activity, "https://wisp.example/");
                break;
            case 11: {
                MultiCallback onSaved = new MultiCallback(9, activity);
                int padding = AllowedNumbersDialog.dp(activity, 20);
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(padding, AllowedNumbersDialog.dp(activity, 8), padding, 0);
                layout.addView(AllowedNumbersDialog.text(activity, R.string.numbers_help, 14, R.color.muted));
                // modes, modeLabels and buttons line up by index. The mode strings are matched
                // against the stored rule below and passed to the save handler.
                String[] modes = {"all", "nl_mobile", "nl", "custom"};
                int[] modeLabels = {R.string.numbers_all, R.string.numbers_nl_mobile, R.string.numbers_nl,
                        R.string.numbers_custom};
                RadioGroup group = new RadioGroup(activity);
                RadioButton[] buttons = new RadioButton[4];
                for (int i = 0; i < 4; i++) {
                    buttons[i] = new RadioButton(activity);
                    buttons[i].setId(View.generateViewId());
                    buttons[i].setText(modeLabels[i]);
                    group.addView(buttons[i]);
                }
                layout.addView(group);
                EditText customInput = new EditText(activity);
                customInput.setHint(R.string.numbers_custom_hint);
                customInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                // Prefilled with the saved custom rule from the wisp_settings preferences, or
                // empty if none is saved.
                customInput.setText(activity.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE)
                        .getString("numbers_custom", ""));
                layout.addView(customInput);
                TextView askWeb = AllowedNumbersDialog.text(activity, R.string.numbers_ask_web, 14, R.color.accent);
                askWeb.setPaintFlags(askWeb.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                askWeb.setOnClickListener(new ActionClickListener(0, activity));
                layout.addView(askWeb);
                EditText testInput = new EditText(activity);
                testInput.setHint(R.string.numbers_test_hint);
                testInput.setInputType(InputType.TYPE_CLASS_PHONE);
                layout.addView(testInput);
                TextView testResult = AllowedNumbersDialog.text(activity, 0, 14, R.color.muted);
                layout.addView(testResult);
                String currentMode = SmsFacade.getNumbersRule(activity);
                for (int i = 0; i < 4; i++) {
                    if (modes[i].equals(currentMode)) {
                        buttons[i].setChecked(true);
                    }
                }
                // If the stored rule matches none of the four modes, nothing is checked yet, so
                // the first button ("all") becomes the default.
                if (group.getCheckedRadioButtonId() == -1) {
                    buttons[0].setChecked(true);
                }
                // The positive button gets a null listener at build time and its real handler
                // after show, because getButton returns the button only once the dialog is shown.
                AlertDialog dialog = (new MaterialAlertDialogBuilder(activity)).setTitle(R.string.numbers_title)
                        .setView(layout)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.numbers_save, null)
                        .show();
                // One SetupTask acts as the live preview. It runs on every mode change, on every
                // edit of either text field, and once right away so the opening state is shown.
                SetupTask preview = new SetupTask(buttons, modes, customInput, dialog, testInput,
                        testResult, activity);
                group.setOnCheckedChangeListener(new CheckedChangeRunner(preview));
                RunnableTextWatcher watcher = new RunnableTextWatcher(0, preview);
                customInput.addTextChangedListener(watcher);
                testInput.addTextChangedListener(watcher);
                preview.run();
                // Replace the positive button's handler so the dialog only closes after a valid save.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                        new RuleDialogClickListener(buttons, activity, modes, customInput, dialog, onSaved));
                break;
            }
            case 12:
                // Runs SettingsTaskRunnable step 3 on the activity's executor rather than on the
                // click thread.
                activity.executor.execute(new SettingsTaskRunnable(activity, 3));
                break;
            case 13: {
                TelecomManager telecomManager = activity.getSystemService(TelecomManager.class);
                Intent blockedIntent;
                // A missing TelecomManager or a null intent means nothing is started and the click
                // does nothing.
                if (telecomManager == null) {
                    blockedIntent = null;
                } else {
                    blockedIntent = telecomManager.createManageBlockedNumbersIntent();
                }
                if (blockedIntent != null) {
                    try {
                        activity.startActivity(blockedIntent);
                    } catch (ActivityNotFoundException e) {
                        // No screen to manage blocked numbers; nothing to open.
                    }
                }
                break;
            }
            default:
                // Every action not listed above, 14 and up or negative, opens the combine screen.
                activity.startActivity(new Intent(activity, CombineActivity.class));
        }
    }
}
