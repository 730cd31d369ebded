/*
 * Command-line entry point that loads a gzip-compressed dump file into a TDB dataset. The first
 * argument is the dump path and the second is the target directory. The dataset is closed whether
 * or not the load succeeds. Any failure, including opening the dataset, is rethrown as a
 * CompactionException with reason COMPACTION_FAIL.
 */
package com.ibm.team.jis.lqe.compaction;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.tdb.TDBFactory;
import com.hp.hpl.jena.tdb.TDBLoader;
import com.hp.hpl.jena.tdb.sys.TDBInternal;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LQELoader {

	private static Dataset outputDataset;

	public static void main(String[] args) throws Exception {
		Logger.getRootLogger().setLevel(Level.OFF);
		// These argument reads sit outside the try, so a missing argument throws
		// ArrayIndexOutOfBoundsException unwrapped instead of a CompactionException.
		String dumpFile = args[0];
		File compactDir = new File(args[1]);

		try {
			outputDataset = TDBFactory.createDataset(compactDir
					.getCanonicalPath());
			TDBLoader loader = new TDBLoader();
			try {
				loader.loadDataset(TDBInternal.getDatasetGraphTDB(outputDataset), new GZIPInputStream(
						new FileInputStream(dumpFile)));
			}
			finally{
				outputDataset.close();
			}

		} catch (Exception e) {
			throw new CompactionException(CompactionException.Reason.COMPACTION_FAIL, e);
		}

	}

}
