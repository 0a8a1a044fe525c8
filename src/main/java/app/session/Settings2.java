package app.session;

import androidx.emoji2.text.n_2;
import app.features.MediaEngine;
import app.features.MessageStore;

public final class Settings2 {
   public final n_2 extra;
   public final MessageStore primary;
   public final n_2 secondary;
   public final n_2 tertiary;
   public final MessageStore quaternary;
   public final n_2 fifth;
   public final n_2 sixth;
   public final n_2 seventh;
   public final MediaEngine eighth;
   public final CallbackHandler ninth;

   /**
    * extra is the last parameter though declared first. Several parameters share type n_2, so
    * swapped arguments still compile.
    */
   public Settings2(MessageStore primary, n_2 secondary, n_2 tertiary, MessageStore quaternary, n_2 fifth, n_2 sixth, n_2 seventh, MediaEngine eighth, CallbackHandler ninth, n_2 extra) {
      this.extra = extra;
      this.primary = primary;
      this.secondary = secondary;
      this.tertiary = tertiary;
      this.quaternary = quaternary;
      this.fifth = fifth;
      this.sixth = sixth;
      this.seventh = seventh;
      this.eighth = eighth;
      this.ninth = ninth;
   }
}
