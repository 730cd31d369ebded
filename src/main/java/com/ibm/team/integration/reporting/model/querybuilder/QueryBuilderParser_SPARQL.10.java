package com.ibm.team.integration.reporting.model.querybuilder;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.metamodel.IProject;
import com.ibm.team.integration.reporting.model.filters.LimitScopeFilterItem;
import com.ibm.team.integration.reporting.model.filters.ReportFilterItems;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryBuilderParser_SPARQL extends QueryBuilderParser {

	private IMetaType configuration = null;

	/**
	 * Characters matched here are replaced with '_' when property variable names are built.
	 */
	private static String REGEX_INVALID_VAR_CHARS = "[#%:.\uff01-\uff60\uffe0-\uffe6-]";

	/**
	 * Graph statements are stored in a list. The position where they are stored
	 * are specified by the caller.
	 * This is an indication of the position to insert the graph statement.
	 *
	 * Start - among the leading statements, after those already added with Start
	 * AfterStart - right after the leading statements
	 * Compute - required statements go before the first statement that is not required
	 * Append - at the end before the kept statements, or right after the given existing statement
	 */
	private enum GraphInsertPosition {
		Start,
		AfterStart,
		Compute,
		Append
	}

	/**
	 * How an element joins the query: as a required pattern, inside an
	 * OPTIONAL block or inside a FILTER NOT EXISTS block.
	 */
	private enum QueryElementKind {
		Required,
		Optional,
		NotExists
	}

	/**
	 * Used to represent relationships between
	 * concepts and their meta-types. Making this
	 * a class helps with creating the query
	 * depending on the type of related resource
	 */
	private class Resource {
        private static final String VERSION_URI_format = "{1} dcterms:isVersionOf {0}; rdf:type oslc_config:VersionResource.";

	    /**
	     * Arguments are {0} resource variable, {1} concept URI variable and {2} version variable.
	     * The concept URI gets the context suffix only when a version was matched.
	     */
	    private static final String VERSION_BIND_format = "BIND( IF (bound({2}), concat(str({1}), \"?oslc_config.context=\"), {1}) as {0})";

	    /**
	     * The braces are quoted because MessageFormat would otherwise read them as argument
	     * markers.
	     */
	    private static final String ARCHIVED_PROJECT_FILTER_format = "FILTER( !bound({0}) || NOT EXISTS'{' {0} oslc:archived true. '}')";

        private static final String EXTRACT_CONFIG_PROJECT_format = "{0} oslc_config:component {0}_component. {0}_component process:projectArea {1}.";

		private String domainId;
		private String domainLabel;
		private IMetaType metaType;
		private QueryElementKind resourceKind;
		String resourceVar;
        String conceptUri;
        String versionUri;
        private boolean addProjectFiltersToGraph = true;

        /*
         * Cleared once the statements have been written to a query
         */
        protected boolean addGraphStatementsToQuery = true;
        private List<QueryStatement> graphStatements = new ArrayList<QueryStatement>();
        private int keepCount = 0;

        private int startCount = 0;

	    private QueryStatement tempGraphStatement = null;

        private Set<Resource> nextPathResources = new LinkedHashSet<Resource>();
        private List<QueryStatement> bindStatements = new ArrayList<QueryStatement>();
        /*
         * Property id to query variable of this resource
         */
        private Map<String, String>propertyVars = new HashMap<String, String>();
        private boolean isLinkValidity = false;

		public Resource(String domainId, String domainLabel, IMetaType metaType) {
            this.resourceVar = computeResourceVariable(domainId, domainLabel);
            this.conceptUri = this.resourceVar + "_uri";
            this.versionUri = this.resourceVar + "_ver";
			this.domainId = domainId;
			this.domainLabel = domainLabel;
			this.metaType = metaType;
			this.resourceKind = QueryElementKind.Required;
			// A prefix is registered only when there is non-empty text before the first colon.
			int colonIndex = domainId.indexOf(":");
			if (colonIndex > 0) {
			    addPrefix(domainId.substring(0, colonIndex));
			}

			// The rdf:type statement is added before the version statements, so it comes ahead of
			// the kept ones.
			if (!domainId.equals("oslc:Resource") && !domainId.equals("oslc:Reference")) {
			    /*
			     * oslc:Resource and oslc:Reference are special types to be ignored
			     */
			    addGraphStatement(getRdfTypeTriple(), GraphInsertPosition.Append, null);
			}

			if (!metaType.isAlwaysUnversioned()) {
			    addVersionStatements();
			}

			addPrefix("rdf");
			addPrefix("rdfs");
			addPrefix("dcterms");
			addPrefix("merge");
			addPrefix("oslc");
			addPrefix("oslc_config");
			addPrefix("owl");
			addPrefix("process");
			addPrefix("skos");
			addPrefix("xsd");

			/*
			 * Prefix for link validity namespaces
			 */
			addPrefix("ns_validity_");
		}


        protected void addVersionStatements() {
            String conceptUri = this.conceptUri;

            String versionUri = this.resourceVar + "_ver";
            String uriStatement = MessageFormat.format(VERSION_URI_format, conceptUri, versionUri);

            /*
             * The optional version statement is kept at the end of the graph statements
             */
            addGraphStatement(new QueryStatement(uriStatement, QueryElementKind.Optional), GraphInsertPosition.Append, null);
            // The count is raised only after the insert. The statement is first placed at size -
            // keepCount, which is the very end, and only then counted as kept. Raising it first
            // would put it before the last statement.
            keepCount++;

            String bindStatement = MessageFormat.format(VERSION_BIND_format, this.resourceVar, conceptUri, versionUri);
            addBindStatement(new QueryStatement(bindStatement, QueryElementKind.Required));
        }

		public String getDomainId() {
			return domainId;
		}

		public String getDomainLabel() {
			return domainLabel;
		}

		public QueryStatement getRdfTypeTriple() {
		    QueryStatement rdfTypeTriple = null;

			String predicate = "rdf:type";
			String object = getDomainId();
			if (this.metaType != null && this.metaType.getMetaModelKind() == IMetaModel.MetaModelKind.LQE_MergedShape) {
			    String mergedUri = metaType.getQueryRdfType();
			    if (mergedUri != null) {
                    rdfTypeTriple = new RdfTriple(getConceptUriVariable(), predicate, '<'+mergedUri+'>');
			    } else {
                    // Match the type through the merge shape of the instance shape
                    String mergedShapeVariable = getConceptUriVariable() + "_instanceShape";

                    CompoundStatement element = new CompoundStatement(QueryElementKind.Required);
                    element.add(new RdfTriple(getConceptUriVariable(), "oslc:instanceShape", mergedShapeVariable));
                    object = convertShortId(object, this.metaType, null);
                    // Ids containing any of these characters are written as the full metatype URI
                    // instead of the converted short id.
                    if (object.indexOf('#') >= 0 ||
                        object.indexOf('.') >= 0 ||
                        object.indexOf('~') >= 0 ||
                        object.indexOf(":-") >= 0) {
                            object = "<" + metaType.getURI()+">";
                    }
                    element.add(new RdfTriple(mergedShapeVariable, "merge:mergeShape", object));
                    rdfTypeTriple = element;
			    }
			} else
			if (this.metaType != null &&
					(this.metaType.getMetaModelKind() == IMetaModel.MetaModelKind.LQE_ResourceShape ||
				     this.metaType.getMetaModelKind() == IMetaModel.MetaModelKind.LQE_MetricShape) ) {
				predicate = "oslc:instanceShape";
				object = convertShortId(object, this.metaType, null);
				if (object.indexOf('#') > 0) {
					object = "<" + metaType.getURI()+">";
				}
			}
			else if (object.equals("rtc_cm:WorkItem")) {
				predicate = "rtc_cm:type";
				// A fresh variable as the object matches any work item type value.
				object = this.getConceptUriVariable() + "_ignoreWIType";
			}

			if (rdfTypeTriple == null) {
                boolean isOptional = false;
                if (this.metaType != null) {
                    isOptional = this.metaType.isRdfTypeOptional();
                }
                // The type triple is optional only when the metatype says so. With no metatype it
                // is Required.
                rdfTypeTriple = new RdfTriple(getConceptUriVariable(), predicate, object, isOptional ? QueryElementKind.Optional : QueryElementKind.Required);
			}

			return rdfTypeTriple;
		}

        public void addProjectFilteringStatements(Map<String, IProject> projectUris, ReportFilterItems dynamicFilters) {
            // Project filtering is added at most once per resource.
            if (! addProjectFiltersToGraph) {
                return;
            }
            addProjectFiltersToGraph = false;

            Set<String> requiredProjectTypes = this.metaType.getMetaModel().getRequiredProjectTypes();
            List<String> validProjectUris = new ArrayList<String>();
            pID: for (String key: projectUris.keySet()) {
                IProject project = projectUris.get(key);
                // A key with no project details, or a model accepting any project type, is always
                // valid.
                if (project == null || requiredProjectTypes.contains(QueryBuilderConstants.PROJECT_TYPE_ANY)) {
                    validProjectUris.add(key);
                    continue;
                }
                List<String> projectTypes = project.getProjectTypes();
                if (project.getConfigSupport().equals(IProject.ConfigSupport.Config)) {
                    /*
                     * Projects with configuration support also have the GC project type
                     */
                    projectTypes.add(QueryBuilderConstants.PROJECT_TYPE_GC);
                }
                for (String projectType: projectTypes) {
                    if (requiredProjectTypes.contains(projectType)) {
                        validProjectUris.add(key);
                        // Stops at the first matching type, so each key is added at most once.
                        continue pID;
                    }
                }
            }

            /*
             * Without any project scope the project area is optional
             */
            QueryElementKind projectExtractKind = (projectUris.size() == 0) ? QueryElementKind.Optional : QueryElementKind.Required;

            String projectAreaVar = resourceVar + "_paUri";
            QueryStatement extractProject = null;
            if (QueryBuilderParser_SPARQL.this.configuration != null &&
                    (this.getMetaType().equals(QueryBuilderParser_SPARQL.this.configuration) ||
                    this.getMetaType().getAllSuperTypes().contains(QueryBuilderParser_SPARQL.this.configuration)) ) {
                CompoundStatement element = new CompoundStatement(projectExtractKind);
                element.add(new QueryStatement(MessageFormat.format(EXTRACT_CONFIG_PROJECT_format, getConceptUriVariable(), projectAreaVar)));
                extractProject = element;
            } else
            if (! (this.domainId.equals("oslc_config:VersionResource") ||
                   this.domainId.equals("oslc:Resource") ||
                   this.domainId.equals("oslc:Reference")) ) {
                /*
                 * No project area extract statement for oslc_config:VersionResource,
                 * oslc:Resource and oslc:Reference
                 */
                extractProject = getProjectExtractStatement(projectExtractKind, projectAreaVar);
            }

            // With valid projects and the large-project optimization off, the extract goes right
            // after the Start statements. Otherwise it goes with the other required statements.
            if (extractProject != null) {
                addGraphStatement(
                        extractProject,
                        (validProjectUris.size() > 0 && ! AppConfiguration.getInstance().largeProjectQueryOptimization()) ? GraphInsertPosition.AfterStart : GraphInsertPosition.Compute,
                        null
                        );

                LimitScopeFilterItem dynamicProjectFilter = dynamicFilters.getGlobalDynamicProjectFilter();
                if (dynamicProjectFilter != null) {
                    // register this resource type with the dynamic project filter
                    dynamicProjectFilter.addResourceType(this.metaType);
                }


                if (projectUris.size() == 0) {
                     /*
                      * Not scoped to any project area
                      */
                    QueryStatement rejectArchivedElement = new QueryStatement(MessageFormat.format(ARCHIVED_PROJECT_FILTER_format, projectAreaVar));
                    // The archived filter is placed directly after the extract statement, so it
                    // sits next to the pattern that binds the project area variable.
                    addGraphStatement(rejectArchivedElement, GraphInsertPosition.Append, extractProject);
                } else {
                    // A NotExists resource gets no project restriction.
                    if (resourceKind == QueryElementKind.Required ||
                            resourceKind == QueryElementKind.Optional) {
                        /*
                         * Restrict the project area to the valid projects
                         */
                        StringBuilder filterStmt = new StringBuilder("FILTER(");
                        // Projects were given but none match the required types, so only results
                        // with no project area bound pass.
                        if (validProjectUris.size() <= 0) {
                            filterStmt.append("!bound(" + projectAreaVar + ")");
                        } else if (validProjectUris.size() == 1) {
                            filterStmt.append(projectAreaVar + "=<" + validProjectUris.get(0) + ">");
                        } else /* > 1 */ {
                            filterStmt.append(projectAreaVar + " IN (");
                            for (int i=0; i<validProjectUris.size(); i++) {
                                if (i>0) {
                                    filterStmt.append(",\n            ");
                                }
                                filterStmt.append("<" + validProjectUris.get(i) + ">");
                            }
                            filterStmt.append(')');
                        }
                        filterStmt.append(')');

                        QueryStatement addedResourceQuery = new QueryStatement(filterStmt.toString());

                        addGraphStatement(
                                addedResourceQuery,
                                GraphInsertPosition.Append,
                                extractProject);
                    }
                }
            }
        }

        protected QueryStatement getProjectExtractStatement(QueryElementKind projectExtractKind, String projectAreaVar) {
            return new RdfTriple(getConceptUriVariable(), "process:projectArea", projectAreaVar, projectExtractKind);
        }

        public void setResourceKind(QueryElementKind newKind) {
			// The kind only ever loosens. Required takes any new kind, NotExists can only become
			// Optional, and Optional never changes.
			switch (resourceKind) {
			case Required:
				resourceKind = newKind;
				break;

			case NotExists:
				if (newKind != QueryElementKind.NotExists) {
					resourceKind = QueryElementKind.Optional;
				}
				break;

			default:
				/*
				 * If we are already Optional then leave us like this.
				 */
			}
		}

		public QueryElementKind getResourceKind() {
			return resourceKind;
		}

        public IMetaType getMetaType() {
            return this.metaType;
        }

		public String getVariableName() {
			return resourceVar;
		}

		public String getConceptUriVariable() {
		    return this.conceptUri;
		}

		public String getVersionUriVariable() {
		    return this.versionUri;
		}

        public void savePropertyVariable(String propertyId, String variableName) {
            if (propertyId == null ||
                    variableName == null) {
                return;
            }

            // The first variable saved for a property wins. Later calls with another name are
            // ignored.
            String propertyVariableName = propertyVars.get(propertyId);
            if (propertyVariableName != null) {
                /*
                 * We have already saved this
                 */
                return;
            }
            String variableId = new StringBuilder("?").append(variableName).toString();
            propertyVars.put(propertyId, variableId);
        }

		public String computePropertyVariable(String propertyId) {
            String propertyVariableName = propertyVars.get(propertyId);
		    if (propertyVariableName != null) {
		        return propertyVariableName;
		    }

		    int index = propertyId.indexOf(':');
		    if (index < 0) {
		        index = propertyId.lastIndexOf('/');
		    }

		    // Each match is one character replaced by one character, so the length is unchanged
		    // and the index found on propertyId is still valid in tempId. For example, a resource
		    // variable v and "dcterms:title" give "v_title". When that name is taken, the loop
		    // tries "v_title1", then "v_title2", and so on. With neither ':' nor '/', the index is
		    // -1 and the whole id is used.
		    String tempId = propertyId.replaceAll(REGEX_INVALID_VAR_CHARS, "_");

            String benchmarkID = new StringBuilder(getVariableName())
            .append('_')
            .append(tempId.substring(index+1)).toString();

            int num = 1;
            benchmarkID = propertyVariableName = benchmarkID.toString();
            while (propertyVars.values().contains(propertyVariableName)) {
                propertyVariableName = new StringBuilder(benchmarkID).append(num++).toString();
            }
            propertyVars.put(propertyId, propertyVariableName);

			return propertyVariableName;
		}

		public boolean isOptional() {
		    if (resourceKind == QueryElementKind.Optional) {
		        return true;
		    }
			return false;
		}

        public void addNextResourceInPath(Resource nextResource) {
            nextPathResources.add(nextResource);
        }

        public void addBindStatement(QueryStatement statement) {
            if (statement == null) {
                return;
            }

            // Duplicates are found with equals, so an equal bind built separately is also skipped.
            if (bindStatements.contains(statement)) {
                /*
                 * The same bind is never added twice
                 */
                return;
            }

            bindStatements.add(statement);
        }

        public List<QueryStatement> getBindStatements() {
            // Once the statements are written, the binds are reported as empty, so they are not
            // emitted a second time.
            if (addGraphStatementsToQuery) {
                return bindStatements;
            }
            return Collections.emptyList();
        }

        public void setTempGraphStatement(QueryStatement statement) {
            this.tempGraphStatement = statement;
        }

        public void addGraphStatement(QueryStatement statement, GraphInsertPosition posIndicator, QueryStatement existingStatement) {
            if (statement == null) {
                return;
            }

            /*
             * Statements go before the kept statements unless the
             * position indicator asks for another position, which may
             * be relative to an existing statement.
             */
            int existingPos = -1;
            if (existingStatement != null) {
                for (int i=0; i < graphStatements.size(); i++) {
                    if (graphStatements.get(i).equals(existingStatement)) {
                        existingPos = i;
                        break;
                    }
                }
            }
            // Default position is just before the kept statements, which always sit at the end of
            // the list. Start statements occupy indexes 0 to startCount-1 and the clamp below
            // keeps every other kind after them.
            int insertPos = graphStatements.size() - keepCount;
            if (posIndicator == GraphInsertPosition.Start) {
                insertPos = startCount++;
            } else
            if (posIndicator == GraphInsertPosition.Append && existingPos >= 0) {
                insertPos = existingPos+1;
            } else
            if (posIndicator == GraphInsertPosition.AfterStart) {
                // With no existing statement this resolves to 0, which the clamp below raises to
                // startCount. With one, the new statement goes in front of it.
                insertPos = (existingPos < 0) ? 0 : existingPos;
            } else
            if (posIndicator == GraphInsertPosition.Compute &&
                (statement.getStatementKind() == QueryElementKind.Required)) {
                for (int i=0; i < graphStatements.size(); i++) {
                    if (graphStatements.get(i).getStatementKind() != QueryElementKind.Required) {
                        insertPos = i;
                        break;
                    }
                }
            }
            /*
             * Never insert other statements before the Start statements
             */
            if (posIndicator != GraphInsertPosition.Start && insertPos <= startCount) {
                insertPos = startCount;
            }
            graphStatements.add(insertPos, statement);
        }


        public List<QueryStatement> getGraphStatements(boolean includeKeepStatements) {
            List<QueryStatement> statements = new ArrayList<QueryStatement>();
            // Without the kept statements, only the first size - keepCount entries are returned.
            if (! includeKeepStatements) {
                int num = graphStatements.size() - keepCount;
                for (int i=0; i < num; i++) {
                    statements.add(graphStatements.get(i));
                }
            } else {
                statements.addAll(graphStatements);
            }

            return statements;
        }

		public void appendStatements(StringBuilder query, int indent) {
		    if (! addGraphStatementsToQuery) {
		        return;
		    }

		    // The flag is cleared before the next-path resources are written, so a path that leads
		    // back to this resource returns at once instead of recursing forever. A resource
		    // reached by several paths is also written only once.
		    addGraphStatementsToQuery = false;

		    // A resource holding only kept statements, such as the optional version triple, writes
		    // nothing. The flag is already cleared, so later calls write nothing either.
		    if (graphStatements.size() <= keepCount) {
		        return;
		    }

		    if (!isLinkValidity && resourceKind == QueryElementKind.NotExists) {
                /*
                 * A NOT EXISTS resource is only written for link validity
                 */
		        return;
		    }

	        // Next-path resources are written inside this block, so they share the OPTIONAL or NOT
	        // EXISTS scope.
	        if (isOptional()) {
	            appendNewline(query, indent); query.append("OPTIONAL {"); indent += 2;
	        } else
	        if (resourceKind == QueryElementKind.NotExists) {
	            appendNewline(query, indent); query.append("FILTER NOT EXISTS {"); indent += 2;
	        }

		    for (QueryStatement statement: graphStatements) {
		        statement.appendStatement(query, indent);
		    }

		    // The temporary statement is written after all graph statements but before the
		    // next-path resources.
		    if (tempGraphStatement != null) {
		        tempGraphStatement.appendStatement(query, indent);
		    }

		    /*
		     * Then add in the next resources in the path
		     */
		    for (Resource resource: nextPathResources) {
		        resource.appendStatements(query, indent);
		    }

			if (isOptional() || (resourceKind == QueryElementKind.NotExists)) {
			    indent -= 2; appendNewline(query, indent); query.append('}');
			}
		}

        public void setIsLinkValidity(boolean isLinkValidity) {
            this.isLinkValidity = isLinkValidity;
        }

		@Override
		public String toString() {
		    StringBuilder result = new StringBuilder();
		    boolean saveAddGraphStatementsToQuery = addGraphStatementsToQuery;
		    // Printing is forced even after the resource was written to a query, and the flag is
		    // set back afterwards.
		    addGraphStatementsToQuery = true; // Force printing
		    appendStatements(result, 0);
		    addGraphStatementsToQuery = saveAddGraphStatementsToQuery;
		    return result.toString();
		}
    }

    private class ResourceGroup extends Group {
        private List<Resource> resources = new ArrayList<Resource>();

        public List<Resource> getResources() {
            return resources;
        }

        public void addResource(Resource resource) {
            resources.add(resource);
        }

        /**
         * Result keeps insertion order: the direct resources first, then the resources reached
         * along their paths.
         */
        public Set<Resource> getAllResources() {
            Set<Resource> allResources = new LinkedHashSet<Resource>(resources);

            /*
             * For each resource, add in all resources that follow it in its path
             */
            for (Resource resource: resources) {
                addNextPathResources(resource, allResources);
            }
            return allResources;
        }

        /*
         * Adds all resources that follow the given resource in its path
         */
        private void addNextPathResources(Resource resource, Set<Resource> allResources) {
            Set<Resource> nextPathResources = resource.nextPathResources;
            Set<Resource> toVisit = new LinkedHashSet<Resource>();
            for (Resource nextResource: nextPathResources) {
                /*
                 * Avoid infinite loops by checking that we have not already visited this path
                 */
                if (allResources.contains(nextResource)) {
                    continue;
                }
                allResources.add(nextResource);
                toVisit.add(nextResource);
            }

            for (Resource nextResource: toVisit) {
                addNextPathResources(nextResource, allResources);
            }
        }

    }

	private enum ReversibleLinkType {
		BIDIRECTIONAL,
		SRC_INCOMING,
		SRC_OUTGOING,
		REV_INCOMING,
		REV_OUTGOING
	}

}
