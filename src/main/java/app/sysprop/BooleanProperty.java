/*
 * Answers boolean flags by name from privileged property reads plus a per-thread map of overrides
 * held in cache.
 */
package app.sysprop;

import java.security.AccessControlException;
import java.security.AccessController;
import java.util.Map;

public abstract class BooleanProperty {
   public static final ThreadLocal cache = new ThreadLocal();

   // Looks up the security property, then the thread-local overrides, then the system property.
   public static boolean isTrue(String name) {
      try {
         String value = (String)AccessController.doPrivileged(new PropertyReader(name, 0));
         if (value == null) {
            Map overrides = (Map)cache.get();
            // A non-null security property wins even when it is not true; the override map is
            // consulted only when it is null, and a missing map or key falls through to the system
            // property.
            if (overrides == null || (value = (String)overrides.get(name)) == null) {
               value = (String)AccessController.doPrivileged(new PropertyReader(name, 1));
            }
         }

         // Case-insensitive match on exactly four letters: TRUE or True pass, while "true " or yes
         // return false.
         if (value != null && value.length() == 4 && (value.charAt(0) == 't' || value.charAt(0) == 'T')
               && (value.charAt(1) == 'r' || value.charAt(1) == 'R') && (value.charAt(2) == 'u' || value.charAt(2) == 'U')) {
            return value.charAt(3) == 'e' || value.charAt(3) == 'E';
         }
      } catch (AccessControlException e) {
      }

      // Reached for null, any other text, or an AccessControlException from either privileged
      // read.
      return false;
   }
}
