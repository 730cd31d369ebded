// Stand-in for the document generator's (RPE) query link of a template element; not the real library.
package com.ibm.rational.rpe.common.template.model;

import org.eclipse.xsd.XSDElementDeclaration;

/**
 * A query path over a data source, relative to the query of an enclosing element if there is one.
 * Example: "result" inside a query "results" has the absolute name "results/result".
 */
public class DataLink {
	private final String handle;
	private final String query;
	private final String dataSourceID;
	private final DataLink context;
	private final XSDElementDeclaration declaration;

	public DataLink(String handle, String query, String dataSourceID, DataLink context, XSDElementDeclaration declaration) {
		this.handle = handle;
		this.query = query;
		this.dataSourceID = dataSourceID;
		this.context = context;
		this.declaration = declaration;
	}

	public String getHandle() {
		return handle;
	}

	public String getQuery() {
		return query;
	}

	public String getDataSourceID() {
		return dataSourceID;
	}

	public DataLink getContext() {
		return context;
	}

	public XSDElementDeclaration getDeclaration() {
		return declaration;
	}

	public String getAbsoluteQName() {
		return context == null ? query : context.getAbsoluteQName() + "/" + query; //$NON-NLS-1$
	}

	public String createAbsoluteExpressQName(String name) {
		return getAbsoluteQName() + "/" + name; //$NON-NLS-1$
	}
}
