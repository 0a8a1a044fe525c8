/*
 * Handles clicks on a MusicActivity choice dialog. It carries a SingingVoice, the option labels
 * and an int array that the caller also holds. Mode 0 (array as second argument) stores the
 * clicked index in the array's first slot and queues a task with voice, options and that index.
 * Mode 1 (array last) queues a UiTask2 with the array itself, which holds the index saved by the
 * last mode-0 click on the same array.
 */
package nl.norlavo.wisp.ui;

import android.content.DialogInterface;

import app.media.SingingVoice;
import app.session.UiTask2;

// Dialog choice handler for MusicActivity; both modes hand the work to the activity's executor.
public final class ChoiceClickListener2 implements DialogInterface.OnClickListener {
    public final int mode;
    public final MusicActivity activity;
    public final SingingVoice voice;
    public final String[] options;
    public final int[] checked;

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                // The index is written before the task is queued, so the shared array already
                // holds it when a later mode-1 click reads it.
                this.checked[0] = i;
                this.activity.executor.execute(new androidx.activity.l_2(this.voice, this.options, i, 8));
                return;
            default:
                MusicActivity musicActivity = this.activity;
                musicActivity.executor.execute(new UiTask2(musicActivity, this.voice, this.options, this.checked, 10));
                return;
        }
    }

    public ChoiceClickListener2(MusicActivity musicActivity, int[] iArr, SingingVoice singingVoice, String[] strArr) {
        this.mode = 0;
        this.activity = musicActivity;
        this.checked = iArr;
        this.voice = singingVoice;
        this.options = strArr;
    }

    public ChoiceClickListener2(MusicActivity musicActivity, SingingVoice singingVoice, String[] strArr, int[] iArr) {
        this.mode = 1;
        this.activity = musicActivity;
        this.voice = singingVoice;
        this.options = strArr;
        this.checked = iArr;
    }
}
