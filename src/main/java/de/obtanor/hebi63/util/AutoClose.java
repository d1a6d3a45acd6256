package de.obtanor.hebi63.util;

import java.util.concurrent.TimeUnit;

/**
 * AutoClose class
 *
 * provides a (static) function to exit after a timeout
 */


public final class AutoClose {
    private AutoClose() {
        // prevent instantiation
    }

    /**
     * the main function which implements the "AutoClose"-features
     * @param returnCode   the return code which will be used on when terminating
     * @param secondsToWait the number of seconds to wait before terminating the program
     * @param ringTheBell   flag if a "bell" will be ringed
     */
    public static void autoClose(final int returnCode, int secondsToWait, final boolean ringTheBell) {
        // Prints the ASCII BEL character; whether it sounds depends on the console.
        if (ringTheBell) {
            System.out.print("\007");
        }
        System.out.print("automatische Beendigung in " + secondsToWait + " Sekunden ");
        // Prints one dot per second; an interrupt only re-sets the flag, so the remaining seconds
        // are counted out before exit.
        while (secondsToWait > 0) {
            secondsToWait--;
            System.out.print(".");
            try {
               TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Ends the JVM; this method never returns. A value of zero or below exits at once.
        System.exit(returnCode);
    }
    /**
     * shorter call of autoClose() without the ringTheBell-Flag
     *
     * @param returnCode   the return code which will be used on when terminating
     * @param secondsToWait the number of seconds to wait before terminating the program
     */
    public static void autoClose(final int returnCode, final int secondsToWait) {
        autoClose(returnCode, secondsToWait, false);
    }
}
