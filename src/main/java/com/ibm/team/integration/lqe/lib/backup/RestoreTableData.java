package com.ibm.team.integration.lqe.lib.backup;

import java.util.Collection;

/**
 * A struct class that holds all the information needed to restore a table.
 * 
 * @see IRestoreAdvisor#getTablesToRestore()
 */
public class RestoreTableData {

    private final Collection<String> possibleNamesInBackup;

    private final String nameInDatabase;

    /**
     * Neither argument is checked or copied. The caller's collection is kept as given, and later
     * changes to it show through getPossibleNamesInBackup.
     */
    public RestoreTableData(Collection<String> possibleNamesInBackup, String nameInDatabase) {
        this.possibleNamesInBackup = possibleNamesInBackup;
        this.nameInDatabase = nameInDatabase;
    }

    /**
     * @return A Collection of the table names that could have been backed up
     *         previously. Exists for backwards compatibility when a table name
     *         was possibly changed.
     */
    public Collection<String> getPossibleNamesInBackup() {
        return this.possibleNamesInBackup;
    }

    /**
     * @return the name of the table to be restored in the database
     */
    public String getNameInDatabase() {
        return this.nameInDatabase;
    }
}
