/*
 * One click listener shared by five unrelated actions. kind picks the branch and fixes how target,
 * arg1 and arg2 are cast, so a mismatch throws ClassCastException at click time. The branches open
 * the disappearing-messages period dialog and hand data from a ChatAdapter to its host activity in
 * two ways. The last two extend a countdown shown in a TextView and stop voice playback with its
 * dialog.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.attachment.Sketch;
import app.chat.ChatMessage;
import app.session.DisappearUtil;
import app.session.LabelSecret;
import app.session.RangeInfo;
import app.session.UiTask;
import app.voice.VoiceRecorder;

/**
 * Click listener whose behaviour is chosen by {@code kind}; the objects it works on
 * are passed in as {@code target}, {@code arg1} and {@code arg2}.
 */
public final class MultiActionClickListener implements View.OnClickListener {

    public final int kind;
    public final Object target;
    public final Object arg1;
    public final Object arg2;

    public MultiActionClickListener(Object target, Object arg1, Object arg2, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            /* Lets the user choose the disappearing-messages period for the contact. */
            case 0: {
                ContactSecurityActivity activity = (ContactSecurityActivity) target;
                String contactName = (String) arg1;
                RangeInfo current = (RangeInfo) arg2;
long start = current.start;
java.util.ArrayList list = new java.util.ArrayList();
// 0 stands for off and always comes first, before the periods from DisappearUtil.durations, which
// must hold Long values for the cast below.
list.add(0L);
list.addAll(DisappearUtil.durations);
DialogBuilder dialog = new DialogBuilder(activity, activity.getString(nl.norlavo.wisp.R.string.disappearing_choose, contactName));
int size = list.size();
int i = 0;
while (i < size) {
    Object object = list.get(i++);
    long durations = (Long) object;
    // An entry is marked only when it equals current.start; if none matches, no entry is marked.
    boolean isSelected = durations == start;
    String label = durations == 0L ? activity.getString(nl.norlavo.wisp.R.string.disappearing_off) : DisappearUtil.formatDuration(durations);
    // The selected entry gets the now text, an unselected off entry gets its own line, and all
    // other entries have no subtitle.
    String subtitle = isSelected ? activity.getString(nl.norlavo.wisp.R.string.disappearing_now) : durations == 0L ? activity.getString(nl.norlavo.wisp.R.string.disappearing_off_line) : null;
    // Any value outside the listed periods gets the generic ic_timer icon.
    int icon = durations == 0L ? nl.norlavo.wisp.R.drawable.ic_period_off : durations == 900L ? nl.norlavo.wisp.R.drawable.ic_period_15m : durations == 3600L ? nl.norlavo.wisp.R.drawable.ic_period_1h : durations == 21600L ? nl.norlavo.wisp.R.drawable.ic_period_6h : durations == 43200L ? nl.norlavo.wisp.R.drawable.ic_period_12h : durations == 86400L ? nl.norlavo.wisp.R.drawable.ic_period_1d : durations == 604800L ? nl.norlavo.wisp.R.drawable.ic_period_1w : durations == 2419200L ? nl.norlavo.wisp.R.drawable.ic_period_4w : nl.norlavo.wisp.R.drawable.ic_timer;
    // Picking the already selected entry runs ModeTaskRunnable(0); any other entry runs a UiTask
    // carrying the contact name and that duration.
    dialog.addBadgedItem(icon, label, subtitle, isSelected, isSelected ? new ModeTaskRunnable(0) : new UiTask(activity, contactName, durations, 1));
}
dialog.show();
        break;
    }
            /* Passes the message and its data on to the adapter's listener. */
            case 1: {
                ChatAdapter adapter = (ChatAdapter) target;
                ChatMessage identity = (ChatMessage) arg1;
                LabelSecret labelSecret = (LabelSecret) arg2;
((ChatSheetListener) adapter.hostActivity).onItemUpdated(identity, labelSecret);
        break;
    }
            /* Passes the drawing and the message's address on to the adapter's listener. */
            case 2: {
                ChatAdapter adapter = (ChatAdapter) target;
                Sketch drawing = (Sketch) arg1;
                ChatMessage identity = (ChatMessage) arg2;
((ChatSheetListener) adapter.hostActivity).onAttachmentAdded(drawing, identity.address);
        break;
    }
            /* Adds 60 seconds to the remaining time and shows the new value. */
            case 3: {
                Object[] args = new Object[1];
                int[] rem = (int[]) target;
                TextView label = (TextView) arg1;
                Context activity = (androidx.appcompat.app.AppCompatActivity) arg2;
// rem is a one-element holder that the listener's creator also holds; with rem[0] = 30 it becomes
// 90 and the label shows 91.
int av = rem[0];
rem[0] = av + 60;
args[0] = Integer.valueOf(av + 61);
String str = activity.getString(nl.norlavo.wisp.R.string.secret_seconds_left, args);
label.setText(str);
        break;
    }
            /* Stops the player and closes the dialog. */
            default: {
                VoiceRecorder voiceRecorder = (VoiceRecorder) target;
                SoundPlayer player = (SoundPlayer) arg1;
                androidx.appcompat.app.AppCompatDialog dialog = (androidx.appcompat.app.AlertDialog) arg2;
// The stop flag is set on the recorder before the player stops and the dialog closes.
voiceRecorder.stopRequested = true;
player.stop();
dialog.dismiss();
        break;
    }
        }
    }
}
