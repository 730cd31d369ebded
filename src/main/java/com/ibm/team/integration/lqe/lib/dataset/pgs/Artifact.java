/*
 * Holds the triples of a single graph, grouped by subject URL and then by predicate key, and turns
 * them into a Jena Model or into text. Literal predicates are keyed by the property URL plus a
 * type suffix (url + '.' + lowercase simple class name), while resource predicates use the bare
 * URL. toModel and toString both walk subjects, then predicates, then values, and strip the suffix
 * again with getPredicateUrl. The graph URL is bound by setGraphUrl or by the first getSubject
 * call, and any later call naming another graph throws. Blank nodes are UUID strings, recognised
 * by isBlank on Subject and Value.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs;

import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.integration.lqe.lib.utils.Utf8Helper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Artifact {
	
	/**
	 * Stays null until setGraphUrl or the first getSubject call binds it.
	 */
	private String graphUrl = null;
	/**
	 * Insertion-ordered, so toModel and toString emit subjects in the order they were first added.
	 */
	private Map<String, Subject> subjects = new LinkedHashMap<String, Subject>();
	
	/**
	 * Maps a caller's blank-node label to a random UUID string, so the same label always yields
	 * the same UUID within one artifact.
	 */
	private Map<String, String> blanks = new HashMap<String, String>();
	
	/**
	 * Lowercase simple class name to class, e.g. "string" to String.class; it validates type
	 * suffixes and supplies the cast class in toModel and toString.
	 */
	private static final Map<String, Class<?>> knownClasses;
	private static final Set<String> knownTypes;
	private static final Map<String, Class<?>> knownProperties;
	
	static {
		knownClasses = new HashMap<String, Class<?>>();
		// Lowercasing with Locale.ENGLISH keeps keys like "integer" independent of the default
		// locale's case rules.
		knownClasses.put(String.class.getSimpleName().toLowerCase(Locale.ENGLISH), String.class);
		knownClasses.put(Integer.class.getSimpleName().toLowerCase(Locale.ENGLISH), Integer.class);
		knownClasses.put(Long.class.getSimpleName().toLowerCase(Locale.ENGLISH), Long.class);
		knownClasses.put(Float.class.getSimpleName().toLowerCase(Locale.ENGLISH), Float.class);
		knownClasses.put(Double.class.getSimpleName().toLowerCase(Locale.ENGLISH), Double.class);
		knownClasses.put(Boolean.class.getSimpleName().toLowerCase(Locale.ENGLISH), Boolean.class);
		knownClasses.put(Date.class.getSimpleName().toLowerCase(Locale.ENGLISH), Date.class);
		knownTypes = knownClasses.keySet();
		
		// Properties whose typed values that parse as absolute URIs are emitted as resources
		// rather than literals in toModel and toString.
		knownProperties = WellKnownIndexes.INSTANCE.getPropertyIndexes();
	}

	public String getGraphUrl() {
		return graphUrl;
	}
	
	public void setGraphUrl(String graphUrl) {
		this.graphUrl = graphUrl;
	}
	
	public Collection<Subject> getSubjects() {
		return subjects.values();
	}
	
	public Set<String> getSubjectUrls() {
		return subjects.keySet();
	}
	
	/**
	 * The subject is created before the value is checked, so a null objectValue returns null but
	 * still leaves an empty subject behind.
	 */
	public Predicate addLiteral(String graphUrl, String subjectUrl, String predicateUrl, Object objectValue, String objectLanguage) {
		Subject subject = getOrCreateSubject(graphUrl, subjectUrl);
		return subject.addLiteral(predicateUrl, objectValue, objectLanguage);
	}
	
	public Predicate addResource(String graphUrl, String subjectUrl, String predicateUrl, String resourceUrl) {
		Subject subject = getOrCreateSubject(graphUrl, subjectUrl);
		return subject.addResource(predicateUrl, resourceUrl);
	}
	
	/**
	 * Uses getSubject rather than getOrCreateSubject, so removing from an unknown subject creates
	 * nothing, though it still binds graphUrl if none was set.
	 */
	public Predicate removeLiteral(String graphUrl, String subjectUrl, String predicateUrl, Object objectValue, String objectLanguage) {
		Subject subject = getSubject(graphUrl, subjectUrl);
		if (subject == null) {
			return null;
		}
		
		return subject.removeLiteral(predicateUrl, objectValue, objectLanguage);
	}
	
	public Predicate removeResource(String graphUrl, String subjectUrl, String predicateUrl, String resourceUrl) {
		Subject subject = getSubject(graphUrl, subjectUrl);
		if (subject == null) {
			return null;
		}
		
		return subject.removeResource(predicateUrl, resourceUrl);
	}
	
	/**
	 * The graph check runs before the null-subject check, so a first call with a null subjectUrl
	 * still binds graphUrl before throwing; once bound, passing a null graphUrl also throws.
	 */
	public Subject getSubject(String graphUrl, String subjectUrl) {
		if (this.graphUrl == null) {
			this.graphUrl = graphUrl;
		} else if (!this.graphUrl.equals(graphUrl)) {
			throw new IllegalArgumentException("Invalid graph for artifact: " + graphUrl); //$NON-NLS-1$
		}
		
		if (subjectUrl == null) {
			throw new IllegalArgumentException("Null subject for artifact: " + graphUrl); //$NON-NLS-1$
		}

		return subjects.get(subjectUrl);
	}
	
	/**
	 * Replaces any subject with the same URL and skips the graph check done by getSubject.
	 */
	void addSubject(Subject subject) {
		subjects.put(subject.getUrl(), subject);
	}
	
	public Subject getOrCreateSubject(String graphUrl, String subjectUrl) {
		Subject subject = getSubject(graphUrl, subjectUrl);
		if (subject == null) {
			subject = new Subject(subjectUrl);
			subjects.put(subjectUrl, subject);
		}
		return subject;
	}

	public String getBlankUri(String blank) {
		String uri = blanks.get(blank);
		if (uri == null) {
			uri = UUID.randomUUID().toString();
			blanks.put(blank, uri);
		}
		return uri;
	}

	public static String getPropertyUrl(String url, String type) {
		if (url == null) {
			return null;
		}
		
		if (type == null) {
			return url;
		}
		
		if (knownTypes.contains(type)) {
			return url + '.' + type;
		}
		return getPropertyUrl(url, String.class);
	}
	
	/**
	 * Derives the lowercase simple class name and defers to the String overload, so Integer.class
	 * gives the suffix ".integer".
	 */
	public static String getPropertyUrl(String url, Class<?> dataType) {
		if (url == null) {
			return null;
		}
		
		if (dataType == null) {
			return url;
		}
		
		String type = dataType.getSimpleName().toLowerCase(Locale.ENGLISH);
		return getPropertyUrl(url, type);
	}
	
	public static String getPredicateUrl(String url) {
		if (url == null) {
			return null;
		}
		int index = url.lastIndexOf('.');
		if (index != -1) { // strip a known type suffix following the last dot
			int length = url.length();
			String type = url.substring(index+1, length);
			if (knownTypes.contains(type)) {
				url = url.substring(0, index);
			}
		}
		return url;
	}
	
	/**
	 * The six boxed and String types and Date pass through unchanged, XSDDateTime becomes a Date,
	 * null stays null, and any other object becomes its toString, so the caller can derive the
	 * type suffix from the result's class.
	 */
	public static Object convertValue(Object value) {
		Object newValue = null;
		if (value instanceof String) {
			newValue = value;
		} else if (value instanceof Integer) {
			newValue = value;
		} else if (value instanceof Long) {
			newValue = value;
		} else if (value instanceof Float) {
			newValue = value;
		} else if (value instanceof Double) {
			newValue = value;
		} else if (value instanceof Boolean) {
			newValue = value;
		} else if (value instanceof XSDDateTime) {
			newValue = ((XSDDateTime) value).asCalendar().getTime();
		} else if (value instanceof Date) {
			newValue = value;
		} else if (value != null) {
			newValue = value.toString();
		}
		
		return newValue;	
	}
	
	public Model toModel() {
		Model m = ModelUtil.createDefaultModel();
		for (Subject s : getSubjects()) {
			String subjectUrl = s.getUrl();
			// A blank subject's UUID URL becomes the AnonId label, so every triple naming the same
			// UUID shares one anonymous node.
			Resource subject = s.isBlank()
				? m.createResource(AnonId.create(subjectUrl))
				: m.createResource(subjectUrl);
			for (Predicate p : s.getPredicates()) {
				String url = getPredicateUrl(p.getUrl());
				Property predicate = m.createProperty(url);
				for (Value value : p.getValues()) {
					Object obj = value.getObject();
					String objString = obj.toString();
					// A null type marks a predicate filled by addResource, whose values must be a
					// blank-node UUID or an absolute URI.
					if (p.getType() == null) {
						if (value.isBlank()) {
							m.add(subject, predicate, m.createResource(AnonId.create(objString)));
						} else if (value.isUri()) {
							m.add(subject, predicate, m.createResource(objString));
						} else {
							throw new IllegalArgumentException(objString + " is not a uri or blank node uuid"); //$NON-NLS-1$
						}
					} else if (value.isUri()) {
						if (knownProperties.keySet().contains(url)) {
							m.add(subject, predicate, m.createResource(objString));
						} else {
							m.add(subject, predicate, m.createTypedLiteral(obj));
						}
					} else if (obj instanceof Date) {
						Calendar cal = Calendar.getInstance();
						cal.setTime((Date)obj);
						m.add(subject, predicate, m.createTypedLiteral(new XSDDateTime(cal)));
					} else {
						// The predicate's type suffix selects the class the value is cast to
						// before createTypedLiteral picks its datatype.
						Class<?> clazz = knownClasses.get(p.getType());
						m.add(subject, predicate, m.createTypedLiteral(clazz.cast(obj)));
					}
				}
			}
		}
		return m;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Subject s : getSubjects()) {
			String subjectUrl = s.getUrl();
			String subject = s.isBlank()
				? AnonId.create(subjectUrl).toString()
				: subjectUrl;
			for (Predicate p : s.getPredicates()) {
				String url = getPredicateUrl(p.getUrl());
				String predicate = url;
				for (Value value : p.getValues()) {
					Object obj = value.getObject();
					String objString = obj.toString();
					sb.append(subject);
					sb.append(" "); //$NON-NLS-1$
					if (p.getType() == null) {
						if (value.isBlank()) {
							sb.append(predicate);
							sb.append(" "); //$NON-NLS-1$
							sb.append(AnonId.create(objString).toString());
						} else if (value.isUri()) {
							sb.append(predicate);
							sb.append(" "); //$NON-NLS-1$
							sb.append(objString);
						} else {
							throw new IllegalArgumentException(objString + " is not a uri or blank node uuid"); //$NON-NLS-1$
						}
					} else if (value.isUri()) {
						if (knownProperties.keySet().contains(url)) {
							sb.append(predicate);
							sb.append(" "); //$NON-NLS-1$
							sb.append(objString);
						} else {
							sb.append(predicate);
							sb.append(" "); //$NON-NLS-1$
							sb.append(obj);
						}
					} else if (obj instanceof Date) {
						Calendar cal = Calendar.getInstance();
						cal.setTime((Date)obj);
						sb.append(predicate);
						sb.append(" "); //$NON-NLS-1$
						sb.append(new XSDDateTime(cal)).toString();
					} else {
						Class<?> clazz = knownClasses.get(p.getType());
						sb.append(predicate);
						sb.append(" "); //$NON-NLS-1$
						sb.append(clazz.cast(obj).toString());
					}
					sb.append("\n"); //$NON-NLS-1$
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Predicates are keyed by full predicate key, so one property holding both string and integer
	 * values gets two separate Predicate entries.
	 */
	public static final class Subject {

		private final String url;
		private final Map<String, Predicate> predicates = new LinkedHashMap<String, Predicate>();
		
		public Subject(String url) {
			this.url = url;
		}
		
		public String getUrl() {
			return url;
		}
		
		public Predicate addLiteral(String predicateUrl, Object objectValue, String objectLanguage) {
			if (predicateUrl == null) {
				throw new IllegalArgumentException("Null predicate for artifact"); //$NON-NLS-1$
			}
			
			if (objectValue == null) {
				return null;
			}
			
			objectValue = Artifact.convertValue(objectValue);
			String type = objectValue.getClass().getSimpleName().toLowerCase(Locale.ENGLISH);
			predicateUrl = Artifact.getPropertyUrl(predicateUrl, type);
			
			Predicate predicate = predicates.get(predicateUrl);
			if (predicate == null) {
				predicate = new Predicate(predicateUrl, type);
				predicates.put(predicateUrl, predicate);
			}
			predicate.addValue(objectValue, objectLanguage);
			
			return predicate;
		}
		
		/**
		 * Resource predicates keep the bare URL as key and a null type, which later selects the
		 * URI/blank branch in toModel.
		 */
		public Predicate addResource(String predicateUrl, String resourceUrl) {
			if (predicateUrl == null) {
				throw new IllegalArgumentException("Null predicate for artifact"); //$NON-NLS-1$
			}
			
			if (resourceUrl == null) {
				return null;
			}
			
			Predicate predicate = predicates.get(predicateUrl);
			if (predicate == null) {
				predicate = new Predicate(predicateUrl, null);
				predicates.put(predicateUrl, predicate);
			}
			predicate.addValue(resourceUrl, null);
			
			return predicate;
		}
		
		/**
		 * Derives the key the same way addLiteral does so a matching call finds the same
		 * predicate; a predicate emptied by removal stays in the map.
		 */
		public Predicate removeLiteral(String predicateUrl, Object objectValue, String objectLanguage) {
			if (predicateUrl == null) {
				throw new IllegalArgumentException("Null predicate for artifact"); //$NON-NLS-1$
			}
			
			if (objectValue == null) {
				return null;
			}
			
			objectValue = Artifact.convertValue(objectValue);
			String type = objectValue.getClass().getSimpleName().toLowerCase(Locale.ENGLISH);
			predicateUrl = Artifact.getPropertyUrl(predicateUrl, type);
			
			Predicate predicate = predicates.get(predicateUrl);
			if (predicate == null) {
				return null;
			}
			predicate.removeValue(objectValue, objectLanguage);
			
			return predicate;
		}
		
		public Predicate removeResource(String predicateUrl, String resourceUrl) {
			if (predicateUrl == null) {
				throw new IllegalArgumentException("Null predicate for artifact"); //$NON-NLS-1$
			}
			
			if (resourceUrl == null) {
				return null;
			}
			
			Predicate predicate = predicates.get(predicateUrl);
			if (predicate == null) {
				return null;
			}
			predicate.removeValue(resourceUrl, null);
			
			return predicate;
		}
		
		public Collection<Predicate> getPredicates() {
			return predicates.values();
		}
		
		public Set<String> getPredicateUrls() {
			return predicates.keySet();
		}

		/**
		 * An unknown type name resolves to the ".string" key through getPropertyUrl.
		 */
		public Predicate getPredicate(String predicateUrl, String type) { 
			return predicates.get(Artifact.getPropertyUrl(predicateUrl, type)); // in predicates List find the value for key predicateUrl.type. ex) http://.title.string
		}

		public Predicate getPredicate(String predicateUrl, Class<?> dataType) {
			return getPredicate(predicateUrl, dataType.getSimpleName().toLowerCase(Locale.ENGLISH)); // in predicates List find the value for key predicateUrl.type. ex) http://.title.string
		}

		/**
		 * Looks up the key as given, so it finds resource predicates, or literal ones only when
		 * the caller passes an already suffixed URL.
		 */
		public Predicate getPredicate(String predicateUrl) {
			return predicates.get(predicateUrl);
		}
		
		/**
		 * A subject is blank exactly when its URL parses as a UUID, which is the form getBlankUri
		 * hands out.
		 */
		public boolean isBlank() {
			try {
				UUID.fromString(url);
				return true;
			} catch (IllegalArgumentException iae) {
				return false;
			}
		}
	}
	
	/**
	 * The type is null for resource predicates; otherwise every added value's lowercase simple
	 * class name must equal it.
	 */
	public static final class Predicate {
		
		private final String url;
		private final String type;
		private final List<Value> values;
		
		public Predicate(String url, String type) {
			this.url = url;
			this.type = type;
			values = new LinkedList<Value>();
		}
		
		public String getUrl() {
			return url;
		}
		
		public List<Value> getValues() {
			return values;
		}
		
		public void addValue(Object object, String language) {
			if (object == null) {
				return;
			}
			// Example: a predicate of type "integer" rejects a Long value with a type conflict.
			if (type != null && !type.equals(object.getClass().getSimpleName().toLowerCase(Locale.ENGLISH))) {
				throw new IllegalArgumentException("type conflict: " + url + " " + type); //$NON-NLS-1$ //$NON-NLS-2$
			}
			values.add(new Value(object, language));
		}

		/**
		 * Rebuilds the list without every value equal in both object and language, so duplicates
		 * all go and the survivors keep their order; an absent value is a no-op.
		 */
		public void removeValue(Object object, String language) {
			if (object == null) {
				return;
			}
			Value target = new Value(object, language);
			List<Value> newValues = new LinkedList<Value>();
			for (Value v : values) {
				if (target.equals(v)) {
					continue;
				}
				newValues.add(v);
			}
			
			values.clear();
			values.addAll(newValues);
		}
		
		public String getType() {
			return type;
		}
	}
	
	public static final class Value {
		
		private final Object object;
		private final String language;

		public Value(Object object, String language) {
			if (object instanceof String) {
				String s = (String)object;
				// Strings over 32766 by Utf8Helper.encodedLength are cut with Utf8Helper.truncate;
				// since removeValue also builds a Value, removing the full string still matches
				// the stored cut form.
				if (Utf8Helper.encodedLength(s) > 32766) {
					object = Utf8Helper.truncate(s, 32766);
				}
			}
			this.object = object;
			if (language != null) {
				// Empty or whitespace-only languages become null so equals treats them like no
				// language.
				if (language.trim().length() == 0) {
					language = null;
				}
			}
			this.language = language;
		}

		public Object getObject() {
			return object;
		}

		public String getLanguage() {
			return language;
		}
		
		/**
		 * Only URIs with a scheme count, so "/a/b" and an Integer's text "5" are false, as is
		 * unparsable text.
		 */
		public boolean isUri() {
			try {
				return new URI(object.toString()).isAbsolute();
			} catch (URISyntaxException e) {
				return false;
			}
		}
		
		public boolean isBlank() {
			try {
				UUID.fromString(object.toString());
				return true;
			} catch (IllegalArgumentException iae) {
				return false;
			}
		}
		
		
		/**
		 * Combines the same two fields that equals compares, so equal values hash alike.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((language == null) ? 0 : language.hashCode());
			result = prime * result + ((object == null) ? 0 : object.hashCode());
			return result;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Value other = (Value) obj;
			if (language == null) {
				if (other.language != null) {
					return false;
				}
			} else if (!language.equals(other.language)) {
				return false;
			}
			if (object == null) {
				if (other.object != null) {
					return false;
				}
			} else if (!object.equals(other.object)) {
				return false;
			}
			return true;
		}
	}
}
