/*
 * Holds a DEFAULT_FLAGS constant with a value of zero.
 */
package unnamed;

import java.util.HashMap;
import java.util.Random;

public final class SharedDefaults {

  public static final int DEFAULT_FLAGS = 0;

  static {
    Math.abs(new Random().nextInt());
    new HashMap<>();
  }
}
