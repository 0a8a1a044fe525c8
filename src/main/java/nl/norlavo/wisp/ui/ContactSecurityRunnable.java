/*
 * Does one of two contact-security jobs by mode. Mode 0 checks a code against the activity's
 * contact, posts a mode-3 SecurityRunnable to the main thread if the check fails, and reloads the
 * safety number. Any other mode removes a combined group's key from the stored set, deletes its
 * two recipient entries and posts a mode-6 SecurityRunnable.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;

import java.util.HashSet;

import app.core.ConversationKeys;
import app.features.SmsFacade;

public final class ContactSecurityRunnable implements Runnable {
  public final int mode;

  public final ContactSecurityActivity activity;

  public final String address;

  public ContactSecurityRunnable(ContactSecurityActivity activity, String address, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.address = address;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0:
        final var contact = address;
        if (!SmsFacade.verifyCode(activity,
            activity.contactAddress, contact)) {
          activity.postToMain(
              new SecurityRunnable(activity, 3));
        }
        // The safety number is reloaded whether or not verification succeeded.
        activity.loadSafetyNumber();
        return;
      default:
        final var groupId = address;
        final var prefs = activity.getApplicationContext().getSharedPreferences("wisp_combined", Context.MODE_PRIVATE);
        // The set is copied first, because the set returned by getStringSet must not be modified
        // in place.
        var groups = new HashSet<>(
            prefs.getStringSet("combined", new HashSet<>()));
        final String key = ConversationKeys.keyFor(activity, groupId);
        // A key that is not in the set leaves the set as it was, yet both recipient entries are
        // still removed.
        groups.remove(key);
        // Drops the group together with its stored recipient entries.
        activity.getApplicationContext().getSharedPreferences("wisp_combined", Context.MODE_PRIVATE)
                .edit()
                .putStringSet("combined", groups)
                .remove("to:" + key)
                .remove("to_fixed:" + key)
                .apply();
        activity.postToMain(
            new SecurityRunnable(activity, 6));
    }
  }
}
