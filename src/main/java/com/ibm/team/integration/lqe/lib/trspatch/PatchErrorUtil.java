package com.ibm.team.integration.lqe.lib.trspatch;

public class PatchErrorUtil {
    private static final String UNDERSCORE = "_";

    /**
     * Returns true when an etag mismatch should be logged as an error. That happens when either
     * etag is null or empty, when the current etag is numerically less than the before etag, or
     * when the two cannot be compared at all.
     */
    public static boolean shouldLogErrorForEtagMismatchError(final String currentEtag, final String beforeEtag) {

        //Do the basic check of both etags being not null/empty
        if ((currentEtag == null) || currentEtag.isEmpty() || (beforeEtag == null) || beforeEtag.isEmpty()) {
            return true;
        }

        Long currentEtagL = null;
        Long beforeEtagL = null;
        //check if they are long values
        currentEtagL = parseLong(currentEtag);
        beforeEtagL = parseLong(beforeEtag);
        //if they are long values then do the basic check,
        if ((currentEtagL != null) && (beforeEtagL != null)) {
            if (currentEtagL.compareTo(beforeEtagL) < 0) {
                return true;
            }
            //current etag is not less than before etag, that is a valid case
            return false;
        }

        // Fallback for etags with a suffix. The numbers after the last underscore are compared, so
        // "x_12" against "x_9" gives 12 >= 9 and no error. A trailing underscore leaves an empty
        // suffix, which counts as not comparable.
        currentEtagL = parseLong(parseAppendedValue(currentEtag, UNDERSCORE));
        beforeEtagL = parseLong(parseAppendedValue(beforeEtag, UNDERSCORE));
        //if the values appended after the last underscore are long values, do the basic check on them
        if ((currentEtagL != null) && (beforeEtagL != null)) {
            if (currentEtagL.compareTo(beforeEtagL) < 0) {
                return true;
            }
            //current etag's appended value is not less than before etag's, that is a valid case
            return false;
        }

        //etags could not be compared
        return true;
    }

    private static String parseAppendedValue(final String etag, final String token) {
        if (etag == null) {
            return null;
        }
        if ((token == null) || token.isEmpty()) {
            return null;
        }
        int i = etag.lastIndexOf(token);
        if (i < 0) {
            return null;
        }
        return etag.substring(i + token.length());

    }

    /**
     * Returns null instead of throwing for null or non-numeric input, and callers treat null as
     * not comparable.
     */
    private static Long parseLong(final String etag) {
        try {
            return Long.parseLong(etag);
        } catch (NumberFormatException nfe) {
            //swallow
            return null;
        }
    }

}
