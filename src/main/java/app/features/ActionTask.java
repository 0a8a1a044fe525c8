/*
 * Packs one of several deferred jobs into a Runnable, using four general-purpose slots whose
 * meaning depends on kind. Kind 0 loads a stored list, lets a consumer change it, saves it and
 * notifies listeners. Kind 1 sends a message from a headless send service and then stops that
 * service request. Kind 2 shows a finished voice recording on its touch listener. Any other kind
 * checks whether a list exists and posts a ListLaunchRunnable to the activity's UI thread.
 */
package app.features;

import android.app.Service;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.voice.VoiceNote;

import com.google.android.material.button.MaterialButton;

import java.util.function.Consumer;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.sms.HeadlessSmsSendService;
import nl.norlavo.wisp.ui.AudioEngine;
import nl.norlavo.wisp.ui.ListLaunchRunnable;
import nl.norlavo.wisp.ui.ThreadActivity;
import nl.norlavo.wisp.ui.VoiceRecordTouchListener;

public final class ActionTask implements Runnable {
   // selects which action run() performs
   public final int kind;
   /**
    * Holds a Context, a HeadlessSmsSendService or a VoiceRecordTouchListener, depending on kind.
    */
   public final Object target;
   /**
    * Holds the address string, or the VoiceNote for kind 2.
    */
   public final Object text;
   /**
    * Holds the list index, the service start id for kind 1, or the recording generation for kind
    * 2.
    */
   public final int index;
   /**
    * Holds the list Consumer, the message body, the amplitude array or the ThreadActivity,
    * depending on kind.
    */
   public final Object extra;

   /**
    * Only this constructor can produce kind 0 or kinds above 2. Kind 0 needs extra to be a
    * Consumer, and any kind other than 0, 1 or 2 needs a ThreadActivity.
    */
   public ActionTask(Context context, String address, int index, Object extra, int kind) {
      this.kind = kind;
      this.target = context;
      this.text = address;
      this.index = index;
      this.extra = extra;
   }

   @Override
   public final void run() {
      int kind = this.kind;
      boolean found = false;
      Object extra = this.extra;
      int index = this.index;
      Object text = this.text;
      Object target = this.target;
      switch (kind) {
         case 0: {
            Context context = (Context)target;
            String address = (String)text;
            Consumer consumer = (Consumer)extra;
            // A null result means there is no list at this index for the address, so nothing is
            // changed, saved or announced.
            app.list.codec.ListStore list = ListStore.findList(index, context, address);
            if (list != null) {
               // The consumer changes the list in place before it is saved.
               consumer.accept(list);

               try {
                  // A save failure is only logged, and listeners are still notified below.
                  ListStore.saveList(context, address, list);
               } catch (Exception e) {
                  Log.w("WispLists", "Could not keep a change", e);
               }

               SmsFacade.notifyListeners();
            }
            return;
         }
         case 1: {
            Service service = (HeadlessSmsSendService)target;
            String address = (String)text;
            String body = (String)extra;
            SmsFacade.deliverMessage(service, address, body, null);
            // stopSelf with a start id stops the service only if that id is the most recent start
            // request, so a newer send request keeps the service running.
            service.stopSelf(index);
            return;
         }
         case 2: {
            VoiceRecordTouchListener listener = (VoiceRecordTouchListener)target;
            VoiceNote note = (VoiceNote)text;
            int mode = note.mode;
            int frameCount = note.frameCount;
            float[] amplitudes = (float[])extra;
            MaterialButton sendButton = listener.sendButton;
            View infoView = listener.infoView;
            Context context = listener.activity;
            // only the latest recording, while still in the recorded state, is shown
            if (index == listener.generation && listener.state == 2) {
               // A recording with zero frames is reported as empty and the listener is reset, so
               // the send and delete buttons stay hidden.
               if (frameCount == 0) {
                  Toast.makeText(context, R.string.voice_empty, Toast.LENGTH_SHORT).show();
                  listener.resetState();
               } else {
                  listener.voiceNote = note;
                  listener.amplitudes = amplitudes;
                  listener.updateWaveform();
                  infoView.setContentDescription(
                     context.getString(R.string.voice_play) + ", " + note.label()
                  );
                  infoView.setClickable(true);
                  // When the host AudioEngine is paused, the label uses the fixed sound-cost
                  // string. Otherwise it uses a plural chosen by encodedSize(mode, frameCount),
                  // and the same count fills the placeholder.
                  sendButton.setText(
                     context.getString(
                        R.string.voice_send_short,
                        ((AudioEngine)listener.host).isPaused()
                           ? context.getString(R.string.chat_sound_cost)
                           : context.getResources()
                              .getQuantityString(
                                 R.plurals.cost_hint_texts,
                                 VoiceNote.encodedSize(mode, frameCount),
                                 Integer.valueOf(VoiceNote.encodedSize(mode, frameCount))
                              )
                     )
                  );
                  listener.deleteButton.setVisibility(View.VISIBLE);
                  sendButton.setVisibility(View.VISIBLE);
               }
            }
            return;
         }
         default: {
            Context context = (Context)target;
            String address = (String)text;
            ThreadActivity activity = (ThreadActivity)extra;
            // found stays false unless a list exists at this index.
            if (ListStore.findList(index, context, address) != null) {
               found = true;
            }

            // The lookup runs on the current thread, and only the result is posted to the UI
            // thread.
            activity.runOnUiThread(new ListLaunchRunnable(found, activity, address, index));
            return;
         }
      }
   }

   /**
    * The start id is stored in index so that run() can pass it to stopSelf.
    */
   public ActionTask(HeadlessSmsSendService service, String address, String body, int startId) {
      this.kind = 1;
      this.target = service;
      this.text = address;
      this.extra = body;
      this.index = startId;
   }

   /**
    * The generation is stored in index and compared with the listener's current generation, so
    * results from an older recording are dropped.
    */
   public ActionTask(VoiceRecordTouchListener listener, int generation, VoiceNote note, float[] amplitudes) {
      this.kind = 2;
      this.target = listener;
      this.index = generation;
      this.text = note;
      this.extra = amplitudes;
   }
}
