package com.ibm.team.jis.lqe.web;

import org.apache.commons.text.StringEscapeUtils;

public class TextNode extends DomNode {

	private String text;
	
	/**
	 * The text is stored as given; escaping happens only in toString.
	 */
	public TextNode(String text) {
		this.text = text;
	}
	
	/**
	 * Return the node's text with HTML special characters replaced by
	 * their HTML entities.
	 */
	public String toString() {
		return htmlEscape(text);
	}
	
	/**
	 * Always return null, a text node has no tag.
	 */
	public String getTagName() {
		return null;
	}

	/**
	 * Escapes using the HTML 4 entity set.
	 */
	private String htmlEscape(String text) {
		return StringEscapeUtils.escapeHtml4(text);
	}
	
}
