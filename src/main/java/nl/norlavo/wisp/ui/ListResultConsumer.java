/*
 * Receives an asynchronous result and posts it to the activity's main thread inside a UiTask. In
 * mode 0 a Boolean becomes a UiTask of mode 6, and in any other mode an Integer becomes a UiTask
 * of mode 5.
 */
package nl.norlavo.wisp.ui;

import java.util.function.Consumer;

public final class ListResultConsumer implements Consumer {
  public final int mode;

  public final ListActivity activity;

  public ListResultConsumer(ListActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public void accept(Object param) {
    switch (mode) {
      case 0:
        // A parameter of any other type fails this cast with a ClassCastException.
        final var result = (Boolean) param;
        activity.postToMain(
            new UiTask(
                activity, 6, result));
        return;
      default:
        final var flags = (Integer) param;
        activity.postToMain(
            new UiTask(
                activity, 5, flags));
        return;
    }
  }
}
