/*
 * Parses a version range string once in the constructor into two optional bounds with inclusive
 * flags. isIncluded then checks a Version against those bounds using Version.compareTo, and
 * toString writes the range back in bracket form.
 */
package com.ibm.team.integration.lqe.lib.foundation.version;

/**
 * A range of versions written in interval notation: "[1.0,2.0)" includes 1.0 and everything up to
 * but not including 2.0; "(" and ")" exclude a bound, "[" and "]" include it. A single version
 * with no brackets, e.g. "1.0", means that version and everything above it.
 */
public class VersionRange {

    /**
     * A null minimum or maximum means that side is unbounded.
     */
    private final Version minimum;
    private final boolean includeMinimum;
    private final Version maximum;
    private final boolean includeMaximum;

    public VersionRange(String range) {
        if (range == null || range.trim().isEmpty()) {
            throw new IllegalArgumentException("range must not be empty"); //$NON-NLS-1$
        }
        final String r = range.trim();
        final char first = r.charAt(0);
        if (first != '[' && first != '(') {
            // A bare version gives an inclusive minimum and no maximum, so "1.0" is handled like
            // "[1.0,)".
            this.minimum = new Version(r);
            this.includeMinimum = true;
            this.maximum = null;
            this.includeMaximum = false;
            return;
        }
        final char last = r.charAt(r.length() - 1);
        // The first comma splits the bounds. "[1.0,2.0)" gives a minimum of 1.0 and a maximum of
        // 2.0.
        final int comma = r.indexOf(',');
        if ((last != ']' && last != ')') || comma < 0) {
            throw new IllegalArgumentException("Invalid version range: " + range); //$NON-NLS-1$
        }
        final String min = r.substring(1, comma).trim();
        final String max = r.substring(comma + 1, r.length() - 1).trim();
        // An empty side gives a null bound, so "(,2.0]" has no minimum.
        this.minimum = min.isEmpty() ? null : new Version(min);
        this.includeMinimum = first == '[';
        this.maximum = max.isEmpty() ? null : new Version(max);
        this.includeMaximum = last == ']';
    }

    /**
     * @return whether the version lies in the range; an empty bound does not limit it
     */
    public boolean isIncluded(Version version) {
        // A null version is never in any range.
        if (version == null) {
            return false;
        }
        if (this.minimum != null) {
            // c > 0 means the minimum is above the version. With "(1.0,2.0]", version 1.0 gives c
            // == 0 and is rejected because the bound is exclusive, while 2.0 passes at the
            // inclusive maximum.
            final int c = this.minimum.compareTo(version);
            if (c > 0 || (c == 0 && !this.includeMinimum)) {
                return false;
            }
        }
        if (this.maximum != null) {
            final int c = this.maximum.compareTo(version);
            if (c < 0 || (c == 0 && !this.includeMaximum)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        // A bare "1.0" is written back as "[1.0,)", which has the same meaning.
        return (this.includeMinimum ? "[" : "(") + (this.minimum == null ? "" : this.minimum.toString()) + "," //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                + (this.maximum == null ? "" : this.maximum.toString()) + (this.includeMaximum ? "]" : ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
