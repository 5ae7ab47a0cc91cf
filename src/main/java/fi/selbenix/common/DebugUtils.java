package fi.selbenix.common;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DebugUtils {

    /**
     * Created lazily; the map is not synchronized, so timers should be used from a single thread.
     */
    private static Map<String, Long> sStartTimes = null;

    public static void printMemoryUse() {
        printMemoryUse(5);
    }

    public static void printMemoryUse(int level) {
        Runtime runtime = Runtime.getRuntime();
        // Converts bytes to whole MB by integer division, so 1,572,864 bytes shows as 1 MB.
        long currentUse = (runtime.totalMemory() - runtime.freeMemory())/(1024*1024);
        long maxHeap = runtime.maxMemory()/(1024*1024);
        long availHeap = maxHeap - currentUse;
        Log.log(level, "Used memory: "+currentUse+" MB"+
                        ", max heap size: "+maxHeap+" MB"+
                        ", available heap size: "+availHeap+" MB",
                null);
    }

    /**
     * Logs a warning and returns if the path is missing.
     */
    public static void printContentsOfDirectory(File f) {
        if ( !f.exists() ) {
            Log.warn("Directory '"+f.getPath()+"' does not exist.");
            return;
        }

        // Recursively walk directories and print the file name and size.
        for ( File each : f.listFiles() ) {
            if ( each.isDirectory() ) {
                Log.debug(each.getAbsolutePath() + "/");
                printContentsOfDirectory(each);
            } else {
                Log.debug(each.getAbsolutePath()+": "+each.length());
            }
        }
    }

    public static void printStackTrace() {
        printStackTrace(5);
    }

    public static void printStackTrace(int level) {
        StackTraceElement[] allTraceElements = new Throwable().getStackTrace();
        // Drops this method's own frame so the trace starts at the caller.
        int elementsToDrop = 1;
        StackTraceElement[] traceElements = Arrays.copyOfRange(allTraceElements, elementsToDrop, allTraceElements.length);
        Log.log(level, "--- Begin stack trace ---", null);
        for (StackTraceElement element : traceElements) {
            Log.log(level, element.toString(), null);
        }
        Log.log(level, "--- End stack trace ---", null);
    }

    /**
     * Start measuring the time a single operation takes, using an arbitrary string token to assign an identifier
     * to the task so that it can be used while being measured concurrently with other tasks.
     *
     * @param token representing a time measurement
     */
    public static void startDurationTimer(String token) {
        if (sStartTimes == null) {
            sStartTimes = new HashMap<>();
        }
        // Starting again with the same token overwrites the earlier start time.
        sStartTimes.put(token, new Date().getTime());
    }

    /**
     * Similar to startDurationTimer, but the measurement ends and the operation's total duration
     * is logged.  The duration's associated token is removed from the timer's registry of running
     * timers, and the time it took for the timer to be stopped after it was started is logged.
     *
     * @param token The {@code token} of an ongoing timer
     */
    public static void endDurationTimer(String token) {
        if (sStartTimes != null && sStartTimes.containsKey(token)) {
            long start = sStartTimes.get(token);
            long end = new Date().getTime();
            long durationInMilliseconds = end - start;
            sStartTimes.remove(token);
            // Milliseconds are shown as seconds with three decimals, so 1534 ms is logged as
            // "1.534". Locale.ROOT keeps the decimal point the same in every locale.
            Log.log(5, "Duration (" + token + "): " + String.format(Locale.ROOT, "%.3f", (double) durationInMilliseconds / 1000), null, 1);
        } else {
            Log.warn("Timer not started for token: " + token);
        }
    }

}
