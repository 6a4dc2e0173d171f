/*
 * Debug helpers that write through Log: named wall-clock timers, heap usage, the current stack
 * trace, a recursive directory listing and a compact Rect format. Timers share a lazily created
 * static map from name to start time. startDurationTimer must run before endDurationTimer with the
 * same name, and the end call removes the entry, so each start pairs with one end.
 */
package fi.selbenix.common;

import android.graphics.Rect;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DebugUtils {
    /**
     * Start times in epoch milliseconds, keyed by timer name; null until the first
     * startDurationTimer call.
     */
    private static Map<String, Long> sStartTimes;

    public static void printStackTrace() {
        printStackTrace(5);
    }

    public static void printMemoryUse() {
        printMemoryUse(5);
    }

    public static void endDurationTimer(String name) {
        Map map = sStartTimes;
        // Ending a timer that was never started, or was already ended, only logs a warning.
        if (map == null || !map.containsKey(name)) {
            Log.warn("Timer not started for token: " + name);
            return;
        }
        Date date = new Date();
        long time = date.getTime();
        long time2 = sStartTimes.get(name).longValue();
        sStartTimes.remove(name);
        // The millisecond difference is converted to seconds; for example, 1234 ms prints as
        // 1.234. Locale.ROOT keeps the decimal separator a dot.
        Object[] objArr = {Double.valueOf((time - time2) / 1000.0d)};
        String format = String.format(Locale.ROOT, "%.3f", objArr);
        StringBuilder sb = new StringBuilder();
        sb.append("Duration (");
        sb.append(name);
        sb.append("): ");
        sb.append(format);
        Log.log(5, sb.toString(), null, 1);
    }

    public static void printContentsOfDirectory(File file) {
        if (!file.exists()) {
            Log.warn("Directory '" + file.getPath() + "' does not exist.");
            return;
        }
        // listFiles returns null when the path is not a directory or cannot be read.
        File[] files = file.listFiles();
        if (files == null) {
            Log.warn("Directory '" + file.getPath() + "' could not be listed.");
            return;
        }
        for (File file2 : files) {
            if (file2.isDirectory()) {
                Log.debug(file2.getAbsolutePath() + "/");
                // Recursion is depth-first. Directory lines end with '/', and file lines show the
                // size in bytes.
                printContentsOfDirectory(file2);
            } else {
                Log.debug(file2.getAbsolutePath() + ": " + file2.length());
            }
        }
    }

    public static void printMemoryUse(int priority) {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is allocated minus free, in MiB; for example, 300 MiB allocated with 100 MiB
        // free gives 200.
        long totalMemory = (runtime.totalMemory() - runtime.freeMemory()) / 0x100000L;
        long maxMemory = runtime.maxMemory() / 0x100000L;
        // Available counts heap not yet allocated as free, since it is max heap minus used.
        String message = "Used memory: " + totalMemory + " MB, max heap size: " + maxMemory + " MB, available heap size: " + (maxMemory - totalMemory) + " MB";
        Log.log(priority, message, null);
    }

    public static void printStackTrace(int priority) {
        StackTraceElement[] stackElements = new Throwable().getStackTrace();
        // Drops the frame of this method itself, so the trace starts at its caller.
        StackTraceElement[] elementsToPrint = Arrays.copyOfRange(stackElements, 1, stackElements.length);
        Log.log(priority, "--- Begin stack trace ---", null);
        for (StackTraceElement st : elementsToPrint) {
            Log.log(priority, st.toString(), null);
        }

        Log.log(priority, "--- End stack trace ---", null);
    }

    /**
     * Gives left, top, width and height; for example, Rect(10, 20, 110, 70) becomes "{ x: 10, y:
     * 20, w: 100, h: 50 }".
     */
    public static String rectString(Rect rect) {
        StringBuilder sb = new StringBuilder();
        sb.append("{ x: ");
        sb.append(rect.left);
        sb.append(", y: ");
        sb.append(rect.top);
        sb.append(", w: ");
        sb.append(rect.width());
        sb.append(", h: ");
        sb.append(rect.height());
        sb.append(" }");
        return sb.toString();
    }

    public static void startDurationTimer(String name) {
        if (sStartTimes == null) {
            sStartTimes = new HashMap();
        }
        Date date = new Date();
        // Starting a name that is already running overwrites its earlier start time.
        sStartTimes.put(name, Long.valueOf(date.getTime()));
    }
}
