package com.ibm.team.jis.lqe.compaction;

import com.ibm.icu.text.MessageFormat;
import com.ibm.team.jis.lqe.compaction.CompactionException.Reason;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.File;
import java.io.IOException;

/**
 * Swaps the compacted directory into the index location after moving the current index aside to
 * oldIndexTdb.
 */
public class CompactionRename {
	private final File indexLoc;
	private final File compactDir;
	private final File oldIndexTdb;

	public CompactionRename(File indexLoc, File compactDir, File oldIndexTdb) {
		this.indexLoc = indexLoc;
		this.compactDir = compactDir;
		this.oldIndexTdb = oldIndexTdb;
	}

	public void run() throws CompactionException {
		try {
			long startTime=System.currentTimeMillis();
			// Request a GC so that unreachable datasets release their file handles,
			// then keep retrying the rename until it succeeds or the timeout is reached
			System.gc(); 
			// The rename is retried every 100 ms and gives up after 240000 ms, which is 4 minutes.
			while(!indexLoc.renameTo(oldIndexTdb)){
				try {
					Thread.sleep(100);
					if(System.currentTimeMillis()-startTime>240000){
						// We're done waiting to rename
						throw new CompactionException(Reason.RENAME,MessageFormat.format(Messages.getServerString("CompactionRename.renameTimeout"),indexLoc.getPath()));
					}
				} catch (InterruptedException ex) {
					throw new CompactionException(Reason.RENAME, ex);
				}
			}
			// The compacted directory is moved in only after the old index has been moved out of
			// its place.
			if(oldIndexTdb.exists()){
				if(!compactDir.renameTo(indexLoc)){
					throw new IOException("Could not rename " + compactDir.getPath() + " to " + indexLoc.getPath());
				}
			}
		}catch(Exception e){
			// A CompactionException is passed through unchanged. Any other failure is wrapped with
			// Reason.RENAME.
			if(e instanceof CompactionException){
				throw (CompactionException)e;
			}
			throw new CompactionException(Reason.RENAME,e);
		}
	}
}
