/*
 * Holds one of two deferred actions, with its arguments in generic fields, and the constructor
 * used decides which. The MainActivity form sets mode 0: block the chat's number, delete its
 * thread if asked, then post an ActionRunnable2 with the result to the main handler. The
 * ThreadActivity form sets mode 1: show the action menu for a message and view unless the activity
 * is destroyed.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.chat.ChatInfo;
import app.chat.ChatMessage;
import app.messaging.MessageUtils;
import app.synth.Song2;

public final class ContextActionRunnable implements Runnable {
  public final int mode;

  public final AppCompatActivity target;

  /**
   * first, second, third and flag mean different things in each mode; run casts them back in the
   * order each constructor stored them.
   */
  public final Object first;

  public final Object second;

  public final boolean flag;

  public final Object third;

  public ContextActionRunnable(MainActivity target, Context context, ChatInfo chat, boolean deleteThread, String address) {
    mode = 0;
    this.target = target;
    this.first = context;
    this.second = chat;
    this.flag = deleteThread;
    this.third = address;
  }

  public ContextActionRunnable(ThreadActivity target, ChatMessage message, View v, Song2 senderId, boolean isMine) {
    mode = 1;
    this.target = target;
    this.first = message;
    this.second = v;
    this.third = senderId;
    this.flag = isMine;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0:
        final var activity = (MainActivity) target;
        final var context = (Context) first;
        final var chat = (ChatInfo) second;
        final var deleteThread = flag;
        // This is the separate address argument, not chat.address, which is what gets blocked.
        final var address = (String) third;
        var ok = MessageUtils.blockNumber(context, chat.address);
        // The thread is deleted only when blocking succeeded and deletion was requested; ok is
        // passed on either way.
        if (ok && deleteThread) {
          MainActivity.deleteThread(context, chat);
        }

        activity.mainHandler.post(
            new ActionRunnable2(activity, context, ok, address, 2));
        return;

      default:
        final var activity1 = (ThreadActivity) target;
        final var message = (ChatMessage) first;
        final var v = (View) second;
        final var senderId = (Song2) third;
        final var isMine = flag;
        if (!activity1.isDestroyed()) {
          activity1.showMessageActions(message, v, senderId, isMine);
        }
        return;
    }
  }
}
