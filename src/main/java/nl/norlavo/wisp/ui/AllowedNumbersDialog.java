/*
 * Builds the allowed-numbers settings dialog: four rule choices, a custom pattern field, a link to
 * a web help page, and a field for testing a number. One update routine runs after every radio
 * change and text edit. It enables the custom field only for the custom rule, checks the custom
 * text with NumberRules, turns off Save when that check fails, and shows whether the test number
 * would pass. Save writes the rule id and the trimmed custom text to the "wisp_settings"
 * preferences, then calls Done.changed. summary maps the current rule back to a label and falls
 * back to "all".
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Locale;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.engine.NumberRules;
import app.session.SecureMessenger;
import app.features.SmsFacade;

/** Allowed-numbers rule chooser with a live test-a-number check. */
final class AllowedNumbersDialog {

    /** Called after the rule is saved, so the row summary can follow. */
    interface Done {
        void changed();
    }

    private AllowedNumbersDialog() {}

    static void show(Context context, Done done) {
        int p = dp(context, 20);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(p, dp(context, 8), p, 0);
        body.addView(text(context, R.string.numbers_help, 14, R.color.muted));

        // rules and labels are parallel arrays: rules[i] is the stored id and labels[i] is its
        // text, so both must keep the same order and length.
        String[] rules = {"all", "nl_mobile", "nl", "custom"};
        int[] labels = {R.string.numbers_all, R.string.numbers_nl_mobile, R.string.numbers_nl, R.string.numbers_custom};

        RadioGroup group = new RadioGroup(context);
        RadioButton[] buttons = new RadioButton[rules.length];
        for (int i = 0; i < rules.length; i++) {
            buttons[i] = new RadioButton(context);
            // Each button gets its own id so the RadioGroup can keep one button checked and report
            // it through getCheckedRadioButtonId.
            buttons[i].setId(View.generateViewId());
            buttons[i].setText(labels[i]);
            group.addView(buttons[i]);
        }
        body.addView(group);

        EditText custom = new EditText(context);
        custom.setHint(R.string.numbers_custom_hint);
        custom.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Prefills the field with the custom text saved earlier, or leaves it empty if none was
        // saved.
        custom.setText(context.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).getString("numbers_custom", ""));
        body.addView(custom);

        TextView ask = text(context, R.string.numbers_ask_web, 14, R.color.accent);
        ask.setPaintFlags(ask.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        ask.setOnClickListener(v -> {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(NumberRules.helpUrl(countryName(context), null))));
            } catch (Exception ignored) {
            }
        });
        body.addView(ask);

        EditText test = new EditText(context);
        test.setHint(R.string.numbers_test_hint);
        test.setInputType(InputType.TYPE_CLASS_PHONE);
        body.addView(test);

        // A resource of 0 gives the view no starting text; update fills it in later.
        TextView result = text(context, 0, 14, R.color.muted);
        body.addView(result);

        // If the current rule matches none of the four ids, no button is checked here, and the
        // check below falls back to the first one, "all".
        String current = SmsFacade.getNumbersRule(context);
        for (int i = 0; i < rules.length; i++) {
            if (rules[i].equals(current)) {
                buttons[i].setChecked(true);
            }
        }
        if (group.getCheckedRadioButtonId() == -1) {
            buttons[0].setChecked(true);
        }

        // The Save listener is null here and attached to the button after show(), because
        // getButton returns it only once the dialog is shown; the dialog then closes only through
        // the explicit dismiss.
        AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.numbers_title)
                .setView(body)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.numbers_save, null)
                .show();

        // Uses dialog.getButton, so it may only run after show(); it first runs below once all
        // listeners are attached.
        Runnable update = () -> {
            // If several buttons were somehow checked, the last one wins; if none is checked, the
            // index stays 0.
            int selected = 0;
            for (int i = 0; i < buttons.length; i++) {
                if (buttons[i].isChecked()) {
                    selected = i;
                }
            }
            custom.setEnabled(rules[selected].equals("custom"));
            // Only the custom rule is validated; null means valid. An error takes priority over
            // the test result and also disables Save.
            String error = rules[selected].equals("custom")
                    ? NumberRules.validate(custom.getText().toString()) : null;
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(error == null);
            String number = test.getText().toString().trim();
            if (error != null) {
                result.setText(error);
                result.setTextColor(ContextCompat.getColor(context, R.color.error));
                return;
            }
            if (number.isEmpty()) {
                result.setText("");
                return;
            }
            String pattern = NumberRules.pattern(rules[selected], custom.getText().toString());
            // A number is allowed only if it both looks like a phone number and matches the
            // pattern built for the selected rule.
            boolean allowed = SecureMessenger.isPhoneNumber(number) && NumberRules.matches(pattern, number);
            result.setText(allowed ? R.string.numbers_test_allowed : R.string.numbers_test_blocked);
            result.setTextColor(ContextCompat.getColor(context, allowed ? R.color.accent : R.color.error));
        };

        group.setOnCheckedChangeListener((g, id) -> update.run());
        // One watcher serves both fields, and only afterTextChanged acts, so each edit runs update
        // once.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                update.run();
            }
        };
        custom.addTextChangedListener(watcher);
        test.addTextChangedListener(watcher);
        // This first run sets the enabled state of Save and of the custom field before the user
        // does anything.
        update.run();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            int selected = 0;
            for (int i = 0; i < buttons.length; i++) {
                if (buttons[i].isChecked()) {
                    selected = i;
                }
            }
            // The selected index is found again at click time. The custom text is saved trimmed
            // whatever rule is chosen, so it is still there next time; apply writes in the
            // background.
            context.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).edit().putString("numbers_rule", rules[selected]).putString("numbers_custom", custom.getText().toString().trim()).apply();
            dialog.dismiss();
            // Runs after dismiss so the caller can refresh its row summary.
            done.changed();
        });
    }

    /** Short row summary for the current rule. */
    static int summary(Context context) {
        // Any unknown value shows the "all" label, the same fallback the dialog uses.
        switch (SmsFacade.getNumbersRule(context)) {
            case "nl_mobile":
                return R.string.numbers_nl_mobile;
            case "nl":
                return R.string.numbers_nl;
            case "custom":
                return R.string.numbers_custom;
            default:
                return R.string.numbers_all;
        }
    }

    // Best-effort from SIM/network country, for the web-check link only.
    private static String countryName(Context context) {
        // Tries the SIM country first, then the network country; returns null when neither is
        // known or there is no TelephonyManager.
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        String iso = tm != null ? tm.getSimCountryIso() : null;
        if (iso == null || iso.isEmpty()) {
            iso = tm != null ? tm.getNetworkCountryIso() : null;
        }
        if (iso == null || iso.isEmpty()) {
            return null;
        }
        // Upper-cases the ISO code and gives its English name, for example "nl" becomes
        // "Netherlands".
        return new Locale("", iso.toUpperCase(Locale.ROOT)).getDisplayCountry(Locale.ENGLISH);
    }

    static TextView text(Context context, int res, int sp, int color) {
        TextView view = new TextView(context);
        if (res != 0) {
            view.setText(res);
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(ContextCompat.getColor(context, color));
        view.setPadding(0, dp(context, 6), 0, dp(context, 6));
        return view;
    }

    static int dp(Context context, int value) {
        // Converts dp to whole pixels, for example 20 dp at density 2.75 gives 55 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
