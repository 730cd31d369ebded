/*
 * Returns a new RemoteSelectionsFunctionEval on each create call, ignoring the uri argument. Every
 * instance shares the one IConfigurationsProvider given to the constructor.
 */
package com.ibm.team.integration.lqe.lib.dataset.configurations;

import com.hp.hpl.jena.sparql.pfunction.PropertyFunction;
import com.hp.hpl.jena.sparql.pfunction.PropertyFunctionFactory;

/**
 * A {@link PropertyFunctionFactory} implementation for Selections.
 */
public class RemoteSelectionsPropertyFunctionFactory implements PropertyFunctionFactory
{

	private final IConfigurationsProvider configDataProvider;

	public RemoteSelectionsPropertyFunctionFactory(
			final IConfigurationsProvider configDataProvider)
	{

		this.configDataProvider = configDataProvider;

	}

	public PropertyFunction create(final String uri)
	{
		return new RemoteSelectionsFunctionEval(configDataProvider);
	}

}
