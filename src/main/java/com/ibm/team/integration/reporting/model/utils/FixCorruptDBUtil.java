/*
 * Rebuilds a Jena TDB database directory by dumping its named graphs as N-Quads and reloading the
 * dump into a fresh directory, which is then copied back to the original path. main picks the
 * location and a run timestamp, and updateTDB then runs setupOldDir, dumpData, loadData and
 * cleanupWorkSpace in that order. setupOldDir moves the original to a timestamped _old directory,
 * and dumpData streams quads from a background thread through a pipe into two dump files in a
 * workspace. loadData runs tdbloader on one of those files into a timestamped _new directory. All
 * state lives in static fields set by main and setupOldDir, so the steps only work in this order.
 */
package com.ibm.team.integration.reporting.model.utils;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.tdb.TDBFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;

import tdb.tdbloader;

public class FixCorruptDBUtil {

	/**
	 * The pattern has no spaces or colons, so its output can be part of directory names such as
	 * workspace_<timestamp>; it is formatted only once, in main.
	 */
	public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss"); 
	/**
	 * readData writes both dump files with identical content; only the new one is passed to
	 * tdbloader.
	 */
	public static final String OLD_DB_DUMP_FILE = "old_db_data.nq"; // Note: nq file
	public static final String NEW_DB_DUMP_FILE = "new_db_data.nq"; // Note: nq file
	public static final String WORKSPACE_NAME = "workspace";
	public static final String NEW_SUFFIX = "_new";
	public static final String OLD_SUFFIX = "_old";
	public static final String UTF8_CHARSET = "UTF-8";

	
	/**
	 * Shared run state: main sets dbLocation and timeStamp, setupWorkSpace sets workSpaceDirName,
	 * and setupOldDir sets the two database directory names. Each is null until then.
	 */
	private static String workSpaceDirName, db_old_dir_name, db_new_dir_name, timeStamp, dbLocation;

	/**
	 * Depends on workSpaceDirName; called before setupWorkSpace, string concatenation yields
	 * "null/old_db_data.nq".
	 */
	public static String getOldDbDumpFileName() throws IOException{
		return workSpaceDirName+ File.separator + OLD_DB_DUMP_FILE;
	}
	
	public static String getNewDbDumpFileName() throws IOException{
		return workSpaceDirName+ File.separator + NEW_DB_DUMP_FILE;
	}
	
	public static void main(String[] args) {
		// With no argument, the relative path "db" is resolved against the working directory.
		if (args.length < 1) {
			dbLocation = "db";
		} else {
			dbLocation = args[0];
		}
		
	    // One timestamp is shared by the workspace, _old and _new names, so the directories of one
	    // run can be matched up.
	    timeStamp = TIMESTAMP_FORMAT.format(new Date());

		try {
			// The IOException is only printed; if it happens after the rename, the original data
			// stays in the _old directory.
			updateTDB();
		} catch (IOException e) {
			System.out.println(e);
		}
	}


	
	/*
	 * Pick up the absolute path to the database dir
	 * Set up a workspace dir
	 */
	private static void setupWorkSpace() throws IOException {

		File dbDir = new File(dbLocation);
		// For a single-segment relative path such as "db", getParentFile returns null, so the
		// current directory is used instead.
		File parentDir = dbDir.getParentFile();
		
		// old db dir is just /db
		if(parentDir == null){
			parentDir = new File(".");
		}
		
		// Example: dbLocation "/data/db" gives "/data/workspace_<timestamp>", a sibling of the
		// database directory.
		workSpaceDirName = parentDir.getCanonicalPath() + File.separator + WORKSPACE_NAME + "_" + timeStamp;
		File workSpaceDir = new File(workSpaceDirName);
		if (workSpaceDir.exists()) {
			workSpaceDir.delete();
		}
		workSpaceDir.mkdir();
	}




