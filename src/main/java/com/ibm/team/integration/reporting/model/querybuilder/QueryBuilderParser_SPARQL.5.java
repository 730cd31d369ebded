package com.ibm.team.integration.reporting.model.querybuilder;

import com.fasterxml.jackson.databind.JsonNode;
import com.hp.hpl.jena.sparql.vocabulary.FOAF;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class QueryBuilderParser_SPARQL extends QueryBuilderParser {
    /**
     * Only USE_VALUES changes behaviour in this class. A null value behaves like the other modes.
     */
    private FilterKind filterKind = null;
    private static int[] $SWITCH_TABLE$com$ibm$team$integration$reporting$common$metamodel$IMetaProperty$EnumPropertyKind;

    private static enum FilterKind {
        ONE_FILTER,
        AFTER_PROPERTY,
        USE_VALUES;
    }

    private static enum GraphInsertPosition {
        Start,
        AfterStart,
        Compute,
        Append;
    }

    private static enum QueryElementKind {
        Required,
        Optional,
        NotExists;
    }

    /**
     * Numeric suffixes are appended until the name is free. If "v" and "v1" are taken, the result
     * is "v2". The new name is not added to the set.
     */
    private String generateUniqueColumnVariable(Set<String> modifierVariables, String columnVariable) {
        //check for duplicates in variable names
        if (modifierVariables.contains(columnVariable)) {
            int suffix = 1;
            String newModifierVariable = columnVariable + (suffix++);
            while (modifierVariables.contains(newModifierVariable)) {
                newModifierVariable = columnVariable + (suffix++);
            }
            columnVariable = newModifierVariable;
        }
        return columnVariable;
    }

    private String addGraphTripleForFilterOrColumn(List<Resource> resources, String propertyId, JsonNode filterNode, boolean isOptional,
            ModifierSelectStatement modifierSubquery, boolean inUnion) throws ModelHandleException {
        // dcterms:title is required even for optional columns. Only line 108 relaxes this, for
        // oslc:Resource.
        QueryElementKind kind = isOptional && !propertyId.equals("dcterms:title") ? QueryElementKind.Optional : QueryElementKind.Required;
        String propertyValueVar = resources.get(0).computePropertyVariable(propertyId);
        IMetaType metaType = resources.get(0).getMetaType();
        IMetaProperty property = metaType.getPropertyForShortId(propertyId, null);
        if (property == null) {
            // An unknown short id on the first resource's type aborts the whole query build.
            throw new ModelHandleException("SaveQueryBuilder_MissingProperty", new String[] {propertyId});
        }
        
        QueryStatement[] predicateStatement = new QueryStatement[1];
        String propertyIdOrVar = convertShortId(propertyId, property, predicateStatement);
        boolean valueIsUser = FOAF.Person.getURI().equals(property.getTypeURI());
        IMetaProperty.EnumPropertyKind enumKind = valueIsUser ? IMetaProperty.EnumPropertyKind.DEREF_VALUES : property.getEnumPropertyKind();
        // Dereferenced kinds read the raw value into a separate "_enumValue" variable, because
        // propertyValueVar is later bound to the display name by a BIND.
        String predicateValueVar = enumKind != IMetaProperty.EnumPropertyKind.DEREF_VALUES && enumKind != IMetaProperty.EnumPropertyKind.DEREF_TREE_VALUES ?
                propertyValueVar : propertyValueVar + "_enumValue";
        
        boolean userFilterIsMbox = false;
        boolean userFilterIsNot = false;
        if (valueIsUser && filterNode != null && filterNode.get(QueryBuilderConstants.filterValue) != null) {
            JsonNode values = filterNode.get(QueryBuilderConstants.filterValue);
            if (values.size() > 0) {
                String userFilterValue = values.get(0).textValue();
                String filterOperator = filterNode.get(QueryBuilderConstants.filterOperator).textValue();
                // A filter value that begins with "http" is taken as a user URI. Any other value
                // is matched against foaf:mbox, and for "is not" operators that mbox triple is
                // optional.
                boolean isUrl = userFilterValue.indexOf("http") == 0;
                userFilterIsMbox = !isUrl;
                userFilterIsNot = filterOperator.equals(QueryBuilderConstants.filterIsNot) || filterOperator.equals(QueryBuilderConstants.filterIsNotAnyOf);
            }
        }
        String filterValueVar = predicateValueVar;
        boolean lookForStabeUri = false;
        boolean enumIsMergedShapeUri = false;
        if (filterNode != null && (enumKind == IMetaProperty.EnumPropertyKind.DEREF_VALUES || enumKind == IMetaProperty.EnumPropertyKind.DEREF_TREE_VALUES)) {
            filterValueVar = propertyValueVar + "_enumFilterValue";
            // A jrs:type mapped to oslc:instanceShape is filtered by its merged shape URI instead
            // of owl:sameAs.
            if (propertyId.equals("jrs:type") && propertyIdOrVar.equals("oslc:instanceShape")) {
                enumIsMergedShapeUri = true;
            } else {
                lookForStabeUri = true;
            }
        }

        // A union with a no-value branch is only used for an optional column that carries a filter
        // in USE_VALUES mode.
        boolean useUnion = filterNode != null && isOptional && filterKind == FilterKind.USE_VALUES;
        String indirectPropertyId = getIndirectPropertyId(metaType, property);
        for (Resource resource : resources) {
            QueryStatement graphStatement = findExistingPropertyStatement(resource, propertyIdOrVar, indirectPropertyId);
            boolean addStatements = graphStatement == null || filterNode != null;
            if (graphStatement != null && filterNode != null) {
                // A statement that already mentions the filter variable is not added a second
                // time.
                if (graphStatement.toString().indexOf(filterValueVar) > 0) {
                    addStatements = false;
                }
            }
            if (addStatements) {
                boolean requiredTitleMayNotBeDefined = false;
                if (propertyIdOrVar.equals("dcterms:title") && resource.getDomainId().equals(("oslc:Resource"))) {
                    requiredTitleMayNotBeDefined = true;
                    // A generic oslc:Resource may have no title. The title is read optionally into
                    // "_tmp" and then COALESCEd with the concept URI at line 167. Both this
                    // variable and kind keep these values for the remaining resources in the loop.
                    predicateValueVar = propertyValueVar + "_tmp";
                    kind = QueryElementKind.Optional;
                }
                CompoundStatement unionNoValue = null;
                if (useUnion) {
                    //if this is a UNION, mark the property required within, ie, not OPTIONAL, explicitly handle empty value outside of the union
                    kind = QueryElementKind.Required;
                    unionNoValue = new CompoundStatement(kind);
                    // The no-value branch binds the column to the empty string, and it matches
                    // only when the resource has no such property (NOT EXISTS).
                    String noValueBind = MessageFormat.format("BIND( \"\" as {0})", predicateValueVar);
                    unionNoValue.add(new QueryStatement(noValueBind));
                    unionNoValue.add(predicateStatement[0]);
                    unionNoValue.add(new RdfTriple(resource.getConceptUriVariable(), propertyIdOrVar, predicateValueVar + "_none", QueryElementKind.NotExists));
                }
                String enumParentPredicate = "skos:broader";
                if ("process:iteration".equals(propertyIdOrVar)) {
                    //Iteration in an iteration tree is treated differently, not as a skos:broader hierarchy
                    enumParentPredicate = "process:parentIteration";
                }
                String enumName = propertyValueVar + "_enumName";
                String enumParent = propertyValueVar + "_enumParent";
                String enumParentUri = propertyValueVar + "_enumParentUri";
                QueryStatement bindValueName = new QueryStatement("");
                CompoundStatement extractValueCompound = new CompoundStatement(kind);
                QueryStatement extractValue = null;
                if (indirectPropertyId != null) {
                    // the indirect property case, where we have to find where the indirectPropertyId has propertyId set
                    extractValue = new CompoundStatement(QueryElementKind.Required);
                    String nestedObjectVar = resource.computePropertyVariable(indirectPropertyId);
                    ((CompoundStatement)extractValue).add(new RdfTriple(resource.getConceptUriVariable(), indirectPropertyId, nestedObjectVar));
                    ((CompoundStatement)extractValue).add(new RdfTriple(nestedObjectVar, propertyIdOrVar, predicateValueVar));
                } else {
                    String nonAsciiDecodedStr ="";
                    try {
                        // This decodes %-escapes in the predicate as UTF-8, so "%C3%A9" becomes
                        // "é". A '+' becomes a space.
                        nonAsciiDecodedStr = URLDecoder.decode(propertyIdOrVar, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // should not happen
                        throw new IllegalStateException(e);
                    }
                    extractValue = new RdfTriple(resource.getConceptUriVariable(), nonAsciiDecodedStr, predicateValueVar);
                }
                extractValueCompound.add(predicateStatement[0]);
                extractValueCompound.add(extractValue);
                // The parent group is optional, so values with no parent still match.
                CompoundStatement extractParentCompound = new CompoundStatement(QueryElementKind.Optional); // used for hierarchical values
                UnionStatement union = new UnionStatement();
                switch ($SWITCH_TABLE$com$ibm$team$integration$reporting$common$metamodel$IMetaProperty$EnumPropertyKind()[enumKind.ordinal()]) {
                case 1:
                case 2:
                    //no additional properties needed
                    if (modifierSubquery != null) {
                        // An identical statement is not added to the modifier subquery twice.
                        if (!modifierSubquery.containsStatement(extractValueCompound, resource)) {
                            modifierSubquery.add(extractValueCompound, resource);
                        }
                    } else if (useUnion) {
                        union.add(extractValueCompound);
                        union.add(unionNoValue);
                        resource.addGraphStatement(union, GraphInsertPosition.Compute, null);
                    } else {
                        resource.addGraphStatement(extractValueCompound, GraphInsertPosition.Compute, null);
                    }
                    if (requiredTitleMayNotBeDefined) {
                        String nameBind = MessageFormat.format("BIND( COALESCE({0}, {1}) as {2})", predicateValueVar, resource.getConceptUriVariable(), propertyValueVar);
                        bindValueName = new QueryStatement(nameBind);
                        resource.addBindStatement(bindValueName);
                    }
                    break;
                case 3:
                    // dereferenced values
                    if (userFilterIsMbox) {
                        QueryElementKind mboxKind = userFilterIsNot ? QueryElementKind.Optional : QueryElementKind.Required;
                        extractValueCompound.add(new RdfTriple(predicateValueVar, "foaf:mbox", filterValueVar, mboxKind));
                    } else if (lookForStabeUri) {
                        CompoundStatement stableUriCompound = new CompoundStatement(QueryElementKind.Required);
                        String sameAsVar = propertyValueVar + "_enumSameAs";
                        stableUriCompound.add(new RdfTriple(predicateValueVar, "owl:sameAs", sameAsVar, QueryElementKind.Optional));
                        // The filter compares against the owl:sameAs URI when one exists, and
                        // against the raw value otherwise.
                        extractValueCompound.addBindStatement(resource, new QueryStatement(MessageFormat.format("BIND( COALESCE({0}, {1}) as {2})",  sameAsVar, predicateValueVar, filterValueVar)));
                        extractValueCompound.add(stableUriCompound);
                    } else if (enumIsMergedShapeUri) {
                        RdfTriple extractMergedShapeUri = new RdfTriple(predicateValueVar, "merge:mergeShape", filterValueVar);
                        extractValueCompound.add(extractMergedShapeUri);
                    }
                    QueryStatement extractEnumName;
                    if (valueIsUser) {
                        extractEnumName = new RdfTriple(predicateValueVar, "foaf:name", enumName, QueryElementKind.Optional);
                    } else {
                        // In MessageFormat, '{' and '}' emit literal braces. With {0}=a and {1}=n
                        // the result is "{a rdfs:label n} UNION {a dcterms:title n}".
                        String statement = MessageFormat.format("'{'{0} rdfs:label {1}'}' UNION '{'{0} dcterms:title {1}'}'",
                                predicateValueVar, enumName);
                        extractEnumName = new QueryStatement(statement, QueryElementKind.Optional);
                    }
                    extractValueCompound.add(extractEnumName);
                {
                        // The display name is the label or title if one is bound, otherwise the
                        // raw value, otherwise "".
                        String nameBind = MessageFormat.format("BIND( IF(bound({0}), {0}, IF(bound({1}), {1}, \"\")) as {2})", enumName, predicateValueVar, propertyValueVar);
                        bindValueName = new QueryStatement(nameBind);
                        if (modifierSubquery != null) {
                            extractValueCompound.addBindStatement(resource, bindValueName);
                            if (!modifierSubquery.containsStatement(extractValueCompound, resource)) {
                                modifierSubquery.add(extractValueCompound, resource);
                            }
                        } else if (useUnion) {
                            extractValueCompound.addBindStatement(resource, bindValueName);
                            union.add(extractValueCompound);
                            union.add(unionNoValue);
                            resource.addGraphStatement(union, GraphInsertPosition.Compute, null);
                        } else {
                            resource.addGraphStatement(extractValueCompound, GraphInsertPosition.Compute, null);
                            resource.addBindStatement(bindValueName);
                        }
                    }
                    break;
                case 4:
                    // dereferenced values in a tree
                    if (lookForStabeUri) {
                        // filterNode cannot be null here, because lookForStabeUri is only set when
                        // filterNode != null.
                        String filterOperator = filterNode.get(QueryBuilderConstants.filterOperator).textValue();
                        if (QueryBuilderConstants.filterIsInSubtree.equals(filterOperator) ) {
                            UnionStatement stableUriUnion = new UnionStatement();
                            // The "*" path means zero or more steps, so this matches the value
                            // itself or any ancestor. The first branch covers an ancestor reached
                            // through owl:sameAs, and the second covers one matched directly.
                            stableUriUnion.add(new RdfTriple(predicateValueVar, enumParentPredicate + "*/owl:sameAs", filterValueVar));
                            stableUriUnion.add(new RdfTriple(predicateValueVar, enumParentPredicate + "*", filterValueVar));
                            extractValueCompound.add(stableUriUnion);
                        } else if (QueryBuilderConstants.filterIsNotInSubtree.equals(filterOperator) ) {
                            CompoundStatement filterNotExists = new CompoundStatement(QueryElementKind.NotExists);
                            // The FILTER inside NOT EXISTS compares a separate _tmp variable, so
                            // the outer filterValueVar is not bound by the ancestor walk. It is
                            // bound to the value itself afterwards by the BIND at line 243.
                            String tmpFilterValue = filterValueVar + "_tmp";
                            UnionStatement stableUriUnion = new UnionStatement();
                            stableUriUnion.add(new RdfTriple(predicateValueVar, enumParentPredicate + "*", tmpFilterValue));
                            stableUriUnion.add(new RdfTriple(predicateValueVar, enumParentPredicate + "*/owl:sameAs", tmpFilterValue));
                            filterNotExists.add(stableUriUnion);                            
                            JsonNode values = filterNode.get(QueryBuilderConstants.filterValue);
                            StringBuilder subtreeFilter = new StringBuilder("FILTER(");
                            for (int j = 0; j < values.size(); j++) {
                                if (j > 0) {
                                    subtreeFilter.append(" || ");
                                }
                                subtreeFilter.append(tmpFilterValue + " = <" + encodeIriRef(values.get(j).textValue()) + ">");
                            }
                            subtreeFilter.append(')');
                            filterNotExists.add(new QueryStatement(subtreeFilter.toString()));
                            CompoundStatement notInSubtreeCompound = new CompoundStatement(QueryElementKind.Required);
                            notInSubtreeCompound.add(filterNotExists);
                            String bindFilterValue = MessageFormat.format("BIND({0} as {1})", predicateValueVar, filterValueVar);
                            notInSubtreeCompound.addBindStatement(resource, new QueryStatement(bindFilterValue));
                            extractValueCompound.add(notInSubtreeCompound);
                        } else {
                            CompoundStatement stableUriCompound = new CompoundStatement(QueryElementKind.Required);
                            String sameAsVar = propertyValueVar + "_enumSameAs";
                            stableUriCompound.add(new RdfTriple(predicateValueVar, "owl:sameAs", sameAsVar, QueryElementKind.Optional));
                            extractValueCompound.addBindStatement(resource, new QueryStatement(MessageFormat.format("BIND( COALESCE({0}, {1}) as {2})",  sameAsVar, predicateValueVar, filterValueVar)));
                            extractValueCompound.add(stableUriCompound);                            
                        }
                    }
                    // extractEnumName is declared in the previous case. The switch body is one
                    // scope, so here it is only assigned, and it is always assigned before line
                    // 267 uses it.
                    if (valueIsUser) {
                        extractEnumName = new RdfTriple(predicateValueVar, "foaf:name", enumName, QueryElementKind.Optional);
                    } else {
                        String statement = MessageFormat.format("'{'{0} rdfs:label {1}'}' UNION '{'{0} dcterms:title {1}'}'",
                                predicateValueVar, enumName);
                        extractEnumName = new QueryStatement(statement, QueryElementKind.Optional);
                    }
                    extractParentCompound.add(new RdfTriple(predicateValueVar, enumParentPredicate, enumParentUri));
                    extractParentCompound.add(new RdfTriple(enumParentUri, "dcterms:title", enumParent));
                    if ("skos:broader".equals(enumParentPredicate)) {
                        // This extra triple sits inside the OPTIONAL parent group, so the whole
                        // group matches only when the parent itself has a skos:broader node. A
                        // top-level parent therefore leaves enumParent unbound, and the tree name
                        // is then just the value's own name. Iteration trees do not add this
                        // triple.
                        extractParentCompound.add(new RdfTriple(enumParentUri, enumParentPredicate, enumParentUri + "_ignore"));
                    }
                    
                    extractValueCompound.add(extractEnumName);
                    extractValueCompound.add(extractParentCompound);
                    
                    {
                        // The parent name is prefixed with a slash. For example, parent "Sprint"
                        // and name "Week 2" give "Sprint/Week 2". Without a parent, the rule falls
                        // back to the name, then "".
                        String treeNameBind = MessageFormat.format("BIND( IF(bound({1}), concat(str({1}),  \"/\", str({0})), IF(bound({0}), {0}, \"\")) as {2})", enumName, enumParent,
                                propertyValueVar);
                        bindValueName = new QueryStatement(treeNameBind);
                        if (modifierSubquery != null) {
                            extractValueCompound.addBindStatement(resource, bindValueName);
                            if (!modifierSubquery.containsStatement(extractValueCompound)) {
                                modifierSubquery.add(extractValueCompound);
                            }
                        } else if (useUnion) {
                            extractValueCompound.addBindStatement(resource, bindValueName);
                            union.add(extractValueCompound);
                            union.add(unionNoValue);
                            resource.addGraphStatement(union, GraphInsertPosition.Compute, null);
                        } else {
                            resource.addGraphStatement(extractValueCompound, GraphInsertPosition.Compute, null);
                            resource.addBindStatement(bindValueName);
                        }
                    }
                    break;
                default:
                }
            }
        }
        // Callers get the filter variable when filtering, and the column variable otherwise.
        return filterNode != null ? filterValueVar : propertyValueVar;
    }

    private static String encodeIriRef(String iri) {
        if (iri == null) {
            // A null input is returned unchanged.
            return iri;
        }
        StringBuilder sb = new StringBuilder(iri.length());
        for (int i = 0; i < iri.length(); i++) {
            char c = iri.charAt(i);
            // Spaces, control characters and the listed delimiters become %XX. A space gives "%20"
            // and '<' gives "%3C". Only characters ≤ 0x20 or ASCII ones are encoded, so the output
            // is always two hex digits. Non-ASCII characters are kept as they are.
            if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
                sb.append(String.format("%%%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private String getIndirectPropertyId(IMetaType metaType, IMetaProperty property) {
        String indirectPropertyId = null;

        // A property owned by a type that is neither this type nor one of its supertypes is
        // reached through another property.
        if (property != null && property.getOwner() != null && !property.getOwner().equals(metaType) && !metaType.getSuperTypes().contains(property.getOwner())) {
            List<IMetaProperty> owningProperties = metaType.getPropertiesForType(null, property.getOwner().getURI());
            // Indirection is used only when exactly one property leads to the owner type. With
            // none or several, the property is treated as direct.
            if (owningProperties.size() == 1) {
                indirectPropertyId = owningProperties.get(0).getShortID();
            }
        }
        return indirectPropertyId;
    }

    private QueryStatement findExistingPropertyStatement(Resource graph, String propertyId, String nestingPropertyId) {
        Iterator iterator = graph.getGraphStatements(false).iterator();
        while (iterator.hasNext()) {
            QueryStatement graphStatement = (QueryStatement) iterator.next();
            QueryStatement propStatement = findNestedPropertyStatement(graphStatement, graph.getConceptUriVariable(), propertyId, nestingPropertyId);
            if (propStatement != null) {
                return propStatement;
            }
        }
        return null;
    }

    /**
     * A direct match returns the triple itself. A match inside a compound returns the whole
     * compound, and a match inside a union returns the inner result.
     */
    private QueryStatement findNestedPropertyStatement(QueryStatement statement, String conceptUri, String propertyId, String indirectPropertyId) {
        if (statement instanceof RdfTriple) {
            RdfTriple triple = (RdfTriple) statement;
            if (triple.propertyId.equals(propertyId) && triple.subject.equals(conceptUri)) {
                return triple;
            }
        } else if (statement instanceof UnionStatement) {
            UnionStatement union = (UnionStatement)statement;
            Iterator iterator = union.statements.iterator();
            while (iterator.hasNext()) {
                QueryStatement s = (QueryStatement) iterator.next();
                QueryStatement propStatement = findNestedPropertyStatement(s, conceptUri, propertyId, indirectPropertyId);
                if (propStatement != null) {
                    return propStatement;
                }
            }
        } else if (statement instanceof CompoundStatement) {
            CompoundStatement compound = (CompoundStatement)statement;
            if (indirectPropertyId != null) {
                // This recognises the two-triple indirect shape built at lines 133-136: concept →
                // indirect property → nested object, then nested object → property.
                if (compound.statements.size() == 2 && compound.statements.get(0) instanceof RdfTriple && compound.statements.get(1) instanceof RdfTriple) {
                    if (findNestedPropertyStatement(compound.statements.get(0), conceptUri, indirectPropertyId, null) != null) {
                        RdfTriple nestedProperty = (RdfTriple)compound.statements.get(0);
                        // The compound is searched again with the nested object as subject and no
                        // indirection, which finds the second triple.
                        if (findNestedPropertyStatement(compound, nestedProperty.object, propertyId, null) != null) {
                            return compound;
                        }
                    }
                }
            }
            Iterator iterator = compound.statements.iterator();
            while (iterator.hasNext()) {
                QueryStatement s = (QueryStatement) iterator.next();
                QueryStatement propStatement = findNestedPropertyStatement(s, conceptUri, propertyId, indirectPropertyId);
                if (propStatement != null) {
                    return compound;
                }
            }
        }
        return null;
    }

}
