package com.ibm.team.integration.reporting.common.metamodel;

import com.ibm.team.integration.reporting.common.constants.ServletConstants;
import com.ibm.team.integration.reporting.common.utils.FormatUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Represents an Id:Label enumeration value to be used by property of type Enumeration.
 */
public class EnumerationValue
{
    /**
     * Wraps this EnumerationValue in a LinkedHashMap that is comparable to others of its kind by ID.
     */
    public class EnumerationValueComparisonWrapper extends LinkedHashMap<String, Object> implements
            Comparable<EnumerationValueComparisonWrapper>
    {
        private static final long serialVersionUID = 1L;

        /**
         * Takes a snapshot of the enclosing value at build time, so later setLabel, setValue or
         * addProperty calls do not change this map, while toString below reads live values. The
         * comment, projectAreaName, parentId and properties keys appear only when non-null or
         * non-empty. The label is getLabel(null), so it carries the project area suffix when
         * labels are project-area specific.
         */
        private EnumerationValueComparisonWrapper()
        {
            put("id", getId()); //$NON-NLS-1$
            put("label", getLabel(null)); //$NON-NLS-1$
            put("labelDisplayNames", getLabelDisplayNames()); //$NON-NLS-1$
            String comment = getComment();
            if (comment != null)
            {
                put("comment", comment); //$NON-NLS-1$
            }
            String projectAreaName = getProjectAreaName();
            if (projectAreaName != null)
            {
                put("projectAreaName", projectAreaName); //$NON-NLS-1$
            }
            String parentId = getParentId();
            if (parentId != null)
            {
                put("parentId", parentId); //$NON-NLS-1$
            }
            put("value", getValue()); //$NON-NLS-1$
            Map<String, String> properties = getProperties();
            if (!properties.isEmpty())
            {
                put("properties", properties); //$NON-NLS-1$
            }
        }

        private EnumerationValue getEnumerationValue()
        {
            return EnumerationValue.this;
        }

        @Override
        public String toString()
        {
            final StringBuilder builder = new StringBuilder();
            builder.append(getClass().getSimpleName()).append('(');
            builder.append("id=").append(getId()); //$NON-NLS-1$
            builder.append(", label=").append(getLabel(null)); //$NON-NLS-1$
            builder.append(", labelDisplayNames=").append(getLabelDisplayNames()); //$NON-NLS-1$
            String comment = getComment();
            if (comment != null)
            {
                builder.append(", comment=").append(comment); //$NON-NLS-1$
            }
            String projectAreaName = getProjectAreaName();
            if (projectAreaName != null)
            {
                builder.append(", projectAreaName=").append(projectAreaName); //$NON-NLS-1$
            }
            String parentId = getParentId();
            if (parentId != null)
            {
                builder.append(", parentId=").append(parentId); //$NON-NLS-1$
            }
            builder.append(", value=").append(getValue()); //$NON-NLS-1$
            if (!getProperties().isEmpty())
            {
                builder.append(", properties=").append(getProperties()); //$NON-NLS-1$
            }
            builder.append(')');
            return builder.toString();
        }

        @Override
        public int compareTo(EnumerationValueComparisonWrapper otherWrapper)
        {
            // Orders by id alone, using case-sensitive String order, so two wrappers with the same
            // id compare as 0 even when their map contents differ. Ids are never null because both
            // constructors reject a null id.
            return getId().compareTo(otherWrapper.getEnumerationValue().getId());
        }
    }

    private String label; // default display name - there is no default locale, so use the first language alphabetically if  English is not present
    private final Map<String, String> labelDisplayNames; // Language to Display Name mapping, for each defined language locale
    private Set<String> tempLabels; // temporary labels without a locale, concatenated into the default label later
    private final Map<String, Set<String>> tempLabelDisplayNames; // set of temporary labels for each locale

    private final String id;
    private final String parentId;
    private final String comment;
    private String value = null;
    private String projectAreaName;
    private final String projectAreaUri;
    private IMetaModel metaModel;
    /**
     * Hashtable rejects null keys and values, so addProperty and setProperties throw
     * NullPointerException on either.
     */
    private Map<String, String> properties = new Hashtable<String, String>(); // must be synchronized
    private boolean hasProjectAreaSpecificLabels = false;