	/*
	 * Copy the DB_new to DB
	 * Delete the workspace
	 */
	public static void cleanupWorkSpace() throws IOException {

		File sourceDBDir = new File(db_new_dir_name);
		File targetDBDir = new File(dbLocation);
		// After setupOldDir the original path no longer exists because it was renamed, so it is
		// recreated here.
		if (!targetDBDir.exists()) {
			targetDBDir.mkdir();
		}

		if (sourceDBDir.exists() && sourceDBDir.isDirectory()) {
			// Copies the contents of _new into the original path; the _new directory itself is
			// kept, so the paths printed by updateTDB stay valid.
			org.apache.commons.io.FileUtils.copyDirectory(sourceDBDir,
					targetDBDir);
		}

		File workSpaceDir = new File(workSpaceDirName);
		if (workSpaceDir.exists()) {
			// Only one level is removed; the workspace only ever holds the two flat dump files, so
			// deleting each and then the directory is enough.
			String[] files = workSpaceDir.list();
			for (String file : files) {
				File fileToDelete = new File(workSpaceDir, file);
				fileToDelete.delete();
			}
			workSpaceDir.delete();
		}
	}
	
	/*
	 * Create a new directory /workspace
	 * Rename the directory /db as /db_old
	 * Create a new directory /db_new
	 */
	public static boolean setupOldDir() {
		try{
			File originalDBDir = new File(dbLocation);
			// Returns false before anything on disk is changed when the location is missing or is
			// not a directory.
			if(!originalDBDir.exists() || !originalDBDir.isDirectory()){
				System.out.println("Database directory does not exist: " + dbLocation);
				System.out.println("Please pass in the path to the database.");
				return false;
			}
			
			setupWorkSpace();
			// The suffixes are appended to the path string, so "db" becomes sibling directories
			// "db_new_<timestamp>" and "db_old_<timestamp>".
			db_new_dir_name = dbLocation + NEW_SUFFIX + "_" + timeStamp;
			db_old_dir_name = dbLocation + OLD_SUFFIX + "_" + timeStamp;

			File oldDBDir = new File(db_old_dir_name);
			// From here on the data is read only from the _old directory; if the rename fails, the
			// workspace created above is left in place.
			if(!originalDBDir.renameTo(oldDBDir)){
				return false;
			}
			
			File newDBDir = new File(db_new_dir_name);
	        newDBDir.delete();
	        // The result of mkdir is the result of the whole setup, so updateTDB stops if the _new
	        // directory cannot be created.
	        return newDBDir.mkdir();
		}catch(IOException e){
			System.out.println(e);
			return false;
		}
	}

