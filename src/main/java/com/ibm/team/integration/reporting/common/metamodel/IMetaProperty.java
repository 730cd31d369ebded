/*
 * Contract for a metamodel property. It covers the types the property points to, as one or several
 * URIs, its cardinality bounds, and its enumeration and hierarchy settings. It also holds filter
 * options, query and join data, project scope and a conflict status, and as an IMetaData it
 * carries names, descriptions and an owner. Type URIs can be replaced in full or extended.
 * Possible values come either from EnumerationValue lists built for given project areas or from a
 * ValuesToLocalizedLabel supplier set on the property.
 */
package com.ibm.team.integration.reporting.common.metamodel;

import com.ibm.team.integration.reporting.common.restservices.BaseRestService;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public interface IMetaProperty extends IMetaData {

    IMetaType getType();

    List<IMetaType> getTypes();

    String getTypeURI();

    List<String> getTypeURIs();

    void setTypeURI(String typeURI);

    void setTypeURIs(List<String> typeURIs);

    /**
     * Unlike setTypeURIs, this adds to the existing URIs instead of replacing them.
     */
    void addTypeURIs(List<String> typeURIs);
    
    int getLowerBound();

    int getUpperBound();

    boolean isAttribute();

    boolean isDefaultProperty();

    boolean isInverseProcessingPending();

    public String getDefaultValue();

    /**
     * Gives a localized label for a category id and the full array of possible values for a
     * locale; an instance is passed to setListOfPossibleValues.
     */
    public interface ValuesToLocalizedLabel {
        public String getLabel(String categoryId, Locale locale);

        public String[] getPossibleValues(Locale locale);
    }

    public enum EnumPropertyKind {
        UNKNOWN, MULTI_VALUES, DEREF_VALUES, DEREF_TREE_VALUES
    }

    /**
     * The constant returned by getConflict names which aspect of the property conflicts.
     */
    public enum PropertyConflict {
    	PropertyNames, PropertyEnumNames, PropertyTargets, PropertyPrediates
    }

    /**
     * Takes project area URIs, a type URI and flags for hierarchy and all-projects selection, and
     * returns EnumerationValue objects.
     */
    public List<EnumerationValue> getListOfPossibleValues(List<String> projectAreaUris, String typeURI, boolean isHierarchy, boolean isAllProjectsSelected, BaseRestService baseRestService);
    
    void setListOfPossibleValues(ValuesToLocalizedLabel values);

    boolean isEnumerationProperty();

    void setIsEnumerationProperty(boolean isEnum);

    boolean isHierarchicalProperty();

    void setIsHierarchicalProperty(boolean isHierarchicalProperty);

    String getMultiValueStringSeparator();

    void setMultiValueStringSeparator(String sep);

    void setIdEquivalentProperty(IMetaProperty property);

    IMetaProperty getIdEquivalentProperty();

    void setFilterByFQN(boolean filterByFQN);

    void setTreeFilterByTwoLevels(String treeFilter);

    String getTreeFilterByTwoLevels();

    boolean getIsFilterByFQN();

    public boolean hasMultiDomains();

    public void setMultiDomains(boolean multiDomains);

    public List<String[]> getJoins();

    public boolean isOfUserType();

    public String getColumn();

    public String getQueryExpression();

    public String getFilterQueryExpression();

    void setIsCustomProperty(boolean isCustom);

    boolean isCustomProperty();

    boolean isLinkTypeProperty();
    
    boolean isAllRelatedLinkType();

    public boolean isRelationshipAsAttribute();
    
    public void addProjects(Collection<String> projectURIs);
    
    public Collection<String> getProjects();
    
    /**
     * Project scope is a map from a project string to a set of type strings; addProjects extends
     * the scope with a plain collection.
     */
    public void setProjectsAndTypes(Map<String, Set<String>> projectsTypes);
    
    public Map<String, Set<String>> getProjectsAndTypes();
    
    public IMetaProperty getReversibleProperty(IMetaType mt);
    
    public void setReversibleProperty(IMetaProperty prop);

    public EnumPropertyKind getEnumPropertyKind();

    public void setEnumPropertyKind(EnumPropertyKind kind);

    public void setIsExcludedFromConditions(boolean id);

    public boolean isExcludedFromConditions();

    public PropertyConflict getConflict();

    public boolean obtainValueIndirectly();
}
