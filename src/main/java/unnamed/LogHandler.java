/*
 * Default logging hook that returns the shared default options and formatter and drops every
 * message passed to log.
 */
package unnamed;

import java.util.logging.Level;

public class LogHandler {
  public LogOptions getOptions() {
    return LogOptions.DEFAULT;
  }

  public void log(String message, Level level, boolean isPending) {
  }

  public LogFormatter getFormatter() {
    return LogFormatters.DEFAULT;
  }
}