    /**
     * Creates an enumeration value
     * 
     * @param label
     *            The label of this enumeration value
     * @param id
     *            The unique identifier of this enumeration value
     * @param comment
     *            A comment
     * @param projectAreaUri
     *            The URI of the project area to which this enumeration value is defined
     * @param metaModel
     *            The metamodel of this enumeration value
     * @param parentId
     *            The identifier of the parent enumeration value if this is a hierarchical enumeration value
     * @param hasPASpecificLabels
     *            true if there can be multiple labels with the same ID, one for each project area this enumeration value is associated with
     */
    public EnumerationValue(String label, String id, String comment, String projectAreaUri, IMetaModel metaModel, String parentId, boolean hasPASpecificLabels)
    {
        // This constructor requires a project area URI and a metamodel, because the project area
        // name is resolved through metaModel.getProjectAreaName each time it is read rather than
        // being stored.
        if (id == null)
        {
            throw new NullPointerException("null id"); //$NON-NLS-1$
        }
        if (projectAreaUri == null)
        {
            throw new NullPointerException("null projectAreaUri"); //$NON-NLS-1$
        }
        if (metaModel == null)
        {
            throw new NullPointerException("null metaModel"); //$NON-NLS-1$
        }
        
        labelDisplayNames = new HashMap<String, String>();
        tempLabels = new TreeSet<String>(); 
        tempLabelDisplayNames = new HashMap<String, Set<String>>(); 
        
        this.label = label;
        this.id = id;
        this.comment = comment;
        this.projectAreaUri = projectAreaUri;
        this.metaModel = metaModel;
        this.parentId = parentId;
        // this enumeration value does not need to hold its project area name because the metamodel has a mapping table of project area URIs to names
        this.hasProjectAreaSpecificLabels = hasPASpecificLabels;
    }

    /**
     * Creates an enumeration value with a project area name and not a URI.
     * 
     * @param label
     *            The English locale label of this enumeration value
     * @param id
     *            The unique identifier of this enumeration value
     * @param comment
     *            A comment
     * @param projectAreaName
     *            The name of the project area to which this enumeration value is defined
     * @param parentId
     *            The identifier of the parent enumeration value if this is a hierarchical enumeration value
     */
    public EnumerationValue(String label, String id, String comment, String projectAreaName, String parentId)
    {
        // Here metaModel and projectAreaUri stay null and the project-area flag stays false, so
        // getLabel and getLabelDisplayNames never append a suffix, even after setMetaModel.
        if (id == null)
        {
            throw new NullPointerException("null id"); //$NON-NLS-1$
        }
        
        labelDisplayNames = new HashMap<String, String>();
        tempLabels = new TreeSet<String>(); 
        tempLabelDisplayNames = new HashMap<String, Set<String>>(); 
        
        this.label = label;
        this.id = id;
        
        this.parentId = parentId;
        this.comment = comment;
        this.projectAreaName = projectAreaName;
        this.projectAreaUri = null;
    }
    
    public EnumerationValue(String label, String id, String comment, String projectAreaName)
    {
    	this(label, id, comment, projectAreaName, null);
    }
    
