/*
 * Supplies the configuration vocabulary's URI, name and prefix to the shared extension base, and
 * offers a static test that other code can call with any meta type. The test compares URIs against
 * a fixed set, first for the type itself and then for every type returned by getAllSuperTypes.
 */
package com.ibm.team.integration.reporting.metamodel.internal.extension.lqe;

import com.ibm.team.integration.reporting.common.metamodel.IMetaType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Defines OSLC Configuration Management specific extensions to the LQE generated meta model, and
 * tells which types are configurations (streams, baselines, change sets).
 */
public class OSLC_ConfigExtension extends AbstractLQEExtension {

	/**
	 * Unmodifiable, so the shared static set cannot be changed by callers; lookups are exact,
	 * case-sensitive string matches.
	 */
	private static final Set<String> configurationTypeUris = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"http://open-services.net/ns/config#Configuration", //$NON-NLS-1$
			"http://open-services.net/ns/config#Stream", //$NON-NLS-1$
			"http://open-services.net/ns/config#Baseline", //$NON-NLS-1$
			"http://open-services.net/ns/config#ChangeSet"))); //$NON-NLS-1$

	/**
	 * A type is a configuration type when it, or one of its super types, is one of the OSLC
	 * configuration types. A null type is not.
	 */
	public static boolean isConfigurationType(IMetaType metaType) {
		if (metaType == null) {
			return false;
		}
		if (configurationTypeUris.contains(metaType.getURI())) {
			return true;
		}
		// Example: a type whose own URI is not listed but which has the Stream type among its
		// super types still counts as a configuration.
		for (IMetaType superType : metaType.getAllSuperTypes()) {
			if (configurationTypeUris.contains(superType.getURI())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getOntologyURI() {
		return "http://open-services.net/ns/config#"; //$NON-NLS-1$
	}

	@Override
	public String getOntologyName() {
		return "The OSLC Configuration Management Vocabulary"; //$NON-NLS-1$
	}

	@Override
	protected String getPrefix() {
		return "oslc_config"; //$NON-NLS-1$
	}
}
