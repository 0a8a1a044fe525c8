/*
 * Handles ThreadActivity's buttons, with the action chosen by caseIndex at construction. Most
 * cases queue ThreadActionRunnable or ThreadActionTask2 with an index on the background executor,
 * or pass a ThreadCallbacks to runBannerAction. Others open the QR exchange screen, switch between
 * the top bar and in-thread search, toggle sound capture, or show the encrypt choice. Search state
 * lives in ThreadActivity: case 9 opens it, 12 and 13 step the search index, and 11 closes it.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.runner.LinkState;
import app.session.UiTask;

public final class ThreadClickListener implements View.OnClickListener {
    public final int caseIndex;
    public final ThreadActivity activity;

    public ThreadClickListener(ThreadActivity context, int i) {
        this.caseIndex = i;
        this.activity = context;
    }

    @Override
    public final void onClick(View view) {
        ThreadActivity context = activity;
        int n;

        switch (caseIndex) {
            case 0:
                context.backgroundExecutor.execute(new ThreadActionRunnable(context, 5));
                return;
            case 1:
                context.backgroundExecutor.execute(new ThreadActionRunnable(context, 6));
                return;
            case 2: {
                context.runBannerAction(new ThreadCallbacks(context, 2));
                return;
            }
            case 3: {
                context.runBannerAction(new ThreadCallbacks(context, 1));
                return;
            }
            case 4:
                context.backgroundExecutor.execute(new ThreadActionTask2(context, 5));
                return;
            case 5:
                context.backgroundExecutor.execute(new ThreadActionTask2(context, 9));
                return;
            case 6:
                context.backgroundExecutor.execute(new ThreadActionTask2(context, 7));
                return;
            case 7:
                context.backgroundExecutor.execute(new ThreadActionRunnable(context, 3));
                return;
            case 8:
                // sharedSetup picks the shared intent, which also takes a null third argument;
                // otherwise the plain intent for this address is used.
                if (context.sharedSetup) {
                    Intent intent = QrExchangeActivity.createSharedIntent(context, context.address, null);
                    context.startActivity(intent);
                    return;
                } else {
                    Intent intent = QrExchangeActivity.createIntent(context, context.address);
                    context.startActivity(intent);
                    return;
                }
            case 9:
                // Switch the top bar to the search field and show the keyboard
                context.topBar.setVisibility(View.GONE);
                context.searchBar.setVisibility(View.VISIBLE);
                context.backCallback.setEnabled(true);
                // The field is cleared before focus so each search opens empty.
                context.searchInput.setText("");
                context.searchInput.requestFocus();

                InputMethodManager imm = context.getSystemService(InputMethodManager.class);
                imm.showSoftInput(context.searchInput, 1);

                Context appContext = context.getApplicationContext();
                long lastId = context.lastMessageId;
                // lastMessageId is captured now and handed, with the application context, to a
                // UiTask run on the background executor.
                context.backgroundExecutor.execute(new UiTask(context, appContext, lastId, 5));
                return;
            case 10:
                SoundPillController controller = context.chatSession;
                LinkState state = controller.state;

                // The toggle is keyed on state.active: a tap while active calls reset instead of
                // starting again.
                if (state.active) {
                    controller.reset();
                } else {
                    // active is set before the permission check, so it stays true while the
                    // RECORD_AUDIO request is pending; capture begins at once only if permission
                    // is already granted.
                    state.active = true;

                    if (controller.context.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                        controller.beginCapture();
                    } else {
                        controller.resultLauncher.launch("android.permission.RECORD_AUDIO");
                    }
                }
                return;
            case 11: {
                context.hideSearch();
                return;
            }
            case 12: {
                // -1 steps the search position back, and case 13 uses +1 to step forward.
                n = -1;
                context.moveSearchIndex(n);
                return;
            }
            case 13: {
                n = 1;
                context.moveSearchIndex(n);
                return;
            }
            case 14: {
                context.runBannerAction(new ThreadCallbacks(context, 3));
                return;
            }
            default:
                // The contact name is shown when known; a null name falls back to the raw address,
                // so both arguments may be the same string.
                String address = context.address;
                String names = context.contactName;
                WispUtils.showEncryptChoice(context, address, names == null ? address : names);
        }
    }
}