    /**
     * Returns the label for this enumeration value in the given locale, falling back to the default label. If the labels are project area specific, the project area name is appended.
     * 
     * @return The label for this enumeration value
     */
    public String getLabel(final Locale locale)
    {
        // if no locale is specified return the raw default label
        String labelName = label;

        // if there is a locale specified, try to get the value in the correct language
        if (locale != null) 
        {
            String localeLanguage = null;
            String localeCountry = null;
            String localeVariant = null;
            
            String tmpName = null;
            String tmpLabelDisplayName = null;     
            final String delimiter = "_";       //$NON-NLS-1$

            // Trim and lowercase any parts of the language to match up with what was stored in the translations
            if (!locale.getLanguage().trim().isEmpty())
            {
                localeLanguage = locale.getLanguage().toLowerCase(Locale.ENGLISH);
            }

            if (!locale.getCountry().trim().isEmpty())
            {
                localeCountry = locale.getCountry().toLowerCase(Locale.ENGLISH);
            }

            if (!locale.getVariant().trim().isEmpty())
            {
                localeVariant = locale.getVariant().toLowerCase(Locale.ENGLISH);
            }
            
            // Start looking for values in the labelDisplayNames map from most specific to least specific until we find something
            if (localeLanguage != null && localeCountry != null && localeVariant != null)
            {
                // Lookup keys match the lowercase, underscore form stored by setLabel and
                // setTempLabel. Example: Locale("en","US","POSIX") tries "en_us_posix", then
                // "en_us", then "en". A variant is used only when a country is also present.
                tmpLabelDisplayName = localeLanguage + delimiter + localeCountry + delimiter + localeVariant;
                tmpName = labelDisplayNames.get(tmpLabelDisplayName);
            }
            
            if (tmpName == null && localeLanguage != null && localeCountry != null)
            {
                tmpLabelDisplayName = localeLanguage + delimiter + localeCountry;
                tmpName = labelDisplayNames.get(tmpLabelDisplayName);
            }

            if (tmpName == null && localeLanguage != null)
            {
                tmpName = labelDisplayNames.get(localeLanguage);
            }
            
            // Default to label if no translation was found
            if (tmpName != null)
            {
                labelName = tmpName;
            }
        }

        // The suffix is skipped when a project area name was set explicitly, and is added only for
        // project-area-specific labels; an unnamed area falls back to its URI. With a null label
        // and no translation, concatenation starts the result with the text "null", so call
        // setDefaultLabelIfNotDefined first.
        if (projectAreaName == null && projectAreaUri != null && metaModel != null)
        {
	        if (hasProjectAreaSpecificLabels)
	        {
	        	String projectAreaNameFromMetaModel = metaModel.getProjectAreaName(projectAreaUri);
	        	if (projectAreaNameFromMetaModel == null) projectAreaNameFromMetaModel = projectAreaUri; // default to URI if there is not a name
	        	labelName += ServletConstants.PROJECT_AREA_DELIMITER + projectAreaNameFromMetaModel;
	        }
        }

        return labelName;
    }

    /**
     * Returns the raw default locale label for this enumeration value without any project area name appended or processing done if multiple display names are defined by getLabel. Callers of this method
     * must process the display names themselves.
     * 
     * @return The default locale label for this enumeration value
     */
    public String getRawDefaultLabel()
    {
        return label;
    }

    /**
     * Returns the international labels without decoration.
     * 
     * @return The map of labels for each locale defined on this enumeration value. The key is a locale. The value is a non-decorated label for the corresponding locale of this enumeration value.
     */
    public Map<String, String> getRawLabelDisplayNames()
    {
        // wrap it in an unmodifiable so that it can't be modified
        return Collections.unmodifiableMap(labelDisplayNames);
    }

    /**
     * Returns the international labels, decorated with project area names
     * 
     * @return The map of labels for each locale defined on this enumeration value. The key is a locale. The value is the name of the corresponding locale for this enumeration value with possible the
     *         project area name appended.
     */
    public Map<String, String> getLabelDisplayNames()
    {
        // if project area name is appended to the default locale label, append the project area name to labels for all other locales
        if (projectAreaUri != null && metaModel != null && hasProjectAreaSpecificLabels)
        {
            // Unlike getLabel, this ignores an explicitly set projectAreaName and decorates every
            // locale label. A new map is built and the metamodel is queried on each call; the
            // default label is not part of the map.
            String projectAreaNameFromMetaModel  = metaModel.getProjectAreaName(projectAreaUri);
            if (projectAreaNameFromMetaModel == null) projectAreaNameFromMetaModel = projectAreaUri;
            final Map<String, String> labelsForLocale = new HashMap<String, String> (labelDisplayNames.size());
            for (Map.Entry<String, String> entry : labelDisplayNames.entrySet())
            {
                final String label = entry.getValue() + ServletConstants.PROJECT_AREA_DELIMITER + projectAreaNameFromMetaModel;
                labelsForLocale.put(entry.getKey(), label);
            }

            // wrap it in an unmodifiable so that it can't be modified
            return Collections.unmodifiableMap(labelsForLocale);
        }
        return getRawLabelDisplayNames();
    }
    
