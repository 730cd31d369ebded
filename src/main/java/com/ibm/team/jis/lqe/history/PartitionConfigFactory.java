/*
 * Builds DataPartitionConfig objects whose SPARQL text comes from classpath resources beside this
 * class, decoded with the platform default charset. The query partition passes its name twice and
 * null as the third argument. The history partition passes name, name+"Tdb" and name+"Text", for
 * example "x", "xTdb", "xText".
 */
package com.ibm.team.jis.lqe.history;

import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfig;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

public class PartitionConfigFactory {

	public static DataPartitionConfig newMetricsQueryPartitionConfig(
			String name) throws IOException {
		// The ask query is read from a stream and the construct query from a resource URL; both
		// are read fully into strings before the config is built.
		return new DataPartitionConfig(name, name, null, IOUtils.toString(
				PartitionConfigFactory.class.getResourceAsStream("query.ask.sparql"), Charset.defaultCharset()),  //$NON-NLS-1$
				IOUtils.toString(
						PartitionConfigFactory.class.getResource("query.construct.sparql"), Charset.defaultCharset()), //$NON-NLS-1$
				false, false);
	}

	public static DataPartitionConfig newMetricsHistoryPartitionConfig(
			String name) throws IOException {
		return new DataPartitionConfig(name, name + "Tdb", name + "Text",  //$NON-NLS-1$//$NON-NLS-2$
				IOUtils.toString(
						PartitionConfigFactory.class.getResourceAsStream("result.ask.sparql"), Charset.defaultCharset()), //$NON-NLS-1$
				null, false, false);
	}
}
