/*
 * Runs one share step for CombinedChatActivity, chosen by mode. Mode 0 gathers the latest sender,
 * fixed target, chat session, names and contacts, then posts them to the main handler as a
 * ChatLoadedTask. Any other mode presents a result: a null line list puts the text back into the
 * input with a toast, and otherwise the lines go to a plain-text share chooser.
 */
package nl.norlavo.wisp.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.chat.ChatSession;
import app.chat.ChatLoadCallback;
import app.messaging.LastSmsTimeFunction;
import app.messaging.MessageUtils;
import app.messaging.NotificationHelper;
import nl.norlavo.wisp.R;

public record ShareTask(CombinedChatActivity activity, List<String> lines, String text, int mode)
    implements Runnable {

  @Override
  public void run() {
    CombinedChatActivity self = activity;
    switch (mode) {
      case 0:
        {
          // all must be non-empty because its first line is looked up as the fixed target.
          List<String> all = lines;
          String latestSender = NotificationHelper.latestBy(all, new LastSmsTimeFunction(self, 1));
          boolean singleContact = MessageUtils.getFixedTarget(self, all.get(0)) != null;
          ChatSession session = ChatSession.open(self, text);
          HashMap<String, String> names = ChatLoadCallback.load(self, all);
          ArrayList chatContacts =
              MessageUtils.withContactNames(self, all, self.ownerName);
          // The loaded values reach the activity through mainHandler, so the ChatLoadedTask runs
          // on that handler's thread, not here.
          self.mainHandler.post(new ChatLoadedTask(
              self, session, all, chatContacts, latestSender, text, names, singleContact));
        }
        break;
      default:
        // A null list means no share text was produced, so the text is restored to the input and a
        // toast reports it.
        if (lines == null) {
          self.inputField.setText(text);
          Toast.makeText(self, R.string.share_not_made, Toast.LENGTH_LONG).show();
        } else {
          // Lines are joined with a newline, e.g. two lines become one text with a single line
          // break.
          Intent share =
              new Intent(Intent.ACTION_SEND)
                  .setType("text/plain")
                  .putExtra(Intent.EXTRA_TEXT, String.join("\n", lines));
          // A chooser lets the user pick the receiving app. If no app can take the intent, a toast
          // is shown instead of crashing.
          try {
            self.startActivity(
                Intent.createChooser(
                    share, self.getString(R.string.share_title, self.ownerName)));
          } catch (ActivityNotFoundException e) {
            // No installed app can receive shared text.
            Toast.makeText(self, R.string.share_no_app, Toast.LENGTH_LONG).show();
          }
        }
        break;
    }
  }
}
