/*
 * Formats a millisecond duration as a comma-separated list of its non-zero day, hour, minute,
 * second and millisecond parts. The unit words come from Messages. A negative or zero duration
 * gives an empty string. main prints the difference between two millisecond values taken from the
 * command line.
 */
package com.ibm.team.integration.lqe.lib.utils;

import com.ibm.team.integration.lqe.lib.utils.nls.Messages;

/**
 *  Compute a human readable string for a time difference.
 *
 */
public final class TimeDiff {
    private static final long MS_IN_SEC = 1000L;
    private static final long MS_IN_MIN = MS_IN_SEC * 60;
    private static final long MS_IN_HOUR = MS_IN_MIN * 60;
    private static final long MS_IN_DAY = MS_IN_HOUR * 24;
    private static final String COMMA = ", "; //$NON-NLS-1$

    /**
     * args[0] is the start and args[1] the stop; a missing argument throws
     * ArrayIndexOutOfBoundsException and a non-numeric one throws NumberFormatException.
     */
    public static final void main(String[] args) {
        System.out.println(computeDiff(Long.parseLong(args[0]), Long.parseLong(args[1])));
    }

    private TimeDiff() { }

    public static final String computeDiff(long start, long stop) {
        // A stop earlier than the start gives a negative difference and so an empty string.
        return computeDiff(stop-start);
    }

    public static final String computeDiff(float time) {
        // The cast drops the fraction: 1500.9f becomes 1500 ms.
        return computeDiff((long)time);
    }

    public static final String computeDiff(long time) {
    	final StringBuilder buf = new StringBuilder();
        long diff = time;
        if (diff < 0) {
            return ""; //$NON-NLS-1$
        }

        // For 90061001 ms: 1 day (86400000) leaves 3661001, then 1 hour leaves 61001, 1 minute
        // leaves 1001, 1 second leaves 1 ms, and all five parts are printed.
        final long days = (long) Math.floor((double)diff / (double) MS_IN_DAY); // days
        diff = diff % MS_IN_DAY;

        final long hours = (long) Math.floor((double)diff / (double) MS_IN_HOUR); // hours
        diff = diff % MS_IN_HOUR;

        final long mins = (long) Math.floor((double)diff / (double) MS_IN_MIN); // mins
        diff = diff % MS_IN_MIN;

        final long seconds = (long) Math.floor((double)diff / (double) MS_IN_SEC); // sec
        diff = diff % MS_IN_SEC;

        final long milliseconds = diff; // left over ms

        boolean started = false;
        // A comma goes before a part only if an earlier part was written, and zero parts are
        // skipped, so 3600005 ms gives just the hour and millisecond parts.
        if (days > 0) {
            if(started) {
                buf.append(COMMA);
            }
            buf.append(days);
            buf.append(" "); //$NON-NLS-1$
            buf.append(Messages.getServerString("TimeDiff.days")); //$NON-NLS-1$
            started = true;
        }
        if (hours > 0) {
            if(started) {
                buf.append(COMMA);
            }
            buf.append(hours);
            buf.append(" "); //$NON-NLS-1$
            buf.append(Messages.getServerString("TimeDiff.hours")); //$NON-NLS-1$
            started = true;
        }
        if (mins > 0) {
            if(started) {
                buf.append(COMMA);
            }
            buf.append(mins);
            buf.append(" "); //$NON-NLS-1$
            buf.append(Messages.getServerString("TimeDiff.mins")); //$NON-NLS-1$
            started = true;
        }
        if (seconds > 0) {
            if(started) {
                buf.append(COMMA);
            }
            buf.append(seconds);
            buf.append(" "); //$NON-NLS-1$
            buf.append(Messages.getServerString("TimeDiff.secs")); //$NON-NLS-1$
            started = true;
        }
        if (milliseconds > 0) {
            if(started) {
                buf.append(COMMA);
            }
            buf.append(milliseconds);
            buf.append(" "); //$NON-NLS-1$
            buf.append(Messages.getServerString("TimeDiff.ms")); //$NON-NLS-1$
            started = true;
        }

        // Reached with nothing written only when the duration is 0.
        if (!started) {
            return ""; //$NON-NLS-1$
        }

        return buf.toString();
    }
}
