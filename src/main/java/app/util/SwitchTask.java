package app.util;

import android.content.Context;
import android.os.Process;
import android.widget.Button;
import android.widget.TextView;

import app.delegate.TaskRunnable;
import app.media.SingingVoice;
import app.media.SongPlayer;
import app.media.SongPlayer2;
import app.synth.AudioRenderer;
import app.synth.LyricGenerator;
import app.synth.Song;
import app.synth.Wavetable;
import app.voice.VoiceNote;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A task whose work is picked by kind. Kind 1 sings the lyrics of a playing song into its
 * renderer (the "song-voice" thread). Kind 6 shows an encoded voice-note preview on its views.
 */
public final class SwitchTask implements Runnable {
    public final int kind;
    public final Object first, second, third, fourth, fifth, sixth;

    /** Kind 1: the song player, a context, the music player, the renderer, the notes and the lyrics. */
    public SwitchTask(SongPlayer player, Context context, SongPlayer2 listener, AudioRenderer stream, Song pattern,
            LyricGenerator lyrics, int kind) {
        this.kind = kind;
        this.first = player;
        this.second = context;
        this.third = listener;
        this.fourth = stream;
        this.fifth = pattern;
        this.sixth = lyrics;
    }

    /** Kind 6: the one-slot result array, the note, a context, the label and the two buttons. */
    public SwitchTask(VoiceNote[] result, VoiceNote note, Context context, TextView label, Button primary, Button secondary,
            int kind) {
        this.kind = kind;
        this.first = result;
        this.second = note;
        this.third = context;
        this.fourth = label;
        this.fifth = primary;
        this.sixth = secondary;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                sing();
                return;
            default: {
                // The note is kept for the dialog's next tap, which hands it on; its length is
                // shown and the button is usable again.
                VoiceNote note = (VoiceNote) second;
                ((VoiceNote[]) first)[0] = note;
                ((TextView) fourth).setText(note.label());
                ((Button) fifth).setEnabled(true);
                // The stop button now sends, at the note's cost in texts, and play previews it.
                int texts = VoiceNote.encodedSize(note.mode, note.frameCount);
                ((Button) fifth).setText(((Context) third).getString(nl.norlavo.wisp.R.string.voice_send,
                        ((Context) third).getResources().getQuantityString(nl.norlavo.wisp.R.plurals.cost_hint_texts, texts, texts)));
                ((Button) sixth).setVisibility(android.view.View.VISIBLE);
                return;
            }
        }
    }

    /**
     * Renders each lyric word with the speech voice and lays it over its note, starting with the
     * first note not yet played and wrapping round; each sung note is muted in the backing. Stops
     * when the song stops or singing is switched off.
     */
    public void sing() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        SongPlayer player = (SongPlayer) first;
        Context context = (Context) second;
        AudioRenderer stream = (AudioRenderer) fourth;
        Song pattern = (Song) fifth;
        LyricGenerator lyrics = (LyricGenerator) sixth;
        SongPlayer2 listener = (SongPlayer2) third;
        SingingVoice voice = SingingVoice.getInstance(context);
        // Without an offline voice the tune plays unsung; the flag lets the music screen say so.
        boolean missing = !voice.awaitReady();
        if (listener.playing != missing) {
            listener.playing = missing;
            listener.handler.post(new TaskRunnable(25, listener));
        }
        if (missing) return;
        int shift = SongPlayer2.computeKeyShift(voice, pattern, lyrics);
        boolean choir = context.getSharedPreferences("wisp_music", Context.MODE_PRIVATE).getBoolean("sing_choir", false);
        boolean vibrato = context.getSharedPreferences("wisp_music", Context.MODE_PRIVATE).getBoolean("sing_vibrato", true);
        long played = player.getPlaybackPosition();
        int count = lyrics.noteIndices.length;
        int start = 0;
        while (start < count && stream.noteStartSample(pattern.events.get(lyrics.noteIndices[start]).start) < played) {
            start++;
        }
        HashMap cache = new HashMap();
        ArrayList<Integer> muted = new ArrayList<>();
        for (int step = 0; step < count && player.voicesEnabled && !player.stopRequested
                && player.voiceThread == Thread.currentThread(); step++) {
            int line = (start + step) % count;
            Wavetable word = SongPlayer2.renderWord(voice, pattern, lyrics, line, shift, cache, choir, vibrato);
            // Rendering can take a while; a word finished after singing stopped is dropped.
            if (word == null || !player.voicesEnabled || player.stopRequested
                    || player.voiceThread != Thread.currentThread()) continue;
            stream.addSampleVoice(lyrics.noteIndices[line], word.sampleRate, word.samples);
            muted.add(lyrics.noteIndices[line]);
            int[] indices = new int[muted.size()];
            for (int i = 0; i < indices.length; i++) indices[i] = muted.get(i);
            stream.setMutedTracks(indices);
        }
    }
}
