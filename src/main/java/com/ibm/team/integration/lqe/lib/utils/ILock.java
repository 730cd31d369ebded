/*
 * Declares a lock test that may fail with an I/O error.
 */
package com.ibm.team.integration.lqe.lib.utils;

import java.io.IOException;

public interface ILock {
    public boolean hasLock() throws IOException ;
}
