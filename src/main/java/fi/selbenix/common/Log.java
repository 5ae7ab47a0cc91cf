/*
 * Filters messages by numeric severity and tags each one with the calling class, method, line and
 * thread. Every public entry point goes through a log overload that drops a message whose level
 * number exceeds the static level. The message then goes to performLog, which finds the caller on
 * the current stack, appends any exception's stack trace and writes under one fixed tag to
 * android.util.Log, or to System.out when useDefaultJavaLogging is set. Both fields are shared
 * global state read on every call.
 */
package fi.selbenix.common;

/**
 * Provides access to log with different log levels.
 */
@SuppressWarnings("unused")
public class Log {

    /**
     * A message is written only if its level number is at most this value. With the default WARN
     * (3), ERROR (2) and WARN pass, while INFO, DEBUG and VERBOSE are dropped.
     */
    public static int level = Level.WARN;

    /**
     * When true, output goes to System.out with the level name as a prefix.
     */
    public static boolean useDefaultJavaLogging = false;

    private static final String TAG = "RICHIE";

    /**
     * Available log levels.
     */
    public static class Level {
        /**
         * Numbers rise as severity falls, which the level comparisons in log, isDebug and
         * isVerbose rely on.
         */
        public static final int ERROR = 2,
                WARN = 3,
                INFO = 4,
                DEBUG = 5,
                VERBOSE = 6;
    }

    /**
     * Interface to implement if a complex message needs to be logged. By doing so, the actual message can be defined
     * as part of an object that implements this interface.
     */
    public interface LogMessage {
        /**
         * Called only after the level check passes, so building costly text is skipped for
         * filtered levels.
         */
        String message();
    }

    public static void log(int levelValue, String message, Throwable exception) {
        // A call with neither text nor an exception still writes a visible "(null)" entry.
        if (message == null && exception == null) {
            message = "(null)";
        }
        if (levelValue > level) {
            return;
        }
        performLog(levelValue, message, exception, 0);
    }

    private static void performLog(int levelValue, String message, Throwable exception, int depth) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // The caller is taken at a fixed index from the top of the stack, which assumes a set
        // number of frames from the stack walk and from Log's own methods; depth moves the index
        // further down for callers that add wrapper frames.
        StackTraceElement caller = stack[5+depth];
        String name = caller.getClassName();
        // Produces a prefix such as "[com.example.Foo.bar:42 (main)]".
        String tag = "[" + name + "." + caller.getMethodName() + ":" + caller.getLineNumber() + " (" + Thread.currentThread().getName() + ")]";
        if (exception != null) {
            String exceptionString;
            // If building the stack trace string throws, the exception's toString() is used
            // instead.
            try {
                exceptionString = android.util.Log.getStackTraceString(exception);
            } catch (RuntimeException e) {
                exceptionString = exception.toString();
            }
            if (message == null) {
                message = exceptionString;
            } else {
                message += ", " + exceptionString;
            }
        }
        message = tag + " " + message;

        if (Log.useDefaultJavaLogging) {
            System.out.println(getLevelDescription(levelValue) + " " + message);
        } else {
            // A level value outside ERROR to VERBOSE matches no case and writes nothing.
            switch (levelValue) {
                case Level.VERBOSE:
                    android.util.Log.v(TAG, message);
                    break;
                case Level.DEBUG:
                    android.util.Log.d(TAG, message);
                    break;
                case Level.INFO:
                    android.util.Log.i(TAG, message);
                    break;
                case Level.WARN:
                    android.util.Log.w(TAG, message);
                    break;
                case Level.ERROR:
                    android.util.Log.e(TAG, message);
                    break;
            }
        }
    }

    private static String getLevelDescription(int levelValue) {
        switch (levelValue) {
            case Level.VERBOSE:
                return "VERBOSE";
            case Level.DEBUG:
                return "DEBUG";
            case Level.INFO:
                return "INFO";
            case Level.WARN:
                return "WARN";
            case Level.ERROR:
                return "ERROR";
            default:
                return "UNKNOWN";
        }

    }

    /**
     * Useful for logging expensive details that should only be executed if given level is to be recorded.
     */
    @SuppressWarnings("SameParameterValue")
    private static void log(int levelValue, LogMessage logMessage) {
        // A null LogMessage is ignored, unlike a null String, which is logged as "(null)".
        if (logMessage == null) {
            return;
        } else if (levelValue > level) {
            return;
        }
        performLog(levelValue, logMessage.message(), null, 0);
    }

    /**
     * Same as the three-argument log but passes depth through to performLog.
     */
    public static void log(int levelValue, String message, Throwable exception, int depth) {
        if (message == null && exception == null) {
            message = "(null)";
        }
        if (levelValue > level) {
            return;
        }
        performLog(levelValue, message, exception, depth);
    }

    public static boolean isVerbose() {
        return level >= Level.VERBOSE;
    }

    public static boolean isDebug() {
        return level >= Level.DEBUG;
    }

    public static void info(String message) {
        log(Level.INFO, message, null);
    }

    public static void warn(String message) {
        log(Level.WARN, message, null);
    }

    public static void error(String message) {
        log(Level.ERROR, message, null);
    }

    public static void debug(String message) {
        log(Level.DEBUG, message, null);
    }

    public static void verbose(String message) {
        log(Level.VERBOSE, message, null);
    }

    public static void info(String format, Object... formatArguments) {
        // Checking the level before String.format skips the formatting work for filtered messages.
        if (level >= Level.INFO) {
            log(Level.INFO, String.format(format, formatArguments), null);
        }
    }

    public static void warn(String format, Object... formatArguments) {
        if (level >= Level.WARN) {
            log(Level.WARN, String.format(format, formatArguments), null);
        }
    }

    public static void debug(String format, Object... formatArguments) {
        if (isDebug()) {
            log(Level.DEBUG, String.format(format, formatArguments), null);
        }
    }

    public static void verbose(String format, Object... formatArguments) {
        if (level >= Level.VERBOSE) {
            log(Level.VERBOSE, String.format(format, formatArguments), null);
        }
    }

    /**
     * With no message, performLog uses the exception's stack trace as the whole text.
     */
    public static void warn(Throwable exception) {
        log(Level.WARN, null, exception);
    }

    public static void error(Throwable exception) {
        log(Level.ERROR, null, exception);
    }

    public static void debug(Throwable exception) {
        log(Level.DEBUG, null, exception);
    }

    public static void error(LogMessage message) {
        log(Level.ERROR, message);
    }

    public static void warn(LogMessage message) {
        log(Level.WARN, message);
    }

    public static void info(LogMessage message) {
        log(Level.INFO, message);
    }

    public static void debug(LogMessage message) {
        log(Level.DEBUG, message);
    }

    public static void verbose(LogMessage message) {
        log(Level.VERBOSE, message);
    }

    public static void error(String message, Throwable exception) {
        log(Level.ERROR, message, exception);
    }

    public static void warn(String message, Throwable exception) {
        log(Level.WARN, message, exception);
    }
}