    /**
     * Returns whether the labels of this enumeration value contains project areas names.
     * 
     * @return true if there is a project area name appended in a locale label. Currently, when such a project area name is appended, it's appended to all labels not just in default one.
     */
    public boolean hasProjectAreaSpecificLabels()
    {
        return hasProjectAreaSpecificLabels;
    }

    public void setMetaModel(IMetaModel metaModel)
    {
        if (metaModel == null)
        {
            throw new NullPointerException("null metaModel"); //$NON-NLS-1$
        }
        
        this.metaModel = metaModel;
    }

    /**
     * Sets the locale-specific name for this enumeration value
     * 
     * @param labelDisplayNames
     *            The translations for display name -- each value in this map is the translated value for the locale defined by the key of the map. Locale is specified as ISO 639 language code.
     *            
     * If the label map is already populated this will be considered as a complete set and will overwrite the existing set. To append to the existing set, use setLabel. 
     */
    public void setLabelDisplayNames(Map<String, String> labelDisplayNames)
    {
        if (labelDisplayNames == null)
        {
            throw new NullPointerException("null labelDisplayNames"); //$NON-NLS-1$
        }

        // Replaces the whole map. Keys are stored exactly as given, while getLabel looks up only
        // lowercase, underscore keys, so pass normalized keys such as "en_us". Unlike setLabel,
        // this never updates the default label from English entries.
        this.labelDisplayNames.clear();

        this.labelDisplayNames.putAll(labelDisplayNames);
    }
    
    /**
     * Call this after all setTempLabel calls. Each part runs only if temp labels exist. Default
     * temp labels replace the label field. Locale temp labels replace the whole labelDisplayNames
     * map, discarding entries set by setLabel, and English ones do not update the default label.
     */
    public void processTempLabels()
    {
    	// process all labels that did not have locales (for defaults) into one large String
    	// it is assumed that all default labels are returned via iterator in natural order
        if (!tempLabels.isEmpty())
        {
        	// concatLabels keeps the project area suffix only on the last label, so the joined
        	// default label ends with a single suffix.
        	this.label = concatLabels(tempLabels);
            tempLabels.clear();
        }
        
        // process all labels that did have locales attached into one large String
    	// it is assumed that all labels are returned via iterator in natural order
        if (!tempLabelDisplayNames.isEmpty())
        {
            labelDisplayNames.clear();
            
            // for each locale, gather all of the labels that have been associated with it
            for(String key : tempLabelDisplayNames.keySet())
            {
                // lower case the locale and replace any dashes with underscores so that all possible formats of a locale representations are the same.
                // i.e. Locale has getLanguage, getCountry and getVariant accessors, LQE contains strings representing languages with a single field.
                key = key.toLowerCase(Locale.ENGLISH).replace('-', '_');
            	
            	Set<String> labels = tempLabelDisplayNames.get(key);
            	
                String label = concatLabels(labels);
                labelDisplayNames.put(key, label);
            }
            
            tempLabelDisplayNames.clear();
        }

    }

    /**
     * Sets the name for this enumeration value
     * 
     * @param locale
     *            locale of the name to set, this should be in ISO 639 format
     * @param label
     *            name to be set for the specified locale. Sets the default label if locale is null or empty.
     */
    public void setLabel(String label, String locale)
    {
    	// A null or empty locale sets only the default label. Any key starting with "en" (en,
    	// en_us, en_gb) also replaces the default label, so the last English label set wins.
    	if (locale == null || locale.isEmpty())
    	{
    		this.label = label;
    	}
    	else
    	{
            // lower case the locale and replace any dashes with underscores so that all possible formats of a locale representations are the same.
            // i.e. Locale has getLanguage, getCountry and getVariant accessors, LQE contains strings representing languages with a single field.
            locale = locale.toLowerCase(Locale.ENGLISH).replace('-', '_');
    		
    		this.labelDisplayNames.put(locale, label);
    		
			if (locale.startsWith("en"))
			{
				// if an english locale is set then it should be used as the default display name
				this.label = label;
			}
    	}
    }

