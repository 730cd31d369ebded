package com.ibm.team.integration.reporting.metamodel.internal.extension;

import com.ibm.icu.lang.UCharacter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manager for meta-model extensions.<br>
 * 
 * The meta-model extensions are stored in a list holding one
 * {@link MetaModelExt} per URI. Further contributions with the same URI
 * (compared case-insensitively) are merged into the extension first registered
 * for that URI.<br>
 * 
 * This organization allows meta-model extensions to be contributed
 * independently yet be combined together when needed.
 */
public class ExtManager {

	/**
	 * List of unique meta-model extensions.
	 */
	private static List<MetaModelExt> metaModelList = new ArrayList<MetaModelExt>();

	/**
	 * Maps URIs to a single meta-model extension. This meta-model extension
	 * contains all of the combined contributions for the URI.
	 */
	private static Map<String, MetaModelExt> metaModelTable = new HashMap<String, MetaModelExt>();

	/**
	 * Singleton instance.
	 */
	private static ExtManager instance = null;

	/**
	 * Return singleton instance of the meta-model extension manager;
	 * 
	 * @return meta-model extension manager.
	 */
	public static ExtManager getInstance() {
		// Created on the first call and reused afterwards; the registry itself lives in the static
		// fields, so every instance would share it anyway.
		if (instance == null) {
			instance = new ExtManager();
		}
		return instance;
	}

	/**
	 * Constructor for a meta-model extension manager. Private to assure only
	 * one meta-model extension manager exists.
	 */
	private ExtManager() {
	}

	/**
	 * Add a meta-model extension to the list. It may be a new or update an
	 * existing extension
	 * 
	 * @param newExt
	 *            meta-model extension
	 */
	public void addMetaModelExt(MetaModelExt newExt) {
		String uri = newExt.getURI();
		// Extensions without a URI are dropped without notice and never show up in the table or
		// the list.
		if (uri != null) {
			// The key is the lower-cased URI, so URIs that differ only in case share one entry and
			// are merged.
			MetaModelExt found = metaModelTable.get(UCharacter
					.toLowerCase(uri));
			if (found == null) {
				metaModelTable.put(UCharacter.toLowerCase(uri), newExt);
				// The list holds only the first extension registered per URI, in registration
				// order; later ones only change it through merge.
				metaModelList.add(newExt);
			} else {
				// add updates to found
				found.merge(newExt);
			}
		}
	}

	/**
	 * Return a unified meta-model extension for a URI
	 * 
	 * @param metaModelURI
	 *            meta-model namespace URI
	 * @return unified meta-model extension or <code>null</code> if not found.
	 */
	public MetaModelExt getMetaModelExtension(String metaModelURI) {
		// The lookup lower-cases too, so the caller's URI need not match the registered case.
		return metaModelTable.get(UCharacter.toLowerCase(metaModelURI));
	}

	/**
	 * Return list of unique meta-model extensions, one per URI. Contributions
	 * with the same URI have been merged into the listed extension.
	 * 
	 * @return list of unique meta-model extensions
	 */
	public List<MetaModelExt> getMetaModelExtensions() {
		// This is the registry's own list, not a copy, so changes made by callers affect the
		// registry.
		return metaModelList;
	}
}
