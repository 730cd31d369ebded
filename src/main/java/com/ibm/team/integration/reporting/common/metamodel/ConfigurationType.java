/*
 * Lists the kinds of configuration. Each kind pairs an icon file name with a flag that marks it as
 * global or local: the four GLOBAL_ kinds are global, and the three LOCAL_ kinds and UNKNOWN are
 * not.
 */
package com.ibm.team.integration.reporting.common.metamodel;

public enum ConfigurationType
{
    GLOBAL_STREAM("globalStream.svg", true), 

    GLOBAL_BASELINE_STAGING_STREAM("globalStagingStream.svg", true),

    GLOBAL_BASELINE("globalBaseline.svg", true), 

    GLOBAL_PERSONAL_STREAM("globalPersonalStream.svg", true), 

    LOCAL_STREAM("stream.svg", false),

    LOCAL_CHANGE_SET("changeSet.svg", false), 

    LOCAL_BASELINE("baseline.svg", false),

    UNKNOWN("unknownConfiguration", false);

    private final String iconFilename;

    private final boolean isGlobal;

    /**
     * Both fields are final and set only here, so a constant's icon name and global flag never
     * change.
     */
    private ConfigurationType(String iconFilename,boolean isGlobal) {
        this.iconFilename = iconFilename;
        this.isGlobal = isGlobal;
    }

    public boolean isGlobal()
    {
        return isGlobal;
    }

    public String getIconFilename()
    {
        return iconFilename;
    }
}
