/*
 * Periodically writes an HTML snapshot of the import's progress into a "status" directory that
 * sits beside the import file. The fixed-interval base service must call createNewRunnable before
 * run executes, because that call stores the task controller and creates the directory. Each run
 * fetches the importer from the servlet context and has it write its status into a new file. Once
 * the importer reports done, one last snapshot is written and later runs write nothing.
 */
package com.ibm.team.jis.lqe.pgs;

import com.ibm.team.integration.lqe.lib.pgs.importer.IPgsImporter;
import com.ibm.team.integration.lqe.lib.utils.service.FixedIntervalService;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StatusService extends FixedIntervalService implements Runnable {

    static final Log logger = LogFactory.getLog(StatusService.class);

    private final ServletContext sc;

    private ITaskController taskController;

    /**
     * Set by the first run that sees the importer done, before that run writes, so at most one
     * snapshot follows completion even if that write fails.
     */
    private boolean finalStatus=false;

    private final File statusDir;

    public StatusService(final ServletContext sc, final String importFile, final int repeatInterval, final TimeUnit timeUnit) {
        super(StatusService.class.getSimpleName(),  repeatInterval, timeUnit);
        this.sc=sc;
        final File importF = new File(importFile);
        this.statusDir=new File(importF.getParent(), "status");
    }

    @Override
    protected Runnable createNewRunnable(final ITaskController taskController) {
        this.taskController=taskController;
        this.statusDir.mkdir();
        return this;
    }

    @Override
    public void run() {
        // run works only after createNewRunnable has stored the controller; otherwise it fails at
        // once.
        if (this.taskController==null) {
            throw new IllegalStateException();
        }

        try {
            // Throws when the task has been aborted; the catch below swallows it, so the run ends
            // quietly.
            this.taskController.checkpoint();

            final IPgsImporter schema = (IPgsImporter) this.sc.getAttribute("lqe.pgs.importer");
            // No importer is registered yet, so nothing is written this round and the next
            // interval tries again.
            if (schema == null) {
                return;
            }

            if (schema.isDone()) {
                if (this.finalStatus) {
                    return;
                } else {
                    this.finalStatus=true;
                }
            }

            final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH); //$NON-NLS-1$
            // The name carries the current time only to the second, so two runs within one second
            // target the same file and the later one replaces it.
            final File file = new File(this.statusDir, df.format(new Date())+".html"); //$NON-NLS-1$

            final PrintWriter p = new PrintWriter(file);

            schema.writeStatus(p);

            p.flush();
            p.close();

        } catch (TaskAbortedException | InterruptedException e) {
            //ignore
        } catch (final Throwable t) {
            // Any other failure is logged here rather than thrown out of run.
            logger.error("", t); //$NON-NLS-1$
        }
    }

}
