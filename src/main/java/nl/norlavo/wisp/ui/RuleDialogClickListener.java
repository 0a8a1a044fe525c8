/*
 * Click handler shared by two dialogs, with the mode set by the constructor that was used. The
 * radio constructor sets mode 0, which saves the allowed-numbers rule and refreshes the settings
 * label. The text constructor sets mode 1, which sends a labelled secret. Fields are reused with
 * different types in each mode and cast back in onClick, so what a field holds depends on which
 * constructor built the listener.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.features.SmsFacade;
import nl.norlavo.wisp.R;
import app.session.LabelSecret;
import app.session.SecureMessenger;

public final class RuleDialogClickListener implements View.OnClickListener {
    public final int mode;
    public final EditText text;

    /**
     * In mode 0 these fields hold the radio array, a context, the rule strings and a
     * MultiCallback. In mode 1 they hold the message field, a FunctionReceiver, the activity and a
     * string.
     */
    public final Object dataOne, context, extra, value;
    public final androidx.appcompat.app.AlertDialog activity;
    public RuleDialogClickListener(EditText text, EditText dataOne, androidx.appcompat.app.AlertDialog activity, FunctionReceiver functionReceiver, androidx.appcompat.app.AppCompatActivity baseActivity, String s2) {
        this.mode = 1;
        this.text = text;
        this.dataOne = dataOne;
        this.activity = activity;
        this.context = functionReceiver;
        this.extra = baseActivity;
        this.value = s2;
    }

     public RuleDialogClickListener(RadioButton[] radios, Context context, String[] rules, EditText custom, androidx.appcompat.app.AlertDialog dialog, MultiCallback callback) {
        this.mode = 0;
        this.dataOne = radios;
        this.context = context;
        this.extra = rules;
        this.text = custom;
        this.activity = dialog;
        this.value = callback;

    }
    @Override
    public final void onClick(View view) {
        switch (mode){
            case 0: {
                RadioButton[] radios = (RadioButton[]) dataOne;
                Context context = (Context) this.context;
                String[] rules = (String[]) extra;
                EditText custom = text;
                androidx.appcompat.app.AppCompatDialog dialog = activity;
                MultiCallback callback = (MultiCallback) value;
                int picked = 0;
                // Only the first four radios are read. The last checked one wins, and index 0 is
                // used when none is checked. For example, if radio 2 is checked, rules[2] is
                // chosen.
                for (int i = 0; i < 4; i++) if (radios[i].isChecked()) picked = i;
                String rule = rules[picked];
                String c = custom.getText().toString().trim();
                SecureMessenger storeInstance = SmsFacade.store;
                context.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).edit()
                        .putString("numbers_rule", rule).putString("numbers_custom", c == null ? "" : c).apply();
                dialog.dismiss();
                // The callback's host is cast to SettingsActivity, so this mode needs the dialog
                // to come from that screen.
                SettingsActivity settings = (SettingsActivity) callback.host;
                TextView label = settings.allowedNumbersValue;
                // The label comes from the rule as SmsFacade reads it back, not from the picked
                // string. Any unrecognised value shows the "all" label.
                String current = SmsFacade.getNumbersRule(settings);
                int labelRes;
                switch (current) {
                    case "custom":
                        labelRes = R.string.numbers_custom;
                        break;
                    case "nl_mobile":
                        labelRes = R.string.numbers_nl_mobile;
                        break;
                    case "nl":
                        labelRes = R.string.numbers_nl;
                        break;
                    default:
                        labelRes = R.string.numbers_all;
                        break;
                }
                label.setText(labelRes);
            }
            break;
            default: {
                EditText labelView = text;
                EditText msgView = (EditText) dataOne;
                androidx.appcompat.app.AppCompatDialog dialog = activity;
                FunctionReceiver functionReceiver = (FunctionReceiver) context;
                androidx.appcompat.app.AppCompatActivity baseActivity = (androidx.appcompat.app.AppCompatActivity) extra;
                String s2 = (String) value;
                // The message text is read before its field is cleared. The dialog is then closed
                // and the send is handed to the receiver as a SecretSendFunction with mode 0.
                String msg = msgView.getText().toString();
                LabelSecret ls = new LabelSecret(labelView.getText().toString(), msg);
                msgView.setText("");
                dialog.dismiss();
                functionReceiver.subscribe(new SecretSendFunction((BaseWispActivity) baseActivity, s2, ls, 0));
            }

            break;
        }
    }
}