    /**
     * Adds a temporary name, of which there may be multiple values for the same locale. The names collected for each locale are turned into a comma
     * separated name by processTempLabels.
     * 
     * @param label
     *            name to be added for the specified locale. Ignored if null.
     * @param locale
     *            locale of the name to set, this should be in ISO 639 format. null or empty string means it is not locale-specific.
     */
    public void setTempLabel(String label, String locale)
    {
    	// If a label has not been provided ignore the request to set it. 
    	// This is the case where some projects may have something defined and others don't
    	if (label == null)
    	{
    		return;
    	}
    	
    	// Null labels were dropped above. Duplicate labels for one locale collapse in the TreeSet,
    	// and the sort order decides their order in the joined label.
    	if (locale == null || locale.isEmpty())
    	{
    		tempLabels.add(label); // store these in an ordered set, and process them possibly into a single String later
    	}
    	else
    	{
            // lower case the locale and replace any dashes with underscores so that all possible formats of a locale representations are the same.
            // i.e. Locale has getLanguage, getCountry and getVariant accessors, LQE contains strings representing languages with a single field.
            locale = locale.toLowerCase(Locale.ENGLISH).replace('-', '_'); 
    		
    		Set<String> labels = tempLabelDisplayNames.get(locale);
    		if (labels == null)
    		{
    			labels = new TreeSet<String>(); // store these in an ordered set, and process them later
    			tempLabelDisplayNames.put(locale, labels);
    		}
    	
    		labels.add(label);
    	}
    }

    /**
     * Set the English name of this enumeration as a default, if English names are not defined so that there are not getRawDefaultLabel() and getLabel() calls with nulls. This is sanitizing the input
     * data to prevent other parts of the code from running into NullPointerExceptions.
     * 
     * The English name may not be defined. If English is not present, the label will be set to the name of the first locale alphabetically.
     * 
     * @return The label that was set or defaulted to. Maybe be null if there are no labels defined.
     */
    public String setDefaultLabelIfNotDefined()
    {
        // An existing label is kept and returned unchanged, even if an English translation exists.
        if (label != null)
        {
            // no defaulting to do, there is already a value here
            return label;
        }
        
        if (labelDisplayNames.isEmpty())
        {
            // no labels defined in any locale, so there is no default defined
            return null;
        }
        
        // first try the English names
        List<String> englishLocales = Arrays.asList(new String[]{"en_us", "en"});
        // Only "en_us" and "en" are tried as English; other English keys such as "en_gb" are
        // reached only through the alphabetical fallback below.
        for(String englishLocale : englishLocales)
        {
            label = labelDisplayNames.get(englishLocale);
            if (label != null)
            {
                // do not update labelDisplayNames, we are just defaulting the English here to not have null values
                return label;
            }
        }
        
        // no English name, sort the locales and default to the first alphabetically
        List<String> sortedLanguages = new ArrayList<String>(labelDisplayNames.keySet());
        Collections.sort(sortedLanguages);
        
        // Example: keys {"fr", "de"} give the "de" label. The map was checked as non-empty above,
        // so get(0) has an element.
        label = labelDisplayNames.get(sortedLanguages.get(0));

        return label;
    }

    public String getId()
    {
        return id;
    }

    public String getParentId()
    {
        return parentId;
    }

    public String getComment()
    {
        return comment;
    }

    public String getProjectAreaName()
    {
        // An explicit name wins. Otherwise the metamodel lookup is used, which may return null,
        // and only the first constructor supplies a URI and metamodel for it.
        if (projectAreaName != null)
        {
            return projectAreaName;
        }

        if (projectAreaUri != null && metaModel != null)
        {
            return metaModel.getProjectAreaName(projectAreaUri);
        }

        return null;
    }

    /**
     * Sets the name of the project area to which this enumeration value is defined
     * 
     * @param projectAreaName
     *            The name of the project area to which this enumeration value is defined
     */
    public void setProjectAreaName(String projectAreaName)
    {
        if (projectAreaName == null)
        {
            throw new NullPointerException("null projectAreaName"); //$NON-NLS-1$
        }

        this.projectAreaName = projectAreaName;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        // Falls back to the id, so this never returns null.
        return (value != null) ? value : getId();
    }

    public Map<String, String> getProperties()
    {
        return Collections.unmodifiableMap(properties);
    }

