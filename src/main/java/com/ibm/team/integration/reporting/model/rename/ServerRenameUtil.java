package com.ibm.team.integration.reporting.model.rename;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.tdb.TDBFactory;
import com.ibm.team.integration.reporting.common.exceptions.ConfigurationException;
import com.ibm.team.integration.reporting.common.messages.ErrorMsgWithCode;
import com.ibm.team.integration.reporting.common.serverrename.ServerRenameConfig;
import com.ibm.team.integration.reporting.model.messages.SGSMessages;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.log4j.Logger;

import tdb.tdbloader;

/**
 * Server rename utility. Rewrites the URLs in the old TDB according to the
 * server rename configuration and loads the result into the new TDB.
 * 
 * Parameters, put in quotes because they have white spaces in them: 
 * 1. ${base.wasDir}/profiles/${profile.name}/config/cells/${cell.name}/nodes/${node.name}/servers/${server.name}/installedApps/${cell.name}/com.ibm.team.integration.reporting.sparql.ear/com.ibm.team.integration.reporting.sparql.war
 * 2. ${base.wasDir}/profiles/${profile.name}/etc/ServerRenameConfig.properties
 */
public class ServerRenameUtil {

    private static Logger logger = Logger.getLogger(ServerRenameUtil.class.getName());

	/**
	 * args[0] : SPARQL Gateway config dir
	 * args[1] : server rename config properties file name
	 * @param args
	 */
	public static void main(String[] args) {
		
		if (args.length < 2) {
			System.err.println("Usage: ServerRenameUtil SPARQL_Gateway_Config_Dir configFile");
			return;
		}
		
		ServerRenameConfig config = null ;
		


		try {
			config = new ServerRenameConfig(args[0], args[1]);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (ConfigurationException e) {
			e.printStackTrace(); 
		}
	
		// config stays null when the constructor threw; the stack trace has already been printed,
		// so stop before any TDB is touched.
		if (config == null ) 
			return ;

		
		
		
		try {   // update TDB
			updateTDB(config);
		} catch (IOException e) {
			logger.error(ErrorMsgWithCode.getExceptionMsg("ServerRename_UpdateTDBdirErr"), e);
		}  

		System.out.println("Done");

		return ;
	}
	


	/**
	 * Update all entry TDBs (old and new database)
	 * @param config
	 * @throws IOException
	 */
	public static void updateTDB (ServerRenameConfig config) throws IOException {
				
		config.updateUrlMappings();

		// The dump and reload run only when setupOldDir returns true. Otherwise only the URL
		// mappings have been updated.
		if (config.setupOldDir()) {
			logger.info(SGSMessages.getString("ServerRename_updateTDB", new String[]{config.getMappingEventID()}));

			
			// read all data out of old db
			dumpData(config);

			// write new db
			loadData(config);

			// clean up the work space
			config.cleanupWorkSpace();
		}
	}
	

	
	
	/** 
	 * Dump all content of old TDB into a pipeline, 
	 * Fix it line by line based on the new configuration
	 * @param config
	 * @throws IOException
	 */
	private static void dumpData(final ServerRenameConfig config) throws IOException {

	
		final String oldDBDir = config.getDb_old_dir_name()  ;


		// pipe between the dumping thread and the reader
		PipedOutputStream pipeOut  = new PipedOutputStream(); 
		PipedInputStream pipeIn = null ;

		pipeIn = new PipedInputStream(pipeOut);
			
		// The dump runs on its own thread while this thread drains the pipe through readData.
		// Writing and reading a piped stream from one thread can block for good once the pipe
		// buffer fills.
		new Thread(new Runnable() {				
			public void run() {
				try {
					final PrintStream nqdPlaceholder = new PrintStream(pipeOut, true, "UTF-8");
					final Dataset ds = TDBFactory.createDataset(oldDBDir);

						ds.begin(ReadWrite.READ);

						try {
							// Dump all graph one by one so we don't have to write to file
							Iterator<String> names = ds.listNames();
							while ( names.hasNext() ) 
							{
								String graphURI = names.next();
								// A failure on one graph is logged as a corrupt resource and the
								// loop goes on with the next graph.
								try {
									Model model = ds.getNamedModel(graphURI) ;
									if (model != null) {

										StringWriter stringWriter = new java.io.StringWriter();
										RDFDataMgr.write(stringWriter, model, Lang.NQUADS ); 

										// Append the graph URI to each statement
											StringTokenizer tokens = new StringTokenizer(stringWriter.toString(),"\n");
											while (tokens.hasMoreTokens()) {
												String line = tokens.nextToken();

													// A single Model is written as N-Triples-style lines
													// ending in " .". Putting the graph URI before the
													// final dot turns each line into a quad, e.g. "<s>
													// <p> <o> ." becomes "<s> <p> <o> <g> .". Lines that
													// do not end with "." pass through unchanged.
													if (line.endsWith(".")) 
													{
														line = line.substring(0,line.length()-1) +
															"<" +graphURI + "> .";
													} 

												nqdPlaceholder.println(line);
											}								
									}

									// The resource is corrupt.
								} catch (Exception e) {
									logger.error(SGSMessages.getString("ServerRename_FoundCorruptResource", new String[]{graphURI}));
								}							
							}
						} catch (Exception e) {
							logger.error(ErrorMsgWithCode.getExceptionMsg("ServerRename_UpdateTDBdirErr"), e);    								
						}
						finally { ds.end() ; }

						logger.info(SGSMessages.getString("ServerRename_dumpTDB"));  

						// readData stops only when readLine returns null, and that happens only
						// after this close.
						pipeOut.close();
				} catch (IOException e) {
					logger.error(ErrorMsgWithCode.getExceptionMsg("ServerRename_UpdateTDBdirErr"), e);    								
				}								
			}			
		}).start();

		// Keep reading pipeline
		readData(pipeIn, config);	
	}
	

	/** 
	 * Read the data from pipeline and update the URL mapping 
	 * Pipeline in -> old dump file
	 *                updated line -> new dump file
	 * @param pipeIn
	 * @param config
	 * @throws IOException
	 */
	private static void readData(PipedInputStream pipeIn,  ServerRenameConfig config)	throws IOException	
	{ 
	
		InputStreamReader  pInSReader = new InputStreamReader(pipeIn, "UTF-8");
		BufferedReader pInBReader = new BufferedReader(pInSReader);

		// Get printer
		
		String oldDataFileName = config.getOldDbDumpFileName();
		
    	// The old dump holds the lines exactly as read. The new dump gets the same lines after the
    	// URL mapping.
    	OutputStreamWriter oldDBOutstream = new OutputStreamWriter (new FileOutputStream (oldDataFileName), "UTF-8");
    	BufferedWriter oldDBOutWriter = new BufferedWriter(oldDBOutstream);
    	OutputStreamWriter newDBOutstream ;
    	BufferedWriter newDBOutWriter ;

		String newDataFileName = config.getNewDbDumpFileName() ;
		
    	newDBOutstream = new OutputStreamWriter (new FileOutputStream (newDataFileName), "UTF-8");
    	newDBOutWriter = new BufferedWriter(newDBOutstream);
 

		String thisStr = null ;
		// Read line one by one 
		thisStr  = pInBReader.readLine();		
		while (thisStr != null ) {

			// updated output
				oldDBOutWriter.write(thisStr);
				oldDBOutWriter.newLine();

			String updatedStr = updateLineByMap(thisStr, config);   
			newDBOutWriter.write(updatedStr);
			newDBOutWriter.newLine();

			thisStr  = pInBReader.readLine();
		}			


		pInBReader.close();
		oldDBOutWriter.close();
		newDBOutWriter.close(); 

		logger.info(SGSMessages.getString("ServerRename_readTDB", new String[]{oldDataFileName, newDataFileName}));
	}
	

	
	/**
	 * Update line based on the new server rename configuration
	 * @param oldString
	 * @param config
	 * @return
	 */
	private static String updateLineByMap(String oldString, ServerRenameConfig config) {
			String updatedString = config.getUrlMappingMap().replaceUrls(oldString);
			// A null from replaceUrls means the line keeps its original text.
			if (updatedString != null)
				return updatedString ;
		
		return oldString;
	}

	
	/** 
	 * Reload the data from the fixed datafile to the destination TDB
	 * @param config
	 * @throws IOException
	 */
	private static void loadData(ServerRenameConfig config) throws IOException {

		// tdbloader is run the same way as from the command line: "--loc=<new TDB dir>" then the
		// rewritten dump file.
		String args[] = new String[2];
		args[0] = "--loc=" + config.getDb_new_dir_name();
		args[1] = config.getNewDbDumpFileName();

			tdbloader.main(args);

			logger.info(SGSMessages.getString("ServerRename_loadTDB"));
		
	}





	
}
