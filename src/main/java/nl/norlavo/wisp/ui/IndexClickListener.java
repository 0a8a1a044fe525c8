/*
 * Forwards a click to the adapter's host activity as a tab choice for the stored position. Both
 * kind branches do the same thing: they cast hostActivity to ChatSheetListener and call
 * onTabSelected with the position.
 */
package nl.norlavo.wisp.ui;

import android.view.View;

public final class IndexClickListener implements View.OnClickListener {
    public final int kind;
    public final ChatAdapter host;
    public final int position;

    public IndexClickListener(ChatAdapter host, int position, int kind) { this.kind = kind; this.host = host; this.position = position; }

    @Override
    public void onClick(View v) {
        switch (kind) {
          case 0: {
            ChatAdapter host = this.host;
            int position = this.position;
            ((ChatSheetListener) host.hostActivity).onTabSelected(position);
            return;
          }
          default: {
            ChatAdapter host = this.host;
            int position = this.position;
            ((ChatSheetListener) host.hostActivity).onTabSelected(position);
          }
        }
    }
}