    public void addProperty(String key, String value)
    {
        this.properties.put(key, value);
    }

    public void setProperties(Map<String, String> properties)
    {
        // A null map throws only after the existing properties have been cleared.
        this.properties.clear();
        this.properties.putAll(properties);
    }

    /**
     * Returns the URI of the project area to which this enumeration value belongs to.
     * 
     * @return is URI of the project area
     */
    public String getProjectAreaUri()
    {
        return projectAreaUri;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof EnumerationValue)
        {
            EnumerationValue that = (EnumerationValue) obj;
            // Compares the raw value field, so a null value differs from one explicitly set to the
            // id, even though getValue returns the same for both. Comment, properties and locale
            // labels are not compared; labels are compared with their project area suffix.
            return this.id.equals(that.id) && nullSafeEquals(this.value, that.value)
                    && nullSafeEquals(this.getLabel(null), that.getLabel(null))
                    && nullSafeEquals(this.getProjectAreaName(), that.getProjectAreaName())
                    && nullSafeEquals(this.parentId, that.parentId)
                    && (this.hasProjectAreaSpecificLabels == that.hasProjectAreaSpecificLabels);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // The id alone is enough, because equals requires equal ids.
        return id.hashCode();
    }

    @Override
    public String toString()
    {
        // Uses the decorated default label and getValue, and may trigger a metamodel lookup for
        // the project area name.
        return new StringBuilder(getClass().getSimpleName()).append('(').append(getLabel(null)).append(',').append(getValue()).append(',').append(getProjectAreaName()).append(',')
                .append(parentId).append(')').toString();
    }

    /**
     * @return a Map holding all of the values of this EnumerationValue except for the labelDisplayNames map which will hold all defined locales. This will be a new LinkedHashMap instance that can be
     *         compared to other wrapped EnumerationValues. Attributes of the wrapped EnumerationValue are available through keys of the returned LinkedHashMap namely "id", "label", "labelDisplayNames",
     *         "comment", "projectAreaName", "parentId", "value" and "properties".
     */
    public EnumerationValueComparisonWrapper getEnumerationValueComparisonWrapper()
    {
        // Returns a new snapshot on each call; the wrapper constructor decides which keys appear.
        return new EnumerationValueComparisonWrapper();
    }

    private boolean nullSafeEquals(String value1, String value2)
    {
        if (value1 == null)
        {
            return (value2 == null);
        }
        else
        {
            return value1.equals(value2);
        }
    }
    
    /**
     * concatenate all of the labels into a naively comma separated list
     * @param labels the labels to concatenate
     * @return the comma separated labels
     */
    private String concatLabels(Set<String> labels)
    {
        // Example with delimiter D: the sorted set {"Other"+D+"P2", "Parent/Child"+D+"P1"} gives
        // "Other, Parent/Child"+D+"P1". Every label except the last loses its suffix, and only the
        // last keeps its full hierarchy.
        int index = 0;
        int size = labels.size();
        
    	List<String> newLabels = new ArrayList<String>(size);
    	for (String label : labels)
    	{
    		if (index < size - 1) // not last
    		{
    			// Project area names are encoded into the label string, so remove them if they are not on the last label so the name can be added to it later
                int projectDelimiter = label.indexOf(ServletConstants.PROJECT_AREA_DELIMITER);
                // An index of 0 or -1 leaves the label whole, so a label that starts with the
                // delimiter keeps it.
                if (projectDelimiter > 0) 
                {
                    label = label.substring(0, projectDelimiter);
                    // A trailing slash before the suffix drops only that slash; otherwise only the
                    // last path segment is kept.
                    if (label.endsWith("/"))
                    {
                        label = label.substring(0, label.length() - 1); // cut off just a slash, not a all representation of a hierarchy
                    }
                    else
                    {
                        String [] s  = label.split("/"); // trim hierarchy
                        label = s[s.length - 1]; // get rid of parent projects to allow the label to be appended to in a readable fashion for multiple values
                    }
                }
    		}
    		newLabels.add(label);
    		index++;
    	}
    	
    	return FormatUtils.joinStrings(newLabels, ", ");
    }
}
