/*
 * Checks a Jena TDB dataset for unreadable named graphs on a timer and, when none are found,
 * copies the database directory to a sibling backup folder. scheduleBackups builds one instance,
 * and its constructor starts a background thread that calls backupResourceStore once per interval.
 * backupResourceStore first runs validateTdbStorage inside a read transaction. If corrupt graphs
 * remain, it flags the store and the thread stops. Otherwise it copies the directory into
 * "_backup_new" while holding a write transaction, then rotates that folder to "_backup", with
 * "_backup_old" holding the previous copy during the swap.
 */
package com.ibm.team.integration.reporting.model.stores;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.configs.BaseContextBuilder;
import com.ibm.team.integration.reporting.common.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.vocabulary.SparqlReporting;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * This class periodically performs a backup of the jena TDB database
 */
public class TDBResourceBackup {

    private static Logger logger = Logger.getLogger(TDBResourceBackup.class.getName());

    /**
     * Holds the single instance; only the first scheduleBackups call assigns it.
     */
    private static TDBResourceBackup tdbBackup = null;

    /**
     * Configuration key; only a value equal to "true", ignoring case, enables deleting dangling
     * query graphs during validation.
     */
    private static final String AUTO_DELETE_DANGLING_BAD_QUERIES = "autodeletedanglingbadqueries";

    private final TDBResourceStore tdbStorage;
    private final Dataset tdbDataset;
    private final String dbDirectory;

    /**
     * Created only when the interval is positive; otherwise no backups run.
     */
    private Thread backupThread;
    // by 6 hours default
    private final int BackupThreadInterval_Default = 6 * 60;
    /**
     * Minutes between backups, defaulting to 6 * 60 = 360; a configured 0 disables the thread.
     */
    private int backupInterval;

    /**
     * Later calls are ignored even if they pass a different store, dataset or directory.
     */
    public static void scheduleBackups(TDBResourceStore tdbResourceStore, Dataset dataset, String directory) {
        if (tdbBackup == null) {
            tdbBackup = new TDBResourceBackup(tdbResourceStore, dataset, directory);
        }
    }

    private TDBResourceBackup(TDBResourceStore tdbResourceStore, Dataset dataset, String directory) {
        this.tdbStorage = tdbResourceStore;
        this.tdbDataset = dataset;
        this.dbDirectory = directory;

        backupInterval = BackupThreadInterval_Default;
        String backupIntervalString = AppConfiguration.getInstance()
                .getRawProperty("jena.tdb.backup.interval");  //$NON-NLS-1$
        // A negative value keeps the default, and a non-numeric value makes parseInt throw out of
        // the constructor and therefore out of scheduleBackups.
        if (backupIntervalString != null && Integer.parseInt(backupIntervalString) >= 0) {
            backupInterval = Integer.parseInt(backupIntervalString);
        }

        if (backupInterval > 0) {
            backupThread = new Thread("JRS TDB Database Backup") { //$NON-NLS-1$
                public void run() {
                    boolean running = true;
                    boolean dbCorrupted = false;

                    // The loop ends only when a run reports corruption or the sleep is
                    // interrupted.
                    while (!dbCorrupted && running) {
                        try {
                            dbCorrupted = backupResourceStore();

                            if (!dbCorrupted) {
                                // Converts minutes to milliseconds in int arithmetic: 360 minutes
                                // gives 21,600,000 ms, and intervals above 35,791 minutes exceed
                                // the int range.
                                sleep(backupInterval * 60 * 1000);
                            }
                        } catch (InterruptedException e) {
                            running = false;
                        }
                    }
                }
            };
            BaseContextBuilder.startBackgroundJob(backupThread);
        }
    }

