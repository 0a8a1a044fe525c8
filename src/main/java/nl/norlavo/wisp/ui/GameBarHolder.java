/*
 * Looks up the game bar's views once from a root view and offers setters for its buttons, its
 * detail line, its text style and its click behaviour. The clickEnabled and buttonsShown flags
 * record that setOnClick or setButtons has been called, and nothing here resets them. Colours and
 * drawables come from host.host, the object the GameOfferController holds.
 */
package nl.norlavo.wisp.ui;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import gamebar.GameOfferController;
import nl.norlavo.wisp.R;

/** Holds the views of the game bar in a thread. */
public final class GameBarHolder {
  public final GameOfferController host;
  public final View root;
  public final TextView title;
  public final TextView text;
  public final TextView detail;
  public final ImageView icon;
  public final View chevron;
  public final View buttons;
  public final MaterialButton primaryButton;
  public final MaterialButton secondaryButton;

  public GameBarHolder(GameOfferController host, View root) {
    this.host = host;
    this.root = root;
    root.findViewById(R.id.game_bar_head);
    icon = root.findViewById(R.id.game_bar_icon);
    title = root.findViewById(R.id.game_bar_title);
    text = root.findViewById(R.id.game_bar_text);
    detail = root.findViewById(R.id.game_bar_detail);
    chevron = root.findViewById(R.id.game_bar_chevron);
    buttons = root.findViewById(R.id.game_bar_buttons);
    primaryButton = root.findViewById(R.id.game_bar_primary);
    secondaryButton = root.findViewById(R.id.game_bar_secondary);
  }

  public boolean clickEnabled;

  public boolean buttonsShown;

  /** Shows up to two buttons; a text resource of 0 hides that button. */
  public void setButtons(
      int primaryText, Runnable primary, int secondaryText, Runnable secondary) {
    buttonsShown = true;
    // A text id of 0 makes the button GONE and leaves whatever text and listener it had before.
    primaryButton.setVisibility(primaryText != 0 ? View.VISIBLE : View.GONE);
    if (primaryText != 0) {
      primaryButton.setText(primaryText);
      // Each RunnableClickListener here gets its own number: 0 for the root, 1 for the primary
      // button and 2 for the secondary one.
      primaryButton.setOnClickListener(new RunnableClickListener(primary, 1));
    }
    secondaryButton.setVisibility(secondaryText != 0 ? View.VISIBLE : View.GONE);
    if (secondaryText != 0) {
      secondaryButton.setText(secondaryText);
      secondaryButton.setOnClickListener(new RunnableClickListener(secondary, 2));
    }
  }

  /** Appends to the detail line, separated by a space, and shows it. */
  public void appendDetail(String value) {
    CharSequence current = detail.getText();
    // Example: the current text "3 moves" with the value "white" gives "3 moves white"; a null or
    // empty current text gives just "white".
    detail.setText(current == null || current.length() == 0 ? value : current + " " + value);
    detail.setVisibility(View.VISIBLE);
  }

  public void setTextEmphasis(String value, boolean emphasis) {
    text.setText(value);
    // Emphasis picks the seal colour and the medium sans-serif face; without it the text gets the
    // muted colour and plain sans-serif.
    text.setTextColor(
        host.host.getColor(emphasis ? R.color.seal : R.color.muted));
    text.setTypeface(
        Typeface.create(emphasis ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
  }

  public void setOnClick(Runnable action) {
    clickEnabled = true;
    root.setOnClickListener(new RunnableClickListener(action, 0));
    // The list selector set as the foreground gives the bar a pressed highlight once it is
    // clickable.
    root.setForeground(host.host.getDrawable(
            android.R.drawable.list_selector_background));
  }
}
