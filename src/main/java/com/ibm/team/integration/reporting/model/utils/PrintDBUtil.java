/*
 * Dumps every named graph of a TDB dataset into a text file, one quad per line, with the graph
 * name added to each triple. main may replace the static dataset location and output file from its
 * first two arguments before printTDB runs. printTDB does the work on a new thread and returns at
 * once. That thread sends System.out to the file, reads the dataset inside a read transaction, and
 * collects errors instead of throwing them. It then restores the console and prints any collected
 * messages there.
 */
package com.ibm.team.integration.reporting.model.utils;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.tdb.TDBFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;

public class PrintDBUtil {

	private static String dbLocation = "db";
	private static String dbContentsFile = "dbContents.txt";

	public static void main(String[] args) {

		if (args.length > 0)
			dbLocation = args[0];
		if (args.length > 1)
			dbContentsFile = args[1];

		try {
			printTDB();

		} catch (IOException e) {
			System.out.println(e);
		}
	}

	public static void printTDB() throws IOException {

		new Thread(new Runnable() {

			public void run() {

				ArrayList<String> messages = new ArrayList<>(4);

				PrintStream originalOut = System.out;

				try {
					// Create a file to store the contents of the db (NQUADS format)
					PrintStream fileOut = new PrintStream(new File(dbContentsFile));
					// System.out is global, so any output from other threads also lands in the
					// file until the finally block restores it. A missing or unwritable file
					// throws FileNotFoundException, which the outer IOException handler records.
					System.setOut(fileOut);
					
					Dataset ds = TDBFactory.createDataset(dbLocation);
					
					// Every read below happens inside this read transaction, and the finally block
					// closes it with ds.end() even when listing or writing fails.
					ds.begin(ReadWrite.READ);
					try {
						
						Iterator<String> names = ds.listNames();
						
						while (names.hasNext()) {
							String graphURI = names.next();
							
							try {
								Model model = ds.getNamedModel(graphURI);
								if (model != null) {
									StringWriter stringWriter = new StringWriter();
									RDFDataMgr.write(stringWriter, model, Lang.NQUADS);
									StringTokenizer tokenizer = new StringTokenizer(stringWriter.toString(), "\n");
									while (tokenizer.hasMoreTokens()) {
										String line = tokenizer.nextToken();
										// Each written line keeps its trailing " ." and the graph
										// URI goes in before it, so "<s> <p> <o> ." becomes "<s>
										// <p> <o> <g> .". Lines that do not end in "." are printed
										// unchanged.
										if (line.endsWith("."))
											line = line.substring(0, line.length() - 1) + "<" + graphURI + "> .";
										System.out.println(line);
									}
								}
							} catch (Exception e) {
								// A graph that fails to read is only recorded, and the loop goes
								// on to the next name.
								messages.add("The following resource cannot be read from the database and will not be copied to the new database: " + graphURI);
							}
						}
					} catch (Exception e) {
						messages.add(e.toString());
					} finally {
						ds.end();
					}
					
					fileOut.close();
					
				} catch (IOException e) {
					messages.add(e.toString());
				} finally {
					// The console is restored before the messages are printed, so errors show on
					// the console rather than in the dump file.
					System.setOut(originalOut);
					
					if (! messages.isEmpty()) {
						System.out.println("-------------------------------------------------");
						for (Iterator<String> iterator = messages.iterator(); iterator.hasNext();) {
							String msg = iterator.next();
							System.out.println(msg);
						}
						System.out.println("-------------------------------------------------");
					}
				}
			}
		}).start();
	}
}
