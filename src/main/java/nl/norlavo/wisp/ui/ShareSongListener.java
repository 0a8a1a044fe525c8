package nl.norlavo.wisp.ui;

import android.content.DialogInterface;

import app.features.DraftSyncListener;
import app.synth.Song2;

/**
 * The Send button of the song share dialog: sends the song to the chat as an encrypted attachment
 * on the activity's executor. While a sound link to the contact is active the texts are also
 * handed to it, and the toast says the song went by sound.
 */
public final class ShareSongListener implements DialogInterface.OnClickListener {
    public final MusicActivity activity;
    public final String address;
    public final Song2 song;
    public final String name;

    public ShareSongListener(MusicActivity activity, String address, Song2 song, String name) {
        this.activity = activity;
        this.address = address;
        this.song = song;
        this.name = name;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean bySound = PhoneGameHelper.isActiveContact(address);
        DraftSyncListener sync = bySound ? new DraftSyncListener(activity.getApplicationContext()) : null;
        activity.executor.execute(new SongExportTask(activity, address, song, sync, bySound, name));
    }
}
