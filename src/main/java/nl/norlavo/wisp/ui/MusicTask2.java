/*
 * Runs one of five music-screen steps chosen by kind, with most of them posting results through
 * postToMain. Kind 0 measures a track and checks whether it is a favourite. Kind 1 looks up the
 * contact name. Kind 2 collects conversation addresses and names. Kind 3 toggles a favourite,
 * posts kind 4 and queues a refresh; kind 4 then clears the like state if the track is still
 * current.
 */
package nl.norlavo.wisp.ui;

import app.chat.ChatInfo;
import app.messaging.ContactNames;
import app.music.FavoritesStore;
import app.features.SmsFacade;
import app.features.SmsRepository;
import app.session.ListRecord;
import app.session.UiTask2;
import app.synth.AudioRenderer;
import app.synth.Song;
import app.synth.Song2;

import java.util.ArrayList;

public final class MusicTask2 implements Runnable {
    public final MusicActivity activity;

    public final Song2 track;

    public final int kind;

    public MusicTask2(MusicActivity activity, Song2 track, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.track = track;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                Song song = track.buildPattern();

                AudioRenderer renderer = new AudioRenderer(song, 8000, null, null);

                // Length in whole seconds, truncated: 25000 samples at sampleRate 10000 give 2.
                int seconds = (int) ((double) renderer.totalSamples / renderer.sampleRate);

                boolean favorite = FavoritesStore.load(activity).contains(track);

                activity.postToMain(new ResultUpdateRunnable(activity, track, song, seconds, favorite));

                return;
            }

            case 1: {
                final String contactName = ContactNames.lookupName(activity, activity.address);

                activity.postToMain(new DispatchTask(activity, track, contactName, 11));

                return;
            }

            case 2: {
                java.util.ArrayList<String> addresses = new java.util.ArrayList<>();

                java.util.ArrayList<String> names = new java.util.ArrayList<>();

                for (Object chat : SmsRepository.getConversations(activity)) {
                    String address = ((ChatInfo) chat).address;

                    // Each address is taken once, even when several conversations share it.
                    if (addresses.contains(address)) {
                        continue;
                    }

                    ListRecord status = SmsFacade.getStatus(activity, address);
                    // Only addresses whose status reports isDeleted() as true are kept; names
                    // stays index-aligned with addresses.
                    boolean eligible = status.isDeleted();

                    if (eligible) {
                        addresses.add(address);
                        names.add(ContactNames.lookupName(activity, address));
                    }
                }

                activity.postToMain(new UiTask2(activity, addresses, names, track, 8));

                return;
            }

            case 3: {
                FavoritesStore.toggle(activity, track);

                // The like-state update goes to the main thread as kind 4, while the list refresh
                // is queued on the executor.
                activity.postToMain(new MusicTask2(activity, track, 4));
                activity.executor.execute(new MusicTask(activity, 1));

                return;
            }

            default: {
                // Clears the like only when this track is still the current song, so a toggle that
                // finishes after the song changed leaves the new song's button alone.
                if (track.equals(activity.currentSong)) {
                    activity.liked = false;
                    activity.updateLikeButton();
                }

                return;
            }
        }
    }
}
