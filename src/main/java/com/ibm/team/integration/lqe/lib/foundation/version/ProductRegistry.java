/*
 * Turns the leading numeric part of a string into a Version, using the same pattern that Version
 * parses.
 */
package com.ibm.team.integration.lqe.lib.foundation.version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProductRegistry {
    public static Version getVersion(final String versionString) {
        final Matcher matcher = VERSION_PATTERN.matcher(versionString);
        // lookingAt anchors only at the start, so "7.0.2 build" yields 7.0.2, while a string with
        // leading whitespace or no leading digit throws IllegalStateException.
        if (matcher.lookingAt()) {
            return new Version(matcher.group());
        }
        final String message = String.format("The version string \"%s\" is not properly formatted.", //$NON-NLS-1$
                versionString);
        throw new IllegalStateException(message);
    }

    private static final Pattern VERSION_PATTERN = Pattern
            .compile("\\d+(\\.\\d+(\\.\\d+(\\.\\S+)?)?)?"); //$NON-NLS-1$
}