    /**
     * Returns true only when this run found corrupt resources. The early return yields false, so
     * the thread keeps sleeping and retrying when the dataset or directory is null or the store is
     * already flagged.
     */
    private boolean backupResourceStore() {
        boolean dbCorrupted = false;

        // first quickly check that all data is valid in the model
        if (tdbDataset == null || dbDirectory == null || tdbStorage.isDatabaseCorrupt()) {
            // previous validation call already identified problems in TDB
            return dbCorrupted;
        }

        List<String> corruptResources = new ArrayList<String>();
        // Fills corruptResources with the unreadable graphs left after draft filtering and
        // dangling-query deletion, and returns how many graphs read fully.
        int numResources = validateTdbStorage(corruptResources);

        // Timing starts after validation, so the logged seconds cover only the flagging or
        // copying.
        long startTime = System.currentTimeMillis();

        boolean backupPerformed = false;

        if (corruptResources.size() > 0) {
            // Returning true below ends the backup thread's loop, so no later backups run.
            tdbStorage.setDatabaseCorrupt();
            dbCorrupted = true;

            StringBuilder corruptList = new StringBuilder();

            for (String graphUri : corruptResources) {
                if (corruptList.length() > 0) {
                    corruptList.append("\n");
                }
                corruptList.append(graphUri);
            }

            String error = "TDB database appears to be corrupt. The following resources have issues:\n" + corruptList.toString(); //$NON-NLS-1$
            logger.error(error);
        } else {
            // there seemed to be no corrupt data, do a backup

            File dbFolder = new File(dbDirectory);
            File backupFolder = new File(dbDirectory + "_backup"); //$NON-NLS-1$
            File oldBackupFolder = new File(dbDirectory + "_backup_old"); //$NON-NLS-1$
            File newBackupFolder = new File(dbDirectory + "_backup_new"); //$NON-NLS-1$

            // Holding a write transaction keeps other TDB writers out while the files are copied.
            // Nothing is written, so the finally block aborts it.
            tdbDataset.begin(ReadWrite.WRITE);

            try {
                // The copy always starts from an empty "_backup_new" folder.
                if (!newBackupFolder.exists()) {
                    newBackupFolder.mkdirs();
                } else {
                    // clean the current backup directory
                    FileUtils.cleanDirectory(newBackupFolder);
                }
                if (oldBackupFolder.exists()) {
                    // clean up old backup
                    FileUtils.deleteDirectory(oldBackupFolder);
                }

                // create new backup
                FileUtils.copyDirectory(dbFolder, newBackupFolder);

                // by time we get here we assume that data has been copied properly

                if (backupFolder.exists()) {
                    // The rename result is not checked here. The next condition sees whether
                    // "_backup" is gone, and if it still exists the new copy is not promoted and
                    // the run logs as failed.
                    backupFolder.renameTo(oldBackupFolder);
                }

                if (!backupFolder.exists() && newBackupFolder.exists()) {
                    backupPerformed = newBackupFolder.renameTo(backupFolder);
                    // The previous backup is removed only after the new one has taken its name.
                    if (backupPerformed && oldBackupFolder.exists()) {
                        FileUtils.deleteDirectory(oldBackupFolder); // delete old backup
                    }
                }
                if (backupPerformed) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    String date = sdf.format(new Date());
                    // Records the completion time in "yyyy-MM-dd HH:mm:ss" form with the English
                    // locale.
                    AppConfiguration.getInstance().setRawProperty("jena.tdb.backup.last.date", date);
                    AppConfiguration.getInstance().unloadProperties();
                }
            } catch (Exception e) {
                // On any copy or rename error, backupPerformed keeps its last value and the
                // summary below reports failure.
                logger.error("Creation of RB's backup database failed", e); //$NON-NLS-1$
            } finally {
                tdbDataset.abort();
                tdbDataset.end();
            }
        }

        // Integer division truncates, so 2,500 ms is logged as 2 seconds.
        long deltaTime = (System.currentTimeMillis() - startTime) / 1000;

        // A corrupt run counts as failed even though no copy was attempted.
        boolean failed = dbCorrupted || !backupPerformed;
        logger.info("Backup of RB's database (" + numResources + " resources) " + (failed ? "failed" : "completed") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + " in " + deltaTime + " seconds."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        return dbCorrupted;
    }

