/*
 * Builds the argument array for launching a named platform script, choosing by the os.name system
 * property between a cmd.exe form and a /bin/sh -c form, and offers OS tests and small string
 * helpers. createCommand picks a builder, and each builder appends the extension from
 * getScriptExtension, which repeats the same OS test, so any other OS ends in a RuntimeException.
 * Every OS test goes through isOsName, a case-insensitive prefix match on os.name. No state is
 * kept, so each call reads the system property again.
 */
package com.ibm.team.integration.lqe.lib.foundation.version;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to build operating-system-specific commands.
 */
public class PlatformUtility {
    /**
     * Throwing here means the class cannot be instantiated even through reflection.
     */
    private PlatformUtility() {
        throw new UnsupportedOperationException("Instance creation is not supported");
    }

    public static String[] createCommand(final String scriptName, final String command,
            final String... parameters) {
        // Windows is tested first; an os.name such as "Windows 10" matches the prefix "win", while
        // one starting with "mac" matches neither test and reaches the exception.
        if (isWindows()) {
            return createWindowsCommand(scriptName, command, parameters);
        }
        if (isUnixBasedOS()) {
            return createLinuxCommand(scriptName, command, parameters);
        }
        final String osName = getOsName();
        final String message = String.format("Unsupported platform: %s", osName); //$NON-NLS-1$
        throw new RuntimeException(message);
    }

    /**
     * Joins everything into one shell string and wraps it for /bin/sh -c, e.g. scriptName "start",
     * command "run", parameters {"a","b"} give "./start.sh run a b"; the script is found relative
     * to the launched process's working directory.
     */
    private static String[] createLinuxCommand(final String scriptName, final String command,
            final String... parameters) {
        checkNotNull(scriptName, "scriptName"); //$NON-NLS-1$
        final String extension = getScriptExtension();
        final String filename = String.format("%s.%s", scriptName, extension); //$NON-NLS-1$ //$NON-NLS-2$
        final String commandPrefix = String.format("./%s", filename); //$NON-NLS-1$

        String shellCommand = null;
        // With a null command the parameters are ignored and only "./name.sh" runs.
        if (command == null) {
            shellCommand = commandPrefix;
        } else {
            shellCommand = String.format("%s %s", commandPrefix, command); //$NON-NLS-1$

            // Parameters are joined with single spaces and no quoting, so a parameter containing a
            // space becomes several shell words.
            final String value = toSeparatedValuesString(" ", parameters); //$NON-NLS-1$
            if (value != null) {
                shellCommand = String.format("%s %s", shellCommand, value); //$NON-NLS-1$
            }
        }
        return prepareLinuxCommand(shellCommand);
    }

    /**
     * Each piece stays its own array element, e.g. scriptName "deploy", command "run" give
     * {"cmd.exe","/C","deploy.bat","run"}; unlike the Unix form, parameters are added even when
     * command is null.
     */
    private static String[] createWindowsCommand(final String scriptName,
            final String command, final String... parameters) {
        checkNotNull(scriptName, "scriptName"); //$NON-NLS-1$
        final List<String> list = new ArrayList<>(10);

        final String extension = getScriptExtension();
        final String filename = String.format("%s.%s", scriptName, extension); //$NON-NLS-1$ //$NON-NLS-2$

        list.add("cmd.exe"); //$NON-NLS-1$
        list.add("/C"); //$NON-NLS-1$
        list.add(filename);

        if (command != null) {
            // Double quotes are backslash-escaped; a null parameter element fails in checkNotNull
            // with IllegalArgumentException.
            final String escapedCommand = toStringWithEscapedDoubleQuotes(command);
            list.add(escapedCommand);
        }

        if (parameters != null) {
            for (String parameter : parameters) {
                parameter = toStringWithEscapedDoubleQuotes(parameter);
                list.add(parameter);
            }
        }

        // Because the array is exactly sized, toArray fills and returns that same array.
        final int size = list.size();
        final String[] result = new String[size];
        return list.toArray(result);
    }

    /**
     * Returns the operating system name.
     */
    public static String getOsName() {
        return getSystemProperty("os.name"); //$NON-NLS-1$
    }

