/*
 * Builds a throwable whose message appends the cause's class and message, reusing the cause's
 * stack trace, or the current one otherwise.
 */
package fi.selbenix.maggio.library;

public class LoggingThrowable extends Throwable {
  public LoggingThrowable(String message, Throwable cause) {
    super(message + (cause != null ? " (" + cause.getClass().toString() + ": " + cause.getMessage() + ")" : " (no exception)"));

    if (cause != null) {
      setStackTrace(cause.getStackTrace());
    } else {
      setStackTrace(new Throwable().getStackTrace());
    }
  }
}
