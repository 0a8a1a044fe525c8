/*
 * Privileged action reading one named property: mode 0 asks java.security.Security and any other
 * mode asks System, and run returns null when the property is unset.
 */
package app.sysprop;

import java.security.PrivilegedAction;
import java.security.Security;

public final class PropertyReader implements PrivilegedAction {
   public final int mode;
   public final String name;

   public PropertyReader(String name, int mode) {
      this.mode = mode;
      this.name = name;
   }

   @Override
   public final Object run() {
      switch(this.mode) {
      case 0:
         return Security.getProperty(this.name);
      default:
         return System.getProperty(this.name);
      }
   }
}
