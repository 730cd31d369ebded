package com.ibm.team.integration.lqe.lib.dataset.tdb;

import com.hp.hpl.jena.datatypes.TypeMapper;
import com.hp.hpl.jena.query.ARQ;
import com.hp.hpl.jena.sparql.core.describe.DescribeHandlerRegistry;
import com.hp.hpl.jena.sparql.pfunction.PropertyFunctionRegistry;
import com.hp.hpl.jena.tdb.base.block.FileMode;
import com.hp.hpl.jena.tdb.sys.SystemTDB;
import com.hp.hpl.jena.tdb.transaction.TransactionManager;
import com.ibm.team.integration.lqe.lib.model.util.NonValidatingXMLLiteralType;

/**
 * Process-wide, one-time Jena/TDB setup, run from the static initializers of the TDB classes.
 */
public class TdbInitializer {
    private static final Object lock = new Object();
    private static boolean init = false;

    public static void init() {
        synchronized (lock) {
            if (init) {
                return; // don't do it twice
            }

            // The system class loader is used during setup, and the caller's context loader is
            // restored in finally.
            final ClassLoader ctxClassloader = Thread.currentThread().getContextClassLoader();

            try {

                Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());

                // Direct file mode applies only when the property parses as true, ignoring case.
                if (Boolean.valueOf(System.getProperty("lqe.jena.direct.mode", "false"))) {
                    SystemTDB.setFileMode(FileMode.direct);
                }

                // Add XML_Lit to the Jena registry
                TypeMapper.getInstance().registerDatatype(NonValidatingXMLLiteralType.nonValidatingXMLLiteralType);

                TransactionManager.QueueBatchSize = 0;

                // Turn off ARQ distinct to reduced transformation
                ARQ.getContext().set(ARQ.optDistinctToReduced, false);

                // Replace the registered describe handlers with the filtered bnode closure factory
                DescribeHandlerRegistry registry = DescribeHandlerRegistry.get();
                // Clearing first leaves the filtered factory as the only describe handler.
                registry.clear();
                registry.add(new FilteredDescribeBNodeClosureFactory());

                // Jena adds its property function registry to the global context on the first query
                // that needs it; added then by a query thread, it breaks another thread's copy of
                // that context with a ConcurrentModificationException, so it is added here.
                PropertyFunctionRegistry.get();
            } finally {
                Thread.currentThread().setContextClassLoader(ctxClassloader);
                // Set in finally, so a failure part way through still marks setup as done and
                // later calls never retry.
                init = true;
            }
        }
    }

}
