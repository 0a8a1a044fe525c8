/*
 * Shows a secret or tells why it cannot be shown, then runs onDone, unless the activity is already
 * finishing or destroyed. With reveal set, it builds a secure dialog with close, copy and
 * more-time buttons and a 60-second countdown shared through one-element arrays. A
 * DialogShowListener wires the buttons when the dialog shows, and an ActivityDismissListener takes
 * the handler, the observer and the secret view on dismiss. Without reveal, a long toast says the
 * secret expired or was not opened.
 */
package nl.norlavo.wisp.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.session.LabelSecret;
import app.tasks.RowUpdateTask;
import nl.norlavo.wisp.R;

public final class SecretDialogRunnable implements Runnable {
  public final AppCompatActivity activity;

  public final boolean reveal;

  public final LabelSecret secret;

  public final boolean expired;

  public final Runnable onDone;

  public SecretDialogRunnable(
      AppCompatActivity activity,
      boolean reveal,
      LabelSecret secret,
      boolean expired,
      Runnable onDone) {
    this.activity = activity;
    this.reveal = reveal;
    this.secret = secret;
    this.expired = expired;
    this.onDone = onDone;
  }

  @Override
  public void run() {
    // This early return also skips onDone, so the caller's follow-up does not run for a closing
    // activity.
    if (activity.isFinishing() || activity.isDestroyed()) return;
    if (reveal) {
      final View view = activity.getLayoutInflater().inflate(R.layout.dialog_secret, null);
      // The label and value inputs of the shared layout are hidden; the secret appears in
      // secret_shown instead.
      view.findViewById(R.id.secret_label_layout).setVisibility(View.GONE);
      view.findViewById(R.id.secret_value).setVisibility(View.GONE);
      final TextView shown = view.findViewById(R.id.secret_shown);
      shown.setVisibility(View.VISIBLE);
      shown.setText(secret.secret);
      final String label = secret.label;
      ((TextView) view.findViewById(R.id.secret_title))
          .setText(
              label.isEmpty()
                  ? activity.getString(R.string.secret_view_title)
                  : activity.getString(R.string.secret_view_title_label, label));
      final TextView subtitle = view.findViewById(R.id.secret_subtitle);
      ((TextView) view.findViewById(R.id.secret_note)).setText(R.string.secret_view_note);
      final var builder = new MaterialAlertDialogBuilder(activity);
      builder.setView(view);
      // The null listeners only create the buttons; copy and more-time get their own listeners in
      // DialogShowListener once the dialog is shown.
      builder.setPositiveButton(R.string.secret_close, null);
      builder.setNeutralButton(R.string.secret_copy, null);
      builder.setNegativeButton(R.string.secret_more_time, null);
      builder.setCancelable(true);
      final var dialog = builder.create();
      // Keeps the secret out of screenshots and screen recordings.
      dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

      // One main-looper handler is shared by the countdown task and the dismiss listener.
      final var handler = new Handler(Looper.getMainLooper());
      // One-element arrays let the countdown task, both listeners and this method read and change
      // the same seconds count and runnable.
      final int[] secondsLeft = {60};
      final Runnable[] refresh = new Runnable[1];
      // The task receives the refresh array itself, so it can reach its own instance through
      // refresh[0].
      refresh[0] =
          new RowUpdateTask(secondsLeft, dialog, subtitle, activity, handler, refresh, 5);
      final var lifecycleObserver = new SecretDialogs.CloseOnStop(dialog);
      dialog.setOnShowListener(
          new DialogShowListener(dialog, activity, secret, secondsLeft, subtitle, lifecycleObserver, refresh));
      dialog.setOnDismissListener(
          new ActivityDismissListener(handler, activity, lifecycleObserver, shown));
      dialog.show();
    } else {
      Toast.makeText(
              activity,
              expired ? R.string.secret_expired : R.string.secret_not_opened,
              Toast.LENGTH_LONG)
          .show();
    }
    // onDone runs right after show returns, not when the dialog is closed.
    onDone.run();
  }
}
