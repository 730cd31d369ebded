/*
 * Hands out uniquely named subfolders under one temporary root for export data and deletes them
 * lazily. createExportFolder makes a folder and records it in a map keyed by the folder's name.
 * deleteExportFolder only flags that entry. A background thread started by the constructor sweeps
 * flagged entries every five minutes, removing them from the map under its lock and then deleting
 * their files outside it. clear wipes everything under the root at once, flagged or not, and the
 * map object serves as the lock for all map updates.
 */
package com.ibm.team.integration.reporting.data.cache;

import com.ibm.team.integration.reporting.common.configs.BaseContextBuilder;
import com.ibm.team.integration.reporting.data.utils.ExportUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("serial")
public class ExportDataCache {
	
	public static final String ExportData_Folder = "ExportData";
	
	private static class ExportDataCacheEntry {
		/**
		 * Folder as actually created, which may carry a numeric suffix added by
		 * createExportFolder.
		 */
		private File dataFolder;
		/**
		 * Set by deleteExportFolder; the sweep deletes only entries where this is true.
		 */
		private boolean canDelete;
		
		public ExportDataCacheEntry(File topFolder) {
			this.dataFolder = topFolder;
			this.canDelete = false;
		}
	}
	
	private final Map<String, ExportDataCacheEntry> cache = new HashMap<String, ExportDataCacheEntry>();
	private final Thread cacheCleanupThread;
	// interval for the background thread to do more aggressive cleanup of the cache (default 5 minutes)
	private final int CacheCleanupThreadInterval = 300000;	
	private File rootExportFolder = null;
	
	/**
	 * Single shared instance; creating it makes the root folder and starts the cleanup thread.
	 */
	public static ExportDataCache INSTANCE = new ExportDataCache();
	
	private ExportDataCache() {
		this.rootExportFolder = ExportUtil.createTempFolder(ExportData_Folder, true);
		
		this.cacheCleanupThread = new Thread("JRS Export Data Cache cleanup"){
			@Override
			public void run() {
				boolean running = true;
				while (running) {
					// The first sweep runs only after one full interval, so flagged folders stay
					// on disk at least until then; an interrupt during the sleep ends the loop and
					// the thread.
					try {
						// sleep until it is time for another cleanup
						sleep(CacheCleanupThreadInterval);
						
						// do cache cleanup
						performCacheCleanup();
					}
					catch (InterruptedException e) {
						running = false;
					}
				}
			};
		};
		
		BaseContextBuilder.startBackgroundJob(cacheCleanupThread);
	}

	/**
	 * Completely clear the cache.  Note that this will delete all export data
	 * regardless of whether it should be kept or not.
	 */
	public void clear() {		
		// delete any files in the directory to make sure we don't run out of disk space
		if (this.rootExportFolder.isDirectory()) {
            // Deletes the root's contents but not the root, so createExportFolder can keep using
            // it.
            for (File file : this.rootExportFolder.listFiles()) {
            	recursiveDelete(file);
            }
        }
		
		synchronized(cache) {
			// Dropping the entries means later deleteExportFolder calls for these folders find
			// nothing to flag.
			cache.clear();
		}
	}

	public File createExportFolder(String folderName) {
		File folder = new File(this.rootExportFolder, folderName);
		int modifier = 0;
		
		synchronized(cache) {
			if (folder.exists()) {
				// create a folder with a different name so that we don't step on the other folder
				while(folder.exists()) {
					// With "report" and "report1" taken, the loop stops at modifier 2 and yields
					// "report2".
					modifier++;
					folder = new File(this.rootExportFolder, folderName + Integer.toString(modifier));
				}
				
				if (folder.mkdirs()) {
					folder.deleteOnExit();
				}
				
			} else if (!folder.exists()) {
				folder.mkdirs();
			}	
		}
		
		synchronized(cache) {
			// Keyed by the final name, so deleteExportFolder must be given a folder with that same
			// name; a later folder with an equal name replaces the earlier entry.
			cache.put(folder.getName(), new ExportDataCacheEntry(folder));
		}
		return folder;
	}

	/**
	 * Mark the given export folder for deletion.  The data in this folder will
	 * not be deleted immediately but instead when the background cleanup job runs.
	 */
	public void deleteExportFolder(File folder) {
		// Looks up by name only; an unknown name is ignored.
		ExportDataCacheEntry cacheEntry = cache.get(folder.getName());
		if (cacheEntry != null)
			cacheEntry.canDelete = true;
	}
	
	/**
	 * Examine the cache and delete any export data in folders that we have been told to delete.
	 */
	private void performCacheCleanup() {
		// put the export folders that we should delete in this list so that we don't 
		// have to synchronize the cache the whole time we're deleting files
		List<File> foldersToDelete = new ArrayList<File>();
		
		synchronized(cache) {
			// need to be careful about ConcurrentModificationException so iterate over keys
			Set<String> cacheKeys = new HashSet<String>(cache.keySet());
			for (String cacheKey : cacheKeys) {
				ExportDataCacheEntry cacheEntry = cache.get(cacheKey);
				if (cacheEntry != null && cacheEntry.canDelete) {
					foldersToDelete.add(cacheEntry.dataFolder);
					cache.remove(cacheKey);
				}
			}
		}

		// if there are any folders we should delete remove their contents from the disk
		for (File folder : foldersToDelete) {
			// Done after the lock is released so long disk deletes don't block createExportFolder
			// or clear.
			recursiveDelete(folder);
		}
	}
	
	/**
	 * Recursively delete fileToDelete and all of its subfiles/directories.
	 */
	private void recursiveDelete(File fileToDelete) {
		if(fileToDelete.isDirectory()) {
        	// Children are removed first because a directory can only be deleted once it is empty.
        	for (File file : fileToDelete.listFiles()) {
            	recursiveDelete(file);
        	}
        } else {
        	try {
            	// Opening the file for writing truncates it to zero bytes, so its space is given
            	// back even if the delete below does not succeed; any error is ignored so the
            	// delete is still tried.
            	FileOutputStream fos = new FileOutputStream(fileToDelete);
                fos.write(new byte[] {});
                fos.flush();
                fos.close();
        	} catch(Exception e){
        	}
        }
		fileToDelete.delete();
	}
}
