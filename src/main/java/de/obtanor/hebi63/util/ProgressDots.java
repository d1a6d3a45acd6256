package de.obtanor.hebi63.util;

/**
 * ProgressDots class
 *
 * implements a simple thread which prints a point each second to System.stdout
 */

public class ProgressDots extends Thread {
    private boolean shouldRun = false;

    /**
     * the constructor
     */
    public ProgressDots() {
        shouldRun = false;
    }

    /**
     * the "heart" of the thread, i.e. this thread writes the points to System.stdout
     *   it will contnue to run as long as the internal shouldRun flag is "true".
     *
     * @implNote it avoids to write on already "terminated" streams by its interrupted exception handler
     */
    @Override
    public void run() {
        // The flag becomes true only once the thread runs; stopRun before that point prints no
        // newline.
        shouldRun = true;
        while (shouldRun) {
            System.out.print(".");
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                // Re-sets the interrupt status and ends the thread, since stopRun interrupts the
                // sleep.
                this.interrupt();
                return;
            }
        }
    }

    /**
     * sets the shouldRun-flag to "false" in order to stop the thread
     */
    public void stopRun() {
        if (this.isAlive()) {
            this.interrupt();
        }
        // The newline ends the row of dots and is printed only once, even if stopRun is called
        // repeatedly.
        if (this.shouldRun) {
            this.shouldRun = false;
            System.out.println();
        }
    }
}