    /**
     * Runs its graph reads inside a read transaction and ends that transaction before any dangling
     * query is deleted. The returned count excludes graphs whose reads threw.
     */
    private int validateTdbStorage(List<String> corruptResources) {
        tdbDataset.begin(ReadWrite.READ);

        int numResources = 0;
        String querySegment = "/query/";
        List<String> danglingBadQueryUrls = new ArrayList<String>();
        try {
            Iterator<String> resourceIter = tdbDataset.listNames();

            while (resourceIter.hasNext()) {
                String graphURI = resourceIter.next();

                // A try per graph lets one unreadable graph be recorded without stopping the scan.
                try {
                    Model model = tdbDataset.getNamedModel(graphURI);

                    if (model != null) {
                        // try listing every properties

                        ResIterator resources = model.listSubjects();

                        while (resources.hasNext()) {
                            Resource resource = resources.next();

                            StmtIterator stmts = resource.listProperties();

                            while (stmts.hasNext()) {
                                // Pulling each statement forces TDB to read it, so damaged data
                                // throws into the catch below.
                                if (stmts.next() == null) {
                                    break;
                                }
                            }
                        }
                        // Counted only after every statement of the graph was read.
                        numResources++;
                    }
                } catch (Exception e) {
                    corruptResources.add(graphURI);
                }
            }

            // A second pass over the graph names runs only when something failed, to map failures
            // to reports.
            if (!corruptResources.isEmpty()) {
                // check if these resources are draft reports.
                Map<String, Resource> queryToReport = new HashMap<String, Resource>();
                String reporDefSegment = "/reportdefinition/";

                resourceIter = tdbDataset.listNames();
                while (resourceIter.hasNext()) {
                    String graphURI = resourceIter.next();

                    int i = graphURI.indexOf(reporDefSegment);
                    // "> 0" means the segment must occur after the start of the URI.
                    if (i > 0) {
                        Model model = tdbDataset.getNamedModel(graphURI);
                        Resource resource = model.getResource(graphURI);
                        Resource queryResource = resource.getPropertyResourceValue(SparqlReporting.reportQuery);
                        String queryUrl = queryResource != null ? queryResource.getURI() : null;
                        if (queryUrl != null && queryUrl.length() > 0 && resource != null) {
                            queryToReport.put(queryUrl, resource);
                        }
                        // Both the report's query URL and its own definition URL map to the report
                        // resource, so a corrupt graph of either kind finds its report.
                        queryToReport.put(graphURI, resource);
                    }
                }

                List<String> draftReportUrls = new ArrayList<String>();
                // An index loop is used because entries are replaced in place with annotated text.
                for (int i = 0; i < corruptResources.size(); i++) {
                    // check if these resources are draft reports.
                    String url = corruptResources.get(i);
                    Resource repDef = queryToReport.get(url);
                    boolean isDraft = false;
                    if (repDef != null) {
                        StringBuffer sb = new StringBuffer(url);
                        String reportUrl = null;
                        // A report URL is added only when the corrupt graph is a query graph,
                        // because for a definition graph it would repeat the URL.
                        if (url.indexOf(querySegment) > 0) {
                            reportUrl = repDef.getURI();
                        }
                        String title = null;
                        if (repDef.hasProperty(DCTerms.title)) {
                            title = repDef.getProperty(DCTerms.title).getObject().toString();
                            if (ReportDefinitionBean.isDraftTitle(title)) {
                                isDraft = true;
                            }
                        }
                        if (reportUrl != null || title != null) {
                            sb.append(" ("); //$NON-NLS-1$
                            if (reportUrl != null) {
                                sb.append("ReportUrl=").append(reportUrl); //$NON-NLS-1$
                            }
                            if (title != null) {
                                if (reportUrl != null) {
                                    sb.append(", "); //$NON-NLS-1$
                                }
                                sb.append("ReportName=").append(title); //$NON-NLS-1$
                            }
                            sb.append(')');
                            // For example, a corrupt "/query/12" of a report titled X becomes
                            // "…/query/12 (ReportUrl=…/reportdefinition/5, ReportName=X)".
                            corruptResources.set(i, sb.toString());
                        }
                        if (isDraft) {
                            // The annotated string is stored, so removeAll below matches the
                            // replaced entry.
                            draftReportUrls.add(corruptResources.get(i));
                        }
                    } else if (url.indexOf(querySegment) > 0) {
                        // A query graph that no report refers to is kept in the dangling list in
                        // its unannotated form.
                        danglingBadQueryUrls.add(url);
                    }
                }
                // Corrupt draft reports are dropped here, so they alone never block a backup.
                corruptResources.removeAll(draftReportUrls);
            }
        } catch (Exception e) {
            // After an error the method still returns the count reached so far, and the partially
            // filled list is kept.
            logger.error(ErrorMsgWithCode.getExceptionMsg("ServerRename_UpdateTDBdirErr"), e); //$NON-NLS-1$
        } finally {
            tdbDataset.end();
        }
        boolean autoDeleteBadQuery = Boolean.TRUE.toString().equalsIgnoreCase(AppConfiguration.getInstance().getRawProperty(AUTO_DELETE_DANGLING_BAD_QUERIES));
        logger.info(AUTO_DELETE_DANGLING_BAD_QUERIES + " = " + autoDeleteBadQuery);
        logger.info("count of dangling bad query = " + danglingBadQueryUrls.size());
        if (autoDeleteBadQuery && danglingBadQueryUrls.size() > 0) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < danglingBadQueryUrls.size(); i++) {
                String url = danglingBadQueryUrls.get(i);
                logger.info("Found dangling bad query URL = " + url);
                int index = url.indexOf(querySegment);
                if (index != -1) {
                    // The text after "/query/" must parse as an int: "…/query/42" gives 42, while
                    // any other suffix throws. That error is caught and logged, and the URL stays
                    // in the corrupt list.
                    String suffix = url.substring(index + querySegment.length());
                    try {
                        int queryIndex = Integer.parseInt(suffix);
                        logger.info("Begin Delete Dangling Bad Query URL = " + url);
                        tdbStorage.removeQuery(queryIndex);
                        // Plain URL equality works because dangling entries were never annotated,
                        // so if every corrupt entry was a deleted dangling query, the backup
                        // proceeds.
                        corruptResources.remove(url);
                        logger.info("End of Delete Dangling Bad Query URL = " + url);
                        sb.append(url).append('\n');
                    } catch (Exception e) {
                        logger.error("Failed to delete the dangling Bad Query URL = " + url, e);
                    }
                }
            }
            if (sb.length() > 0) {
                logger.error("Automatically delete the following dangling bad queries before performing the TDB backup:\n" + sb.toString());
            }
        }
        // Deleted dangling queries do not change this count, since it was fixed during the scan.
        return numResources;
    }
}
