/*
 * Command-line tool that opens a TDB dataset at the first argument and exports every named graph
 * containing an OSLC ResourceShape as Turtle into the output directory given second. Each file
 * name is the URL-encoded graph name plus ".ttl", and it is printed as it is written. The dataset
 * is closed in a finally block even when a write fails.
 */
package com.ibm.team.integration.lqe.lib.dataset.util;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.tdb.TDBFactory;
import com.hp.hpl.jena.vocabulary.RDF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;

public class ExportResourceShapes
{
	final static Resource OSLC_RESOURCE_SHAPE = ResourceFactory.createResource("http://open-services.net/ns/core#ResourceShape");
	
	public static void main(String[] args) throws IOException
	{
		// Both arguments are required, and the output directory must already exist.
		if (args.length != 2)
			throw new IllegalArgumentException("Must specify the TDB location and output directory as the sole arguments");
		File outputDir = new File(args[1]);
		if (!outputDir.exists())
			throw new IllegalArgumentException("Output directory must exist");
		if (!outputDir.isDirectory())
			throw new IllegalArgumentException("Not a directory");
		Dataset ds = TDBFactory.createDataset(args[0]);
		try
		{
			for (Iterator<String> graphNames = ds.listNames(); graphNames.hasNext();)
			{
				String graphName = graphNames.next();
				Model model = ds.getNamedModel(graphName);
				// The null subject is a wildcard, so any subject typed ResourceShape selects the
				// graph.
				if (model.contains(null, RDF.type, OSLC_RESOURCE_SHAPE))
				{
					String fileName = URLEncoder.encode(graphName, "UTF-8") + ".ttl";
					System.out.println(fileName);
					File outputFile = new File(outputDir, fileName);
					if (outputFile.exists())
						outputFile.delete();
					FileOutputStream fos = new FileOutputStream(outputFile);
					// "TTL" is Jena's language name for Turtle.
					model.write(fos, "TTL");
					fos.flush();
					fos.close();
				}
			}
		}
		finally
		{
			ds.close();
		}
	}
}
