/*
 * Wires an AlertDialog's buttons once it is shown, because getButton returns nothing before then.
 * Mode 0, set by the first constructor, serves a name-and-rules dialog: a BackgroundTask checks
 * both fields on every edit and once right away, and the OK button gets a RuleDialogClickListener.
 * Mode 1, set by the second constructor, serves a secret dialog: it hooks the copy and more-time
 * buttons, registers a lifecycle observer, and starts the refresh runnable held in a one-element
 * array.
 */
package nl.norlavo.wisp.ui;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;

import app.listeners.ClickDispatcher;
import app.session.LabelSecret;

public final class DialogShowListener implements DialogInterface.OnShowListener {
  public final int mode;

  public final AlertDialog dialog;

  public final Object first;

  public final Object second;

  public final AppCompatActivity activity;

  public final TextView label;

  public final Object callback;

  public final Serializable extra;

  public DialogShowListener(
      AlertDialog dialog, EditText nameField, EditText rulesField, AppCompatActivity activity, TextView error, FunctionReceiver onOk, String attachRules) {
    mode = 0;
    this.dialog = dialog;
    this.first = nameField;
    this.second = rulesField;
    this.activity = activity;
    this.label = error;
    this.callback = onOk;
    this.extra = attachRules;
  }

  /**
   * The int and Runnable arrays are shared with the caller, so a change to secondsLeft[0] or
   * refresh[0] is seen on both sides.
   */
  public DialogShowListener(
      AlertDialog dialog, AppCompatActivity activity, LabelSecret secret, int[] secondsLeft, TextView subtitle, androidx.lifecycle.DefaultLifecycleObserver lifecycleObserver, Runnable[] refresh) {
    mode = 1;
    this.dialog = dialog;
    this.activity = activity;
    this.first = secret;
    this.second = secondsLeft;
    this.label = subtitle;
    this.callback = lifecycleObserver;
    this.extra = refresh;
  }

  @Override
  public void onShow(DialogInterface d) {
    switch (mode) {
      case 0:
        final var nameField = (EditText) first;
        final var rulesField = (EditText) second;
        final var onOk = (FunctionReceiver) callback;
        final var attachRules = (String) extra;
        var okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // The checking task receives the positive button and the error label along with both
        // fields.
        final var r =
            new BackgroundTask(
                nameField,
                rulesField,
                activity,
                label,
                okButton,
                5);
        // One watcher is added to both fields, so an edit in either one reruns the same check.
        final var watcher = new TextChangeDispatcher(7, r);
        nameField.addTextChangedListener(watcher);
        rulesField.addTextChangedListener(watcher);
        // Running the check once here sets the starting state before any edit happens.
        r.run();

        // A listener set on the shown button replaces AlertDialog's own handler, which would
        // otherwise dismiss the dialog on every tap.
        okButton.setOnClickListener(
            new RuleDialogClickListener(
                nameField,
                rulesField,
                dialog,
                onOk,
                activity,
                attachRules));
        return;
      default:
        var secret = (LabelSecret) first;
        var secondsLeft = (int[]) second;
        var lifecycleObserver = (androidx.lifecycle.DefaultLifecycleObserver) callback;
        var refresh = (Runnable[]) extra;

        var copyButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        copyButton.setOnClickListener(new ClickDispatcher(activity, 20, secret));

        var moreTime = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        moreTime.setOnClickListener(
            new MultiActionClickListener(
                secondsLeft, label, activity, 3));

        // The observer is added only when the dialog shows, not when it is built.
        activity.getLifecycle().addObserver(lifecycleObserver);
        // refresh[0] is read here, so it must already be set when the dialog is shown.
        refresh[0].run();
        return;
    }
  }
}
