/*
 * Measures run time with two UTC calendars: the start is fixed at construction or reset, while the
 * stop calendar either holds a stop moment or is cleared to mean "still running", so readings then
 * use the current time. Results come as UTC or default-zone timestamps and as elapsed minutes,
 * seconds and milliseconds.
 */
package de.obtanor.hebi63.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * simple StopWatch class to measure execution time of this program
 *
 */
public class StopWatch {
    private Calendar startTime;
    private Calendar stoppTime;

    public StopWatch() {
        startTime = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The clone keeps every field set, so until start() or reset() clears it the watch reads
        // as stopped at its start, with zero elapsed.
        stoppTime = (Calendar) startTime.clone();
    }

    public StopWatch(boolean start) {
        this();
        if (start) {
            this.start();
        }
    }

    public void reset() {
        this.startTime = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        this.stoppTime.clear();
    }

    /**
     * Only the stop moment is cleared; the start time from construction or reset stays.
     */
    public void start() {
        stoppTime.clear();
    }

    public void stopp() {
        stoppTime = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    public String getStartedUTC() {
        return String.format("%1$tF %1$tT.%1$tL %1$tz", this.startTime);
    }
    public String getStartedLocale() {
        return String.format("%1$tF %1$tT.%1$tL %1$tz", this.startTime.getTime());
    }

    public String getCurrentUTC() {
        Calendar endTime;

        // A cleared stop calendar has no field set, which marks a running watch.
        if (stoppTime.isSet(Calendar.MILLISECOND)) {
            endTime = (Calendar) stoppTime.clone();
        } else {
            endTime = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        }
        return String.format("%1$tF %1$tT.%1$tL %1$tz", endTime);
    }

    public String getCurrentLocale() {
        Calendar endTime;
        if (stoppTime.isSet(Calendar.MILLISECOND)) {
            endTime = (Calendar) stoppTime.clone();
        } else {
            endTime = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        }
        return String.format("%1$tF %1$tT.%1$tL %1$tz", endTime.getTime());
    }

    public String getElapsed() {
        Calendar endTime;
        if (stoppTime.isSet(Calendar.MILLISECOND)) {
            endTime = (Calendar) stoppTime.clone();
        } else {
            endTime = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        }
        final long elapsedMillis = endTime.getTimeInMillis() - startTime.getTimeInMillis();

        // The difference becomes a UTC date, so hours are dropped: 3,725,000 ms prints
        // "02:05.000".
        endTime.clear();
        endTime.setTimeInMillis(elapsedMillis);
        return String.format("%1$tM:%1$tS.%1$tL", endTime);
    }
}
