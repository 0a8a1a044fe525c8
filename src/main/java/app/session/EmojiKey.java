/*
 * Value key pairing a text of at most 32 UTF-8 bytes with exactly three bytes, compared by content
 * so it can serve as a hash key.
 */
package app.session;


import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class EmojiKey {
   public final byte[] bytes;
   public final String text;

   public EmojiKey(String text, byte[] bytes) {
      if (bytes.length != 3) {
         throw new IllegalArgumentException("ref " + bytes.length);
      } else if (text.getBytes(StandardCharsets.UTF_8).length > 32) {
         throw new IllegalArgumentException("emoji");
      } else {
         // Copying keeps later changes to the caller's array out of this key.
         this.bytes = bytes.clone();
         this.text = text;
      }
   }

   @Override
   public final boolean equals(Object other) {
      if (other instanceof EmojiKey) {
         EmojiKey key = (EmojiKey)other;
         return Arrays.equals(key.bytes, this.bytes) && key.text.equals(this.text);
      } else {
         return false;
      }
   }

   @Override
   public final int hashCode() {
      // Built from the same two parts that equals compares, so equal keys always hash alike.
      return this.text.hashCode() + Arrays.hashCode(this.bytes) * 31;
   }
}
