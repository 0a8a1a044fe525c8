/*
 * Receives a text result for a thread screen, with the action chosen by index. Index 0 passes the
 * result and the original text to ThreadActionRunnable2 action 3 on the background executor. Any
 * other index merges the result into the input field and marks the draft for saving.
 */
package nl.norlavo.wisp.ui;

import java.util.function.Consumer;

import app.messaging.MessageUtils;

public final class ThreadTextConsumer implements Consumer {
    public final ThreadActivity activity;
    public final int index;
    public final String original;

    public ThreadTextConsumer(ThreadActivity activity, String original, int index) {
        this.index = index;
        this.activity = activity;
        this.original = original;
    }
    @Override
    public final void accept(Object value) {
        int i = this.index;
        String str = this.original;
        ThreadActivity threadActivity = this.activity;
        String s = (String) value;
        switch (i){
            case 0: {
                threadActivity.backgroundExecutor.execute(new ThreadActionRunnable2(threadActivity, str, s, 3));
            }
            break;
            default: {
                // Does nothing once the activity is destroyed. The field is replaced only while it
                // still equals the original, with null counting as empty, so anything typed since
                // then is kept. The merged text is written only when it differs, and the cursor
                // moves to its end.
                if (threadActivity.isDestroyed()) {
                    return;
                }
                String str2 = threadActivity.inputField.getText().toString();
                String str3 = str == null ? "" : str;
                if (str2.equals(str3)) {
                    String joinLines = MessageUtils.joinLines(s, str);
                    if (!joinLines.equals(str2)) {
                        threadActivity.inputField.setText(joinLines);
                        threadActivity.inputField.setSelection(joinLines.length());
                    }
                }
                // The draft is marked for saving even when the field was left unchanged.
                threadActivity.pendingDraftSave = true;
                return;
            }
        }
    }
}
