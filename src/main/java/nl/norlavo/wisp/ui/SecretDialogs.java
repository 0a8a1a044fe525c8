/*
 * Builds the two secure dialogs used for secrets. send collects a label and a body, checks their
 * UTF-8 byte sizes on every edit, and hands a Secret to the given executor to send. view shows a
 * received secret with a 60-second countdown that can be extended, a copy button, and dismissal
 * when the activity stops. Each dialog is passed to protect after create and before show. Its
 * button handlers are attached in the show listener, because the buttons exist only once the
 * dialog is shown.
 */
package nl.norlavo.wisp.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.engine.Attachment;
import nl.norlavo.wisp.engine.Secret;
import app.session.LabelSecret;

/**
 * Dialogs for composing and viewing secrets. Both windows are marked secure.
 */
final class SecretDialogs {

  /**
   * Static helpers only; never instantiated.
   */
  private SecretDialogs() {}

  /** Compose a secret for {@code target}. */
  static void send(
      FragmentActivity activity, ExecutorService thread, String target, String carry) {
    // Converts 20 dp to pixels, e.g. density 2.75 gives 55 px.
    int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
    LinearLayout form = new LinearLayout(activity);
    form.setOrientation(LinearLayout.VERTICAL);
    form.setPadding(pad, pad / 2, pad, 0);

    EditText labelField = new EditText(activity);
    labelField.setHint(R.string.secret_label_hint);
    labelField.setSingleLine(true);
    labelField.setInputType(
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    form.addView(labelField);

    EditText input = new EditText(activity);
    input.setHint(R.string.secret_hint);
    // The visible-password variation with no suggestions keeps the keyboard from offering
    // completions for the secret, and the IME option asks it not to learn what is typed.
    input.setInputType(
        InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_MULTI_LINE
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    input.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
    input.setTypeface(android.graphics.Typeface.MONOSPACE);
    // Keep the secret out of saved instance state.
    input.setSaveEnabled(false);
    // A carried-over body pre-fills the field, e.g. text kept from an earlier attempt.
    if (carry != null) {
      input.setText(carry);
    }
    form.addView(input);

    // Hidden until the guard finds a size problem.
    TextView problem = new TextView(activity);
    problem.setTextColor(ContextCompat.getColor(activity, R.color.error));
    problem.setPadding(0, pad / 2, 0, 0);
    problem.setVisibility(View.GONE);
    form.addView(problem);

    TextView hint = new TextView(activity);
    hint.setText(R.string.secret_send_help);
    hint.setPadding(0, pad / 2, 0, 0);
    hint.setTextColor(ContextCompat.getColor(activity, R.color.muted));
    form.addView(hint);

    // Null button listeners here are replaced in the show listener, so a tap on send only closes
    // the dialog when the click handler below dismisses it.
    AlertDialog dialog =
        new MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.secret_send_title)
            .setView(form)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.secret_send, null)
            .create();
    protect(dialog);
    dialog.setOnShowListener(shown -> {
      // Only available once the dialog is shown, which is why all wiring happens here.
      Button send = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
      // Disabled until there is something to send and both fields fit their byte limits.
      Runnable guard = () -> {
        String text = input.getText().toString();
        String tag = labelField.getText().toString();
        // The label is trimmed before measuring but the body is not; both count UTF-8 bytes, so 20
        // two-byte characters already reach the 40-byte label limit.
        boolean longLabel = tag.trim().getBytes(StandardCharsets.UTF_8).length > 40;
        boolean longBody = text.getBytes(StandardCharsets.UTF_8).length > 1000;
        // When both limits are exceeded, only the label complaint is shown.
        String complaint =
            longLabel
                ? activity.getString(R.string.secret_label_too_long, 40)
                : longBody ? activity.getString(R.string.secret_too_long, 1000) : null;
        problem.setText(complaint);
        problem.setVisibility(complaint == null ? View.GONE : View.VISIBLE);
        // A body of only whitespace keeps send disabled even with no complaint.
        boolean ready = !text.trim().isEmpty() && complaint == null;
        send.setEnabled(ready);
        // The button shows how many texts the secret will take.
        int texts =
            ready ? Attachment.smsCount(new Secret(tag, text).serialize().length) : 1;
        send.setText(
            activity
                .getResources()
                .getQuantityString(R.plurals.secret_send_texts, texts, texts));
      };
      android.text.TextWatcher watch =
          new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}

            public void onTextChanged(CharSequence s, int a, int b, int c) {}

            // One watcher serves both fields, so editing either re-runs the whole check.
            public void afterTextChanged(android.text.Editable s) {
              guard.run();
            }
          };
      labelField.addTextChangedListener(watch);
      input.addTextChangedListener(watch);
      // Runs once at open so the button starts in the right state, e.g. disabled when no body was
      // carried over.
      guard.run();
      send.setOnClickListener(
          click -> {
            String body = input.getText().toString();
            // The Secret is built from the untrimmed label and body before the field is cleared
            // below.
            Secret secret = new Secret(labelField.getText().toString(), body);
            // Cleared from the field before sending starts.
            input.setText("");
            dialog.dismiss();
            // Sending runs on the given executor off the UI thread; only a false result comes
            // back, as a toast posted to the UI thread.
            thread.execute(
                () -> {
                  // The activity must be a BaseWispActivity for this cast to succeed; a false
                  // result from apply means the secret was not sent.
                  if (!(Boolean) new SecretSendFunction((BaseWispActivity) activity, target, new LabelSecret(secret.label, secret.secret), 0).apply(null)) {
                    activity.runOnUiThread(
                        () ->
                            Toast.makeText(activity, R.string.secret_not_sent, Toast.LENGTH_LONG)
                                .show());
                  }
                });
          });
    });
    dialog.show();
  }

  /**
   * Show a received secret with a countdown that can be extended.
   */
  static void view(FragmentActivity activity, Secret secret) {
    // Same 20 dp padding as the compose dialog.
    int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
    LinearLayout shown = new LinearLayout(activity);
    shown.setOrientation(LinearLayout.VERTICAL);
    shown.setPadding(pad, pad / 2, pad, 0);

    TextView content = new TextView(activity);
    content.setText(secret.secret);
    content.setTypeface(android.graphics.Typeface.MONOSPACE);
    content.setTextSize(22);
    // Not selectable, so the copy button is the only way to take the text out.
    content.setTextIsSelectable(false);
    content.setGravity(android.view.Gravity.CENTER);
    content.setPadding(0, pad / 2, 0, pad / 2);
    shown.addView(content);

    TextView remaining = new TextView(activity);
    remaining.setGravity(android.view.Gravity.CENTER);
    remaining.setTextColor(ContextCompat.getColor(activity, R.color.muted));
    shown.addView(remaining);

    // An empty label gives the plain title; otherwise the label is shown in it.
    String title =
        secret.label.isEmpty()
            ? activity.getString(R.string.secret_view_title)
            : activity.getString(R.string.secret_view_title_label, secret.label);
    AlertDialog dialog =
        new MaterialAlertDialogBuilder(activity)
            .setTitle(title)
            .setView(shown)
            .setPositiveButton(R.string.secret_close, null)
            .setNeutralButton(R.string.secret_copy, null)
            .setNegativeButton(R.string.secret_more_time, null)
            .setCancelable(true)
            .create();
    protect(dialog);

    // Ticks run on the main thread so they can touch the views and the dialog directly.
    Handler timer = new Handler(Looper.getMainLooper());
    // Single-element arrays let the lambdas change the count and let the tick repost itself.
    int[] left = {SECONDS};
    Runnable[] tick = new Runnable[1];
    tick[0] = () -> {
      // Counting from 60, the texts 60 down to 1 are shown a second apart, and the tick after the
      // one showing 1 dismisses the dialog.
      if (left[0] <= 0) {
        dialog.dismiss();
        return;
      }
      // The count is shown before it is decremented, so left holds one less than the number on
      // screen between ticks.
      remaining.setText(activity.getString(R.string.secret_seconds_left, left[0]));
      left[0]--;
      timer.postDelayed(tick[0], 1000);
    };
    // Closes the secret when the activity stops.
    AlertDialog open = dialog;
    // Registered on show and removed on dismiss so it is not left attached after the dialog
    // closes.
    DefaultLifecycleObserver stops = new DefaultLifecycleObserver() {
      @Override
      public void onStop(LifecycleOwner owner) {
        open.dismiss();
      }
    };
    dialog.setOnShowListener(shownNow -> {
      // Replacing the click listener keeps the dialog open after copying.
      dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(click -> copy(activity, secret.secret));
      dialog
          .getButton(AlertDialog.BUTTON_NEGATIVE)
          .setOnClickListener(click -> {
            // Adding SECONDS and showing left + 1 makes the screen jump by exactly 60, e.g. 45 on
            // screen (left 44) becomes 105 at once.
            left[0] += SECONDS;
            remaining.setText(
                activity.getString(R.string.secret_seconds_left, left[0] + 1));
          });
      activity.getLifecycle().addObserver(stops);
      // The first tick runs right away so the countdown text appears with the dialog.
      tick[0].run();
    });
    dialog.setOnDismissListener(
        gone -> {
          // Dropping pending ticks stops a later tick from acting on a closed dialog.
          timer.removeCallbacksAndMessages(null);
          activity.getLifecycle().removeObserver(stops);
          // Clear the shown secret.
          content.setText("");
        });
    dialog.show();
  }

  /** Seconds a secret stays on screen before it is gone regardless. */
  static final int SECONDS = 60;

  /** Marks the dialog window secure so it is kept out of screenshots and recents thumbnails. */
  private static void protect(AlertDialog dialog) {
    // Must run after create, once the dialog has a window.
    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
  }

  private static void copy(FragmentActivity activity, String text) {
    ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
    // Without a clipboard service nothing is copied and no toast appears.
    if (clipboard == null) {
      return;
    }
    ClipData clip = ClipData.newPlainText(activity.getString(R.string.secret_clip_label), text);
    // Marks the clip as sensitive so the system does not preview its contents.
    PersistableBundle extras = new PersistableBundle();
    // The sensitive flag asks the system not to preview the copied text.
    extras.putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true);
    clip.getDescription().setExtras(extras);
    clipboard.setPrimaryClip(clip);
    // Android 13 and later show their own copy confirmation, so the toast appears only below that
    // level.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      // Never the text, only the fact of it.
      Toast.makeText(activity, R.string.secret_copied, Toast.LENGTH_SHORT).show();
    }
  }

  /** Closes an open secret when its screen stops, like the observer in {@link #view}. */
  static final class CloseOnStop implements DefaultLifecycleObserver {
    final AlertDialog dialog;

    /**
     * Holds the dialog this observer dismisses.
     */
    CloseOnStop(AlertDialog dialog) {
      this.dialog = dialog;
    }

    @Override
    public void onStop(LifecycleOwner owner) {
      dialog.dismiss();
    }
  }
}
