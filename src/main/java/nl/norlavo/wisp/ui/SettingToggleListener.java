/*
 * Handles three settings switches chosen by kind; each saves the new checked state to shared
 * preferences and then updates related UI. Kinds 0 and 1 write to the wisp_settings file and
 * notify SmsFacade listeners. Every other kind writes the enabled flag in wisp_combined and runs
 * the supplied refresh task instead.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.features.SmsFacade;
import app.session.SecureMessenger;
import nl.norlavo.wisp.R;

public final class SettingToggleListener implements CompoundButton.OnCheckedChangeListener {
   public final int kind;
   public final Object owner;
   /**
    * Its type depends on kind: a TextView for 0, a View for 1 and a DispatchTask otherwise.
    */
   public final Object payload;

   public SettingToggleListener(Object owner, int kind, Object payload) {
      this.kind = kind;
      this.owner = owner;
      this.payload = payload;
   }

   @Override
   public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
      int kind = this.kind;
      Object owner = this.owner;
      Object payload = this.payload;
      switch(kind) {
      case 0: {
         IntroDialogFragment fragment = (IntroDialogFragment)owner;
         TextView costsText = (TextView)payload;
         Context context = fragment.requireContext();
         SecureMessenger store = SmsFacade.store;
         // apply queues the write in the background, so the notify and the text change below do
         // not wait for it to reach disk.
         context.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).edit().putBoolean("allow_sms_exchange", isChecked).apply();
         SmsFacade.notifyListeners();
         costsText.setText(isChecked ? R.string.intro_costs_sms_on : R.string.intro_costs_sms_off);
         break;
      }
      case 1: {
         SettingsActivity settings = (SettingsActivity)owner;
         View voiceNotesRow = (View)payload;
         SecureMessenger store = SmsFacade.store;
         settings.getApplicationContext().getSharedPreferences("wisp_settings", Context.MODE_PRIVATE).edit().putBoolean("voice_notes", isChecked).apply();
         SmsFacade.notifyListeners();
         int visibility;
         // The voice notes row is VISIBLE when on and GONE when off, so it takes no layout
         // space.
         if (isChecked) {
            visibility = View.VISIBLE;
         } else {
            visibility = View.GONE;
         }

         voiceNotesRow.setVisibility(visibility);
         break;
      }
      default: {
         SettingsActivity settings = (SettingsActivity)owner;
         DispatchTask refresh = (DispatchTask)payload;
         // No listeners are notified here; the refresh task is the only follow-up.
         settings.getApplicationContext().getSharedPreferences("wisp_combined", Context.MODE_PRIVATE).edit().putBoolean("enabled", isChecked).apply();
         refresh.run();
      }
      }

   }
}
