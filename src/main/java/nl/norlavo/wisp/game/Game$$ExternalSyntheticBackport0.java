/*
 * Combines values into hash codes by folding them left to right as hash * 31 + next, so argument
 * order changes the result. It also formats values as a bracketed name=value string and builds an
 * immutable four-element set.
 */
package nl.norlavo.wisp.game;

import java.util.Objects;
import java.util.Set;

public final class Game$$ExternalSyntheticBackport0 {
  public static int m(int hash, Object value) {
    return hash * 31 + Objects.hashCode(value);
  }

  public static int m(long first, float second, Object third) {
    return (((Long.hashCode(first) * 31) + Float.hashCode(second)) * 31) + Objects.hashCode(third);
  }

  public static int m(Object first, Object second) {
    return Objects.hashCode(first) * 31 + Objects.hashCode(second);
  }

  public static int m(boolean first, Object second) {
    return Boolean.hashCode(first) * 31 + Objects.hashCode(second);
  }

  public static int m(boolean first, boolean second, Object third, Object fourth) {
    return ((Boolean.hashCode(first) * 31 + Boolean.hashCode(second)) * 31
            + Objects.hashCode(third))
        * 31
        + Objects.hashCode(fourth);
  }

  /**
   * Pairs each semicolon-separated name with the value at the same index. For example, names "a;b"
   * with values {1, 2} and type Point give "Point[a=1, b=2]". values needs at least as many
   * entries as there are names.
   */
  public static String m(Object[] values, Class type, String names) {
    String[] parts;
    // An empty names string yields no parts, so the result is "Point[]". split(";") would instead
    // return one empty part.
    if (names.length() == 0) {
      parts = new String[0];
    } else {
      parts = names.split(";");
    }
    StringBuilder builder = new StringBuilder();
    builder.append(type.getSimpleName()).append("[");
    for (int i = 0; i < parts.length; i++) {
      builder.append(parts[i]).append("=").append(values[i]);
      if (i != parts.length - 1) {
        builder.append(", ");
      }
    }
    return builder.append("]").toString();
  }

  /**
   * Set.of throws if any argument is null or if any two are equal.
   */
  public static Set m(Object first, Object second, Object third, Object fourth) {
    return Set.of(first, second, third, fourth);
  }
}
