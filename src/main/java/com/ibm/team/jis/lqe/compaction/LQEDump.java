package com.ibm.team.jis.lqe.compaction;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.tdb.TDBFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;

public class LQEDump {

	private static Log _log = LogFactory.getLog(LQEDump.class);

	/**
	 * Writes every quad of the TDB store at indexLoc to outputFile as gzip N-Quads. A null
	 * argument throws IllegalArgumentException; any other failure becomes COMPACTION_FAIL.
	 */
	public static void performDump(final File indexLoc, final File outputFile)
			throws CompactionException {
		OutputStream nqOut = null;
		Dataset inputDataSet = null;
		if (indexLoc != null && outputFile != null) {
			try {
				inputDataSet = TDBFactory.createDataset(indexLoc
						.getCanonicalPath());
				// A read transaction keeps the export consistent while RDFDataMgr streams the
				// whole dataset.
				inputDataSet.begin(ReadWrite.READ);

				nqOut = new GZIPOutputStream(new FileOutputStream(outputFile));
				RDFDataMgr.write(nqOut, inputDataSet, Lang.NQUADS);
				nqOut.close();
			} catch (IOException e) {
				throw new CompactionException(CompactionException.Reason.COMPACTION_FAIL, e);
			} catch (Exception e) {
				throw new CompactionException(CompactionException.Reason.COMPACTION_FAIL, e);
			} finally {
				if (inputDataSet != null) {
					inputDataSet.close();
				}

				// Closing the gzip stream writes its trailer, so it must run even after a failed
				// write. A close error after a successful write fails the dump above; here it is only logged.
				if (nqOut != null) {
					try {
						nqOut.close();
					} catch (IOException e) {
						_log.error(e);
					}
				}
			}
		} else {
			throw new IllegalArgumentException(
					"Invalid arguments for compaction dump operation");
		}
	}
}