	public static void updateTDB() throws IOException {
		
		// A false result means no data was moved or the rename failed, so no dump or reload is
		// attempted.
		if (!setupOldDir()) {
			return;
		}
		
		// Returns only when readData reaches the end of the pipe, so both dump files are complete
		// before loadData reads one of them.
		dumpData();
				
		loadData();
	
		cleanupWorkSpace();

		System.out.println("-------------------------------------------------");
		System.out.println("The following database has been successfully reloaded: " + dbLocation);
		System.out.println("A copy of the original database is here: " + db_old_dir_name);
		System.out.println("A copy of the fixed database is here: " + db_new_dir_name);
		System.out.println("The size of the new database may be significantly reduced as the data has now been compacted.");
		System.out.println("-------------------------------------------------");

	}
	
	
	/*
	 * Runs in a new thread
	 * 
	 *  Dump the TDB to the PipedOutputStream one graph at a time
	 *  SysOut is temporarily redirected to the PipedOutputStream
	 *  The stream contains UTF-8 data
	 *  
 	 *  Graphs that cannot be read are skipped and reported once the dump is finished.
	 */
	private static void dumpData() throws IOException {

		PipedOutputStream pipeOut = new PipedOutputStream();
		PipedInputStream pipeIn = null;
		pipeIn = new PipedInputStream(pipeOut);

		
		// A separate thread is needed because a piped stream blocks the writer once the pipe
		// buffer is full, so producer and reader cannot share a thread.
		Thread dumpTDBtoPipe = new Thread(
			new Runnable() {

				
				@Override
				public void run() {

					ArrayList<String> messages = new ArrayList<String>(4);
					// System.out is global, so while it is redirected, anything any thread prints
					// with it ends up in the dump files.
					PrintStream originalOut = System.out;
					
					try {
						
						try {
							// Auto-flush is on and the charset matches the UTF-8 reader in
							// readData.
							System.setOut(new PrintStream(pipeOut, true, UTF8_CHARSET));
							
							//Create a dataset
							Dataset ds = TDBFactory.createDataset(db_old_dir_name);
							// A read transaction on the _old directory; ds.end in the finally
							// block closes it even when listing graphs fails.
							ds.begin(ReadWrite.READ);
						
							try {						
								// Only named graphs are listed, so only their quads are written.
								Iterator<String> names = ds.listNames();
								while (names.hasNext()) {
									String graphURI = names.next();
									try {
										Model model = ds.getNamedModel(graphURI);
										if (model != null) {
											StringWriter stringWriter = new StringWriter();
											// A Model carries no graph name, so each line comes
											// out as a triple; the loop below appends the graph
											// URI to make it a quad.
											RDFDataMgr.write(stringWriter, model, Lang.NQUADS);
											StringTokenizer st = new StringTokenizer(stringWriter.toString(),"\n");
											while (st.hasMoreTokens()) {
												String str = st.nextToken();
												//add the graph name to the statement
												if(str.endsWith(".")){
													// Example: "<s> <p> <o> ." becomes "<s> <p> <o> <g>
													// ." for graph g; lines not ending in "." pass
													// through unchanged.
													str = str.substring(0,str.length() - 1) + "<" + graphURI + "> .";
												}
												System.out.println(str);
											}
										}
									} catch (Exception e) {
										// A graph that fails to read is only recorded; the loop
										// goes on with the next name.
										messages.add("The following resource cannot be read from the database and will not be copied to the new database: " + graphURI);
									}
								}
							} catch (Exception e) {
								messages.add(e.toString());
							} finally {
								ds.end();
							}
							
							
							// Closing the write end is what ends the stream, letting readLine in
							// readData return null.
							pipeOut.close();
						} catch (IOException e) {
							messages.add(e.toString());
						}
					}
					finally{
						//Redirect the SysOut stream back to the previous stream.
						System.setOut(originalOut);
						// Messages are printed only after System.out is restored, so they reach
						// the console rather than the dump.
						if(!messages.isEmpty()){
							System.out.println("-------------------------------------------------");
							for(String msg : messages){
								System.out.println(msg);
							}
							System.out.println("-------------------------------------------------");
						}
					}
				}
			}
		);

		dumpTDBtoPipe.start();	//starts running dumpTDBtoPipe thread
		
		readData(pipeIn);
	
	}

	
	
	
	/*
	 * Read from the PipedInputStream and write two FileOutputStreams containing UTF-8 data
	 */
	private static void readData(PipedInputStream pipeIn) throws IOException {
		
		InputStreamReader pInSReader = new InputStreamReader(pipeIn, UTF8_CHARSET);
		BufferedReader pInBReader = new BufferedReader(pInSReader);

		String oldDataFileName = getOldDbDumpFileName();
		OutputStreamWriter oldDBOutstream = new OutputStreamWriter(new FileOutputStream(oldDataFileName),UTF8_CHARSET);
		BufferedWriter oldDBOutWriter = new BufferedWriter(oldDBOutstream);

		String newDataFileName = getNewDbDumpFileName();
		OutputStreamWriter newDBOutstream = new OutputStreamWriter(new FileOutputStream(newDataFileName),UTF8_CHARSET);
		BufferedWriter newDBOutWriter = new BufferedWriter(newDBOutstream);

		String thisStr = null;
		// readLine strips line terminators, and newLine writes the platform separator, so the
		// copies may differ from the pipe in line endings only.
		for (thisStr = pInBReader.readLine(); thisStr != null; thisStr = pInBReader.readLine()) {
			oldDBOutWriter.write(thisStr);
			oldDBOutWriter.newLine();
		    newDBOutWriter.write(thisStr);
		    newDBOutWriter.newLine();
		}
		pInBReader.close();
		oldDBOutWriter.close();
		newDBOutWriter.close();

	}
	


/*
 * Reload a database given a reference to its location and the file containing the data to populate it
 * 
 */
private static void loadData() throws IOException{
	// --loc makes tdbloader load into the _new directory, leaving the _old one untouched.
	String [] args = new String[] {"--loc=" + db_new_dir_name, getNewDbDumpFileName()};
	tdbloader.main(args);
}	
	
	
	
	
}
