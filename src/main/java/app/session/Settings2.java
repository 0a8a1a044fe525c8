/*
 * Groups ten collaborators in final fields: two MessageStore instances, six IdGenerator instances,
 * a MediaEngine and a CallbackHandler. It has no logic of its own. The constructor stores each
 * reference as given, with no copying or null checks, so two fields can hold the same object.
 */
package app.session;

import app.features.MediaEngine;
import app.features.MessageStore;

public final class Settings2 {
   public final IdGenerator extra;
   public final MessageStore primary;
   public final IdGenerator secondary;
   public final IdGenerator tertiary;
   public final MessageStore quaternary;
   public final IdGenerator fifth;
   public final IdGenerator sixth;
   public final IdGenerator seventh;
   public final MediaEngine eighth;
   public final CallbackHandler ninth;

   /**
    * extra is the last parameter though declared first. Several parameters share type IdGenerator, so
    * swapped arguments still compile.
    */
   public Settings2(MessageStore primary, IdGenerator secondary, IdGenerator tertiary, MessageStore quaternary, IdGenerator fifth, IdGenerator sixth, IdGenerator seventh, MediaEngine eighth, CallbackHandler ninth, IdGenerator extra) {
      // The fields are told apart only by these position names, so a reader must pick them by
      // name, never by type.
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
