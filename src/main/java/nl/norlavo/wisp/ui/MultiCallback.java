/*
 * Serves as the callback for several activity results and permission requests, and as the music
 * screen's style chip listener; kind chooses the branch, and host is cast to that kind's screen.
 * Permission kinds receive a Boolean grant. The other kinds take an ActivityResult that only
 * triggers a refresh.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.view.View;


import com.google.android.material.chip.ChipGroup;

import app.messaging.ContactNames;

import app.features.GameHelper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import app.runner.LinkState;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.nearby.GgWave;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResult;

import app.synth.Genre;

/** Multiple lambda types dispatch through one callback. */
public final class MultiCallback implements ActivityResultCallback, ChatMarker, ChipGroup.OnCheckedStateChangeListener {
    public final int kind;
    public final Object host;

    public MultiCallback(int kind, Object host) {
        this.kind = kind;
        this.host = host;
    }

    /**
     * Kinds 1, 2, 6 and 11 are matched explicitly. Any other kind is taken as the pairing
     * microphone request, so its host must be a SoundPairingActivity.
     */
    @Override public void onActivityResult(Object value) {
        switch (kind) {
            case 1 -> onSecurityResult((ActivityResult) value);
            case 2 -> onDefaultSmsResult((ActivityResult) value);
            case 6 -> onContactsPermission((Boolean) value);
            case 11 -> onPillMicPermission((Boolean) value);
            default -> onPairingMicPermission((Boolean) value);
        }
    }

    private void onPillMicPermission(Boolean ok) {
        SoundPillController c = (SoundPillController) host;
        if (ok) {
            c.beginCapture();
        } else {
            // On denial the link state is reset to inactive and unconfirmed with level 10, and
            // then the UI is redrawn from it.
            LinkState s = c.state;
            s.active = false;
            s.confirmed = false;
            s.level = 10;
            c.refreshUi();
        }
    }

    private void onDefaultSmsResult(ActivityResult ignored) {
        DefaultSmsHelpActivity a = (DefaultSmsHelpActivity) host;
        a.updateStatus();
    }

    private void onContactsPermission(Boolean granted) {
        NewChatActivity a = (NewChatActivity) host;
        if (granted) {
            // The name cache is cleared so contact names are looked up again now that they can be
            // read.
            ContactNames.nameCache.clear();
            a.setDigitsMode(false);
        } else if (!a.shouldShowRequestPermissionRationale("android.permission.READ_CONTACTS")) {
            a.permanentlyDenied = true;
        }
        a.updateList();
        a.executor.execute(new UiTask(a, a.getApplicationContext(), 16));
    }

    private void onPairingMicPermission(Boolean granted) {
        SoundPairingActivity a = (SoundPairingActivity) host;
        if (granted) {
            // Without the native sound library the pairing cannot run, so the error is shown and
            // no task starts.
            if (!GgWave.loadLibrary()) {
                String m = a.getString(R.string.game_link_unavailable);
                a.errorText.setText(m);
                a.errorText.setVisibility(View.VISIBLE);
                return;
            }
            a.executor.execute(new UiTask(a, a.getApplicationContext(), 29));
        } else {
            String m = a.getString(R.string.sound_needs_mic);
            a.errorText.setText(m);
            a.errorText.setVisibility(View.VISIBLE);
        }
    }

    private void onSecurityResult(ActivityResult ignored) {
        ContactSecurityActivity a = (ContactSecurityActivity) host;
        ContactNames.nameCache.clear();
        a.loadSafetyNumber();
    }

    // Stores the ticked styles and picks another song if the current one no longer fits.
    @Override public void onCheckedChanged(ChipGroup group, List checked_ids) {
        MusicActivity c = (MusicActivity) host;
        EnumSet<Genre> ticked = EnumSet.noneOf(Genre.class);
        for (Object id : checked_ids) {
            ticked.add((Genre) group.findViewById((Integer) id).getTag());
        }
        HashSet<String> saved = new HashSet<>();
        // Styles are stored as their numeric codes in string form so that putStringSet can hold
        // them; a style with code 3 is saved as "3".
        for (Genre s : ticked) saved.add(String.valueOf(s.code));
        c.getApplicationContext().getSharedPreferences("wisp_music", Context.MODE_PRIVATE)
                .edit().putStringSet("styles", saved).apply();
        c.updateStylesHint(ticked);
        Genre current = Genre.fromCode(c.currentSong.style);
        // With no style ticked the song is left alone. Otherwise a song whose style is unknown or
        // not ticked is replaced by a random one, and startPlayback(0f) is called only if the old
        // song was playing.
        if (!ticked.isEmpty() && (current == null || !ticked.contains(current))) {
            boolean wasPlaying = c.isCurrentSongPlaying();
            c.selectSong(GameHelper.randomSong(c, c.random));
            if (wasPlaying) c.startPlayback(0f);
        }
    }
}