    /**
     * Returns the extension for scripts on this platform.
     */
    public static String getScriptExtension() {
        // The Unix and Windows prefixes cannot both match one name, so testing them in a different
        // order than createCommand gives the same result.
        if (isUnixBasedOS()) {
            return "sh"; //$NON-NLS-1$
        }
        if (isWindows()) {
            return "bat"; //$NON-NLS-1$
        }
        final String osName = getOsName();
        final String message = String.format("Unsupported platform: %s", osName); //$NON-NLS-1$
        throw new RuntimeException(message);
    }

    /**
     * If the property is unset this returns null, and isOsName would then fail when lowercasing
     * it.
     */
    private static String getSystemProperty(final String property) {
        return System.getProperty(property);
    }

    /**
     * Determines whether the current platform is Linux.
     */
    public static boolean isLinux() {
        return isOsName("linux"); //$NON-NLS-1$
    }

    /**
     * Determines whether the current platform is Mac.
     */
    public static boolean isMac() {
        return isOsName("mac"); //$NON-NLS-1$
    }

    /**
     * Determines whether the current platform is IBMi.
     */
    public static boolean isIBMi() {
        return isOsName("OS/400"); //$NON-NLS-1$
    }

    /**
     * Determines whether the current platform is AIX.
     */
    public static boolean isAIX() {
        return isOsName("AIX"); //$NON-NLS-1$
    }

    /**
     * Determines whether the current platform is z/OS.
     */
    public static boolean isZOS() {
        return isOsName("z/OS"); //$NON-NLS-1$
    }

    /**
     * Determines whether the current platform is Solaris.
     */
    public static boolean isSunOS() {
        return isOsName("SunOS"); //$NON-NLS-1$
    }

    /**
     * Covers Linux, IBM i, AIX, z/OS and Solaris; isMac is not among them.
     */
    private static boolean isUnixBasedOS() {
        if (isLinux() || isIBMi() || isAIX() || isZOS() || isSunOS()) {
            return true;
        }
        return false;
    }

    /**
     * Determines whether the current platform is Windows.
     */
    public static boolean isWindows() {
        return isOsName("win"); //$NON-NLS-1$
    }

    /**
     * Lowercasing both sides makes the match case-insensitive, e.g. "Windows Server" becomes
     * "windows server", which starts with "win".
     */
    private static boolean isOsName(final String name) {
        String osName = getOsName();
        osName = osName.toLowerCase();
        String lowerName = name;
        lowerName = lowerName.toLowerCase();
        return osName.startsWith(lowerName);
    }

    /**
     * Determines whether the current platform is supported.
     */
    public static boolean isSupportedOS() {
        if (isUnixBasedOS() || isWindows()) {
            return true;
        }
        return false;
    }

    /**
     * The whole command is passed as the one argument after -c, so the shell itself splits and
     * interprets it.
     */
    private static String[] prepareLinuxCommand(final String command) {
        checkNotNull(command, "command"); //$NON-NLS-1$
        return new String[] { "/bin/sh", "-c", command }; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * The name only feeds the message, e.g. "scriptName must not be null".
     */
    public static void checkNotNull(final Object object, final String name) {
        if (object != null) {
            return;
        }
        final String message = String.format("%s must not be null", name); //$NON-NLS-1$
        throw new IllegalArgumentException(message);
    }

    /**
     * Returns null rather than "" for null or empty input, which createLinuxCommand relies on to
     * skip appending; ",", {"a","b","c"} gives "a,b,c", with null elements appended as "null" and
     * the 15-chars-per-value capacity only a starting size.
     */
    public static String toSeparatedValuesString(final String separator, final String... values) {
        if (values == null || values.length == 0) {
            return null;
        }
        final int size = values.length * 15;
        final StringBuffer buffer = new StringBuffer(size);
        for (int i = 0; i < values.length; i++) {
            final String value = values[i];
            buffer.append(value);
            if (i < values.length - 1) {
                buffer.append(separator);
            }
        }
        return buffer.toString();
    }

    /**
     * Returns the same string when it has no quote; otherwise each " becomes \", e.g. say "hi"
     * becomes say \"hi\".
     */
    public static String toStringWithEscapedDoubleQuotes(final String value) {
        checkNotNull(value, "value"); //$NON-NLS-1$
        final String doubleQuote = "\""; //$NON-NLS-1$
        final boolean match = value.indexOf(doubleQuote) != -1;
        if (!match) {
            return value;
        }
        final String escapedDoubleQuote = "\\\""; //$NON-NLS-1$
        return value.replace(doubleQuote, escapedDoubleQuote);
    }

}
