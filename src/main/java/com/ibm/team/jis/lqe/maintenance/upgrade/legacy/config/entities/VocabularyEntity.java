/*
 * Wraps an RDF resource as a vocabulary entry with two string fields, title and local path, and
 * each read or write goes straight to statements on that resource. One constructor attaches to an
 * existing child of anchor and the other creates a new one; both hand _type to the base class.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.StringField;

/**
 * Legacy entry of one vocabulary in the namespace manifest (a VocabularyMapField value keyed by
 * the vocabulary URI), with string fields "title" and "localPath".
 */
public class VocabularyEntity extends AbstractEntity {

	static final Resource _type = AbstractEntity.VocabularyEntity;

	/**
	 * The property is _type's URI plus ".title", as built in AbstractField.
	 */
	final StringField _title = new StringField(this, _type, "title"); //$NON-NLS-1$

	final StringField _localPath = new StringField(this, _type, "localPath"); //$NON-NLS-1$

	/**
	 * Wraps an existing child resource of anchor.
	 */
	public VocabularyEntity(Resource anchor, Resource identifier) {
		super(_type, anchor, identifier);
	}

	/**
	 * Creates a new child resource in the model of anchor.
	 */
	public VocabularyEntity(Resource anchor) {
		super(_type, anchor);
	}

	public String getTitle() {
		return _title.get();
	}

	public void setTitle(String title) {
		_title.set(title);
	}

	public String getLocalPath() {
		return _localPath.get();
	}

	public void setLocalPath(String localPath) {
		_localPath.set(localPath);
	}
}
